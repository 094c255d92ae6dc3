package com.mivorio.dev842139.app994893;

/**
 * One entry of the audio download cache: a track URI, the local file it is (or is being)
 * downloaded to, and what is happening to it.
 */
public class CacheItem {

    /** What is happening to a cached track. The screens also use it for playback states. */
    public enum Status {
        /** Nothing known. */
        NONE,
        /** Known, but no download or playback going on. */
        READY,
        /** Waiting for its download to start. */
        QUEUED,
        /** Being downloaded. */
        DOWNLOADING,
        /** Downloaded to filePath. */
        DOWNLOADED,
        /** Its download was cancelled. */
        CANCELLED,
        /** Its download failed. */
        ERROR,
        /** Playing from the local file. */
        PLAYING,
        /** Playing from the web. */
        STREAMING,
        /** Playback paused. */
        PAUSED,
        /** Playback stopped. */
        STOPPED
    }

    /** The track's URI; the key of the entry. */
    public String uri;
    /** The local file's full path, or null when none was chosen yet. */
    public String filePath;
    /** True when the file stays until the user deletes it; false lets the cache drop it when full. */
    public boolean persistent;
    public Status status = Status.NONE;
    /** The saved playback position of the track. */
    public int progress;

    private static final CacheItem EMPTY = new CacheItem();

    public CacheItem() {
    }

    CacheItem(String uri) {
        this.uri = uri;
    }

    /** The shared item that stands for no entry (status NONE). Do not change its fields. */
    public static CacheItem empty() {
        return EMPTY;
    }

    /** A copy that can be handed out without sharing the entry itself. */
    CacheItem copy() {
        CacheItem item = new CacheItem(uri);
        item.filePath = filePath;
        item.persistent = persistent;
        item.status = status;
        item.progress = progress;
        return item;
    }

    /** True for the statuses in which a download is waiting or running. */
    boolean isDownloadActive() {
        return (status == Status.QUEUED) || (status == Status.DOWNLOADING);
    }

    @Override
    public String toString() {
        return "CacheItem{" + uri + ", " + filePath + ", " + status + (persistent ? ", persistent" : "")
                + ", progress " + progress + "}";
    }
}
