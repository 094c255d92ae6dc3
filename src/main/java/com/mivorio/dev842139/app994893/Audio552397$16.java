package com.mivorio.dev842139.app994893;

/**
 * Metadata callbacks for a single item playing in the Audio552397 activity.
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
    public final void onError(String path, int result)
    {
        // Only results -3 and -1 record the path as lastBadHtml; other failure codes leave it
        // unchanged.
        if((result == -3) || (result == -1)) {
            this.activity.lastBadHtml = path;
        }
    }
}
