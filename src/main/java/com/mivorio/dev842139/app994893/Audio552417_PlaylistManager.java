/*
 * Loads, expands and saves a playlist on an IntentService worker thread, which handles one queued
 * intent at a time in onHandleIntent. Progress is kept as a PlaylistStatus in a volatile field and
 * also written to private shared preferences. Other components can therefore query it through the
 * static isLoading, isExpanding and isSaving helpers. The playlist itself travels through the
 * static sharedPlaylist: a successful load or expand stores its result there, and expand and save
 * read it, so a load or setPlaylist must come before an expand or a save. Results go out as local
 * broadcasts carrying the status name, filename and playlist id. Cancellation arrives through
 * onStartCommand on the main thread and reaches the worker through volatile flags and the loader
 * and expander state.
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

public class Audio552417_PlaylistManager extends IntentService {
    /**
     * getActionPrefix() runs during static initialisation, which is safe because it only returns a
     * constant string.
     */
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.mivorio.dev842139.app994893.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app994893.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app994893.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app994893.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app994893.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app994893.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app994893.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app994893.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev842139.app994893.PlaylistManager.extra.STATUS";

    /**
     * Used only when an ACTION_LOAD intent carries no EXTRA_MAX_AGE_MILLISECS; createLoadIntent
     * always puts 0, which turns the age check off.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev842139.app994893.Audio552417.PlaylistManager";
    /**
     * The value stored under this key is the enum constant's name(), which readStatus turns back
     * into a PlaylistStatus.
     */
    static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives this service instance and is reached by callers through
     * setPlaylist and getPlaylist.
     */
    private static Playlist sharedPlaylist;

    public Audio552417_PlaylistManager() {
        super("Audio552417_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app994893.Audio552417.PlaylistManager.";
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio552417_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist skip the staleness test, so any saved playlist
        // that loads is accepted however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Both the loading and saving checks also count EXPANDING. They read the persisted status, so
     * a status left by a run that never finished stays until the next setStatus.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setPlaylist(final Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return sharedPlaylist;
    }

    private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status was ever written; PlaylistStatus.valueOf throws
        // IllegalArgumentException if the stored text is not a constant name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the new status is stored before setStatus
                // returns and the next broadcast goes out.
                editor.commit();
            }
        }
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // The field feeds the EXTRA_STATUS of broadcasts and the check in onDestroy, while the
        // preference serves the static query helpers.
        putStatus(PREF_STATUS, status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must exist before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread as soon as the intent arrives, not after the queued work,
        // so it can flag a load or expand that is already running. The cancel intent is still
        // passed to super, so it is queued and later reaches onHandleIntent, where it does
        // nothing.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which also cancels a pending or running
            // expander, and a loader unless the status is SAVING.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so each error path below
                // overwrites it with a more specific status.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename ends the load with ERROR_LOADING and an error broadcast
                // without a filename or id.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself. It returns a
                // playlist only in the FRESH case and returns null in every other case.
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after loading because a cancel can arrive while
                // loader.load runs; any of the three flags turns the result into
                // CANCELLED_LOADING.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result is reported as not loaded, with the status explaining why, for
                // example STALE or NOT_FOUND.
                if(playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The expansion template is whatever sharedPlaylist holds at this moment; without
                // one, expansion fails at once with ERROR_EXPANDING.
                final Playlist originalTemplate = sharedPlaylist;
                final String templateId;
                if(originalTemplate != null) {
                    templateId = originalTemplate.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final Playlist template = originalTemplate;
                // All four string-array ids are expected in the intent; a missing one is read as
                // 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion requires a non-empty filename and the extra set to true.
                // A null filename passes this test, but savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                final Playlist expandedPlaylist;
                // This covers a cancel that arrived before expansion began.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalTemplate.id);
                    return;
                } else if(template != null) {
                    final Resources resources = getResources();
                    if(resources != null) {
                        // The expander is stored in the field before addTracks runs so
                        // onStartCommand and onDestroy can cancel it during the work.
                        expander = new Playlist.PlaylistExpander(template.id, template.name);
                        if(expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Title, author, description and image are copied from the template,
                            // while the tracks come from the four resource arrays.
                            expander.title = template.title;
                            expander.author = template.author;
                            expander.description = template.description;
                            expander.imageUrl = template.imageUrl;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }
                // This catches a cancel that arrived during addTracks or build; a non-null but
                // cancelled result is discarded.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, templateId);
                    return;
                }
                if(expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the original template, not the expanded playlist.
                    AudioService.onPlaylistExpanded(originalTemplate);
                    // The broadcast replaces sharedPlaylist with the expanded playlist before the
                    // optional save, so both receivers and later saves see the expanded version.
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if(saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, templateId);
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever sharedPlaylist holds, which is the last loaded, expanded or set
                // playlist; a null playlist ends in ERROR_SAVING.
                final Playlist playlist = sharedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // call.
                final long now = System.currentTimeMillis();
                loader.load(Audio552417_PlaylistManager.this, filename);
                // A cancelled or failed load returns null without changing the status, which stays
                // LOADING for the caller to check.
                if(!loader.isCancelled() && !loader.isFailed()) {
                    final long age = now - loader.timestamp;
                    // A saved playlist older than the allowed age is treated as stale.
                    if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(Audio552417_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch(final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * EXTRA_STATUS reads the current status field, so callers set the error status before calling.
     * The filename and id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The intent carries only the filename and id; the playlist itself is published through
     * sharedPlaylist for receivers to fetch with getPlaylist.
     */
    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if(playlist == null) {
            return;
        }
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sharedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Like the loaded broadcast, this publishes the playlist through sharedPlaylist and sends only
     * its id.
     */
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if(playlist == null) {
            return;
        }
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sharedPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving because savePlaylist reuses the loader field for
        // the save. The expander is cancelled in any state.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, a null filename or an empty filename fails with ERROR_SAVING and an
        // error broadcast.
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A new loader wrapping the playlist replaces the loader field; any IOException from save
        // becomes ERROR_SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null) {
            return;
        }
        try {
            loader.save(Audio552417_PlaylistManager.this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch(final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
