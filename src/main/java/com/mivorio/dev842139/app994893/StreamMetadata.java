package com.mivorio.dev842139.app994893;

/**
 * What the track-info tasks found out about a track: the status and listener counts of a live
 * stream, its bitrate and the title it is playing. empty() stands for "nothing is known".
 */
public class StreamMetadata {

    /**
     * The shared instance has title "" and every count 0.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    /** 1 when the stream is up (or the track could be read), 0 otherwise. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s; 0 when unknown. */
    public int bitrate;

    private final String streamTitle;

    StreamMetadata(String streamTitle) {
        // A null title is kept as "", so getStreamTitle never returns null.
        this.streamTitle = (streamTitle != null) ? streamTitle : "";
    }

    /** The title the stream is playing, or the track's title tag; "" when unknown. */
    public String getStreamTitle() {
        return streamTitle;
    }

    /** The one shared instance that means "no metadata"; callers compare it by identity. */
    public static StreamMetadata empty() {
        return EMPTY;
    }
}
