package com.mivorio.dev842139.app994893;

/**
 * Fills in the tag editor fields for one item once its track details arrive, then opens dialog 2.
 */
final class Audio552415$17 implements DetailsListener {
    final Audio552415 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfoReceived(TrackDetails details)
    {
            audio.removeDialog(3);
            Audio552415.clearTrackInfoTask(audio);
            audio.tagTitle = item.title;
            // With no details, the fields are blanked so that values from a previously edited
            // track are not shown.
            if(details != null) {
                audio.tagArtist = details.artist;
                audio.tagAlbum = details.album;
                audio.tagGenre = details.genre;
            } else {
                audio.tagArtist = "";
                audio.tagAlbum = "";
                audio.tagGenre = "";
            }
            audio.tagComment = "";
            audio.tagFileName = item.uri;
            Audio552415.resetTrackInfoScroll(audio);
            audio.editingTags = true;
            Audio552415.clearPendingTrackInfoItem(audio);
        // The dialog is shown only after every tag field and editingTags are set.
        audio.showDialog(2);
    }

    Audio552415$17(Audio552415 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }
}
