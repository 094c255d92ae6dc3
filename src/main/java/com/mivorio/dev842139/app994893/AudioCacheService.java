/*
 * Keeps one active map of audio cache items, currentCache, bound to a cache file name,
 * currentFilename. It drives the downloader, saver, loader and updater services by intent, then
 * reacts to their results through four local broadcast receivers registered in onCreate. Maps are
 * shared by file name through the static audioCaches registry: saveCache stores the map under a
 * name before giving the saver only that name, and a LOADED result is read back with getCache.
 * Item status changes are rebroadcast locally and download progress is shown in a foreground
 * notification. pendingDownloads and downloadCount track downloads in flight, so pending changes
 * are saved and foreground state is dropped once the count returns to 0. onCreate has to run
 * before any broadcast is sent, because it obtains localBroadcastManager.
 */
package com.mivorio.dev842139.app994893;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Binding hands out a ServiceBinder around this instance. The CacheOperations methods near the end
 * act on whatever map currentCache holds at the time of the call.
 */
public class AudioCacheService extends Service implements CacheOperations {

    /**
     * Registry of cache maps keyed by cache file name, shared by every instance because it is
     * static. It stays null until the first putCache with a non-empty name, so getCache returns
     * null before then. putCache's checks keep null from reaching it, since ConcurrentHashMap
     * throws on null keys or values.
     */
    private static Map<String, AudioCacheMap> audioCaches = null;
    /**
     * Size argument for every AudioCacheMap this service creates: in the field initializer, in
     * onCreate and in switchCache.
     */
    static int defaultCacheSize() {
        return 1024;
    }
    /**
     * Registers or unregisters a map: a null cache removes the entry for filename, and a null or
     * empty filename is ignored. For example, putCache("a", m) followed by putCache("a", null)
     * leaves getCache("a") returning null. The registry is created by the first call with a
     * non-empty name, even when that call is a removal.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if ((filename == null) || (filename.length() == 0)) {
            return;
        }
        if (audioCaches == null) {
            audioCaches = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (audioCaches != null) {
            if (cache != null) {
                audioCaches.put(filename, cache);
            } else {
                audioCaches.remove(filename);
            }
        }
    }
    /**
     * Returns null for a null or empty name, for a name never registered, and while the registry
     * has not been created.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if ((filename == null) || (filename.length() == 0)) {
            return cache;
        }
        if (audioCaches != null) {
            cache = audioCaches.get(filename);
        }
        return cache;
    }

    /**
     * Persists a per-file flag under the key "notfound_" plus the name, in the private preferences
     * file "AudioCacheService"; apply writes it in the background. mergeAndDelete returns early
     * for any flagged name, and nothing in this class clears the flag, so a flagged file is not
     * merged again by this service.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename == null) || (filename.length() == 0)) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putBoolean("notfound_" + filename, true);
                edit.apply();
            }
        }
    }

    /**
     * Reads the flag written by markNotFound, defaulting to false for names never flagged and for
     * an empty name.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if ((filename == null) || (filename.length() == 0)) {
            return notFound;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            notFound = prefs.getBoolean("notfound_" + filename, false);
        }
        return notFound;
    }

    /**
     * URIs of downloads this service started, or saw reported as DOWNLOADING, whose DOWNLOADED,
     * CANCELLED or ERROR result has not been handled yet. Every removal resets the set to null
     * once it empties, so null means nothing is pending, and isPending checks for that.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional outside listener; statusListener forwards every status change to it after
     * broadcasting the change.
     */
    private CacheOperations.StatusListener listener;
    /**
     * Turns the result of a delete done by the map into a DELETED broadcast on success. On failure
     * it sends an ERROR broadcast carrying the URI and a message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fromUri, String path, boolean result) {
            if (result) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created with the instance. onCreate replaces it only when it is null or the
     * AudioCacheMap.EMPTY instance, and always attaches statusListener to whichever map it keeps.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the file the loader is working on, or "" when none. loadFile refuses to start a
     * second load of the same name, and loader CANCELLED, FILE_NOT_FOUND and ERROR results are
     * only acted on when they carry this name.
     */
    private String loadingFilename;
    /**
     * Name whose items currentCache holds, and under which saveIfChanged and saveCurrent write it.
     * While it is "", saveCache returns without saving.
     */
    private String currentFilename = "";
    /**
     * Name to load once the running save ends. Each saver result handler loads it and resets it to
     * "", and loadFile clears it when it starts loading that name itself.
     */
    private String queuedFilename = "";
    /**
     * Name the saver is writing, or "" when none. saveCache skips a second save of this name, and
     * saver results for any other name are ignored.
     */
    private String savingFilename;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Stamps lastChangeTime, so any status change makes hasUnsavedChanges true. It then sends a
     * local STATUS_CHANGE broadcast carrying the status enum name and the item URI, and only after
     * that calls the outside listener.
     */
    private CacheOperations.StatusListener statusListener = new CacheOperations.StatusListener() {

        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev842139.app994893.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev842139.app994893.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev842139.app994893.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * lastSaveTime is stamped when the saver reports SAVED for savingFilename, and lastChangeTime
     * when an item status changes or a load or merge completes. hasUnsavedChanges compares the
     * two.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised only by showForegroundNotification; the result handlers in FileDownloaderReceiver and
     * AudioCacheUpdaterReceiver lower it again.
     */
    private int downloadCount;
    /**
     * Counts one more download and promotes the service to the foreground under the shared
     * download notification id. PROGRESS updates post to the same id, so a single notification is
     * reused for all downloads.
     */
    private void showForegroundNotification(Notification notification) {
        downloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns a new ServiceBinder holding this instance, through which bound clients reach the
     * CacheOperations methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Obtains localBroadcastManager first, because statusListener, every receiver and every
     * broadcast helper send or register through it. From Build.VERSION_CODES.O on, the
     * "audio_cache" channel must exist before the notification from getNotificationBuilder, which
     * names that channel, can be shown. The channel is created with low importance, hidden from
     * the lock screen, and without badge, lights or vibration.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The map from field initialization is normally kept; only a null or EMPTY map is
        // replaced. Attaching statusListener is what connects item status changes to broadcasts
        // and to lastChangeTime.
        if ((currentCache == null) || ((currentCache != null) && (currentCache == AudioCacheMap.EMPTY))) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = statusListener;

        // Each receiver is registered once, guarded by its null field, and unregistered in
        // onDestroy. Each filter lists exactly the result actions its receiver handles.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994893.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev842139.app994893.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev842139.app994893.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev842139.app994893.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app994893.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994893.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app994893.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app994893.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save running; before this the field was null.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994893.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev842139.app994893.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev842139.app994893.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app994893.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994893.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app994893.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app994893.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are removed first, so no further results are delivered here. savingFilename and
     * loadingFilename are reset along with their receivers, so the save that saveIfChanged starts
     * is not skipped as a duplicate. saveCache may just have registered currentCache in the static
     * audioCaches, where it outlives this instance. Its listeners are therefore detached, and
     * currentCache is cleared, so the CacheOperations methods fall back to their neutral results.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when
     * no FILENAME extra is given, and SAVE_CACHE with ONLY_IF_CHANGED set is skipped unless
     * hasUnsavedChanges. saveFile always writes currentCache, so a SAVE_CACHE naming another file
     * stores the current items under that name. DOWNLOAD and DELETE pass their extras to download
     * and deleteCachedFile. START_NOT_STICKY keeps the system from recreating the service after it
     * is killed with no start request pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev842139.app994893.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev842139.app994893.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev842139.app994893.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev842139.app994893.extra.ONLY_IF_CHANGED", false);
            if ((!onlyIfChanged) || (onlyIfChanged && hasUnsavedChanges())) {
                saveFile(filename);
            }
        } else if (action.equals("com.mivorio.dev842139.app994893.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev842139.app994893.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev842139.app994893.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev842139.app994893.AudioCache.action.DOWNLOAD")) {
            boolean ok = download(
                    intent.getStringExtra("com.mivorio.dev842139.app994893.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev842139.app994893.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev842139.app994893.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev842139.app994893.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.mivorio.dev842139.app994893.AudioCache.action.DELETE")) {
            boolean ok = deleteCachedFile(
                    intent.getStringExtra("com.mivorio.dev842139.app994893.extra.FROM_URI")
            );
        }
        return START_NOT_STICKY;
    }

    /**
     * With no map registered for filename, a fresh empty map becomes current, is registered under
     * the name, and loading starts. When the loader later reports LOADED for that name while it is
     * still current, switchCache runs again with merge true. It then picks up whatever map is
     * registered under the name and, if that is a different object, merges into it the interim map
     * with any items added meanwhile. A map that is already registered is adopted directly, after
     * its listeners are pointed at this service.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentCache.statusListener = statusListener;
            putCache(filename, currentCache);
            loadFile(filename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            // Merging is skipped when the registered map is already current, so a map is never
            // merged into itself.
            if (merge && (currentCache != null) && (newCache != currentCache)) {
                newCache.merge(currentCache);
            }
            currentCache = newCache;
        }
        // Set only after the map swap; loadFile in the first branch does not read it.
        currentFilename = filename;
    }

    /**
     * Writes currentCache under currentFilename only when something changed since the last
     * completed save. With no file selected, saveCache returns without starting the saver.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            saveCache(currentFilename, currentCache);
        }
    }
    /**
     * The saver is given only the file name, so the map is registered under that name first. A
     * request for the name already being saved is dropped. A request for another name replaces
     * savingFilename, so AudioCacheSaverReceiver ignores any later results for the earlier name.
     * ContextCompat.startForegroundService uses startForegroundService from Build.VERSION_CODES.O
     * on and startService before that.
     */
    private void saveCache(String filename, AudioCacheMap cache) {
        if ((filename == null) || (filename.length() == 0)) {
            return;
        }
        if (cache == null) {
            return;
        }
        if (filename.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        putCache(filename, cache);
        intent.putExtra("com.mivorio.dev842139.app994893.extra.FILENAME", filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    }
    /**
     * Starts the loader for filename unless that name is already loading; loadingFilename stays
     * set until a loader result for it is handled. If the name was queued, the queue entry is
     * cleared, since this call serves it.
     */
    final void loadFile(String filename) {
        if ((filename == null) || (filename.length() == 0)) {
            return;
        }
        if (filename.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev842139.app994893.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * Compares millisecond stamps. Example: a status change at 5000 after a save completed at 4000
     * gives 5000 > 4000, so there are unsaved changes; a save completing at 6000 makes it false
     * again. Both start at 0, so nothing counts as changed until the first change.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Accepts SAVED, CANCELLED and ERROR only for the name in savingFilename. Each accepted result
     * clears savingFilename, so the next save of that name can start, and then starts loading
     * queuedFilename if one was set. Only SAVED updates lastSaveTime and sends the AudioCache
     * SAVED broadcast; CANCELLED and ERROR report through broadcastCancelled and broadcastError.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app994893.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app994893.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    // Stamped on completion, not when the save started.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedBroadcast = new Intent();
                    savedBroadcast.setAction("com.mivorio.dev842139.app994893.AudioCache.broadcast.SAVED");
                    savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    savedBroadcast.putExtra("com.mivorio.dev842139.app994893.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedBroadcast);
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev842139.app994893.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app994893.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev842139.app994893.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app994893.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastError();
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED, FILE_NOT_FOUND and ERROR come in two modes. With MERGE_AND_DELETE set, the request
     * came from mergeAndDelete and the loaded file is folded into the current one. Without it, the
     * request came from loadFile, and the result is accepted only for currentFilename or
     * loadingFilename. CANCELLED is handled the same way in both modes, by matching
     * loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app994893.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app994893.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    if (intent.getBooleanExtra("com.mivorio.dev842139.app994893.extra.MERGE_AND_DELETE", false)) {

                        // Folds another file into the current one: its registered map takes in the
                        // current items, becomes currentCache, and is registered under
                        // currentFilename. The file's copy in the app's private files directory is
                        // deleted, the name is flagged not found, and its registry entry is
                        // dropped. The new lastChangeTime makes the next save write the merged
                        // items under currentFilename. Nothing happens if no map is registered
                        // under the loaded name.
                        if ((filename.length() > 0) && (!filename.equals(currentFilename))) {
                            AudioCacheMap newCache = getCache(filename);
                            if (newCache != null) {
                                newCache.deleteListener = deleteListener;
                                newCache.statusListener = statusListener;
                                if ((newCache != currentCache) && (currentCache != null)) {
                                    newCache.merge(currentCache);
                                }
                                currentCache = newCache;
                                putCache(currentFilename, currentCache);
                                // getFileStreamPath resolves a bare name inside the directory that
                                // Context.openFileOutput writes to.
                                File sourceFile = getFileStreamPath(filename);
                                String absolutePath = sourceFile.getAbsolutePath();
                                if (sourceFile.exists()) {
                                    // The delete result is not needed here; the not-found flag
                                    // below is set whether or not the delete succeeds.
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onComplete(boolean ok) {
                                                    // nothing to do
                                                }
                                            }
                                    );
                                    fileDeleteTask.execute(absolutePath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length() > 0)) {
                                    if (audioCaches != null) {
                                        audioCaches.remove(filename);
                                    }
                                }
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A normal load result for a name that is no longer current is ignored.
                        // For the current name, switchCache with merge true swaps in the loaded
                        // map and keeps the items gathered while loading. The change stamp makes
                        // those items count as unsaved.
                        if (filename.equals(currentFilename)) {
                            switchCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app994893.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app994893.extra.FILENAME");
                if ((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev842139.app994893.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app994893.extra.FILENAME");
                // In merge mode a missing file is only flagged, so mergeAndDelete stops asking for
                // it and no error is broadcast. Otherwise the error is reported only for the file
                // being loaded.
                if (intent.getBooleanExtra("com.mivorio.dev842139.app994893.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev842139.app994893.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app994893.extra.FILENAME");
                // An ERROR in merge mode leaves no flag, so a later mergeAndDelete for that name
                // starts the loader again.
                if (intent.getBooleanExtra("com.mivorio.dev842139.app994893.extra.MERGE_AND_DELETE", false)) {
                    // nothing to do
                } else if ((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * isCurrentCache compares the AUDIO_CACHE_FILENAME extra with currentFilename; download tags
     * each request with the name that was current then. Events for another file are still applied
     * to currentCache when it holds the same URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev842139.app994893.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = ((filename != null) && (filename.equals(currentFilename)));
            if ("com.mivorio.dev842139.app994893.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev842139.app994893.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Marks the item DOWNLOADING and records it as pending, so its end is counted
                    // down. The event is relayed as an AudioCache DOWNLOADING broadcast with the
                    // source URI and target path.
                    if (isCurrentCache || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev842139.app994893.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPending(fromUri);
                        Intent downloadingBroadcast = new Intent();
                        downloadingBroadcast.setAction("com.mivorio.dev842139.app994893.AudioCache.broadcast.DOWNLOADING");
                        downloadingBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingBroadcast.putExtra("com.mivorio.dev842139.app994893.extra.FROM_URI", fromUri);
                        downloadingBroadcast.putExtra("com.mivorio.dev842139.app994893.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingBroadcast);
                    }
                }
            }
            // This test starts a new if chain rather than continuing the one above; since an
            // intent has one action, only one branch runs.
            if ("com.mivorio.dev842139.app994893.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev842139.app994893.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentCache || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev842139.app994893.extra.TO_PATH");
                        currentCache.setPersistent(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // The caller's PendingIntent is fired only when AUTOPLAY is set; a
                        // PendingIntent cancelled in the meantime is skipped without error.
                        if (intent.getBooleanExtra("com.mivorio.dev842139.app994893.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app994893.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Evaluated before the URI leaves pendingDownloads, because isPending is
                        // false afterwards. Example: a download for the current file gives true.
                        // So does a download for another file that is still pending. A URI that
                        // currentCache merely contains, for another file and never pending, gives
                        // false, and the count is not lowered for it.
                        boolean decrement = (isCurrentCache || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // downloadCount goes up once per download that starts and down once per
                        // finished, cancelled or failed download. It is clamped at 0. When it
                        // reaches 0, pending changes are saved and the foreground notification is
                        // removed.
                        if (decrement) {
                            downloadCount--;
                            if (downloadCount <= 0) {
                                downloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // the download belongs to another cache file; let the updater record it there
                    if (!isCurrentCache) {
                        // Needs all three of name, URI and path. The original extras, including
                        // AUTOPLAY and AUTOPLAY_INTENT, are copied, and the name, KEY and PATH are
                        // set after them, so AudioCacheUpdater can record the download in that
                        // file. For a URI not in currentCache, pendingDownloads and downloadCount
                        // are left alone here. They are settled when AudioCacheUpdaterReceiver
                        // gets the updater's result for the same KEY.
                        String toPath = intent.getStringExtra("com.mivorio.dev842139.app994893.extra.TO_PATH");
                        if ((filename != null) && (filename.length() > 0) &&
                                (fromUri != null) && (fromUri.length() > 0) &&
                                (toPath != null) && (toPath.length() > 0)) {
                            Intent setDownloaded = new Intent("com.mivorio.dev842139.app994893.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                setDownloaded.putExtras(intent.getExtras());
                            }
                            setDownloaded.putExtra("com.mivorio.dev842139.app994893.extra.AUDIO_CACHE_FILENAME", filename);
                            setDownloaded.putExtra("com.mivorio.dev842139.app994893.extra.KEY", fromUri);
                            setDownloaded.putExtra("com.mivorio.dev842139.app994893.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, setDownloaded);
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app994893.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev842139.app994893.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentCache || currentCache.contains(fromUri)) {
                        // Byte counts arrive as long and are cast to int for setProgress, which
                        // keeps only their low 32 bits; both default to 0 when absent.
                        long progress = intent.getLongExtra("com.mivorio.dev842139.app994893.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.mivorio.dev842139.app994893.extra.TOTAL_BYTES", 0L);
                        String name = "";
                        String toPath = intent.getStringExtra("com.mivorio.dev842139.app994893.extra.TO_PATH");
                        // The shown text is the last path segment of TO_PATH, split on '/' or, if
                        // there is none, on a backslash. Example: "/files/audio/track.mp3" shows
                        // "track.mp3". A path with no separator is shown whole, and a missing path
                        // shows "".
                        if (toPath != null) {
                            name = toPath;
                            int separator = name.lastIndexOf('/');
                            if (separator < 0) {
                                separator = name.lastIndexOf('\\');
                            }
                            if (separator >= 0) {
                                name = name.substring(separator + 1);
                            }
                        }
                        // The shared builder is changed in place, so this text and progress stay
                        // on it for later builds until they are replaced.
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Posting under the id given to startForeground replaces the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev842139.app994893.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev842139.app994893.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // A download this service queued for another cache file is counted down too.
                    if (isCurrentCache || currentCache.contains(fromUri) || isPending(fromUri)) {
                        // The item status is changed only when the event belongs to the current
                        // map; a pending download for another file is only counted down.
                        if (isCurrentCache || currentCache.contains(fromUri)) {
                            currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        }
                        // Read before removal, for the same reason as in the DOWNLOADED branch.
                        boolean decrement = (isCurrentCache || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (decrement) {
                            downloadCount--;
                            if (downloadCount <= 0) {
                                downloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app994893.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev842139.app994893.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // A download this service queued for another cache file is reported and counted down too.
                    if (isCurrentCache || currentCache.contains(fromUri) || isPending(fromUri)) {
                        if (isCurrentCache || currentCache.contains(fromUri)) {
                            currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                        }
                        String msg = intent.getStringExtra("com.mivorio.dev842139.app994893.extra.ERROR_MESSAGE");
                        // The downloader's message, if present, is sent under ERROR_MESSAGE with the
                        // URI under FILE. Otherwise a generic error with an empty FILE extra is sent.
                        if ((msg != null) && (msg.length() > 0)) {
                            Intent errorBroadcast = new Intent();
                            errorBroadcast.setAction("com.mivorio.dev842139.app994893.AudioCache.broadcast.ERROR");
                            errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            errorBroadcast.putExtra("com.mivorio.dev842139.app994893.extra.ERROR_MESSAGE", msg);
                            errorBroadcast.putExtra("com.mivorio.dev842139.app994893.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(errorBroadcast);
                        } else {
                            broadcastError();
                        }
                        // Read before removal, so a download for the current file or a pending one
                        // still counts down.
                        boolean decrement = (isCurrentCache || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (decrement) {
                            downloadCount--;
                            if (downloadCount <= 0) {
                                downloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's result for a download recorded in another cache file, identified by
     * the KEY extra. SAVED fires the autoplay PendingIntent when AUTOPLAY is set and sends
     * DOWNLOADED for any non-empty KEY; for a URI still pending it also clears it and counts down.
     * CANCELLED and ERROR only count down a pending URI and send nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app994893.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev842139.app994893.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev842139.app994893.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev842139.app994893.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app994893.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.mivorio.dev842139.app994893.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev842139.app994893.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app994893.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev842139.app994893.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the current map under currentFilename. selectFile calls it before switchCache
     * replaces currentCache and currentFilename.
     */
    private void saveCurrent() {
        putCache(currentFilename, currentCache);
        saveFile(currentFilename);
    }
    /**
     * Whatever name is given, the data written is currentCache.
     */
    private void saveFile(String filename) {
        saveCache(filename, currentCache);
    }
    /**
     * Built once and reused by every download notification; its channel id matches the one created
     * in onCreate. setOngoing keeps it from being swiped away, and setOnlyAlertOnce keeps repeated
     * PROGRESS updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache"
            )
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * ArraySet keeps a small set compact. Adding a URI twice leaves one entry, so a single removal
     * clears it.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Sent by download in place of starting a transfer when a cached copy exists on disk;
     * receivers get the URI and the existing path.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app994893.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app994893.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev842139.app994893.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * These helpers send local broadcasts only, so they reach receivers in this app registered
     * with LocalBroadcastManager.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app994893.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app994893.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app994893.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app994893.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev842139.app994893.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app994893.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app994893.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev842139.app994893.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app994893.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app994893.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Used for saver, loader and downloader failures alike; the empty FILE extra ties it to no
     * item.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app994893.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app994893.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Same action as broadcastError, but with the URI under FILE and a message under
     * ERROR_MESSAGE; used for failed deletes.
     */
    void broadcastErrorMessage(String fromUri, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app994893.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app994893.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.mivorio.dev842139.app994893.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * False for a null URI and while nothing is pending, so callers need no null checks.
     */
    boolean isPending(String fromUri) {
        return ((pendingDownloads != null) && (fromUri != null) && (pendingDownloads.contains(fromUri)));
    }

    /**
     * Each CacheOperations method from here to getFilePath forwards to currentCache. When
     * currentCache is null, as after onDestroy, the method does nothing or returns a neutral
     * value: CacheItem.empty(), false or "".
     */
    @Override
    public void setProgressWithStatus(String fromUri, int progress, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress, status);
        }
    }
    @Override
    public void setProgress(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }
    @Override
    public void setStatus(String fromUri, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }
    @Override
    public void setPersistent(String fromUri, boolean persistent) {
        if (currentCache != null) {
            currentCache.setPersistent(fromUri, persistent);
        }
    }
    @Override
    public CacheItem getCacheItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.getCacheItem(fromUri);
        }
        return CacheItem.empty();
    }
    /**
     * Returns the map's contains result, the same test FileDownloaderReceiver uses to accept
     * events for a URI.
     */
    @Override
    public boolean isDownloaded(String fromUri) {
        if (currentCache != null) {
            return currentCache.contains(fromUri);
        }
        return false;
    }
    @Override
    public boolean hasCachedFile(String fromUri) {
        if (currentCache != null) {
            return currentCache.hasCachedFile(fromUri);
        }
        return false;
    }
    @Override
    public String getCachedPath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getCachedPath(fromUri);
        }
        return "";
    }
    @Override
    public String getFilePath(String uri) {
        if (currentCache != null) {
            return currentCache.getFilePath(uri);
        }
        return "";
    }
    /**
     * filename must be non-null. Selecting the current file does nothing. With no file selected
     * yet, items gathered so far are merged into the new file's map if that map is already
     * registered; if it still has to be loaded, they are dropped. Otherwise the current file is
     * saved first and the switch does not merge, so each file keeps its own items.
     */
    @Override
    public void selectFile(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if ((currentFilename == null) || (currentFilename.length() == 0)) {
                    switchCache(filename, true);
                    return;
                }
                // Must come before switchCache, which replaces currentCache and currentFilename;
                // saving afterwards would store the new map instead.
                saveCurrent();
            }
            // Also reached when currentCache is null, in which case the switch happens without
            // saving. An empty name changes nothing.
            switchCache(filename, false);
        }
    }
    @Override
    public String getCurrentPath() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }
    /**
     * Plain download with no overwrite and no playback.
     */
    @Override
    public boolean downloadFile(String uri) {
        return download(uri, false, false, null);
    }
    /**
     * Returns true when the URI is already pending, when a cached copy exists on disk and
     * overwrite is false, or when a download was started. Returns false for a null or empty URI, a
     * null map, or when CacheSettings.isAvailable is false. An item whose recorded path no longer
     * exists on disk is downloaded again.
     */
    @Override
    public boolean download(String fromUri, boolean overwrite, boolean startPlayback, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if ((fromUri != null) && (fromUri.length() > 0)) {
            if (currentCache != null) {
                // 読み込み済みのファイル時には、キャッシュ済みのパスを通知
                if (!overwrite) {
                    if (currentCache.hasCachedFile(fromUri)) {
                        String toPath = currentCache.getCachedPath(fromUri);
                        File file = new File(toPath);
                        if (file.exists()) {
                            currentCache.setStatus(fromUri, CacheItem.Status.READY);
                            broadcastAlreadyInCache(fromUri, toPath);
                            return true;
                        }
                    }
                }
                if (CacheSettings.isAvailable()) {
                    // ダウンロード開始
                    currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
                    // The directory is created before the target path is chosen; the mkdirs result
                    // is ignored, so an existing directory is fine.
                    File dir = new File(currentCache.getDirectory());
                    dir.mkdirs();
                    // The path is stored in the map and then read back through getCachedPath for
                    // TO_PATH.
                    String toPath = currentCache.createPath(fromUri);
                    currentCache.setPath(fromUri, toPath);
                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev842139.app994893.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev842139.app994893.extra.TO_PATH", currentCache.getCachedPath(fromUri));
                    intent.putExtra("com.mivorio.dev842139.app994893.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev842139.app994893.extra.AUTOPLAY", startPlayback);
                    // Tags the request with the file selected now. FileDownloaderReceiver compares
                    // it with currentFilename when results arrive, possibly after selectFile has
                    // switched files.
                    intent.putExtra("com.mivorio.dev842139.app994893.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.mivorio.dev842139.app994893.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.mivorio.dev842139.app994893.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader always gets OVERWRITE false; the overwrite argument only
                    // decides whether the cached-copy check above is skipped.
                    intent.putExtra("com.mivorio.dev842139.app994893.extra.OVERWRITE", false);
                    // text/html is passed to the downloader as an unacceptable response type.
                    final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev842139.app994893.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    // Shown, and downloadCount increased, only for a download that starts: its
                    // DOWNLOADED, CANCELLED or ERROR event counts it down again.
                    showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build()
                    );
                    // Pending is recorded right after the start request, so a repeated call for
                    // the same URI returns true at the top without starting a second download.
                    startService(intent);
                    addPending(fromUri);
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * filename must be non-null. Does nothing for a name flagged not found or for the current
     * file; otherwise it starts the loader in merge mode, and AudioCacheLoaderReceiver folds the
     * result into the current map. These requests do not go through loadingFilename, so repeated
     * calls start repeated loads.
     */
    @Override
    public void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            if (isNotFound(this, filename)) {
                return;
            }
            if (filename.equals(currentFilename)) {
                return;
            }
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev842139.app994893.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev842139.app994893.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }
    /**
     * Returns true as soon as the current map has a cached file for the URI, before any deletion
     * finishes; the outcome is reported later as DELETED, or as ERROR with a message. If the file
     * is already gone, the item is reset at once without a broadcast, and an empty recorded path
     * leaves the item unchanged. False means no map, an empty URI, CacheSettings unavailable, or
     * no cached file.
     */
    @Override
    public boolean deleteCachedFile(String uri) {
        if (currentCache != null) {
            if ((uri != null) && (uri.length() > 0)) {
                if (CacheSettings.isAvailable()) {
                    // キャッシュされているかチェック
                    if (currentCache.hasCachedFile(uri)) {
                        // ファイルを削除。削除完了後にbroadcast発信。
                        String toPath = currentCache.getCachedPath(uri);
                        if ((toPath != null) && (toPath.length() > 0)) {
                            File file = new File(toPath);
                            if (file.exists()) {
                                FileDeleteTask fileDeleteTask = new FileDeleteTask(
                                        new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onComplete(boolean ok) {
                                                if (ok) {
                                                    // The item is reset to a non-persistent READY entry
                                                    // only once the file is really gone.
                                                    currentCache.setPersistent(uri, false);
                                                    currentCache.setStatus(uri, CacheItem.Status.READY);
                                                    broadcastDeleted(uri, toPath);
                                                } else {
                                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, toPath));
                                                }
                                            }
                                        }
                                );
                                fileDeleteTask.execute(toPath);
                            } else {
                                currentCache.setPersistent(uri, false);
                                currentCache.setStatus(uri, CacheItem.Status.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Only a QUEUED or DOWNLOADING item in the current map is cancelled, by sending the CANCEL
     * action to FileDownloader. If the downloader answers with CANCELLED, FileDownloaderReceiver
     * counts the download down.
     */
    @Override
    public void cancelDownload(String uri) {
        if (currentCache != null) {
            if ((uri != null) && (uri.length() > 0)) {
                CacheItem.Status status = currentCache.getStatus(uri);
                if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                    Intent intent = new Intent("com.mivorio.dev842139.app994893.FileDownloader.action.CANCEL",
                            null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev842139.app994893.extra.FROM_URI", uri);
                    intent.putExtra("com.mivorio.dev842139.app994893.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev842139.app994893.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Adds nothing to the default handling; saving happens in onDestroy and when the download
     * count returns to 0.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
