/*
 * Runs a playlist screen that lists tracks in a RecyclerView, mirrors and drives a bound
 * AudioService, and offers per-track actions: set as ringtone, notification or alarm sound, share,
 * cache, and show track info. The playlist is built in one of two ways. onCreate builds it
 * directly from resource arrays, or Audio122647_PlaylistManager loads or expands it in a service
 * and hands the result back through a static shared slot plus local broadcasts that
 * PlaylistManagerReceiver consumes. onStart binds the player service and registers three local
 * receivers, and onStop undoes all of it, so broadcast-driven UI updates arrive only between those
 * calls. Shuffle and repeat modes live in app preferences and are copied into both the activity's
 * list and the service's list. Track-info dialogs are managed dialogs whose text fields survive
 * recreation through the saved-instance bundle.
 */
package com.fenmevia.suraharrahmanmp3;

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
import android.content.res.Resources;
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
import android.text.format.DateUtils;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport and mode buttons and as both adapter callbacks.
 * refreshPlaylistAdapter passes this activity to PlaylistAdapter three times: as context, item
 * listener and context-menu listener.
 */
public class Audio122647 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Request code for the system write-settings screen opened by requestSettingsPermission.
     * onActivityResult matches it to resume the pending ringtone, notification or alarm action.
     */
    private static final int LAUNCH_SETTINGS = 50;

    /**
     * Managed dialog ids. DIALOG_GET_INFO is the indeterminate spinner whose onPrepareDialog
     * starts the metadata task. DIALOG_TRACK_INFO shows the result that the task's callback stored
     * in the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO  = 2;
    private static final int DIALOG_GET_INFO    = 3;

    /**
     * Passed as the file name to every playlist-manager request: load, save and expand. Group 11
     * of the context menu also passes it when it builds its nested load intent.
     */
    private static final String PLAYLIST_FILENAME = "Audio122647_playlist.json";

    /**
     * Keys in the activity-private preferences from getPreferences, all written by
     * saveListPosition. Only KEY_LIST_INDEX is read back in this class, by restoreListPosition.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    private static boolean restoreEnabled = true;

    /**
     * Stays -1 until onCreate asks ArtworkUtils for the default artwork id. It is then used only
     * to build the fallback share text through ArtworkUtils.getName.
     */
    int themeIndex = -1;
    private int toolbarColor;

    /**
     * Static and shared by every instance. isParentReachable asks it whether the current theme is
     * "material".
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * Local (in-process) broadcast manager obtained in onCreate. The service receivers are
     * registered with it in onStart and unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Hold one sound request while a permission dialog or the settings screen is open. The type is
     * 1, 2 or 3, matching the context-menu groups for ringtone, notification and alarm, and the
     * item index is a playlist position. -1 in both means nothing is pending. Cancel and negative
     * buttons, the result callbacks and the granted path of requestRingtoneAction all put them
     * back to -1.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;

    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The track whose info is being fetched. Context group 6 sets it before
     * showDialog(DIALOG_GET_INFO), and completion or cancellation clears it. While set,
     * onSaveInstanceState stores it as "GettingTrackInfo", and onCreate then treats the info
     * dialog as still active.
     */
    AudioItem pendingTrackItem;

    private AudioCacheApi cacheListener;

    /**
     * The running info task, remote, local or stream. The spinner's cancel listener and onDestroy
     * cancel it with interruption.
     */
    TrackAsyncTask metadataTask;

    /**
     * Background task that reconciles cache records with files and player state. onStop cancels it
     * and drops the reference.
     */
    private CacheSyncTask cacheTask;

    private Playlist playlist;

    private Toast toast = null;

    /**
     * normalColor tints the play, pause, previous and next buttons, the time labels and the title,
     * and shows a shuffle or repeat mode that is on. tintColor is derived in applyTheme from the
     * toolbar theme's secondary colour and marks a shuffle or repeat indicator whose mode is off.
     */
    private int normalColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding is set before each
     * bindService call so onStart does not bind again while a connection is still pending. Both
     * are cleared together only in onStop, after unbindService.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;

    /**
     * Feature switches. The first four decide which context-menu entries onItemContextMenu adds,
     * and onContextItemSelected checks them again before acting. shareMenuEnabled decides whether
     * the share item stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Source URI of the last live stream for which the remote info task reported bad HTML.
     * isNewHtml treats that exact URI as not new, so the next info request for it skips the
     * network and shows empty metadata. It survives recreation under the bundle key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Set when the refresh spinner should be showing but the options menu item does not exist yet.
     * onCreateOptionsMenu calls showRefreshAction again once the item is found. It is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only when the playlist
     * is expandable, so lists built straight from resources have no refresh item.
     */
    private boolean needRefreshAction;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * When set, refreshPlaylistAdapter and onServiceConnected start track 0 once both a playlist
     * and a service exist. onCreate clears it, and an autoPlayTrack request takes priority over
     * it.
     */
    private boolean autoStartPending;
    /**
     * Whether the playlist comes from the playlist manager (load, expand, save) rather than being
     * built directly in onCreate. It survives recreation as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;

    /**
     * Playlist position from the launch intent's "AutoPlayTrack" extra, or -1 for none. Whichever
     * of onServiceConnected or refreshPlaylistAdapter first has both a playlist and a service uses
     * it up, then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Toggled by each blinker tick. It sets whether the current-time label is shown on the next
     * tick.
     */
    private boolean blinkVisible = false;

    private int displayRotation = -1;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from task callbacks run where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Last text passed to setTrackTitle, kept even when no title view exists yet. Several handlers
     * compare it with the no_track string to decide whether to overwrite it. It is saved as
     * "StatusText" and shown again in onCreate.
     */
    private String statusText;

    /**
     * The refresh menu item whose action view is expanded as a progress indicator. It is null when
     * the menu has not been created or the item was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Text shown by DIALOG_TRACK_INFO. onPrepareDialog hides any section whose string is null or
     * empty. fillTrackInfo or the local-task callback writes them, and the bundle carries them
     * across recreation so a restored dialog still has content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Root view of the inflated track-info layout, created in onCreateDialog. onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * True from the moment an info result is shown until the dialog's OK or cancel.
     * onPrepareDialog fills nothing while it is false, and onCreate uses it to pick a zero max age
     * for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's scroll view. It is captured in onSaveInstanceState and
     * re-applied by a posted scrollTo in onPrepareDialog, and it resets to 0 for each new result.
     */
    int trackInfoScrollY;

    /**
     * Restores the playlist adapter view position to the completely visible
     * item closest to the top.
     */
    private void restoreListPosition() {
        // getPreferences uses a file private to this activity class. When no index was saved the
        // default 0 scrolls to the top. It runs from refreshPlaylistAdapter, right after the
        // adapter receives the list.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the adapter view position of the completely visible item
     * closest to the top.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Called from onPause and before a refresh. Storing the first fully visible row lets
            // the rebuilt list open at the same place.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION (-1) comes back when no row is fully visible, for example with an empty
            // list or a row taller than the view. It is stored as 0 so that scrollToPosition later
            // gets a valid index.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor ed = settings.edit();
                if (ed != null) {
                    ed.putInt(KEY_LIST_INDEX, index);
                    if (playlist != null) {
                        // Stored as the enum constant's name, and the current index goes beside
                        // it. Both are written only when a playlist exists.
                        ed.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        ed.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the value is on disk before onPause returns
                    // or before the expand request is sent.
                    ed.commit();
                }
            }

        }
    }

    /**
     * True if a playlist is loaded and active.
     */
    private boolean isPlaylistActive() {
        // Most playback UI is gated on this. The service may be playing a different screen's list,
        // and in that case this screen must not show that list's position, buttons or broadcasts
        // as its own.
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.matches(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {

        // Settings.System.canWrite exists from API 23. Below that the write-settings permission is
        // granted at install, so the method reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Checks whether the device has telephony support.
     * @return true if the device supports telephony, false otherwise.
     */
    private boolean hasTelephony() {

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present, and only PHONE_TYPE_NONE reports
        // false. For example, a Wi-Fi-only tablet reports PHONE_TYPE_NONE, so the ringtone menu
        // entry is not added and setAsSound refuses TYPE_RINGTONE.
        if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;
        }

        return false;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists and clears progressPending. With
     * no menu yet, it sets progressPending so onCreateOptionsMenu can show the spinner later.
     */
    private void showRefreshAction() {

        boolean init = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            init = false;
        }

        progressPending = init;
    }

    /**
     * Collapses the spinner if the menu exists and always clears progressPending, so a later menu
     * creation does not bring it back.
     */
    private void hideRefreshAction() {

        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * Rebuilds the player bar from the service. The seek bar is looked up again on every call
     * because onStop nulls the field. With an active list, the bar is enabled and filled from the
     * service's duration and position. Otherwise every control drops to the idle state, with
     * no_track as the title.
     */
    private void updatePlaybackUi() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no status text exists, or the title still reads no_track. Error or
                    // caption text set by broadcasts is therefore not overwritten. playTrack nulls
                    // titleView to force this refresh.
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    // The service reports -1 when the position is unknown, and the label then
                    // shows 0:00 instead of a formatted negative time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the one-second position poll. progressRunnable reposts itself
                        // only while the service still reports playing, so a pause or stop ends
                        // the loop.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on each call. A user drag seeks the service only
                // while this list is active, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                                if (fromUser) {
                                    if (audioService == null) {
                                        return;
                                    }
                                    if (isPlaylistActive()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar sb) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar sb) {
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Stopping the blink leaves the time label visible, and redrawing all rows lets
                // them reflect that this list is no longer the one playing.
                stopStatusBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is requested and
     * this list is active, so a service playing another screen's list still leaves the play button
     * here.
     */
    private void updatePlayPauseButtons(boolean requestPlaying) {

        boolean playing = (requestPlaying && isPlaylistActive());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds the persisted modes, "REPEAT_MODE" and "PLAYLIST_MODE". setRepeatMode and
     * setShuffleMode write them, and savedRepeatMode and savedShuffleMode read them back.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.fenmevia.suraharrahmanmp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * This returns null only when the preferences object is null; otherwise it returns the stored
     * name or OFF. valueOf throws IllegalArgumentException if the stored name is no longer a
     * PlaylistRepeatMode constant.
     */
    private Playlist.PlaylistRepeatMode savedRepeatMode() {
        SharedPreferences pr = getAppPrefs();
        if (pr == null) {
            return null;
        }
        String modeName = pr.getString("REPEAT_MODE", Playlist.PlaylistRepeatMode.OFF.name());
        return Playlist.PlaylistRepeatMode.valueOf(modeName);
    }

    /**
     * Same contract as savedRepeatMode, with SEQUENTIAL as the default. valueOf throws
     * IllegalArgumentException if the stored name is no longer a constant.
     */
    private Playlist.PlaylistShuffleMode savedShuffleMode() {
        SharedPreferences pr = getAppPrefs();
        if (pr == null) {
            return null;
        }
        String modeName = pr.getString("PLAYLIST_MODE", Playlist.PlaylistShuffleMode.SEQUENTIAL.name());
        return Playlist.PlaylistShuffleMode.valueOf(modeName);
    }

    /**
     * Preferences win. Because a missing key yields SEQUENTIAL, the fallbacks run only when
     * getAppPrefs returns null, and they try the activity's list first, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.PlaylistShuffleMode currentShuffleMode() {
        Playlist.PlaylistShuffleMode mode = savedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as currentShuffleMode: saved preference, then the activity's list, then the
     * service, then OFF. A missing key already produces OFF, so only a null preferences object
     * reaches the fallbacks.
     */
    private Playlist.PlaylistRepeatMode currentRepeatMode() {
        Playlist.PlaylistRepeatMode mode = savedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.PlaylistRepeatMode.OFF;
            }
        }
        return mode;
    }

    @Override
    public void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION for a row that is no longer bound,
        // are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        // Each entry encodes the action as its group id and the playlist position as its item id.
        // onContextItemSelected decodes both. Nothing is added for an invalid position, so the
        // menu stays empty.
        if ((playlist != null) && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);

            // The track-info entry (group 6) is offered only when the item exists. A null item
            // falls back to a generic header.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony. Notification and alarm sounds only need
            // their switches.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Also supplies the toolbar title resource that onCreate sets, so the analytics title
        // matches what the user sees.
        return getString(R.string.Audio122647_activity_title);
    }

    /**
     * Label for a sound type: 1 ringtone, 2 notification, 4 alarm.
     */
    private String typeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        // setAsSound passes only the three RingtoneManager constants. Any other value, such as
        // TYPE_ALL, throws here.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Asks the playlist manager service to read PLAYLIST_FILENAME, with maxAgeMillis sent as its
     * max-age extra. PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts, and
     * NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.fenmevia.suraharrahmanmp3.Audio122647.PlaylistManager.action.LOAD",
                null,
                this,
                Audio122647_PlaylistManager.class);
        intent.putExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void fillTrackInfo(AudioItem item, ShoutcastMetadata info) {

        String shoutcast;

        // The metadata is compared by identity with what ShoutcastMetadata.empty() returns, so
        // only that instance, or null, takes the empty branch.
        if ((info != null) && (info != ShoutcastMetadata.empty())) {
            String EOL = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // The song title goes below the item title after a blank line. For example, item
                // "Radio One" playing "Song A" becomes "Radio One", a blank line, then "Song A",
                // using the platform line separator.
                trackInfoTitle = item.title + EOL + EOL + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Builds five lines: online or offline (any non-zero status counts as online), current
            // and unique listeners, peak listeners, maximum listeners, and bitrate, each through a
            // formatted string resource.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(EOL)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(EOL)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(EOL)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(EOL)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Live-stream metadata carries no artist, album or year, so those fields are blanked and
        // onPrepareDialog hides their sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata info) {

        // Clearing these first stops onSaveInstanceState from saving the item as still in
        // progress, and stops the spinner's cancel listener from cancelling a finished task.
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // Task callbacks may arrive off the main thread. The dialog swap and field writes are
            // therefore posted to the handler, which runs them on the UI thread.
            handler.post(new Runnable () {
                @Override
                public void run() {

                    // The spinner is removed rather than dismissed, so the next info request
                    // builds a fresh one through onCreateDialog.
                    removeDialog(DIALOG_GET_INFO);

                    fillTrackInfo(item, info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.source);
                }
            });
        }
    }

    /**
     * Saves the request first so that every asynchronous path can finish it later. There are three
     * paths: show a rationale dialog, ask for the permission directly, or act at once when storage
     * permission is already held. The type doubles as the permission request code, so
     * onRequestPermissionsResult can map 1, 2 and 3 back to a sound type.
     */
    private void requestRingtoneAction(int type, int itemIndex) {

        pendingType = type;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(Audio122647.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog appears only when the platform says one is due, typically after
            // an earlier denial. The positive button then issues the same request with pendingType
            // as its code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio122647.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio122647.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                };

                showPermissionDialog(message, clickListener, listener);

                return;
            }

            // No rationale is due, so the system prompt is shown directly. Its answer arrives in
            // onRequestPermissionsResult, which still reads pendingItemIndex.
            ActivityCompat.requestPermissions(Audio122647.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        // Maps menu types to RingtoneManager constants: 1 to TYPE_RINGTONE, 2 to
        // TYPE_NOTIFICATION, and 3 to TYPE_ALARM (value 4). Any other type does nothing and is
        // then cleared below.
        switch (type) {
            case 1:
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Reached only when canWriteSettings is false, which happens on API 23 and above. The positive
     * button opens this package's write-settings page. onActivityResult checks the permission
     * again and continues through requestRingtoneAction, which may then also ask for storage
     * permission.
     */
    private void requestSettingsPermission(int type, int itemIndex) {

        pendingType = type;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenmevia.suraharrahmanmp3"));

                        startActivityForResult(intent, LAUNCH_SETTINGS);

                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingType = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(message, clickListener, listener);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener listener) {

        // Both buttons share one click listener, and the listener tells them apart by the which
        // argument. Back or an outside touch goes to the cancel listener, which also drops the
        // pending request.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(listener).create().show();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio122647_activity_title);

        // The control bar must be inflated before the buttons below are looked up, because they
        // live in the music_controls layout. setInflatedId(NO_ID) lets the inflated root keep the
        // id from its own layout file instead of taking the stub's.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View infl = stub.inflate();
            if (infl == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often. The other buttons only need their click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that its own size does not depend on adapter contents,
        // so data changes can skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Guarded so the default artwork is computed only while the field still holds its -1
        // initial value.
        if (themeIndex == -1) {
            themeIndex = ArtworkUtils.getDefaultArtworkId(this);
        }

        // Records whether an info dialog was open or being fetched before recreation. That choice
        // only affects the max age picked for the playlist load below.
        boolean wasShowingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved in-flight item also counts as showing, because its dialog is reopened by the
            // managed-dialog machinery and needs the fetch to run again.
            if (pendingTrackItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shown at once so the bar does not flash a default title before the service connects
            // and updatePlaybackUi runs.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the extra is missing. A value of 0 or more asks for that track to start once
            // a playlist and service exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoStartPending = false;


        // While the manager is idle this screen starts its own load or build. While it is busy, no
        // second request is sent. The code only restores the flags and, if an expansion is
        // running, shows the spinner.
        if (!Audio122647_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio122647_track_types,
                    R.array.Audio122647_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day. This is sent as MAX_AGE_MILLISECS and drops to 0 while track info is
                // shown or being fetched.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || wasShowingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built synchronously from resource arrays and given to
                // the adapter at once. The name and owner fields are the same ones expandPlaylist
                // sets, and the shuffle and repeat modes come from preferences.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio122647/playlist_5";
                Playlist.PlaylistExpander loadedExpander = expander.loadTracks(this, R.array.Audio122647_track_files, R.array.Audio122647_track_titles,
                        R.array.Audio122647_track_descriptions, R.array.Audio122647_track_types);
                loadedExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                loadedExpander.shuffleMode = currentShuffleMode();
                loadedExpander.repeatMode = currentRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();
                refreshPlaylistAdapter();
            }
        } else  {
            // After recreation the flags were already restored from the bundle above. Only a first
            // launch has to compute them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio122647_track_types,
                        R.array.Audio122647_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio122647_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 means no palette text colour is known yet, so the toolbar theme's text colour is
        // used. onToolbarSwatchReady applies the theme again with the swatch's text colour later.
        applyTheme(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed lists react here. The saved status EXPANDED leads to a fresh
        // expansion, SAVED leads to a load from the file capped at one day, and any other status
        // does nothing.
        if (playlistExpandable) {

            AdManager.reset();

            PlaylistManagerStatus status = Audio122647_PlaylistManager.readStatus(this);

            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistManagerStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int bodyTextRgb) {

        // -1 means no swatch was found. The control bar background then stays as it was, but the
        // theme is still applied with the given text colour.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(bodyTextRgb);
    }

    private void applyTheme(int bodyTextRgb) {

        // Chooses normalColor from the swatch text colour when one is given, otherwise from the
        // toolbar theme. A resource id of 0 means the attribute is absent, and the field then
        // keeps its previous value.
        if (bodyTextRgb == -1) {

            int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                Resources.Theme tid = ThemeUtils.obtainTheme(this, resId);
                normalColor = ThemeUtils.getTextColor(tid);
            }
        } else {
            normalColor = bodyTextRgb;
        }

        // tintColor starts as normalColor and is replaced by the theme's secondary colour when the
        // toolbar theme exists. The shuffle and repeat indicators use it while their mode is off.
        tintColor = normalColor;

        int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            Resources.Theme tid = ThemeUtils.obtainTheme(this, resId);
            tintColor = ThemeUtils.getSecondaryColor(tid, normalColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        // This local TextView has the same name as the String field statusText, but it is a
        // different variable. The field is not changed here.
        TextView statusText = (TextView)findViewById(R.id.track_title);
        if (statusText != null) {
            statusText.setTextColor(normalColor);
        }
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(normalColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(normalColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is in progress. On restore, its presence is how onCreate
        // learns the info dialog was still pending.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // nothing is written, and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            // Runs once per id until removeDialog. The view is kept in trackInfoView so that
            // onPrepareDialog can fill it on every showDialog and onSaveInstanceState can read its
            // scroll.
            case DIALOG_TRACK_INFO: {

                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so onPrepareDialog and
                                // onSaveInstanceState stop treating the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }
            case DIALOG_GET_INFO: {

                ProgressDialog prd = new ProgressDialog(this);
                dialog = prd;

                prd.setMessage(getString(R.string.getting_track_info));
                prd.setIndeterminate(true);
                // Cancelling the spinner cancels the running task and removes the dialog. The next
                // request then builds a new spinner. If no task is running, nothing further
                // happens.
                prd.setOnCancelListener(new Dialog.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_INFO);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {

            // A restored dialog whose result was never delivered, or a missing view, leaves the
            // layout as it is.
            if (!showingTrackInfo || (trackInfoView == null)) {
                return;
            }

            TextView infoTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (infoTitle != null) {
                String title = trackInfoTitle;
                // A null or empty title shows the track_has_no_title string instead of a blank
                // heading.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.track_has_no_title);
                }
                infoTitle.setText(title);
            }

            TextView infoAlbum;

            // Each section (artist, album, year, stream stats, description) has a heading, a
            // divider line and a text view. All three are shown together or hidden together,
            // depending on whether the field holds any text.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView infoArtist = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (infoArtist != null) {
                    infoArtist.setText(trackInfoArtist);
                    infoArtist.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (infoArtist != null) {
                    infoArtist.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            infoAlbum = (TextView)trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (infoAlbum != null) {
                    infoAlbum.setText(trackInfoAlbum);
                    infoAlbum.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (infoAlbum != null) {
                    infoAlbum.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView infoYear = (TextView)trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (infoYear != null) {
                    infoYear.setText(trackInfoYear);
                    infoYear.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (infoYear != null) {
                    infoYear.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView infoDescription = (TextView)trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (infoDescription != null) {
                    infoDescription.setText(trackInfoDescription);
                    infoDescription.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after layout, when the scroll view knows its
                    // content height. It only happens when there is a description, because that
                    // branch is the one that restores it.
                    final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null) {
                        sv.post(new Runnable() {
                            @Override
                            public void run() {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (infoDescription != null) {
                    infoDescription.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GET_INFO) {
            // Picks one of three fetches. A live stream uses the remote task, unless its URI is
            // the last bad page, in which case empty metadata is shown at once. An asset is opened
            // as a file descriptor for the local task. Anything else goes to the stream task by
            // URL.
            final AudioItem track = pendingTrackItem;
            if (track != null) {

                if (track.type.isLiveStream()) {

                    if (isNewHtml(track.source)) {

                        pendingTrackItem = track;

                        TaskCallback remoteProgress = new TaskCallback() {

                            @Override
                            public void propertyChanged(TaskBase task, String propertyName) {

                                RemoteTrackInfoTask rt = (RemoteTrackInfoTask)task;

                                if (propertyName.equals(TaskCallback.PROPERTY_COMPLETE)) {

                                    // Remembering the bad URI makes the next info request for the
                                    // same stream skip the network. The result is still shown now.
                                    if (rt.isBadHtml()) {
                                        lastBadHtml = track.source;
                                    }

                                    showTrackInfo(track, rt.getResult());
                                } else if (propertyName.equals(TaskCallback.PROPERTY_CANCELLED)) {
                                    metadataTask = null;
                                    pendingTrackItem = null;
                                }
                            }
                        };
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(remoteProgress);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[]{track.source});
                        return;
                    }

                    showTrackInfo(track, ShoutcastMetadata.empty());
                    return;
                }

                pendingTrackItem = track;

                // Shared by the asset and stream tasks because both yield a TrackMetadata. A null
                // result still opens the dialog, with artist, album and year blank.
                TaskCallback localProgress = new TaskCallback() {

                    @Override
                    public void propertyChanged(TaskBase task, String propertyName) {

                        final LocalTrackInfoTask lt = (LocalTrackInfoTask)task;

                        if (propertyName.equals(TaskCallback.PROPERTY_COMPLETE)) {

                            metadataTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable () {
                                    @Override
                                    public void run() {

                                        removeDialog(DIALOG_GET_INFO);

                                        TrackMetadata result = lt.getResult();

                                        trackInfoTitle = track.title;
                                        if (result != null) {
                                            trackInfoArtist = result.artist;
                                            trackInfoAlbum = result.album;
                                            trackInfoYear = result.year;
                                        } else {
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                        }
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = track.description;

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }

                        } else if (propertyName.equals(TaskCallback.PROPERTY_CANCELLED)) {
                            metadataTask = null;
                            pendingTrackItem = null;
                        }
                    }
                };

                if (track.isAsset()) {

                    LocalTrackInfoTask localTask = new LocalTrackInfoTask(localProgress);
                    metadataTask = localTask;

                    try {

                        String filename = track.source;
                        // Assets may live under the playlist's folder. For example, folder "audio"
                        // and source "a.mp3" open "audio/a.mp3", while an empty folder opens the
                        // source name as it is.
                        String folder = playlist.folder;
                        if ((folder != null) && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }

                        localTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Runnable () {
                                @Override
                                public void run() {

                                    removeDialog(DIALOG_GET_INFO);
                                }
                            });
                        }
                        return;
                    }

                }

                StreamTrackInfoTask streamTask = new StreamTrackInfoTask(localProgress);
                metadataTask = streamTask;
                streamTask.execute(new String[]{track.source});
                return;
            }

            // No pending track, for example a spinner restored after the item was lost, so the
            // spinner is simply removed.
            if (handler != null) {
                handler.post(new Runnable () {
                    @Override
                    public void run() {

                        removeDialog(DIALOG_GET_INFO);
                    }
                });
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {

        // The parent screen counts as reachable only under the "material" theme.
        boolean isParentReachable = themeHelper.isTheme(this, "material");

        return isParentReachable;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the flag again.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean isNewHtml(String uri) {
        // A null URI counts as not new, so a live track without a source goes straight to empty
        // metadata.
        return ((uri != null) && (!uri.equals(lastBadHtml)));
    }

    private boolean isCachedFileExists(String fileName) {
        // Needs the bound cache service to turn a cache file name into a path. A null or empty
        // name, or no service, counts as missing.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    private void setCurrentTime(String text) {
        // Looked up lazily. onStop does not clear currentTimeView, so the first lookup is kept.
        // The blinker and stopStatusBlink use the same field.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void resetSeekBar() {
        // Zeroes the bar and the elapsed label when playback stops. The total-time label is left
        // alone.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Selects the index in the activity's list, takes the row item from the adapter (which holds
     * the same list), hands the list to the service, and starts the service with the play action
     * and TRACK_INDEX. Nothing is sent without an item or a service reference.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        if ((item != null) && (audioService != null)) {

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPrepare(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio122647.this, audioService.getClass());
            intent.putExtra("com.fenmevia.suraharrahmanmp3.extra.TRACK_INDEX", index);

            startService(intent);

            // Nulling the cached title view makes updatePlaybackUi replace the title with the
            // service's now-playing text for the new track.
            titleView = null;

            // If the connection is not bound, binding with the same intent triggers
            // onServiceConnected, and that refreshes the UI. When already bound, the UI is
            // refreshed now.
            if (!serviceBound) {

                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == LAUNCH_SETTINGS) {

            // The settings page returns no useful result code, so the permission is checked again.
            // On success the saved request continues through requestRingtoneAction, which may also
            // ask for storage permission.
            if (canWriteSettings()) {

                if ((pendingType != -1) && (pendingItemIndex != -1)) {
                    requestRingtoneAction(pendingType, pendingItemIndex);
                }

            } else {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, the share item is pinned to the action bar with its icon. When it is
        // off, the item is removed from the inflated menu.
        if (shareMenuEnabled) {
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

        // Only manager-backed lists keep the refresh item. If a spinner was requested before the
        // menu existed, it is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {

                // Any shuffle mode other than SEQUENTIAL checks the "on" radio item.
                Playlist.PlaylistShuffleMode shuffleMode = currentShuffleMode();
                int id = shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {

                // OFF and any unlisted mode check the "off" item, while ONE_TRACK and ALL_TRACKS
                // check their own items.
                Playlist.PlaylistRepeatMode repeatMode = currentRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        int id = item.getItemId();
        switch (id) {

            case R.id.shuffle_mode_off: {
                Playlist.PlaylistShuffleMode mode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                // The shuffle items are applied but reported as not consumed, so the superclass
                // also receives them through the return statement.
                consumed = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.PlaylistShuffleMode mode = Playlist.PlaylistShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                consumed = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat changes count as consumed only when a playlist exists. Otherwise the
                // superclass gets the item.
                if (playlist != null) {
                    Playlist.PlaylistRepeatMode mode = Playlist.PlaylistRepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    consumed = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.PlaylistRepeatMode mode = Playlist.PlaylistRepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    consumed = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.PlaylistRepeatMode mode = Playlist.PlaylistRepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    consumed = false;
                }
                break;
            }
            case R.id.refresh: {
                // The list position is saved first so that refreshPlaylistAdapter can scroll back
                // to it once the expanded list arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }
            case R.id.share: {

                String nowPlaying = "";

                // A prepared service supplies the text: its caption inside listening_to, then a
                // space and the source URL for remote items. A caption equal to no_track is
                // skipped.
                if ((audioService != null) && audioService.isPrepared()) {

                    String caption = audioService.getNowPlayingText();
                    if ((caption != null) && (caption.length() > 0) && (!caption.equals(getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, caption);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.source;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = nowPlaying(playlist.getCurrentItem());
                }

                // If neither source produced text, the share falls back to listening_to with the
                // artwork name.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ArtworkUtils.getName(this, themeIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);

                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default:
                consumed = false;
        }

        return (consumed || super.onOptionsItemSelected(item));
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start. serviceBinding stops a second bind while the first connection is
        // still pending.
        if (!serviceBound && !serviceBinding) {

            serviceBinding = true;

            Intent intent = new Intent("com.fenmevia.suraharrahmanmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenmevia.suraharrahmanmp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Receivers are created only when the fields are null, and onStop nulls them after
        // unregistering. Each start therefore registers exactly one of each with the local
        // broadcast manager.
        if (audioReceiver == null) {

            IntentFilter filter = new IntentFilter("com.fenmevia.suraharrahmanmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.fenmevia.suraharrahmanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenmevia.suraharrahmanmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenmevia.suraharrahmanmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenmevia.suraharrahmanmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.fenmevia.suraharrahmanmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenmevia.suraharrahmanmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmevia.suraharrahmanmp3.Audio122647.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenmevia.suraharrahmanmp3.Audio122647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenmevia.suraharrahmanmp3.Audio122647.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenmevia.suraharrahmanmp3.Audio122647.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenmevia.suraharrahmanmp3.Audio122647.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls from whatever service reference is held. onServiceConnected runs
        // this again once the binding completes.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves a manager-backed list on every stop. The isSaving check avoids queueing a save
        // while one is already running.
        if (playlistExpandable &&
                (!Audio122647_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The paused blink stops with the screen; onServiceConnected starts it again after onStart.
        stopStatusBlink();

        // A bind still in flight is unbound too. Both flags are cleared, so the next onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // These views are looked up again lazily after the next start, so the nulled fields cannot
        // hold stale views.
        titleView = null;

        seekBar = null;

        // Collapses the spinner and clears progressPending. A later onCreateOptionsMenu therefore
        // does not replay a spinner for work that was still shown when the screen left.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished info fetch so its callback does not post dialog work to a
        // destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on every pause means the list position is current whenever the screen comes back.
        saveListPosition();

        configChanging = false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the playlist position set in onItemContextMenu. A value of -1 means
        // the item came from elsewhere, so it goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id selects the action. Groups 1–4 and 6 come from onItemContextMenu, and
        // groups 11–19 are handled here as well. Any other group is passed to the superclass.
        switch (item.getGroupId()) {

            case 1: {

                if (!ringtoneEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    requestRingtoneAction(1, position);
                } else {
                    requestSettingsPermission(1, position);
                }
                break;
            }
            case 2: {

                if (!notificationEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    requestRingtoneAction(2, position);
                } else {
                    requestSettingsPermission(2, position);
                }
                break;
            }
            case 3: {

                if (!alarmEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    requestRingtoneAction(3, position);
                } else {
                    requestSettingsPermission(3, position);
                }
                break;
            }
            case 4: {

                if (!shareEnabled) {
                    break;
                }

                Intent sharingIntent = null;

                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        String nowPlaying = nowPlaying(track);
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to, ArtworkUtils.getName(this, themeIndex));
                        }
                        sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (sharingIntent != null) {
                    startActivity(sharingIntent);
                }

                break;
            }
            case 11: {

                // Group 11 downloads a track and then plays it. A play intent for AudioService
                // carries the index, the playlist id, the manager prefix, the title and a nested
                // pending load intent, so the service can rebuild the list on its own. That intent
                // is wrapped in a PendingIntent and handed to the cache, directly when bound and
                // through a DOWNLOAD intent with AUTOPLAY otherwise.
                AudioItem track = null;
                if (playlist != null) {
                    track = playlist.getItem(position);
                }

                if ((track != null) && track.isCacheable() && (!track.type.isLiveStream())) {

                    // Each PendingIntent gets its own request code from RequestCodeGenerator, so
                    // the play intent and the load intent are kept as separate entries.
                    int requestCode = RequestCodeGenerator.next();
                    Playlist p = playlist;
                    String title = track.title;
                    Intent serviceIntent = new Intent("com.fenmevia.suraharrahmanmp3.audio.action.PLAY",
                            null, this, AudioService.class);
                    serviceIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.TRACK_INDEX", position);
                    serviceIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.PLAYER_TYPE", 0);
                    if (p != null) {
                        serviceIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.PLAYLIST_ID", p.id);
                    }
                    serviceIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio122647_PlaylistManager.getPrefix());
                    if ((title != null) && (!title.isEmpty())) {
                        serviceIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.TITLE", title);
                    }

                    Intent loadIntent = Audio122647_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    serviceIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                    PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                    if (pendingPlayIntent != null) {
                        if (cacheService != null) {
                            cacheService.requestDownload(track.source, false, true, pendingPlayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.fenmevia.suraharrahmanmp3.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.FROM_URI", track.source);
                            downloadIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }
            case 12: {

                // Group 12 downloads only, with AUTOPLAY false. The same rule applies as for group
                // 11: cacheable tracks that are not live streams.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);

                    if ((track != null) && track.isCacheable() && (!track.type.isLiveStream())) {

                        Intent downloadIntent;

                        if (cacheService != null) {
                            cacheService.download(track.source);
                        } else {
                            downloadIntent = new Intent("com.fenmevia.suraharrahmanmp3.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.FROM_URI", track.source);
                            downloadIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }

                break;
            }
            case 13: {

                // Group 13 cancels a download, but only through a bound cache service. There is no
                // intent fallback here.
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            cacheService.cancelDownload(track.source);
                        }
                    }
                }
                break;
            }
            case 14:
            case 15: {

                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {

                // Group 16 pauses and group 17 stops. Both act only when the row is the service's
                // current track on this same list. The pause or stop intent is sent through the
                // service.
                if ((audioService == null) || (playlist == null)) {
                    break;
                }

                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (sameList && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPrepare(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio122647.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {

                if ((audioService == null) || (playlist == null)) {
                    break;
                }

                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (sameList && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPrepare(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio122647.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {

                if ((audioService == null) || (playlist == null)) {
                    break;
                }

                // Group 18 resets a track's saved progress to 0 under its item key. If the row is
                // the service's current track, the player also seeks to 0. Rows are redrawn only
                // when something was reset.
                boolean saveProgress = false;
                boolean sameList = playlist.matches(audioService.getPlaylist());

                if (sameList && playlist.isCurrentIndex(position)) {

                    audioService.startPosition = 0;
                    audioService.setAutoPrepare(false);
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemKey(position), 0);
                    }

                    saveProgress = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getItemKey(position), 0);
                    saveProgress = true;
                }

                if (saveProgress) {

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                break;
            }
            case 19: {

                // Group 19 deletes the cached file, through the bound service when available and
                // through a DELETE intent otherwise.
                if (playlist != null) {

                    AudioItem track = playlist.getItem(position);
                    if (track != null) {

                        if (cacheService != null) {
                            cacheService.removeCachedFile(track.source);
                        } else {

                            Intent serviceIntent = new Intent("com.fenmevia.suraharrahmanmp3.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.FROM_URI", track.source);
                            startService(serviceIntent);
                        }
                    }
                }

                break;
            }
            case 6: {

                // Group 6 stores the item and shows the spinner. The spinner's onPrepareDialog
                // starts the fetch.
                if (playlist != null) {

                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        pendingTrackItem = track;
                        showDialog(DIALOG_GET_INFO);
                    }
                }

                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Builds share text from an item. For example, title "T" with album "A" and artist "B" gives
     * "T (A, B)", artist only gives "T (B)", and no extras gives "T". A remote item adds a space
     * and its source URL. With no title the source is used, or an empty string. The result is
     * always wrapped in listening_to.
     */
    private String nowPlaying(AudioItem item) {

        String caption = "";

        if (item != null) {

            String title = item.title;

            if (title != null && title.length() > 0) {

                String local;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasAlbum || hasArtist || hasYear) {

                    local = title + " (";

                    if (hasAlbum) {
                        local += album;
                        if (hasArtist) {
                            local += ", " + artist;
                        }
                        if (hasYear) {
                            local += ", " + year;
                        }
                    } else if (hasArtist) {
                        local += artist;
                        if (hasYear) {
                            local += ", " + year;
                        }
                    } else if (hasYear) {
                        local += year;
                    }

                    local += ")";
                } else {
                    local = title;
                }

                if (item.isRemote()) {
                    if (local.length() > 0) {
                        local += " ";
                    }
                    local += item.source;
                }

                title = local;
            } else {
                if ((item.source != null) && (item.source.length() > 0)) {
                    title = item.source ;
                } else {
                    title = "";
                }
            }
            caption = title;
        }

        return getString(R.string.listening_to, caption);
    }

    private void setAsSound(int position, int type) {

        // Checks run in order: external storage mounted, playlist present, valid item, not a live
        // stream, and telephony for ringtones. Each failure shows its own toast, and the service
        // is started only when all of them pass.
        if (isExternalStorageMounted()) {

            if (playlist != null) {

                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {

                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService receives the item, the playlist folder (so it can find
                    // asset files) and the RingtoneManager type. SetRingtoneReceiver listens for
                    // its RINGTONE_SET and ERROR broadcasts.
                    Intent ringtoneService = new Intent(this, SetRingtoneService.class);
                    ringtoneService.putExtra("com.fenmevia.suraharrahmanmp3.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneService.putExtra("com.fenmevia.suraharrahmanmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneService.putExtra("com.fenmevia.suraharrahmanmp3.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneService);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 are the types from requestRingtoneAction. grantResults can be
        // empty when the request is interrupted, so its length is checked first. Only one
        // permission is requested, so only the first result matters.
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared after any result, including codes handled by the
        // superclass.
        pendingType = -1;
        pendingItemIndex = -1;
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as its listeners. Later calls only swap
        // in the new list so scrolling and view holders are kept.
        RecyclerView.Adapter origAdapter = recyclerView.getAdapter();
        if (origAdapter == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio122647);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)origAdapter;
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            // A track from the launch intent takes priority over autoStartPending and is used up
            // here. It plays only when the service reports isStopped or is paused on another list.
            // Without either request the method returns early and autoStartPending stays as it is.
            if (autoPlayTrack >= 0) {
                boolean playlistMatch = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatch))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoStartPending) {
                boolean playlistMatch = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatch))) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoStartPending = false;
        }
    }

    private void expandPlaylist() {

        // Builds a template list with the name, load mode, modes and owner, places it in the
        // manager's shared slot, and sends the four resource array ids so the manager can fill it.
        // SAVE_AFTER_EXPANDING asks the manager to write the file too. The spinner stays until
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        Intent intent = new Intent("com.fenmevia.suraharrahmanmp3.Audio122647.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio122647_PlaylistManager.class);

        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.name = "Audio122647/playlist_5";
        playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;

        playlistBuilder.shuffleMode = currentShuffleMode();
        playlistBuilder.repeatMode = currentRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();

        Audio122647_PlaylistManager.setSharedPlaylist(playlistBuilder.build());

        intent.putExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio122647_track_files);
        intent.putExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio122647_track_titles);
        intent.putExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio122647_track_descriptions);
        intent.putExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio122647_track_types);
        intent.putExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    private static String getEventName() {
        // Yields "audio_event", the lower-cased activity type plus a suffix.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {

            // Play hands the activity's list to the service first, then asks for its current
            // index, or 0 when there is no list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio122647.this, audioService.getClass());
                intent.putExtra("com.fenmevia.suraharrahmanmp3.extra.TRACK_INDEX", (playlist != null)? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenmevia.suraharrahmanmp3.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio122647.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio122647.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {

            // With this list active, previous and next go through the service. Otherwise they only
            // move the activity's own selection and redraw the rows, without starting playback.
            if (isPlaylistActive()) {

                Intent intent = new Intent(audioService.getPreviousAction(), null, Audio122647.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {

            if (isPlaylistActive()) {

                Intent intent = new Intent(audioService.getNextAction(), null, Audio122647.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.PlaylistAdvanceType.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {

            Playlist.PlaylistShuffleMode shuffleMode =  currentShuffleMode();

            // The indicator toggles shuffle and shows a confirmation toast. The options menu sets
            // modes without a toast.
            if (shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {

            Playlist.PlaylistRepeatMode repeatMode = currentRepeatMode();

            // Each tap cycles the repeat mode: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
            // ALL_TRACKS back to OFF.
            switch(repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.PlaylistRepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Polls the service once a second while it plays. The seek bar is nulled in onStop, so a poll
     * after stop does nothing and does not reschedule.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {

            if (audioService == null) {
                return;
            }

            if (seekBar != null) {

                int pos = audioService.getCurrentPosition();

                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    // SeekBar clamps the -1 progress to its minimum, so an unknown position shows
                    // as the start.
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible, so the elapsed time
     * blinks while playback is paused. Until the label has been found, ticks change nothing.
     */
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {

        @Override
        public void run() {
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

    private void setTrackTitle(String trackTitle) {
        // The text is stored even when the view is missing, so onSaveInstanceState and the
        // no_track comparisons always see the latest title.
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    private void startStatusBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopStatusBlink() {
        // Stops only once the label has been found, and then leaves it visible. The blink never
        // stops on a hidden label.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(currentShuffleMode());
        updateRepeatIcon(currentRepeatMode());
    }

    private void updateShuffleIcon(Playlist.PlaylistShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            // SEQUENTIAL sets the plain shuffle icon with tintColor. SHUFFLE keeps the current
            // drawable and uses normalColor, so shuffle-on looks brighter than shuffle-off.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = normalColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.PlaylistRepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            // OFF uses the plain repeat icon with tintColor. ONE_TRACK switches to the repeat-one
            // icon, and ALL_TRACKS uses the plain icon. Both of those end with normalColor applied
            // by the SRC_IN filter below.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.PlaylistShuffleMode mode, String message) {
        // The activity's list takes the new mode. Switching to SEQUENTIAL does not restore the
        // earlier order here.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE gives the activity's list a new play order at once.
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's list always takes the new mode. It is reshuffled separately only when
        // there is no activity list or hasSameTracks reports a difference, so a list sharing the
        // activity's tracks is not shuffled twice.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if ((mode == Playlist.PlaylistShuffleMode.SHUFFLE)
                    && ((playlist == null) || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Stored under "PLAYLIST_MODE", which savedShuffleMode reads. It therefore survives
        // restarts and wins over the list's own mode in currentShuffleMode.
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.PlaylistRepeatMode mode, String message) {
        // The service takes the repeat mode through its setter, the activity's list directly. The
        // value is stored under "REPEAT_MODE" for savedRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void savePlaylist() {

        // The SAVE intent carries only the file name. The list itself travels through the
        // manager's static shared slot, which is set just before the service is started.
        Intent intent = new Intent("com.fenmevia.suraharrahmanmp3.Audio122647.PlaylistManager.action.SAVE",
                null,
                Audio122647.this,
                Audio122647_PlaylistManager.class);
        intent.putExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio122647_PlaylistManager.setSharedPlaylist(playlist);

        Audio122647.this.startService(intent);
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the
     * currently playing track selected when it is the same list.
     */
    private void syncServicePlaylist(Playlist loaded) {
        if ((audioService != null) && (loaded != null)) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // Playlist.sync runs whenever the service holds any list, before the checks
                // below decide whether the loaded list is handed over.
                Playlist.sync();
                // playlist already points to the loaded list when the receivers call this. The
                // index work therefore runs only when the service holds a different list that
                // still matches the loaded one.
                if (!current.isEqualTo(playlist)) {
                    if (!current.matches(loaded)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's index is kept when its item equals the service's current item.
                    // Otherwise the current item is searched for in the loaded list, first as an
                    // item and then by source. For example, a track at 5 that now sits at 2 gives
                    // index 2.
                    if ((index == -1) || (!AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))) {

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOf(currentItem.source);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the loaded list reports the same playing
                // or paused state.
                loaded.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // A single Toast is reused, so rapid mode taps replace the message instead of queueing
            // one toast per tap.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private final ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder exposes the service through serviceReference, and get() yields the
            // AudioService instance.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

            serviceBound = true;

            updatePlaybackUi();

            if ((audioService != null) && isPlaylistActive() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                // A list that is already paused on this screen starts blinking as soon as the
                // connection is made.
                startStatusBlink();
            }

            // If the service already holds a non-empty list that matches the activity's list, the
            // activity adopts the service's instance so both share index and state. An empty or
            // missing service list is replaced by the activity's list. A different non-empty list
            // is left alone.
            if ((playlist != null) && (audioService != null)) {

                Playlist other = audioService.getPlaylist();
                if ((other != null) && (other.size() != 0)) {
                    if (playlist.matches(other)) {
                        playlist = other;
                        audioService.startPosition = 0;
                        audioService.setAutoPrepare(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(other);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPrepare(false);
                }

                // Same priority as refreshPlaylistAdapter, but without the stopped-or-paused test:
                // a launch track wins over autoStartPending, and both requests are used up here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // On connect, records from the cache file "audio_cache.dat" are merged in and that
            // file is deleted. The service then switches to this screen's own cache file.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();

            cacheBound = true;

            cacheService.mergeAndDelete("audio_cache.dat");

            cacheService.switchCache("Audio122647_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this screen's list. Another
            // screen's playback therefore cannot change this bar.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.fenmevia.suraharrahmanmp3.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.STATE");
                intent.getIntExtra("com.fenmevia.suraharrahmanmp3.extra.PLAYER_TYPE", 0);

                // valueOf throws when the extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);

                switch (newState) {

                    // Preparing shows the new title and the pause button and resets position and
                    // elapsed time before any duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopStatusBlink();
                        // A stopped player blanks the title, except when it already reads
                        // no_track.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startStatusBlink();
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws all rows so per-row state follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.fenmevia.suraharrahmanmp3.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {

                    // The seek position comes from the broadcast, with 0 as the default. It is
                    // applied without asking the service.
                    int pos = intent.getIntExtra("com.fenmevia.suraharrahmanmp3.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }

            } else if ("com.fenmevia.suraharrahmanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String caption = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.NOW_PLAYING_TEXT");

                // An empty caption becomes no_track. A caption arriving while the service is
                // stopped is blanked, unless the title already reads no_track.
                if ((caption != null) && (caption.length() != 0)) {

                    if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {

                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            caption = "";
                        }
                    }
                } else {
                    caption = getString(R.string.no_track);
                }

                setTrackTitle(caption);

            } else if ("com.fenmevia.suraharrahmanmp3.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.fenmevia.suraharrahmanmp3.broadcast.ERROR".equals(action)) {

                // The error message replaces the title. A broadcast without a message changes
                // nothing.
                String msg = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.fenmevia.suraharrahmanmp3.Audio122647.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced. It is true when the service has no list or
                // holds the list this screen had, and only then is the new list handed over below.
                boolean playlistMatch = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist)));

                // The saved modes are read now and written into the adopted list, so user choices
                // override whatever modes the loaded file carried.
                Playlist.PlaylistRepeatMode repeatMode = currentRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = currentShuffleMode();

                Playlist pl = Audio122647_PlaylistManager.getSharedPlaylist();
                if (pl != null) {
                    playlist = pl;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIcons();

                    // Saves the list straight back, so the adopted list, with the modes applied
                    // above, goes to the playlist file.
                    savePlaylist();

                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if ((audioService != null) && isPlaylistActive() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startStatusBlink();
                    }
                }
            } else if ("com.fenmevia.suraharrahmanmp3.Audio122647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A list that could not be loaded is rebuilt by expansion from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.fenmevia.suraharrahmanmp3.Audio122647.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playlistMatch = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist)));

                Playlist.PlaylistRepeatMode repeatMode = currentRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = currentShuffleMode();

                // Same adoption as for PLAYLIST_LOADED, minus the save, because the expand request
                // already asked the manager to save. The spinner is hidden whether or not a list
                // was found.
                Playlist pl = Audio122647_PlaylistManager.getSharedPlaylist();

                if (pl != null) {
                    playlist = pl;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIcons();

                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();

            } else if ("com.fenmevia.suraharrahmanmp3.Audio122647.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.fenmevia.suraharrahmanmp3.Audio122647.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusName = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.STATUS");
                if (statusName != null) {

                    // valueOf throws on an unknown status name. Only ERROR_EXPANDING matters here:
                    // it stops the spinner so the refresh does not spin forever.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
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

            if ("com.fenmevia.suraharrahmanmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.fenmevia.suraharrahmanmp3.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * In the background, brings cache records in line with the files on disk, the storage state
     * and the player. onPostExecute redraws the rows when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio122647 activity;

        @Override
        protected Object doInBackground(Object[] result) {

            boolean changed = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {

                // keepEnabled reflects whether storage is ready for cached files. autoDownload
                // reflects whether downloads are allowed now.
                boolean keepEnabled = DeviceStatus.isStorageReady();
                boolean autoDownload = DeviceStatus.canDownload();

                if (activity.audioService != null) {

                    boolean isThis = activity.playlist.matches(activity.audioService.getPlaylist());

                    // The current item is compared only when the service plays this list.
                    // Otherwise AudioItem.none() stands in, so no row counts as current.
                    AudioItem currentItem = isThis ? activity.audioService.getCurrentItem() : AudioItem.none();

                    int listSize = activity.playlist.size();
                    // Each loop checks isCancelled, so onStop's cancel stops work between items.
                    for (int i = 0; ((i < listSize) && (!isCancelled())); i++) {

                        AudioItem it = activity.playlist.getItem(i);
                        if (it != null) {

                            String uri = it.source;
                            boolean isCurrent = it.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(uri)) {

                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                if (item.downloaded) {

                                    // A record marked downloaded is un-marked when kept files are
                                    // disabled or its file is gone.
                                    if (!(keepEnabled && activity.isCachedFileExists(item.filename))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.Status.DOWNLOADED) {

                                    if (keepEnabled && activity.isCachedFileExists(item.filename)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                // The state comes from the snapshot taken above, before any of the
                                // updates. An item just reset from DOWNLOADED to NONE still reads
                                // DOWNLOADED here and matches neither branch.
                                CacheItem.Status state = item.state;

                                // Queued, cacheable, non-live items start downloading when
                                // downloads are allowed.
                                if (autoDownload && (state == CacheItem.Status.QUEUED)) {

                                    if (it.isCacheable() && (!it.type.isLiveStream())) {
                                        activity.cacheService.download(it.source);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING) ||
                                        (state == CacheItem.Status.STREAMING)) {
                                    // PLAYING or STREAMING is kept only for the current track of
                                    // this list. Any other item is moved to STOPPED.
                                    if (!isThis || (!isCurrent)) {
                                        activity.cacheService.setItemState(uri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's state follows the player: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused. A
                            // stopped player leaves the state as it was.
                            if (isThis && isCurrent) {

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;

                                } else if (activity.audioService.isPaused()) {

                                    activity.cacheService.setItemState(uri, CacheItem.Status.PAUSED);
                                    changed = true;

                                }
                            }
                        }
                    }
                } else {

                    // With no service, only the downloaded flag and the DOWNLOADED state are
                    // reconciled. Playing states and queued downloads are left as they are.
                    int listSize = activity.playlist.size();
                    for (int i = 0; ((i < listSize) && (!isCancelled())); i++) {

                        AudioItem it = activity.playlist.getItem(i);
                        if (it != null) {

                            String uri = it.source;

                            if (activity.cacheService.hasItem(uri)) {

                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                if (item.downloaded) {

                                    if (!(keepEnabled && activity.isCachedFileExists(item.filename))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {

                                    if (item.state == CacheItem.Status.DOWNLOADED) {

                                        if (keepEnabled && activity.isCachedFileExists(item.filename)) {
                                            activity.cacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.setItemState(uri, CacheItem.Status.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = (Boolean)result;

            // A cancelled task changes no UI, and an unchanged result skips the redraw.
            if (!isCancelled()) {
                if (changed && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
