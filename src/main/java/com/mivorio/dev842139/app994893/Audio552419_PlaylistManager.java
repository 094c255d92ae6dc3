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

public class Audio552419_PlaylistManager extends IntentService {
  /**
   * These fields are volatile because onStartCommand and onDestroy read and change them on the
   * main thread while onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * This is static, so it is shared by every instance of the service and by setLoadedPlaylist
   * callers. It holds the loaded playlist until an expand replaces it with the expanded one.
   */
  private static Playlist loadedPlaylist;

  // Keep news of whether we finished loading and/or expanding
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  // Keep news of whether we were cancelled during loading or expanding
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcastManager;

  public Audio552419_PlaylistManager() {
    super("Audio552419_PlaylistManager");
  }
  
  static Intent createLoadIntent (Context context, String filename) {
    final Intent intent = 
        new Intent(Audio552419_PlaylistManager.ACTION_LOAD, null, context, Audio552419_PlaylistManager.class);

    // A max age of 0 means the playlist is loaded from wherever it's cached,
    // however old it is.
    intent.putExtra (Audio552419_PlaylistManager.EXTRA_FILENAME, filename);
    // Passing 0L explicitly stops onHandleIntent from falling back to DEFAULT_MAX_AGE_MILLISECS,
    // so age is never checked for intents built here.
    intent.putExtra (Audio552419_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * This returns null when the loader is cancelled or fails, when the cache is stale, or when the
   * file is missing or unreadable. The status set here tells these cases apart for the not-loaded
   * broadcast.
   */
  private Playlist loadPlaylist (String filename, long maxAgeMillis) {
    Playlist playlist = null;

    // Create a loader for the playlist.
    loader = new Playlist.PlaylistLoader ();
    if (loader != null) {
      try {
        long now = System.currentTimeMillis ();

        // Load the playlist taking into account the max age.
        loader.load(this, filename);
        if (loader.isCancelled ()) {
          // Do nothing
        }
        else if (loader.isFailed()) {
          // Do nothing
        }
        else {
          long playlistAge = now - loader.timestamp;
          // A max age of zero or less loads whatever is cached. Otherwise the cached copy must be
          // no older than the limit. For example, with a limit of 86,400,000 ms an age of
          // 90,000,000 ms is STALE. A negative age, where the timestamp is ahead of the clock,
          // also counts as STALE.
          if ((maxAgeMillis <= 0L) || ((playlistAge >= 0L) && (playlistAge <= maxAgeMillis))) {
            playlist = loader.getPlaylist(this);
            setStatus (PlaylistStatus.FRESH);
            
            // Hand the new playlist to the audio service.
            AudioService.onPlaylistLoaded (playlist);
          }
          else {
            setStatus (PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException ex) {
        setStatus (PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ex) {
        // An IOException other than FileNotFoundException is only logged. The caller learns of it
        // through ERROR_LOADING in the not-loaded broadcast.
        ex.printStackTrace ();
        setStatus (PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  static void setLoadedPlaylist (Playlist playlist) {
    loadedPlaylist = playlist;
  }

  private void savePlaylist (Playlist playlist, String filename) {

    // We can't save a playlist if there isn't one!
    // Or one without a filename!
    if ((playlist != null) && (filename != null) && !"".equals (filename)) {
      // ACTION_SAVE has already set SAVING. Setting it again here also covers saves that follow an
      // expand.
      setStatus (PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader (playlist);
      if (loader != null) {
        // Save the playlist.
        try {
          loader.save(this, filename);
          setStatus (PlaylistStatus.SAVED);
          broadcastPlaylistSaved (filename);
          // Returning here skips the ERROR_SAVING status and error broadcast below, which are
          // reached only when the arguments are unusable or the write threw.
          return;
        }
        catch (IOException ex) {
          ex.printStackTrace ();
        }
      }
      else {
        return;
      }
    }

    // If we reach here, something has gone wrong, probably with one of the input parameters.
    setStatus (PlaylistStatus.ERROR_SAVING);
    
    broadcastError (filename, null);
  }


  /**
   * Each status is also committed to shared preferences, and commit writes synchronously. This
   * lets the static isLoading, isExpanding and isSaving report progress to callers that have no
   * reference to this instance.
   */
  private void setStatus (PlaylistStatus status) {
    // Regard setting the status as synonymous with saving it.
    this.status = status;
    saveStatus (KEY_STATUS, status);
  }
  
  private void broadcastPlaylistSaved (String filename) {
    final Intent intent = new Intent ();
    intent.setAction (BROADCAST_PLAYLIST_SAVED);
    intent.addCategory (Intent.CATEGORY_DEFAULT);
    intent.putExtra (EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);    
  }
  
  private void saveStatus (String key, PlaylistStatus status) {
    final SharedPreferences preferences = getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit ();
      if (editor != null) {
        editor.putString (key, status.name ());
        editor.commit ();
      }      
    }
  }

  private void broadcastError (String filename, String playlistId) {
    final Intent intent = new Intent ();
    intent.setAction (BROADCAST_ERROR);
    intent.addCategory (Intent.CATEGORY_DEFAULT);
    // The error broadcast carries whatever status was last set, so callers must call setStatus
    // before broadcastError.
    intent.putExtra (EXTRA_STATUS, status.name ());
    if (filename != null) {
      intent.putExtra (EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  static boolean isExpanding (ContextWrapper wrapper) {
    return (readStatus (wrapper) == PlaylistStatus.EXPANDING);
  }

  private static PlaylistStatus readStatus (ContextWrapper wrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    final SharedPreferences preferences = wrapper.getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains (KEY_STATUS))) {
      String statusName = preferences.getString (KEY_STATUS, PlaylistStatus.UNKNOWN.name ());
      // valueOf throws IllegalArgumentException if the stored string is not the name of a
      // PlaylistStatus constant. The UNKNOWN default only applies when the key is absent.
      result = PlaylistStatus.valueOf (statusName);
    }
    return result;
  }

  static boolean isLoading (ContextWrapper wrapper) {    
    final PlaylistStatus status = readStatus (wrapper);
    // EXPANDING counts as loading here, and it also counts as saving in isSaving.
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSaving (ContextWrapper wrapper) {
    final PlaylistStatus status = readStatus (wrapper);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }
  
  // The preferences file holding the playlist status.
  private static final String PREFS_NAME = "com.mivorio.dev842139.app994893.Audio552419.PlaylistManager";

  static Playlist getLoadedPlaylist () {
    return loadedPlaylist;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction ();
      if (ACTION_LOAD.equals (action)) {
        // First, set the status to loading.
        setStatus (PlaylistStatus.LOADING);
        final String filename = 
            intent.getStringExtra (EXTRA_FILENAME);
        final long maxAgeMillis = 
            intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        // A load without a usable filename ends with an error broadcast rather than the not-loaded
        // broadcast.
        if ((filename == null) || "".equals (filename)) {
          setStatus (PlaylistStatus.ERROR_LOADING);
          broadcastError (filename, null);
        }
        else {
          // Load the playlist.
          final Playlist playlist = loadPlaylist (filename, maxAgeMillis);            
          // This check runs after loadPlaylist has already set FRESH and handed the playlist to
          // the audio service. A cancel that arrived meanwhile still replaces that status with
          // CANCELLED_LOADING, and no loaded broadcast is sent.
          if (cancelled || ((loader != null) && loader.isCancelled ()) || 
                           ((expander != null) && expander.isCancelled ())) {
            // We might load a bit of the playlist and then be cancelled.
            // In that event, overwrite the previous state.
            setStatus (PlaylistStatus.CANCELLED_LOADING);
            broadcastError (filename, null);
          }
          else if (playlist != null) {
            // Broadcast that the playlist has been loaded but not yet expanded.
            if (playlist != null) {
              final Intent broadcastIntent = new Intent ();
              broadcastIntent.setAction (BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
              // The static playlist is stored before the broadcast is sent, so receivers can fetch
              // it with getLoadedPlaylist as soon as they are notified.
              loadedPlaylist = playlist;
              broadcastIntent.putExtra (EXTRA_FILENAME, filename);
              broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          else {
            // Broadcast that the playlist hasn't been loaded.
            final Intent broadcastIntent = new Intent ();
            broadcastIntent.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra (EXTRA_STATUS, status.name ());
            broadcastIntent.putExtra (EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
            // Without this return, processing would continue to the end of the method.
            return;
          }
        }
      }
      else if (ACTION_EXPAND.equals (action)) {
        // First, set the status to expanding.
        setStatus (PlaylistStatus.EXPANDING);

        // The playlist to expand is taken from the static data item stored in this
        // class (which will be overwritten by the expanded playlist once expanding finishes).
        final Playlist playlistToExpand = getLoadedPlaylist ();
        // With no loaded playlist there is no id to report, so both broadcast arguments are null.
        if (playlistToExpand == null) {
          // Nothing has been loaded, so there is nothing to expand.
          setStatus (PlaylistStatus.ERROR_EXPANDING);
          broadcastError (null, null);
          return;
        }
        final String expandedPlaylistId = playlistToExpand.id;
        Playlist expandedPlaylist = null;

        // Read the parameters out of the intent.
        int filesResId =
            intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
        int titlesResId =
            intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId =
            intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId =
            intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = 
            intent.getStringExtra (EXTRA_FILENAME);
        // A missing filename is null, not an empty string, so it passes the empty check. If the
        // boolean extra is set, savePlaylist then rejects the null name and reports ERROR_SAVING.
        final boolean saveAfterExpanding =
            !"".equals (filename) &&
            intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);

        // Expand the playlist now we've got all the parameters.        
        if (cancelled) {
          // The user has cancelled even before starting to expand the playlist. 
          // (This can only be the case if a cancel occurs between the load intent and
          // this intent).
          setStatus (PlaylistStatus.CANCELLED_EXPANDING);
          // We had better know what playlist we were in the middle of expanding.
          broadcastError (null, expandedPlaylistId);
          return;
        }
        else {
          if(playlistToExpand != null) {
            final Resources resources = getResources ();                  
            if (resources != null) {
              // We can't expand anything without a resources object!
              expander = new Playlist.PlaylistExpander 
                  (playlistToExpand.id, 
                   playlistToExpand.title);
              
              if (expander != null) {
                final String[] audioSrcs = 
                    resources.getStringArray (filesResId);
                final String[] titles = 
                    resources.getStringArray (titlesResId);
                final String[] descriptions = 
                    resources.getStringArray (descriptionsResId);
                final String[] trackTypes =
                    resources.getStringArray (trackTypesResId);

                expander.artist = playlistToExpand.artist;
                expander.imageUrl = playlistToExpand.imageUrl;
                expander.album = playlistToExpand.album;
                expander.genre = playlistToExpand.genre;
                expandedPlaylist =
                    expander.addTracks 
                        (audioSrcs, titles, descriptions, trackTypes).build (); 
              }
            }
          }
        }

        // A cancel received during expand() takes precedence over any result it returned.
        if ((expander != null) && (expander.isCancelled ())) {
          setStatus (PlaylistStatus.CANCELLED_EXPANDING);
          // You might be cancelled in the middle of expanding the playlist, just because
          // expansion takes a while.
          // We had better know what playlist we were in the middle of expanding.
          broadcastError (null, expandedPlaylistId);
        }
        else {
          // If the playlist is unexpectedly null here something has gone badly wrong
          // or we've been cancelled.
          if (expandedPlaylist != null) {
            setStatus (PlaylistStatus.EXPANDED);

            // Pass the playlist to the audio service before saving.
            AudioService.onPlaylistExpanded (playlistToExpand);            

            // Broadcast that the playlist has been expanded.
            if (expandedPlaylist != null) {
              final Intent broadcastIntent = new Intent ();
              broadcastIntent.setAction (BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the loaded one before the broadcast, so a later
              // ACTION_SAVE saves the expanded version.
              loadedPlaylist = expandedPlaylist;
              broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
                        
            if (saveAfterExpanding) {
              // Save the playlist after expanding.
              savePlaylist (expandedPlaylist, filename);
            }
          }
          else {
            // The expansion didn't work.
            setStatus (PlaylistStatus.ERROR_EXPANDING);
            broadcastError (null, expandedPlaylistId);
          }
        }
      }
      else if (ACTION_SAVE.equals (action)) {
        // First, set the status to saving.
        setStatus (PlaylistStatus.SAVING);
        final Playlist playlist = getLoadedPlaylist (); 
        final String filename = intent.getStringExtra (EXTRA_FILENAME);
        savePlaylist (playlist, filename);
      }
      else if (ACTION_CANCEL.equals (action)) {
        // You don't need to do anything to cancel - the onStartCommand() method
        // has already dealt with it, and the Playlist Manager service is
        // probably now stopping.
      }
    }
  }
  
  /**
   * Cancel intents are dealt with here straight away rather than waiting for the queue of
   * requests to reach them: the cancelled flag is set, any running loader or expander is
   * cancelled and the service stops. The same intent can later be redundantly handled in
   * onHandleIntent, but it doesn't do anything there.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction ();
      // This runs on the main thread, ahead of the worker queue, so a cancel can land while a load
      // or expand is in progress on the worker thread. This service never sets cancelled back to
      // false, so every later load or expand handled by this instance is treated as cancelled.
      if (ACTION_CANCEL.equals (action)) {
        // Set the cancelled flag so loading and expanding know they have been cancelled.
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel ();
        }
        
        // The service has nothing left to do.
        stopSelf ();
      }
    }
    // Cancel intents are also queued through the superclass, and onHandleIntent ignores them
    // there.
    return super.onStartCommand (intent, flags, startId);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance (this);
  }

  @Override
  public void onDestroy() {
    // A loader that is writing while the status is SAVING is left running, so a save is not cut
    // short when the service is destroyed.
    if ((status != PlaylistStatus.SAVING) &&
        (loader != null) &&
        (loader.isRunning () || 
         loader.isPending ())) {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    
    if ((expander != null) &&
        (expander.isRunning () || 
         expander.isPending ())) {
      expander.cancel ();
    }
    super.onDestroy();
  }

  private static final String ACTION_PREFIX =
      "com.mivorio.dev842139.app994893.Audio552419.PlaylistManager.";
  public static String getActionPrefix () {
    return ACTION_PREFIX;
  }

  private static final String ACTION_LOAD =
      ACTION_PREFIX + "action.LOAD";         // Specify a local filename in EXTRA_FILENAME

  private static final String ACTION_EXPAND =
      ACTION_PREFIX + "action.EXPAND";       // Specify a set of resource IDs in EXTRA_xxx_RES_IDs
                                             // And optionally a filename in EXTRA_FILENAME, 
                                             // with EXTRA_SAVE_AFTER_EXPANDING set if you want the
                                             // expanded playlist to be saved to that filename.
  
  private static final String ACTION_SAVE =
      ACTION_PREFIX + "action.SAVE";         // Specify a local filename in EXTRA_FILENAME
  
  private static final String ACTION_CANCEL = 
      ACTION_PREFIX + "action.CANCEL";       // Nothing required.

  private static final String EXTRA_PREFIX = 
      "com.mivorio.dev842139.app994893.PlaylistManager.extra.";

  private static final String EXTRA_FILES_RES_ID =
      EXTRA_PREFIX + "FILES_RES_ID";
  
  private static final String EXTRA_TITLES_RES_ID =
      EXTRA_PREFIX + "TITLES_RES_ID";
  
  private static final String EXTRA_DESCRIPTIONS_RES_ID = 
      EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  
  private static final String EXTRA_FILENAME =
      EXTRA_PREFIX + "FILENAME";

  private static final String EXTRA_MAX_AGE_MILLISECS =
      EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  
  private static final String EXTRA_SAVE_AFTER_EXPANDING = 
      EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  private static final String BROADCAST_PREFIX = 
      ACTION_PREFIX + "broadcast.";

  public static final String BROADCAST_PLAYLIST_LOADED =
      BROADCAST_PREFIX + "PLAYLIST_LOADED";
  
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
      BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  
  public static final String BROADCAST_PLAYLIST_EXPANDED =
      BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

  public static final String BROADCAST_PLAYLIST_SAVED =
      BROADCAST_PREFIX + "PLAYLIST_SAVED";
      
  public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

  public static final String EXTRA_STATUS = 
      EXTRA_PREFIX + "STATUS";
  
  public static final String EXTRA_PLAYLIST_ID =
      EXTRA_PREFIX + "PLAYLIST_ID";
  
  // The key for storing data in the preferences file used by this service.
  private static final String KEY_STATUS =
      "STATUS";
  
  // Default to only fetching the playlist if it's older than 24 hours.
  private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
}
