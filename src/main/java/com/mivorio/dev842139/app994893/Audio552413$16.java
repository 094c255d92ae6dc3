package com.mivorio.dev842139.app994893;

final class Audio552413$16 implements Downloader.Listener
{
    final  Audio552413 audio;
    final  AudioItem item;

    Audio552413$16(Audio552413 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(StreamMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only parse and read errors record the URL; other errors leave lastBadHtml unchanged.
        if (code == TrackInfoTask.ERROR_PARSE || code == TrackInfoTask.ERROR_READ)
            audio.lastBadHtml = url;
    }
}
