package com.mivorio.dev842139.app994893;

final class Audio552413$18 implements Runnable
{
    final  Audio552413 audio;
    final  AudioItem item;

    Audio552413$18(Audio552413 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio552413.clearTrackInfoTask(audio);
        // Unlike the details path, the pending item is cleared before the fields, and the fields
        // stay empty apart from title and description.
        Audio552413.clearPendingTrackInfoItem(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoNotes = "";
        audio.infoDescription = item.description;
        Audio552413.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
