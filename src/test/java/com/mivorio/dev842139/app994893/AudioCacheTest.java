/*
 * Runs the audio download cache end to end under Robolectric. A local HTTP server answers every
 * path with a fixed 20000-byte body, a saved playlist points the section's rows at it, and
 * AudioScreenDriver opens the screen so context-menu choices reach the real AudioService and
 * AudioCacheService. Each test picks a menu item with choose, then polls with awaitStatus or
 * AudioScreenDriver.await, pumping started services and the main looper until a cache item, file
 * or service state settles. Setup order matters: the server must be bound and its port known
 * before the playlist is written, and both files must exist before the screen opens.
 */
package com.mivorio.dev842139.app994893;

import android.os.Environment;
import android.view.MenuItem;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The download cache, used from an audio screen's track context menu; downloads come from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Body of every response; its length, 20000, is what a finished download must measure on disk,
     * and the handler sends it as 20 slices of 1000 bytes.
     */
    private static final byte[] AUDIO = new byte[20000];
    private HttpServer server;
    private String base;
    private AudioScreenDriver driver;
    private Audio552381 screen;

    @Before
    public void serveAndOpen() throws Exception {
        // Port 0 has the system pick a free port, so base has to be read back from the bound
        // address before any track URI is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only "/broken.mp3" gets a failure code, 500, yet it still receives the full body.
            int code = path.equals("/broken.mp3") ? 500 : 200;
            // "/page.mp3" is typed text/html while every other path is audio/mpeg; the
            // refused-downloads test expects that row to end in ERROR.
            exchange.getResponseHeaders().add("Content-Type", path.equals("/page.mp3") ? "text/html" : "audio/mpeg");
            // The full length is declared before any byte is sent, so a client that stops early
            // receives less than it was told to expect.
            exchange.sendResponseHeaders(code, AUDIO.length);
            try {
                // The slow file comes in twenty parts over two seconds.
                for (int part = 0; part < 20; part++) {
                    // Slice offsets step by 1000: part 19 writes bytes 19000 to 19999, the last of
                    // the array.
                    exchange.getResponseBody().write(AUDIO, part * 1000, 1000);
                    exchange.getResponseBody().flush();
                    if (path.equals("/slow.mp3")) {
                        // Twenty pauses of 100 ms stretch only the slow file to about two seconds,
                        // the window in which tests see DOWNLOADING and cancel.
                        Thread.sleep(100);
                    }
                }
            } catch (InterruptedException | IOException e) {
                // The client went away.
            }
            // Runs after a write failure as well, so each exchange is closed whatever happened.
            exchange.close();
        });
        server.start();
        // Every track URI and cache key is this prefix plus a path such as "/song.mp3".
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        driver = new AudioScreenDriver();
        // External storage is reported as mounted before the screen or any service is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The section's saved list, with tracks on the web.
        try (FileOutputStream out = new FileOutputStream(new File(driver.app.getFilesDir(), "Audio552381_playlist.json"))) {
            // Tests address tracks by row: 0 Song, 1 Slow, 2 Page, 3 Broken, in the order written
            // here.
            out.write(("{\"id\":\"com.mivorio.dev842139.app994893.Audio552381\",\"name\":\"Audio552381/playlist_0\",\"timestamp\":"
                    + System.currentTimeMillis() + ",\"tracks\":["
                    + "{\"title\":\"Song\",\"uri\":\"" + base + "/song.mp3\",\"mediaType\":\"FILE\"},"
                    + "{\"title\":\"Slow\",\"uri\":\"" + base + "/slow.mp3\",\"mediaType\":\"FILE\"},"
                    + "{\"title\":\"Page\",\"uri\":\"" + base + "/page.mp3\",\"mediaType\":\"FILE\"},"
                    + "{\"title\":\"Broken\",\"uri\":\"" + base + "/broken.mp3\",\"mediaType\":\"FILE\"}]}").getBytes("UTF-8"));
        }
        // The section's own index from before the screens shared one.
        try (FileOutputStream out = new FileOutputStream(new File(driver.app.getFilesDir(), "Audio552381_cache.dat"))) {
            // The section's old index holds one queued, non-persistent item for "/old.mp3"; a test
            // expects it merged into the shared index and this file gone.
            out.write(("{\"format\":\"audio_cache\",\"version\":1,\"items\":[{\"uri\":\"" + base
                    + "/old.mp3\",\"persistent\":false,\"status\":\"QUEUED\",\"progress\":0}]}").getBytes("UTF-8"));
        }
        // open pumps once, so services the screen started on creation have run before any test
        // acts.
        screen = driver.open(Audio552381.class);
    }

    @After
    public void stop() {
        // stop(0) closes without waiting for open exchanges; resetting the player shadow drops
        // exceptions registered with addException.
        server.stop(0);
        ShadowMediaPlayer.resetStaticState();
    }

    /**
     * Builds the row's context menu, fails with the item's title if that item is not offered, then
     * delivers the selection; work it starts still needs pumping.
     */
    private void choose(int row, int titleRes) {
        MenuItem item = AudioScreenDriver.contextItem(screen, row, titleRes);
        assertNotNull(screen.getString(titleRes), item);
        screen.onContextItemSelected(item);
    }

    /**
     * Each poll pumps started services before comparing; on timeout the item's toString goes into
     * the failure message. Items are keyed by the full URL, base plus file.
     */
    private void awaitStatus(String file, CacheItem.Status status) throws Exception {
        AudioScreenDriver.await(() -> {
            driver.pump();
            return driver.cacheService.getCacheItem(base + file).status == status;
        }, () -> driver.cacheService.getCacheItem(base + file).toString());
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCacheAndSavesTheIndex() throws Exception {
        // Row 1 is the slow file, so the running state can be seen before the transfer ends.
        choose(1, R.string.audio_context_menu_download);
        awaitStatus("/slow.mp3", CacheItem.Status.DOWNLOADING);
        // While a transfer runs the service is in the foreground with a notification titled
        // "Downloading".
        assertEquals("Downloading", shadowOf(driver.cacheService).getLastForegroundNotification().extras.getString("android.title"));
        awaitStatus("/slow.mp3", CacheItem.Status.DOWNLOADED);
        // The cached file must hold the whole 20000-byte body.
        assertEquals(AUDIO.length, new File(driver.cacheService.getCachedPath(base + "/slow.mp3")).length());
        // The shared index is written after the download finishes, so it is polled for rather than
        // checked once.
        AudioScreenDriver.await(() -> {
            driver.pump();
            return new File(driver.app.getFilesDir(), "audio_cache.dat").exists();
        });
        assertTrue(shadowOf(driver.cacheService).isForegroundStopped());
        // Asked again, the cached track starts no download: the service stays out of the foreground.
        choose(1, R.string.audio_context_menu_download);
        driver.pump();
        assertTrue(shadowOf(driver.cacheService).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        // The web address itself cannot be played: only the downloaded copy can.
        ShadowMediaPlayer.addException(DataSource.toDataSource(base + "/song.mp3"), new IOException("not from the web"));
        // Row 0 is Song; since the web address throws, playback only starts if the player is given
        // the cached copy.
        choose(0, R.string.audio_context_menu_download_and_play);
        AudioScreenDriver.await(() -> {
            driver.pump();
            return driver.audioService.isPlaying();
        });
        assertEquals("Song", driver.audioService.getTitle());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        choose(1, R.string.audio_context_menu_download);
        awaitStatus("/slow.mp3", CacheItem.Status.DOWNLOADING);
        // Cancel arrives while the slow body is still streaming.
        choose(1, R.string.audio_context_menu_cancel_download);
        awaitStatus("/slow.mp3", CacheItem.Status.CANCELLED);
        // A cancelled download leaves no file at the cached path.
        assertFalse(new File(driver.cacheService.getCachedPath(base + "/slow.mp3")).exists());
    }

    @Test
    public void deleteRemovesTheFileOrSaysWhyItCannot() throws Exception {
        choose(0, R.string.audio_context_menu_download);
        awaitStatus("/song.mp3", CacheItem.Status.DOWNLOADED);
        File cached = new File(driver.cacheService.getCachedPath(base + "/song.mp3"));
        choose(0, R.string.audio_context_menu_delete);
        // Deleting returns the item to READY and clears its persistent flag.
        awaitStatus("/song.mp3", CacheItem.Status.READY);
        assertFalse(cached.exists());
        assertFalse(driver.cacheService.getCacheItem(base + "/song.mp3").persistent);

        // A file that cannot be deleted: a folder with something in it stands at its path.
        choose(0, R.string.audio_context_menu_download);
        awaitStatus("/song.mp3", CacheItem.Status.DOWNLOADED);
        File again = new File(driver.cacheService.getCachedPath(base + "/song.mp3"));
        // The chain stops at the first step that fails, so the assertion covers removing the file,
        // creating the folder and placing a file inside it.
        assertTrue(again.delete() && again.mkdirs() && new File(again, "x").createNewFile());
        choose(0, R.string.audio_context_menu_delete);
        // The expected toast is the format string filled with the blocking folder's path.
        AudioScreenDriver.await(() -> screen.getString(R.string.unable_to_delete_file, again.getPath()).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void resetPositionRewindsThePlayingTrack() {
        choose(0, R.string.audio_context_menu_play);
        driver.pump();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Simulates a user drag to 2000 ms of the 3000 ms the driver gives every track.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        ShadowLooper.idleMainLooper();
        choose(0, R.string.audio_context_menu_reset_position);
        ShadowLooper.idleMainLooper();
        // Allowing up to 500 ms covers playback time after the rewind; the stored progress for the
        // item must also be reset to 0.
        assertTrue(driver.audioService.getPosition() < 500);
        assertEquals(0, driver.cacheService.getCacheItem(base + "/song.mp3").progress);
    }

    @Test
    public void indexSurvivesARestartAndTheSectionsOldIndexIsMergedIn() throws Exception {
        // The old index is merged when the screen opens, in the background, so the test waits for
        // "/old.mp3" to count as downloaded.
        AudioScreenDriver.await(() -> {
            driver.pump();
            return driver.cacheService.isDownloaded(base + "/old.mp3");
        });
        assertFalse(new File(driver.app.getFilesDir(), "Audio552381_cache.dat").exists());
        choose(0, R.string.audio_context_menu_download);
        awaitStatus("/song.mp3", CacheItem.Status.DOWNLOADED);
        File index = new File(driver.app.getFilesDir(), "audio_cache.dat");
        AudioScreenDriver.await(() -> {
            driver.pump();
            // Waiting until the saved text contains DOWNLOADED makes the restart read a save made
            // after the download ended, not an earlier one.
            return index.exists() && new String(java.nio.file.Files.readAllBytes(index.toPath()), "UTF-8").contains("DOWNLOADED");
        });

        // A new process: no index in memory, a new cache service.
        screen.finish();
        driver.cacheService.onDestroy();
        // Dropping the map held under the shared index name forces the next service to rebuild it
        // from disk.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioScreenDriver restarted = new AudioScreenDriver();
        restarted.open(Audio552381.class);
        AudioScreenDriver.await(() -> {
            restarted.pump();
            // The new service must report Song as downloaded from the file alone.
            return restarted.cacheService.getCacheItem(base + "/song.mp3").status == CacheItem.Status.DOWNLOADED;
        });
        assertTrue(restarted.cacheService.isDownloaded(base + "/old.mp3"));
    }

    @Test
    public void refusedDownloadsEndInErrorWithTheServiceIdle() throws Exception {
        // Row 2 is refused by content type and row 3 by status 500; both must end in ERROR.
        choose(2, R.string.audio_context_menu_download);
        awaitStatus("/page.mp3", CacheItem.Status.ERROR);
        choose(3, R.string.audio_context_menu_download);
        awaitStatus("/broken.mp3", CacheItem.Status.ERROR);
        // After both failures no download is running, so the service has left the foreground.
        assertTrue(shadowOf(driver.cacheService).isForegroundStopped());
    }

    @Test
    public void downloadsOfThePreviousIndexEndAfterAnotherIsSelected() throws Exception {
        choose(1, R.string.audio_context_menu_download);
        awaitStatus("/slow.mp3", CacheItem.Status.DOWNLOADING);
        choose(1, R.string.audio_context_menu_cancel_download);
        // The cancel of Slow and the download of Broken are both still in flight when the index is
        // switched.
        choose(3, R.string.audio_context_menu_download);
        // Another index is selected before the cancel and the failure come back.
        AudioCacheService.putCache("other.dat", new AudioCacheMap(AudioCacheService.defaultCacheSize(), null));
        driver.cacheService.selectFile("other.dat");
        AudioScreenDriver.await(() -> {
            driver.pump();
            return shadowOf(driver.cacheService).isForegroundStopped();
        });
        // The failure of the download begun under the previous index is still reported, naming its
        // URL.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(base + "/broken.mp3"));
        // Removes the extra map so it is not held between tests.
        AudioCacheService.putCache("other.dat", null);
    }

    @Test
    public void contextPlayPauseAndStopActOnTheChosenTrack() {
        // Play, pause and stop each target row 1, and each pump delivers the command the screen
        // started.
        choose(1, R.string.audio_context_menu_play);
        driver.pump();
        assertEquals("Slow", driver.audioService.getTitle());
        choose(1, R.string.audio_context_menu_pause);
        driver.pump();
        assertTrue(driver.audioService.isPaused());
        choose(1, R.string.audio_context_menu_stop);
        driver.pump();
        assertTrue(driver.audioService.isStopped());
    }

    @Test
    public void theOtherScreensOfferTheCacheActionsToo() throws Exception {
        // Each other section gets a one-track playlist named after its class; the server answers
        // any path, so "/<name>.mp3" downloads like the others.
        for (Class<? extends android.app.Activity> section : java.util.Arrays.asList(Audio552417.class, Audio552419.class)) {
            String name = section.getSimpleName();
            try (FileOutputStream out = new FileOutputStream(new File(driver.app.getFilesDir(), name + "_playlist.json"))) {
                out.write(("{\"id\":\"" + section.getName() + "\",\"name\":\"" + name + "/playlist_0\",\"timestamp\":"
                        + System.currentTimeMillis() + ",\"tracks\":[{\"title\":\"" + name + "\",\"uri\":\"" + base + "/" + name
                        + ".mp3\",\"mediaType\":\"FILE\"}]}").getBytes("UTF-8"));
            }
            // Opened through the same driver, these screens share the cache service the
            // awaitStatus checks read.
            android.app.Activity other = driver.open(section);
            other.onContextItemSelected(AudioScreenDriver.contextItem(other, 0, R.string.audio_context_menu_download));
            awaitStatus("/" + name + ".mp3", CacheItem.Status.DOWNLOADED);
            other.onContextItemSelected(AudioScreenDriver.contextItem(other, 0, R.string.audio_context_menu_delete));
            awaitStatus("/" + name + ".mp3", CacheItem.Status.READY);
        }
    }
}
