/*
 * Handles a track-details result for one item. It dismisses dialog 3, clears the activity's
 * track-info task, fills the activity's track-info fields from the details or with blanks, then
 * shows dialog 2.
 */
package com.mivorio.dev842139.app994893;

final class Audio552397$17 implements  DetailsListener
{
    final Audio552397 activity;
    final AudioItem item;

    Audio552397$17(Audio552397 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackDetails trackDetails)
    {
        this.activity.removeDialog(3);
        Audio552397.clearTrackInfoTask(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // Null details still open the dialog, with artist, album and year left as empty strings.
        if(trackDetails != null) {
            this.activity.trackInfoArtist = trackDetails.artist;
            this.activity.trackInfoAlbum = trackDetails.album;
            this.activity.trackInfoYear = trackDetails.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        // The Shoutcast field is always blanked on this path, and the description always comes
        // from the item rather than the details.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio552397.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        // The pending item is cleared only after the fields are filled and just before dialog 2 is
        // shown.
        Audio552397.clearPendingTrackInfoItem(this.activity);
        this.activity.showDialog(2);
    }
}
