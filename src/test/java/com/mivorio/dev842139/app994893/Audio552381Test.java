/*
 * Tests the Chimes screen end to end through AudioScreenDriver. The driver opens the activity,
 * pumps pending work and exposes the audio service, the cache service and the shadow application.
 * Each test opens the screen, acts on views, menus or context items, pumps, and then checks text,
 * visibility, toasts, dialogs, started intents or the service state. A local HttpServer on a free
 * loopback port supplies web content, and a playlist JSON written to the files directory
 * beforehand replaces the section's saved list. A new driver is made before each test, and the
 * shadow media player's static state is reset after it, so a provider such as the failing one set
 * in one test cannot reach the next.
 */
package com.mivorio.dev842139.app994893;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Chimes section (Audio552381), run from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio552381Test {
    private AudioScreenDriver driver;
    /**
     * Set by open(). Every helper below reads it, so open() must run first.
     */
    private Audio552381 screen;

    @Before
    public void setUp() {
        driver = new AudioScreenDriver();
    }

    @After
    public void tearDown() {
        ShadowMediaPlayer.resetStaticState();
    }

    private void open() {
        screen = driver.open(Audio552381.class);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so this works
     * only for rows already on screen.
     */
    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Pumps after the click so that service callbacks and posted UI updates finish before the test
     * asserts.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        driver.pump();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        driver.pump();
    }

    private MenuItem contextItem(int index, int titleRes) {
        return AudioScreenDriver.contextItem(screen, index, titleRes);
    }

    @Test
    public void rotatingWhileAnAssetsTrackInfoLoadsShowsItAfterwards() throws Exception {
        // Runs over every section in HomeActivity.SECTIONS whose simple name starts with "Audio",
        // so this check covers all audio sections and not only Chimes.
        for (Class<?> section : HomeActivity.SECTIONS) {
            if (section.getSimpleName().startsWith("Audio")) {
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(section.asSubclass(Activity.class)).setup();
                driver.pump();
                // Asks for track info on the first row and then recreates the activity while that
                // request may still be pending.
                controller.get().onContextItemSelected(AudioScreenDriver.contextItem(controller.get(), 0, R.string.audio_context_menu_track_info));
                // Robolectric restores no managed dialog, so the progress dialog is shown again as
                // the restore does: before the list has loaded.
                controller.recreate().get().showDialog(3);
                // Polls, pumping each round, until managed dialog 2 exists and is showing. Dialog
                // 3 was the progress dialog shown again just above.
                AudioScreenDriver.await(() -> {
                    driver.pump();
                    Dialog info = shadowOf(controller.get()).getDialogById(2);
                    return (info != null) && info.isShowing();
                }, section::getSimpleName);
                // The section name is the assertion message, so a failure names the section that
                // broke.
                assertEquals(section.getSimpleName(), "Low Hum",
                        ((TextView) shadowOf(controller.get()).getDialogById(2).findViewById(R.id.title_text)).getText().toString());
                // Ends this section's activity before the loop builds the next one.
                controller.pause().stop().destroy();
            }
        }
    }

    @Test
    public void opensWithItsTracksAndGoesUpHome() {
        open();
        assertEquals("Chimes", screen.getSupportActionBar().getTitle().toString());
        assertEquals("Low Hum", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        assertEquals("High Bell", ((TextView) row(2).findViewById(R.id.title)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
        // clickMenuItem returns true when the activity handled the item. Up is expected to start
        // HomeActivity.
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
        // The test tone lasts 3 seconds, so the total reads "0:03" and the seek bar's maximum is
        // 3000 milliseconds.
        assertEquals("0:03", text(R.id.time_total));
        // Advancing the main looper one second moves the elapsed time to "0:01".
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals("0:01", text(R.id.time_current));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        // Simulates a user drag to 2000 ms. The true flag marks the change as coming from the
        // user.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        ShadowLooper.idleMainLooper();
        // The upper bound of 2500 leaves room for playback that runs on after the seek.
        assertTrue(driver.audioService.getPosition() >= 2000 && driver.audioService.getPosition() < 2500);

        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Half a second after the pause, the elapsed-time view is expected to be invisible.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // A track that cannot be played stops playback; its error is what the line shows last.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(3000, 0);
        // A 3000 ms track with no preparation delay that raises an error 1 ms in, with what
        // MEDIA_ERROR_UNKNOWN (1) and extra MEDIA_ERROR_IO (-1004). These give the expected line
        // "Playback error 1 (-1004)".
        broken.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // The provider returns the failing track for every source, so whatever plays next fails.
        ShadowMediaPlayer.setMediaInfoProvider(source -> broken);
        row(2).performClick();
        driver.pump();
        // 100 ms is long past the 1 ms error offset.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(AudioService.PlaybackState.Stopped, driver.audioService.getPlaybackState());
        assertEquals("Playback error 1 (-1004)", text(R.id.track_title));
    }

    @Test
    public void buttonsPlayStepShuffleAndRepeatAndTheModesSurviveARestart() {
        open();
        // Play with nothing selected starts the first track.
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
        // Repeat steps ONE_TRACK, ALL_TRACKS, OFF and back to ONE_TRACK, so four clicks end on
        // ONE_TRACK.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off", "Repeating the current track"};
        for (String toast : toasts) {
            click(R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.audioService.getRepeatMode());

        // A second activity built without the driver. Its menu must show the repeat and shuffle
        // modes left in place by the clicks above.
        Audio552381 restarted = Robolectric.buildActivity(Audio552381.class).setup().get();
        android.view.Menu menu = shadowOf(restarted).getOptionsMenu();
        // Calls onPrepareOptionsMenu directly so that the checked states are refreshed before they
        // are read.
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
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to High Bell", share.getStringExtra(Intent.EXTRA_TEXT));

        // No pump here, so the refresh item's action view can be seen while the reload is pending.
        // The pump below finishes it and clears that view.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        driver.pump();
        assertNull(refresh.getActionView());
        // The reload gives back the section's three tracks.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audioService.getShuffleMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audioService.getRepeatMode());
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, driver.audioService.getPlaybackState());
        // After stop there is no current track, so this reports it with a toast.
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuShowsTrackInfoOfAnAssetAStreamAndAFile() throws Exception {
        // Port 0 asks the system for a free port. The real one is read back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Only /7.html is served. The test expects the live stream's info to show the listener
            // counts and the title "Night Drive" taken from this body.
            byte[] body = "<html><body>12,1,40,100,9,128,Night Drive</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // A saved list with a live stream and a web file, as the section's manager keeps it.
            try (FileOutputStream out = new FileOutputStream(new File(driver.app.getFilesDir(), "Audio552381_playlist.json"))) {
                // Three tracks, one of each media type: a LIVE stream, a FILE on the web and an
                // ASSET. The timestamp is the current time.
                out.write(("{\"id\":\"com.mivorio.dev842139.app994893.Audio552381\",\"name\":\"Audio552381/playlist_0\",\"timestamp\":"
                        + System.currentTimeMillis() + ",\"tracks\":["
                        + "{\"title\":\"Radio\",\"uri\":\"" + base + "/stream\",\"mediaType\":\"LIVE\"},"
                        + "{\"title\":\"Song\",\"uri\":\"" + base + "/song.mp3\",\"mediaType\":\"FILE\"},"
                        + "{\"title\":\"Low Hum\",\"uri\":\"Audio552381/tone1.wav\",\"mediaType\":\"ASSET\"}]}").getBytes("UTF-8"));
            }
            // Gives the web file a bitrate of 192000 bits per second, which its info dialog is
            // expected to show as 192 kbit/s.
            ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");
            open();
            assertEquals("Radio", ((TextView) row(0).findViewById(R.id.title)).getText().toString());

            screen.onContextItemSelected(contextItem(0, R.string.audio_context_menu_track_info));
            // Waits for the info request to finish and its AlertDialog to appear.
            AudioScreenDriver.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            TextView info = ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
            assertTrue(info.getText().toString(), info.getText().toString().contains("Listeners: 12 (9 unique)"));
            assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString().endsWith("Night Drive"));
            // Robolectric prepares a managed dialog only when it creates it, so each one is removed.
            screen.removeDialog(2);

            screen.onContextItemSelected(contextItem(1, R.string.audio_context_menu_track_info));
            AudioScreenDriver.await(() -> ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString().contains("192 kbit/s"));
            screen.removeDialog(2);

            screen.onContextItemSelected(contextItem(2, R.string.audio_context_menu_track_info));
            AudioScreenDriver.await(() -> ShadowDialog.getLatestDialog().isShowing()
                    && "Low Hum".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString()));

            // Share from the context menu works on that row's track, not on the playing one.
            screen.onContextItemSelected(contextItem(2, R.string.audio_context_menu_share));
            assertEquals("Listening to Low Hum", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        } finally {
            // stop(0) closes the server at once, even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void ringtoneGoesThroughBothPermissionStepsToTheRingtoneService() {
        open();
        // Reports external storage as mounted before the ringtone step.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.onContextItemSelected(contextItem(0, R.string.audio_context_menu_ringtone));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The write-settings dialog appears only when that permission is not held, so this branch
        // covers both cases.
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            // Write-settings first: the system screen is opened and comes back with it granted.
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // Takes the intent the screen started for a result, so the same intent can be answered
            // below.
            Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
            driver.shadowApp.grantPermissions(Manifest.permission.WRITE_SETTINGS);
            shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        }
        driver.shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Hands the storage grant to the screen as if the system dialog had answered request code
        // 1.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // With both permissions granted, the next started service is expected to be
        // SetRingtoneService.
        assertEquals(SetRingtoneService.class.getName(), driver.shadowApp.peekNextStartedService().getComponent().getClassName());
        // Pumping runs the service, which stores a default ringtone.
        driver.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void savedListLoadsAndTheScreenJoinsTheServicePlayingIt() {
        open();
        // Opening the section leaves the saved list file in the app's files directory.
        assertTrue(new File(driver.app.getFilesDir(), "Audio552381_playlist.json").exists());
        row(1).performClick();
        driver.pump();
        // Only the screen ends here. The track keeps playing in the service.
        screen.finish();

        // The reopened screen picks up the service's track and its playing state: the title shows
        // and pause is visible.
        Audio552381 again = driver.open(Audio552381.class);
        assertEquals("Middle Chime", ((TextView) again.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, again.findViewById(R.id.pause).getVisibility());
        again.findViewById(R.id.pause).performClick();
        driver.pump();
        assertTrue(driver.audioService.isPaused());
        assertFalse(driver.audioService.getPlaylist() == null);
    }
}
