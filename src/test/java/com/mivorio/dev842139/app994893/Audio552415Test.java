/*
 * Exercises the Alerts screen end to end through AudioScreenDriver, which opens the screen and
 * exposes the audio service, the cache service and the application that the asserts read. Each
 * test opens the screen and acts on rows, buttons, options-menu items or context-menu items. It
 * pumps the driver after each action, then checks the screen's views, toasts, dialogs and started
 * intents, or the service's state. The track-info-and-cache test first writes the section's saved
 * JSON list into the app's files directory, so the screen loads that list in place of its own
 * tracks. That test also serves a web file from a local HTTP server. The remaining tests use the
 * screen's own tracks.
 */
package com.mivorio.dev842139.app994893;

import android.Manifest;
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Alerts section (Audio552415), run from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio552415Test {
    private AudioScreenDriver driver;
    /**
     * Set only by open(), so every helper below that reads it needs open() to have run first in
     * the test.
     */
    private Audio552415 screen;

    @Before
    public void setUp() {
        driver = new AudioScreenDriver();
    }

    @After
    public void tearDown() {
        // ShadowMediaPlayer keeps its media data and settings in static fields that would
        // otherwise carry over into the next test.
        ShadowMediaPlayer.resetStaticState();
    }

    private void open() {
        screen = driver.open(Audio552415.class);
    }

    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Scrolling and then idling the main looper makes the RecyclerView bind the row; without
        // it, findViewHolderForAdapterPosition returns null for an unbound row and the itemView
        // read throws.
        list.scrollToPosition(index);
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private String rowTitle(int index) {
        return ((TextView) row(index).findViewById(R.id.title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View dialogView(int id) {
        // Reads from the most recent dialog Robolectric has seen, so it must be called only once
        // the wanted dialog is up.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private String dialogText(int id) {
        return ((TextView) dialogView(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Pumping after the click lets the work the click queued run before the caller asserts.
        driver.pump();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        driver.pump();
    }

    private void choose(int row, int titleRes) {
        MenuItem item = AudioScreenDriver.contextItem(screen, row, titleRes);
        // The message is the wanted title, so a failing lookup names the missing entry; the item
        // then goes straight to onContextItemSelected, with no real long press.
        assertNotNull(screen.getString(titleRes), item);
        screen.onContextItemSelected(item);
    }

    @Test
    public void opensWithItsTracksAndGoesUpHome() {
        open();
        assertEquals("Alerts", screen.getSupportActionBar().getTitle().toString());
        assertEquals("Low Hum", rowTitle(0));
        // The third track comes from the section's M3U, which its PlaylistManager expands.
        assertEquals("High Bell", rowTitle(2));
        assertEquals("No track", text(R.id.track_title));
        // clickMenuItem returns true only when the screen handles the item, and the up item then
        // starts HomeActivity.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappedTrackPlaysAndTheControlsFollow() {
        open();
        row(1).performClick();
        driver.pump();
        assertEquals("Middle Chime", text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Middle Chime lasts three seconds, so the total reads 0:03; moving the main looper on by
        // 1000 ms brings the elapsed time to 0:01.
        assertEquals("0:03", text(R.id.time_total));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals("0:01", text(R.id.time_current));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // A user seek to 2000 ms; the window from 2000 up to 2500 leaves room for the playback
        // clock to move between the seek and the read.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        ShadowLooper.idleMainLooper();
        assertTrue(driver.audioService.getPosition() >= 2000 && driver.audioService.getPosition() < 2500);
    }

    @Test
    public void buttonsPlayPauseStepShuffleAndRepeat() {
        open();
        // Play with no chosen track starts the first row, Low Hum.
        click(R.id.play);
        assertEquals("Low Hum", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Middle Chime", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Low Hum", text(R.id.track_title));
        click(R.id.pause);
        assertTrue(driver.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Each click flips shuffle; the second click turns it back off.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audioService.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        // Each click moves repeat one step, from current track to all tracks to off, so three
        // clicks end at OFF.
        for (String toast : new String[]{"Repeating the current track", "Repeating all tracks", "Repeat is off"}) {
            click(R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Playlist.RepeatMode.OFF, driver.audioService.getRepeatMode());
    }

    @Test
    public void optionsMenuSharesRefreshesSetsModesAndStops() {
        open();
        // High Bell is made current so that the share text names it.
        row(2).performClick();
        driver.pump();
        menu(R.id.share);
        assertEquals("Listening to High Bell", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Clicking without pumping shows the refresh item mid-load: it has an action view until
        // the pump lets the reload finish, and the list still holds three tracks afterwards.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        driver.pump();
        assertNull(refresh.getActionView());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // The service plays the very Playlist object that the section's manager reports as
        // current.
        assertSame(Audio552415_PlaylistManager.getCurrentPlaylist(), driver.audioService.getPlaylist());

        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audioService.getShuffleMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audioService.getRepeatMode());
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, driver.audioService.getPlaybackState());
    }

    @Test
    public void contextMenuShowsTrackInfoSharesSetsASoundAndCachesAWebFile() throws Exception {
        // Port 0 lets the OS pick a free port; the handler answers every path with 20000 zero
        // bytes typed audio/mpeg.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = new byte[20000];
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Mounted storage is needed by the download and alarm-sound steps below.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // A saved list with a web file and an asset, as the section's manager keeps it.
            try (FileOutputStream out = new FileOutputStream(new File(driver.app.getFilesDir(), "Audio552415_playlist.json"))) {
                out.write(("{\"id\":\"com.mivorio.dev842139.app994893.Audio552415\",\"name\":\"Audio552415/playlist_5\",\"timestamp\":"
                        + System.currentTimeMillis() + ",\"tracks\":["
                        + "{\"title\":\"Song\",\"uri\":\"" + base + "/song.mp3\",\"mediaType\":\"FILE\"},"
                        + "{\"title\":\"Low Hum\",\"uri\":\"Audio552415/tone1.wav\",\"mediaType\":\"ASSET\"}]}").getBytes("UTF-8"));
            }
            // Rows now come from the saved file, so row 0 is Song, the web file, and row 1 is the
            // asset.
            open();
            assertEquals("Song", rowTitle(0));

            choose(1, R.string.audio_context_menu_track_info);
            // The dialog may come up after the call returns, so the test polls until an
            // AlertDialog is the latest one.
            AudioScreenDriver.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            assertEquals("Low Hum", dialogText(R.id.title_text));
            assertEquals("Audio552415/tone1.wav", dialogText(R.id.file_name_text));
            // The asset's file name heading shows, while the description heading stays hidden,
            // since the saved track has no description.
            assertEquals(View.VISIBLE, dialogView(R.id.file_name_heading).getVisibility());
            assertEquals(View.GONE, dialogView(R.id.description_heading).getVisibility());
            // Removes the track-info dialog so that the next request builds it again.
            screen.removeDialog(2);

            choose(1, R.string.audio_context_menu_share);
            // Sharing from the context menu names the long-pressed row's track, not a playing one.
            assertEquals("Listening to Low Hum", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

            // Both permissions are granted up front, so setting the alarm sound goes on without
            // any permission prompt.
            driver.shadowApp.grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            choose(1, R.string.audio_context_menu_alarm_sound);
            driver.pump();
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

            choose(0, R.string.audio_context_menu_download);
            // Each poll pumps the driver, so the cache service's work on the main looper can move
            // the item to DOWNLOADED.
            AudioScreenDriver.await(() -> {
                driver.pump();
                return driver.cacheService.getCacheItem(base + "/song.mp3").status == CacheItem.Status.DOWNLOADED;
            });
            // Deleting the cached copy puts the item back to READY.
            choose(0, R.string.audio_context_menu_delete);
            AudioScreenDriver.await(() -> {
                driver.pump();
                return driver.cacheService.getCacheItem(base + "/song.mp3").status == CacheItem.Status.READY;
            });
        } finally {
            // Stopping in finally frees the port even when an assert fails.
            server.stop(0);
        }
    }

    @Test
    public void itsTrackInfoCallbacksFillTheDialogOrSayTheyFailed() {
        open();
        // A hand-built asset item with an empty description; each callback below is called
        // directly, with no network.
        AudioItem item = new AudioItem("Audio552415/tone2.wav", "Middle Chime", "", AudioItem.MediaType.ASSET);

        StreamMetadata metadata = new StreamMetadata("Evening Alert");
        // Four current and three unique listeners must show as "Listeners: 4 (3 unique)", and the
        // stream title ends the dialog's title.
        metadata.online = 1;
        metadata.currentListeners = 4;
        metadata.uniqueListeners = 3;
        new Audio552415$16(screen, item).onDownloadComplete(metadata);
        // This callback's dialog only shows after the main looper runs, whereas the next
        // callback's dialog is checked at once.
        ShadowLooper.idleMainLooper();
        assertTrue(dialogText(R.id.title_text).endsWith("Evening Alert"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 4 (3 unique)"));
        screen.removeDialog(2);

        TrackDetails details = new TrackDetails();
        details.artist = "The Bells";
        details.album = "Signals";
        details.genre = "Ambient";
        new Audio552415$17(screen, item).onTrackInfoReceived(details);
        assertEquals("The Bells", dialogText(R.id.artist_text));
        assertEquals("Ambient", dialogText(R.id.genre_text));
        // Given details, the artist and genre show, and the genre heading is visible.
        assertEquals(View.VISIBLE, dialogView(R.id.genre_heading).getVisibility());
        assertEquals("Audio552415/tone2.wav", dialogText(R.id.file_name_text));
        screen.removeDialog(2);

        // With no details, the title comes from the item itself, artist and genre are hidden, and
        // the file name still shows.
        new Audio552415$18(screen, item).run();
        assertEquals("Middle Chime", dialogText(R.id.title_text));
        assertEquals(View.GONE, dialogView(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, dialogView(R.id.genre_text).getVisibility());
        assertEquals("Audio552415/tone2.wav", dialogText(R.id.file_name_text));

        // This callback only reports failure with a toast.
        new Audio552415$19(screen).run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
