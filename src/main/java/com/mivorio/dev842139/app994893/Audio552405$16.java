package com.mivorio.dev842139.app994893;

/**
 * Download callback for one audio item; passes success back to the owning activity.
 */
final class Audio552405$16 implements Downloader.Listener {
    Audio552405$16(Audio552405 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onDownloadComplete(StreamMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int reason) {
        // Only parse and read errors record the URL as failed; other failures are ignored here.
        if ((reason == TrackInfoTask.ERROR_PARSE) || (reason == TrackInfoTask.ERROR_READ)) {
            owner.lastBadHtml = url;
        }
    }

    private final Audio552405 owner;
    private final AudioItem item;
}
