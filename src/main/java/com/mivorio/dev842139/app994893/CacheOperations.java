package com.mivorio.dev842139.app994893;

import android.app.PendingIntent;

/**
 * What the audio download cache offers to the screens that bind AudioCacheService. Tracks are
 * named by their URI.
 */
public interface CacheOperations {

    /** Told whenever a cache item's status changes. */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    /** Sets the item's saved playback position and its status. */
    void setProgressWithStatus(String fromUri, int progress, CacheItem.Status status);

    /** Sets the item's saved playback position. */
    void setProgress(String fromUri, int progress);

    void setStatus(String fromUri, CacheItem.Status status);

    /** A persistent item's file stays until the user deletes it. */
    void setPersistent(String fromUri, boolean persistent);

    /** A copy of the item, or CacheItem.empty() when there is none. */
    CacheItem getCacheItem(String fromUri);

    /** True when the cache has an entry for the URI. */
    boolean isDownloaded(String fromUri);

    /** True when the entry has a local file path (the file itself may be gone). */
    boolean hasCachedFile(String fromUri);

    /** The local file path for a URI (or for a path the cache knows), "" when none. */
    String getCachedPath(String fromUri);

    /** The local file path recorded for the URI, "" when none. */
    String getFilePath(String uri);

    /** Makes the named index file the current one (loading it if needed). */
    void selectFile(String filename);

    /** The directory the cached files are stored in. */
    String getCurrentPath();

    /** Queues a download of the URI without playback; false if it cannot be started. */
    boolean downloadFile(String uri);

    /**
     * Downloads the URI into the cache unless it is there already (or overwrite is set); when
     * startPlayback is set, autoplayIntent is sent once the file is there.
     */
    boolean download(String fromUri, boolean overwrite, boolean startPlayback, PendingIntent autoplayIntent);

    /** Merges an old index file into the current one and deletes it. */
    void mergeAndDelete(String filename);

    /** Deletes the URI's local file; true if there was one to delete. */
    boolean deleteCachedFile(String uri);

    /** Cancels a queued or running download of the URI. */
    void cancelDownload(String uri);
}
