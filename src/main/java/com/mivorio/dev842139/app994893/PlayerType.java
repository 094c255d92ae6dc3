package com.mivorio.dev842139.app994893;

/** How the audio screens play their tracks. */
public enum PlayerType {
    /** Tracks play as they are received. */
    STREAM
}
