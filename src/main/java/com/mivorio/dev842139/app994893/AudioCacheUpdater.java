package com.mivorio.dev842139.app994893;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in an audio cache index file that is not the current one, on a
 * worker thread, as a foreground service, and reports by local broadcast. The map registered
 * under the file name is used if there is one; otherwise the file is read (or a new map made).
 * The item KEY gets the file PATH, is made persistent and DOWNLOADED, and the file is saved.
 * <p>
 * Request: action SET_DOWNLOADED, extras AUDIO_CACHE_FILENAME, KEY (the track URI), PATH (the
 * downloaded file) and the downloader's extras (AUTOPLAY, AUTOPLAY_INTENT, ...), all echoed back.
 * Broadcasts, all with the request's extras: SAVED; CANCELLED when the file at PATH is gone
 * (nothing recorded); ERROR (+ ERROR_MESSAGE).
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.mivorio.dev842139.app994893.";
    static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = PREFIX + "AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = PREFIX + "AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = PREFIX + "AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = PREFIX + "extra.KEY";
    static final String EXTRA_PATH = PREFIX + "extra.PATH";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final int NOTIFICATION_ID = 994802;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService(): every start must be answered by startForeground().
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are dropped without a broadcast.
        if ((intent == null) || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // Empty strings are refused as well as missing ones.
        if (isEmpty(filename) || isEmpty(key) || isEmpty(path)) {
            send(BROADCAST_ERROR, intent, "No cache file name, key or path to record");
            return;
        }
        // A file that is gone by now is not recorded: CANCELLED, and the index is not touched.
        if (!new File(path).isFile()) {
            send(BROADCAST_CANCELLED, intent, null);
            return;
        }
        try {
            // The whole read, change and write holds the saver's lock, so a save of the same index
            // cannot run between them and drop this item.
            synchronized (AudioCacheSaver.FILE_LOCK) {
                // The map in memory is preferred and changed in place, so it and the file stay the
                // same.
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if ((map == null) || (map == AudioCacheMap.EMPTY)) {
                    try {
                        map = AudioCacheLoader.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // No index file yet: the item goes into a new map of the default size.
                        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                map.setPath(key, path);
                map.setPersistent(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
            }
            // Sent after the lock is released.
            send(BROADCAST_SAVED, intent, null);
        } catch (IOException | JSONException e) {
            send(BROADCAST_ERROR, intent, "Unable to record " + key + " in " + filename + ": " + e.getMessage());
        }
    }

    private void send(String action, Intent request, String message) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are echoed back (KEY, PATH, AUTOPLAY, ...), so receivers can act on
        // the download without keeping the request.
        Bundle extras = request.getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (message != null) {
            intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static boolean isEmpty(String s) {
        return (s == null) || (s.length() == 0);
    }
}
