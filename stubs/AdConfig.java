package com.mivorio.dev842139.app994893;

/** Stand-in for the ad service's settings: the content ad placement id. */
public class AdConfig {
    public static class AdConstants {
        public static int contentTopFull = 0;
    }
}
