/*
 * Fallback that opens the track-info dialog for an item with no fetched details. It keeps only the
 * item's title and description and blanks every other field.
 */
package com.mivorio.dev842139.app994893;

final class Audio552397$18 implements  Runnable
{
    final Audio552397 activity;
    final AudioItem item;

    Audio552397$18(Audio552397 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Audio552397.clearTrackInfoTask(this.activity);
        // Task and pending item are cleared before any field is written, so the activity holds no
        // outstanding request while dialog 2 opens.
        Audio552397.clearPendingTrackInfoItem(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio552397.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
