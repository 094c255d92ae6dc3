package com.mivorio.dev842139.app994893;

/**
 * Metadata callbacks for the item whose track info was requested in the Audio552397 activity.
 */
final class Audio552397$16 implements  Downloader.Listener
{
    final Audio552397 activity;
    final AudioItem item;

    Audio552397$16(Audio552397 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(StreamMetadata metadata)
    {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String path, int code)
    {
        // Only read and parse failures record the path as lastBadHtml; other failure codes leave it
        // unchanged.
        if((code == TrackInfoTask.ERROR_PARSE) || (code == TrackInfoTask.ERROR_READ)) {
            this.activity.lastBadHtml = path;
        }
    }
}
