/*
 * Closes dialog 3 and shows dialog 2 for the captured item using only its title and description,
 * with artist, album, year and shoutcast cleared. It also clears the pending track-info task and
 * item first.
 */
package com.mivorio.dev842139.app994893;

final class Audio552419$18 implements Runnable {
    final Audio552419 activity;
    final AudioItem item;
    
    Audio552419$18(final Audio552419 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        this.activity.clearPendingTrackInfoItem();
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.handler.post(this.activity.resetTrackInfoScrollRunnable);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
