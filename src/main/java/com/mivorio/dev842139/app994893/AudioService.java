package com.mivorio.dev842139.app994893;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays a section's playlist. */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    /** The playlist that a PlaylistManager loaded last, handed over on its worker thread. */
    static volatile Playlist loadedPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** Gets the list as it was before it was expanded; the expanded one follows by broadcast. */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
