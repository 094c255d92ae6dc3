package com.mivorio.dev842139.app994893;

/**
 * Fills in the track-info fields for one item once its track details arrive, then opens dialog 2.
 */
final class Audio552415$17 implements DetailsListener {
    final Audio552415 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfoReceived(TrackDetails details)
    {
            audio.removeDialog(3);
            Audio552415.clearTrackInfoTask(audio);
            audio.infoTitle = item.title;
            // With no details, the fields are blanked so that values from a previously shown
            // track are not shown.
            if(details != null) {
                audio.infoArtist = details.artist;
                audio.infoAlbum = details.album;
                audio.infoGenre = details.genre;
            } else {
                audio.infoArtist = "";
                audio.infoAlbum = "";
                audio.infoGenre = "";
            }
            audio.infoComment = "";
            audio.infoFileName = item.uri;
            Audio552415.resetTrackInfoScroll(audio);
            audio.showingTrackInfo = true;
            Audio552415.clearPendingTrackInfoItem(audio);
        // The dialog is shown only after every info field and showingTrackInfo are set.
        audio.showDialog(2);
    }

    Audio552415$17(Audio552415 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }
}
