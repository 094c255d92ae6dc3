/*
 * Background worker that loads a cached playlist, expands the loaded playlist into tracks built
 * from string-array resources, and saves it. Each of these is an action handled in onHandleIntent
 * on the IntentService worker thread. The most recent playlist lives in a static field shared by
 * all three actions: load sets it, expand reads it and replaces it with the result, and save
 * writes it out. Progress is kept as a PlaylistStatus both in memory and in SharedPreferences, so
 * the static isLoading, isExpanding and isSaving checks can read it from other components. Results
 * go out as local broadcasts, and a CANCEL intent is acted on in onStartCommand while work is
 * still running.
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

public class Audio552381_PlaylistManager
    extends IntentService
{
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast helper can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance. It is read by expand and save and replaced on
     * a successful load or expand.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread; it holds a load loader or a save loader, whichever ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio552381_PlaylistManager() { super("Audio552381_PlaylistManager");}

    /**
     * Set only by CANCEL and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send its
     * name to receivers.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a cached playlist of any
     * age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST,null,context,Audio552381_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,filename);
        intent.putExtra(EXTRA_MAX_AGE,0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an I/O error. A cancelled or
     * failed loader leaves the status at whatever the caller set, which is LOADING from
     * onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Taken before the load, so the time spent loading does not add to the computed
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this,filename);

                if(loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }

                final long age = now - loader.timestamp;
                // Example: with the one-day default (86400000 ms), a timestamp two days old gives
                // an age of 172800000, which is over the limit and yields STALE. A timestamp in
                // the future gives a negative age and is also treated as stale.
                if((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    // Playlist is too old to load from the cache,
                    // so have to bail.
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent sends the loaded
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Keeps the field and the stored preference in step; broadcastError reads the field, and the
     * static checks read the preference.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PREF_STATUS,status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER,Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor  editor = prefs.edit();
            if(editor != null) {
                editor.putString(key,status.name());
                // commit writes synchronously, so the new status is stored before setStatus
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored name that matches no enum
     * constant makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper context)
    {
        final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;
        PlaylistStatus status = DEFAULT_STATUS;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER,Context.MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains(PREF_STATUS)) {
                String name = prefs.getString(PREF_STATUS,DEFAULT_STATUS.name());
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null or empty filename, a null playlist or an IOException all end in ERROR_SAVING plus an
     * error broadcast; only a completed save returns early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces loader with a saving loader; onDestroy checks for the SAVING status so that
            // it does not cancel this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this,filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }

    /**
     * Sends the current status name, so callers call setStatus before this to report the right
     * cause.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,status.name());
        if(filename != null) intent.putExtra(EXTRA_FILENAME,filename);
        if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null) return;

        final String action = intent.getAction();
        if(ACTION_LOAD_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            Playlist playlist = null;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,DateUtils.DAY_IN_MILLIS);
            if((filename != null) && !"".equals(filename)) {
                playlist = loadPlaylist(filename,maxAge);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename,null);
                return;
            }

            // A cancel from any of the three sources overrides a loaded result, which is then
            // dropped and reported as CANCELLED_LOADING.
            if(!(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))) {
                if(playlist != null) {
                    // Let the world know the playlist has been loaded.
                    if(playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers that call getLoadedPlaylist
                        // already see the new playlist.
                        loadedPlaylist = playlist;
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME,filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                    return;
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the loader failed.
                    notLoadedIntent.putExtra(EXTRA_STATUS,status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME,filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename,null);
            }
        } else if(ACTION_EXPAND_PLAYLIST.equals(action)) {
            // Expand a playlist into individual tracks
            setStatus(PlaylistStatus.EXPANDING);
            // Works only on a playlist left by an earlier successful load or expand.
            Playlist playlist = loadedPlaylist;

            if(playlist != null) {
                Playlist expanded = null;
                String playlistId = playlist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename passes the empty-string check, and savePlaylist then rejects
                // it with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);

                // A cancel that arrives before expansion starts skips building the playlist
                // entirely.
                if(cancelled) {
                    // The playlist wasn't expanded before it was cancelled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlist.id);
                    return;
                } else if(playlist != null) {
                    final Resources res = getResources();
                    if(res != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id,playlist.name);
                        if((expander != null)) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descResId);
                            String[] types = res.getStringArray(typesResId);
                            expander.title = playlist.title;
                            expander.imageUrl = playlist.imageUrl;
                            expander.description = playlist.description;
                            expander.sourceUrl = playlist.sourceUrl;
                            expanded = expander.addTracks(files,titles,descriptions,types).build();
                        }
                    }
                }

                // The expander's own flag is checked after build, since a cancel can arrive while
                // tracks are being added.
                if((expander != null) && expander.isCancelled()) {
                    // The playlist wasn't expanded before it was cancelled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlist.id);
                    return;
                } else if(expanded != null) {
                    // Expanded playlist would be a list of tracks
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    // Let the world know the playlist has been expanded.
                    if(expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one before the broadcast, so a
                        // later save or expand uses it.
                        loadedPlaylist = expanded;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID,expanded.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    if(saveAfterExpanding) {
                        // A failed save after a successful expand sets ERROR_SAVING and
                        // broadcasts an error; the expansion is still kept.
                        savePlaylist(expanded,filename);
                    }

                    return;
                }

                // Reached when no expanded playlist was built and nothing was cancelled; the error
                // carries the playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null,playlistId);
                return;
            }

            // No playlist was loaded, so the error carries neither a filename nor an id.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null,null);
        } else if(ACTION_SAVE_PLAYLIST.equals(action)) {
            // savePlaylist sets SAVING again itself, so this earlier write only changes the status
            // a little sooner.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist,intent.getStringExtra(EXTRA_FILENAME));
        } else if(ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still inside another action; the queued CANCEL intent itself
        // does nothing in onHandleIntent.
        if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null) {
                // Setting the state to CANCELLED makes the loader's isCancelled checks in
                // loadPlaylist and onHandleIntent report the cancel.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is still pending or running is cancelled unless a save is in progress, so
        // a save is not cut off when the service ends.
        if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    public static String getActionPrefix()
    {
        return "com.mivorio.dev842139.app994893.Audio552381.PlaylistManager.";
    }


    /**
     * Actions are built from getActionPrefix, and the extra keys are fixed strings; senders and
     * receivers must use these same values.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app994893.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev842139.app994893.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app994893.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app994893.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app994893.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app994893.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app994893.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app994893.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app994893.PlaylistManager.extra.STATUS";

    private static final String PREF_STATUS = "STATUS";

    /**
     * The same preferences file is used by the instance writer and the static readers, under the
     * single key PREF_STATUS.
     */
    private static final String PREFS_PLAYLIST_MANAGER = "com.mivorio.dev842139.app994893.Audio552381.PlaylistManager";
}
