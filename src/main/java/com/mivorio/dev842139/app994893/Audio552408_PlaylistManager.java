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
 * This service loads, expands and saves playlists in the background, allowing it to be done
 * asynchronously from the main activity thread.
 */
public class Audio552408_PlaylistManager extends IntentService {
	
	/**
	 * Actions and broadcasts share this prefix, which getActionPrefix exposes so a client can
	 * match every broadcast this service sends.
	 */
	private static final String ACTION_BASE = "com.mivorio.dev842139.app994893.Audio552408.PlaylistManager.";
	/**
	 * Extras use a different prefix from actions, so extra keys must be built from EXTRA_BASE and
	 * not ACTION_BASE.
	 */
	private static final String EXTRA_BASE = "com.mivorio.dev842139.app994893.PlaylistManager.";
	public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	public static final String PLAYLIST_LOADED_BROADCAST = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR_BROADCAST = ACTION_BASE + "broadcast.ERROR";
	
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
	public static final long DEFAULT_MAX_AGE = DateUtils.DAY_IN_MILLIS;

	/**
	 * Static so the loaded or expanded playlist outlives each service instance and is reachable
	 * from the static accessors.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Kept as fields so a cancel arriving on the main thread can reach whichever loader or
	 * expander the worker is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager; 
	
	public Audio552408_PlaylistManager()
	{
		super("Audio552408_PlaylistManager");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// If a request to cancel has been received, then we make a note of
			// this in "cancelled". This will be used to indicate that the service should
			// shut down and that the playlist should not be loaded.
			String action = intent.getAction();
			// Cancel is handled here, before queuing, because onHandleIntent runs requests one at
			// a time and would only reach the cancel after the running job had finished.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				this.stopSelf();
			}
		}
		// Every intent, cancel included, is still queued so the base class keeps its start
		// bookkeeping.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate()
	{
		// The intent service provides a worker thread which we use to load the playlist. We
		// initialize the broadcast manager so that we can broadcast intents back from that
		// thread.
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Ensure that any load request currently running has been told to stop; a save is left to finish
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			// If the service has been asked to load a playlist, we do that here, then post an intent to say
			// that it has been loaded (or post an intent to say that it hasn't been/couldn't be loaded
			// if it couldn't be loaded rather than it loading).
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				// Prepare for loading the playlist: determine the filename/url, set maximum file age.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A value of 0 or less turns off the age check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

				// Without a valid filename there is nothing to load
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
				
				// If loading has been cancelled, we abort now
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// We've finished loading now, so we can inform the calling activity as to the result.
				if (newPlaylist != null)
				{
					// We loaded the playlist successfully, so send a positive broadcast message
					if (newPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is only replaced on success, so a failed load keeps
						// the previous one.
						Audio552408_PlaylistManager.setCurrentPlaylist(newPlaylist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// We couldn't load the playlist, so send a negative broadcast message
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so
					// receivers can tell why nothing was loaded.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Get the playlist resources and the filename to save the expanded playlist to.
				Playlist p = Audio552408_PlaylistManager.getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				String playlistId = null;
				boolean saveAfterExpanding = false;
				String saveFilename = "";
				if (p != null)
				{
					playlistId = p.id;
					// A missing resource id defaults to 0, which getStringArray rejects with an
					// exception.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// Determine if the playlist should be saved after the expansion completes
					// and it should be saved (over filename) if so
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
					{
						saveAfterExpanding = true;
						saveFilename = filename;
					}

					// If we have a valid playlist, then set the new values to the loaded playlist. If any
					// of this fails, null will be stored in expandedPlaylist and this will indicate failure.
					// Whilst we build the new playlist, we put a wrapper around the building process so
					// that we can cancel it.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					}
					else if (p != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// A fresh expander replaces the field so a later cancel reaches this
							// expansion.
							expander = new Playlist.PlaylistExpander(p.id, p.baseUrl);
							if (expander != null)
							{
								String[] tracks = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								expander.key = p.name;
								expander.description = p.description;
								expander.author = p.author;
								expander.imageUrl = p.imageUrl;
								
								// Expansion copies the metadata set above onto the new playlist; a
								// null result means failure.
								expandedPlaylist = expander.addTracks(tracks, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				else
				{
				    
					// We couldn't expand the playlist, so set the state to indicate an error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Without a current playlist there is nothing to expand, so this reports an
					// error with no id.
					broadcastError(null, null);
					return;
				}
				
				// If the expansion has been cancelled, we abort now
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				// We've finished expanding now, so we can inform the calling activity as to the result.
				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					// Pass the playlist on to AudioService
					AudioService.onPlaylistExpanded(p);
					
					
					// We expanded the playlist successfully, so send a positive broadcast message,
					// informing the calling intent as to the playlist that has been expanded.
					if (expandedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the shared one before receivers hear
						// about it, so they read the expanded version.
						Audio552408_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// If we are to save the playlist, do so at this point
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, saveFilename);
				}
				else
				{
					// We couldn't expand the playlist, so send a negative broadcast message
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Get the filename to save to and use it to save the current playlist
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no playlist is loaded, savePlaylist reports ERROR_SAVING.
				savePlaylist(Audio552408_PlaylistManager.getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// The cancel intent has already been processed in onStartCommand,
				// so there is nothing left to do here.
			}
		}
	}

	/**
	 * Load the currently specified playlist.
	 * @return The playlist that has been loaded, or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so a slow load does not add to the file's
				// measured age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// Determine if the file is too old. This is done by checking its age: if the
					// age is in the future, or older than maxAgeMillis, the file is treated as stale.
					long ageMilliSecs = now - loader.timestamp;
					// Example: with a 24 h limit, a file modified 25 h ago is stale, and a
					// timestamp in the future is stale too.
					if (maxAgeMillis > 0 && (ageMilliSecs < 0L || ageMilliSecs > maxAgeMillis))
					{
						// A stale file is not read, so loading returns null with status STALE.
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					// At this point we should have data to load and process (ie. thread not cancelled)
					// and we can use this to parse the file.
					loadedPlaylist = loader.getPlaylist(this);
					// FRESH is set even if read returns null; the caller then sends the not-loaded
					// broadcast carrying FRESH.
					setStatus(PlaylistStatus.FRESH);
					
					// Pass the loaded playlist on to AudioService
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
			} 
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}

	/**
	 * Save the playlist to the specified filename
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// An empty or null filename, or no playlist, falls through to the error path below.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, which lets onDestroy see an active save and skip
			// cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		
		// If we are here, the save has failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Create an intent asking the service to load the given playlist file, whatever its age
	 */
	static Intent newLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio552408_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so the file loads whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Get the action allowing a client to register a broadcast receiver
	 */
	public static String getActionPrefix()
	{
		return ACTION_BASE;
	}

	/**
	 * Determine if the playlist is currently expanding
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Get the current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Determine if the playlist is currently loading
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading and also as saving, since an expansion can end with a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determine if the playlist is currently saving
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Set the current playlist to the specified playlist
	 */
	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}

	/**
	 * Set the current status of the service
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Status is also stored in shared preferences so the static checks can read it without a
		// service instance.
		saveStatus("STATUS", status);
	}

	/**
	 * Read the current status of the service
	 */
	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		SharedPreferences prefs = null;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		prefs = context.getSharedPreferences("com.mivorio.dev842139.app994893.Audio552408.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws if the stored name is not a current constant of PlaylistStatus.
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * Post a "saved" broadcast message
	 */
	private void broadcastSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Post an "error" broadcast message
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// status is the field set just before each call, which tells receivers which step failed.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Save a key/value pair representing the status of the playlist manager
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev842139.app994893.Audio552408.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus on another thread sees the new
				// value at once.
				editor.commit();
			}
		}
	}

}
