/*
 * Shows one playlist of audio tracks with play, pause, previous, next and seek controls, shuffle
 * and repeat toggles, and a per-track context menu for setting sounds, sharing, track info and
 * cache downloads. The activity binds to AudioService for playback and to AudioCacheService for
 * cached files in onStart, and drops both in onStop. While bound, it listens to local broadcasts
 * from those services and from Audio552397_PlaylistManager. The Playlist object is shared with the
 * service whenever the service's playlist matches this one, so index and order changes made on
 * either side show up in both. Shuffle and repeat modes are kept in SharedPreferences and
 * reapplied to every playlist that is loaded or built. The track-info feature uses dialog id 3
 * (progress) while a background task fetches metadata and dialog id 2 to show it.
 */
package com.mivorio.dev842139.app994893;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff.Mode;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev842139.app994893.Playlist.AdvanceReason;
import com.mivorio.dev842139.app994893.Playlist.ExpandMode;
import com.mivorio.dev842139.app994893.Playlist.RepeatMode;
import com.mivorio.dev842139.app994893.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the control buttons and as track-click and context-menu listener
 * for PlaylistAdapter rows, so taps on controls and on list rows all arrive back in this activity.
 */
public class Audio552397 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	/**
	 * Registered in onStart for the cache service's error broadcast and unregistered in onStop, so
	 * messages arrive only while the activity is started; a null or empty message shows nothing.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A failed delete or download tells why.
			String msg = intent.getStringExtra("com.mivorio.dev842139.app994893.extra.ERROR_MESSAGE");
			if ((msg != null) && (msg.length() > 0))
				Toast.makeText(Audio552397.this, msg, Toast.LENGTH_LONG).show();
		}
	} //End of AudioCacheServiceReceiver

	/**
	 * Registered in onStart and unregistered in onStop; it turns playback broadcasts (state,
	 * position, now-playing text, error) into updates of the title, time views, seek bar,
	 * play/pause buttons and list rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is dropped unless the service's playlist matches this activity's, so
			// playback started from another playlist does not move these controls or rewrite this
			// title.
			if (!isPlayingThisPlaylist())
				return;

	        if ("com.mivorio.dev842139.app994893.broadcast.STATE_CHANGED".equals(action)) {
		        String stateText = intent.getStringExtra("com.mivorio.dev842139.app994893.extra.STATE");
		        intent.getIntExtra("com.mivorio.dev842139.app994893.extra.PLAYER_TYPE", 0);
		        // Enum.valueOf throws IllegalArgumentException when the extra names no
		        // PlaybackState constant and NullPointerException when the extra is missing, so
		        // the sender must always include a valid state name.
		        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
		        switch (state) {
		        // A new track is starting: show its title from the service, show the pause button,
		        // end the paused-state blinking and reset the time display and seek bar to zero.
		        case Preparing:
		        	if (audioService != null)
		        		setTrackTitle(audioService.getTitle());
		        	updatePlayPauseButtons(true);
	        		stopTimeBlinking();
		        	if (seekBar != null)
		        		seekBar.setProgress(0);
		        	setCurrentTime("0:00");
		        	break;
		        // The seek bar is looked up again because onStop clears the field; the title is
		        // blanked only when it shows something other than the no-track string, so that
		        // string is left in place.
		        case Stopped:
		        	if (seekBar == null)
		        		seekBar = findViewById(R.id.seekbar);
		        	if (seekBar != null)
		        		seekBar.setProgress(0);
		        	setCurrentTime("0:00");
		        	updatePlayPauseButtons(false);
	        		stopTimeBlinking();
		        	if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
		                setTrackTitle("");
		        	}
		            break;
		        // refreshPlaybackUi rereads duration, position and title from the service and
		        // reschedules the one-second progress updater, which stops rescheduling itself
		        // once playback halts.
		        case Playing:
		        	refreshPlaybackUi();
		        	updatePlayPauseButtons(true);
	        		stopTimeBlinking();
		            break;
		        // A paused player makes the current time blink; the Preparing, Stopped and Playing
		        // branches above call stopTimeBlinking, which makes the time visible again.
		        case Paused:
		        	updatePlayPauseButtons(false);
		        	if (timeBlinker != null)
		        		timeBlinker.start();
		            break;
		        }
		        // Every state change ends with a full redraw of the list, since rows can show
		        // playback state for the current track.
		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null)
			        adapter.notifyDataSetChanged();
	        } else if ("com.mivorio.dev842139.app994893.broadcast.POSITION_CHANGED".equals(action)) {
	        	// The position extra is in the same units as the seek bar's max, which
	        	// refreshPlaybackUi sets from the service's duration; a missing extra reads as 0.
	        	if (seekBar != null) {
		        	int pos = intent.getIntExtra("com.mivorio.dev842139.app994893.extra.SEEK_POSITION", 0);
		        	seekBar.setProgress(pos);
		        	setCurrentTime(TimeFormat.format(pos));
	        	}
	        } else if ("com.mivorio.dev842139.app994893.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            String nowPlaying = intent.getStringExtra("com.mivorio.dev842139.app994893.extra.NOW_PLAYING_TEXT");
	            // A missing or empty text falls back to the no-track string; a non-empty text is
	            // replaced by an empty title when the service is stopped and the title already
	            // shows something other than no-track.
	            if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
	                nowPlaying = getString(R.string.no_track);
	            } else {
	            	if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
	            		if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
	            			nowPlaying = "";
	            	}
	            }
	            setTrackTitle(nowPlaying);
	        } else if ("com.mivorio.dev842139.app994893.broadcast.ERROR".equals(action)) {
	        	// An error message replaces the title text; a broadcast without the message extra
	        	// leaves the title as it is.
	        	String msg = intent.getStringExtra("com.mivorio.dev842139.app994893.extra.ERROR_MESSAGE");
	        	if (msg != null)
	        		setTrackTitle(msg);
	        }
		}
	} //End of AudioServiceReceiver

    private static boolean enabled = true;
    /**
     * Static and shared by every instance; isParentReachable asks it whether the activity uses the
     * material theme.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    private int toolbarColor;
	/**
	 * The last text passed to setTrackTitle, kept even while the title view is missing; it is
	 * saved across recreation and compared with the no-track string by several checks.
	 */
	private String statusText;
	/**
	 * Set when the playback service connects and cleared in onDestroy; playback actions that need
	 * the service do nothing while it is null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * True between the cache service connecting and onStop or a disconnect; onStart binds again
	 * only while this is false.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Created each time the cache service connects and cancelled in onStop, so a sync never
	 * outlives the binding it reads from.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * The fields below hold the text for track-info dialog 2; showTrackInfo or the asset-failure
	 * path fills them, onPrepareDialog reads them, and onSaveInstanceState keeps them across
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while progress dialog 3 is up; non-null means a fetch
	 * is pending, and it is saved as a parcelable so the fetch restarts after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * A URI whose live stream skips the HTML metadata fetch when it matches; volatile, so a value
	 * written on any thread is seen by the thread that reads it.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that goes through the playlist manager;
	 * the playlist is then loaded from and saved to the JSON file, and the refresh menu item is
	 * offered.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track starts once the service connects or the list refreshes; both
	 * places clear it after use.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
	 * starts the spinner then. It is saved across recreation.
	 */
	private boolean refreshAnimating;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be on screen; the dialog's OK button and cancel clear it,
	 * and onSaveInstanceState stores it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistStatus trackWatcher;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not read yet; onCreate fills it from ThemeResolver, and the share actions turn it
	 * into a name when there is no track text.
	 */
	int defaultAccent = -1;
	/**
	 * These two hold the sound request across the permission steps so the result callbacks can
	 * finish it; -1 means nothing pending, and codes 1, 2 and 3 mean ringtone, notification and
	 * alarm.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is created lazily and reused by showToast, so a new message replaces the text of
	 * the one on screen.
	 */
	private Toast toast = null;
	/**
	 * applyColorTheme, called at the end of onCreate, replaces both colors before the shuffle and
	 * repeat indicators are tinted with them.
	 */
	private int accentColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * bindRequested stops onStart from binding twice before the connection callback sets
	 * serviceBound; onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate the ringtone, notification, alarm and share entries in the context menu and
	 * their handlers.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	/**
	 * The visibility the next blink tick gives the current time view; each tick applies it and
	 * flips it.
	 */
	private boolean timeVisible = false;
    private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is played once,
	 * then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
     * Monitors service connection
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name,
			IBinder binder) {
			// The binder's serviceRef yields the service; audioService may still be null here,
			// which is why each step below checks it first.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			// UI is refreshed before the playlist is handed over, so a service already playing
			// this list shows its position at once.
			refreshPlaybackUi();
			if ((audioService != null) && isPlayingThisPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
	        		if (timeBlinker != null)
	        			timeBlinker.start();
				}
			}
			
	        // An empty service gets this activity's playlist without autoplay. A service already
	        // holding a matching playlist is adopted instead, so activity, adapter and service
	        // share one Playlist object and the list shows the service's current track and order.
	        if ((playlist != null) && (audioService != null)) {
	        	Playlist servicePlaylist = audioService.getPlaylist();
	        	if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
	        		audioService.setPlaylist(playlist);
	        		audioService.startPosition = 0;
	        		audioService.setAutoPlay(false);
	        	} else {
	        		// See if they're the same
	        		if (playlist.matches(servicePlaylist)) {
	        			playlist = servicePlaylist;
	        			audioService.startPosition = 0;
	        			audioService.setAutoPlay(false);
	        			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	        			if (adapter != null)
	        				adapter.setPlaylist(servicePlaylist);
	        		}
	        	}
	        	// A track named by the launching intent takes precedence over autoPlayPending;
	        	// both are cleared after use so a later reconnect does not start playback again.
	        	if (autoPlayTrack >= 0) {
	        		playTrack(autoPlayTrack);
	        		autoPlayTrack = -1;
	        		autoPlayPending = false;
	        	} else if (autoPlayPending) {
        			playTrack(0);
        			autoPlayPending = false;
	        	}
	        }
            // The indicators are redrawn after connecting because getShuffleMode and getRepeatMode
            // fall back to the service's modes when no preference can be read.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
		}
	
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
     * Monitors service connection
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name,
			IBinder binder) {
			// The cache service is told which cache file to use and handed the per-activity file
			// name before the sync task starts, so the task reads the state those calls leave
			// behind.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio552397_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio552397.this;
			cacheTask.execute();
		}
	
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// trackWatcher is dropped with the binding, and cacheBound false lets the next onStart
			// bind again.
			cacheBound = false;
			trackWatcher = null;
		}
	};

	/**
     * Toggles the visibility of the current time view
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the time view's visibility; the start and stop calls are in
			// stopTimeBlinking() and the pause handlers.
			if (currentTimeView != null) {
				// The tick applies the pending visibility and then flips it, so two ticks hide and
				// show the time once.
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays and moves the seek bar and time text; it
	 * stops rescheduling as soon as isPlaying() is false, and refreshPlaybackUi schedules it
	 * again.
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
    		// A null service ends the polling loop, since the runnable posts itself again only
    		// further down.
    		if (audioService == null)
    			return;
            if (seekBar != null) {
	    		int pos = audioService.getPosition();
		        if (pos != -1) {
		            seekBar.setProgress(pos);
		            setCurrentTime(TimeFormat.format(pos));
		        } else {
		            seekBar.setProgress(pos);
		            setCurrentTime("0:00");
		        }
		        // postDelayed on the seek bar ties the next tick to that view; onStop clears the
		        // field, which stops the updater from rescheduling through it.
		        if (audioService.isPlaying())
		            seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    
    /**
     * Builds share text for one track: the title with artist, album and year in parentheses where
     * present, followed by the URI for web items; a track without a title uses its URI alone. The
     * result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
		String msg = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				
				// Worked example: title "Song", artist "A", no album, year "1999" gives "Song ("
				// then "A", skips the album, adds ", 1999" and closes with ")" for "Song (A,
				// 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum) {
							title = title + ", " + album;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasAlbum) {
						title = title + album;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}
					title = title + ")";
				}
				msg = title;
				// Only web URIs are appended, so asset or local file paths stay out of the shared
				// text.
				if (item.hasWebUri()) {
					if (msg.length() > 0)
						msg = msg + " ";
					msg = msg + item.uri;
 				}
			} else {
				// With no title the bare URI is used, and with neither the empty string goes into
				// listening_to.
				if ((item.uri != null) && (item.uri.length() > 0)) {
					msg = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, msg);		
    }
    
    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
    	boolean canWrite = true;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    		canWrite = Settings.System.canWrite(this);
		return canWrite;
    }
    
    /**
     * Second permission step for setting a sound: WRITE_EXTERNAL_STORAGE. With the grant already
     * held it calls setAsSound at once; otherwise it records the request and asks, and
     * onRequestPermissionsResult finishes the job with the stored track index.
     */
    private void requestMediaSound(final int requestCode, int trackIndex) {
    	this.pendingRequestCode = requestCode;
    	this.pendingTrackIndex = trackIndex;
	    boolean hasStoragePermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
	    		== PackageManager.PERMISSION_GRANTED);
        // The rationale dialog appears only when the platform says an explanation should be shown,
        // typically after an earlier denial; otherwise the system prompt comes up directly.
        if (!hasStoragePermission) {
            String msg = getString(R.string.file_save_permission_request);
	    	if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	    	       Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	    		showConfirmDialog(msg, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    switch (which) {
	                    case DialogInterface.BUTTON_NEGATIVE:
	                    	pendingRequestCode = -1;
	                    	pendingTrackIndex = -1;
	                        break;
	                    case DialogInterface.BUTTON_POSITIVE:
	            	        // The stored request code is reused as the permission request code, so
	            	        // onRequestPermissionsResult can map 1, 2 or 3 back to the sound type.
	            	        ActivityCompat.requestPermissions(Audio552397.this,
	        	                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
	        	                Audio552397.this.pendingRequestCode);
	                        break;
	                    default:
	                    	pendingRequestCode = -1;
	                    	pendingTrackIndex = -1;
	                        break;
	                    }
	                }
	        	}, new DialogInterface.OnCancelListener() {
	        		public void onCancel(DialogInterface dialog) {
	            		Audio552397.this.pendingTrackIndex = -1;
            			Audio552397.this.pendingRequestCode = -1;
	        		}
	        	});
	    	} else {
    	        ActivityCompat.requestPermissions(this,
	                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
	    	}
        } else {
        	// Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets
        	// nothing but still clears the pending state below.
        	switch (requestCode) {
        	case 1:
    			setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        		break;
        	case 2:
    			setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        		break;
        	case 3:
    			setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
        		break;
        	}
        	// Clearing here ends the request so a later permission or settings result does not set
        	// the sound again.
        	pendingTrackIndex = -1;
        	pendingRequestCode = -1;
        }
    }
    
	/**
	 * Completion path of a track-info fetch: it receives the item and the metadata the task found
	 * and shows dialog 2 in place of progress dialog 3. The dialog work is posted to the handler,
	 * so it runs on the thread that created the activity whichever thread calls this.
	 */
	void showTrackInfo(AudioItem item, final StreamMetadata metadata) {
    	// The pending request is cleared at once, so cancelling dialog 3 from now on finds no task
    	// to cancel.
    	trackInfoTask = null;
    	pendingTrackInfoItem = null;
    	if (handler != null) {
			handler.post(new Runnable() {
			    @Override
			    public void run() {
		    		// removeDialog drops the progress dialog so it is rebuilt fresh for the next
		    		// request.
		    		removeDialog(3);
		    		// Metadata other than the empty marker puts the stream title under the item
		    		// title after a blank line and builds the status block; anything else shows
		    		// the plain title and no status section.
		    		if ((metadata != null) && (metadata != StreamMetadata.empty())) {
						String lineSeparator = System.getProperty("line.separator");
	                    if (metadata.getStreamTitle().length() > 0)
	                    	trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
	                    else
	                    	trackInfoTitle = item.title;
	                    String shoutcast = "";
	                    // A nonzero online value shows the online string; listeners, peaks,
	                    // maximum and bitrate follow, one per line and separated by the platform
	                    // line separator.
	                    shoutcast += (((metadata.online != 0) ? getString(R.string.metadata_status_online) :
	                        getString(R.string.metadata_status_offline)) + lineSeparator);
	                    shoutcast += (getString(R.string.metadata_current_listeners,
	                        metadata.currentListeners, metadata.uniqueListeners) + lineSeparator);
	                    shoutcast += (getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator);
	                    shoutcast += (getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator);
	                    shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
	                    trackInfoShoutcast = shoutcast;
		    		} else {
	                    trackInfoTitle = item.title;
	                    trackInfoShoutcast = "";
		    		}
                    // Artist, album and year are blanked on this path, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scroll position resets so new content opens at the top, and showingTrackInfo
                    // lets onPrepareDialog fill the view before it appears.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadHtml(item.uri);
			    }
			});
    	}
    }
    
    /**
     * SHUFFLE changes only the tint to the accent color and keeps the drawable already set;
     * SEQUENTIAL and any other mode reset the shuffle drawable and use the inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton indicator = findViewById(R.id.indicator_shuffle);
    	if (indicator != null) {
        	switch (mode) {
        	case SEQUENTIAL:
        		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        		indicator.setColorFilter(inactiveColor, Mode.SRC_IN);
        		break;
        	case SHUFFLE:
        		indicator.setColorFilter(accentColor, Mode.SRC_IN);
        		break;
        	default:
        		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        		indicator.setColorFilter(inactiveColor, Mode.SRC_IN);
        		break;
    		}
    	}
    }
    
    private void setShuffleMode(ShuffleMode newMode, String msg) {
    	// Update embedded playlist
    	if (playlist != null) {
        	// The activity's playlist is reshuffled each time SHUFFLE is chosen, even when it was
        	// already shuffling.
        	playlist.shuffleMode = newMode;
    		if (newMode == ShuffleMode.SHUFFLE)
    			playlist.shuffle();
    	}
    	
    	// Update linked playlist in service
    	Playlist linked = null;
    	if (audioService != null)
        	linked = audioService.getPlaylist();
    	if (linked != null) {
        	linked.shuffleMode = newMode;
    		if (newMode == ShuffleMode.SHUFFLE) {
    			// The service's playlist is not shuffled a second time when sameAs reports it as
    			// the activity's playlist, which was shuffled just above.
    			if ((playlist == null) || !linked.sameAs(playlist))
    				linked.shuffle();
     	    }
    	}

    	// Update UI
    	updateShuffleIndicator(newMode);

    	// Persist it
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString("PLAYLIST_MODE", newMode.name());
        		// commit writes synchronously, so the mode is stored before the toast shows;
        		// loadShuffleMode reads the same PLAYLIST_MODE key.
        		editor.commit();
        	}
    	}
		if ((msg != null) && (msg.length() > 0))
			showToast(msg);
    }
    
    /**
     * OFF and unknown modes use the repeat icon with the inactive tint; ONE_TRACK switches to the
     * repeat-one icon and ALL_TRACKS to the repeat icon, both with the accent tint.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
		ImageView indicator = findViewById(R.id.indicator_repeat);
		if (indicator != null) {
        	switch (mode) {
        	case OFF:
        		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        		indicator.setColorFilter(inactiveColor, Mode.SRC_IN);
        		break;
        	case ONE_TRACK:
        		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        		indicator.setColorFilter(accentColor, Mode.SRC_IN);
        		break;
        	case ALL_TRACKS:
        		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        		indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        		indicator.setColorFilter(accentColor, Mode.SRC_IN);
        		break;
        	default:
        		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        		indicator.setColorFilter(inactiveColor, Mode.SRC_IN);
        		break;
    		}
    	}
    }
    
    /**
     * The service is updated through setRepeatMode rather than a field, then the activity's
     * playlist, the indicator and the REPEAT_MODE preference follow, and a non-empty message shows
     * as a toast.
     */
    private void setRepeatMode(RepeatMode newMode, String msg) {
    	// Update linked playlist in service
    	if (audioService != null)
    		audioService.setRepeatMode(newMode);

    	// Update embedded playlist
    	if (playlist != null)
        	playlist.repeatMode = newMode;

    	// Update UI
    	updateRepeatIndicator(newMode);

    	// Persist it
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString("REPEAT_MODE", newMode.name());
        		editor.commit();
        	}
    	}
		if ((msg != null) && (msg.length() > 0))
			showToast(msg);
    }

    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; back or an
        // outside tap goes to the separate cancel listener.
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    
    private void updatePlayPauseButtons(boolean isPlaying) {
    	// Exactly one of the two buttons is visible; pause shows only when the state says playing
    	// and the service holds this playlist.
    	boolean showPause = (isPlaying && isPlayingThisPlaylist());
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility((showPause ? View.GONE : View.VISIBLE));
			
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility((showPause ? View.VISIBLE : View.GONE));
    }
    
    private boolean isNotLastBadHtml(String uri) {
		// Returns false for a null URI and for the URI stored in lastBadHtml, so neither triggers
		// the HTML metadata fetch.
		return ((uri != null) && (!uri.equals(lastBadHtml)));
	}

    /**
     * First permission step for setting a sound: the user is sent to the system write-settings
     * screen for this package, and onActivityResult with request code 50 resumes with the stored
     * code and track index.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
       	pendingRequestCode = requestCode;
       	pendingTrackIndex = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
    	showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                	pendingRequestCode = -1;
                	pendingTrackIndex = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
            		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            		intent.setData(Uri.parse("package:com.mivorio.dev842139.app994893"));
            		// Request code 50 is the value onActivityResult checks; changing one means
            		// changing the other.
            		startActivityForResult(intent, 50);
                	break;
                default:
                	pendingRequestCode = -1;
                	pendingTrackIndex = -1;
                    break;
                }
            }
    	}, new DialogInterface.OnCancelListener() {
    		public void onCancel(DialogInterface dialog) {
        		pendingRequestCode = -1;
        		pendingTrackIndex = -1;
    		}
    	});
    }
    
    private void showToast(String text) {
    	if ((text != null) && (text.length() > 0)) {
    		// The Toast is made once with empty text; later calls only swap the text and show it
    		// again.
    		if (toast == null)
    	    	toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    	    if (toast != null) {
            	toast.setText(text);
            	toast.show();
            }
    	}
    }
    
    private void applyColorTheme(int color) {
    	// Color -1 means no swatch color: the accent comes from the text color of the
    	// toolbar_theme style, and stays unchanged if that attribute is missing.
    	if (color == -1) {
	        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
	        if (resId != 0) {
		        accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
	        }
    	} else {
    		accentColor = color;
    	}
    	// The inactive color starts as the accent and becomes its disabled variant when
    	// toolbar_theme resolves; shuffle and repeat start inactive, and their update methods
    	// retint them for active modes.
    	inactiveColor = accentColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
	        inactiveColor = ThemeUtils.getDisabledColor(ThemeUtils.getThemedContext(this, resId), accentColor);
        }

		ImageView playView = findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(accentColor, Mode.SRC_IN);
		}

		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(accentColor, Mode.SRC_IN);
		}

		TextView trackView = findViewById(R.id.track_title);
		if (trackView != null)
			trackView.setTextColor(accentColor);
		
		TextView currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(accentColor);
		}
    	
		ImageView prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, Mode.SRC_IN);
		}
		
		ImageView next = findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, Mode.SRC_IN);
		}

		ImageView shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, Mode.SRC_IN);
		}
		
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, Mode.SRC_IN);
		}		

		TextView totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(accentColor);
		}		
    }

    private void setAsSound(int trackIndex, int ringtoneType) {
    	// Checks run in this order: external storage mounted, playlist present, valid index, not a
    	// live stream, phone radio for ringtones. The first that fails shows a long toast naming
    	// the sound type.
    	if (!isExternalStorageMounted()) {
        	String msg = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
        	Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        	return;
    	}
    	if (playlist != null) {
    		AudioItem track = null;
    		if (playlist.isValidIndex(trackIndex))
    			track = playlist.getItem(trackIndex);
    		if (track != null) {
    			if (track.mediaType.isLive()) {
		        	String msg = getString(R.string.unable_to_set_live_stream,
                    		getSoundTypeName(ringtoneType));
		        	Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    			} else {
	    			// A device without a phone radio cannot take a ringtone, so only notification
	    			// and alarm sounds go through there.
	    			if (!hasCellularRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
	    	        	String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
	    	        	Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	    			} else {
		    	    	// SetRingtoneService gets the item, the playlist folder and the type; its
		    	    	// result comes back as a broadcast handled by SetRingtoneReceiver.
		    	    	Intent intent = new Intent(this, SetRingtoneService.class);
		    	    	intent.putExtra("com.mivorio.dev842139.app994893.SetRingtoneService.AUDIO_ITEM", track);
		    	    	intent.putExtra("com.mivorio.dev842139.app994893.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		    	    	intent.putExtra("com.mivorio.dev842139.app994893.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		    	    	startService(intent);
	    			}
    			}
    		} else {
	        	String msg = getString(R.string.error_could_not_get_selected_item);
	        	Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    		}
    	} else {
        	String msg = getString(R.string.error_no_playlist);
        	Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    	}
    }

	@Override
	public void onBackPressed()
	{
	    super.onBackPressed();
	}
    
    public void onClick(View view) {
        if (view != null) {
	        switch (view.getId()) {
	        // Play hands the activity's playlist to the service again and starts at the playlist's
	        // current index, or at 0 with no playlist, so the service always plays what this
	        // screen shows.
	        case R.id.play:
	    		if (audioService != null) {
		    		audioService.setPlaylist(playlist);
		    		audioService.startPosition = 0;
			    	Intent intent = new Intent(audioService.getPlayAction(), null,
				            this, audioService.getClass());
			        intent.putExtra("com.mivorio.dev842139.app994893.extra.TRACK_INDEX",
			    		(playlist != null) ? playlist.getCurrentIndex() : 0);
			        intent.putExtra("com.mivorio.dev842139.app994893.extra.PLAYER_TYPE", 0);
			        startService(intent);
		            getEventName();
		            getActivityTitleForAnalytics();
	    		}
	            break;
	        case R.id.pause:
	    		if (audioService != null) {
		        	Intent intent = new Intent(audioService.getPauseAction(), null,
		    	            this, audioService.getClass());
		        	startService(intent);
	    		}
	            break;
	        case R.id.stop:
	    		if (audioService != null) {
		        	Intent intent = new Intent(audioService.getStopAction(), null,
		    	            this, audioService.getClass());
		        	startService(intent);
	    		}
	            break;
	        case R.id.prev:
	        	// With the service on this playlist, previous and next go to it; otherwise only
	        	// the activity's current index moves and the list redraws, without starting
	        	// playback.
	        	if (isPlayingThisPlaylist()) {
	        		Intent intent = new Intent(audioService.getPreviousAction(), null,
	        	            this, audioService.getClass());
	        		startService(intent);
	        	} else {
	        		if (playlist != null) {
	        			playlist.previous();
	        		    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        		    if (adapter != null)
	        			    adapter.notifyDataSetChanged();
	        		} else {
			        	String msg = getString(R.string.error_no_playlist);
			        	Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	        		}
	        	}
	            break;
	        case R.id.next:
	        	if (isPlayingThisPlaylist()) {
	        		Intent intent = new Intent(audioService.getNextAction(), null,
	        	            this, audioService.getClass());
	        		startService(intent);
	        	} else {
	        		if (playlist != null) {
	        			playlist.advance(AdvanceReason.MANUAL);
	        		    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        		    if (adapter != null)
	        			    adapter.notifyDataSetChanged();
	        		} else {
			        	String msg = getString(R.string.error_no_playlist);
			        	Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	        		}
	        	}
	        	break;
	        case R.id.indicator_shuffle:
	        	ShuffleMode sMode = getShuffleMode();
	        	// Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast names the new
	        	// state.
	        	if (sMode == ShuffleMode.SEQUENTIAL) {
	        		setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	        	} else {
	        		setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	        	}
				break;
	        case R.id.indicator_repeat:
	        	RepeatMode rMode = getRepeatMode();
	        	// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
	        	// each step.
	        	switch (rMode) {
	        	case OFF:
		        	setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
		        	break;
	        	case ONE_TRACK:
		        	setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
		        	break;
	        	case ALL_TRACKS:
		        	setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
		        	break;
	        	}
	        	break;
	        default:
	            break;
	        }
        }
    }
    
    private String getSoundTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		}
		// Only the three RingtoneManager types have a name; any other value throws.
		throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
		// Context items carry the track index as item id and the action as group id, as set in
		// onTrackContextMenu and PlaylistAdapter.addTrackActions; id -1 goes to the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
		case 1:	// set as ringtone
			if (ringtoneEnabled) {
		    	// The sound chain runs write-settings first, then storage permission in
		    	// requestMediaSound, then setAsSound; each step stores the code and index so the
		    	// callbacks can continue.
		    	if (canWriteSettings()) {
		    		requestMediaSound(1, trackIndex);
		    	} else {
		    		requestWriteSettingsPermission(1, trackIndex);
		    	}
			}
			break;
		case 2:	// set as notification sound
			if (notificationEnabled) {
		    	if (canWriteSettings()) {
		    		requestMediaSound(2, trackIndex);
		    	} else {
		    		requestWriteSettingsPermission(2, trackIndex);
		    	}
			}
			break;
		case 3:	// set as alarm sound
			if (alarmEnabled) {
		    	if (canWriteSettings()) {
		    		requestMediaSound(3, trackIndex);
		    	} else {
		    		requestWriteSettingsPermission(3, trackIndex);
		    	}
			}
			break;
		// Only the pending item is recorded and progress dialog 3 shown; onPrepareDialog for id 3
		// then starts the fetch task.
		case 6:	// track info
			if (playlist != null) {
            	AudioItem audioItem = playlist.getItem(trackIndex);
            	if (audioItem != null) {	
            		pendingTrackInfoItem = audioItem;
                	showDialog(3);
	            }
			}
			break;
		case 4:	// share
			if (shareEnabled) {
			    String msg;
			    Intent intent = null;
			    if (playlist != null) {
			    	AudioItem track = playlist.getItem(trackIndex);
			    	if (track != null) {
			        	// describeItem wraps its text in listening_to; the length check falls back
			        	// to the accent color's name as the listened item.
			        	msg = describeItem(track);
			    		if (msg.length() == 0) {
		    				String defaultName = ThemeResolver.resolveAccentName(this, defaultAccent);
		    				msg = getString(R.string.listening_to, defaultName);
		    			}
			    		intent = new Intent(android.content.Intent.ACTION_SEND);
			    		intent.setType("text/plain");
			    		intent.putExtra(Intent.EXTRA_TEXT, msg);
			    	} else {
			        	msg = getString(R.string.error_could_not_get_selected_item);
			        	Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			    	}
			    } else {
		        	msg = getString(R.string.error_no_playlist);
		        	Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			    }
			    if (intent != null)
			    	startActivity(intent);
				}
			break;
		case 11:	// download and play
			if (playlist != null) {
				AudioItem track = playlist.getItem(trackIndex);
				if ((track != null) && track.isCacheable() && !track.mediaType.isLive()) {
	            	// Each PendingIntent gets a fresh request code from NotificationIds.nextId,
	            	// since PendingIntents that differ only in extras and share a request code
	            	// count as the same one.
	            	int playRequestCode = NotificationIds.nextId();
	            	Playlist linked = playlist;
	            	if (linked != null) {
	                	String name = track.title;
	        	        Intent playIntent;
                    	PendingIntent autoplayIntent;
                    	Intent loadIntent;
	            		// The play intent names the track, player type, playlist id, manager
	            		// action prefix and title, plus a load intent for the saved JSON, so the
	            		// service can rebuild this playlist when the download finishes.
	            		playIntent = new Intent("com.mivorio.dev842139.app994893.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev842139.app994893.extra.TRACK_INDEX", trackIndex);
	                    playIntent.putExtra("com.mivorio.dev842139.app994893.extra.PLAYER_TYPE", 0);
                    	if (linked != null)
                    		playIntent.putExtra("com.mivorio.dev842139.app994893.extra.PLAYLIST_ID", linked.id);
                        playIntent.putExtra("com.mivorio.dev842139.app994893.extra.PLAYLIST_MANAGER_PREFIX", Audio552397_PlaylistManager.getActionPrefix());
                        if ((name != null) && !name.isEmpty())
                        	playIntent.putExtra("com.mivorio.dev842139.app994893.extra.TITLE", name);
                    	loadIntent = Audio552397_PlaylistManager.createLoadIntent(this, "Audio552397_playlist.json");
	                    playIntent.putExtra("com.mivorio.dev842139.app994893.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
	                    	NotificationIds.nextId(), loadIntent, 0));
	                    // Flags 0 means an existing matching PendingIntent would be returned as
	                    // is; the fresh request code above keeps these extras current.
	                    autoplayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
	            		if (autoplayIntent != null) {
		                   	// The bound cache service is called directly; otherwise a DOWNLOAD
		                   	// intent carries the same URI and autoplay PendingIntent to a started
		                   	// service.
		                   	if (cacheService != null)
	                    		cacheService.download(track.uri, false, true, autoplayIntent);
		                   	else {
		                    	Intent intent = new Intent("com.mivorio.dev842139.app994893.AudioCache.action.DOWNLOAD", null,
		                    		getApplicationContext(), AudioCacheService.class);
		                    	intent.putExtra("com.mivorio.dev842139.app994893.extra.FROM_URI", track.uri);
			                    intent.putExtra("com.mivorio.dev842139.app994893.extra.AUTOPLAY", true);
		                    	intent.putExtra("com.mivorio.dev842139.app994893.extra.AUTOPLAY_INTENT", autoplayIntent);
		                    	startService(intent);
		                   	}
		                   	getEventName();
		                   	getActivityTitleForAnalytics();
	            		} else {
	    		        	String msg = getString(R.string.error_unable_to_start_audio_service);
	    		        	Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	            		}
	            	}
            	}
			}
			break;
		case 12:	// queue for download
			if (playlist != null) {
				AudioItem track = playlist.getItem(trackIndex);
				if ((track != null) && track.isCacheable() && !track.mediaType.isLive()) {
		           	// Same routing as download-and-play, but AUTOPLAY is false and no play intent
		           	// is attached, so the file is only queued.
		           	if (cacheService != null)
		           		cacheService.downloadFile(track.uri);
		           	else {
	                	Intent intent = new Intent("com.mivorio.dev842139.app994893.AudioCache.action.DOWNLOAD", null,
	                		getApplicationContext(), AudioCacheService.class);
	                	intent.putExtra("com.mivorio.dev842139.app994893.extra.FROM_URI", track.uri);
	                	intent.putExtra("com.mivorio.dev842139.app994893.extra.AUTOPLAY", false);
	                	startService(intent);
	           		}
				}
			}
			break;
		case 13:	// cancel download
			if (playlist != null) {
				// Cancelling needs the bound cache service; without it the menu choice does
				// nothing.
				if (cacheService != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null)
						cacheService.cancelDownload(track.uri);
				}
			}
			break;
		case 19:	// delete from cache
			if (playlist != null) {
				AudioItem track = playlist.getItem(trackIndex);
				if (track != null) {
			        // Delete goes through a started DELETE intent when the cache service is
			        // unbound and through a direct call when it is bound.
			        if (cacheService == null) {
			        	Intent intent = new Intent("com.mivorio.dev842139.app994893.AudioCache.action.DELETE", null,
			        		getApplicationContext(), AudioCacheService.class);
			        	intent.putExtra("com.mivorio.dev842139.app994893.extra.FROM_URI", track.uri);
			        	startService(intent);
			        } else {
			        	cacheService.deleteCachedFile(track.uri);
			        }
				}
			}
			break;
		case 18:	// reset playback position
			if ((audioService != null) && (playlist != null)) {
				boolean reset = false;
				// For the service's current track of this playlist, playback seeks to 0 and stored
				// progress is cleared; for other tracks only stored progress is cleared, which
				// needs the cache service.
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setProgress(playlist.getItemUrl(trackIndex), 0);
					reset = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getItemUrl(trackIndex), 0);
					reset = true;
				}
				// The list redraws only when a position was actually reset.
				if (reset) {
            		RecyclerView.Adapter adapter = recyclerView.getAdapter();
            		if (adapter != null)
        			    adapter.notifyDataSetChanged();
				}
			}
			break;
		// Groups 14 and 15 both play the track; they come from PlaylistAdapter.addTrackActions.
		case 14:
		case 15:	// play
			playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
			break;
		case 16:	// pause
			// Pause and stop act only on the service's current track of this playlist, so choosing
			// them on another row does nothing.
			if ((audioService)!= null) {
				if ((playlist != null) && playlist.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
	    	    	Intent intent = new Intent(audioService.getPauseAction(), null,
	    				this, audioService.getClass());
	    	    	startService(intent);
				}
			}
			break;
		case 17:	// stop
			if ((audioService)!= null) {
				if ((playlist != null) && playlist.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
	    	    	Intent intent = new Intent(audioService.getStopAction(), null,
	    				this, audioService.getClass());
	    	    	startService(intent);
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}
    
    /**
     * Sets up controls, the list and restored state, then loads the playlist. An expandable
     * playlist is requested from the playlist manager, which answers with a broadcast; a plain one
     * is built from resource arrays at once. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio552397_activity_title);
        
		ViewStub controlsStub = findViewById(R.id.music_controls);
		if (controlsStub != null) {
			// The stub is swapped for the music_controls layout before any control is looked up,
			// since every findViewById for the buttons below depends on it being inflated.
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with its own id from the layout, R.id.music_controls,
			// which onToolbarSwatchReady() looks up later.
			controlsStub.setInflatedId(View.NO_ID);
			// A null inflate result hides the stub so no empty space is left.
			if (controlsStub.inflate() == null)
				controlsStub.setVisibility(View.GONE);
		}

		// Set up the play/pause button
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prev = findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);
		ImageButton next = findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);
		ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
			indicatorShuffle.setOnClickListener(this);
		ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
			indicatorRepeat.setOnClickListener(this);

		recyclerView = findViewById(R.id.recycler);
		// The layout is expected to contain the recycler; it is not null-checked here, and later
		// code reads its adapter directly.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// The accent scheme is read once per instance; -1 marks it as not yet read.
		if (defaultAccent == -1)
			defaultAccent = ThemeResolver.getColorScheme(this);

		boolean isTrackInfoActive = false;
		
		// See if we're restoring state
		if (savedInstanceState != null) {
			// Restoring notes whether dialog 2 was showing or dialog 3 pending; isTrackInfoActive
			// later forces a fresh playlist load in that case.
			showingTrackInfo = isTrackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key LastBad7Html must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				isTrackInfoActive = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the intent has no AutoPlayTrack extra; the service connection or refreshList
			// plays and clears it.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
        autoPlayPending = false;

	    // Work depends on whether the playlist manager is already loading; if it is, only flags
	    // are set here and the running load's broadcast delivers the playlist.
	    if (!Audio552397_PlaylistManager.isLoading(this)) {
	    	// isExpandable is given the type and file arrays, and the answer decides between the
	    	// manager and resource paths below.
	    	playlistExpandable = Playlist.isExpandable(Audio552397.this,
	    		R.array.Audio552397_track_types, R.array.Audio552397_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
	    		// Saved playlists younger than a day are reused. A
	    		// max age of 0 forces a fresh load while track info is showing or pending.
	    		long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
	    		// Worked example: with no dialog pending a saved playlist up to DAY_IN_MILLIS old
	    		// is reused; with dialog 2 or 3 involved the max age is 0.
	    		if (isTrackInfoActive || showingTrackInfo)
	    			maxAgeMillisecs = 0;
				// The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
				// PlaylistManagerReceiver turns into adoption or a new expansion.
				Intent loadIntent = new Intent("com.mivorio.dev842139.app994893.Audio552397.PlaylistManager.action.LOAD", null,
            		Audio552397.this, Audio552397_PlaylistManager.class);
	    	    loadIntent.putExtra("com.mivorio.dev842139.app994893.PlaylistManager.extra.FILENAME", "Audio552397_playlist.json");
	    	    loadIntent.putExtra("com.mivorio.dev842139.app994893.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
	            startService(loadIntent);
			} else {
				// The plain path builds the playlist now from the file, title, description and
				// type arrays, under the same key used by expandPlaylist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio552397.this);
				expander.key = "Audio552397/playlist_1";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(Audio552397.this,
						R.array.Audio552397_track_files,
						R.array.Audio552397_track_titles,
						R.array.Audio552397_track_descriptions,
						R.array.Audio552397_track_types);
				// The saved shuffle and repeat modes are applied before build, so the list starts
				// in the stored order and mode.
				resourceExpander.expandMode = ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerName = Audio552397.this.getClass().getName();
				playlist = resourceExpander.build();
	    	    // refreshList attaches the adapter; autoplay there waits for the service, which is
	    	    // not bound yet.
	    	    refreshList();
			}
        } else {	// isLoading
        	// After recreation the flags came from the bundle, so they are recomputed only on a
        	// first start.
        	if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio552397.this,
                        R.array.Audio552397_track_types, R.array.Audio552397_track_files);
		        needRefreshAction = playlistExpandable;
        	}
        	// An expansion in progress shows the spinner; if the menu isn't built yet,
        	// refreshAnimating defers it.
        	if (Audio552397_PlaylistManager.isExpanding(Audio552397.this)) {
		        startRefreshAnimation(); 
        	}
        }
        
        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdLoader.load();
        
		// Current display rotation is stored; -1 remains when no display is returned.
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        	displayRotation = display.getRotation();
        
		// -1 means use the theme-derived accent until onToolbarSwatchReady supplies a color.
		applyColorTheme(-1);
    }
    
    /**
     * Dialog 2 shows the track info in a view kept in trackInfoView so onPrepareDialog can fill
     * it; dialog 3 is an indeterminate progress dialog whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;
        switch (id) {
        case 2:	// track info
       		// A new view is inflated each time the dialog is created; removeDialog(2) is not
       		// called here, so the view lives as long as the dialog.
       		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,  null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            return (builder
            	.setTitle(R.string.audio_context_menu_track_info)
            	.setView(trackInfoView)
            	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                		// Both OK and cancel clear the flag, so a recreated activity does not
                		// reopen the dialog.
                		showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                		showingTrackInfo = false;
                    }
                }))
                .create();
        case 3:	// getting track info
            dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
           	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                	// Cancelling removes dialog 3 only while a task is running; otherwise the
                	// dialog is just dismissed.
                	if (trackInfoTask != null) {
                		trackInfoTask.cancel(true);
                		trackInfoTask = null;
                    	pendingTrackInfoItem = null;
                        removeDialog(3);
                	}
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When share is shown it is pinned to the action bar with the share icon; when hidden it
        // is removed.
        if (shareVisible) {
        	MenuItem shareItem = menu.findItem(R.id.share);
        	if (shareItem != null) {
        		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        	}
            if (shareItem != null) {
            	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
        	menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // The refresh item is kept only when needRefreshAction is set; a spinner requested
            // earlier is started now that the item exists.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            	startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdLoader.load();
    }

    @Override
    public void onDestroy() {
    	// The running fetch is cancelled so it does not deliver into a destroyed activity, and
    	// audioService is dropped since the binding is gone.
    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	pendingTrackInfoItem = null;
    	audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Items left unhandled here, or marked unhandled on purpose, are passed to the superclass.
    	boolean handled = true;
        switch (item.getItemId()) {
        case R.id.goto_current_track: {
	    	String msg = getString(R.string.no_current_track);
	    	Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        	break;
        }
        case R.id.share: {
            String msg = "";
           	// The service's current track is preferred when it has one, with its title unless that
           	// is the no-track string; otherwise the activity's current item is described.
           	if ((audioService != null) && audioService.hasTrack()) {
            	String title = audioService.getTitle();
            	if ((title != null) && (title.length() > 0) &&
            			!title.equals(getString(R.string.no_track)))
            		msg = getString(R.string.listening_to, title);
            	AudioItem currentItem = audioService.getCurrentItem();
            	if ((currentItem != null) && currentItem.hasWebUri()) {
            		if (msg.length() > 0)
            			msg = msg + " ";
            		msg = msg + currentItem.uri;
            	}
       		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
       			AudioItem currentItem = playlist.getCurrentItem();
       			msg = describeItem(currentItem);
       		}
    		// Worked example: no service track and no current index leaves msg empty, so the text
    		// names the default accent color.
    		if (msg.length() == 0) {
				String defaultName = ThemeResolver.resolveAccentName(this, defaultAccent);
				msg = getString(R.string.listening_to, defaultName);
			}
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(intent);
        	break;
        }
        case R.id.refresh:
        	// The list position is saved first so the rebuilt list can scroll back to it.
        	saveListPosition();
        	expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
     	   	break;
        case R.id.shuffle_mode_on:
    		setShuffleMode(ShuffleMode.SHUFFLE, null);
    		// Shuffle items set the mode and then report unhandled so the superclass also sees
    		// them.
    		handled = false;
        	break;
        case R.id.shuffle_mode_off:
    		setShuffleMode(ShuffleMode.SEQUENTIAL, null);
    		handled = false;
        	break;
        // Repeat items need a playlist; without one they pass to the superclass untouched.
        case R.id.repeat_mode_all:
    		if (playlist != null)
    			setRepeatMode(RepeatMode.ALL_TRACKS, null);
    		else
    			handled = false;
        	break;
        case R.id.repeat_mode_off:
    		if (playlist != null)
    			setRepeatMode(RepeatMode.OFF, null);
    		else
    			handled = false;
        	break;
        case R.id.repeat_mode_single:
    		if (playlist != null)
    			setRepeatMode(RepeatMode.ONE_TRACK, null);
    		else
    			handled = false;
        	break;
        case R.id.stop:
    		if (audioService != null) {
		    	Intent intent = new Intent(audioService.getStopAction(), null,
		    	        this, audioService.getClass());
		    	startService(intent);
    	    }
        	break;
        default:
        	handled = false;
        	break;
        }
    	if (!handled)
    		handled = super.onOptionsItemSelected(item);
    	return handled;
    }

	@Override
	public void onPause() {
	    super.onPause();
		// Each pause stores the list position, which refreshList restores; retainingInstance is
		// cleared until the next configuration change sets it.
		saveListPosition();
        retainingInstance = false;
	}
	
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before each display of a managed dialog: for id 2 it fills the sections from the
		// trackInfo fields, and for id 3 it starts the fetch for pendingTrackInfoItem.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:	// track info
	        // A section with an empty or null value has its heading, line and text hidden; an
	        // empty title shows the track_has_no_title string.
	        if (showingTrackInfo && (trackInfoView != null)) {
	    		TextView titleText = trackInfoView.findViewById(R.id.title_text);
	    		if (titleText != null)
	    			titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle :
	    				getString(R.string.track_has_no_title));
	
	    	    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
	    	    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
	    		TextView artistText = trackInfoView.findViewById(R.id.artist_text);
	    		if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
	    	        if (artistHeadingView != null)
	    	        	artistHeadingView.setVisibility(View.VISIBLE);
	    	        if (artistLineView != null)
	    	        	artistLineView.setVisibility(View.VISIBLE);
	    		    if (artistText != null) {
	    		    	artistText.setText(trackInfoArtist);
	    		    	artistText.setVisibility(View.VISIBLE);
	    		    }
	    		} else {
	    	        if (artistHeadingView != null)
	    	        	artistHeadingView.setVisibility(View.GONE);
	    	        if (artistLineView != null)
	    	        	artistLineView.setVisibility(View.GONE);
	    		    if (artistText != null) {
	    		    	artistText.setVisibility(View.GONE);
	    		    }
	    		}
	    		
	    	    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
	    	    View albumLineView = trackInfoView.findViewById(R.id.album_line);
	    		TextView albumText = trackInfoView.findViewById(R.id.album_text);
	    		if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
	    	        if (albumHeadingView != null)
	    	        	albumHeadingView.setVisibility(View.VISIBLE);
	    	        if (albumLineView != null)
	    	        	albumLineView.setVisibility(View.VISIBLE);
	    		    if (albumText != null) {
	    		    	albumText.setText(trackInfoAlbum);
	    		    	albumText.setVisibility(View.VISIBLE);
	    		    }
	    		} else {
	    	        if (albumHeadingView != null)
	    	        	albumHeadingView.setVisibility(View.GONE);
	    	        if (albumLineView != null)
	    	        	albumLineView.setVisibility(View.GONE);
	    		    if (albumText != null) {
	    		    	albumText.setVisibility(View.GONE);
	    		    }
	    		}
	    		
	    	    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
	    	    View yearLineView = trackInfoView.findViewById(R.id.year_line);
	    		TextView yearText = trackInfoView.findViewById(R.id.year_text);
	    		if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
	    	        if (yearHeadingView != null)
	    	        	yearHeadingView.setVisibility(View.VISIBLE);
	    	        if (yearLineView != null)
	    	        	yearLineView.setVisibility(View.VISIBLE);
	    		    if (yearText != null) {
	    		    	yearText.setText(trackInfoYear);
	    		    	yearText.setVisibility(View.VISIBLE);
	    		    }
	    		} else {
	    	        if (yearHeadingView != null)
	    	        	yearHeadingView.setVisibility(View.GONE);
	    	        if (yearLineView != null)
	    	        	yearLineView.setVisibility(View.GONE);
	    		    if (yearText != null) {
	    		    	yearText.setVisibility(View.GONE);
	    		    }
	    		}
	
	    	    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
	    	    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
	    		TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
	    		if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
	    	        if (shoutcastHeadingView != null)
	    	        	shoutcastHeadingView.setVisibility(View.VISIBLE);
	    	        if (shoutcastLineView != null)
	    	        	shoutcastLineView.setVisibility(View.VISIBLE);
	    		    if (shoutcastText != null) {
	    		    	shoutcastText.setText(trackInfoShoutcast);
	    		    	shoutcastText.setVisibility(View.VISIBLE);
	    		    }
	    		} else {
	    	        if (shoutcastHeadingView != null)
	    	        	shoutcastHeadingView.setVisibility(View.GONE);
	    	        if (shoutcastLineView != null)
	    	        	shoutcastLineView.setVisibility(View.GONE);
	    		    if (shoutcastText != null) {
	    		    	shoutcastText.setVisibility(View.GONE);
	    		    }
	    		}
	
	    	    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
	    	    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
	    		TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
	    		if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
	    	        if (descriptionHeadingView != null)
	    	        	descriptionHeadingView.setVisibility(View.VISIBLE);
	    	        if (descriptionLineView != null)
	    	        	descriptionLineView.setVisibility(View.VISIBLE);
	    		    if (descriptionText != null) {
	    		    	descriptionText.setText(trackInfoDescription);
	    		    	descriptionText.setVisibility(View.VISIBLE);
	    		        // Scrolling is posted so it happens after the new text is laid out;
	    		        // scrolling at once would act on the old content height.
	    		        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
	    		    	if (scrollView != null) {
	    		    		scrollView.post(new Runnable() {
	    		    			public void run() {
	    		    				scrollView.scrollTo(0, trackInfoScrollY);
	    		    			}
	    		        	});
	    		    	}
	    		    	
	    		    }
	    		} else {
	    	        if (descriptionHeadingView != null)
	    	        	descriptionHeadingView.setVisibility(View.GONE);
	    	        if (descriptionLineView != null)
	    	        	descriptionLineView.setVisibility(View.GONE);
	    		    if (descriptionText != null) {
	    		    	descriptionText.setVisibility(View.GONE);
	    		    }
	    		}
	        }
			break;
		// The fetch task depends on the item: live streams use HTML metadata, assets use the asset
		// file, and other items use BitrateFetchTask.
		case 3:	// getting track info
    		if (pendingTrackInfoItem != null) {
		    	// A live stream whose URI is lastBadHtml skips the fetch and shows empty metadata,
		    	// so a stream whose page failed before is not fetched again.
		    	if (pendingTrackInfoItem.mediaType.isLive()) {
		    		if (isNotLastBadHtml(pendingTrackInfoItem.uri)) {
	            		final AudioItem item = pendingTrackInfoItem;
	            		pendingTrackInfoItem = item;
	            		TrackInfoTask.OnCompleteListener listener =
	            				new TrackInfoTask.OnCompleteListener() {
		            		@Override
		            		public void onComplete(String url, StreamMetadata metadata) {
		            			showTrackInfo(item, metadata);
		            		}
		            	};
	            		// The task is stored in trackInfoTask so cancelling dialog 3 or onDestroy
	            		// can stop it.
	            		HtmlMetadataTask metadataTask = new HtmlMetadataTask(listener);
	            		trackInfoTask = metadataTask;
	            		metadataTask.execute(new String[] { item.uri });
    	            } else {
        				showTrackInfo(pendingTrackInfoItem, StreamMetadata.empty());
	            	}
		    	} else {
		        	pendingTrackInfoItem = pendingTrackInfoItem;
		        	final AudioItem item = pendingTrackInfoItem;
		        	TrackInfoTask.OnCompleteListener listener = new TrackInfoTask.OnCompleteListener() {
		        		@Override
		        		public void onComplete(String url, StreamMetadata metadata) {
		        			showTrackInfo(item, metadata);
		        		}
		        	};
		        	if (item.isAsset()) {
				        MetadataFetchTask task = new MetadataFetchTask(listener);
				        trackInfoTask = task;
				    	try {
				    		String path = item.uri;
				    		String folder = (playlist != null) ? playlist.folder : null;
				    		if ((folder != null) && !"".equals(folder))
				    			path = folder + "/" + path;
				    		// Asset paths are joined with the playlist folder when one is set;
				    		// openFd throws IOException for a missing or compressed asset.
				    		AssetFileDescriptor afd = getAssets().openFd(path);
				    		task.execute(new AssetFileDescriptor[] { afd });
				    	}
				    	catch (IOException ex) {
				    		// On failure the dialog shows the item's title and description alone,
				    		// posted so dialog 3 is removed before dialog 2 opens.
				    		ex.printStackTrace();
				    		trackInfoTask = null;
				        	pendingTrackInfoItem = null;
				        	if (handler != null) {
				        		handler.post(new Runnable() {
				        			public void run() {
				        	    		removeDialog(3);
				                        trackInfoTitle = item.title;
				                        trackInfoArtist = "";
				                        trackInfoAlbum = "";
				                        trackInfoYear = "";
				                        trackInfoShoutcast = "";
				                        trackInfoDescription = item.description;
				                        showingTrackInfo = true;
				                        showDialog(2);
				        			}
				        		});
				        	}
				    	}
				    } else {
				    	BitrateFetchTask task = new BitrateFetchTask(listener);
				    	trackInfoTask = task;
				    	task.execute(new String[] { item.uri });
				    }
				}
			} else {
		    	// With nothing pending the progress dialog is removed, posted so the removal runs
		    	// after this prepare call returns.
		    	if (handler != null) {
		    		handler.post(new Runnable() {
		    			public void run() {
			        		removeDialog(3);
		    			}
		        	});
		    	}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				MenuItem shuffleModeMenuItem = null;
		    	ShuffleMode mode = getShuffleMode();
		    	// The checked submenu item mirrors getShuffleMode, so the menu matches the stored
		    	// preference each time it opens.
		    	if (mode == ShuffleMode.SEQUENTIAL)
		    		shuffleModeMenuItem = shuffleModeSubMenu.findItem(R.id.shuffle_mode_off);
		    	else
		    		 shuffleModeMenuItem = shuffleModeSubMenu.findItem(R.id.shuffle_mode_on);
		    	if (shuffleModeMenuItem != null)
		    		shuffleModeMenuItem.setChecked(true);
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				MenuItem repeatModeMenuItem = null;
		    	RepeatMode mode = getRepeatMode();
		    	switch (mode) {
		    	case OFF:
			    	repeatModeMenuItem = repeatModeSubMenu.findItem(R.id.repeat_mode_off);
		    		break;
		    	case ALL_TRACKS:
			    	repeatModeMenuItem = repeatModeSubMenu.findItem(R.id.repeat_mode_all);
			    	break;
		    	case ONE_TRACK:
			    	repeatModeMenuItem = repeatModeSubMenu.findItem(R.id.repeat_mode_single);
		    		break;
		    	}
		    	if (repeatModeMenuItem != null)
		    		repeatModeMenuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
		    // A grant finishes the sound request stored earlier; a denial or empty results set
		    // nothing.
		    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
		    	setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	    	}
			break;
		case 2:
		    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
		    	setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	    	}
			break;
		case 3:
		    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
		    	setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	    	}
			break;
		default:
		    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		    break;
		}
		// The pending request ends here whatever the outcome.
		pendingTrackIndex = -1;
		pendingRequestCode = -1;
	}

	@Override
	protected void onRestart() {
	    super.onRestart();
	    // Ads resume on restart only for the expandable playlist.
	    if (playlistExpandable)
	    	AdLoader.resume();
	}
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	public void onResume()
	{
	    super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears it.
        retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
		// A pending item is saved only while a fetch is pending; onCreate reads the same key to
		// restart it.
		if (pendingTrackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
	    savedInstanceState.putString("LastBad7Html", lastBadHtml);
 		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while dialog 2 shows, so an older value is kept
        // otherwise.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
	    	if (scrollView != null) {
	    		trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
	    	}
        }
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    	savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    	savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    	savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	savedInstanceState.putString("StatusText", statusText);
    }

	@Override
	public void onStart()
	{
	    super.onStart();
		// Binds the playback and cache services, then registers the four local receivers; each
		// receiver field is null-checked so a second onStart does not register twice.
		playerType = PodcastPreferences.getPlayerType(this);
    	if (!serviceBound && !bindRequested) {
			bindRequested = true;
            // The START action intent is used for binding only; it is not sent with startService
            // here.
            Intent intent = new Intent("com.mivorio.dev842139.app994893.audio.action.START", null, Audio552397.this,
                AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app994893.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    	}
    	// The cache service binds again after each onStop, and its connection callback starts a
    	// fresh CacheSyncTask.
    	if (!cacheBound)
    		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994893.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev842139.app994893.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev842139.app994893.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev842139.app994893.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev842139.app994893.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
	    	if (audioReceiver != null)
	    		localBroadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994893.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994893.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev842139.app994893.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
	    	if (ringtoneReceiver != null)
	    		localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994893.Audio552397.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev842139.app994893.Audio552397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev842139.app994893.Audio552397.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev842139.app994893.Audio552397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev842139.app994893.Audio552397.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
	    	if (playlistReceiver != null)
	    		localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// Refreshing here shows the current state even before the services connect.
		refreshPlaybackUi();
	}
	
	@Override
	public void onStop() {
	    super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving it.
        if (playlistExpandable && !Audio552397_PlaylistManager.isSaving(this))
	    	savePlaylist();
	    if (cacheTask!= null) {
	    	cacheTask.cancel(true);
	    	cacheTask = null;
	    }
    	// Unbinding here pairs with the bindService calls in onStart; the cache connection is
    	// unbound on every stop.
    	if (serviceBound || bindRequested) {
    		unbindService(playbackConnection);
    		serviceBound = false;
    		bindRequested = false;
    	}
    	unbindService(cacheConnection);
    	cacheBound = false;
    	cacheService = null;
	    if (audioReceiver != null) {
	    	localBroadcastManager.unregisterReceiver(audioReceiver);
	    	audioReceiver = null;
	    }
	    if (cacheReceiver != null) {
	    	localBroadcastManager.unregisterReceiver(cacheReceiver);
	    	cacheReceiver = null;
	    }
	    if (ringtoneReceiver != null) {
	    	localBroadcastManager.unregisterReceiver(ringtoneReceiver);
	    	ringtoneReceiver = null;
	    }
	    if (playlistReceiver != null) {
	    	localBroadcastManager.unregisterReceiver(playlistReceiver);
	    	playlistReceiver = null;
	    }
    	// Cleared views are looked up again when next used, and the spinner stops with the screen.
    	trackTitleView = null;
    	seekBar = null;
    	stopRefreshAnimation();
	}
	
    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }
    
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio552397_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return (getResources().getStringArray(R.array.activity_000_classes));
	}
	
    @Override
    protected boolean isDetailActivity() {
    	return false;
    }

	@Override
	protected boolean isParentReachable() {
		return themeChecker.usesTheme(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen; once settings can be written, the stored
		// request continues to the storage permission step.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
					requestMediaSound(pendingRequestCode, pendingTrackIndex);
	    	} else {
	        	pendingTrackIndex = -1;
	           	pendingRequestCode = -1;
	    	}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onToolbarSwatchReady(int rgb, int accent) {		
        // rgb -1 means no toolbar swatch, so the controls background is left as is; the accent is
        // applied either way.
        if (rgb != -1) {
            toolbarColor = rgb;
			View layout = findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
        }
        applyColorTheme(accent);
	}

	@Override
	protected void onUserLeaveHint() {
	}
    
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	// Ends the pending track-info request: the task is done.
	static void clearTrackInfoTask(Audio552397 activity) {
		activity.trackInfoTask = null;
	}

	// Ends the pending track-info request: no item waits for its info any more.
	static void clearPendingTrackInfoItem(Audio552397 activity) {
		activity.pendingTrackInfoItem = null;
	}

	// Readies the track-info view for new content: it opens at its top.
	static void resetTrackInfoScroll(Audio552397 activity) {
		activity.trackInfoScrollY = 0;
	}

	private static String getEventName() {
		// Returns the fixed event name "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private ShuffleMode getShuffleMode() {
		// Set default if needed:
		ShuffleMode mode = loadShuffleMode();
		// loadShuffleMode already defaults to SEQUENTIAL when nothing is stored, so the playlist
		// and service fallbacks apply only when it returns null.
		if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
            	mode = audioService.getShuffleMode();
            else
            	mode = ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private RepeatMode getRepeatMode() {
		// Set default if needed:
		RepeatMode mode = loadRepeatMode();
		if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
            	mode = audioService.getRepeatMode();
            else
            	mode = RepeatMode.OFF;
		}
		return mode;
	}

	private SharedPreferences getPrefs() {
        // Private preferences holding PLAYLIST_MODE and REPEAT_MODE; the list position uses the
        // activity's own getPreferences file instead.
        return getSharedPreferences("com.mivorio.dev842139.app994893.AudioActivity", MODE_PRIVATE);
	}

	private boolean hasCellularRadio() {
    	TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	// A null TelephonyManager counts as having a radio, so ringtones are offered in that case.
    	return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

	private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	private RepeatMode loadRepeatMode() {
		RepeatMode mode = null;
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
    		// Enum.valueOf throws when the stored string names no RepeatMode constant.
    		mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    	}
    	return mode;
    }
    
    private ShuffleMode loadShuffleMode() {
    	ShuffleMode mode = null;
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
    		mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
    	}
    	return mode;
    }
    
	private void restoreListPosition() {
    	// Scrolls to the row saved by saveListPosition; 0 when nothing was saved.
    	SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
    	if (prefs != null) {
    		int listIndex = prefs.getInt("listIndex", 0);
    		if (layoutManager != null) {
    		    layoutManager.scrollToPosition(listIndex);
    		}
    	}
	}

	private void saveListPosition() {
    	if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, and is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
	        // Besides the row, the playlist's playback state name and current index are stored
	        // under their own keys.
	        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
	        if (prefs != null) {
	            SharedPreferences.Editor editor = prefs.edit();
	            if (editor != null)	{
	            	editor.putInt("listIndex", listIndex);
		        	if (playlist != null) {
		        		editor.putString("playerState", playlist.playbackState.name());
		        		editor.putInt("currentTrack", playlist.getCurrentIndex());
		        	}
		            editor.commit();
	            }
	        }
    	}
	}
    
    private boolean isPlayingThisPlaylist() {
    	// True only with a bound service and a local playlist that matches the service's playlist.
    	return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
    }

	private void playTrack(int trackIndex) {
		// The index is set first so the service, handed this playlist, starts from it; the adapter
		// must return a row item for playback to start.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
    	if ((item != null) && (audioService != null)) {
    		audioService.setPlaylist(playlist);
    		audioService.startPosition = 0;
    		audioService.setAutoPlay(false);
        	Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app994893.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
        	// Without a binding yet, the play intent is also used to bind; the connection callback
        	// then refreshes the UI.
        	if (!serviceBound) {
    			bindRequested = true;
        		bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        	} else {
        		refreshPlaybackUi();
        	}
    	}
	}
	
	private void refreshList() {
		if (recyclerView == null)
			return;
		// The first call creates the adapter; later calls hand it the new playlist.
		if (recyclerView.getAdapter() == null) {
	        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
	            R.layout.audio_list_row_audio552397));
	    } else {
	    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	    	if (adapter != null) {
	    		adapter.setPlaylist(playlist);
	    	}
	    }
		restoreListPosition();
		// Start playback if needed:
	    if ((playlist != null) && (audioService != null))
	    {
			// Autoplay starts only while the service is preparing, or paused on a different
			// playlist, so playback already running on this playlist is not restarted.
			if (autoPlayTrack >= 0) {
				boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !isThisPlaylist)) {
		            playTrack(autoPlayTrack);
	        	}
				autoPlayTrack = -1;
	        } else if (autoPlayPending) {
				boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !isThisPlaylist)) {
		            playTrack(0);
	        	}
	        } else {
	        	// Returns here without touching autoPlayPending when neither autoplay request is
	        	// set.
	        	return;		// No autoplay
	        }
        	autoPlayPending = false;
	    }
	}
	
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app994893.Audio552397.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio552397_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio552397/playlist_1";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = Audio552397.this.getClass().getName();
        // The built playlist goes to the manager through its static field rather than the intent;
        // the extras name the resource arrays and the JSON file.
        Audio552397_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev842139.app994893.PlaylistManager.extra.FILES_RES_ID", R.array.Audio552397_track_files);
        intent.putExtra("com.mivorio.dev842139.app994893.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio552397_track_titles);
        intent.putExtra("com.mivorio.dev842139.app994893.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio552397_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app994893.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio552397_track_types);
        intent.putExtra("com.mivorio.dev842139.app994893.PlaylistManager.extra.FILENAME", "Audio552397_playlist.json");
        // The manager saves after expanding, and PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // stops the spinner.
        intent.putExtra("com.mivorio.dev842139.app994893.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    
    private void startRefreshAnimation() {
        // Without a menu item, the spinner is deferred through refreshAnimating.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            refreshAnimating = false;
        } else
        	refreshAnimating = true;
    }
    
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        refreshAnimating = false;
    }

	private void refreshPlaybackUi() {
	    // Looks up the seek bar again, then either fills it from the service on this playlist or
	    // resets every playback view to its idle state.
	    seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
	        if ((audioService != null) && isPlayingThisPlaylist()) {
	        	seekBar.setEnabled(true);
	        	if (audioService.hasTrack()) {
		        	seekBar.setMax(audioService.getDuration());
		            // The title is taken from the service only when the view hasn't been looked
		            // up, nothing is shown, or no-track is shown, so a status or error message is
		            // kept.
		            if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
		            	setTrackTitle(audioService.getTitle());
		            int pos = audioService.getPosition();
		            if (pos != -1) {
		            	seekBar.setProgress(pos);
		            	setCurrentTime(TimeFormat.format(pos));
		            } else {
		            	seekBar.setProgress(0);
		            	setCurrentTime("0:00");
		            }
		            int dur = audioService.getDuration();
		            setTotalTime((dur != -1) ? TimeFormat.format(dur) : "0:00");
		            // The one-second updater is scheduled only while playing; it stops itself when
		            // playback ends.
		            if (audioService.isPlaying())
		            	seekBar.postDelayed(progressUpdater, 1000);
	        	} else {
					seekBar.setProgress(0);
	        	}
	            // A new listener is set on every refresh; user drags seek the service only while
	            // it plays this playlist, and the time text follows the thumb.
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	                if ((fromUser == true) && (audioService != null)) {
	                    if (isPlayingThisPlaylist())
	                    	audioService.seekTo(progress);
	                    setCurrentTime(TimeFormat.format(progress));
	                }
	            }
	            @Override
	            public void onStartTrackingTouch(SeekBar seekBar) {
	            }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
        	});
	            updatePlayPauseButtons(audioService.isPlaying());
	        } else {
	        	// A service on another playlist, or none, disables the seek bar and shows zero
	        	// times and no-track.
	        	seekBar.setEnabled(false);
	        	seekBar.setProgress(0);
				updatePlayPauseButtons(false);
	        	setCurrentTime("0:00");
	        	setTotalTime("0:00");
	            setTrackTitle(getString(R.string.no_track));
	            stopTimeBlinking();
	    	    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    	    if (adapter != null)
	    		    adapter.notifyDataSetChanged();
	        }
        }
    }
	
	private void setCurrentTime(String time) {
		// The view is cached after first lookup; a null result leaves the text unset until a later
		// call finds it.
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
     * Updates title text
	 */
	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so onSaveInstanceState and later
		// checks see the intended title.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev842139.app994893.Audio552397.PlaylistManager.action.SAVE", null,
			this, Audio552397_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev842139.app994893.PlaylistManager.extra.FILENAME", "Audio552397_playlist.json");
		// The playlist goes to the manager through its static field; the intent names only the
		// file.
		Audio552397_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	
	private void stopTimeBlinking() {
		// Stopping also forces the time visible, so a blink cycle never leaves it hidden; nothing
		// happens before the view is looked up.
		if ((timeBlinker != null) && (currentTimeView != null)) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
    public void onTrackClick(int trackIndex) {
		// A negative index from the adapter means no row, so no playback starts.
		if (trackIndex < 0)
			return;
		playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
	}

	@Override
	public void onTrackContextMenu(ContextMenu menu, int trackIndex) {
		// Group ids are the action codes onContextItemSelected switches on, and the item id is the
		// track index.
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
        	AudioItem item = playlist.getItem(trackIndex);
        	if (item != null) {
		    	menu.setHeaderTitle(item.title);
		    	menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        	} else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
        	}
    	    // The ringtone entry appears only on devices with a phone radio, matching the
    	    // setAsSound check.
    	    if (ringtoneEnabled && hasCellularRadio())
    	        menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
    	    if (notificationEnabled)
    	        menu.add(2, trackIndex, Menu.NONE,
    		        R.string.audio_context_menu_notification_sound);
    	    if (alarmEnabled)
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
    	    if (shareEnabled)
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
    	    // current is true only for the service's current track of this playlist;
    	    // addTrackActions also learns whether playback actions can run and whether the cache
    	    // service is bound.
    	    boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex);
    	    PlaylistAdapter.addTrackActions(menu, trackIndex, item, current,
    	        (audioService != null) && (current || (cacheService != null)), cacheService != null);
        }
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver { 
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	        // Registered in onStart for the ringtone service's set and error broadcasts.
	        if ("com.mivorio.dev842139.app994893.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        } else if ("com.mivorio.dev842139.app994893.SetRingtoneService.ERROR".equals(action)) {
	        }
	    }
	} //End of SetRingtoneReceiver
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	
	    	// A loaded playlist replaces the activity's, with the saved modes applied, and is
	    	// reconciled with the service's playlist; then the list, indicators and UI update and
	    	// the playlist is saved.
	    	if ("com.mivorio.dev842139.app994893.Audio552397.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is computed before the playlist is replaced: true when the service
                // has no playlist or its playlist matches the old local one.
                boolean samePlaylist = (audioService != null) ?
                	(audioService.getPlaylist() == null) ||
	            	audioService.getPlaylist().matches(playlist) : false;
	            RepeatMode repeatMode = getRepeatMode();
	            ShuffleMode shuffleMode = getShuffleMode();
	            Playlist linked = Audio552397_PlaylistManager.getLoadedPlaylist();
	            if (linked != null) {
	            	playlist = linked;
	                // The loaded playlist gets the stored modes, since the file may hold different
	                // ones.
	                playlist.repeatMode = repeatMode;
	                playlist.shuffleMode = shuffleMode;
	    			if (audioService != null) {
	    	        	Playlist servicePlaylist = audioService.getPlaylist();
	    	        	boolean keepServicePlaylist = false;
	    	        	if (servicePlaylist != null) {
			        		// Runs before comparing the service playlist with the freshly loaded
			        		// one, but is empty: the comparisons need nothing prepared.
			        		Playlist.prepare();
	    	        		// A matching but not identical service playlist has its current track
	    	        		// located in the loaded list, first by item and then by URI, so the
	    	        		// loaded list keeps the position.
	    	        		if (!servicePlaylist.isIdentical(playlist)) {
	    	        			if (servicePlaylist.matches(linked)) {
	    		        	    	// Worked example: the service's index 3 holds a different item
	    		        	    	// than the one playing, which sits at 5 in the loaded list, so
	    		        	    	// indexOf returns 5 and the loaded list's current index
	    		        	    	// becomes 5.
	    		        	    	int trackIndex = servicePlaylist.getCurrentIndex();
	    	    	        		if ((trackIndex == -1) || !AudioItem.isSameItem(
	    	    	        			servicePlaylist.getItem(trackIndex),
	    	    	        			audioService.getCurrentItem())) {
	    	        	        		AudioItem currentItem = audioService.getCurrentItem();
	    	        	        		if (currentItem != null) {
	    	        	        			trackIndex = linked.indexOf(currentItem);
	    		    	        			if (trackIndex == -1)
	    		    		        			trackIndex = linked.indexOf(currentItem.uri);
	    	        	        		} else {
	    	        	        			trackIndex = -1;
	    	        	        		}
	    	        	        	}
	    	    	        		// An index not found, -1, leaves the loaded list's current
	    	    	        		// index unchanged.
	    	    	        		if (linked.isValidIndex(trackIndex))
	    		    	        		linked.setCurrentIndex(trackIndex);
	    	        			} else {
	    	        				keepServicePlaylist = true;
	    	        			}
	    	        		}
	    	        		// Sync playback state to loaded playlist
	    	        		if (!keepServicePlaylist)
	    	        			linked.playbackState = audioService.getPlaybackState();
	    	        	}
	    	        	// A service playing a non-matching playlist keeps it; otherwise the loaded
	    	        	// list, now carrying the service's state, becomes the service's.
	    	        	if (!keepServicePlaylist) {
	    	        		audioService.setPlaylist(linked);
	    	        		audioService.startPosition = 0;
	    	        	}
	    	        }

		            refreshList();
		            updateShuffleIndicator(getShuffleMode());
		            updateRepeatIndicator(getRepeatMode());
		            // Saving right after loading writes the stored modes and synced state back to
		            // the JSON file.
		            savePlaylist();
		            
		            // When the service had no playlist or a matching one, it is handed the
		            // activity's playlist, even when the step above chose to keep its own.
		            if (samePlaylist) {
			        	audioService.setPlaylist(playlist);
			    		audioService.startPosition = 0;
		            }
		            refreshPlaybackUi();
		    		if ((audioService != null) && isPlayingThisPlaylist()) {
		    			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
		            		if (timeBlinker != null)
		            			timeBlinker.start();
		    			}
		    		}
	            }
	    	} else if ("com.mivorio.dev842139.app994893.Audio552397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	    		// With no saved playlist, the list is expanded from resources, which brings
	    		// PLAYLIST_EXPANDED later.
	    		expandPlaylist();
	    	} else if ("com.mivorio.dev842139.app994893.Audio552397.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	            // Same reconciliation as for a loaded playlist, without the explicit save, since
	            // the manager was asked to save after expanding.
	            boolean samePlaylist = (audioService != null) ?
	            	(audioService.getPlaylist() == null) ||
	            	audioService.getPlaylist().matches(playlist) : false;
	            RepeatMode repeatMode = getRepeatMode();
	            ShuffleMode shuffleMode = getShuffleMode();
	            Playlist linked = Audio552397_PlaylistManager.getLoadedPlaylist();
	            if (linked != null) {
	            	playlist = linked;
	                playlist.repeatMode = repeatMode;
	                playlist.shuffleMode = shuffleMode;
	    			if (audioService != null) {
	    	        	Playlist servicePlaylist = audioService.getPlaylist();
	    	        	boolean keepServicePlaylist = false;
	    	        	if (servicePlaylist != null) {
			        		Playlist.prepare();
	    	        		if (!servicePlaylist.isIdentical(playlist)) {
	    	        			if (servicePlaylist.matches(linked)) {
	    		        	    	int trackIndex = servicePlaylist.getCurrentIndex();
	    	    	        		if ((trackIndex == -1) || !AudioItem.isSameItem(
	    	    	        			servicePlaylist.getItem(trackIndex),
	    	    	        			audioService.getCurrentItem())) {
	    	        	        		AudioItem currentItem = audioService.getCurrentItem();
	    	        	        		if (currentItem != null) {
	    	        	        			trackIndex = linked.indexOf(currentItem);
	    		    	        			if (trackIndex == -1)
	    		    		        			trackIndex = linked.indexOf(currentItem.uri);
	    	        	        		} else {
	    	        	        			trackIndex = -1;
	    	        	        		}
	    	        	        	}
	    	    	        		if (linked.isValidIndex(trackIndex))
	    		    	        		linked.setCurrentIndex(trackIndex);
	    	        			} else {
	    	        				keepServicePlaylist = true;
	    	        			}
	    	        		}
	    	        		// Sync playback state to loaded playlist
	    	        		if (!keepServicePlaylist)
	    	        			linked.playbackState = audioService.getPlaybackState();
	    	        	}
	    	        	if (!keepServicePlaylist) {
	    	        		audioService.setPlaylist(linked);
	    	        		audioService.startPosition = 0;
	    	        	}
	    	        }

		            refreshList();
		            updateShuffleIndicator(getShuffleMode());
		            updateRepeatIndicator(getRepeatMode());
		            if (samePlaylist) {
			        	audioService.setPlaylist(playlist);
			    		audioService.startPosition = 0;
		            }
	            }
	    		// The spinner stops whether or not the manager supplied a playlist.
	    		stopRefreshAnimation();
	        } else if ("com.mivorio.dev842139.app994893.Audio552397.PlaylistManager.broadcast.ERROR".equals(action)) {
	        	// Only an ERROR_EXPANDING status has handling here; valueOf throws for a name that
	        	// is not a PlaylistStatus constant.
	        	String statusName = intent.getStringExtra("com.mivorio.dev842139.app994893.PlaylistManager.extra.STATUS");
	        	if (statusName != null) {
	        		PlaylistStatus status = PlaylistStatus.valueOf(statusName);
	        		switch (status) {
	        		case ERROR_EXPANDING:
	            		stopRefreshAnimation();
	            		break;
	        		}
	        	}
	        }
	    }
	} //End of PlaylistManagerReceiver

	/**
	 * Runs on a background thread and reads the activity's playlist, cache service and audio
	 * service through the activity field, which must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Audio552397 activity;

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean modified = false;
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				// keepSavedFiles decides whether downloaded files stay pinned, and
				// autoDownloadQueued whether queued items start downloading now.
				boolean keepSavedFiles = CacheSettings.keepSavedFiles();
				boolean downloadInBackground = CacheSettings.autoDownloadQueued();
    			if (activity.audioService != null) {
	        		boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
	        		// When the service is on another playlist, AudioItem.empty stands in as
	        		// current item so no row of this list counts as current.
	        		AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int numItems = activity.playlist.size();
					for (int i = 0; i < numItems; i++) {
						// Cancellation is checked once per item, so onStop stops the loop at the
						// next item.
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;
			    		boolean isCurrentItem = AudioItem.isSameItem(item, currentItem);
						if (activity.cacheService.isDownloaded(uri)) {
							// File is in cache - make sure persistence tracks settings
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							// Pinned files lose persistence when keepSavedFiles is off or the
							// cached file is gone from disk.
							if (cacheItem.persistent) {
								boolean isPersistent = keepSavedFiles &&
						    		((activity.cacheService != null) && (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) &&
						    		new File(activity.cacheService.getCachedPath(uri)).exists());
								if (!isPersistent) {
									activity.cacheService.setPersistent(uri, false);
							    	modified = true;
								}
							} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								// A downloaded but unpinned file is pinned when kept files are
								// allowed and it exists on disk, and reset to NONE otherwise;
								// either way the list needs a redraw.
								boolean isPersistent = keepSavedFiles &&
						    		((activity.cacheService != null) && (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) &&
						    		new File(activity.cacheService.getCachedPath(uri)).exists());
								if (isPersistent) {
									activity.cacheService.setPersistent(uri, true);
								} else {
							    	activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
								}
						    	modified = true;
							}
					    	CacheItem.Status status = cacheItem.status;
		    				// Queued items start downloading when background downloads are on and
		    				// the item is cacheable and not live; PLAYING or STREAMING marks on
		    				// other items become STOPPED.
		    				if (downloadInBackground && (status == CacheItem.Status.QUEUED)) {
					    		if (item.isCacheable() && !item.mediaType.isLive()) {
				           			activity.cacheService.downloadFile(item.uri);
				           		}
			    			} else if ((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) {
			    				if (!isSamePlaylist || !isCurrentItem) {
					    			activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
							    	modified = true;
			    				}
			    			}
						}
			    		// The service's current item of this playlist gets PLAYING, STREAMING or
			    		// PAUSED from the service's state; a stopped service leaves its status as
			    		// is.
			    		if (isSamePlaylist && isCurrentItem) {
			    			if (activity.audioService.isPlaying()) {
				    			activity.cacheService.setStatus(uri,
						    		activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
				    			modified = true;
			    			} else if (activity.audioService.isPaused()) {
				    			activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
				    	    	modified = true;
			    			}
			    		}
					}
				} else {
					// Without a playback service only the pinning checks run, so no play status is
					// changed.
					int numItems = activity.playlist.size();
					for (int i = 0; i < numItems; i++) {
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;
						if (activity.cacheService.isDownloaded(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							if (cacheItem.persistent) {
								boolean isPersistent = keepSavedFiles &&
						    		((activity.cacheService != null) && (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) &&
						    		new File(activity.cacheService.getCachedPath(uri)).exists());
								if (!isPersistent) {
									activity.cacheService.setPersistent(uri, false);
							    	modified = true;
								}
							} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								boolean isPersistent = keepSavedFiles &&
						    		((activity.cacheService != null) && (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) &&
						    		new File(activity.cacheService.getCachedPath(uri)).exists());
								if (isPersistent) {
									activity.cacheService.setPersistent(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
								}
						    	modified = true;
							}
						}
					}
				}
    		} else if (activity.playlist != null) {
    			AudioCacheService service = activity.cacheService;
			}
			return modified;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Rows redraw only when the sync changed something and the task wasn't cancelled.
			if ((!isCancelled()) && result && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
