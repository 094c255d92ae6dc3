/*
 * Runnable that shows the track-info dialog without any lookup result: it closes dialog 3, clears
 * the owner's task and pending item, sets only title and description from the item, blanks the
 * other fields, marks the info ready and opens dialog 2.
 */
package com.mivorio.dev842139.app994893;

final class Audio552405$18 implements Runnable {
    Audio552405$18(Audio552405 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio552405.clearTrackInfoTask(owner);
        Audio552405.clearPendingTrackInfoItem(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoGenre = "";
        owner.trackInfoComment = "";
        owner.trackInfoDescription = item.description;
        Audio552405.resetTrackInfoScroll(owner);
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }

    private final Audio552405 owner;
    private final AudioItem item;
}
