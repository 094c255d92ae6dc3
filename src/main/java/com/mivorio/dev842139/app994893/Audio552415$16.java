/*
 * Download listener for one item: on completion the activity shows that item's track info with the
 * received metadata, and on a parse or read error it records the failing URL in the activity's
 * lastBadHtml field.
 */
package com.mivorio.dev842139.app994893;

final class Audio552415$16 implements Downloader.Listener {
    final Audio552415 audio;
    final AudioItem item;

    @Override
    public final void onDownloadComplete(StreamMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only parse and read errors record the URL; other codes are ignored.
        if (code == TrackInfoTask.ERROR_PARSE || code == TrackInfoTask.ERROR_READ)
        {
            audio.lastBadHtml = url;
        }
    }

    Audio552415$16(Audio552415 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }
}
