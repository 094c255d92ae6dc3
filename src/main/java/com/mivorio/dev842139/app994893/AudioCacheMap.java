package com.mivorio.dev842139.app994893;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * The index of the audio download cache: one CacheItem per track URI, oldest first. It is
 * thread-safe, because it is handed between services through AudioCacheService.putCache() and
 * getCache(). When it holds more items than its capacity, the oldest items that are neither
 * persistent nor being downloaded are dropped and their files deleted. Listeners are called
 * outside the map's lock, on the thread that made the change.
 */
public class AudioCacheMap {

    /** Told when the cache deleted an item's file; result is true when the file is gone. */
    public interface DeleteListener {
        void onDeleted(String fromUri, String path, boolean result);
    }

    /** Appended to a download's target path while the download runs; see FileDownloader. */
    static final String PART_SUFFIX = ".part";
    /** The cached files' directory below the external storage root: the app's own files area. */
    private static final String DIRECTORY = "Android/data/com.mivorio.dev842139.app994893/files/audio_cache";
    private static final String FORMAT = "audio_cache";
    private static final int FORMAT_VERSION = 1;
    private static final int MAX_NAME_LENGTH = 96;
    private static final int MAX_EXTENSION_LENGTH = 10;

    /** A shared map that holds nothing and ignores every change. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null, true);

    /**
     * Volatile and read once into a local before the call, so a listener set to null between the
     * check and the call cannot cause a failure.
     */
    public volatile CacheOperations.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int capacity;
    private final boolean readOnly;
    /** Guarded by itself. Insertion order: a new download of an item moves it to the end. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    /** A capacity below 1 means no limit. */
    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this(capacity, deleteListener, false);
    }

    private AudioCacheMap(int capacity, DeleteListener deleteListener, boolean readOnly) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        this.readOnly = readOnly;
    }

    /** True when there is an item for the URI. */
    public boolean contains(String uri) {
        if (uri == null) {
            return false;
        }
        synchronized (items) {
            return items.containsKey(uri);
        }
    }

    /**
     * Takes in the items of other, whose values are taken to be the newer ones: a missing item
     * is copied; for an item in both, other's status (unless NONE), progress (unless 0) and file
     * path (if it has one, together with its persistent flag) replace this map's. No status
     * listener is called. other is left unchanged.
     */
    public void merge(AudioCacheMap other) {
        if (readOnly || (other == null) || (other == this)) {
            return;
        }
        // Copied before this map's lock is taken, so two locks are never held at once, even when
        // two maps merge into each other.
        List<CacheItem> newer = other.snapshot();
        List<CacheItem> evicted;
        synchronized (items) {
            for (CacheItem from : newer) {
                CacheItem item = items.get(from.uri);
                if (item == null) {
                    // from is a snapshot copy, so the two maps never share a CacheItem.
                    items.put(from.uri, from);
                    continue;
                }
                if (from.status != CacheItem.Status.NONE) {
                    item.status = from.status;
                }
                if (from.progress != 0) {
                    item.progress = from.progress;
                }
                if (!isEmpty(from.filePath)) {
                    item.filePath = from.filePath;
                    item.persistent = from.persistent;
                } else {
                    // With no new path the persistent flag can only be gained here, never lost.
                    item.persistent = item.persistent || from.persistent;
                }
            }
            // Nothing is spared beyond persistent and downloading items, so items just merged in
            // can be dropped at once.
            evicted = trim(null);
        }
        // Files are deleted and listeners called after the lock is released.
        deleteFiles(evicted);
    }

    /**
     * Sets the item's status, adding the item if needed (not for NONE), and tells the status
     * listener when the status changed.
     */
    public void setStatus(String uri, CacheItem.Status status) {
        if (readOnly || isEmpty(uri) || (status == null)) {
            return;
        }
        boolean changed;
        List<CacheItem> evicted;
        synchronized (items) {
            CacheItem item = items.get(uri);
            if (item == null) {
                if (status == CacheItem.Status.NONE) {
                    return;
                }
                item = add(uri);
            }
            // Compared before the assignment below, so repeating the current status tells no
            // listener.
            changed = (item.status != status);
            item.status = status;
            // The item just changed is never evicted by its own update.
            evicted = trim(uri);
        }
        deleteFiles(evicted);
        if (changed) {
            notifyStatus(uri, status);
        }
    }

    /** NONE when there is no item for the URI. */
    public CacheItem.Status getStatus(String uri) {
        if (uri == null) {
            return CacheItem.Status.NONE;
        }
        synchronized (items) {
            CacheItem item = items.get(uri);
            return (item != null) ? item.status : CacheItem.Status.NONE;
        }
    }

    /** A persistent item's file is never dropped by the cache. Adds the item if needed (not for false). */
    public void setPersistent(String uri, boolean persistent) {
        if (readOnly || isEmpty(uri)) {
            return;
        }
        List<CacheItem> evicted;
        synchronized (items) {
            CacheItem item = items.get(uri);
            if (item == null) {
                if (!persistent) {
                    return;
                }
                item = add(uri);
            }
            item.persistent = persistent;
            evicted = trim(uri);
        }
        deleteFiles(evicted);
    }

    /** Sets the item's saved playback position, adding the item if needed (not for 0). */
    public void setProgress(String uri, int progress) {
        if (readOnly || isEmpty(uri)) {
            return;
        }
        List<CacheItem> evicted;
        synchronized (items) {
            CacheItem item = items.get(uri);
            if (item == null) {
                if (progress == 0) {
                    return;
                }
                item = add(uri);
            }
            item.progress = progress;
            evicted = trim(uri);
        }
        deleteFiles(evicted);
    }

    /** Sets the saved playback position and the status; the status listener is told of a change. */
    public void setProgress(String uri, int progress, CacheItem.Status status) {
        if (readOnly || isEmpty(uri) || (status == null)) {
            return;
        }
        boolean changed;
        List<CacheItem> evicted;
        synchronized (items) {
            CacheItem item = items.get(uri);
            if (item == null) {
                // An unknown URI is added unless both values are the defaults, 0 and NONE.
                if ((progress == 0) && (status == CacheItem.Status.NONE)) {
                    return;
                }
                item = add(uri);
            }
            changed = (item.status != status);
            item.progress = progress;
            item.status = status;
            evicted = trim(uri);
        }
        deleteFiles(evicted);
        if (changed) {
            notifyStatus(uri, status);
        }
    }

    /** A copy of the item, or CacheItem.empty() when there is none. */
    public CacheItem getCacheItem(String uri) {
        if (uri == null) {
            return CacheItem.empty();
        }
        synchronized (items) {
            CacheItem item = items.get(uri);
            return (item != null) ? item.copy() : CacheItem.empty();
        }
    }

    /** True when the item has a local file path. Whether the file exists is not checked. */
    public boolean hasCachedFile(String uri) {
        if (uri == null) {
            return false;
        }
        synchronized (items) {
            CacheItem item = items.get(uri);
            return (item != null) && !isEmpty(item.filePath);
        }
    }

    /**
     * The local file path of the item with this URI; or, when key is not a URI of the map but the
     * file path of one of its items, that path. "" when neither.
     */
    public String getCachedPath(String key) {
        if (isEmpty(key)) {
            return "";
        }
        synchronized (items) {
            CacheItem item = items.get(key);
            if (item != null) {
                return (item.filePath != null) ? item.filePath : "";
            }
            // Not a URI, so this falls back to a linear search of the recorded paths.
            for (CacheItem other : items.values()) {
                if (key.equals(other.filePath)) {
                    return other.filePath;
                }
            }
        }
        return "";
    }

    /** The local file path recorded for the URI, "" when none. */
    public String getFilePath(String uri) {
        if (uri == null) {
            return "";
        }
        synchronized (items) {
            CacheItem item = items.get(uri);
            return ((item != null) && (item.filePath != null)) ? item.filePath : "";
        }
    }

    /** The directory the cached files go to: audio_cache in the app's external files area. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getAbsolutePath();
    }

    /**
     * A new file path in getDirectory() for the URI, named after its last path segment with the
     * extension kept ("http://host/a/song.mp3?x=1" gives "song.mp3", then "song-1.mp3", ...). The
     * name is unique: no file or download (".part" file) has it and no other item records it.
     * The name is reserved by creating its empty ".part" file, which the download then writes to.
     * The directory should exist; if the reservation cannot be made, the path is still returned.
     */
    public String createPath(String uri) {
        File dir = new File(getDirectory());
        String name = fileNameOf(uri);
        String base = name;
        String extension = "";
        int dot = name.lastIndexOf('.');
        // The extension is split off at the last dot after the first character, if it is at most
        // 10 characters long: "a.b.mp3" gives "a.b" and ".mp3".
        if ((dot > 0) && (name.length() - dot - 1 <= MAX_EXTENSION_LENGTH)) {
            base = name.substring(0, dot);
            extension = name.substring(dot);
        }
        synchronized (items) {
            Set<String> taken = new HashSet<String>();
            for (CacheItem item : items.values()) {
                // The item's own old path is not counted as taken, but file.exists() below still
                // excludes it while its file is there.
                if (!isEmpty(item.filePath) && !item.uri.equals(uri)) {
                    taken.add(item.filePath);
                }
            }
            for (int n = 0; ; n++) {
                String candidate;
                if (n == 0) {
                    candidate = base + extension;
                } else if (n < 10000) {
                    candidate = base + "-" + n + extension;
                } else {
                    // From 10000 on, the current nanoTime is used as the suffix instead of a
                    // count.
                    candidate = base + "-" + System.nanoTime() + extension;
                }
                File file = new File(dir, candidate);
                String path = file.getAbsolutePath();
                // taken also covers recorded paths whose files have not been written yet.
                if (taken.contains(path) || file.exists()) {
                    continue;
                }
                try {
                    // createNewFile() fails when the file already exists, so only one caller can
                    // reserve a name, even outside this map's lock.
                    if (new File(path + PART_SUFFIX).createNewFile()) {
                        return path;
                    }
                } catch (IOException e) {
                    // The directory cannot be written; the download will report the error.
                    return path;
                }
                // Its ".part" file exists: another download is using this name.
            }
        }
    }

    /**
     * Records the item's local file path, adding the item if needed, and makes it the newest
     * item. A different file recorded before for the item is deleted. An empty path clears it.
     */
    public void setPath(String uri, String path) {
        if (readOnly || isEmpty(uri)) {
            return;
        }
        if (isEmpty(path)) {
            path = null;
        }
        String replaced = null;
        List<CacheItem> evicted;
        synchronized (items) {
            // Removed and put back so the item moves to the end; putting an existing key again
            // would keep its old position.
            CacheItem item = items.remove(uri);
            if (item == null) {
                if (path == null) {
                    return;
                }
                item = new CacheItem(uri);
            }
            items.put(uri, item);
            // The same path recorded again is not deleted.
            if (!isEmpty(item.filePath) && !item.filePath.equals(path)) {
                replaced = item.filePath;
            }
            item.filePath = path;
            evicted = trim(uri);
        }
        if (replaced != null) {
            // Deleted outside the lock; a failure is ignored.
            new File(replaced).delete();
        }
        deleteFiles(evicted);
    }

    /** Copies of all items, oldest first. */
    List<CacheItem> snapshot() {
        synchronized (items) {
            List<CacheItem> copies = new ArrayList<CacheItem>(items.size());
            for (CacheItem item : items.values()) {
                copies.add(item.copy());
            }
            return copies;
        }
    }

    /**
     * The index file's text: a JSON object {"format":"audio_cache","version":1,"items":[...]}
     * with one object per item, oldest first: {"uri", "filePath" (left out when none),
     * "persistent", "status" (the Status name), "progress"}.
     */
    String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : snapshot()) {
            JSONObject o = new JSONObject();
            o.put("uri", item.uri);
            if (item.filePath != null) {
                o.put("filePath", item.filePath);
            }
            o.put("persistent", item.persistent);
            o.put("status", item.status.name());
            o.put("progress", item.progress);
            array.put(o);
        }
        JSONObject root = new JSONObject();
        root.put("format", FORMAT);
        root.put("version", FORMAT_VERSION);
        root.put("items", array);
        return root.toString();
    }

    /**
     * Reads what toJson() wrote. Every item is kept, even beyond the capacity: the map is trimmed
     * at its next change. Throws JSONException for a broken text.
     */
    static AudioCacheMap fromJson(String text, int capacity, DeleteListener deleteListener) throws JSONException {
        JSONObject root = new JSONObject(text);
        if (!FORMAT.equals(root.getString("format"))) {
            throw new JSONException("not an audio cache index: " + root.optString("format"));
        }
        int version = root.getInt("version");
        // Versions from 1 up to FORMAT_VERSION are accepted, so older indexes can still be read.
        if ((version < 1) || (version > FORMAT_VERSION)) {
            throw new JSONException("unsupported audio cache index version " + version);
        }
        JSONArray array = root.getJSONArray("items");
        AudioCacheMap map = new AudioCacheMap(capacity, deleteListener);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            String uri = o.getString("uri");
            if (uri.length() == 0) {
                throw new JSONException("item " + i + " has no uri");
            }
            CacheItem item = new CacheItem(uri);
            // A missing or JSON null filePath both give null, as toJson() leaves it out.
            item.filePath = (o.has("filePath") && !o.isNull("filePath")) ? o.getString("filePath") : null;
            item.persistent = o.getBoolean("persistent");
            try {
                item.status = CacheItem.Status.valueOf(o.getString("status"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("item " + i + " has an unknown status " + o.optString("status"));
            }
            item.progress = o.getInt("progress");
            // For a repeated URI the last entry wins and takes the last entry's position.
            map.items.remove(uri);
            map.items.put(uri, item);
        }
        return map;
    }

    /** Adds a new item as the newest. Call with the lock held. */
    private CacheItem add(String uri) {
        CacheItem item = new CacheItem(uri);
        items.put(uri, item);
        return item;
    }

    /**
     * Removes the oldest items that are not persistent, not being downloaded and not keep, until
     * the map fits its capacity. Call with the lock held; returns the removed items.
     */
    private List<CacheItem> trim(String keep) {
        int excess = items.size() - capacity;
        // A capacity below 1 means no limit; e.g. capacity 3 with 5 items gives an excess of 2.
        if ((capacity < 1) || (excess <= 0)) {
            return Collections.emptyList();
        }
        List<CacheItem> evicted = new ArrayList<CacheItem>();
        Iterator<CacheItem> it = items.values().iterator();
        while ((excess > 0) && it.hasNext()) {
            CacheItem item = it.next();
            // When too few items can be dropped, the map stays over its capacity.
            if (item.persistent || item.isDownloadActive() || item.uri.equals(keep)) {
                continue;
            }
            it.remove();
            evicted.add(item);
            excess--;
        }
        return evicted;
    }

    /** Deletes the files of dropped items and tells the delete listener. Call without the lock. */
    private void deleteFiles(List<CacheItem> evicted) {
        for (CacheItem item : evicted) {
            if (isEmpty(item.filePath)) {
                continue;
            }
            File file = new File(item.filePath);
            // True also when the file was already gone, e.g. when it was never downloaded.
            boolean result = file.delete() || !file.exists();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(item.uri, item.filePath, result);
            }
        }
    }

    private void notifyStatus(String uri, CacheItem.Status status) {
        CacheOperations.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    /** The URI's last path segment, decoded and made safe as a file name; "audio" if it has none. */
    static String fileNameOf(String uri) {
        String s = (uri != null) ? uri : "";
        // The fragment is cut first, then the query: "a/song.mp3?x=1#t" becomes "a/song.mp3".
        int cut = s.indexOf('#');
        if (cut >= 0) {
            s = s.substring(0, cut);
        }
        cut = s.indexOf('?');
        if (cut >= 0) {
            s = s.substring(0, cut);
        }
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        int slash = s.lastIndexOf('/');
        String segment = s.substring(slash + 1);
        try {
            // The plus is escaped first, so it stays a plus instead of becoming a space:
            // "My%20Song+1.mp3" decodes to "My Song+1.mp3".
            segment = URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // Not valid percent-encoding: the segment is used as it is.
        }
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < segment.length(); i++) {
            char c = segment.charAt(i);
            // Character.isLetterOrDigit() also keeps non-ASCII letters; everything else becomes
            // '_', e.g. "My Song+1.mp3" becomes "My_Song_1.mp3".
            if (Character.isLetterOrDigit(c) || (c == '.') || (c == '-') || (c == '_')) {
                name.append(c);
            } else {
                name.append('_');
            }
        }
        // Stripping leading dots means the name is never hidden, "." or "..": ".mp3" becomes
        // "mp3".
        while ((name.length() > 0) && (name.charAt(0) == '.')) {
            name.deleteCharAt(0);
        }
        String result = name.toString();
        // A name never ends in ".part", so it cannot clash with a download's reservation file:
        // "x.mp3.part" becomes "x.mp3_part".
        if (result.endsWith(PART_SUFFIX)) {
            result = result.substring(0, result.length() - PART_SUFFIX.length()) + "_part";
        }
        if (result.length() > MAX_NAME_LENGTH) {
            int dot = result.lastIndexOf('.');
            String extension = ((dot > 0) && (result.length() - dot - 1 <= MAX_EXTENSION_LENGTH)) ? result.substring(dot) : "";
            // The extension is kept when shortening: a 100-character name ending in ".mp3" keeps
            // its first 92 characters plus ".mp3", which is 96 characters.
            result = result.substring(0, MAX_NAME_LENGTH - extension.length()) + extension;
        }
        if (result.length() == 0) {
            // Reached for a null URI or a segment of dots only.
            result = "audio";
        }
        return result;
    }

    private static boolean isEmpty(String s) {
        return (s == null) || (s.length() == 0);
    }
}
