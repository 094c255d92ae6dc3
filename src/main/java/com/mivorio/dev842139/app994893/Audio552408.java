/*
 * Runs an audio player screen. It lists a playlist in a RecyclerView, reflects the bound
 * AudioService in a bar of play, pause, skip, shuffle and repeat controls with a seek bar, and
 * offers per-row actions such as setting a system sound, sharing, caching and showing track info.
 * The playlist is either built directly from resource arrays or loaded, expanded and saved as a
 * JSON file by Audio552408_PlaylistManager, whose results come back as local broadcasts handled by
 * PlaylistManagerReceiver. Both services are bound in onStart and unbound in onStop. Playback
 * commands go to AudioService as intents, and its state returns through AudioServiceReceiver. A
 * second bound AudioCacheService tracks downloads, CacheSyncTask reconciles its records with the
 * playlist in the background, and shuffle, repeat and track-info dialog state survive restarts
 * through preferences and the saved instance bundle.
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

/**
 * Receives its own button clicks through onClick, and row taps and long-press menus from
 * PlaylistAdapter through the two listener interfaces. Most fields below are shared between
 * lifecycle callbacks, broadcast receivers, dialogs and service connections, so each is
 * null-checked where it is used.
 */
public class Audio552408 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the current theme is the
     * material one.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    /**
     * Last swatch color from onToolbarSwatchReady, painted as the background of the music controls
     * bar.
     */
    private int toolbarColor;
    /**
     * Text last put into the track title. It is saved in the instance bundle and compared with the
     * no_track string to decide whether the title may be replaced.
     */
    private String statusText;
    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy. Clicks and broadcasts
     * can arrive before binding completes, so every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Registered with the local broadcast manager in onStart and unregistered in onStop. Null
     * means not registered, which keeps onStart from registering a second receiver.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * True from cacheConnection.onServiceConnected until onStop or a disconnect; onStart binds
     * again only while it is false.
     */
    private boolean cacheBound;
    /**
     * Null while the cache service is not bound. Context actions then fall back to starting
     * AudioCacheService with an explicit intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;
    /**
     * The running cache reconciliation, started when the cache service connects and cancelled in
     * onStop.
     */
    private CacheSyncTask syncTask;
    /**
     * Content view of the track-info dialog (id 2). It is inflated in onCreateDialog and filled
     * each time in onPrepareDialog.
     */
    private View infoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is saved on recreation,
     * reapplied when the dialog is prepared and reset to 0 whenever a new track is shown.
     */
    int infoScrollY;
    /**
     * These strings feed the track-info dialog rows. setTrackInfo fills them, onSaveInstanceState
     * carries them across recreation, and a null or empty value hides its row.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) shows. It is parcelled
     * into the saved state, so the fetch starts again after recreation.
     */
    AudioItem pendingInfoItem;
    /**
     * The running metadata fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * URI of the last live stream whose metadata fetch returned nothing. A second request for the
     * same URI skips the network and shows empty info. It is volatile because the completion
     * listener writes it.
     */
    volatile String lastBadHtml;

    /* Whether the playlist can be expanded */
    private boolean playlistExpandable;

    /**
     * When true, refreshList or the player connection plays track 0. onCreate starts it as false.
     */
    private boolean needsAutoPlay;
    /**
     * Set when the framework retains state for a configuration change, and cleared again in
     * onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh options item, kept only while needRefreshAction holds. Its action view becomes a
     * spinner while the playlist expands.
     */
    private MenuItem refreshItem;
    /**
     * Records that a spinner was asked for before the options menu existed, so onCreateOptionsMenu
     * can show it. Saved in the instance bundle.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * -1 means not resolved yet. onCreate asks ThemeResolver for it, and both share actions use it
     * for their fallback text.
     */
    int colorScheme = -1;

    /* Stored while we're waiting for the user to grant us permission to write files */
    private int pendingRequestCode = -1;
    /**
     * Playlist position for the pending sound request; -1 means none. The paired request code is 1
     * for ringtone, 2 for notification sound and 3 for alarm sound.
     */
    private int pendingTrack = -1;

    /* Info about currently loaded playlist */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list this screen shows. After the player connects with a matching list, this can be the
     * very object the service plays.
     */
    private Playlist currentPlaylist;

    /* Player controls */
    private SeekBar seekBar;
    /**
     * Time labels, looked up lazily and then cached by setCurrentTime and setTotalTime.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view. It is cleared in playTrack and onStop so that the next setTrackTitle
     * looks it up again.
     */
    private TextView titleView;
    /**
     * Play and pause share one spot: updatePlayControls keeps exactly one of them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Reused by showToast, so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Tint for controls that are on. applyToolbarTheme replaces this starting value from the
     * toolbar theme or the swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators when off, derived from activeColor in
     * applyToolbarTheme.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * True once the player connection succeeds. bindPending covers the time between bindService
     * and that callback, so onStart and playTrack do not bind a second time.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Switches for the context-menu sound and share entries. shareOnBar pins the share item to the
     * action bar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOnBar = true;

    /**
     * Flips on every blink tick to show or hide the current time while paused.
     */
    private boolean blinkOn;
    /**
     * Created with the activity on the main thread, so posted work such as swapping dialogs runs
     * on the UI thread after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    private int autoPlayTrack = -1; // -1 = do not auto play

    /**
     * True while the track-info dialog is meant to be open. It is saved so the dialog reopens
     * after recreation, and cleared when the dialog is closed.
     */
    boolean trackInfoShown;

    /**
     * Builds share text for a track. The title is followed by whichever of artist, album and year
     * are non-empty, in parentheses and comma-separated, then by the URI when it is a web address.
     * For example, title Song, artist Band, no album and year 1999 give Song (Band, 1999). Without
     * a title only the URI is used, and the result is always passed through the listening_to
     * string, even when it is empty.
     */
    private String getNowPlayingText(AudioItem track) {
        String result = "";

        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // Parentheses are added only when at least one detail exists, so a bare title
                // never ends in empty brackets.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";

                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", ";
                            title += album;
                            if (haveYear) {
                                title += ", ";
                                title += year;
                            }
                        } else if (haveYear) {
                            title += ", ";
                            title += year;
                        }
                    } else {
                        if (haveAlbum) {
                            title += album;
                            if (haveYear) {
                                title += ", ";
                                title += year;
                            }
                        } else if (haveYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                result = title;

                // A web link follows the title after a single space, so the shared text also
                // points at the stream or file.
                if (track.hasWebUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += track.uri;
                }
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    result = track.uri;
                }
            }
        }

        // The composed text becomes the format argument of the listening_to resource.
        return getString(R.string.listening_to, result);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once external storage write permission
     * is held. Code and track are stored first, because the permission prompt answers later in
     * onRequestPermissionsResult, which reads pendingTrack. Codes 1, 2 and 3 map to TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM. Code 0 or any other code does nothing.
     */
    private void setSoundWithPermission(int requestCode, int track) {
        pendingRequestCode = requestCode;
        pendingTrack = track;

        // Check WRITE_EXTERNAL_STORAGE permissions
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal the system asks for an explanation, so a confirm dialog
            // explains before the permission is requested again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Request access with rationale
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // OK requests the permission under the stored code; the answer
                                    // arrives in onRequestPermissionsResult.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permissions
                                        ActivityCompat.requestPermissions(
                                                Audio552408.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    // Cancel clears the stored request so a later callback cannot
                                    // act on stale values.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                // No explanation needed: the request goes out directly with the caller's code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: the sound is set immediately, without a prompt.
            switch (requestCode) {
                // default shares the empty case-0 branch, so unknown codes are ignored.
                default:
                case 0:
                    break;

                case 1:
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is cleared after acting so onActivityResult cannot replay it.
            pendingRequestCode = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Asks the user, through a confirm dialog, to open the system screen that lets this app change
     * system settings. Changing a system sound needs that grant on newer releases. The request is
     * stored so onActivityResult can continue it; choosing Cancel or dismissing the dialog clears
     * it.
     */
    private void requestWriteSettings(int requestCode, int track) {
        pendingRequestCode = requestCode;
        pendingTrack = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The settings screen opens for this package. Its result comes
                                // back to onActivityResult under request code 50.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev842139.app994893"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            default:
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * Fills the info dialog fields from a track and optional stream metadata. With metadata, the
     * title gains two line breaks and the stream's current title, and the comment lists online
     * status, current and unique listeners, peak, maximum and bitrate, one per line. Without
     * metadata only the title and the description are kept.
     */
    private void setTrackInfo(AudioItem track, StreamMetadata metadata) {
        String sep = System.getProperty("line.separator");

        // The empty marker is compared by reference, so only the exact instance returned by
        // StreamMetadata.empty() counts as no metadata.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            infoTitle = track.title;
            int len = metadata.getStreamTitle().length();
            // Only a non-empty stream title is appended; otherwise the track title stands alone
            // with no trailing breaks.
            if (len > 0) {
                infoTitle += sep;
                infoTitle += sep;
                infoTitle += metadata.getStreamTitle();
            }

            int online = metadata.online;
            int current = metadata.currentListeners;
            int peak = metadata.peakListeners;
            int max = metadata.maxListeners;
            int uniqueListeners = metadata.uniqueListeners;
            int bitrate = metadata.bitrate;
            infoComment = "";
            // online is treated as a flag: any non-zero value selects the online status text.
            String status = getString(online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            String currentLine = getString(R.string.metadata_current_listeners,
                    current, uniqueListeners);
            String peakLine = getString(R.string.metadata_peak_listeners, peak);
            String maxLine = getString(R.string.metadata_max_listeners, max);
            String bitrateLine = getString(R.string.metadata_bitrate, bitrate);
            infoComment = status + sep
                    + currentLine + sep
                    + peakLine + sep
                    + maxLine + sep
                    + bitrateLine;
        } else {
            infoTitle = track.title;
            infoComment = "";
        }

        // Artist, album and genre are always cleared, so their rows are hidden in the info dialog.
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";

        // The description comes from the track on both paths, so it shows even for streams without
        // metadata.
        infoDescription = track.description;
    }

    /**
     * Ends a fetch and switches from the progress dialog to the info dialog. The task and pending
     * item are cleared at once, so a cancel or save that happens meanwhile sees no fetch in
     * progress. The swap is posted to the handler so it runs after the current callback, including
     * when onPrepareDialog for id 3 calls this directly.
     */
    void showTrackInfo(final AudioItem track, final StreamMetadata metadata) {
        metadataTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than just dismissed, so the next
                    // showDialog(3) builds a fresh one and prepares a new fetch.
                    removeDialog(3);
                    setTrackInfo(track, metadata);
                    // Each newly shown track opens scrolled to the top.
                    infoScrollY = 0;
                    trackInfoShown = true;
                    showDialog(2);
                    isNotLastBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * Row tap from PlaylistAdapter: plays that position. Negative positions are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. Each item's group id names the action and its item id
     * carries the row position, which onContextItemSelected reads back. Groups 1 to 4 and 6 are
     * added here, and PlaylistAdapter.addTrackActions adds the cache and playback entries.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem track = currentPlaylist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with a phone radio, as isMobileDevice
            // reports.
            if (ringtoneEnabled && isMobileDevice()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // current is true only when the service plays this playlist and this row is its
            // current track. It shapes which playback entries the adapter adds.
            boolean current = isPlayingPlaylist() && currentPlaylist.isCurrentIndex(position);
            // The fourth argument is true when the player service is bound and either the row is
            // current or the cache service is bound; the fifth is true when the cache service is
            // bound.
            PlaylistAdapter.addTrackActions(menu, position, track, current,
                    audioService != null && (current || cacheService != null), cacheService != null);
        }
    }

    /**
     * Analytics title, taken from the same string as the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio552408_activity_title);
    }

    /**
     * Fixed type label reported to analytics for this screen.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Names of this screen's parent activities, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Up navigation is offered only while the theme checker reports the material theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.usesTheme(Audio552408.this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Tints the shuffle button: the active color while shuffling, otherwise the default shuffle
     * icon in the inactive color. The view may be missing from the layout, in which case nothing
     * changes.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's list and the service's list, updates the icon,
     * stores the mode and optionally shows a toast. Turning shuffle on reorders the activity's
     * list at once. The service's list is reordered only when there is no activity list or it does
     * not hold the same tracks as the activity's list; otherwise it keeps its order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist playerPlaylist = null;
        if (audioService != null) {
            playerPlaylist = audioService.getPlaylist();
        }
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (currentPlaylist == null || !playerPlaylist.hasSameTracks(currentPlaylist)) {
                    playerPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Save mode so it can be restored later
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE as the enum name, which getSavedShuffleMode parses
                // back with valueOf. commit writes synchronously, before the toast appears.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Options menu choices pass null, so only the toolbar button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows repeat state through icon and tint. ALL_TRACKS uses the repeat icon in the active
     * color, ONE_TRACK the repeat-one icon in the active color, and OFF the repeat icon in the
     * inactive color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes a repeat mode to the service through its setter and to the activity's list, refreshes
     * the icon, stores the mode under REPEAT_MODE and optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Save mode so it can be restored later
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Continues a sound request after the write-settings screen (request code 50). If the grant
     * now holds and a request is pending, it goes on to the storage permission check. Otherwise
     * the pending request is dropped. Every request code is also passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Check write setting permission
            if (canWriteSettings()) {
                // Both values must be set; -1 in either means the request was cleared meanwhile.
                if (pendingRequestCode != -1 && pendingTrack != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrack);
                }

            } else {
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shows an OK and Cancel dialog. One click listener serves both buttons and tells them apart
     * by its which argument. Back presses and outside taps reach the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Dispatches the player bar buttons by view id. Play, pause and stop go to the service as
     * intents. Previous and next go to the service only when it plays this playlist; otherwise
     * they just move the local selection and redraw. The shuffle and repeat indicators cycle their
     * modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            // Before playing, the service receives this playlist and a start position of 0, so the
            // selected track plays from its beginning.
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // With no playlist the index sent is 0.
                intent.putExtra("com.mivorio.dev842139.app994893.extra.TRACK_INDEX",
                        (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev842139.app994893.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays another list or none, previous only moves the highlighted row
            // and redraws the list.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio552408.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Next follows the same rule; advance is told the move is manual.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (currentPlaylist != null) {
                currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio552408.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // SEQUENTIAL turns shuffle on; any other mode turns it off. Each step shows a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            switch (shuffleMode) {
                case SEQUENTIAL:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    break;

                default:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    break;
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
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
            }
        }
    }

    /**
     * Runs the action chosen from a row's context menu, using the group id and the position in the
     * item id. Handled groups return true; position -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context items carry the track position as their item id. An id of -1 has no track and
        // goes to the superclass.
        final int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // The group ids match those used in onTrackContextMenu (1 to 4 and 6). The remaining
        // groups (11 to 19) handle cache and playback actions.
        switch (item.getGroupId()) {
            // The three sound groups need the write-settings grant first. Without it the user is
            // sent to the system screen and the request resumes in onActivityResult.
            case 1: // Set as ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;

            case 2: // Set as notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;

            case 3: // Set as alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;

            // Shares the row's now-playing text as plain text through the system share chooser. A
            // missing playlist or item shows an error toast and no chooser.
            case 4: { // Share
                if (shareEnabled) {
                    Intent intent = null;
                    if (currentPlaylist != null) {
                        AudioItem track = currentPlaylist.getItem(position);
                        if (track != null) {
                            String text = getNowPlayingText(track);
                            // Empty text falls back to listening_to with the accent name resolved
                            // from colorScheme.
                            if (text.length() == 0) {
                                String name = ThemeResolver.resolveAccentName(this, colorScheme);
                                text = getString(R.string.listening_to, name);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Records the row's item and shows the progress dialog; onPrepareDialog for id 3 then
            // starts the fetch.
            case 6: {
                if (currentPlaylist != null) {
                    AudioItem track = currentPlaylist.getItem(position);
                    if (track != null) {
                        pendingInfoItem = track;
                        showDialog(3);
                    }
                }
                break;
            }

            case 11: { // Download, then play
                if (currentPlaylist != null) {
                    AudioItem track = currentPlaylist.getItem(position);
                    // Only cacheable, non-live tracks can be downloaded and played.
                    if (track != null && track.isCacheable() && !track.mediaType.isLive()) {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones. With flags 0, a PendingIntent with an equal intent and request
                        // code would be reused with its old extras.
                        int serviceRequestCode = NotificationIds.nextId();
                        Playlist playlist = currentPlaylist;
                        String trackTitle = track.title;

                        // This is the intent fired after the download. It plays this row in
                        // AudioService and carries the playlist id, the manager's action prefix
                        // and the title when present.
                        Intent intent = new Intent("com.mivorio.dev842139.app994893.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev842139.app994893.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev842139.app994893.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev842139.app994893.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.mivorio.dev842139.app994893.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio552408_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev842139.app994893.extra.TITLE", trackTitle);
                        }

                        // Also attached is a PendingIntent that starts a load of the saved
                        // playlist file, under its own fresh request code.
                        Intent loadIntent = Audio552408_PlaylistManager.newLoadIntent(this,
                                "Audio552408_playlist.json");
                        PendingIntent loadPendingIntent =
                                PendingIntent.getService(this,
                                        NotificationIds.nextId(), loadIntent, 0);
                        intent.putExtra("com.mivorio.dev842139.app994893.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);

                        PendingIntent autoplayIntent =
                                PendingIntent.getService(this,
                                        serviceRequestCode, intent, 0);

                        // A bound cache service downloads directly with the autoplay intent.
                        // Otherwise AudioCacheService is started with the same data as extras.
                        if (autoplayIntent != null) {
                            String fromUri = track.uri;
                            if (cacheService != null) {
                                cacheService.download(fromUri, false, true, autoplayIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev842139.app994893.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app994893.extra.FROM_URI", fromUri);
                                intent.putExtra("com.mivorio.dev842139.app994893.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev842139.app994893.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();

                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: { // Download to cache
                if (currentPlaylist != null) {
                    AudioItem track = currentPlaylist.getItem(position);
                    if (track != null && track.isCacheable()) {
                        // Live streams are skipped. A bound service downloads directly; otherwise
                        // a DOWNLOAD intent with autoplay off starts the service.
                        if (!track.mediaType.isLive()) {
                            Intent intent = null;
                            if (cacheService != null) {
                                cacheService.downloadFile(track.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev842139.app994893.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app994893.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev842139.app994893.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound service; without it nothing happens.
            case 13: { // Cancel download
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem track = currentPlaylist.getItem(position);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }

            // Deletion works bound or unbound: unbound, a DELETE intent carries the URI to the
            // service.
            case 19: { // Delete from cache
                if (currentPlaylist != null) {
                    AudioItem track = currentPlaylist.getItem(position);
                    if (track != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev842139.app994893.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app994893.extra.FROM_URI", track.uri);
                            startService(intent);

                        } else {
                            cacheService.deleteCachedFile(track.uri);
                        }
                    }
                }
                break;
            }

            // Groups 14 and 15 both play the row, the same as a tap.
            case 14: // Play now
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: { // Pause
                // If we're currently playing this track, pause it
                if (audioService != null &&
                        currentPlaylist != null &&
                        currentPlaylist.matches(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(position)) {
                    // Reached only when the service plays this playlist and this row is its
                    // current track. Autoplay is turned off and the start reset before the pause
                    // is sent.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 17: { // Stop
                // If we're currently playing this track, stop it
                if (audioService != null &&
                        currentPlaylist != null &&
                        currentPlaylist.matches(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 18: { // Reset
                // If we're currently playing this track, rewind it
                if (audioService != null && currentPlaylist != null) {
                    // reset records whether anything changed, so the list redraws only then. The
                    // current track is rewound with seekTo(0) and its cached progress zeroed. Any
                    // other row only has its cached progress zeroed, which needs the cache
                    // service.
                    boolean reset = false;
                    if (currentPlaylist.matches(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(currentPlaylist.getItemUrl(position), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(currentPlaylist.getItemUrl(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Groups not handled here go to the superclass.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the screen and starts getting the playlist. After inflating the controls and the
     * list, it restores dialog and menu state from the bundle and reads an autoplay track from the
     * launching intent. It then either asks the playlist manager service to load a saved
     * expandable playlist or builds a fixed one from resource arrays. Services are bound later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        /* Set activity title */
        setToolbarTitle(R.string.Audio552408_activity_title);

        /* Inflate toolbar view stub */
        ViewStub viewStub = findViewById(R.id.music_controls);
        // The controls layout replaces the stub. setInflatedId(View.NO_ID) lets the inflated root
        // keep the id from its own layout.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View contentLayout = viewStub.inflate();
            if (contentLayout == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        /* Lay out player */
        if (playButton == null) {
            // Each control button is looked up and routed to onClick, which tells them apart by
            // view id. A missing view is skipped.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        /* Lay out track list */
        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip remeasuring itself when row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        /* Determine color scheme */
        if (colorScheme == -1) {
            // Resolved once; -1 marks it as unset.
            colorScheme = ThemeResolver.getColorScheme(this);
        }

        /* Restore saved state */
        boolean restoringTrackInfo = false;
        // Restoring reads back the keys written in onSaveInstanceState. A parcelled pending fetch
        // item also counts as restoring track info, which affects the playlist load age below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShown = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                restoringTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoGenre = savedInstanceState.getString("TrackInfoGenre");
            infoComment = savedInstanceState.getString("TrackInfoComment");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title text is put back into the title view and statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack in the launching intent picks a track to play once both the playlist
            // and the service are ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsAutoPlay = false;
        // While the manager is already loading, no second load starts, and the result still
        // arrives through PlaylistManagerReceiver.
        if (!Audio552408_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio552408_track_types,
                    R.array.Audio552408_track_files);
            // Expandable playlists come from the manager's JSON file. PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED then arrives through the receiver, and the latter starts a full
            // expansion.
            if (playlistExpandable) {
                needRefreshAction = true;
                // A maxAge of 0 accepts a saved playlist of any age while track info is being shown
                // or restored; otherwise a saved playlist up to one day old is reused.
                long maxAge = (trackInfoShown || restoringTrackInfo)
                        ? 0L : Audio552408_PlaylistManager.DEFAULT_MAX_AGE;
                Intent startIntent = new Intent("com.mivorio.dev842139.app994893.Audio552408.PlaylistManager.action.LOAD",
                        null, this, Audio552408_PlaylistManager.class);
                startIntent.putExtra("com.mivorio.dev842139.app994893.PlaylistManager.extra.FILENAME",
                        "Audio552408_playlist.json");
                startIntent.putExtra("com.mivorio.dev842139.app994893.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                startService(startIntent);

            } else {
                // Non-expandable playlists are built here, synchronously, from the four track
                // resource arrays, using the effective shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio552408/playlist_3";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio552408_track_files,
                        R.array.Audio552408_track_titles,
                        R.array.Audio552408_track_descriptions,
                        R.array.Audio552408_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                // The id is the activity's class name, so matches() can match this list
                // against the service's copy across activity restarts.
                loaded.ownerName = getClass().getName();
                currentPlaylist = loaded.build();

                // If the service is not bound yet, refreshList only shows the list, and the player
                // connection handles any autoplay later.
                refreshList();
            }
        } else {
            // On a fresh start during a running load the expandable flags are recomputed; on
            // recreation the bundle has already supplied them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio552408_track_types,
                        R.array.Audio552408_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion gets the refresh spinner, deferred through progressWhenReady
            // until the menu exists.
            if (Audio552408_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content ad
        findViewById(R.id.contentAdLayout);
        AdLoader.load();

        // Remember the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the text color from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the managed dialogs. Id 2 is the track-info dialog and id 3 the indeterminate
     * progress dialog shown during a fetch. Closing the info dialog by either path clears
     * trackInfoShown, so it is not reopened after recreation. Cancelling the progress dialog
     * cancels the running fetch and removes the dialog, so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                trackInfoShown = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                trackInfoShown = false;
                            }
                        })
                        .create();
                break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Only a running fetch is cancelled; with none, the dialog simply closes.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, pins share to the action bar or removes it, and keeps the refresh
     * item only when needRefreshAction is set. A spinner asked for before the menu existed is
     * shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOnBar) {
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

        // refreshItem is remembered for showRefreshItem and hideRefreshItem; without the refresh
        // action it is nulled so they do nothing.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Repeats the content ad load from onCreate when the superclass runs its delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);

        AdLoader.load();
    }

    /**
     * Cancels any running info fetch and drops the pending item and the service reference before
     * the superclass finishes teardown.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles options menu choices. counted marks items handled here; when it is false the
     * superclass is asked, and the method returns true if either handled the item. Shuffle
     * choices, and repeat choices made with no playlist, leave counted false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean counted = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Refresh stores the scroll position, asks the manager to rebuild the full playlist
            // and shows the spinner.
            case R.id.refresh: {
                // Save current position
                saveListState();

                // Request full playlist
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.share: {
                String nowPlaying = "";
                // Share prefers what the service plays: its title unless that is the no_track
                // placeholder, plus a web URI. Otherwise it uses the selected row of this list,
                // and otherwise the accent name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasWebUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += track.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(currentPlaylist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    String name = ThemeResolver.resolveAccentName(this, colorScheme);
                    nowPlaying = getString(R.string.listening_to, name);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                counted = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                counted = false;
                break;

            // Repeat choices apply only when a playlist is loaded.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    counted = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    counted = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    counted = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                counted = false;
                break;
        }

        return counted || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the list's scroll position, playback state and selection each time the screen leaves
     * the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        configChanging = false;
    }

    /**
     * Fills dialogs each time they are shown. For id 2 it copies the info fields into the layout
     * and hides each heading, divider and value whose text is empty. For id 3 it starts the fetch
     * that fits the pending track: an HTML status fetch for live streams, a file read for assets,
     * or a bitrate fetch for other URIs, each finishing in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled unless the dialog is meant to be open and its view has been
                // inflated.
                if (trackInfoShown && infoView != null) {
                    // Set title
                    TextView view = infoView.findViewById(R.id.title_text);
                    if (view != null) {
                        // A null or empty title shows the track_has_no_title text instead.
                        String title = (infoTitle == null || infoTitle.length() == 0) ?
                                getString(R.string.track_has_no_title) : infoTitle;
                        view.setText(title);
                    }
                    // Set artist
                    final View artistLabel = infoView.findViewById(R.id.artist_heading);
                    final View artistDivider = infoView.findViewById(R.id.artist_line);
                    view = infoView.findViewById(R.id.artist_text);
                    if (infoArtist == null || infoArtist.length() == 0) {
                        if (artistLabel != null) artistLabel.setVisibility(View.GONE);
                        if (artistDivider != null) artistDivider.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    } else {
                        if (artistLabel != null) artistLabel.setVisibility(View.VISIBLE);
                        if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(infoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    // Set album
                    final View albumLabel = infoView.findViewById(R.id.album_heading);
                    final View albumDivider = infoView.findViewById(R.id.album_line);
                    view = infoView.findViewById(R.id.album_text);
                    if (infoAlbum == null || infoAlbum.length() == 0) {
                        if (albumLabel != null) albumLabel.setVisibility(View.GONE);
                        if (albumDivider != null) albumDivider.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    } else {
                        if (albumLabel != null) albumLabel.setVisibility(View.VISIBLE);
                        if (albumDivider != null) albumDivider.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(infoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    // This section keeps no year, so its row stays hidden
                    final View yearLabel = infoView.findViewById(R.id.year_heading);
                    final View yearDivider = infoView.findViewById(R.id.year_line);
                    view = infoView.findViewById(R.id.year_text);
                    if (yearLabel != null) yearLabel.setVisibility(View.GONE);
                    if (yearDivider != null) yearDivider.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                    // Set genre
                    final View genreLabel = infoView.findViewById(R.id.genre_heading);
                    final View genreDivider = infoView.findViewById(R.id.genre_line);
                    view = infoView.findViewById(R.id.genre_text);
                    if (infoGenre == null || infoGenre.length() == 0) {
                        if (genreLabel != null) genreLabel.setVisibility(View.GONE);
                        if (genreDivider != null) genreDivider.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    } else {
                        if (genreLabel != null) genreLabel.setVisibility(View.VISIBLE);
                        if (genreDivider != null) genreDivider.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(infoGenre);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    // Set comment (a stream's status)
                    final View scLabel = infoView.findViewById(R.id.shoutcast_heading);
                    final View scDivider = infoView.findViewById(R.id.shoutcast_line);
                    view = infoView.findViewById(R.id.shoutcast_text);
                    if (infoComment == null || infoComment.length() == 0) {
                        if (scLabel != null) scLabel.setVisibility(View.GONE);
                        if (scDivider != null) scDivider.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    } else {
                        if (scLabel != null) scLabel.setVisibility(View.VISIBLE);
                        if (scDivider != null) scDivider.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(infoComment);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    // Set description
                    final View descLabel = infoView.findViewById(R.id.description_heading);
                    final View descDivider = infoView.findViewById(R.id.description_line);
                    view = infoView.findViewById(R.id.description_text);
                    if (infoDescription == null || infoDescription.length() == 0) {
                        if (descLabel != null) descLabel.setVisibility(View.GONE);
                        if (descDivider != null) descDivider.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    } else {
                        if (descLabel != null) descLabel.setVisibility(View.VISIBLE);
                        if (descDivider != null) descDivider.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(infoDescription);
                            view.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a post to the scroll view, because
                            // ScrollView clamps scrollTo to its content, which has no size before
                            // layout.
                            final ScrollView scroll = infoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            case 3: {
                final AudioItem track = pendingInfoItem;
                if (track != null) {
                    // For a live stream the fetch is skipped if this URI returned nothing last
                    // time, and empty info is shown instead.
                    if (track.mediaType.isLive()) {
                        if (isNotLastBadHtml(track.uri)) {
                            pendingInfoItem = track;
                            TrackInfoTask.OnCompleteListener listener = new TrackInfoTask.OnCompleteListener() {
                                @Override
                                public void onComplete(String url, StreamMetadata metadata) {
                                    // A null or empty result marks this URI as bad, so the next
                                    // request for it skips the fetch.
                                    if (metadata == null || metadata == StreamMetadata.empty()) {
                                        lastBadHtml = track.uri;
                                    }
                                    showTrackInfo(track, metadata);
                                }
                            };
                            HtmlMetadataTask task = new HtmlMetadataTask(listener);
                            metadataTask = task;
                            task.execute(track.uri);
                        } else {
                            showTrackInfo(track, StreamMetadata.empty());
                        }
                    } else {
                        pendingInfoItem = track;
                        TrackInfoTask.OnCompleteListener listener = new TrackInfoTask.OnCompleteListener() {
                            @Override
                            public void onComplete(String url, StreamMetadata metadata) {
                                showTrackInfo(track, metadata);
                            }
                        };
                        // Assets are read through a file descriptor. The playlist folder, when
                        // set, prefixes the path, so folder music and uri a.mp3 open music/a.mp3.
                        if (track.isAsset()) {
                            final MetadataFetchTask task = new MetadataFetchTask(listener);
                            metadataTask = task;
                            try {
                                String path = track.uri;
                                String folder = (currentPlaylist != null) ? currentPlaylist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                metadataTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            setTrackInfo(track, StreamMetadata.empty());
                                            infoScrollY = 0;
                                            trackInfoShown = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other URI gets a bitrate fetch.
                            BitrateFetchTask task = new BitrateFetchTask(listener);
                            metadataTask = task;
                            task.execute(track.uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch. The progress dialog is
                    // removed in a post, since this runs while that dialog is being prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the effective modes. For shuffle, SEQUENTIAL maps to
     * off and any other mode to on. For repeat, any mode besides ALL_TRACKS and ONE_TRACK maps to
     * off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.shuffle_mode_on;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answer to the storage permission request. Codes 1 to 3 are the sound types chosen in
     * setSoundWithPermission, and other codes go to the superclass. The pending request is cleared
     * in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only the first result counts; an empty result array sets nothing.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    /**
     * Ads resume on return only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The pending fetch item is written only when one
     * exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShown);
        // The scroll offset is captured only while the info dialog shows. Otherwise no offset is
        // written and onCreate reads 0.
        if (trackInfoShown && infoView != null) {
            View scroll = infoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                infoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoGenre", infoGenre);
        outState.putString("TrackInfoComment", infoComment);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Refreshes the player type, binds the player and cache services, and registers four local
     * broadcast receivers, each only if not already done. It then syncs the seek bar, which shows
     * the idle state with no_track until the player connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending is set before bindService, so a repeated onStart or a playTrack during the
        // wait does not bind again.
        if (!serviceBound && !bindPending) {
            bindPending = true;

            Intent intent = new Intent("com.mivorio.dev842139.app994893.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app994893.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // State, now-playing text, position, track change and error broadcasts all go to
        // AudioServiceReceiver.
        if (audioReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev842139.app994893.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app994893.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app994893.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app994893.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app994893.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994893.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev842139.app994893.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app994893.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev842139.app994893.Audio552408.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app994893.Audio552408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app994893.Audio552408.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app994893.Audio552408.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app994893.Audio552408.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * cache reconciliation, unbinds both services and unregisters the receivers. The cached title
     * and seek bar views are dropped so they are looked up again, and the refresh spinner is
     * hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio552408_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // A binding is undone whether it completed or is still pending.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * Receives the toolbar color and text color from the superclass. A color of -1 leaves the
     * controls bar's background alone, and the text color then recolors the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout view = findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    /**
     * Recolors the player controls. Play, pause, skip and the time labels use activeColor; shuffle
     * and repeat start in inactiveColor, and their update methods switch them to activeColor when
     * on.
     */
    private void applyToolbarTheme(int textColor) {
        // -1 means take the text color from the theme referenced by toolbar_theme. If that
        // attribute is missing, the previous activeColor stays.
        if (textColor == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }
        // inactiveColor is the theme's disabled variant of activeColor, or activeColor itself when
        // no toolbar theme is found.
        inactiveColor = activeColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getDisabledColor(ThemeUtils.getThemedContext(this, resId),
                    activeColor);
        }

        // Recolor icons
        ImageView icon = findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView label = findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(activeColor);
        }
        label = findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(activeColor);
        }
        icon = findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        label = findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(activeColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Layout supplied to the superclass during its setup.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Aligns a freshly loaded playlist with what the service plays, then hands it to the service.
     * If the service's list is a different object but matches, the current track is carried over
     * to the new list. If it does not match at all, the method returns before handing the list
     * over, so the service keeps its own list.
     */
    private void syncPlaylist(Playlist current) {
        if (audioService != null && current != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // Identical lists need no index work; only the playback state is copied below.
                if (!servicePlaylist.isIdentical(currentPlaylist)) {
                    if (!servicePlaylist.matches(current)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when its item equals the service's current item.
                    // Otherwise the current item is searched for in the new list, first as an item
                    // and then by URI. Example: the service's index 4 holds a different item than
                    // the one playing, and that item is at index 6 of the new list, so 6 becomes
                    // current.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        index = -1;
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            index = current.indexOf(track);
                            if (index == -1) {
                                index = current.indexOf(track.uri);
                            }
                        }
                    }
                    // An item not found leaves -1, which is invalid, so the new list keeps its own
                    // index.
                    if (current.isValidIndex(index)) {
                        current.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so rows show the right play or
                // pause state.
                current.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no list or the lists match; start 0 makes the next play
            // begin at the top of the track.
            audioService.setPlaylist(current);
            audioService.startPosition = 0;
        }
    }

    /**
     * Shows currentPlaylist in the list, restores the saved scroll position and, with the service
     * bound, handles one pending autoplay request.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                            this,
                            this,
                            currentPlaylist, R.layout.audio_list_row_audio552408));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreListIndex();

        if (currentPlaylist != null && audioService != null) {
            // A track from the launching intent plays only if the service is stopped, or paused on
            // another playlist. The request is cleared either way, so it is tried at most once.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = currentPlaylist.matches(audioService.getPlaylist());
                boolean shouldPlay = false;
                if (audioService.isStopped()) {
                    shouldPlay = true;
                } else if (audioService.isPaused() && !isCurrentPlaylist) {
                    shouldPlay = true;
                }
                if (shouldPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (needsAutoPlay) {
                boolean isCurrentPlaylist = currentPlaylist.matches(audioService.getPlaylist());
                boolean shouldPlay = false;
                if (audioService.isStopped()) {
                    shouldPlay = true;
                } else if (audioService.isPaused() && !isCurrentPlaylist) {
                    shouldPlay = true;
                }
                if (shouldPlay) {
                    playTrack(0);
                }
            } else {
                // No autoplay request: nothing more to do.
                return;
            }

            needsAutoPlay = false;
        }
    }

    /**
     * Empty or null messages are ignored. The single Toast is created on first use and its text
     * replaced afterwards.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Hands a track to SetRingtoneService as a ringtone, notification or alarm sound, passing the
     * playlist folder with the item. It refuses with a toast when external storage is not mounted,
     * there is no playlist, the index is invalid, the track is a live stream, or a ringtone is
     * asked for on a device without a phone radio.
     */
    private void setAsSound(int track, int type) {
        if (isStorageMounted()) {
            if (currentPlaylist != null) {
                // Out-of-range positions become -1, which yields no item and the
                // could-not-get-item toast.
                int selectedIndex = currentPlaylist.isValidIndex(track) ? track : -1;
                AudioItem item = (selectedIndex != -1) ? currentPlaylist.getItem(selectedIndex) : null;
                if (item != null) {
                    if (item.mediaType.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                    } else if (isMobileDevice() || type != RingtoneManager.TYPE_RINGTONE) {
                        // Send the item to SetRingtoneService to set it
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev842139.app994893.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev842139.app994893.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);
                        intent.putExtra("com.mivorio.dev842139.app994893.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);

                    } else {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }

                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }

            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }

        } else {
            String label = getSoundLabel(type);
            String message = getString(R.string.unable_to_set_no_external_storage, label);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Display name for a RingtoneManager type. Any other type throws IllegalArgumentException, so
     * callers pass only the three handled here.
     */
    private String getSoundLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Reconciles the cache service's records with the playlist off the main thread and returns
     * whether anything changed. The activity field must be set before execute, as cacheConnection
     * does. For each downloaded track it keeps the persistent flag only when kept files are wanted
     * and the file exists, and it keeps or clears plain downloads by the same rule. With the
     * player bound it also starts queued downloads, stops stale playing entries and sets the
     * current track's status from the player.
     */
    final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {
        Audio552408 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;

            // Without a playlist or the cache service there is nothing to reconcile, and false is
            // returned.
            if (activity.currentPlaylist != null &&
                    activity.cacheService != null) {
                boolean keepFilesIfSaved = CacheSettings.keepSavedFiles();
                boolean autoDownloadQueued = CacheSettings.autoDownloadQueued();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist =
                            activity.currentPlaylist.matches(
                                    activity.audioService.getPlaylist());
                    // When another playlist is playing, the current item is AudioItem.empty(), so
                    // no row is treated as current.
                    AudioItem currentItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on every row, so a cancel from onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean current = AudioItem.isSameItem(item, currentItem);

                            // Delete saved local files that are no longer wanted
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // Persistent downloads lose the flag unless kept files are wanted
                                // and the file is still on disk.
                                if (cacheItem.persistent) {
                                    boolean keepFile = keepFilesIfSaved &&
                                            activity.isCachedFile(uri);
                                    if (!keepFile) {
                                        activity.cacheService.setPersistent(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean keepFile = keepFilesIfSaved &&
                                            activity.isCachedFile(uri);
                                    if (keepFile) {
                                        activity.cacheService.setPersistent(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                // Download files in download queue
                                CacheItem.Status status = cacheItem.status;
                                // Queued entries are downloaded when auto-download is on, except
                                // for uncacheable or live tracks.
                                if (autoDownloadQueued && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.mediaType.isLive()) {
                                            activity.cacheService.downloadFile(item.uri);
                                        }
                                    }

                                } else if (status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) {

                                    // A playing or streaming entry that is not the current track
                                    // of the playing list is set to STOPPED.
                                    if (!isCurrentPlaylist || !current) {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Update status of current item
                            if (isCurrentPlaylist && current) {
                                // The current track mirrors the player: STREAMING or PLAYING while
                                // playing, PAUSED while paused. A stopped player leaves the status
                                // unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // Player not bound: only the keep-or-clear step runs, since there is no
                    // current track to compare against.
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // Delete saved local files that are no longer wanted
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.persistent) {
                                    boolean keepFile = keepFilesIfSaved &&
                                            activity.isCachedFile(uri);
                                    if (!keepFile) {
                                        activity.cacheService.setPersistent(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean keepFile = keepFilesIfSaved &&
                                            activity.isCachedFile(uri);
                                    if (keepFile) {
                                        activity.cacheService.setPersistent(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }

            } else if (activity.currentPlaylist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list when something changed and the task was not
         * cancelled.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            boolean changed = result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app994893.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev842139.app994893.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Shows an error message from the cache service as a long toast; an intent without a message
     * is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A failed delete or download tells why.
            String message = intent.getStringExtra("com.mivorio.dev842139.app994893.extra.ERROR_MESSAGE");
            if (message != null && message.length() > 0) {
                Toast.makeText(Audio552408.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Updates the player bar from the player service's broadcasts. Every broadcast is ignored
     * unless the service plays this screen's playlist, so playback from another list leaves this
     * bar untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev842139.app994893.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev842139.app994893.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app994893.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Paused shows the play button and blinks the time. Playing refreshes the seek
                    // bar, shows pause and keeps the time steady.
                    case Paused:
                        updatePlayControls(false);
                        startBlink();
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayControls(true);
                        showCurrentTimeLabel();
                        break;

                    // Preparing shows the new title and zeroes the bar and time before playback
                    // starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayControls(true);
                        showCurrentTimeLabel();
                        // Reset seek state
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets progress and blanks the title unless it already shows
                    // no_track.
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayControls(false);
                        showCurrentTimeLabel();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows reflect play state, so the list redraws after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev842139.app994893.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in milliseconds, the same unit as the bar's maximum taken
                    // from getDuration.
                    int position = intent.getIntExtra(
                            "com.mivorio.dev842139.app994893.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }

            } else if ("com.mivorio.dev842139.app994893.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev842139.app994893.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped, any other text blanks the title,
                // unless no_track is already shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        // Don't change no_track
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.mivorio.dev842139.app994893.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev842139.app994893.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev842139.app994893.extra.ERROR_MESSAGE");
                // Error text replaces the title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist with the effective modes, sync it with the player, redraw and refresh the
     * indicators. LOADED also saves the list and refreshes the seek bar, while EXPANDED hides the
     * spinner. NOT_LOADED starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app994893.Audio552408.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before currentPlaylist is replaced, so matches compares against the list
                // shown so far. The service is updated if it has no list or was playing that one.
                boolean serviceNeedsUpdate = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().matches(currentPlaylist)) {
                        serviceNeedsUpdate = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio552408_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylist(currentPlaylist);
                    refreshList();
                    updateModeIndicators();
                    // The loaded list is also written back through the manager's SAVE action.
                    savePlaylist();
                    if (serviceNeedsUpdate) {
                        // serviceNeedsUpdate is only true when audioService was non-null, so this
                        // call has a service.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingPlaylist()
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                }

            } else if ("com.mivorio.dev842139.app994893.Audio552408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();

            } else if ("com.mivorio.dev842139.app994893.Audio552408.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean serviceNeedsUpdate = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().matches(currentPlaylist)) {
                        serviceNeedsUpdate = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio552408_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylist(currentPlaylist);
                    refreshList();
                    updateModeIndicators();
                    if (serviceNeedsUpdate) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to give.
                hideRefreshItem();

            } else if ("com.mivorio.dev842139.app994893.Audio552408.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.mivorio.dev842139.app994893.Audio552408.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString =
                        intent.getStringExtra("com.mivorio.dev842139.app994893.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on an unknown status name.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /*
     * Select the track and ask the audio service to play it.
     */
    private void playTrack(int track) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(track);
        }

        // The item is read through the adapter; without an adapter nothing is played.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = (adapter != null) ?
                ((PlaylistAdapter) adapter).getItem(track) :
                null;

        if (item != null) {
            // The service receives this playlist with autoplay off and start 0, then a play intent
            // carrying the index.
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev842139.app994893.extra.TRACK_INDEX", track);
                startService(intent);

                /* Look up the title view again on next use */
                titleView = null;

                // If the service is not bound yet, the play intent is also used to bind it.
                // Otherwise the seek bar is refreshed at once.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Syncs the seek bar, time labels, title and play or pause button with the service. If the
     * service is missing or plays another list, it shows an idle bar at 0:00 with no_track.
     * Otherwise the maximum is the track duration and the progress its position, both in
     * milliseconds, with -1 from either shown as 0:00. The bar reference is looked up again on
     * every call.
     */
    private void updateSeekBar() {
        SeekBar bar = findViewById(R.id.seekbar);
        this.seekBar = bar;
        if (bar == null) {
            return;
        }

        if (audioService == null || !isPlayingPlaylist()) {
            bar.setEnabled(false);
            bar.setProgress(0);
            updatePlayControls(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");

            setTrackTitle(getString(R.string.no_track));
            showCurrentTimeLabel();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        bar.setEnabled(true);
        if (audioService.hasTrack()) {
            bar.setMax(audioService.getDuration());
            // The service's title replaces the text only when there is no cached view, no text
            // yet, or the text is no_track.
            if (titleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getTitle());
            }

            String timeText;
            int millis = audioService.getPosition();
            if (millis != -1) {
                bar.setProgress(millis);
                timeText = TimeFormat.format(millis);
            } else {
                bar.setProgress(0);
                timeText = "0:00";
            }
            setCurrentTime(timeText);

            timeText = "0:00";
            millis = audioService.getDuration();
            if (millis != -1) {
                timeText = TimeFormat.format(millis);
            }
            setTotalTime(timeText);

            // While playing, a once-a-second update loop starts through progressRunnable.
            if (audioService.isPlaying()) {
                /* Start progress updates */
                bar.postDelayed(progressRunnable, 1000L);
            }
        } else {
            bar.setProgress(0);
        }

        // A user drag seeks the service only when it plays this list. The current time label
        // follows the thumb whenever the service is bound.
        bar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // No action
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // No action
                    }
                });

        // updatePlayControls also checks isPlayingPlaylist, so pause shows only while this list is
        // the one playing.
        updatePlayControls(audioService.isPlaying());
    }

    /**
     * Zeroes the bar and time label, looking the bar up again if onStop cleared it.
     */
    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only when the service is bound and plays a list matching this screen's. Most controls
     * and all player broadcasts are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && currentPlaylist != null
                && currentPlaylist.matches(audioService.getPlaylist());
    }

    /**
     * Shows pause while this playlist plays and play otherwise, so exactly one of the two is
     * visible when both exist.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Keeps the text in statusText for the saved state and no_track comparisons, then shows it in
     * the cached or freshly found view.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        TextView view = titleView;
        if (view == null) {
            view = findViewById(R.id.track_title);
            titleView = view;
        }
        if (view != null) {
            view.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        TextView view = currentTimeView;
        if (view == null) {
            view = findViewById(R.id.time_current);
            currentTimeView = view;
        }
        if (view != null) {
            view.setText(time);
        }
    }

    private void setTotalTime(String time) {
        TextView view = totalTimeView;
        if (view == null) {
            view = findViewById(R.id.time_total);
            totalTimeView = view;
        }
        if (view != null) {
            view.setText(time);
        }
    }

    // Ends the pending track-info request: the task is done.
    static void clearTrackInfoTask(Audio552408 audio) {
        audio.metadataTask = null;
    }

    // Ends the pending track-info request: no item waits for its info any more.
    static void clearPendingTrackInfoItem(Audio552408 audio) {
        audio.pendingInfoItem = null;
    }

    // Readies the track-info view for new content: it opens at its top.
    static void resetTrackInfoScroll(Audio552408 audio) {
        audio.infoScrollY = 0;
    }

    /**
     * Returns audio_event: Audio in lower case plus the _event suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * From API 23, changing a system sound needs the user's write-settings grant. Older releases
     * need none, so the result is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * True when the device has a phone radio. A missing TelephonyManager counts as a phone;
     * PHONE_TYPE_NONE does not.
     */
    private boolean isMobileDevice() {
        boolean result = true;

        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    /**
     * Checks that the cache service's file for a URI exists on disk. Returns false when the
     * service is unbound or the name is null or empty.
     */
    private boolean isCachedFile(String fileName) {
        boolean exists = false;
        if (cacheService != null) {
            if (fileName != null && fileName.length() > 0) {
                String path = cacheService.getCachedPath(fileName);
                File file = new File(path);
                exists = file.exists();
            }
        }
        return exists;
    }

    /**
     * False for a null URI or the URI that last returned no metadata.
     */
    private boolean isNotLastBadHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Asks the playlist manager to build the full playlist from the four resource arrays and save
     * it to the JSON file. The manager's current playlist is first set to one built from an
     * expander carrying this screen's key, modes and owner name. The result comes back as
     * PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app994893.Audio552408.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio552408_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio552408/playlist_3";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        // Set before the intent starts the service, so the manager finds this playlist as its
        // current one.
        Audio552408_PlaylistManager.setCurrentPlaylist(
                expander.build());
        intent.putExtra(
                "com.mivorio.dev842139.app994893.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio552408_track_files);
        intent.putExtra(
                "com.mivorio.dev842139.app994893.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio552408_track_titles);
        intent.putExtra(
                "com.mivorio.dev842139.app994893.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio552408_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev842139.app994893.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio552408_track_types);
        intent.putExtra(
                "com.mivorio.dev842139.app994893.PlaylistManager.extra.FILENAME",
                "Audio552408_playlist.json");
        // The manager saves after expanding, so PLAYLIST_EXPANDED needs no separate save.
        intent.putExtra("com.mivorio.dev842139.app994893.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        showRefreshItem();
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the activity's
     * own preferences used for list state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev842139.app994893.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /*
     * Return saved shuffle mode or if none is recorded, return current mode
     * from currentPlaylist or audio service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        // getSavedShuffleMode returns SEQUENTIAL when nothing is stored, so these fallbacks apply
        // only when the preferences object is null.
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /*
     * Return saved repeat mode or if none is recorded return current mode
     * from currentPlaylist or audio service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        // getSavedRepeatMode returns OFF when nothing is stored, so these fallbacks apply only
        // when the preferences object is null.
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /*
     * Return saved shuffle mode or null
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleMode = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws if the stored string is not a ShuffleMode name.
            mode = Playlist.ShuffleMode.valueOf(shuffleMode);
        }

        return mode;
    }

    /*
     * Return saved repeat mode or null
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatMode = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws if the stored string is not a RepeatMode name.
            mode = Playlist.RepeatMode.valueOf(repeatMode);
        }

        return mode;
    }

    /*
     * Restore list position
     */
    private void restoreListIndex() {
        SharedPreferences prefs =
                getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            // Example: a stored listIndex of 7 scrolls so that row 7 is shown; with nothing
            // stored, the list scrolls to row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, as with an empty list, stores 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            position = (position != RecyclerView.NO_POSITION) ? position : 0;
            SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (currentPlaylist != null) {
                        // The playback state name and the current index are saved with the scroll
                        // position.
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev842139.app994893.Audio552408.PlaylistManager.action.SAVE",
                null, this, Audio552408_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev842139.app994893.PlaylistManager.extra.FILENAME",
                "Audio552408_playlist.json");
        // The manager reads its static current playlist, so the list is set before the SAVE intent
        // starts the service.
        Audio552408_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    /**
     * Redraws both indicators from the effective modes after the playlist or service changes.
     */
    private void updateModeIndicators() {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        updateShuffleIcon(shuffleMode);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        updateRepeatIcon(repeatMode);
    }

    /**
     * Stops the pause blink and leaves the time visible. Does nothing until currentTimeView has
     * been looked up.
     */
    private void showCurrentTimeLabel() {
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the time label between visible and invisible; the tick timing is left to
     * BlinkTimer.
     */
    private BlinkTimer blinkRunner =
            new BlinkTimer(new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility((blinkOn ? View.VISIBLE : View.INVISIBLE));
                        blinkOn = !blinkOn;
                    }
                }
            });

    /**
     * Moves the bar and label to the service's position and reschedules itself one second later
     * while playing, so the loop ends once playback stops. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                SeekBar bar = seekBar;
                if (bar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is passed to the bar as is, and ProgressBar clamps it to
                    // its minimum.
                    if (position != -1) {
                        bar.setProgress(position);
                        String time = TimeFormat.format(position);
                        setCurrentTime(time);
                    } else {
                        bar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        bar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /* Blink the current time while paused */
    private void startBlink() {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    /**
     * Puts a spinner into the refresh item. Before the menu exists it sets progressWhenReady
     * instead, so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Removes the spinner and any deferred request for one.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressWhenReady = false;
    }

    /*
     * Bind to the service that controls playback.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // On connect, the service is taken from the binder, the bar synced, and the time blinks if
        // this list is paused. Then the playlists are reconciled and any pending autoplay runs.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            if (audioService != null) {
                if (isPlayingPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // Matching lists: the service's copy replaces currentPlaylist so both share
                    // one object, and the adapter is pointed at it.
                    if (currentPlaylist.matches(playlist)) {
                        /* Playlists are the same - use the service's copy */
                        currentPlaylist = playlist;

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter) adapter).setPlaylist(playlist);
                        }
                    }
                } else {
                    // An empty or missing service list receives this screen's list, with autoplay
                    // off and start 0.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the intent takes precedence over the play-first-track
                // request, and both are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else {
                    if (needsAutoPlay) {
                        playTrack(0);
                        needsAutoPlay = false;
                    }
                }
            }

            updateModeIndicators();
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect, the cache service is pointed at the shared audio_cache.dat records and
        // mergeAndDelete is called with this screen's own records file. A new CacheSyncTask then
        // reconciles the records with the playlist.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio552408_cache.dat");
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio552408.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
        }
    };

    /**
     * True when external storage is mounted with read and write access; setAsSound checks this
     * before any sound is set.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


}
