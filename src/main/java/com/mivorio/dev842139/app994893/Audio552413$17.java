/*
 * Handles track details arriving for one item: closes dialog 3, clears the pending task, fills the
 * info fields from the item and the details, then opens dialog 2.
 */
package com.mivorio.dev842139.app994893;

final class Audio552413$17 implements DetailsListener
{
    final  Audio552413 audio;
    final  AudioItem item;

    Audio552413$17(Audio552413 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackDetails details)
    {
        audio.removeDialog(3);
        Audio552413.clearTrackInfoTask(audio);
        audio.infoTitle = item.title;
        // If details is null, dialog 2 is still shown, with artist, album and year set to empty
        // strings rather than null.
        if (details != null)
        {
            audio.infoArtist = details.artist;
            audio.infoAlbum = details.album;
            audio.infoYear = details.year;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoNotes = "";
        audio.infoDescription = item.description;
        Audio552413.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio552413.clearPendingTrackInfoItem(audio);
        audio.showDialog(2);
    }
}
