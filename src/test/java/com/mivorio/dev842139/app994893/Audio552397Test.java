/*
 * Tests the Bells screen through AudioScreenDriver, following the same steps as the other audio
 * sections: open, act, pump, then check the views, toasts, dialogs, started intents and the audio
 * or cache service. It also checks that a refresh leaves the service holding the same list the
 * section's playlist manager loaded. Downloads and deletes go through the cache service against a
 * local HTTP server. One test calls the screen's track-info callbacks directly on a loaded row
 * item, without any network request. The shadow media player's static state is reset after each
 * test.
 */
package com.mivorio.dev842139.app994893;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Bells section (Audio552397), run from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio552397Test {
    private AudioScreenDriver driver;
    private Audio552397 screen;

    @Before
    public void setUp() {
        driver = new AudioScreenDriver();
    }

    @After
    public void tearDown() {
        ShadowMediaPlayer.resetStaticState();
    }

    private void open() {
        screen = driver.open(Audio552397.class);
    }

    /**
     * The list holds one view holder per laid-out row, so the row helpers work only on visible
     * rows.
     */
    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private String rowTitle(int index) {
        return ((TextView) list().findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        driver.pump();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        driver.pump();
    }

    /**
     * Fails with the menu title as its message when that row's context menu has no such item,
     * instead of passing null to the screen.
     */
    private void choose(int index, int titleRes) {
        MenuItem item = AudioScreenDriver.contextItem(screen, index, titleRes);
        assertNotNull(screen.getString(titleRes), item);
        screen.onContextItemSelected(item);
    }

    @Test
    public void opensWithItsTracksAndGoesUpHome() {
        open();
        assertEquals("Bells", screen.getSupportActionBar().getTitle().toString());
        assertEquals("Low Hum", rowTitle(0));
        // The third row comes from the section's M3U, expanded by its PlaylistManager.
        assertEquals("High Bell", rowTitle(2));
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappedTrackPlaysAndTheControlsFollow() {
        open();
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        driver.pump();
        assertEquals("Middle Chime", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("0:03", text(R.id.time_total));
        // One second of looper time moves the elapsed time from the start to "0:01".
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals("0:01", text(R.id.time_current));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        ShadowLooper.idleMainLooper();
        // The upper bound of 2500 leaves room for playback that runs on after the seek to 2000.
        assertTrue(driver.audioService.getPosition() >= 2000 && driver.audioService.getPosition() < 2500);
    }

    @Test
    public void buttonsPlayPauseStepShuffleAndRepeat() {
        open();
        click(R.id.play);
        assertEquals("Low Hum", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Middle Chime", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Low Hum", text(R.id.track_title));
        click(R.id.pause);
        assertTrue(driver.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audioService.getShuffleMode());
        // A single click moves repeat from OFF to ONE_TRACK.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.audioService.getRepeatMode());
    }

    @Test
    public void optionsMenuSharesRefreshesSetsModesAndStops() {
        open();
        list().findViewHolderForAdapterPosition(2).itemView.performClick();
        driver.pump();
        menu(R.id.share);
        assertEquals("Listening to High Bell", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // No pump, so the progress action view can be seen while the reload is pending.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        driver.pump();
        assertNull(refresh.getActionView());
        assertEquals(3, list().getAdapter().getItemCount());
        // After a refresh the service plays the very list the playlist manager loaded, not a copy.
        assertSame(Audio552397_PlaylistManager.getLoadedPlaylist(), driver.audioService.getPlaylist());
        assertTrue(new File(driver.app.getFilesDir(), "Audio552397_playlist.json").exists());

        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audioService.getShuffleMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audioService.getRepeatMode());
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, driver.audioService.getPlaybackState());
    }

    @Test
    public void contextMenuGivesInfoSharesSetsASoundAndCachesATrack() throws Exception {
        // 20000 zero bytes. Only their count is checked, against the cached file's length.
        byte[] audio = new byte[20000];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
            exchange.close();
        });
        server.start();
        try {
            String song = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // The section's saved list, with a track on the web.
            try (FileOutputStream out = new FileOutputStream(new File(driver.app.getFilesDir(), "Audio552397_playlist.json"))) {
                // Two tracks: a web FILE first and an ASSET second. The download and delete steps
                // below use the first.
                out.write(("{\"id\":\"com.mivorio.dev842139.app994893.Audio552397\",\"name\":\"Audio552397/playlist_1\",\"timestamp\":"
                        + System.currentTimeMillis() + ",\"tracks\":["
                        + "{\"title\":\"Song\",\"uri\":\"" + song + "\",\"mediaType\":\"FILE\"},"
                        + "{\"title\":\"Low Hum\",\"uri\":\"Audio552397/tone1.wav\",\"mediaType\":\"ASSET\"}]}").getBytes("UTF-8"));
            }
            open();
            assertEquals("Song", rowTitle(0));

            choose(1, R.string.audio_context_menu_track_info);
            AudioScreenDriver.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && "Low Hum".equals(dialogText(R.id.title_text)));
            // Removing managed dialog 2 makes the next info request build it anew.
            screen.removeDialog(2);

            choose(1, R.string.audio_context_menu_share);
            assertEquals("Listening to Low Hum", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

            // With both permissions already granted, setting the alarm sound needs no dialog or
            // settings screen.
            driver.shadowApp.grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            choose(1, R.string.audio_context_menu_alarm_sound);
            // Pumping runs the work that stores the default alarm sound.
            driver.pump();
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

            choose(0, R.string.audio_context_menu_download);
            // Pumps each round until the cache service marks the web track DOWNLOADED.
            AudioScreenDriver.await(() -> {
                driver.pump();
                return driver.cacheService.getCacheItem(song).status == CacheItem.Status.DOWNLOADED;
            });
            File cached = new File(driver.cacheService.getCachedPath(song));
            // The cached file holds every byte the server sent.
            assertEquals(audio.length, cached.length());
            choose(0, R.string.audio_context_menu_delete);
            // Deleting returns the item to READY and removes the file.
            AudioScreenDriver.await(() -> {
                driver.pump();
                return driver.cacheService.getCacheItem(song).status == CacheItem.Status.READY;
            });
            assertFalse(cached.exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void itsTrackInfoCallbacksWorkAgainstTheScreen() {
        open();
        // Row 0 is an item of the section's own list, handed to each callback below.
        AudioItem item = ((PlaylistAdapter) list().getAdapter()).getItem(0);

        StreamMetadata metadata = new StreamMetadata("Night Drive");
        // Marks the stream online, with 12 current and 9 unique listeners, as the dialog text
        // expects.
        metadata.online = 1;
        metadata.currentListeners = 12;
        metadata.uniqueListeners = 9;
        // The metadata callback shows the info dialog. Idling the looper lets it appear.
        new Audio552397$16(screen, item).onDownloadComplete(metadata);
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(dialogText(R.id.title_text).endsWith("Night Drive"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
        // An error stores the URL it was given in the screen's lastBadHtml.
        new Audio552397$16(screen, item).onError("http://127.0.0.1/7.html", -3);
        assertEquals("http://127.0.0.1/7.html", screen.lastBadHtml);
        // Robolectric prepares a managed dialog only when it creates it, so each one is removed.
        screen.removeDialog(2);

        // Only artist and year are set, so the stream status row is expected to be gone.
        TrackDetails details = new TrackDetails();
        details.artist = "The Ringers";
        details.year = "1990";
        new Audio552397$17(screen, item).onTrackInfoReceived(details);
        assertEquals("The Ringers", dialogText(R.id.artist_text));
        assertEquals("1990", dialogText(R.id.year_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        screen.removeDialog(2);

        // This callback builds the dialog from the item itself: its title and description, with no
        // artist row.
        new Audio552397$18(screen, item).run();
        Dialog fallback = ShadowDialog.getLatestDialog();
        assertEquals("Low Hum", dialogText(R.id.title_text));
        assertEquals("A one-second tone of 247 Hz", dialogText(R.id.description_text));
        assertEquals(View.GONE, fallback.findViewById(R.id.artist_text).getVisibility());

        // This callback only reports failure with a toast.
        new Audio552397$19(screen).run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
