package com.mivorio.dev842139.app994893;

/**
 * Fallback that opens the tag editor with only title and file name filled in when details are
 * unavailable.
 */
final class Audio552415$18 implements Runnable {
    final Audio552415 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
            this$0.removeDialog(3);
            Audio552415.access$5300(this$0);
            Audio552415.access$5500(this$0);
            this$0.tagTitle = val$item.title;
            this$0.tagArtist = "";
            this$0.tagAlbum = "";
            this$0.tagGenre = "";
            this$0.tagComment = "";
            this$0.tagFileName = val$item.uri;
            Audio552415.access$5100(this$0);
            this$0.editingTags = true;
        this$0.showDialog(2);
    }

    Audio552415$18(Audio552415 audio552415_1, AudioItem audioitem)
    {
        this$0 = audio552415_1;
        val$item = audioitem;
    }
}
