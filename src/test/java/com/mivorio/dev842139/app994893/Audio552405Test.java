/*
 * Tests the Hums screen through AudioScreenDriver: opening it, playback from a row, the player
 * buttons, the options menu, context-menu actions and the screen's track-info callbacks. Each test
 * opens the screen, acts, pumps the driver and checks the views, toasts, the latest dialog,
 * started intents or the audio and cache services. The row helper scrolls before it looks a row
 * up, so rows off screen can be reached. A local HTTP server and a prewritten playlist JSON supply
 * web tracks for the caching steps, and the shadow media player's static state is reset after each
 * test.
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
import org.robolectric.Robolectric;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Hums section (Audio552405), run from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio552405Test {
    private AudioScreenDriver driver;
    private Audio552405 screen;

    @Before
    public void setUp() {
        driver = new AudioScreenDriver();
    }

    @After
    public void tearDown() {
        ShadowMediaPlayer.resetStaticState();
    }

    private void open() {
        screen = driver.open(Audio552405.class);
    }

    /**
     * Scrolls to the row and idles the looper so the list lays it out. Without that,
     * findViewHolderForAdapterPosition would return null for a row off screen.
     */
    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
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

    /**
     * Reads the latest dialog, which the info tests expect to be the one just opened.
     */
    private TextView dialogView(int id) {
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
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
     * Fails with the title string as its message when that row lacks the item, instead of passing
     * null on.
     */
    private void choose(int row, int titleRes) {
        MenuItem item = AudioScreenDriver.contextItem(screen, row, titleRes);
        assertNotNull(screen.getString(titleRes), item);
        screen.onContextItemSelected(item);
    }

    @Test
    public void opensWithItsTracksAndGoesUpHome() {
        open();
        assertEquals("Hums", screen.getSupportActionBar().getTitle().toString());
        assertEquals("Low Hum", rowTitle(0));
        // The M3U entry has been expanded by the section's PlaylistManager.
        assertEquals("High Bell", rowTitle(2));
        assertEquals("No track", text(R.id.track_title));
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
        // The test tone lasts 3 seconds, so the total reads "0:03".
        assertEquals("0:03", text(R.id.time_total));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals("0:01", text(R.id.time_current));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        ShadowLooper.idleMainLooper();
        // The range allows for playback time that passes after the seek to 2000 ms.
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
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        // Three clicks move repeat from OFF through ONE_TRACK and ALL_TRACKS back to OFF.
        for (String toast : new String[]{"Repeating the current track", "Repeating all tracks", "Repeat is off"}) {
            click(R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Playlist.RepeatMode.OFF, driver.audioService.getRepeatMode());
    }

    @Test
    public void optionsMenuSharesRefreshesSetsModesAndStops() {
        open();
        row(2).performClick();
        driver.pump();
        menu(R.id.share);
        assertEquals("Listening to High Bell", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // No pump, so the pending refresh still shows its action view.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        driver.pump();
        assertNull(refresh.getActionView());
        // The refreshed list keeps the expanded M3U entry at index 2.
        assertEquals("High Bell", Audio552405_PlaylistManager.getCurrentPlaylist().getItem(2).title);
        assertTrue(new File(driver.app.getFilesDir(), "Audio552405_playlist.json").exists());

        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audioService.getShuffleMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audioService.getRepeatMode());
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, driver.audioService.getPlaybackState());
    }

    @Test
    public void contextMenuShowsTrackInfoSharesSetsASoundAndCaches() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            // 20000 zero bytes served as audio/mpeg, enough for the cache service to store.
            byte[] body = new byte[20000];
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // A saved list with a web file and an asset, as the section's manager keeps it.
            try (FileOutputStream out = new FileOutputStream(new File(driver.app.getFilesDir(), "Audio552405_playlist.json"))) {
                // A web FILE at index 0 for caching and an ASSET at index 1 for info, share and
                // sound.
                out.write(("{\"id\":\"com.mivorio.dev842139.app994893.Audio552405\",\"name\":\"Audio552405/playlist_2\",\"timestamp\":"
                        + System.currentTimeMillis() + ",\"tracks\":["
                        + "{\"title\":\"Song\",\"uri\":\"" + base + "/song.mp3\",\"mediaType\":\"FILE\"},"
                        + "{\"title\":\"Low Hum\",\"uri\":\"Audio552405/tone1.wav\",\"mediaType\":\"ASSET\"}]}").getBytes("UTF-8"));
            }
            open();
            assertEquals("Song", rowTitle(0));

            choose(1, R.string.audio_context_menu_track_info);
            AudioScreenDriver.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            assertEquals("Low Hum", dialogView(R.id.title_text).getText().toString());

            choose(1, R.string.audio_context_menu_share);
            assertEquals("Listening to Low Hum", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

            driver.shadowApp.grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // With both permissions already granted, setting the notification sound needs no
            // dialog.
            choose(1, R.string.audio_context_menu_notification_sound);
            driver.pump();
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

            choose(0, R.string.audio_context_menu_download);
            // Pumps each round until the web track's cache item reaches DOWNLOADED.
            AudioScreenDriver.await(() -> {
                driver.pump();
                return driver.cacheService.getCacheItem(base + "/song.mp3").status == CacheItem.Status.DOWNLOADED;
            });
            choose(0, R.string.audio_context_menu_delete);
            // Deleting returns the cache item to READY.
            AudioScreenDriver.await(() -> {
                driver.pump();
                return driver.cacheService.getCacheItem(base + "/song.mp3").status == CacheItem.Status.READY;
            });
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void itsCallbacksFillTheTrackInfoDialogOrSayItFailed() {
        open();
        // The first track of the list the playlist manager currently holds.
        AudioItem track = Audio552405_PlaylistManager.getCurrentPlaylist().getItem(0);

        // Stream metadata: the stream's status goes into the comment row.
        StreamMetadata metadata = new StreamMetadata("Night Drive");
        metadata.online = 1;
        metadata.currentListeners = 12;
        metadata.uniqueListeners = 9;
        // The metadata callback shows the info dialog. Idling lets it appear before the text is
        // read.
        new Audio552405$16(screen, track).onDownloadComplete(metadata);
        ShadowLooper.idleMainLooper();
        assertTrue(dialogView(R.id.title_text).getText().toString().endsWith("Night Drive"));
        assertTrue(dialogView(R.id.shoutcast_text).getText().toString().contains("Listeners: 12 (9 unique)"));
        // The error callback stores the given URL in the screen's lastBadHtml.
        new Audio552405$16(screen, track).onError("http://127.0.0.1/7.html", -1);
        assertEquals("http://127.0.0.1/7.html", screen.lastBadHtml);
        // Robolectric prepares a managed dialog only when it creates it, so each one is removed.
        screen.removeDialog(2);

        // Artist and genre are set and year is not, so year and the stream status row are expected
        // to be gone.
        TrackDetails details = new TrackDetails();
        details.artist = "The Hummers";
        details.genre = "Drone";
        new Audio552405$17(screen, track).onTrackInfoReceived(details);
        assertEquals("The Hummers", dialogView(R.id.artist_text).getText().toString());
        assertEquals("Drone", dialogView(R.id.genre_text).getText().toString());
        assertEquals(View.VISIBLE, dialogView(R.id.genre_text).getVisibility());
        assertEquals(View.GONE, dialogView(R.id.year_text).getVisibility());
        assertEquals(View.GONE, dialogView(R.id.shoutcast_text).getVisibility());
        screen.removeDialog(2);

        // Built from the item alone, with no genre row.
        new Audio552405$18(screen, track).run();
        assertEquals("Low Hum", dialogView(R.id.title_text).getText().toString());
        assertEquals("A one-second tone of 275 Hz", dialogView(R.id.description_text).getText().toString());
        assertEquals(View.GONE, dialogView(R.id.genre_text).getVisibility());

        // This callback only reports failure with a toast.
        new Audio552405$19(screen).run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
