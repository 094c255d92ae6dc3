package com.mivorio.dev842139.app994893;

/** Stand-in for the ad service: it loads and shows no ad. */
public class AdLoader {
    public static void loadAds(boolean fullWidth) {
    }

    public static void load() {
    }

    public static void resume() {
    }
}
