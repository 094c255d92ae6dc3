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
    public final void onDownloadComplete(StreamMetadata result)
    {
        Audio552413.applyDownloadResult(audio, item, result);
    }

    @Override
    public final void onError(String error, int status)
    {
        // Only statuses -3 and -1 record the message; other errors leave downloadError unchanged.
        if (status == -3 || status == -1)
            audio.downloadError = error;
    }
}
