package com.mivorio.dev842139.app994893;

/**
 * Fallback that opens the info dialog with only title and file name filled in when details are
 * unavailable.
 */
final class Audio552415$18 implements Runnable {
    final Audio552415 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
            audio.removeDialog(3);
            Audio552415.clearTrackInfoTask(audio);
            Audio552415.clearPendingTrackInfoItem(audio);
            audio.infoTitle = item.title;
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
            audio.infoComment = "";
            audio.infoFileName = item.uri;
            Audio552415.resetTrackInfoScroll(audio);
            audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio552415$18(Audio552415 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }
}
