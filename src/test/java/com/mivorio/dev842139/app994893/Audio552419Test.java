/*
 * Exercises the Rhythms screen through AudioScreenDriver: each test opens it, taps rows or
 * buttons, picks options-menu or context-menu items and asserts on views, toasts, dialogs, intents
 * and the audio service. Context-menu entries are picked by calling the row's own
 * create-context-menu listener with a ContextMenu proxy backed by a RoboMenu. The matching item is
 * then handed to onContextItemSelected. The track-info test writes a saved list of five kinds of
 * track before open(). One of those is a live stream on a local HTTP server and one is a stream on
 * a port with no listener. Other tests check that the modes outlive a restart and that a reopened
 * screen takes up the service's playing track.
 */
package com.mivorio.dev842139.app994893;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Rhythms section (Audio552419), run from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio552419Test {
    private AudioScreenDriver driver;
    /**
     * Set only by open(), so every helper below needs open() to have run first.
     */
    private Audio552419 screen;

    @Before
    public void setUp() {
        driver = new AudioScreenDriver();
    }

    @After
    public void tearDown() {
        // ShadowMediaPlayer's static media data would otherwise carry over into the next test.
        ShadowMediaPlayer.resetStaticState();
    }

    private void open() {
        screen = driver.open(Audio552419.class);
    }

    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Scrolling and then idling binds the row; without it, findViewHolderForAdapterPosition
        // returns null and the itemView read throws.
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

    private String dialogText(int id) {
        // Reads the most recent dialog, so it is called only after the wanted dialog has come up.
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

    // Picks an entry of the context menu that a long press on the row shows, as the row's own
    // listener fills it.
    private void contextItem(int index, int titleRes) {
        // Collects the items the row's listener adds.
        RoboMenu menu = new RoboMenu(screen);
        ContextMenu contextMenu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ContextMenu.class},
                (proxy, method, args) -> {
                    try {
                        // Forwards each ContextMenu call to the RoboMenu method of the same name
                        // and parameter types; when RoboMenu has no public match, the proxy
                        // returns itself, so chained calls go on.
                        return RoboMenu.class.getMethod(method.getName(), method.getParameterTypes()).invoke(menu, args);
                    } catch (NoSuchMethodException e) {
                        return proxy;
                    }
                });
        // The menu-info argument is null, since no real long press happens.
        shadowOf(row(index)).getOnCreateContextMenuListener().onCreateContextMenu(contextMenu, row(index), null);
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by displayed title; if no item matches, the method throws an
            // AssertionError naming the title.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleRes))) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no " + screen.getString(titleRes));
    }

    @Test
    public void opensWithItsTracksAndGoesUpHome() {
        open();
        assertEquals("Rhythms", screen.getSupportActionBar().getTitle().toString());
        assertEquals("Low Hum", rowTitle(0));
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
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The track lasts three seconds, so the total reads 0:03, and 1000 ms of main-looper time
        // moves the elapsed time to 0:01.
        assertEquals("0:03", text(R.id.time_total));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals("0:01", text(R.id.time_current));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        ShadowLooper.idleMainLooper();
        // The window from 2000 up to 2500 ms leaves room for the playback clock to move after the
        // seek to 2000.
        assertTrue(driver.audioService.getPosition() >= 2000 && driver.audioService.getPosition() < 2500);

        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // After 500 ms of paused time, the elapsed-time view is invisible.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void buttonsPlayStepShuffleAndRepeatAndTheModesSurviveARestart() {
        open();
        click(R.id.play);
        assertEquals("Low Hum", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Middle Chime", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Low Hum", text(R.id.track_title));

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audioService.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        // The fourth click wraps repeat round to the current track again, so it ends at ONE_TRACK.
        for (String toast : new String[]{"Repeating the current track", "Repeating all tracks", "Repeat is off", "Repeating the current track"}) {
            click(R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.audioService.getRepeatMode());

        // A separate instance built by Robolectric, outside the driver; its menu still checks
        // single repeat and shuffle off.
        Audio552419 restarted = Robolectric.buildActivity(Audio552419.class).setup().get();
        android.view.Menu menu = shadowOf(restarted).getOptionsMenu();
        // Called by hand so the check marks match the current modes before they are read.
        restarted.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void optionsMenuSharesRefreshesSetsModesStopsAndFindsNoCurrentTrack() {
        open();
        row(2).performClick();
        driver.pump();
        menu(R.id.share);
        assertEquals("Listening to High Bell", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Clicking without pumping lets the action view be seen during the reload; the pump ends
        // the reload and clears it, and the list still holds three rows.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        driver.pump();
        assertNull(refresh.getActionView());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audioService.getShuffleMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audioService.getRepeatMode());
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, driver.audioService.getPlaybackState());
        menu(R.id.goto_current_track);
        // Once playback has stopped there is no current track to go to, and a toast says so.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuShowsTrackInfoSharesAndSetsASound() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served; the live track's dialog is expected to show "Listeners: 12 (9
        // unique)" and a title ending in Night Drive from this body.
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>12,1,40,100,9,128,Night Drive</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            int closedPort;
            // Binding to port 0 takes a free port, and closing the socket at once leaves nothing
            // listening there, so the Offline stream's status page cannot be read.
            try (ServerSocket socket = new ServerSocket(0)) {
                closedPort = socket.getLocalPort();
            }
            // A saved list with a live stream, a web file, an asset, an asset that is gone and a
            // live stream whose status page cannot be read.
            try (FileOutputStream out = new FileOutputStream(new File(driver.app.getFilesDir(), "Audio552419_playlist.json"))) {
                // Unlike the lists saved in the other sections' tests, this one has no name field,
                // and it still loads with Radio as row 0.
                out.write(("{\"id\":\"com.mivorio.dev842139.app994893.Audio552419\",\"timestamp\":" + System.currentTimeMillis() + ",\"tracks\":["
                        + "{\"title\":\"Radio\",\"uri\":\"" + base + "/stream\",\"mediaType\":\"LIVE\"},"
                        + "{\"title\":\"Song\",\"uri\":\"" + base + "/song.mp3\",\"mediaType\":\"FILE\"},"
                        + "{\"title\":\"Low Hum\",\"uri\":\"Audio552419/tone1.wav\",\"mediaType\":\"ASSET\"},"
                        + "{\"title\":\"Lost\",\"uri\":\"Audio552419/lost.wav\",\"mediaType\":\"ASSET\"},"
                        + "{\"title\":\"Offline\",\"uri\":\"http://127.0.0.1:" + closedPort + "/stream\",\"mediaType\":\"LIVE\"}]}").getBytes("UTF-8"));
            }
            // The web file's artist comes from this registered metadata and must show in the
            // dialog's artist field.
            ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Drummers");
            open();
            assertEquals("Radio", rowTitle(0));

            // Robolectric prepares a managed dialog only when it creates it, so each one is removed.
            contextItem(0, R.string.audio_context_menu_track_info);
            AudioScreenDriver.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
            assertTrue(dialogText(R.id.title_text).endsWith("Night Drive"));
            screen.removeDialog(2);

            contextItem(1, R.string.audio_context_menu_track_info);
            AudioScreenDriver.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            assertEquals("The Drummers", dialogText(R.id.artist_text));
            screen.removeDialog(2);

            contextItem(2, R.string.audio_context_menu_track_info);
            AudioScreenDriver.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            assertEquals("Low Hum", dialogText(R.id.title_text));
            screen.removeDialog(2);

            contextItem(3, R.string.audio_context_menu_track_info);
            // The missing asset's dialog shows after one idle of the main looper, with no polling,
            // and keeps the track's title.
            ShadowLooper.idleMainLooper();
            assertEquals("Lost", dialogText(R.id.title_text));
            screen.removeDialog(2);

            // The unreadable status page gives the title alone, and asking again opens it at once.
            contextItem(4, R.string.audio_context_menu_track_info);
            AudioScreenDriver.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            assertEquals("Offline", dialogText(R.id.title_text));
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
            screen.removeDialog(2);
            // Asking again for the same live track: the dialog is showing after a single idle,
            // with no wait on the network.
            contextItem(4, R.string.audio_context_menu_track_info);
            ShadowLooper.idleMainLooper();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertEquals("Offline", dialogText(R.id.title_text));

            contextItem(2, R.string.audio_context_menu_share);
            assertEquals("Listening to Low Hum", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

            // Mounted storage and both permissions granted up front let the alarm sound be set
            // without any prompt.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            driver.shadowApp.grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            contextItem(2, R.string.audio_context_menu_alarm_sound);
            // Pumping lets the work that sets the sound finish before the default alarm URI is
            // read.
            driver.pump();
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void expandedListLoadsAndTheScreenJoinsTheServicePlayingIt() {
        open();
        // Opening writes the section's saved list file.
        assertTrue(new File(driver.app.getFilesDir(), "Audio552419_playlist.json").exists());
        row(1).performClick();
        driver.pump();
        // Finishing the screen leaves the service playing Middle Chime.
        screen.finish();

        screen = driver.open(Audio552419.class);
        // The reopened screen lists the expanded list again, with High Bell third, and takes the
        // current track and the playing state from the service.
        assertEquals("High Bell", rowTitle(2));
        assertEquals("Middle Chime", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.pause);
        assertTrue(driver.audioService.isPaused());
        // The service plays the very Playlist object that the section's manager reports as loaded.
        assertSame(Audio552419_PlaylistManager.getLoadedPlaylist(), driver.audioService.getPlaylist());
    }
}
