package com.mivorio.dev842139.app994893;

final class Audio552419$16 implements Downloader.Listener {
    final Audio552419 activity;
    final AudioItem item;
    
    Audio552419$16(final Audio552419 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onDownloadComplete(final StreamMetadata downloadResult) {
        this.activity.showTrackInfo(this.item, downloadResult);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int code) {
        // Only codes -3 and -1 keep the failing HTML on the activity; other errors are ignored.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = lastBadHtml;
        }
    }
}
