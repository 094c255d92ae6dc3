package com.mivorio.dev842139.app994893;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map registered under a file name (AudioCacheService.getCache()) to
 * that index file in the app's private files directory, on a worker thread, as a foreground
 * service, and reports by local broadcast.
 * <p>
 * Request: extra FILENAME. Broadcasts, all with FILENAME: SAVED; CANCELLED when no map is
 * registered under the name (nothing to save); ERROR (+ ERROR_MESSAGE) when it cannot be
 * written.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.mivorio.dev842139.app994893.";
    static final String BROADCAST_SAVED = PREFIX + "AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = PREFIX + "AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = PREFIX + "AudioCacheSaver.broadcast.ERROR";
    static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /** The notification channel AudioCacheService creates; created here too if it is missing. */
    static final String CHANNEL_ID = "audio_cache";
    /**
     * Differs from AudioCacheUpdater's id, so each service has its own notification.
     */
    private static final int NOTIFICATION_ID = 994801;

    /** Held around every write of an index file, so two writers never mix their files. */
    static final Object FILE_LOCK = new Object();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService(): every start must be answered by startForeground().
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        // The base class queues the intent for the worker thread and stops the service after the
        // last one.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // EMPTY is compared by identity: the shared empty map counts as nothing to save, so an
        // index is never overwritten with it.
        if ((map == null) || (map == AudioCacheMap.EMPTY)) {
            send(BROADCAST_CANCELLED, filename, null);
            return;
        }
        try {
            write(this, filename, map);
            send(BROADCAST_SAVED, filename, null);
        } catch (IOException | JSONException e) {
            send(BROADCAST_ERROR, filename, "Unable to save " + filename + ": " + e.getMessage());
        }
    }

    /**
     * Writes the map to the named index file: first to a ".tmp" file, which then replaces the
     * index, so a failed write leaves the old index whole.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // The map is turned into JSON before the lock is taken, so the lock covers only file work,
        // and a JSONException leaves the files untouched.
        byte[] bytes = map.toJson().getBytes("UTF-8");
        synchronized (FILE_LOCK) {
            File file = AudioCacheLoader.indexFile(context, filename);
            // For index "audio_cache.dat" the data first goes to "audio_cache.dat.tmp" in the same
            // directory.
            File tmp = new File(file.getPath() + ".tmp");
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(bytes);
                // Synced before the rename, so the bytes are on disk before they take the index's
                // name.
                out.getFD().sync();
            } finally {
                // Closed even when the write or sync throws; the exception then goes on to the
                // caller.
                out.close();
            }
            // renameTo() reports failure by returning false, not by throwing. The temp file is
            // removed and the failure turns into an ERROR broadcast.
            if (!tmp.renameTo(file)) {
                tmp.delete();
                throw new IOException("Unable to replace " + file);
            }
        }
    }

    /** The small ongoing notification the cache's helper services show while they work. */
    static Notification foregroundNotification(Context context) {
        // Notification channels exist only from API 26; below that the builder ignores the channel
        // id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            // Created only once. With no NotificationManager, the notification is still built.
            if ((manager != null) && (manager.getNotificationChannel(CHANNEL_ID) == null)) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW);
                // A quiet status notice: hidden on the lock screen, with no badge, light or
                // vibration.
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                manager.createNotificationChannel(channel);
            }
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void send(String action, String filename, String message) {
        Intent intent = new Intent(action);
        // Receivers must list the default category in their filters to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        if (message != null) {
            intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
