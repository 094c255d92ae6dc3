package com.mivorio.dev842139.app994893;

/**
 * Listener bound to one audio item. It hands a finished download to the owning screen.
 */
final class Audio552415$16 implements Downloader.Listener {
    final Audio552415 this$0;
    final AudioItem val$item;

    @Override
    public final void onDownloadComplete(StreamMetadata downloadresult)
    {
        Audio552415.access$3300(this$0, val$item, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // only these codes carry a message worth keeping
        if (i == -3 || i == -1)
        {
            this$0.downloadErrorMessage = s;
        }
    }

    Audio552415$16(Audio552415 audio552415_1, AudioItem audioitem)
    {
        this$0 = audio552415_1;
        val$item = audioitem;
    }
}
