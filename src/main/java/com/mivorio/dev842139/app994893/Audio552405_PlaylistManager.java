/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static isLoading, isSaving and isExpanding checks
 * can read it from any context. A load reads a file through a PlaylistLoader, applies an optional
 * age limit and publishes the result as the static current playlist. An expand rebuilds that
 * current playlist with tracks from string-array resources and can save it afterwards.
 * ACTION_CANCEL is handled on the main thread in onStartCommand, which flags the running loader or
 * expander to stop.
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

public class Audio552405_PlaylistManager extends IntentService
{
	/**
	 * Static and shared with callers of getCurrentPlaylist. ACTION_EXPAND reads it, so a
	 * successful load or setCurrentPlaylist must come before an expand.
	 */
	private static Playlist currentPlaylist; 
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and change the loader's
	 * state while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the last value given to setStatus. Error and not-loaded broadcasts read it at send
	 * time for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by ACTION_CANCEL and never cleared in this class, so later requests handled by the
	 * same instance report as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio552405_PlaylistManager()
	{
		super(Audio552405_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Returns the loaded playlist, or null after setting a status that explains why. A maxAge of
	 * zero or less skips the age check.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading starts, so the time spent reading the file does
				// not count toward its age.
				long systemTime = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled or failed load returns without changing the status, which stays
				// LOADING. The caller then reports it as cancelled or as not loaded.
				if (loader.isCancelled() || loader.isFailed())				
					return null;
				// A positive maxAge rejects files that are too old or dated in the future
				long fileAge = systemTime - loader.timestamp;
				// Example: with maxAge 86,400,000 (one day) and a file stamped two days ago,
				// fileAge is 172,800,000, which is greater than maxAge, so the result is STALE.
				if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				Playlist p = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified here, before onHandleIntent publishes the playlist and
				// sends its broadcast.
				AudioService.onPlaylistLoaded(p);
				return p;
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		else
			return null;
	}
	
	//
	// Action strings
	//
	
	public static String getActionPrefix()
	{
		return "com.mivorio.dev842139.app994893." + "Audio552405" + ".PlaylistManager.";
	}
	
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	//
	// Broadcasts
	//
	
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	//
	// Extras
	//
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev842139.app994893.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app994893.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app994893.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app994893.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app994893.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app994893.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app994893.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_STATUS = "com.mivorio.dev842139.app994893.PlaylistManager.extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app994893.PlaylistManager.extra.PLAYLIST_ID";
	
	static void setCurrentPlaylist(Playlist p)
	{
		Audio552405_PlaylistManager.currentPlaylist = p;
	}
	
	static Intent buildLoadIntent(Context context, String fileName)
	{
		Intent result = new Intent(Audio552405_PlaylistManager.ACTION_LOAD, null, context, Audio552405_PlaylistManager.class);
		result.putExtra(Audio552405_PlaylistManager.EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check, unlike the one-day default used when this
		// extra is missing.
		result.putExtra(Audio552405_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	private void savePlaylist(Playlist p, String fileName)
	{
		if (p == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
			return;
		}
		// SAVING is set before writing so that onDestroy leaves the loader alone and does not
		// cancel it mid-save.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(p);
		if (loader == null)
			return;
		try
		{
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSavedBroadcast(fileName);
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(fileName, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		// The preference file name and the "STATUS" key must match those in readStatus, or the
		// static status checks will not see updates.
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev842139.app994893.Audio552405.PlaylistManager", MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null)
			{
				ed.putString(key, value.name());
				// commit writes before returning, so the status is stored before the following
				// broadcast goes out.
				ed.commit();
			}
		}
	}

	private void sendErrorBroadcast(
		String fileName, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status field goes into the broadcast, so callers must call setStatus before
		// sending.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void sendPlaylistSavedBroadcast(String fileName)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return Audio552405_PlaylistManager.currentPlaylist;
	}
	
	static boolean isLoading(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as loading and also, in isSaving, as saving, because an expand may end
		// with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private static PlaylistStatus readStatus(ContextWrapper cw)
	{
		String key = "STATUS";
		PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
		PlaylistStatus result = defaultValue;
		SharedPreferences sp = cw.getSharedPreferences("com.mivorio.dev842139.app994893.Audio552405.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains(key))
			result = PlaylistStatus.valueOf(sp.getString(key, PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader in the middle of a save is not cancelled on destroy. An expander is cancelled
		// whatever the status is.
		if (status != PlaylistStatus.SAVING)
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// This runs on the main thread while onHandleIntent may be busy on the worker, so it
			// flags the running loader and expander directly.
			if (Audio552405_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued by super, but onHandleIntent has no branch for
		// ACTION_CANCEL, so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Intents without this extra get a one-day limit. buildLoadIntent passes 0 to turn
				// the limit off.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(fileName, null);
					return;
				}
				Playlist p = loadPlaylist(fileName, maxAge);
				// Cancellation is checked before the result, so a playlist that loaded just before
				// a cancel is still reported as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(fileName, null);
				}
				else if (p != null)
				{
					if (p != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);									
						// The playlist is published before the broadcast, so receivers that call
						// getCurrentPlaylist see the new one.
						currentPlaylist = p;								
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					return;
				}
				else 
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING from
					// loadPlaylist, or still LOADING if the loader was cancelled or failed.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcast);				
					return;
				}
			}
			else if (Audio552405_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				Playlist expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = Audio552405_PlaylistManager.currentPlaylist;
				String playlistId = null;
				if (p != null)
					playlistId = p.id;
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Resources are fetched only if no cancel has arrived yet.
				Resources res = cancelled ? null : getResources();
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, p.id);
					return;
				}
				else if (p != null && res != null)
				{
					expander = new Playlist.PlaylistExpander(p.id, p.title);
					if (expander != null)
					{
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descs = res.getStringArray(descResId);
						String[] types = res.getStringArray(typesResId);
						// Playback state is copied onto the expander so the rebuilt playlist keeps
						// the current track, modes and position.
						expander.currentTrack = p.currentTrack;
						expander.shuffleMode = p.shuffleMode;
						expander.repeatMode = p.repeatMode;
						expander.playbackPosition = p.playbackPosition;
						expandedPlaylist = expander.addTracks(files, titles, descs, types).build();
					}
				}
				// The expander may have been cancelled from onStartCommand while it was adding
				// tracks. In that case the built result is dropped.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}
				else if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(p);
					if (expandedPlaylist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);									
						currentPlaylist = expandedPlaylist;								
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// The save runs only after the expanded broadcast, and it may then send its
					// own saved or error broadcast.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, fileName);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			}
			else if (Audio552405_PlaylistManager.ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist
				// or no file name.
				setStatus(PlaylistStatus.SAVING);
				Playlist p = Audio552405_PlaylistManager.currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, fileName);
			}
		}
	}
}
