/*
 * Callback for a finished track-details lookup: it closes dialog 3, clears the owner's task and
 * pending item, fills the owner's trackInfo fields from the item and the details, marks the info
 * ready, then opens dialog 2. With null details the artist, album and genre are blanked; the
 * comment is always blank.
 */
package com.mivorio.dev842139.app994893;

final class Audio552405$17 implements DetailsListener {
    Audio552405$17(Audio552405 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoReceived(TrackDetails details) {
        owner.removeDialog(3);
        Audio552405.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        if (details != null) {
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoGenre = details.genre;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
        }
        owner.trackInfoComment = "";
        owner.trackInfoDescription = item.description;
        Audio552405.resetTrackInfoScroll(owner);
        owner.trackInfoReady = true;
        Audio552405.clearPendingTrackInfoItem(owner);
        owner.showDialog(2);
    }

    private final Audio552405 owner;
    private final AudioItem item;
}
