/*
 * Runs playlist work on the IntentService worker queue: it loads a playlist file with an age
 * check, appends tracks from string-array resources to the loaded playlist, and saves a playlist
 * to a file. Requests arrive as intents with the ACTION_ constants, and results go out as local
 * broadcasts with the BROADCAST_ actions. LOAD, EXPAND and SAVE record their progress as a
 * PlaylistStatus, both in a volatile field and in private SharedPreferences, so the static
 * isLoading, isExpanding and isSaving checks can answer from any ContextWrapper. The current
 * playlist lives in a static field that LOAD sets, EXPAND replaces and SAVE writes out. A CANCEL
 * intent is acted on in onStartCommand on the main thread, and the worker thread then sees the
 * cancellation through the shared flags.
 */
package com.mivorio.dev842139.app994893;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio552397_PlaylistManager extends IntentService {
    public static final String PREFS_FILENAME =
        "com.mivorio.dev842139.app994893.Audio552397.PlaylistManager";

    /**
     * Declared before the action constants because static initializers run in textual order, so
     * the prefix is already set when those strings are built.
     */
    private static final String ACTION_PREFIX = getActionPrefix();
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_PREFIX = "com.mivorio.dev842139.app994893.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String BROADCAST_PREFIX =
        "com.mivorio.dev842139.app994893.Audio552397.PlaylistManager.broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String PREF_KEY_STATUS = "STATUS";

    public Audio552397_PlaylistManager() {
        super("Audio552397_PlaylistManager");
    }
    /**
     * Assigned in onCreate, and every broadcast goes through it, so results reach only receivers
     * registered in this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread;
     * volatile makes the newest loader or expander visible to the code that cancels it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the last value written to preferences; broadcastError and the not-loaded broadcast
     * report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by every instance and by callers of getLoadedPlaylist and
     * setLoadedPlaylist, and it outlives a stopped service while the process lives.
     */
    private static Playlist loadedPlaylist;

    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app994893.Audio552397.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, while an intent without this
     * extra gets a one-day limit.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio552397_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio552397_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * EXPANDING counts as loading and also as saving in isSaving, because an expand request can
     * end with a save.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status was ever stored; Enum.valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    private static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                String storedStatus = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(storedStatus);
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // Don't request that saving be cancelled, it must complete!
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The expander is cancelled even while SAVING; a save after an expand uses the loader, so
        // the save is not affected.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order, so a SAVE
     * queued after a LOAD sees the playlist that LOAD stored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Any cancellation, whether the CANCEL flag or a cancelled loader or expander,
                    // turns the result into CANCELLED_LOADING even if a playlist was read, and
                    // loadedPlaylist is then left unchanged.
                    if (!cancelled &&
                        (loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so receivers that call
                                // getLoadedPlaylist get this playlist.
                                loadedPlaylist = playlist;
                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(playlistLoadedIntent);
                            }
                        } else {
                            // No cancellation but no playlist: status carries the reason set in
                            // loadPlaylist, for example STALE or NOT_FOUND, or LOADING when the
                            // loader failed without throwing.
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Audio552397_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each of the four ids must name a string array; a missing extra falls back to
                    // 0, which getStringArray cannot resolve.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename makes !"".equals(null) true, so the save is still tried
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (!cancelled) {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Built with the loaded playlist's id and name, so the expanded
                                // playlist keeps the same identity.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    String[] filesToAppend = res.getStringArray(filesResId);
                                    String[] titlesToAppend = res.getStringArray(titlesResId);
                                    String[] descriptionsToAppend = res.getStringArray(descsResId);
                                    String[] trackTypesToAppend = res.getStringArray(trackTypesResId);
                                    // Carry the loaded playlist's properties over to the expanded one.
                                    Playlist.PlaylistExpander currentExpander = expander;
                                    currentExpander.description = playlist.description;
                                    currentExpander.sourceUrl = playlist.sourceUrl;
                                    currentExpander.imageUrl = playlist.imageUrl;
                                    currentExpander.options = playlist.options;
                                    expandedPlaylist = currentExpander
                                        .addTracks(filesToAppend, titlesToAppend, descriptionsToAppend, trackTypesToAppend)
                                        .build();
                                }
                            }
                        }
                    } else {
                        // A cancellation seen before any work reports CANCELLED_EXPANDING and
                        // returns without touching loadedPlaylist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    // A cancellation during the build wins over a built result, and loadedPlaylist
                    // keeps the unexpanded playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the playlist as it was loaded, before
                            // loadedPlaylist is replaced by the expanded one.
                            AudioService.onPlaylistExpanded(playlist);
                            if (expandedPlaylist != null) {
                                Intent playlistExpandedIntent = new Intent();
                                playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = expandedPlaylist;
                                playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(playlistExpandedIntent);
                            }
                            // The save runs in the same worker call, so status moves EXPANDED,
                            // then SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever getLoadedPlaylist holds; a null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                final Playlist playlist = Audio552397_PlaylistManager.getLoadedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the load neither fails nor is cancelled and the file is fresh
     * enough; otherwise it returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING, or
     * left as LOADING when the loader reports cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeInMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent loading does not add to the
                // file's age.
                final long checkTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = checkTime - loader.timestamp;
                    // With the default limit of 86,400,000 ms, a timestamp 90,000,000 ms before
                    // checkTime gives an age over the limit and status STALE. A timestamp later
                    // than checkTime gives a negative age, which is also stale. A limit of 0 or
                    // less skips the check.
                    if (maxAgeInMilliSecs > 0 && (age < 0 || age > maxAgeInMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves through a new loader that wraps the playlist. Storing it in the loader field lets a
     * CANCEL reach it, while onDestroy leaves it alone during SAVING. Success broadcasts SAVED and
     * returns; a null playlist, a null or empty filename, or an IOException falls through to
     * ERROR_SAVING.
     */
    private void savePlaylist(final Playlist toSave, final String filename) {
        boolean canSave = toSave != null && filename != null && !"".equals(filename);
        if (canSave) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(toSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Runs on the main thread while the worker may still be busy, so a cancel reaches the work in
     * progress. The CANCEL intent is then queued by super and does nothing in onHandleIntent, and
     * stopSelf leads to onDestroy, which cancels once more.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field is updated first. commit then writes the preference synchronously, so the stored
     * status is current before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_KEY_STATUS, newStatus);
    }

    private void saveStatus(final String key, final PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                prefsEditor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports the current status name; the filename and playlist id extras are added only when not
     * null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
