/*
 * Drives the Drones screen, Audio552408, through a shared AudioScreenDriver under Robolectric and
 * checks its list, player controls, options menu, context menu and track-info callbacks against
 * the driver's audio and cache services. Each test opens the screen with open() and acts through
 * views or menus. It then calls driver.pump() or idles the main looper, so posted work has run
 * before anything is asserted. One test serves web tracks from a local HTTP server and writes the
 * section's saved playlist file before opening, so the screen lists those tracks instead of its
 * own.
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
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Drones section (Audio552408), run from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio552408Test {
    /**
     * Built fresh in setUp for every test, so services and app state start anew each time.
     */
    private AudioScreenDriver driver;
    /**
     * Set only by open(); every helper that reads views assumes the test has called open() first.
     */
    private Audio552408 screen;

    @Before
    public void setUp() {
        driver = new AudioScreenDriver();
    }

    @After
    public void tearDown() {
        // Clears the shadow media player's static state, which would otherwise carry over into the
        // next test in the same runner.
        ShadowMediaPlayer.resetStaticState();
    }

    private void open() {
        screen = driver.open(Audio552408.class);
    }

    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Scrolling makes the list bind a holder for this position, and idling lets the layout
        // pass run; findViewHolderForAdapterPosition returns null for positions that are not laid
        // out.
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

    private TextView dialogView(int id) {
        // Reads from whichever dialog was shown last, so callers must check it before another
        // dialog opens.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Pumping after the click lets work posted to the service or the main thread finish before
        // the caller asserts.
        driver.pump();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        driver.pump();
    }

    private void choose(int row, int titleRes) {
        // The assertion message is the menu title, so a missing entry names itself when the test
        // fails; the found item is then passed straight to onContextItemSelected.
        MenuItem item = AudioScreenDriver.contextItem(screen, row, titleRes);
        assertNotNull(screen.getString(titleRes), item);
        screen.onContextItemSelected(item);
    }

    @Test
    public void opensWithItsTracksAndGoesUpHome() {
        open();
        assertEquals("Drones", screen.getSupportActionBar().getTitle().toString());
        assertEquals("Low Hum", rowTitle(0));
        assertEquals("High Bell", rowTitle(2));
        // Nothing has played yet, so the now-playing title shows its placeholder.
        assertEquals("No track", text(R.id.track_title));
        // clickMenuItem returns true only if the screen handled the up button; the intent it
        // started must name HomeActivity.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappedTrackPlaysAndTheControlsFollow() {
        open();
        row(1).performClick();
        driver.pump();
        assertEquals("Middle Chime", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Middle Chime reports three seconds; after 1000 ms of looper time the current-time label
        // must read 0:01.
        assertEquals("0:03", text(R.id.time_total));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals("0:01", text(R.id.time_current));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the seek listener as if the user had dragged to 2000 ms. A service position up to
        // 2500 ms is accepted because playback may move on after the seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        ShadowLooper.idleMainLooper();
        assertTrue(driver.audioService.getPosition() >= 2000 && driver.audioService.getPosition() < 2500);

        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused, the current-time label must be invisible once 500 ms of looper time have
        // passed.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void buttonsPlayStepShuffleAndRepeatAndTheModesSurviveARestart() {
        open();
        click(R.id.play);
        assertEquals("Low Hum", text(R.id.track_title));
        // From the first track, next moves to row 1 and prev moves back to row 0.
        click(R.id.next);
        assertEquals("Middle Chime", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Low Hum", text(R.id.track_title));

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audioService.getShuffleMode());
        // A second click turns shuffle off again, and the restarted screen's menu must show that
        // state below.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        // From off, each repeat click steps through current track, all tracks and off, then wraps,
        // so four clicks end on ONE_TRACK.
        for (String toast : new String[]{"Repeating the current track", "Repeating all tracks", "Repeat is off", "Repeating the current track"}) {
            click(R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.audioService.getRepeatMode());

        // A separate activity is built from scratch, and its menu must show the modes set above,
        // so those modes have to outlive the first instance.
        Audio552408 restarted = Robolectric.buildActivity(Audio552408.class).setup().get();
        android.view.Menu menu = shadowOf(restarted).getOptionsMenu();
        // onPrepareOptionsMenu is called directly so the checked items reflect the stored modes
        // before they are read.
        restarted.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void optionsMenuSharesRefreshesThroughItsManagerSetsModesAndStops() {
        open();
        row(2).performClick();
        driver.pump();
        menu(R.id.share);
        assertEquals("Listening to High Bell", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // There is no pump here, so the refresh item's action view can be seen while the reload is
        // pending; after the pump it must be gone.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        driver.pump();
        assertNull(refresh.getActionView());
        assertEquals("High Bell", rowTitle(2));
        // The service must hold the very playlist object that the section's manager now returns.
        assertSame(Audio552408_PlaylistManager.getCurrentPlaylist(), driver.audioService.getPlaylist());

        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audioService.getShuffleMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audioService.getRepeatMode());
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, driver.audioService.getPlaybackState());
    }

    @Test
    public void contextMenuShowsTrackInfoSharesSetsASoundAndCachesAFile() throws Exception {
        // Port 0 lets the system pick a free port. The handler answers /7.html with an HTML page
        // and every other path with 20000 zero bytes typed as audio/mpeg.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean page = exchange.getRequestURI().getPath().equals("/7.html");
            byte[] body = page ? "<html><body>12,1,40,100,9,128,Night Drive</body></html>".getBytes("UTF-8") : new byte[20000];
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // External storage is marked as mounted because the download and set-sound steps below
            // use it.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // A saved list with a live stream, a web file and an asset, as the section's manager keeps it.
            try (FileOutputStream out = new FileOutputStream(new File(driver.app.getFilesDir(), "Audio552408_playlist.json"))) {
                // The file is written before open() so the section loads these three tracks; the
                // timestamp is the current time.
                out.write(("{\"id\":\"com.mivorio.dev842139.app994893.Audio552408\",\"name\":\"Audio552408/playlist_3\",\"timestamp\":"
                        + System.currentTimeMillis() + ",\"tracks\":["
                        + "{\"title\":\"Radio\",\"uri\":\"" + base + "/stream\",\"mediaType\":\"LIVE\"},"
                        + "{\"title\":\"Song\",\"uri\":\"" + base + "/song.mp3\",\"mediaType\":\"FILE\"},"
                        + "{\"title\":\"Low Hum\",\"uri\":\"Audio552408/tone1.wav\",\"mediaType\":\"ASSET\"}]}").getBytes("UTF-8"));
            }
            open();
            assertEquals("Radio", rowTitle(0));

            choose(0, R.string.audio_context_menu_track_info);
            // Track info for the live stream goes to the local server, so the test polls until an
            // AlertDialog shows instead of asserting at once.
            AudioScreenDriver.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            assertTrue(dialogView(R.id.shoutcast_text).getText().toString().contains("Listeners: 12 (9 unique)"));
            // Robolectric prepares a managed dialog only when it creates it, so it is removed.
            screen.removeDialog(2);

            choose(2, R.string.audio_context_menu_share);
            assertEquals("Listening to Low Hum", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

            // Both permissions are granted before the alarm sound is chosen, and the pump lets
            // that work finish before the default alarm uri is read.
            driver.shadowApp.grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            choose(2, R.string.audio_context_menu_alarm_sound);
            driver.pump();
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

            choose(1, R.string.audio_context_menu_download);
            // Downloading runs in the cache service, so each poll pumps to let progress arrive;
            // the item must reach DOWNLOADED and, after delete, return to READY.
            AudioScreenDriver.await(() -> {
                driver.pump();
                return driver.cacheService.getCacheItem(base + "/song.mp3").status == CacheItem.Status.DOWNLOADED;
            });
            choose(1, R.string.audio_context_menu_delete);
            AudioScreenDriver.await(() -> {
                driver.pump();
                return driver.cacheService.getCacheItem(base + "/song.mp3").status == CacheItem.Status.READY;
            });
        } finally {
            // stop(0) closes the server at once, and the finally block makes that happen even when
            // an assertion above fails.
            server.stop(0);
        }
    }

    @Test
    public void itsCallbacksFillTheTrackInfoDialogOrSayItFailed() {
        open();
        // The test starts no server on this port; only the callbacks below are exercised, not a
        // real fetch.
        AudioItem radio = new AudioItem("http://127.0.0.1:9/stream", "Radio", "A drone stream", AudioItem.MediaType.LIVE);

        StreamMetadata metadata = new StreamMetadata("Night Drive");
        metadata.online = 1;
        metadata.currentListeners = 12;
        metadata.uniqueListeners = 9;
        // onDownloadComplete receives the metadata, and the main looper is idled so the dialog
        // exists before its views are read.
        new Audio552408$16(screen, radio).onDownloadComplete(metadata);
        ShadowLooper.idleMainLooper();
        assertTrue(dialogView(R.id.title_text).getText().toString().endsWith("Night Drive"));
        assertTrue(dialogView(R.id.shoutcast_text).getText().toString().contains("Listeners: 12 (9 unique)"));
        // The error callback records the failing uri in screen.lastBadHtml.
        new Audio552408$16(screen, radio).onError(radio.uri, -3);
        assertEquals(radio.uri, screen.lastBadHtml);
        screen.removeDialog(2);

        TrackDetails details = new TrackDetails();
        details.artist = "The Hummers";
        details.genre = "Ambient";
        // With only artist and genre set, those rows show while the stream and year rows stay
        // hidden.
        new Audio552408$17(screen, radio).onTrackInfoReceived(details);
        assertEquals("The Hummers", dialogView(R.id.artist_text).getText().toString());
        assertEquals("Ambient", dialogView(R.id.genre_text).getText().toString());
        assertEquals(View.VISIBLE, dialogView(R.id.genre_text).getVisibility());
        assertEquals(View.GONE, dialogView(R.id.shoutcast_text).getVisibility());
        assertEquals(View.GONE, dialogView(R.id.year_text).getVisibility());
        screen.removeDialog(2);

        // Audio552408$18's run builds the dialog from the item's own title and description and
        // hides the artist and genre rows.
        new Audio552408$18(screen, radio).run();
        assertEquals("Radio", dialogView(R.id.title_text).getText().toString());
        assertEquals("A drone stream", dialogView(R.id.description_text).getText().toString());
        assertEquals(View.GONE, dialogView(R.id.genre_text).getVisibility());
        assertEquals(View.GONE, dialogView(R.id.artist_text).getVisibility());

        // Audio552408$19's run reports the failure as a toast.
        new Audio552408$19(screen).run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
