package com.mivorio.dev842139.app994893;

import android.os.Environment;

/**
 * The download cache's settings. The app has no settings screen for them: downloaded files are
 * kept, and queued downloads start by themselves.
 */
public class CacheSettings {

    private static final boolean KEEP_SAVED_FILES = true;
    private static final boolean AUTO_DOWNLOAD_QUEUED = true;

    private CacheSettings() {
    }

    /** The cache can be used only while external storage is mounted for reading and writing. */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloaded files stay until the user deletes them. */
    public static boolean keepSavedFiles() {
        return KEEP_SAVED_FILES;
    }

    /** Queued downloads start by themselves. */
    public static boolean autoDownloadQueued() {
        return AUTO_DOWNLOAD_QUEUED;
    }
}
