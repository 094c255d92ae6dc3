package com.mivorio.dev842139.app994893;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A section's list of tracks, with its descriptive properties, the track being played and the
 * shuffle and repeat modes that pick the next one.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum ExpandMode { AUTOMATIC, MANUAL }
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** The owner's class name: lists of one owner are one list. */
    public String id;
    /** The key that names the list within its owner, such as "Audio552381/playlist_0". */
    public String name;
    public String title;
    public String description;
    public String author;
    public String artist;
    public String album;
    public String genre;
    public String subtitle;
    public String options;
    public String imageUrl;
    public String imageId;
    public String sourceUrl;
    public String baseUrl;
    /** The asset folder that asset tracks are named relative to; none when empty. */
    public String folder;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** Index of the current track, -1 for none. */
    public int currentTrack = -1;
    public int playbackPosition;

    /**
     * transient keeps items and order out of plainFields. Tracks are written separately under
     * "tracks".
     */
    private transient List<AudioItem> items = new ArrayList<AudioItem>();
    /** The play order: positions in it are turns, values are track indexes. */
    private transient List<Integer> order = new ArrayList<Integer>();

    /** Comparisons need nothing made ready beforehand: each list holds all of its tracks. */
    public static void prepare() {
    }

    /**
     * A list is expanded on the playlist manager's thread when one of its tracks is an M3U
     * playlist, in the assets or on the web, whose entries become tracks.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        for (String file : context.getResources().getStringArray(filesArrayRes)) {
            if (isPlaylistFile(file)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlaylistFile(String file) {
        // getPath drops the query and fragment, so "list.m3u?x=1" counts. A URI without a path
        // gives false.
        String path = Uri.parse(file).getPath();
        // Locale.US keeps the lower-casing independent of the device's language.
        return (path != null) && path.toLowerCase(java.util.Locale.US).endsWith(".m3u");
    }

    static boolean isWebAddress(String file) {
        return file.startsWith("http://") || file.startsWith("https://");
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return isValidIndex(currentTrack) ? currentTrack : -1;
    }

    public void setCurrentIndex(int index) {
        // An index out of range clears the current track instead of throwing.
        currentTrack = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == currentTrack);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSameItem(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if ((uri != null) && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list of the same owner, whatever its state; false for null. */
    public boolean matches(Playlist other) {
        // A null id never matches, not even against itself. Names are compared null-safely.
        return (other != null) && (id != null) && id.equals(other.id) && ((name == null) ? (other.name == null) : name.equals(other.name));
    }

    /** The very same instance. */
    public boolean sameAs(Playlist other) {
        return this == other;
    }

    /** The same list with the same tracks in the same order. */
    public boolean isIdentical(Playlist other) {
        if (!matches(other) || (other.size() != size())) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.isSameItem(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same tracks in the same play order; false for null. */
    public boolean hasSameTracks(Playlist other) {
        // Unlike isIdentical, this ignores owner and name and compares by turn, so a reshuffled
        // copy of the same list differs.
        if ((other == null) || (other.size() != size())) {
            return false;
        }
        for (int turn = 0; turn < order.size(); turn++) {
            if (!AudioItem.isSameItem(items.get(order.get(turn)), other.items.get(other.order.get(turn)))) {
                return false;
            }
        }
        return true;
    }

    /** Deals a new play order; the current track, if any, comes first. */
    public void shuffle() {
        // Shuffles even in SEQUENTIAL mode, where order is not consulted.
        Collections.shuffle(order);
        if (currentTrack >= 0) {
            // Integer.valueOf makes remove drop the value. remove(int) would instead drop whatever
            // track sits at that turn.
            order.remove(Integer.valueOf(currentTrack));
            order.add(0, currentTrack);
        }
    }

    private int turnOf(int index) {
        // In SEQUENTIAL mode turn and index are the same number. In SHUFFLE mode this is a linear
        // search of order.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order.indexOf(index) : index;
    }

    private int trackAt(int turn) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order.get(turn) : turn;
    }

    /**
     * Moves to the next track. A track that ends repeats under ONE_TRACK; past the last track the
     * list starts again under ALL_TRACKS and ends otherwise. Returns false when the list has ended.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeats only when a track ends; a manual skip still moves on.
        if ((currentTrack >= 0) && (reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK)) {
            return true;
        }
        // With no current track, play starts at turn 0, which in SHUFFLE mode is order[0].
        int turn = (currentTrack < 0) ? 0 : turnOf(currentTrack) + 1;
        if (turn >= items.size()) {
            // A manual skip past the end always wraps to turn 0. Only a track that ends stops the
            // list without ALL_TRACKS. For example, 3 tracks at turn 2 under OFF with TRACK_ENDED
            // give false and currentTrack -1.
            if ((repeatMode != RepeatMode.ALL_TRACKS) && (reason != AdvanceReason.MANUAL)) {
                currentTrack = -1;
                return false;
            }
            turn = 0;
        }
        currentTrack = trackAt(turn);
        return true;
    }

    /** Moves to the previous track; before the first comes the last. */
    public void previous() {
        if (!items.isEmpty()) {
            // Turn -1 wraps to the last turn: with 3 tracks, previous from turn 0 goes to turn 2.
            // With no current track it goes to turn 0.
            int turn = (currentTrack < 0) ? 0 : turnOf(currentTrack) - 1;
            currentTrack = trackAt((turn < 0) ? items.size() - 1 : turn);
        }
    }

    void add(AudioItem item) {
        // The index is appended before the item, so its value equals the new track's index. The
        // new track takes the last turn, even in a shuffled order.
        order.add(items.size());
        items.add(item);
    }

    // The plain fields of a class (text, numbers and modes), the ones a playlist file keeps.
    private static List<Field> plainFields(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        // Only fields declared by the class itself count. Passing Playlist.class skips
        // PlaylistExpander's own fields such as key and cancelled.
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                fields.add(field);
            }
        }
        return fields;
    }

    private static JSONObject toJson(Object object, Class<?> type) throws JSONException, IllegalAccessException {
        JSONObject json = new JSONObject();
        for (Field field : plainFields(type)) {
            Object value = field.get(object);
            // Enums are written as their names. Putting a null value removes the key, so null
            // fields are absent from the file.
            json.put(field.getName(), (value instanceof Enum) ? ((Enum<?>) value).name() : value);
        }
        return json;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void fromJson(JSONObject json, Object object, Class<?> type) throws JSONException, IllegalAccessException {
        for (Field field : plainFields(type)) {
            if (!json.has(field.getName())) {
                // An absent key leaves the field at its default, so a null field saved as absent
                // stays null on load.
                continue;
            }
            Class<?> fieldType = field.getType();
            // Only int, enum and String fields are handled. Any other type, or an unknown enum
            // name, throws IllegalArgumentException, which load reports as a broken file.
            if (fieldType == int.class) {
                field.setInt(object, json.getInt(field.getName()));
            } else if (fieldType.isEnum()) {
                field.set(object, Enum.valueOf((Class<Enum>) fieldType, json.getString(field.getName())));
            } else {
                field.set(object, json.getString(field.getName()));
            }
        }
    }

    // Copies the properties, not the tracks.
    private static void copyProperties(Playlist from, Playlist to) {
        try {
            for (Field field : plainFields(Playlist.class)) {
                // A shallow copy: strings and enum values are shared between the two lists.
                field.set(to, field.get(from));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads and writes a playlist file in the app's private files folder: one JSON object with the
     * time it was saved, the properties and the tracks.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile so that CANCELLED, set from another thread, is seen by the read loop.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file, IOException when it is broken. */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                StringBuilder text = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        new FileInputStream(new File(context.getFilesDir(), filename)), "UTF-8"))) {
                    // The loop stops between lines once state is CANCELLED. load then returns
                    // without a playlist or an exception.
                    for (String line; (state != LoadState.CANCELLED) && ((line = reader.readLine()) != null); ) {
                        text.append(line).append('\n');
                    }
                }
                if (state == LoadState.CANCELLED) {
                    return;
                }
                JSONObject json = new JSONObject(text.toString());
                Playlist loaded = new Playlist();
                fromJson(json, loaded, Playlist.class);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    AudioItem item = new AudioItem();
                    fromJson(tracks.getJSONObject(i), item, AudioItem.class);
                    loaded.add(item);
                }
                // The saved play order is not kept. currentTrack is already restored, so a
                // shuffled list is dealt again with that track first.
                if (loaded.shuffleMode == ShuffleMode.SHUFFLE) {
                    loaded.shuffle();
                }
                // An absent timestamp throws, so the loader gets a playlist only when the whole
                // file has been read.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                state = LoadState.DONE;
            } catch (JSONException | IllegalAccessException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Broken playlist file " + filename, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename))) {
                JSONObject json = toJson(playlist, Playlist.class);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(toJson(item, AudioItem.class));
                }
                json.put("tracks", tracks);
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                // The whole JSON text is built before this single write.
                out.write(json.toString().getBytes("UTF-8"));
                state = LoadState.DONE;
            } catch (JSONException | IllegalAccessException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }
    }

    /**
     * Builds a playlist from a section's four arrays (files, titles, descriptions, types) and the
     * properties set on it. An M3U file among the tracks is read, from the assets or the web, and
     * its entries become tracks of the row's type.
     */
    public static class PlaylistExpander extends Playlist {
        /** The app, whose assets hold M3U files; the screens' expanders hand it over. */
        private static Context appContext;
        /** Becomes the playlist's name. */
        public String key;
        /** Becomes the playlist's id. */
        public String ownerName;
        /**
         * volatile because cancel() is called from another thread while addTracks runs.
         */
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean finished;
        private boolean failed;

        public PlaylistExpander(Context context) {
            // Static: the last expander made with a context sets the one that every expander's
            // addEntries uses. One must be made before expanding asset M3U files.
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String name) {
            ownerName = id;
            key = name;
        }

        public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            try {
                // The four arrays are read by the files index. A shorter titles, descriptions or
                // types array throws, and the build fails.
                for (int i = 0; (i < files.length) && !cancelled; i++) {
                    AudioItem.MediaType type = AudioItem.MediaType.of(types[i]);
                    if (isPlaylistFile(files[i])) {
                        addEntries(files[i], titles[i], descriptions[i], type);
                    } else {
                        add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                // Set on success, failure and cancel alike, so isRunning becomes false in every
                // case.
                finished = true;
            }
            return this;
        }

        // An M3U playlist: one location a line, relative to the playlist's own; "#EXTINF:length,title"
        // names the entry below it; other lines starting with '#' are comments.
        private void addEntries(String location, String title, String description, AudioItem.MediaType type) throws IOException {
            boolean web = isWebAddress(location);
            HttpURLConnection connection = web ? (HttpURLConnection) new URL(location).openConnection() : null;
            try (InputStream in = web ? connection.getInputStream() : appContext.getAssets().open(location)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                // "radio/list.m3u" gives the prefix "radio/". A root asset has no '/', so -1 + 1
                // gives an empty prefix.
                String folder = location.substring(0, location.lastIndexOf('/') + 1);
                String entryTitle = title;
                for (String line; !cancelled && ((line = reader.readLine()) != null); ) {
                    line = line.trim();
                    // "#EXTINF:123,Artist - Song" names the next entry "Artist - Song". After each
                    // entry the title falls back to the row's own.
                    if (line.startsWith("#EXTINF:") && line.contains(",")) {
                        entryTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        String entry = web ? new URL(new URL(location), line).toString()
                                : (line.contains("://") ? line : folder + line);
                        add(new AudioItem(entry, entryTitle, description, type));
                        entryTitle = title;
                    }
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /** The playlist, or null when a track list could not be read or the expander was cancelled. */
        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            // Copies id and name as well, which the next two lines then replace.
            copyProperties(this, playlist);
            playlist.id = ownerName;
            playlist.name = key;
            // The tracks are re-added, so the new list gets a fresh sequential order before any
            // shuffle.
            for (AudioItem item : super.items) {
                playlist.add(item);
            }
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // Stays true until addTracks begins, so an expander never given tracks remains
            // pending.
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }
    }
}
