/*
 * Plays tracks from a Playlist object that a bound screen hands over through setPlaylist, and
 * reports every change as a local broadcast. Start commands carry PLAY, PAUSE, STOP, PREVIOUS or
 * NEXT actions. A PLAY for a playlist the service does not hold sends the given PendingIntent and
 * waits for the manager's PLAYLIST_LOADED broadcast, then takes the list from the static
 * loadedPlaylist. Each new track gets a fresh MediaPlayer that is prepared asynchronously and
 * started in onPrepared, and onCompletion moves through the playlist. setState copies the state
 * into the shared playlist, broadcasts it and restarts the one-second position ticker.
 */
package com.mivorio.dev842139.app994893;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the playlist that a screen shares with it, one track at a time, and tells the screens
 * what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * The names of these values are what STATE_CHANGED broadcasts carry, through name().
     */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev842139.app994893.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * Milliseconds between POSITION_CHANGED broadcasts while a track plays.
     */
    private static final int POSITION_INTERVAL = 1000;

    /** The playlist that a PlaylistManager loaded last, handed over on its worker thread. */
    static volatile Playlist loadedPlaylist;

    /** Where in the track, in milliseconds, the next PLAY of a new track starts. */
    public int startPosition;
    /**
     * When true, setPlaylist starts the list's current track as soon as the list is handed over.
     */
    private boolean autoPlay;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Sent with every STATE_CHANGED broadcast; a PLAY without the extra keeps the value from
     * before.
     */
    private int playerType;
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    /** A PLAY that waits for its playlist to be loaded. */
    private String pendingPlaylistId;
    /**
     * The track index to play once the pending playlist arrives; -1 falls through to play's
     * handling of an index that names no track.
     */
    private int pendingTrack;
    /**
     * Created and registered at most once, on the first wait that has a manager prefix, and kept
     * until onDestroy.
     */
    private BroadcastReceiver playlistLoadedReceiver;

    /**
     * Reposts itself only while Playing, so any other state ends the loop; setState removes queued
     * posts before running it, which keeps it to a single loop.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", getPosition()));
                handler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    static void onPlaylistLoaded(Playlist playlist) {
        // The field is volatile, so the service's receiver sees a list stored from the manager's
        // worker thread.
        loadedPlaylist = playlist;
    }

    /** Gets the list as it was before it was expanded: a list loaded before is out of date. */
    static void onPlaylistExpanded(Playlist template) {
        // Read once, so the check and the clear refer to the same object.
        Playlist loaded = loadedPlaylist;
        if ((loaded != null) && loaded.matches(template)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action matches none of the actions below, and nothing happens.
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            int track = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // For example, with a list of id "a" held, a PLAY for "b" that has a load intent waits
            // for "b", while a PLAY for "a", or one with no load intent, plays at once from the
            // list held.
            if ((playlistId != null) && (loadIntent != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), track, loadIntent);
            } else {
                play(track);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            // Plays only when advance reports a move to another track.
            if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // The service is not restarted with a null intent after the system kills it.
        return START_NOT_STICKY;
    }

    // Has the section's PlaylistManager load the playlist, then plays the track of it.
    private void waitForPlaylist(String playlistId, String managerPrefix, int track, PendingIntent loadIntent) {
        pendingPlaylistId = playlistId;
        pendingTrack = track;
        // Without a manager prefix no receiver is registered here, so the loaded list is picked up
        // only by a receiver registered on an earlier wait.
        if ((playlistLoadedReceiver == null) && (managerPrefix != null)) {
            playlistLoadedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Playlist loaded = loadedPlaylist;
                    // The id check ignores a load of any other playlist; clearing the pending id
                    // keeps a second broadcast from starting the track again.
                    if ((pendingPlaylistId != null) && (loaded != null) && pendingPlaylistId.equals(loaded.id)) {
                        pendingPlaylistId = null;
                        setPlaylist(loaded);
                        play(pendingTrack);
                    }
                }
            };
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // Clearing the pending id makes isLoading false again before the error is reported.
            pendingPlaylistId = null;
            fail(e.toString());
        }
    }

    // Plays a track of the playlist; an index that names none plays the first. A paused track
    // played again resumes.
    private void play(int index) {
        if ((playlist == null) || (playlist.size() == 0)) {
            return;
        }
        // An invalid index, -1 for example, resets the current index to -1 and lets advance pick
        // the track to play.
        if (!playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(-1);
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            index = playlist.getCurrentIndex();
        }
        // Resumes only when the same item, compared by URI and media type, is still at that index;
        // a list changed under the same index gets a new player instead.
        if ((state == PlaybackState.Paused) && (index == playlist.getCurrentIndex()) && AudioItem.isSameItem(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The old player is released first, so only one MediaPlayer exists at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // Set before the broadcasts, so their receivers see Preparing and getPosition returns -1.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTitle()));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String path = currentItem.uri;
                // An asset path is relative to the playlist's folder: folder "music" and URI
                // "a.mp3" open "music/a.mp3".
                if ((playlist.folder != null) && !"".equals(playlist.folder)) {
                    path = playlist.folder + "/" + path;
                }
                try (AssetFileDescriptor asset = getAssets().openFd(path)) {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                }
            } else {
                player.setDataSource(cachedFileOf(currentItem.uri));
            }
            // Returns at once; playback continues in onPrepared, or in onError on failure.
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure setting the source stops playback and broadcasts ERROR with the message.
            fail((e.getMessage() != null) ? e.getMessage() : e.toString());
        }
    }

    // A downloaded copy in the audio screens' shared download cache plays instead of the web file.
    private static String cachedFileOf(String uri) {
        // Only the cache registered as "audio_cache.dat" is checked; the web URI is used when it
        // has no entry for the track or the cached file no longer exists.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if ((cache != null) && cache.hasCachedFile(uri) && new File(cache.getCachedPath(uri)).exists()) {
            return cache.getCachedPath(uri);
        }
        return uri;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        // The start position applies once, so the next track begins at zero.
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When advance keeps the same item, as with a repeated track, the prepared player is
        // rewound instead of being built again; when advance reports no move, playback stops.
        if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            // The repeated track starts again from its beginning.
            if (AudioItem.isSameItem(currentItem, playlist.getCurrentItem())) {
                mp.seekTo(0);
                mp.start();
                setState(PlaybackState.Playing);
            } else {
                play(playlist.getCurrentIndex());
            }
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Playback error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        // Stops first, so the Stopped state and emptied title are broadcast before ERROR.
        stop();
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void pause() {
        // A pause during Preparing or Stopped is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTitle()));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Copied into the shared playlist so a screen can read the state from the list itself.
            playlist.playbackState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        handler.removeCallbacks(positionTicker);
        positionTicker.run();
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionTicker);
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
        }
        releasePlayer();
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The screen and the service share this very object; with autoplay on, its current track plays. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoPlay && (playlist != null) && (playlist.getCurrentIndex() != -1)) {
            play(playlist.getCurrentIndex());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A PLAY waits for its playlist to be loaded by the section's PlaylistManager. */
    public boolean isLoading() {
        return pendingPlaylistId != null;
    }

    /** A track from the web is playing, or being made ready to play. */
    public boolean isStreaming() {
        return (currentItem != null) && !currentItem.isAsset() && ((state == PlaybackState.Playing) || (state == PlaybackState.Preparing));
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The now-playing text: the track's title, its address when it has none, empty with no track. */
    public String getTitle() {
        if (currentItem == null) {
            return "";
        }
        return ((currentItem.title != null) && !currentItem.title.isEmpty()) ? currentItem.title : currentItem.uri;
    }

    /** In milliseconds; -1 when nothing has been made ready to play. */
    public int getPosition() {
        // Guarded by Preparing because the player has no valid position before onPrepared.
        return ((player != null) && (state != PlaybackState.Preparing)) ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds; -1 when unknown. */
    public int getDuration() {
        return ((player != null) && (state != PlaybackState.Preparing)) ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if ((player != null) && (state != PlaybackState.Preparing)) {
            player.seekTo(position);
            // The requested position is broadcast, not one read back from the player.
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }
}
