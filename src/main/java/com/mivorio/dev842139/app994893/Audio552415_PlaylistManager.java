/*
 * Runs playlist jobs (load from a file, save to a file, expand the current playlist with tracks
 * from string array resources) one at a time on the IntentService worker thread, and keeps the
 * latest playlist in a static field. onHandleIntent dispatches on the intent action, and each step
 * records a PlaylistStatus through setStatus, both in a volatile field and in shared preferences.
 * Results and errors go out as local broadcasts. The static isLoading, isSaving and isExpanding
 * helpers read the stored status, so other components can poll it without binding. A cancel
 * reaches a running job through onStartCommand, which flags the live loader or expander while the
 * worker thread is still busy.
 */
package com.mivorio.dev842139.app994893;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service to load, save and expand the playlist of tracks (Playlist object).
 * 
 * To share data with the Activity(s), it sends broadcasts and also uses shared
 * preferences.
 * 
 * It also keeps the current Playlist.
 */
public class Audio552415_PlaylistManager extends IntentService {

	// Used as the action prefix and as the shared preferences file name
	private static final String MY_PKG_CLASS_NAME = "com.mivorio.dev842139.app994893.Audio552415.PlaylistManager";

	// Action prefix
	private static final String ACTION_PREFIX = MY_PKG_CLASS_NAME + ".";

	// Intent-based actions
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String EXTRA_FILENAME = "com.mivorio.dev842139.app994893.PlaylistManager.extra.FILENAME";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; a LOAD intent that has no max-age extra gets
	 * this limit.
	 */
	public static final int MAX_PLAYLIST_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app994893.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Each of these four extras names a string array resource read during EXPAND; a missing extra
	 * reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app994893.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app994893.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app994893.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app994893.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Checked only after a successful expand; it also needs a filename extra for the save to
	 * succeed.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app994893.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Error and not-loaded broadcasts carry the status enum name under this key, so receivers can
	 * tell the cause apart.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev842139.app994893.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app994893.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Replaced by every load and every save; it is volatile so that onStartCommand and onDestroy,
	 * running on the main thread, see the object the worker is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	// Preferences
	private static final String PREF_STATUS = "STATUS";

	// Broadcasts

	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Mirrors the value written to shared preferences; broadcastError and
	 * broadcastPlaylistNotLoaded send this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Static, so it is shared by every instance of the service and by callers of
	 * getCurrentPlaylist; the loaded and expanded broadcasts replace it, and so does
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a playlist saved at any time is
	 * accepted.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio552415_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when it is loaded, not cancelled, not failed and within age; the
	 * playlist is handed to AudioService only in that case. The time is taken before loading so
	 * that load time doesn't add to the age. Example: with a max of 86,400,000 and a timestamp two
	 * days old, the age is 172,800,000, so the status is STALE and null is returned; a timestamp
	 * in the future gives a negative age and is also stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();

		Playlist p = null;

		if (loader != null) {
			try {
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled or failed loader sets no status here, so the status stays LOADING
				// until the caller reports it.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;

					// A playlist older than the allowed age is not used
					if (maxAgeMillisecs > 0
							&& (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/** The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Local variables
		String filename, playlistId;

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The int default is widened to long; buildLoadIntent always passes 0L, which
				// disables the age check.
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);

				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked after the load and wins even when a playlist was
					// read; any expander kept from an earlier EXPAND in this instance is also
					// checked.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						// Notify the UI that the playlist was successfully
						// loaded.
						if (p != null) {
							broadcastPlaylistLoaded(p, filename);
						}
					} else {
						// Covers STALE, NOT_FOUND, ERROR_LOADING and a failed loader, whose status
						// is still LOADING; receivers read the cause from EXTRA_STATUS.
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					// A null or empty filename ends the load before any file access.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; savePlaylist reports ERROR_SAVING when it is
				// null or the filename is missing.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist expandedPlaylist = null;

				setStatus(PlaylistStatus.EXPANDING);

				// Get the playlist we're expanding (the current one)
				Playlist baseplaylist = currentPlaylist;

				// Expanding needs a current playlist, normally set by an earlier successful LOAD
				// or EXPAND.
				if (baseplaylist != null) {
					// Cache its ID
					playlistId = baseplaylist.id;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					// Checks a cancel that arrived before expansion starts, so no resources are
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseplaylist.id);
						return;
					} else if (baseplaylist != null) {
						// Expand the tracks
						Resources res = getResources();

						if (res != null) {
							// Expand in the original version - the new
							// playlist will be passed to broadcast to the
							// listener.
							playlistExpander = new Playlist.PlaylistExpander(
									baseplaylist.id,
									baseplaylist.name);
							if (playlistExpander != null) {
								String[] fileNames = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);

								playlistExpander.title = baseplaylist.title;
								playlistExpander.description = baseplaylist.description;
								playlistExpander.subtitle = baseplaylist.subtitle;
								playlistExpander.imageUrl = baseplaylist.imageUrl;
								expandedPlaylist = playlistExpander.addTracks(fileNames,
										titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancel during expanding wins over any expanded playlist;
					// otherwise the result is announced, or an error if there is none.
					if (playlistExpander != null && playlistExpander
									.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Notify the service that the original version of the
						// playlist is available.
						AudioService.onPlaylistExpanded(baseplaylist);

						if (expandedPlaylist != null) {
							// Notify the listener(s) that the new version of
							// the playlist is available.
							broadcastPlaylistExpanded(expandedPlaylist);
						}

						filename = intent.getStringExtra(EXTRA_FILENAME);

						// "".equals(null) is false, so a missing filename passes this test and
						// savePlaylist then reports ERROR_SAVING.
						if (!"".equals(filename)
								&& intent.getBooleanExtra(
										EXTRA_SAVE_AFTER_EXPANDING, false)) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Wraps the playlist in a new loader to write it. On success it sets SAVED, broadcasts and
	 * returns early. A null playlist, a null or empty filename, or an IOException all fall through
	 * to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Writes the field first, then the preference, so broadcasts sent after this call carry the
	 * new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously on the worker thread, so readStatus in another component sees
	 * the value as soon as setStatus returns; the enum name is stored so that valueOf can read it
	 * back.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(MY_PKG_CLASS_NAME,
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when known; load errors pass a filename and expand
	 * errors pass an id.
	 */
	private void broadcastError(String filename, String playlistId) {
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

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Making the expanded playlist current means a later SAVE or EXPAND works on it rather than on
	 * the base.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading, and isSaving also counts EXPANDING; the preference outlives the
	 * service, so these return the last recorded status even after the service stops.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when the key was never written; valueOf throws IllegalArgumentException if
	 * the stored text is not an enum name.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(MY_PKG_CLASS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	public Audio552415_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio552415_PlaylistManager");
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the running job at
	 * once instead of waiting behind it. The cancelled flag stays set for the rest of this
	 * instance's life. The cancel intent is still passed to super, so it is queued and later
	 * ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set before any broadcast; onCreate runs before any intent is delivered.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish so the file write is not cut off; the expander
		// is cancelled whenever it is pending or running.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}
}
