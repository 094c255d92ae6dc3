package com.mivorio.dev842139.app994893;

import android.os.Environment;

/**
 * The download cache's settings. There is no settings screen, so the two user settings are kept
 * in memory for the process, with setters; both default to true.
 */
public class CacheSettings {

    private static volatile boolean keepSavedFiles = true;
    private static volatile boolean autoDownloadQueued = true;

    private CacheSettings() {
    }

    /** The cache can be used only while external storage is mounted for reading and writing. */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloaded files stay until the user deletes them. Default: true. */
    public static boolean keepSavedFiles() {
        return keepSavedFiles;
    }

    public static void setKeepSavedFiles(boolean keep) {
        keepSavedFiles = keep;
    }

    /** Queued downloads start by themselves. Default: true. */
    public static boolean autoDownloadQueued() {
        return autoDownloadQueued;
    }

    public static void setAutoDownloadQueued(boolean autoDownload) {
        autoDownloadQueued = autoDownload;
    }
}
