/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent's action. Each step records its progress through setStatus, which keeps the
 * status in memory and also commits it to shared preferences so the static readStatus helpers can
 * report it from other components. Results go out as local broadcasts carrying the filename,
 * playlist id or status name. The loaded or expanded playlist is held in a static field shared by
 * all requests, so an expand or save acts on whatever the last load, expand or setCurrentPlaylist
 * left there. Cancel requests are handled in onStartCommand on the main thread, which marks the
 * worker's loader and expander; the fields read from both threads are volatile.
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

/**
 * A service that loads, expands and saves the playlist on a worker thread, reporting results
 * by local broadcast and storing its status in shared preferences.
 */
public class Audio552413_PlaylistManager extends IntentService {

  public Audio552413_PlaylistManager() {
    super("Audio552413_PlaylistManager");
  }

  protected static final String ACTION_PREFIX = "com.mivorio.dev842139.app994893.Audio552413.PlaylistManager.";
  /**
   * Last status set by this instance; the error and not-loaded broadcasts copy its name into
   * EXTRA_STATUS, so it must be set before those broadcasts are sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Loader of the latest load or save; onStartCommand and onDestroy read it from the main thread
   * to mark it cancelled.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Expander of the latest expand request, cancelled from the main thread in the same way.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so the playlist outlives a single service instance and getCurrentPlaylist can read it
   * without a running service; it is replaced after each successful load or expand.
   */
  private static Playlist currentPlaylist;
  /**
   * Set by an ACTION_CANCEL and never cleared here; onHandleIntent checks it after a load and
   * before an expand.
   */
  private volatile boolean cancelled;

  /**
   * Created in onCreate; every broadcast helper uses it, so none may run before onCreate.
   */
  private LocalBroadcastManager broadcastManager;

  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";


  protected static final String EXTRA_PREFIX = "com.mivorio.dev842139.app994893.PlaylistManager.extra.";

  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  /**
   * Maximum age of a stored playlist in milliseconds. A value of 0 or less accepts any age (see
   * loadPlaylist), and if the extra is missing it defaults to one day.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  /**
   * Ids of string-array resources used by ACTION_EXPAND to build the tracks; each defaults to 0
   * when absent.
   */
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  /**
   * Takes effect only when EXTRA_FILENAME is not empty.
   */
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

  protected static final String BROADCAST_PREFIX = "com.mivorio.dev842139.app994893.Audio552413.PlaylistManager.broadcast.";
  public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Builds a load request that accepts the stored playlist whatever its age, because a max age of
   * 0 turns off the staleness check in loadPlaylist.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio552413_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;


  }

  /**
   * Lets callers supply the playlist that a later ACTION_EXPAND or ACTION_SAVE acts on, without
   * loading it from a file.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish so the file is not cut short. Loads and expansions
    // are cancelled.
    if ((status != PlaylistStatus.SAVING) && (loader != null)) {
      // Only a loader that is still pending or running is marked cancelled, so a finished loader
      // keeps its completed or failed state.
      if (loader.isPending() || loader.isRunning()) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent can be delivered when the system restarts the service; nothing is done for it.
    if (intent == null) {
        return;
      }

      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day when the extra is missing; createLoadIntent always passes 0.
        long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        if ((fileName != null) && !"".equals(fileName)) {
          Playlist p = loadPlaylist(fileName, maxAgeMilliSecs);
          // A cancel from onStartCommand or onDestroy overrides whatever loadPlaylist returned,
          // even a loaded playlist. A cancelled expander left over from an earlier expand request
          // also counts here.
          if (cancelled || ((loader != null) && loader.isCancelled()) ||
              ((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendErrorBroadcast(fileName, null);
          } else {
            // With no cancellation, a null result means loadPlaylist set NOT_FOUND, STALE or
            // ERROR_LOADING, or left LOADING when the loader reported failure; that status goes
            // out in the not-loaded broadcast.
            if (p == null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
              broadcastManager.sendBroadcast(broadcastIntent);
            } else {
              broadcastPlaylist(p, fileName);
            }
          }
        } else {
          // Reached when the filename extra is missing or empty.
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(fileName, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Read once into a local, so the rest of the request uses one playlist even if the static
        // field is replaced meanwhile.
        Playlist source = currentPlaylist;
        String id = null;
        if (source != null) {
          id = source.id;
          // All four array ids must be supplied: with the default 0, getStringArray throws
          // Resources.NotFoundException.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String fileName = intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          Playlist expandedPlaylist = null;
          // A cancel that arrived earlier ends the request before anything is built.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, source.id);
            return;
          } else if (source != null) {
            Resources res = getResources();
            if (res != null) {
              // A new expander for each request, published through the volatile field so
              // onStartCommand can cancel this one.
              expander = new Playlist.PlaylistExpander(source.id, source.name);
              if (expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);

                // Copies playlist-level metadata so the expanded playlist keeps the source's
                // image, description and source URL; id and name went to the constructor.
                expander.imageId = source.imageId;
                expander.imageUrl = source.imageUrl;
                expander.description = source.description;
                expander.sourceUrl = source.sourceUrl;
                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // Cancellation is checked before the result, so a cancel during addTracks reports
          // CANCELLED_EXPANDING even if build returned a playlist.
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, id);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService receives the source playlist, before currentPlaylist is replaced by the
            // expanded one.
            AudioService.onPlaylistExpanded(source);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);

            // save the playlist if necessary
            if (saveAfterExpanding) {
              // The save runs on the same worker thread and overwrites EXPANDED with SAVING, then
              // SAVED or ERROR_SAVING.
              savePlaylist(expandedPlaylist, fileName);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, id);
          }
        } else {
          // No playlist has been loaded or set, so there is nothing to expand, and neither a
          // filename nor an id is available for the broadcast.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever the static playlist holds; savePlaylist reports ERROR_SAVING if it is
        // null or the filename is empty.
        savePlaylist(currentPlaylist, fileName);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }


  /**
   * These helpers read the persisted status, so they work from any component with a context and
   * reflect the last status committed, even after the service has stopped.
   */
  static boolean isExpanding(ContextWrapper cw) {
    return readStatus(cw) == PlaylistStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isLoadingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);

  }

  static boolean isSavingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);

  }

  private static PlaylistStatus readStatus(ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Same preferences file and key as persistStatus; both must change together.
    SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev842139.app994893.Audio552413.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains("STATUS")) {
      // valueOf throws IllegalArgumentException if the stored name is no longer a PlaylistStatus
      // constant.
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }


  /**
   * Returns the playlist only when the load succeeded and the playlist is fresh enough; otherwise
   * it returns null and leaves the reason in status.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
    Playlist p = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The start time is taken before the load, so age is measured from when the request began
        // rather than after the file I/O.
        long start = System.currentTimeMillis();
        loader.load(this, fileName);
        if (!loader.isCancelled() && !loader.isFailed()) {
          // Example: with start 5,000,000 and timestamp 3,200,000, age is 1,800,000 ms (30
          // minutes), which is accepted under one day's 86,400,000. A negative age, from a
          // timestamp later than start, is rejected unless the max age is 0 or less.
          long age = start - loader.timestamp;
          if ((maxAgeMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeMilliSecs))) {
            p = loader.getPlaylist(this);
            // FRESH is set and AudioService notified before onHandleIntent sends the loaded
            // broadcast.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(p);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return p;
  }

  /**
   * Replaces currentPlaylist before broadcasting, so receivers that call getCurrentPlaylist get
   * the new playlist.
   */
  private void broadcastPlaylist(Playlist p, String fileName) {
    if (p != null) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = p;
      broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
      broadcastManager.sendBroadcast(broadcastIntent);
    }

  }

  /**
   * The loader field is reused to wrap the playlist for saving; onDestroy leaves it alone while
   * status is SAVING. Each path ends in exactly one broadcast: saved on success, error otherwise.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          sendSavedBroadcast(filename);
          return;
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(filename, null);
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    persistStatus("STATUS", this.status);
  }

  private void persistStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev842139.app994893.Audio552413.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously on the worker thread, so readStatus sees the new status
        // before the broadcast that follows.
        editor.commit();
      }
    }
  }

  private void sendSavedBroadcast(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void sendErrorBroadcast(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Takes the current status field, so callers set the status before calling this.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // A cancel handled only in onHandleIntent would wait in the queue behind the running
      // request, so the worker's objects are flagged here at once.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf leads to onDestroy, which again cancels loads and expansions but lets a save
        // finish.
        stopSelf();
      }
    }
    // Every intent, cancel included, still goes to IntentService, so ACTION_CANCEL also reaches
    // onHandleIntent, where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
