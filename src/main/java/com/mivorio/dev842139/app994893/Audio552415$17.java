package com.mivorio.dev842139.app994893;

/**
 * Fills in the tag editor fields for one item once its track details arrive, then opens dialog 2.
 */
final class Audio552415$17 implements DetailsListener {
    final Audio552415 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfoReceived(TrackDetails trackdetails)
    {
            this$0.removeDialog(3);
            Audio552415.access$5300(this$0);
            this$0.tagTitle = val$item.title;
            // With no details, the fields are blanked so that values from a previously edited
            // track are not shown.
            if(trackdetails != null) {
                this$0.tagArtist = trackdetails.artist;
                this$0.tagAlbum = trackdetails.album;
                this$0.tagGenre = trackdetails.genre;
            } else {
                this$0.tagArtist = "";
                this$0.tagAlbum = "";
                this$0.tagGenre = "";
            }
            this$0.tagComment = "";
            this$0.tagFileName = val$item.uri;
            Audio552415.access$5100(this$0);
            this$0.editingTags = true;
            Audio552415.access$5500(this$0);
        // The dialog is shown only after every tag field and editingTags are set.
        this$0.showDialog(2);
    }

    Audio552415$17(Audio552415 audio552415_1, AudioItem audioitem)
    {
        this$0 = audio552415_1;
        val$item = audioitem;
    }
}
