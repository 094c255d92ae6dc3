/*
 * Drives AudioService directly, without a screen. A local-broadcast receiver records every state,
 * now-playing text, position, track and error broadcast; the service is created with a START
 * intent and reached through its binder's serviceRef; commands go in through onStartCommand
 * followed by an idle of the main looper. The player shadow gives every source 3000 ms of audio,
 * so advancing the looper clock 3100 ms ends a track. The playlist comes from Audio552381's
 * resource arrays, where track 0 is "Low Hum", 1 is "Middle Chime" and 2 is the last.
 */
package com.mivorio.dev842139.app994893;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Action, extra and broadcast names are all built from this prefix.
     */
    private static final String PREFIX = "com.mivorio.dev842139.app994893.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bind() {
        // Every source reports a 3000 ms duration and a 0 preparation delay, so a play prepares
        // within one idle of the looper.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // Registered before the service is created so no broadcast from startup is missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        Intent start = new Intent(PREFIX + "audio.action.START", null, context, AudioService.class).putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // The binder holds a reference to the service, and the tests drive that object.
        service = (AudioService) ((ServiceBinder<?>) created.onBind(start)).serviceRef.get();
        // Built from four parallel arrays: files, titles, descriptions and types.
        playlist = new Playlist.PlaylistExpander(context).fromResources(context, R.array.Audio552381_track_files,
                R.array.Audio552381_track_titles, R.array.Audio552381_track_descriptions, R.array.Audio552381_track_types).build();
    }

    @After
    public void reset() {
        ShadowMediaPlayer.resetStaticState();
    }

    private void send(String action, int track) {
        // Clearing first means each assertion sees only what this one command caused; callers pass
        // -1 when a command names no track.
        broadcasts.clear();
        service.onStartCommand(new Intent(action, null, context, AudioService.class).putExtra(PREFIX + "extra.TRACK_INDEX", track), 0, 1);
        ShadowLooper.idleMainLooper();
    }

    /**
     * STATE_CHANGED values in the order they were sent.
     */
    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
            }
        }
        return states;
    }

    /**
     * The latest broadcast of that name, or null if none arrived.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + "broadcast." + name)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void boundServiceWithNoTrackIsStopped() {
        // With no playlist set the service reports Stopped, an empty title, -1 for position and
        // duration, and no track.
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("", service.getTitle());
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        assertFalse(service.hasTrack());
    }

    @Test
    public void playPlaysTheTrackAndReportsItsProgress() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        // One send yields both states because preparation takes no time and the looper is idled.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Middle Chime", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(3000, service.getDuration());

        broadcasts.clear();
        // Moving the clock 1000 ms lets timed position broadcasts run; the latest must be at least
        // 1000.
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(last("POSITION_CHANGED").getIntExtra(PREFIX + "extra.SEEK_POSITION", -1) >= 1000);
        service.seekTo(100);
        ShadowLooper.idleMainLooper();
        // The upper bound holds because the clock barely moves after the seek to 100.
        assertTrue(service.getPosition() >= 100 && service.getPosition() < 1000);
    }

    @Test
    public void pauseResumeNextPreviousAndStop() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        assertEquals(List.of("Paused"), states());
        // Resuming a paused track sends only Playing, with no Preparing.
        send(service.getPlayAction(), 0);
        assertEquals(List.of("Playing"), states());
        // Next moves from track 0 to 1, and previous back to 0.
        send(service.getNextAction(), -1);
        assertEquals("Middle Chime", service.getTitle());
        send(service.getPreviousAction(), -1);
        assertEquals("Low Hum", service.getTitle());
        send(service.getStopAction(), -1);
        assertEquals(List.of("Stopped"), states());
        // Stop also drops the current track.
        assertFalse(service.hasTrack());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 2);
        ShadowLooper.idleMainLooper(3100, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Track 2 is the last, so with the default repeat mode its end stops playback.
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        ShadowLooper.idleMainLooper(3100, java.util.concurrent.TimeUnit.MILLISECONDS);
        // ALL_TRACKS wraps from the last track to track 0.
        assertEquals("Low Hum", service.getTitle());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        ShadowLooper.idleMainLooper(3100, java.util.concurrent.TimeUnit.MILLISECONDS);
        // ONE_TRACK replays track 0 when it ends.
        assertEquals("Low Hum", service.getTitle());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        ShadowLooper.idleMainLooper(3100, java.util.concurrent.TimeUnit.MILLISECONDS);
        // With repeat OFF, the end of track 0 advances to track 1.
        assertEquals("Middle Chime", service.getTitle());
    }

    @Test
    public void trackThatCannotPlayReportsAnErrorAndStops() {
        // Port 9 needs no server: the exception registered below makes that source fail, and the
        // second track names an asset path.
        Playlist remote = new Playlist.PlaylistExpander("o", "k").addTracks(new String[]{"http://127.0.0.1:9/broken.mp3", "Audio552381/none.wav"},
                new String[]{"Broken", "Missing"}, new String[]{"", ""}, new String[]{"file", "asset"}).build();
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:9/broken.mp3"), new IOException("Unsupported format"));
        service.setPlaylist(remote);
        send(service.getPlayAction(), 0);
        // The IOException message is forwarded as the error text.
        assertEquals("Unsupported format", last("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        send(service.getPlayAction(), 1);
        assertTrue(last("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("none.wav"));
        // After the failing asset, no track is held.
        assertFalse(service.hasTrack());
    }

    @Test
    public void deferredPlayHasTheManagerLoadItsPlaylistFirst() throws Exception {
        // The id must match the PLAYLIST_ID sent with the play command.
        playlist.id = "com.mivorio.dev842139.app994893.Audio552381";
        Audio552381_PlaylistManager manager = Robolectric.buildIntentService(Audio552381_PlaylistManager.class).create().get();
        // onHandleIntent is called by reflection so the manager's work runs on the test thread;
        // the SAVE writes this playlist to the file the load reads.
        Method handle = Audio552381_PlaylistManager.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Audio552381_PlaylistManager.setLoadedPlaylist(playlist);
        handle.invoke(manager, new Intent(PREFIX + "Audio552381.PlaylistManager.action.SAVE")
                .putExtra(PREFIX + "PlaylistManager.extra.FILENAME", "Audio552381_playlist.json"));

        // A playlist with a different id is installed, so the play command cannot use the current
        // one.
        service.setPlaylist(new Playlist.PlaylistExpander("another.Section", "k").build());
        Intent load = Audio552381_PlaylistManager.createLoadIntent(context, "Audio552381_playlist.json");
        service.onStartCommand(new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 2)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Audio552381_PlaylistManager.getActionPrefix())
                .putExtra(PREFIX + "extra.TITLE", "High Bell")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, load, 0)), 0, 1);
        // Instead of playing, the service fires the pending load intent and holds no track yet.
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(load.getAction(), asked.getAction());
        assertFalse(service.hasTrack());

        // Once the manager handles the load and the looper runs, the service holds the very
        // playlist the manager loaded and plays track 2.
        handle.invoke(manager, asked);
        ShadowLooper.idleMainLooper();
        assertSame(Audio552381_PlaylistManager.getLoadedPlaylist(), service.getPlaylist());
        assertEquals("High Bell", service.getTitle());
        assertTrue(service.isPlaying());
    }
}
