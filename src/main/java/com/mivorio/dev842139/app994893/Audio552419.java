/*
 * Runs the screen for one audio playlist: it builds or loads the playlist, shows it in a
 * RecyclerView, and drives playback through a bound AudioService while a bound AudioCacheService
 * tracks downloaded copies of tracks. Commands go out as Intents started on those services, and
 * results come back as local broadcasts that the inner receivers turn into updates of the title,
 * seek bar, play/pause buttons and list rows. The playlist field is the shared state: playlist
 * manager broadcasts replace it, onServiceConnected and syncServicePlaylist reconcile it with the
 * service's copy, and most controls act on the service only while isPlayingCurrentPlaylist holds.
 * onStart binds the services and registers the receivers, and onStop saves, unbinds and
 * unregisters, so service-driven updates arrive only between the two. The long-press menu adds
 * ringtone, share, track-info and cache actions, and ringtone setting first passes write-settings
 * and storage permission steps.
 */
package com.mivorio.dev842139.app994893;

import android.Manifest;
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
import android.graphics.PorterDuff;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio552419 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Ids handed to showDialog: onCreateDialog builds the dialog for each id once, and
     * onPrepareDialog fills it or starts its work every time it is shown.
     */
    private static final int DialogTrackInfo = 2;
    private static final int DialogGetTrackInfo = 3;

    private static boolean flagEnabled = true;
    /**
     * Shared by every instance of the class; isParentReachable asks it whether the "material"
     * theme is in use.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and used as the background of the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Last text put in the track title view by setTrackTitle; it is saved under "StatusText" and
     * compared with the no_track string to decide whether a new title may overwrite it.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and dropped in onDestroy; it stays null until
     * the first connection, which is why nearly every use is guarded.
     */
    private AudioService audioService;
    /**
     * The four receivers below are created and registered in onStart and unregistered and nulled
     * in onStop, so a null value means "not registered".
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache service connects and cleared in onStop; while null, cache actions fall
     * back to starting the service with an Intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started when the cache service connects and cancelled in onStop so it does not outlive the
     * binding it reads from.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track-info dialog layout, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The track-info fields below hold what the info dialog shows; onSaveInstanceState writes them
     * and onCreate reads them back so the dialog shows the same text after recreation.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched for the progress dialog; onPrepareDialog starts the fetch
     * for it and showTrackInfo or a cancel clears it.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask infoTask;
    /**
     * URL compared by isNotLastBadHtml; volatile, so a value stored by any thread is seen by the
     * others without locking.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist goes through the playlist manager service (load, expand, save) rather
     * than being built directly from resources; it gates the save in onStop and AdLoader.resume in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true and both a playlist and the service are present, track 0 is played and the flag is
     * cleared.
     */
    private boolean playFirstTrackPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu; null before the menu exists or when refreshing is not
     * offered, in which case showRefreshAction only records the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it,
     * and it is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps its refresh item; set for playlists that go through the
     * playlist manager.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; its OK and cancel handlers clear
     * it.
     */
    boolean showingTrackInfo;
    /**
     * Local playlist; it is replaced by the service's own instance when the two match, and by the
     * manager's loaded or expanded list when those broadcasts arrive.
     */
    private Playlist playlist;
    private CacheOperations.StatusListener cacheStatusListener;
    /**
     * Views below are looked up lazily on first use; onStop drops seekBar and trackTitleView so
     * they are looked up again after the activity comes back.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playView;
    private ImageButton pauseView;
    /**
     * -1 means "not resolved yet"; onCreate fills it from ThemeResolver only in that case.
     */
    int themeColor = -1;
    /**
     * Together with pendingTrackIndex this holds a ringtone request (code 1, 2 or 3 and the
     * playlist index) while permission dialogs or the system settings screen are open; -1 means no
     * request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint of enabled controls and of active mode indicators; applyThemeColors recomputes it from
     * the toolbar theme.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint of inactive shuffle and repeat indicators; applyThemeColors derives it as the disabled
     * form of activeColor.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is true once the connection is up; serviceBinding is true from a bindService
     * call until onStop, so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The flags below decide which entries the long-press menu offers and which of them are acted
     * on, and whether share is an action bar item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the pause blink; each timer tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so the Runnables posted to it run on the UI thread even when the
     * poster runs elsewhere.
     */
    final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Playlist index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * cleared once consumed.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService; on connect it refreshes the controls and reconciles the local
     * playlist with the one the service holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries the service through serviceRef, and get() can give null, so the
            // checks below test audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed before the playlists are reconciled; the shuffle and repeat
            // indicators are refreshed at the end.
            updateControls();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    // When the service holds a different non-empty list, nothing is handed over:
                    // the service keeps playing its own list and the local one only fills the
                    // screen.
                    if (playlist.matches(svcPlaylist)) {
                        // The service and local copy are the same playlist. Use the service's one.
                        playlist = svcPlaylist;
                        // Position 0 and no auto-play, so taking over or handing over a list does
                        // not by itself start or move playback.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(svcPlaylist);
                    }
                } else {
                    // The service didn't have a playlist. Use the local one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A track requested through the launching intent takes precedence over playing the
                // first track; both flags are cleared once a track has been started.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrackPending = false;
                } else if (playFirstTrackPending) {
                    playTrack(0);
                    playFirstTrackPending = false;
                }
            }
            // The mode getters can fall back to the service's modes, so the indicators are redrawn
            // now that a service exists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it selects the cache file and starts
     * CacheSyncTask against the bound service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Selects "audio_cache.dat" and passes "Audio552419_cache.dat" to mergeAndDelete
            // before the sync task starts reading cache states.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio552419_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads every field through this reference, so it is set before execute()
            // puts it on the background thread.
            cacheSyncTask.activity = Audio552419.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flags are reset; audioCacheService itself is cleared in onStop.
            cacheBound = false;
            cacheStatusListener = null;
        }
    };

    // Toggles the visibility of the current time while paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time from the service, and reschedules itself every
     * second while the service reports playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // getPosition gives -1 when there is no position; the time then reads "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // Once playback stops the loop ends; updateControls posts it again when playback
                // resumes.
                if (audioService.isPlaying())
                    seekBar.postDelayed(Audio552419.this.progressUpdater, 1000L);
            }
        }
    };

    /**
     * Continues a ringtone request after the storage-permission prompt started in
     * setRingtoneWithPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The request code chosen in onContextItemSelected picks the sound type: 1
                // ringtone, 2 notification, 3 alarm; pendingTrackIndex holds the playlist index.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                // Codes other than 1, 2 and 3 are not ringtone requests and go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared on every outcome, granted or not, so a later settings-screen result cannot
        // replay a finished request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The up arrow is offered only when the theme checker reports the "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.usesTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio552419_activity_title);
    }

    /**
     * Gives "audio_event"; the callers below invoke it without using the result.
     */
    private static String audioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reuses one Toast so a new message replaces the one on screen instead of queueing behind it;
     * null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * If the menu is not built yet the request is only remembered; onCreateOptionsMenu shows the
     * spinner once the refresh item exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressPending = false;
        } else
            startProgressPending = true;
    }

    /**
     * Also clears any remembered request, so a later menu build does not start a spinner that is
     * no longer wanted.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressPending = false;
    }

    /**
     * Builds the action bar menu: share is promoted to an always-visible icon when enabled, and
     * refresh is kept only for playlists that can be reloaded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is captured here so showRefreshAction can put the spinner on it, and a
        // request made before the menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Marks the checked entry in the shuffle and repeat submenus from the current modes each time
     * the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any mode the switch does not name both check the "off" entry.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; items marked handled stop here, and the rest, including the
     * shuffle entries, also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                handled = true;
                String listeningText = "";
                // Text comes from the service's current track when it has one: the title, unless
                // it equals the no_track string, plus the web URI if the item has one; with no
                // service track it comes from the local playlist's current item.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        listeningText = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebUri()) {
                        if (listeningText.length() > 0)
                            listeningText = listeningText + " ";
                        listeningText = listeningText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    listeningText = buildListeningText(audioItem);
                }
                // The accent-name text is used only when both sources gave an empty string.
                if (listeningText.length() == 0)
                    listeningText = getString(R.string.listening_to, ThemeResolver.resolveAccentName(this, themeColor));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat entries are applied and marked handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                handled = true;
                // The scroll position is saved first so the list can return to it after the
                // expanded playlist is shown.
                saveListPosition();
                expandPlaylist();
                audioEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music control buttons and the shuffle and repeat indicators; views without an id
     * listed here are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The service is given the local playlist and told to play its current
                        // index, or index 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev842139.app994893.extra.TRACK_INDEX",
                                        playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev842139.app994893.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        audioEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    break;
                case R.id.stop:
                    if (audioService != null)
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    break;
                case R.id.prev:
                    // When the service plays this playlist, prev and next go to the service;
                    // otherwise they only move the local current index and redraw the rows,
                    // without starting playback.
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Tapping toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the
                    // new state.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Tapping cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                    // each step.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * A color of -1 means the swatch gave no toolbar color, so only the contrast color is applied;
     * applyThemeColors also treats -1 as "derive it from the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int color, int contrastColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(contrastColor);
    }

    /**
     * Recomputes the active and inactive tints and applies them to every control of the music bar;
     * shuffle and repeat start in the inactive tint until their update methods recolor them by
     * mode.
     */
    private void applyThemeColors(int contrastColor) {
        if (contrastColor == -1) {
            // With no contrast color the text color of the toolbar theme is used; when the theme
            // attribute is missing (0), activeColor keeps its earlier value.
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                contrastColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = contrastColor;
            }
        } else {
            activeColor = contrastColor;
        }
        // inactiveColor starts equal to activeColor and is replaced by its disabled form only when
        // a toolbar theme exists.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            inactiveColor = ThemeUtils.getDisabledColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);

        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleText = findViewById(R.id.track_title);
        if (trackTitleText != null) trackTitleText.setTextColor(activeColor);
        TextView timeCurrentText = findViewById(R.id.time_current);
        if (timeCurrentText != null) timeCurrentText.setTextColor(activeColor);
        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotalText = findViewById(R.id.time_total);
        if (timeTotalText != null) timeTotalText.setTextColor(activeColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Ends the pending track-info request: the task is done.
    void clearTrackInfoTask() {
        infoTask = null;
    }

    // Ends the pending track-info request: no item waits for its info any more.
    void clearPendingTrackInfoItem() {
        pendingItem = null;
    }

    // Readies the track-info view for new content: it opens at its top.
    final Runnable resetTrackInfoScrollRunnable = new Runnable() {
        @Override
        public final void run() {
            trackInfoScrollY = 0;
        }
    };

    /**
     * Sets up the screen, restores saved state, records the auto-play request and either starts
     * loading the playlist through the manager service or builds it from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio552419_activity_title);
        // The music controls arrive as a ViewStub; NO_ID keeps the inflated layout's own id, and
        // the stub is hidden if nothing was inflated.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            if (musicControlsStub.inflate() == null) musicControlsStub.setVisibility(View.GONE);
        }
        // Every control button reports to this activity's onClick, which tells them apart by view
        // id.
        if (playView == null) playView = findViewById(R.id.play);
        if (playView != null) playView.setOnClickListener(this);
        if (pauseView == null) pauseView = findViewById(R.id.pause);
        if (pauseView != null) pauseView.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when only row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = ThemeResolver.getColorScheme(this);
        boolean isTrackInfo = false;
        if (savedInstanceState != null) {
            // Track info counts as open when the dialog was showing or a fetch was pending; that
            // choice also sets the playlist age limit below.
            isTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) isTrackInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before any service broadcast arrives.
            if (statusText != null) setTrackTitle(statusText);
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing; refreshList or onServiceConnected plays this index
            // once a playlist and the service are both present.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstTrackPending = false;
        // When the manager is already loading, as after recreation during a load, no second load
        // is started; its broadcast will still reach this activity once onStart registers the
        // receiver.
        if (!Audio552419_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio552419_track_types,
                    R.array.Audio552419_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A cached playlist older than one day is reloaded; with track info open or
                // pending the age limit is 0.
                long ageLimitMilliSeconds = !showingTrackInfo && !isTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                // Asks the manager to load "Audio552419_playlist.json" with the age limit above;
                // the result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                Intent serviceIntent = new Intent("com.mivorio.dev842139.app994893.Audio552419.PlaylistManager.action.LOAD", null,
                        this, Audio552419_PlaylistManager.class);
                serviceIntent.putExtra("com.mivorio.dev842139.app994893.PlaylistManager.extra.FILENAME",
                        "Audio552419_playlist.json");
                serviceIntent.putExtra("com.mivorio.dev842139.app994893.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        ageLimitMilliSeconds);
                startService(serviceIntent);
            } else {
                // A playlist that is not expandable is built straight from the four resource
                // arrays with the saved modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio552419/playlist_7";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio552419_track_files,
                        R.array.Audio552419_track_titles,
                        R.array.Audio552419_track_descriptions,
                        R.array.Audio552419_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // Flags are recomputed only on a fresh start; after recreation the restored values are
            // kept.
            if (savedInstanceState == null)
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio552419_track_types,
                        R.array.Audio552419_track_files);
            // A load started by an earlier instance may still be expanding, so the spinner is
            // shown again.
            if (Audio552419_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdLoader.load();
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // Initial tint from the toolbar theme; onToolbarSwatchReady may recolor later.
        applyThemeColors(-1);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when the device reports a phone type or no TelephonyManager exists; ringtone setting
     * and its menu entry depend on it.
     */
    private boolean isCellularAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the request, then makes sure storage write permission is granted: if not, it shows a
     * rationale dialog or asks directly and finishes in onRequestPermissionsResult; if granted, it
     * sets the sound now and clears the request.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial the user first sees an explanation, and only OK asks the
            // system again with the stored request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio552419.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    requestCode);
            // Callback is onRequestPermissionsResult.
            return;
        }
        // Request codes map to sound types: 1 ringtone, 2 notification sound, 3 alarm sound.
        switch (requestCode) {
            case 1:
                setRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request and offers the system screen for changing system settings;
     * onActivityResult with code 50 continues once the user returns.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for this app's own package, so
                                // only its permission toggle is shown.
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev842139.app994893"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before Android M the permission is granted at install time, so only M and later need the
     * runtime check.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * One listener serves both buttons and tells them apart by the button code; the cancel
     * listener covers back presses and taps outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Validates storage, playlist, index and stream type, then hands the item, the playlist folder
     * and the sound type to SetRingtoneService.
     */
    private void setRingtoneOfType(int index, int type) {
        // Every failure path ends in a toast; only some of them name the sound type.
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) item = playlist.getItem(index);
                if (item != null) {
                    if (item.mediaType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone needs telephony, while notification and alarm sounds are set
                        // on any device; a ringtone request without telephony only shows a toast.
                        if (isCellularAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev842139.app994893.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev842139.app994893.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev842139.app994893.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Name of a sound type for messages; any type other than the three RingtoneManager types
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * Code 50 is the return from the write-settings screen: with access now granted, the stored
     * request goes on to the storage permission step; without it, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fills the track-info fields from the item and its stream metadata and swaps the progress
     * dialog for the info dialog, on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DialogGetTrackInfo);
                    String shoutcastInfo = "";
                    // StreamMetadata.empty() is compared by identity, so only that shared instance
                    // or null counts as "no metadata".
                    if (info != null && info != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (info.getStreamTitle().length() > 0)
                            trackTitle = item.title + newLine + newLine + info.getStreamTitle();
                        else
                            trackTitle = item.title;
                        // The status block has one line each for online state, current and unique
                        // listeners, peak, maximum and bitrate; online is any non-zero value.
                        shoutcastInfo = getString(info.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcastInfo += newLine + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        shoutcastInfo += newLine + getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        shoutcastInfo += newLine + getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        shoutcastInfo += newLine + getString(R.string.metadata_bitrate, info.bitrate);
                    } else
                        trackTitle = item.title;
                    trackShoutcast = shoutcastInfo;
                    // Artist, album and year are emptied so onPrepareDialog hides their sections
                    // for this item.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // Each new item opens at the top of the dialog's scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogTrackInfo);
                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns the listening_to message around a text built from the item; with no title the text
     * is the item's URI, and with neither it is empty.
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Builds "title (artist, album, year)" with only the present parts, e.g. "Song
                // (Band, Live)"; with none of them just the title is used.
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum)
                            text = text + ", " + album;
                        if (hasYear)
                            text = text + ", " + year;
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear)
                            text = text + ", " + year;
                    } else if (hasYear)
                        text = text + year;
                    text = text + ")";
                } else
                    text = title;
                // A web URI is added after the text, separated by one space.
                if (audioItem.hasWebUri())
                    text = (text.length() > 0 ? text + " " : text) + audioItem.uri;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                    text = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * True only when the service is bound, a local playlist exists and it matches the playlist the
     * service holds; most controls act on the service only in this case.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in the inactive tint; SHUFFLE only switches the tint
     * to active and keeps the current icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat indicator's icon and tint: ONE_TRACK uses its own icon, and OFF and
     * ALL_TRACKS share the plain repeat icon, active for ALL_TRACKS and inactive for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The text is kept in statusText even when the view is missing, so it can be saved and
     * compared later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * The manager reads the playlist from its static slot, so setLoadedPlaylist must come before
     * startService.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev842139.app994893.Audio552419.PlaylistManager.action.SAVE", null,
                this, Audio552419_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev842139.app994893.PlaylistManager.extra.FILENAME",
                "Audio552419_playlist.json");
        Audio552419_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Seeds the manager with a new playlist carrying the current modes and owner name, then asks
     * it to expand the four resource arrays into that playlist and save the result; the spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        // The application context is used so the started service is not tied to this activity
        // instance.
        Intent serviceIntent = new Intent("com.mivorio.dev842139.app994893.Audio552419.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio552419_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio552419/playlist_7";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        Audio552419_PlaylistManager.setLoadedPlaylist(expander.build());
        serviceIntent.putExtra("com.mivorio.dev842139.app994893.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio552419_track_files);
        serviceIntent.putExtra("com.mivorio.dev842139.app994893.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio552419_track_titles);
        serviceIntent.putExtra("com.mivorio.dev842139.app994893.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio552419_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev842139.app994893.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio552419_track_types);
        serviceIntent.putExtra("com.mivorio.dev842139.app994893.PlaylistManager.extra.FILENAME",
                "Audio552419_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev842139.app994893.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshAction();
    }

    // Hands the new playlist to the service, keeping the current track position when the
    // service was already playing the same tracks.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                // When the service's list is identical to the old local one, the new list keeps
                // its own index; when it is neither identical nor matching the new list, the
                // service keeps its list and nothing is changed.
                if (!svcPlaylist.isIdentical(playlist)) {
                    if (!svcPlaylist.matches(newPlaylist))
                        return;
                    // The service's index is reused as it is when it still points at the item
                    // being played; only a missing or stale index triggers a search of the new
                    // list, first for the item and then for its URI.
                    int currentIndex = svcPlaylist.getCurrentIndex();
                    // Example: the service's index is -1 while it plays item X, and X sits at
                    // position 5 of the new list, so 5 becomes the new current index.
                    if (currentIndex == -1 ||
                            !AudioItem.isSameItem(svcPlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOf(item.uri);
                        } else
                            currentIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The new list takes over the service's playback state before it is handed to the
                // service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Receives playlist manager broadcasts and swaps the loaded or expanded playlist in as the
     * local playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app994893.Audio552419.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service is bound and
                // either holds no playlist or holds one matching the old local list.
                boolean updateService = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist));
                // The modes are read before the swap and copied onto the new list, since the saved
                // preferences decide them rather than the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio552419_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved again so the file reflects the current modes.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev842139.app994893.Audio552419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt by expanding the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app994893.Audio552419.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Expanding already saves the result, through the SAVE_AFTER_EXPANDING extra sent
                // in expandPlaylist, so no save is started here.
                Playlist expandedPlaylist = Audio552419_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when no expanded playlist was available.
                hideRefreshAction();
            } else if (!"com.mivorio.dev842139.app994893.Audio552419.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev842139.app994893.Audio552419.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev842139.app994893.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status travels as an enum name; a name not in PlaylistStatus makes
                    // valueOf throw IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev842139.app994893.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev842139.app994893.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A failed delete or download tells why.
            String message = intent.getStringExtra("com.mivorio.dev842139.app994893.extra.ERROR_MESSAGE");
            if (message != null && message.length() > 0)
                Toast.makeText(Audio552419.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns playback broadcasts from AudioService into screen updates; broadcasts are ignored
     * while the service is not playing the local playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.mivorio.dev842139.app994893.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev842139.app994893.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app994893.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button and resets the time, so the screen follows
                    // the new track before its first position arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTitle());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // After a stop the title is cleared, unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // Playing does a full updateControls, which also restarts the
                        // once-a-second progress loop.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the current-track marking follows
                // playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev842139.app994893.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev842139.app994893.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            } else if ("com.mivorio.dev842139.app994893.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev842139.app994893.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped, a title that was already cleared stays
                // blank instead of taking the new text.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev842139.app994893.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev842139.app994893.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; TRACK_CHANGED broadcasts are received
                // but change nothing here.
                String text = intent.getStringExtra("com.mivorio.dev842139.app994893.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Puts the current playlist into the RecyclerView, creating the adapter on the first call,
     * restores the saved scroll position, and may start a pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio552419));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.matches(audioService.getPlaylist());
                // Playback starts only when the service is loading, or paused on a different list;
                // playFirstTrackPending stays set while the service is not yet available.
                if (audioService.isLoading() || audioService.isPaused() && !isSame)
                    playTrack(autoPlayTrack);
                // The intent's track is consumed on the first refresh with a service, whether or
                // not it was played.
                autoPlayTrack = -1;
            } else if (playFirstTrackPending) {
                boolean isSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isLoading() || audioService.isPaused() && !isSame)
                    playTrack(0);
            } else return;
            playFirstTrackPending = false;
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * Shows exactly one of play and pause; a playing service counts as playing here only when it
     * plays the local playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playView == null)
            playView = findViewById(R.id.play);
        if (playView != null) {
            if (isPlaying) {
                playView.setVisibility(View.GONE);
            } else {
                playView.setVisibility(View.VISIBLE);
            }
        }
        if (pauseView == null)
            pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            if (isPlaying) {
                pauseView.setVisibility(View.VISIBLE);
            } else {
                pauseView.setVisibility(View.GONE);
            }
        }
    }

    private void startBlink() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Also makes the time visible again, so stopping during the hidden phase of a blink does not
     * leave it hidden.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service when it plays this playlist;
     * otherwise disables the seek bar and shows the idle state.
     */
    private void updateControls() {
        // Looked up on every call, since onStop drops the seek bar reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is used only when nothing meaningful is shown yet: no
                    // view yet, no text, or the no_track text.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getTitle());
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00".
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service plays this playlist; the
                // elapsed time follows the drag in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Makes the index current in the local list and, when the adapter has an item there and a
     * service reference exists, tells the service to play it.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app994893.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // The reference can outlive the connection after onServiceDisconnected; the same play
            // Intent is then used to bind again, and onServiceConnected refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Binds both services and registers the four receivers; each step checks its flag or field
     * first, so a repeated call does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binding with BIND_AUTO_CREATE creates the service if needed; the START action and
            // player type 0 travel with the bind Intent.
            Intent intent = new Intent("com.mivorio.dev842139.app994893.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app994893.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev842139.app994893.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev842139.app994893.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev842139.app994893.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev842139.app994893.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev842139.app994893.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994893.Audio552419.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app994893.Audio552419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app994893.Audio552419.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app994893.Audio552419.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app994893.Audio552419.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Refreshed now, since broadcasts sent while stopped were not received.
        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving it, stops the cache sync,
     * unbinds both services, unregisters the receivers and resets the views and spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio552419_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A binding is undone whether it completed or is still in progress.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache connection is always unbound and its reference dropped; onStart binds it
        // again.
        unbindService(cacheConnection);
        cacheBound = false;
        audioCacheService = null;
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        // The spinner belongs to the menu of this visible instance; a load still running shows it
        // again in onCreate through isExpanding.
        hideRefreshAction();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdLoader.load();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list scroll position and playback state each time the screen loses the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable)
            AdLoader.resume();
    }

    /**
     * Builds the managed dialogs once per id: the track-info dialog around an inflated layout, and
     * an indeterminate progress dialog for the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case DialogTrackInfo:
                // Kept in a field because onPrepareDialog and onSaveInstanceState reach into this
                // layout.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DialogGetTrackInfo:
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog builds a new one.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DialogGetTrackInfo);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog it fills the sections from the track fields; for the progress dialog it
     * starts the fetch for pendingItem, so a fetch starts each time that dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DialogTrackInfo:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    // An empty title is replaced by the track_has_no_title string.
                    if (titleView != null)
                        titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle :
                                getString(R.string.track_has_no_title));
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, status, description) shows its heading,
                    // divider and text only when its text is non-empty, and hides all three
                    // otherwise.
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            case DialogGetTrackInfo: {
                // pendingItem is read once here and set again before each fetch, since
                // showTrackInfo clears it when the result arrives.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.mediaType.isLive()) { // SHOUTcast 7.html status page
                        // A live stream's status page is fetched unless its URL equals the last
                        // failed one; in that case the info dialog opens with empty metadata.
                        if (isNotLastBadHtml(item.uri)) {
                            pendingItem = item;
                            Audio552419$16 callback = new Audio552419$16(this, item);
                            HtmlMetadataTask htmlTask = new HtmlMetadataTask(callback);
                            infoTask = htmlTask;
                            htmlTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, StreamMetadata.empty());
                        return;
                    }
                    // regular metadata
                    pendingItem = item;
                    Audio552419$17 callback = new Audio552419$17(this, item);
                    // Items packaged as assets are read through an asset descriptor; everything
                    // else goes to BitrateFetchTask by URI.
                    if (item.isAsset()) {
                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        infoTask = metadataTask;
                        try {
                            String filename = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder uses "a.mp3" alone.
                            String absoluteFilename = folder != null && !"".equals(folder) ?
                                    folder + "/" + filename : filename;
                            metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(absoluteFilename)});
                        } catch (IOException exception) {
                            // A missing asset clears the fetch state and posts the object built
                            // from the item to the handler.
                            exception.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new Audio552419$18(this, item));
                        }
                        return;
                    }
                    BitrateFetchTask bitrateTask = new BitrateFetchTask(callback);
                    infoTask = bitrateTask;
                    bitrateTask.execute(new String[]{item.uri});
                    return;
                }
                // With no item to fetch, the object built here is posted to the handler instead.
                if (handler != null)
                    handler.post(new Audio552419$19(this));
                break;
            }
        }
    }

    /**
     * Writes the track-info and menu state under the same keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken live from the open dialog, so the restored dialog reopens at
        // the same place.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Long-press menu entries carry the track index as item id and the action as group id, as
     * added in onTrackContextMenu; groups without a case go to the superclass, and all others
     * return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);
        Intent intent = null;
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Ringtone, notification and alarm entries first need write-settings access;
                    // once it is there they go on to the storage permission step with request
                    // codes 1, 2 and 3.
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null) {
                            String listeningText = buildListeningText(shareItem);
                            if (listeningText.length() == 0)
                                listeningText = getString(R.string.listening_to, ThemeResolver.resolveAccentName(this, themeColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(index);
                    if (infoItem != null) {
                        // The item is stored before showDialog, because onPrepareDialog reads
                        // pendingItem to start the fetch.
                        pendingItem = infoItem;
                        showDialog(DialogGetTrackInfo);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Download-and-play is offered only for cacheable items that are not live
                    // streams.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.mediaType.isLive()) {
                        // Each PendingIntent gets its own request code from
                        // NotificationIds.nextId(); Intent extras are not part of PendingIntent
                        // matching, so a shared code with flags 0 would return the earlier one
                        // with its old extras.
                        int notifId = NotificationIds.nextId();
                        String notifTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev842139.app994893.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev842139.app994893.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev842139.app994893.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.mivorio.dev842139.app994893.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.mivorio.dev842139.app994893.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio552419_PlaylistManager.getActionPrefix());
                        if (notifTitle != null && !notifTitle.isEmpty())
                            playIntent.putExtra("com.mivorio.dev842139.app994893.extra.TITLE", notifTitle);
                        // The notification's play Intent also carries a PendingIntent that loads
                        // the saved playlist file.
                        Intent loadIntent = Audio552419_PlaylistManager.createLoadIntent(this, "Audio552419_playlist.json");
                        playIntent.putExtra("com.mivorio.dev842139.app994893.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                        PendingIntent notificationIntent = PendingIntent.getService(this, notifId, playIntent, 0);
                        if (notificationIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise the same request is sent as a DOWNLOAD Intent with the
                            // autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, notificationIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev842139.app994893.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app994893.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev842139.app994893.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev842139.app994893.extra.AUTOPLAY_INTENT", notificationIntent);
                                startService(intent);
                            }
                            audioEventName();
                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.mediaType.isLive()) {
                        // Plain download without autoplay; the Intent route is used only while the
                        // cache service is not bound.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev842139.app994893.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app994893.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev842139.app994893.extra.AUTOPLAY", false);
                            startService(intent);
                        } else
                            audioCacheService.downloadFile(audioItem.uri);
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it this entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                audioEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only on the track the service is currently playing from this
                // playlist.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean doNotify = false;
                    // For the current track the service seeks to 0 and the cached progress is
                    // reset; for any other track only the cached progress is reset, and only when
                    // the cache service is bound.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getItemUrl(index), 0);
                        doNotify = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUrl(index), 0);
                        doNotify = true;
                    }
                    if (doNotify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev842139.app994893.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app994893.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else
                            audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Row taps play that index; a negative index, as from a row without a position, is ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) return;
        playTrack(index);
        audioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row: the group id picks the action and the item id is the
     * track index, which onContextItemSelected reads back.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item.
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also needs telephony, matching the check in setRingtoneOfType.
            if (ringtoneMenuEnabled && isCellularAvailable())
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            // Playback actions are passed as available when the row is the track being played, or
            // when the cache service is bound as well; cache actions need the cache service.
            boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index);
            PlaylistAdapter.addTrackActions(menu, index, item, current,
                    audioService != null && (current || audioCacheService != null), audioCacheService != null);
        }
    }

    /**
     * Cancels a running info fetch and drops the service reference before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * True only when the cache service is bound and the cached path it gives for this URI exists
     * as a file.
     */
    private boolean isCachedFileAvailable(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getCachedPath(filePath)).exists();
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute by cacheConnection; doInBackground reads the activity's playlist and
         * services through it off the UI thread.
         */
        Audio552419 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Both branches compare each downloaded item's persistence with the "keep saved files"
            // setting and the file on disk; only the branch with an audio service also handles
            // queued downloads and play states.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean saveCache = CacheSettings.keepSavedFiles();
                boolean doDownload = CacheSettings.autoDownloadQueued();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem current = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // With another list playing, current is AudioItem.empty() and no item
                            // counts as current.
                            boolean isCurrentItem = AudioItem.isSameItem(item, current);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A persistent item stays persistent only while keeping files is
                                // on and its file exists; a DOWNLOADED non-persistent item becomes
                                // persistent in that case, or goes back to NONE otherwise.
                                if (cacheItem.persistent) {
                                    if (!(saveCache && activity.isCachedFileAvailable(uri))) {
                                        activity.audioCacheService.setPersistent(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (saveCache && activity.isCachedFileAvailable(uri))
                                        activity.audioCacheService.setPersistent(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued items are downloaded when auto-download is on; any other
                                // item still marked PLAYING or STREAMING is set to STOPPED.
                                if (doDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.mediaType.isLive())
                                        activity.audioCacheService.downloadFile(item.uri);
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets its status from the service even when it is
                            // not downloaded: STREAMING or PLAYING while playing, PAUSED while
                            // paused, and no change otherwise.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        newStatus = CacheItem.Status.STREAMING;
                                    else
                                        newStatus = CacheItem.Status.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.persistent) {
                                if (saveCache && activity.isCachedFileAvailable(uri))
                                    continue;
                                activity.audioCacheService.setPersistent(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                    continue;
                                if (saveCache && activity.isCachedFileAvailable(uri))
                                    activity.audioCacheService.setPersistent(uri, true);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The return value tells onPostExecute whether any status changed.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only after a change and only if the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the first fully visible row, the playback state and the current index in this
     * activity's own preferences; a NO_POSITION result, as with an empty list, is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION)
                pos = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // is paused further.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(pos);
        }
    }

    /**
     * Mode is stored as its enum name in a named preferences file separate from the list-position
     * file; a missing value reads as OFF, and a name not in the enum makes valueOf throw.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * The saved mode wins; the playlist, then the service, then OFF are used only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the local list and the service's list, redraws the indicator, stores the
     * mode name under "PLAYLIST_MODE" and shows the message if there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        // The service's list is shuffled again only when it does not have the same tracks as the
        // local list, or when no local list exists.
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                if (playlist != null ? !svcPlaylist.hasSameTracks(playlist) : true)
                    svcPlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Applies the mode to the service and the local list, redraws the indicator, stores it under
     * "REPEAT_MODE" and shows the message if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev842139.app994893.AudioActivity", MODE_PRIVATE);
    }

    private boolean isNotLastBadHtml(String url) {
        // False for the URL of the last page that failed, and for a null URL.
        return url != null && !url.equals(lastBadHtml);
    }
}
