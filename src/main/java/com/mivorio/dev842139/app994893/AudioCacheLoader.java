package com.mivorio.dev842139.app994893;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an audio cache index file from the app's private files directory on a worker thread,
 * registers the map it holds with AudioCacheService.putCache() and then reports by local
 * broadcast.
 * <p>
 * Request: extras FILENAME and optional MERGE_AND_DELETE (echoed back). Broadcasts, all with
 * FILENAME and MERGE_AND_DELETE: LOADED; FILE_NOT_FOUND; ERROR (+ ERROR_MESSAGE) for a file that
 * cannot be read or is broken. CANCELLED is never sent: a load is not cancelled.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.mivorio.dev842139.app994893.";
    static final String BROADCAST_LOADED = PREFIX + "AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_CANCELLED = PREFIX + "AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = PREFIX + "AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // There is no request to act on without an intent, so nothing is broadcast.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to false; it is only echoed back, never acted on here.
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        try {
            AudioCacheMap map = read(this, filename);
            // Registered before LOADED is sent: the receiver looks the map up by its file name.
            AudioCacheService.putCache(filename, map);
            send(BROADCAST_LOADED, filename, mergeAndDelete, null);
        } catch (FileNotFoundException e) {
            send(BROADCAST_FILE_NOT_FOUND, filename, mergeAndDelete, null);
        } catch (IOException | JSONException e) {
            // Also reached for a file name that indexFile() rejects, because it throws a plain
            // IOException.
            send(BROADCAST_ERROR, filename, mergeAndDelete, "Unable to read " + filename + ": " + e.getMessage());
        }
    }

    /** The index file's path: the name in the app's private files directory. */
    static File indexFile(Context context, String filename) throws IOException {
        // A separator would reach outside the files directory, and an empty name would be the
        // directory itself.
        if ((filename == null) || (filename.length() == 0) || (filename.indexOf(File.separatorChar) >= 0)) {
            throw new IOException("Not a valid index file name: " + filename);
        }
        return new File(context.getFilesDir(), filename);
    }

    /**
     * Reads the named index file (format: see AudioCacheMap.toJson()) into a new map with the
     * default capacity and no listeners. FileNotFoundException when there is no such file.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        File file = indexFile(context, filename);
        // A directory of that name counts as missing, the same as no file at all.
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // The whole file is decoded at once, so a multi-byte UTF-8 character is never split across
        // two buffer reads.
        return AudioCacheMap.fromJson(bytes.toString("UTF-8"), AudioCacheService.defaultCacheSize(), null);
    }

    private void send(String action, String filename, boolean mergeAndDelete, String message) {
        Intent intent = new Intent(action);
        // Every category of the intent must be listed in a receiver's filter, so receivers have to
        // include CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        if (message != null) {
            intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
