package com.mivorio.dev842139.app994893;

final class Audio552419$17 implements DetailsListener {
    final Audio552419 activity;
    final AudioItem item;
    
    Audio552419$17(final Audio552419 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoReceived(final TrackDetails trackDetails) {
        // Dialog 3 is removed and dialog 2 shown; this order makes the track info replace the
        // getting-track-info progress dialog.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        this.activity.trackTitle = this.item.title;
        if (trackDetails != null) {
            this.activity.trackArtist = trackDetails.artist;
            this.activity.trackAlbum = trackDetails.album;
            this.activity.trackYear = trackDetails.year;
        }
        else {
            // Without details, artist, album and year are cleared so values from an earlier track
            // are not shown.
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        // The shoutcast field is always cleared here.
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        // Posted to the handler so the track-info scroll position is reset on the handler thread.
        this.activity.handler.post(this.activity.resetTrackInfoScrollRunnable);
        this.activity.showingTrackInfo = true;
        this.activity.clearPendingTrackInfoItem();
        this.activity.showDialog(2);
    }
}
