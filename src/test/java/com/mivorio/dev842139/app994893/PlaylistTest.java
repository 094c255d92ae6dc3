/*
 * Tests Playlist and its PlaylistExpander directly, with no service in between. The first test
 * serves a small M3U file from the JDK's built-in HttpServer on a free local port. It checks that
 * a remote list entry expands into its own entries while plain tracks are kept, and that a list
 * that cannot be fetched makes build() return null. The other tests use a three-track playlist to
 * check how advance and previous move the index under each repeat mode, and that shuffle keeps the
 * current track and visits every track once.
 */
package com.mivorio.dev842139.app994893;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void remoteM3uExpandsIntoItsEntries() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the base URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/radio/list.m3u", exchange -> {
            // The #EXTINF line gives "Station One" as the title of the URL that follows it. The "#
            // a comment" line is skipped, and the relative "sub/two.mp3" has no #EXTINF, so it
            // keeps the parent entry's title "Radio".
            byte[] body = "#EXTM3U\n#EXTINF:-1,Station One\nhttp://127.0.0.1:1/one\n# a comment\nsub/two.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/radio/";
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("owner", "owner/playlist_0");
            expander.description = "kept";
            // The four arrays run in parallel: files, titles, descriptions and types. The first
            // file expands into two items and "a.wav" is kept as it is, giving 3 items in all.
            Playlist playlist = expander.addTracks(new String[]{base + "list.m3u", "a.wav"}, new String[]{"Radio", "Tone"},
                    new String[]{"d1", "d2"}, new String[]{"live", "asset"}).build();
            assertEquals(3, playlist.size());
            assertEquals("Station One", playlist.getItem(0).title);
            assertEquals("http://127.0.0.1:1/one", playlist.getItem(0).uri);
            // The expanded entry takes its media type from the parent's "live" type.
            assertTrue(playlist.getItem(0).mediaType.isLive());
            assertEquals("Radio", playlist.getItem(1).title);
            // The relative entry is resolved against the folder of the list's URL, giving base +
            // "sub/two.mp3".
            assertEquals(base + "sub/two.mp3", playlist.getItem(1).uri);
            assertEquals("a.wav", playlist.getItem(2).uri);
            assertEquals("kept", playlist.description);
            // The first constructor argument becomes the playlist id.
            assertEquals("owner", playlist.id);

            // The server has no context for missing.m3u and answers 404, so the expansion fails
            // and build() returns null.
            assertNull(new Playlist.PlaylistExpander("owner", "k").addTracks(new String[]{base + "missing.m3u"},
                    new String[]{"x"}, new String[]{"x"}, new String[]{"live"}).build());
        } finally {
            // The server is stopped in finally, so the port is freed even when an assertion fails.
            server.stop(0);
        }
        // Checks Playlist.isExpandable against the Audio552381 track type and file arrays.
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio552381_track_types, R.array.Audio552381_track_files));
    }

    /**
     * Builds a playlist of three asset tracks with the uris "1", "2" and "3" and empty
     * descriptions.
     */
    private static Playlist threeTracks() {
        return new Playlist.PlaylistExpander("o", "k").addTracks(new String[]{"1", "2", "3"}, new String[]{"a", "b", "c"},
                new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"}).build();
    }

    @Test
    public void advanceFollowsRepeatMode() {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(2);
        // At the last index, under the repeat mode the playlist was built with, a track ending
        // returns false and leaves no current track (-1).
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.setCurrentIndex(2);
        // A manual advance from the last track wraps to 0 even under that same mode.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // previous() from index 0 wraps back to the last index, 2.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps the index at 2 when the track ends.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last index, 2, to 0 when the track ends.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndVisitsEveryTrackOnce() {
        Playlist playlist = threeTracks();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        // The visited set starts with the current index, so the shuffle must keep track 1 as the
        // current track.
        playlist.shuffle();
        Set<Integer> visited = new HashSet<Integer>();
        visited.add(playlist.getCurrentIndex());
        while (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            // HashSet.add returns false for a repeat, so any track visited twice fails here. The
            // loop ends when advance returns false, and exactly 3 distinct indices must have been
            // seen by then.
            assertTrue(visited.add(playlist.getCurrentIndex()));
        }
        assertEquals(3, visited.size());
    }
}
