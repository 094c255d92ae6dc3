package com.mivorio.dev842139.app994893;

final class Audio552419$16 implements Downloader.Listener {
    final Audio552419 activity;
    final AudioItem item;
    
    Audio552419$16(final Audio552419 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onDownloadComplete(final StreamMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // Only parse and read errors keep the failing URL on the activity; others are ignored.
        if (code == TrackInfoTask.ERROR_PARSE || code == TrackInfoTask.ERROR_READ) {
            this.activity.lastBadHtml = url;
        }
    }
}
