package com.mivorio.dev842139.app994893;

/** Receives a track's tags from MetadataFetchTask, on the main thread. */
public interface DetailsListener {

    /** details is null when nothing could be read from the track. */
    void onTrackInfoReceived(TrackDetails details);
}
