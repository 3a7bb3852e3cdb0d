/*
 * Runs an audio player screen: a track list backed by a Playlist, play, pause, previous and next
 * buttons, a seek bar with current and total time labels, and shuffle and repeat toggles. The
 * activity binds to AudioService in onStart and unbinds in onStop. While bound, local broadcast
 * receivers redraw the controls as the service reports state, position, title and error changes.
 * The playlist is either built directly from resource arrays or, when expandable, loaded and
 * expanded by the playlist manager service, which returns it through a static current-playlist
 * slot and a broadcast. Shuffle and repeat modes persist in shared preferences and are copied onto
 * both this screen's playlist and the service's. Context-menu entries lead to ringtone setting
 * behind permission checks, sharing, a track-info dialog and cache downloads.
 */
package com.fenmevia.suraharrahmanmp3;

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
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is its own click listener for the player controls and also implements the adapter's
 * row-click and context-menu callbacks, so PlaylistAdapter reports back into onItemClick and
 * onItemContextMenu.
 */
public class Audio122792 extends AndromoActivity 
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, 
PlaylistAdapter.ContextMenuListener {

	// update progress
	private final Runnable progressUpdater = new Runnable() {
		// Reads the service position once per pass and shows it on the bar and the current-time
		// label. It reposts itself on the seek bar every 1000 ms only while the service reports
		// playing, so a pause or stop ends the loop without any explicit removal; updateControls
		// starts it again.
		@Override
		public void run() {
			// make sure we have a service to talk to
			if (audioService != null) {

				// update progress
				if (seekBar != null) {
					// get current position
					int position = audioService.getCurrentPosition();

					// A position of -1 means the service has no valid position; the label falls
					// back to 0:00, and SeekBar clamps the negative progress to its minimum of 0.
					if (position != -1) {
						// update seek bar
						seekBar.setProgress(position);
						// update current time
						setCurrentTime(TimeFormatter.format(position));
					} else {
						// update seek bar
						seekBar.setProgress(position);
						// update current time
						setCurrentTime("0:00");			
					}

					// The loop continues only while playing; once playback is paused or stopped,
					// the last posted run returns here without reposting.
					if (audioService.isPlaying()) {
						// refresh in one second
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// broadcast receiver for audio player
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service is playing this activity's playlist
		 * (isPlaybackActive), so playback started from another screen cannot overwrite this
		 * player's labels.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// get the action and appropriately deal with it...
			if (isPlaybackActive()) {
				if ("com.fenmevia.suraharrahmanmp3.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.STATE");
					intent.getIntExtra("com.fenmevia.suraharrahmanmp3.extra.PLAYER_TYPE", 0);
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaybackState constant and NullPointerException if the extra is missing, so
					// the sender must always include a valid state name.
					AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
					switch (newState) {
					// A new track is being readied: its title is shown, the pause button replaces
					// play, and progress is zeroed before any duration is known.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// The title is blanked only when something other than the no-track text is
					// showing, so the placeholder stays as it is.
					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						stopTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// updateControls re-reads duration and position from the service and restarts
					// the one-second progress loop.
					case Playing:
						// Update seek bar and track position
						updateControls();
						updatePlayButtons(true);
						stopTitleBlink();
						break;
					// While paused, the current-time label blinks; stopTitleBlink in the other
					// states leaves it visible again.
					case Paused:
						updatePlayButtons(false);
						startTitleBlink();
						break;
					default:
						break;
					}

					// update list of tracks
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.fenmevia.suraharrahmanmp3.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// Position updates from the service, such as after a seek, are applied
						// immediately rather than waiting for the one-second loop; a missing extra
						// reads as 0.
						int position = intent.getIntExtra("com.fenmevia.suraharrahmanmp3.extra.SEEK_POSITION", 0);
						// update seek bar
						seekBar.setProgress(position);
						// update current time
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.fenmevia.suraharrahmanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.NOW_PLAYING_TEXT");
					// A missing or empty text becomes the no-track placeholder. When the service
					// is stopped, a real title on screen is blanked instead, as in the Stopped
					// branch. If the placeholder is already showing, the incoming text replaces
					// it.
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						// playback is stopped, so the metadata text does not describe a playing track
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
					setTrackTitle(nowPlaying);
				} else if ("com.fenmevia.suraharrahmanmp3.broadcast.ERROR".equals(action)) {
					// report audio service error
					String errorMessage = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.ERROR_MESSAGE");
					// A null message leaves the current title unchanged.
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	// broadcast receiver for audio cache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// broadcast receiver for set ringtone service
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// no action is taken on either result
			if ("com.fenmevia.suraharrahmanmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.fenmevia.suraharrahmanmp3.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// broadcast receiver for playlist manager
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles replies from the playlist manager service. LOADED and EXPANDED both adopt the
		 * playlist the service stored in its static current-playlist slot. NOT_LOADED triggers an
		 * expansion, which later answers with EXPANDED or with an ERROR status.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// get the action and appropriately deal with it...
			if ("com.fenmevia.suraharrahmanmp3.Audio122792.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is decided before the playlist field is replaced. The new list is pushed to
				// the service only when the service has none yet or already holds this same
				// playlist, so a different playlist playing in the service is left alone.
				boolean startPlayer = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// retain shuffle and repeat modes
				Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
				// The modes come from preferences (falling back to the current playlist) and are
				// stamped onto the new playlist, so the loaded copy cannot change the user's
				// shuffle or repeat choice.
				Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();

				// copy playlist from app-private storage
				final Playlist newPlaylist = Audio122792_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Hands the new list to the service while carrying over the service's current
					// track where it can be matched; the field was replaced first because
					// syncServicePlaylist compares against it.
					syncServicePlaylist(playlist);

					// refresh list
					refreshList();

					// update shuffle and repeat buttons
					updateModeIndicators();

					// save the playlist
					savePlaylist();

					// Repeats the hand-off done by syncServicePlaylist and resets the service's
					// startPosition field to 0, as every hand-off in this file does.
					if (startPlayer) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// update controls
					updateControls();			

					// A reload while the service is paused would otherwise leave a steady time
					// label; the blink is restarted to mark the paused state.
					if (audioService != null && isPlaybackActive()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						// Start blinking if paused
						startTitleBlink();
					}
				}
			} else if ("com.fenmevia.suraharrahmanmp3.Audio122792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// playlist needs to be expanded
				expandPlaylist();
			} else if ("com.fenmevia.suraharrahmanmp3.Audio122792.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as the LOADED branch, except the result is not saved here;
				// expandPlaylist already asked the manager to save after expanding.
				boolean startPlayer = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// retain shuffle and repeat modes
				Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();

				// copy playlist from app-private storage
				final Playlist newPlaylist = Audio122792_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// refresh list
					refreshList();

					// update shuffle and repeat buttons
					updateModeIndicators();

					if (startPlayer) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The refresh spinner ends whether or not a playlist came back.
				hideRefreshAction();
			} else if ("com.fenmevia.suraharrahmanmp3.Audio122792.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing needed here
			} else if ("com.fenmevia.suraharrahmanmp3.Audio122792.PlaylistManager.broadcast.ERROR".equals(action)) {
				// on error get the status and handle it as appropriate
				String statusString = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.STATUS");
				// valueOf throws for a status name not in PlaylistManagerStatus. Only
				// ERROR_EXPANDING needs UI work, stopping the spinner that expandPlaylist started;
				// other statuses are ignored.
				if (statusString != null) {
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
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

	// service connection
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// After the controls are redrawn, the activity and the service reconcile playlists. A
		// non-empty service playlist that matches this one is adopted as the shared instance. An
		// empty or missing one is replaced with this screen's list. A non-matching one is left
		// alone. Then any requested auto-play track, or track 0 after a pending expansion, is
		// started.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// get service
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			// flag as bound
			serviceBound = true;

			// update controls
			updateControls();

			if (audioService != null && isPlaybackActive()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// Start blinking if paused
				startTitleBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist != null && newPlaylist.size() != 0) {
					// adopt the service's playlist if it is the same playlist
					if (playlist.matches(newPlaylist)) {
						playlist = newPlaylist;
						audioService.startPosition = 0;        
						audioService.setAutoPrepare(false);
						// update adapter
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newPlaylist);
						}
					}
				} else {
					// copy playlist into service
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;        
					audioService.setAutoPrepare(false);
				}

				// auto-play requested track
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					expandPending = false;
				} else if (expandPending) {
					playTrack(0);
					expandPending = false;
				}
			}

			// update shuffle and repeat buttons
			updateModeIndicators();
		}

		// The system calls this only when the connection is lost unexpectedly, not after
		// unbindService.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// flag as unbound
			serviceBound = false;
		}
	};

	// service connection
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// On each connect the cache service is first switched to the shared audio_cache.dat file
		// name, then given this activity's own cache file name for mergeAndDelete, in that order.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// get service
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

			// update service bound state
			cacheServiceBound = true;

			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio122792_cache.dat");
		}

		// Clearing pendingCacheItem drops any request that was waiting on this connection.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// update service bound state
			cacheServiceBound = false;

			// release pending item
			pendingCacheItem = null;
		}
	};

	// name of the analytics event
	private static String eventName() {
		// Yields "audio_event": the lowercased base name with a suffix.
		String name = "Audio";
		return name.toLowerCase() + "_event";
	}

	// activity elements
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * -1 marks the artwork id as not yet resolved; onCreate looks it up only while it still holds
	 * -1.
	 */
	int defaultArtworkId = -1;	// initialized in onCreate()
	// playlist data
	private Playlist playlist;
	// audio service
	private AudioService audioService;
	// broadcast receiver for player
	private AudioServiceReceiver audioServiceReceiver;
	// broadcast receiver for playlist manager
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Index of a track to start once both the playlist and the service are available; -1 means
	 * none. It is read from the launching intent in onCreate and cleared after its first use.
	 */
	private int autoPlayTrack = -1;
	// delayed permission request parameters
	private int permissionRequestCode = -1;
	private int permissionItemIndex = -1;
	// cache service
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	// pending cache item
	private AudioCacheApi pendingCacheItem;
	// broadcast receiver for ringtone service
	private SetRingtoneReceiver ringtoneReceiver;

	// default playback type
	private PlayerType playerType = PlayerType.STREAM;

	// toast notifications
	private Toast toast = null;

	// service bind state
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared in onStop. Together with serviceBound it keeps
	 * onStart and playTrack from binding twice, and it lets onStop unbind a connection that has
	 * not reported in yet.
	 */
	private boolean serviceBindRequested = false;

	// task to sync cache
	private CacheSyncTask cacheSyncTask;

	// support menu for ringtone
	private boolean ringtoneEnabled = true;

	// support menu for notification sound
	private boolean notificationSoundEnabled = true;

	// support menu for alarm sound
	private boolean alarmSoundEnabled = true;

	// support menu for share
	private boolean shareEnabled = true;

	// support menu for action bar share
	private boolean shareMenuEnabled = true;

	// broadcast manager: more efficient for internal broadcasts
	private LocalBroadcastManager broadcastManager;

	// track info dialog support
	private View trackInfoView;
	/**
	 * Contents of the track-info dialog. They are kept as fields so onPrepareDialog can refill the
	 * view and onSaveInstanceState can carry them through recreation. trackInfoScrollY is the
	 * description's vertical scroll offset in pixels.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is wanted while the progress dialog is up. Non-null means a fetch is
	 * requested or running, and it is saved and restored with the instance state.
	 */
	AudioItem pendingTrackInfoItem;
	TrackAsyncTask trackInfoTask;
	/**
	 * Saved and restored with the instance state and compared with a track source by
	 * isNewTrackInfo; volatile makes writes visible across threads.
	 */
	volatile String lastTrackInfoHtml;

	// playlist expansion support
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is started once both the playlist and the service are available
	 * (refreshList, onServiceConnected); onCreate resets it to false.
	 */
	private boolean expandPending;

	// retaining instance when changing orientation
	private boolean retainingInstance;

	// playlist
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// action bar
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh spinner should be shown once the menu item exists, because an
	 * expansion can start before onCreateOptionsMenu runs; it is kept across recreation.
	 */
	private boolean refreshPending;
	/**
	 * Whether the refresh menu item is kept at all; it is set for expandable playlists.
	 */
	private boolean needRefreshAction;

	// detecting orientation changes
	private int lastRotation = -1;

	// track info dialog state
	boolean showingTrackInfo;
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
	private static boolean enabledByDefault = true;
	private int toolbarColor;

	// seek bar updater
	private SeekBar seekBar;
	/**
	 * The view references are looked up lazily on first use. titleView and seekBar are dropped in
	 * onStop, so a recreated layout is searched again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * The last text passed to setTrackTitle, kept even when the view is missing. It is compared
	 * with the no-track string to tell a real title from the placeholder, and it is saved across
	 * recreation.
	 */
	private String statusText;
	/**
	 * playTrack also sets titleView to null, so that the next updateControls rewrites the title.
	 */
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// blinking current time
	private boolean titleBlinkVisible = false;
	/**
	 * Created during activity construction on the main thread, so runnables posted through it run
	 * on the main thread even when posted from background callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each run toggles the current-time label. titleBlinkVisible holds the visibility to apply
	 * next, starting as invisible.
	 */
	private RepeatingTask titleBlinkTask = new RepeatingTask(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	// dialog ids
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids of the managed dialogs built in onCreateDialog: 2 shows the fetched track info and 3 is
	 * the indeterminate progress dialog shown while it is fetched.
	 */
	static final int DIALOG_GET_TRACK_INFO = 3;

	// return the proper text to share based on track info state
	private String describeTrack(AudioItem currentItem) {
		// Builds the share text. Without a title, the source alone is used. With a title, any
		// present album, artist and year follow in parentheses, separated by commas, and remote
		// items also append their source. Example: title "Intro", album "B", artist "A" gives
		// "Intro (B, A)". The result is always wrapped in the listening_to string, even when
		// empty.
		String info = "";
		if (currentItem != null) {
			String title = currentItem.title;
			if (title == null || title.length() == 0) {
				// fall back to the track source
				String source = currentItem.source;
				if (source != null && source.length() > 0) {
					info = currentItem.source;
				}
			} else {
				String album = currentItem.album;
				String artist = currentItem.artist;
				String year = currentItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					info = title + " (";
					if (hasAlbum) {
						info = info + album;
						if (hasArtist) info = info + ", " + artist;
						if (hasYear) info = info + ", " + year;
					} else if (hasArtist) {
						info = info + artist;
						if (hasYear) info = info + ", " + year;
					} else if (hasYear) {
						info = info + year;
					}
					info += ")";
				} else {
					info = title;
				}

				// The source is appended only on the titled path; an untitled item already used
				// the source as its whole text.
				if (currentItem.isRemote()) {
					if (info.length() > 0) {
						info = info + " ";
					}
					info = info + currentItem.source;
				}
			}
		}
		return getString(R.string.listening_to, info);
	}

	// request to set ringtone (also called after the write settings permission is granted)
	private void setAsSound(final int type, final int itemIndex) {
		// set parameters for delayed permission request
		permissionRequestCode = type;
		permissionItemIndex = itemIndex;

		// The request was stored above so that the rationale dialog and onRequestPermissionsResult
		// can act on it later. Without storage permission, the user is asked (after an explanation
		// when the system advises one) and the method returns; the result callback with the same
		// type code then finishes the job.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Yes requests the permission with the stored permissionRequestCode as its request
				// code. No, any other button, or cancelling all discard the stored request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new
						DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int choice)
							{
								switch (choice)
								{
								case DialogInterface.BUTTON_NEGATIVE:
									permissionRequestCode = -1;
									permissionItemIndex = -1;
									return;
								case DialogInterface.BUTTON_POSITIVE :
									// prompt the user once explanation has been shown
									ActivityCompat.requestPermissions(Audio122792.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											permissionRequestCode);
									return;
								default:
									permissionRequestCode = -1;
									permissionItemIndex = -1;
									return;
								}
							}
						}, 
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// When cancelled, treat the same as if the user responded "No"
								permissionRequestCode = -1;
								permissionItemIndex = -1;
							}
						}
						);
				return;
			}
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			return;
		}

		// Reached only when storage permission is granted. The type maps to a RingtoneManager
		// type; an unknown type does nothing but still clears the stored request.
		switch (type) {
		case 1:
			setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}

		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}

	// get user preferences
	private SharedPreferences getAppPreferences() {
		// A named preference file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the
		// getPreferences file that saveState uses for the list position.
		return getSharedPreferences("com.fenmevia.suraharrahmanmp3.AudioActivity", MODE_PRIVATE);
	}

	// load repeat mode from preferences
	private Playlist.PlaylistRepeatMode loadRepeatMode() {
		SharedPreferences prefs = getAppPreferences();
		// valueOf throws if the stored name is not a current enum constant; with nothing stored
		// the result is OFF. Null is returned only when no preferences object exists, which is the
		// case that lets getRepeatMode fall back.
		return prefs != null
				? Playlist.PlaylistRepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.PlaylistRepeatMode.OFF.name()))
				: null;
	}

	// load shuffle mode from preferences
	private Playlist.PlaylistShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getAppPreferences();
		// Same rules as loadRepeatMode, with SEQUENTIAL as the default when nothing is stored.
		return prefs != null
				? Playlist.PlaylistShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	// restore state from saved preferences (e.g. scroll position)
	private void restoreScrollPosition() {
		// Reads the activity's own preference file written by saveState; with nothing saved the
		// index is 0, the top of the list.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// restore list position
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	// save state to preferences (e.g. scroll position)
	private void saveState() {
		// save last list position for future activations
		if (layoutManager != null) {
			// Stores the first fully visible row. -1, which occurs when no row is fully visible,
			// for example in an empty list, is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			// get shared preferences object
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// get editor to edit preferences
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					// save playing state and current track when possible
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously; saveState runs from onPause and before a
					// refresh.
					editor.commit();
				}
			}
		}
	}

	// load playlist from internal storage
	private void loadPlaylist(long maxAge) {
		// Asks the playlist manager service to load the saved JSON copy, passing maxAge in
		// milliseconds as the age limit. The answer arrives at PlaylistManagerReceiver as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent msgIntent = new Intent("com.fenmevia.suraharrahmanmp3.Audio122792.PlaylistManager.action.LOAD", null,
				this, Audio122792_PlaylistManager.class);
		// hand the filename to the service to use for internal storage
		msgIntent.putExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.FILENAME",
				"Audio122792_playlist.json");
		msgIntent.putExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(msgIntent);
	}

	// stop blinking
	private void stopTitleBlink() {
		// Stopping the blink also forces the label visible, because the last toggle may have left
		// it hidden.
		if (titleBlinkTask != null && currentTimeView != null) {
			titleBlinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// start blinking
	private void startTitleBlink() {
		if (titleBlinkTask != null) {
			titleBlinkTask.start();
		}
	}

	// play selected track
	private void playTrack(int index) {
		// tell the playlist itself which track is now playing
		if (playlist != null) {
			// The playlist's current index is set before the service receives the list, so the
			// service holds the chosen item as current. If the adapter has no item at that index
			// or the service is not connected yet, nothing else happens and only the playlist's
			// current index has moved.
			playlist.setCurrentIndex(index);
		}

		// get the list adapter
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null? (AudioItem) adapter.getItem(index): null;
		if (item != null && audioService != null) {
			// copy playlist into service
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;        
			audioService.setAutoPrepare(false);

			// start the new track
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// The TRACK_INDEX extra names the item to start. Starting the service, not only
			// binding to it, keeps it running after this screen unbinds.
			intent.putExtra("com.fenmevia.suraharrahmanmp3.extra.TRACK_INDEX", index);
			startService(intent);

			// Blank title so it gets re-evaluated in updateControls()
			titleView = null;

			// bind to the service
			if (!serviceBound) {
				// Binding is requested once until onStop. When already bound, the controls refresh
				// now; otherwise onServiceConnected calls updateControls.
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				// update controls
				updateControls();
			}
		}
	}

	// request the playlist manager service to expand the playlist
	private void expandPlaylist() {
		// Seeds the manager's static slot with a playlist built by the expander, carrying this
		// screen's playlist name, the current shuffle and repeat modes and this class name as
		// owner. It then passes the resource ids of the four track arrays and the JSON file name,
		// with SAVE_AFTER_EXPANDING so the service saves the result itself. The spinner starts now
		// and stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
		Intent msgIntent = new Intent("com.fenmevia.suraharrahmanmp3.Audio122792.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio122792_PlaylistManager.class);

		// create a default playlist to expand
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// Same name that onCreate gives the playlist it builds from resources.
		expander.name = "Audio122792/playlist_1";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		// copy playlist to app-private storage
		Audio122792_PlaylistManager.setCurrentPlaylist(expander.build());

		// tell the service where the data is stored
		msgIntent.putExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio122792_track_files);
		msgIntent.putExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio122792_track_titles);
		msgIntent.putExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio122792_track_descriptions);
		msgIntent.putExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio122792_track_types);
		msgIntent.putExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.FILENAME",
				"Audio122792_playlist.json");
		msgIntent.putExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(msgIntent);

		// update menus
		showRefreshAction();
	}

	// show refresh action
	private void showRefreshAction() {
		// show progress
		if (refreshMenuItem != null) {
			// MenuItemCompat expands the item's action view on old and new platforms alike; the
			// flag is cleared because the request has now been met.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		} else {
			// With no menu item yet, the request is remembered and replayed by
			// onCreateOptionsMenu.
			refreshPending = true;
		}
	}

	// hide refresh action
	private void hideRefreshAction() {
		// stop progress
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared even without a menu item, so a later onCreateOptionsMenu does not restart the
		// spinner.
		refreshPending = false;
	}

	// load the playlist into the list
	void refreshList() {
		// Returns early if the list view is missing. The adapter is created on the first call and
		// afterwards only given the new playlist.
		if (recyclerView == null) {
			return;
		}

		// set the adapter
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(Audio122792.this, 
					this, Audio122792.this, playlist, R.layout.audio_list_row_audio122792));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// find and restore last saved position
		restoreScrollPosition();

		// auto-play track for list loading feature
		if (playlist != null && audioService != null) {
			// An auto-play request starts its track unless the service is paused within this same
			// playlist or is in some other state. By operator precedence the test is stopped ||
			// (paused && not this playlist). Examples: service stopped, so play; paused on this
			// list, so keep the paused position; playing anything, so leave it.
			if (autoPlayTrack >= 0) {
				// start the requested track unless this playlist is already paused in the service
				boolean inPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && inPlaylist == false) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without auto-play, track 0 starts only when an expansion was pending; otherwise
				// the list is just displayed.
				if (expandPending == false) {
					return;
				}

				// start the first track unless this playlist is already paused in the service
				boolean inPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && inPlaylist == false) {
					playTrack(0);
				}
			}
			// Reached after either start attempt, so a pending expansion is consumed even when
			// nothing started.
			expandPending = false;
		}
	}

	/**
	 * A device that reports no phone radio (PHONE_TYPE_NONE) cannot take a ringtone; when no
	 * TelephonyManager is available the answer is yes. Only the ringtone type checks this;
	 * notification and alarm sounds do not.
	 */
	@SuppressWarnings("deprecation")
	private boolean canSetRingtone() {
		TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager == null 
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// show a confirmation dialog
	private void showConfirmDialog(String message, 
			DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
		// Yes and No share one listener, which tells them apart by the button constant. Dismissal
		// with back or by touching outside goes to the cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.yes, listener)
		.setNegativeButton(android.R.string.no, listener)
		.setOnCancelListener(onCancelListener)
		.create().show();
	}

	// set ringtone
	private void setRingtone(int index, int ringtoneType) {
		// The checks run in order: external storage mounted, playlist present, valid index, not a
		// live stream, and a phone radio for ringtones. Each failing check shows a long toast and
		// stops. Only then does SetRingtoneService receive the item, the playlist folder and the
		// RingtoneManager type.
		if (isStorageMounted() == false) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		} else if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		} else {
			AudioItem item = null;
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			if (item.type.isLiveStream()) {
				String error = getString(R.string.unable_to_set_live_stream, 
						getRingtoneTypeName(ringtoneType));
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();
				return;
			}
			// Devices without telephony can still set notification and alarm sounds; only the
			// ringtone type is refused here.
			if (canSetRingtone() == false) {
				if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
			}

			// ask the service to set the sound
			Intent msgIntent = new Intent(this, SetRingtoneService.class);		
			msgIntent.putExtra("com.fenmevia.suraharrahmanmp3.SetRingtoneService.AUDIO_ITEM", item);
			msgIntent.putExtra("com.fenmevia.suraharrahmanmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			msgIntent.putExtra("com.fenmevia.suraharrahmanmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(msgIntent);
		}
	}

	// update the shuffle indicator
	@SuppressWarnings("deprecation")
	private void updateShuffleIndicator(Playlist.PlaylistShuffleMode newMode) {
		// SEQUENTIAL resets the icon and uses the dimmer secondary tint; SHUFFLE keeps the current
		// icon and uses the primary tint. newMode must not be null, because switching on a null
		// enum throws NullPointerException.
		ImageButton btnShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btnShuffle != null) {
			int color;
			switch (newMode) {
			case SEQUENTIAL:
				btnShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;
			case SHUFFLE:
				color = primaryColor;
				break;
			default:
				btnShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				btnShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			btnShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// change the shuffle mode and remember it
	private void setShuffleMode(Playlist.PlaylistShuffleMode mode, String message) {
		// The activity's playlist is reshuffled on every switch to SHUFFLE. The service's playlist
		// gets the same mode but is reshuffled only when hasSameTracks reports it differs from the
		// activity's list, or when the activity has none. The mode is saved under PLAYLIST_MODE,
		// and a toast is shown only for a non-empty message; menu selections pass null.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Only switching to SHUFFLE makes a new play order. Switching back to SEQUENTIAL
			// plays the list order again.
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
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.PlaylistShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// return the shuffle mode on/off
	private Playlist.PlaylistShuffleMode getShuffleMode() {
		// Preferences take priority. The playlist's mode, then the service's, then SEQUENTIAL are
		// used only when loadShuffleMode returns null, which happens only without a preferences
		// object.
		Playlist.PlaylistShuffleMode shuffleMode = loadShuffleMode();

		// fall back to the playlist or service mode
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	// update the repeat indicator
	@SuppressWarnings("deprecation")
	private void updateRepeatIndicator(Playlist.PlaylistRepeatMode newMode) {
		// OFF shows the plain repeat icon with the secondary tint, ONE_TRACK the repeat-one icon
		// with the primary tint, and ALL_TRACKS the plain icon with the primary tint. As with
		// shuffle, newMode must not be null.
		ImageView btnRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (btnRepeat != null) {
			int color;
			switch (newMode) {
			case OFF:
				btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;
			case ONE_TRACK:
				// Repeat Current Track mode
				btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;
			case ALL_TRACKS:
				// Repeat All Tracks mode
				btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				btnRepeat.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;
			default:
				btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				btnRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			btnRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// change the repeat mode and remember it
	private void setRepeatMode(Playlist.PlaylistRepeatMode mode, String message) {
		// The repeat mode goes to the service through its setter, onto the playlist directly, and
		// into preferences under REPEAT_MODE. Unlike shuffle, no reordering is involved.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getAppPreferences();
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

	// update shuffle and repeat buttons
	private void updateModeIndicators() {
		// Re-reads both modes so the indicators match the stored choices after the playlist or
		// service changes.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// show a reusable toast message
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created and reused; setText on the existing instance replaces its
			// message, so rapid toggles update a single toast instead of queueing several.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// return the repeat mode on/off
	private Playlist.PlaylistRepeatMode getRepeatMode() {
		// Same fallback order as getShuffleMode: preferences, then the playlist, then the service,
		// then OFF.
		Playlist.PlaylistRepeatMode repeatMode = loadRepeatMode();

		// fall back to the playlist or service mode
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.PlaylistRepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	// copy the new playlist into the service, keeping the current track when possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service. If the service already holds a playlist that is not
		// equal to this screen's list and does not match the new one, the service is left
		// untouched. Otherwise the old current index is kept if it still points at the service's
		// current item; if not, that item is looked up in the new list, first as an item and then
		// by its source. Example: old index -1, the service plays X, and X sits at index 6 of the
		// new list, so the new current index is 6.
		if (audioService != null && newPlaylist != null) {
			final Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.sync();
				// isEqualTo compares against the activity's field, which both callers set to
				// newPlaylist just before calling.
				if (!oldPlaylist.isEqualTo(playlist)) {
					if (!oldPlaylist.matches(newPlaylist)) {
						return;
					}
					// find the currently playing item in the new playlist
					int itemIndex = oldPlaylist.getCurrentIndex();
					if (itemIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							itemIndex = newPlaylist.indexOf(audioItem);
							if (itemIndex == -1) {
								itemIndex = newPlaylist.indexOf(audioItem.source);
							}
						} else {
							itemIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(itemIndex)) {
						newPlaylist.setCurrentIndex(itemIndex);
					}
				}
				// The service's playback state is copied, so the new list reports the same playing
				// or paused state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	// reset seek bar and current time
	private void resetProgress() {
		// Looks the seek bar up again if onStop cleared it, then zeros the bar and the time label;
		// total time and title are left alone.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	// update status label and controls according to playing state
	private void updateControls() {
		// find seek bar
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// The seek bar is looked up afresh on every call because the layout may have been
		// recreated. When this playlist is active in the service, the bar is enabled, and once the
		// service is prepared its max, the time labels and the one-second progress loop are
		// refreshed. Otherwise everything is zeroed and the title is reset to the no-track text.
		if (seekBar != null) {
			if (audioService != null && isPlaybackActive()) {
				// enable the seek bar
				seekBar.setEnabled(true);

				// Duration and position are requested only from a prepared service; before that
				// the bar stays enabled at 0.
				if (audioService.isPrepared()) {
					// allow seeking
					seekBar.setMax(audioService.getDuration());

					// update title if not yet initialized
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						// The title is rewritten only when the view was dropped (by onStop or
						// playTrack), no title was set, or the placeholder is showing, so an error
						// message set from the ERROR broadcast is not replaced on every call.
						setTrackTitle(audioService.getNowPlayingText());
					}

					// update progress
					int currentPosition = audioService.getCurrentPosition();
					String currentTimeString;
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentTimeString = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						currentTimeString = "0:00";
					}
					setCurrentTime(currentTimeString);

					// update total time
					int totalTime = audioService.getDuration();
					// A duration of -1 means unknown and shows as 0:00.
					String totalTimeString = totalTime != -1? TimeFormatter.format(totalTime): "0:00";
					setTotalTime(totalTimeString);

					if (audioService.isPlaying()) {
						// refresh progress in one second
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// not prepared, so no progress
					seekBar.setProgress(0);
				}

				// update playback position when user sets progress
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int position, boolean fromUser) {
						// Only user drags trigger a seek; progress set by the loop and the
						// broadcasts arrives with fromUser false and is ignored. The time label
						// follows the drag even when this playlist is not active, but only an
						// active service is asked to seek.
						if (fromUser && audioService != null) {
							if (isPlaybackActive()) {
								audioService.seekTo(position);
							}

							// update current time
							setCurrentTime(TimeFormatter.format(position));
						}
					}
				});

				// show the appropriate play button
				updatePlayButtons(audioService.isPlaying());
			} else {
				// disable the seek bar
				seekBar.setEnabled(false);

				// not playing, so no progress
				seekBar.setProgress(0);

				// update play button
				updatePlayButtons(false);

				// update current time
				setCurrentTime("0:00");

				// update total time
				setTotalTime("0:00");

				// show default title
				setTrackTitle(getString(R.string.no_track));

				// stop any blinking
				stopTitleBlink();

				// Update track list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Every row is rebound against the now inactive service state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// show/hide play and pause buttons
	private void updatePlayButtons(boolean isPlaying) {
		// all conditions must be met for the selected item to be considered playing
		isPlaying = isPlaying && isPlaybackActive();

		// show/hide the play button according to current state
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		// Exactly one of play and pause is visible; GONE removes the hidden button from the layout
		// as well as from view.
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// show/hide the pause button according to current state
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// true if the service is playing this activity's playlist
	private boolean isPlaybackActive() {
		// matches compares this playlist with the service's; any other service playlist counts as
		// inactive. The broadcast receiver, the seek bar and the previous/next routing all depend
		// on this test.
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Only a fully mounted, writable state passes; MEDIA_MOUNTED_READ_ONLY does not.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// true if the cached file exists on storage
	private boolean isCachedFilePresent(String path) {
		// False without a connected cache service or for a null or empty path; otherwise checks
		// whether the file exists at the path the cache service gives for that name.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachePath(path)).exists();
	}

	// return a display name for the ringtone type
	private String getRingtoneTypeName(int type) {
		String typeName = "";		

		// Any value other than the three RingtoneManager type constants throws, so callers must
		// pass only those.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	// set current time text
	private void setCurrentTime(String statusMessage) {
		// Looked up on first use; if the layout has no time_current view, the text is dropped.
		if (currentTimeView == null) {
			currentTimeView = ((TextView)findViewById(R.id.time_current));
		}
		if (currentTimeView != null) {
			currentTimeView.setText(statusMessage);
		}
	}

	// set current track title
	private void setTrackTitle(String title) {
		// save the new title in case we need to reset it
		statusText = title;

		// statusText was already updated, so later comparisons with the placeholder see the
		// intended text even when no title view exists.
		if (titleView == null) {
			titleView = ((TextView)findViewById(R.id.track_title));
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	// set total track time string
	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = ((TextView)findViewById(R.id.time_total));
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	// apply the specified toolbar colors to the player controls
	private void applyToolbarTheme(int color) {
		// A color of -1 means use the toolbar theme's text color; if that theme attribute is
		// missing, primaryColor keeps its previous value. The primary tint then goes to the play,
		// pause, previous and next buttons, the title and both time labels.
		if (color == -1) {
			// use the toolbar theme color
			int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		// Set equal first, so a missing toolbar theme leaves both tints the same; otherwise the
		// theme derives the secondary tint from the primary.
		secondaryColor = primaryColor;

		int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), primaryColor);
		}

		// tint the play buttons
		ImageView playButton = ((ImageView)findViewById(R.id.play));
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = ((ImageView)findViewById(R.id.pause));
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// set the text colors
		TextView title = ((TextView)findViewById(R.id.track_title));
		if (title != null) {
			title.setTextColor(primaryColor);
		}
		TextView currentTime = ((TextView)findViewById(R.id.time_current));
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}
		ImageView prev = ((ImageView)findViewById(R.id.prev));
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = ((ImageView)findViewById(R.id.next));
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Tint shuffle and repeat button accordingly
		ImageView btnShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		// Shuffle and repeat start with the secondary tint; updateModeIndicators later switches
		// the active one to the primary tint.
		if (btnShuffle != null) {
			btnShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView btnRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (btnRepeat != null) {
			btnRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView duration = ((TextView)findViewById(R.id.time_total));
		if (duration != null) {
			duration.setTextColor(primaryColor);
		}
	}

	/**
	 * The order matters. The controls are inflated and their listeners set, the list and its
	 * layout manager created, and saved dialog and refresh state restored. Only then is the
	 * playlist obtained, either asynchronously through the manager service or synchronously from
	 * resources followed by refreshList. The service itself is bound later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// set toolbar title
		setToolbarTitle(R.string.Audio122792_activity_title);

		// inflate the player controls pane
		ViewStub audioControls = (ViewStub)findViewById(R.id.music_controls);
		if (audioControls != null) {
			audioControls.setLayoutResource(R.layout.music_controls);
			// View.NO_ID makes the inflated controls keep the id from their own layout.
			audioControls.setInflatedId(View.NO_ID);
			View view = audioControls.inflate();

			if (view == null) {
				audioControls.setVisibility(View.GONE);
			}
		}

		// play and pause buttons
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}      

		// previous and next buttons
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		// find and handle indicator buttons
		ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btnShuffle != null) {
			btnShuffle.setOnClickListener(this);
		}
		ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btnRepeat != null) {
			btnRepeat.setOnClickListener(this);
		}

		// set up the track list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells RecyclerView that adapter changes do not alter the list's own size, so it can skip
		// a full relayout of its parent.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Guarded so the artwork lookup happens at most once per instance.
		if (defaultArtworkId == -1) {
			defaultArtworkId = ArtworkUtils.getDefaultArtworkId(this);
		}

		// true while the track info dialog is shown or being prepared
		boolean trackInfoActive;
		// trackInfoActive becomes true if the info dialog was showing or a fetch was pending when
		// state was saved; in that case the playlist load below uses a max age of 0.
		if (savedInstanceState != null) {
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;

			// restore last track info contents
			lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

			// restore pending item
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item counts as active track info even when the info dialog itself
			// was not showing.
			if (pendingTrackInfoItem != null) {
				trackInfoActive = true;
			}

			// fill in cached dialog contents
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore original title
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown before any service broadcast arrives; a null saved text
			// leaves the layout's default.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// restore progress state for action bar
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			// restore visibility of refresh action
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			// flag whether the playlist is expandable
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoActive = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// capture track index
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		expandPending = false;
		// If the manager service is still loading or expanding, as after a rotation, no new
		// request is sent, because its broadcast will deliver the playlist. Otherwise an
		// expandable playlist is loaded from the saved JSON, and a fixed one is built here from
		// the four resource arrays.
		if (Audio122792_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio122792_track_types, R.array.Audio122792_track_files);

			// maxAge is one day. 0 is passed while track info is active.
			if (playlistExpandable) {
				// Expandable playlists get the refresh menu item.
				needRefreshAction = true;

				// load the saved playlist, at most a day old unless track info is being shown
				loadPlaylist(!showingTrackInfo && !trackInfoActive? DateUtils.DAY_IN_MILLIS: 0L);
			} else {
				// build the playlist from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio122792/playlist_1";
				// loadTracks returns the expander to configure; its modes come from preferences
				// and its owner is this class name, as in expandPlaylist.
				Playlist.PlaylistExpander loadedExpander = expander.loadTracks(this, R.array.Audio122792_track_files,
						R.array.Audio122792_track_titles, R.array.Audio122792_track_descriptions,
						R.array.Audio122792_track_types);
				loadedExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				loadedExpander.shuffleMode = getShuffleMode();
				loadedExpander.repeatMode = getRepeatMode();
				loadedExpander.ownerClassName = getClass().getName();
				playlist = loadedExpander.build();

				// The service is not bound yet at this point, so refreshList only fills the list;
				// auto-play waits for onServiceConnected.
				refreshList();
			}		
		} else {
			// Only set this on first startup
			if (savedInstanceState == null) {
				// A recreated activity takes these flags from the saved bundle instead.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio122792_track_types, R.array.Audio122792_track_files);
			}

			// show the refresh action if the service is expanding the playlist
			if (Audio122792_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// load the content ad
		LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
		// onDelayedAdLoad repeats this same load into the same container.
		AdManager.loadContentAd(this, contentAd);

		// remember the current rotation
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Records the display rotation at creation, one of the Surface.ROTATION_* values.
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// apply default theme
		applyToolbarTheme(-1);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		// cancel(true) may interrupt the fetch thread, and a cancelled AsyncTask skips
		// onPostExecute. The service reference is dropped, while unbinding already happened in
		// onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	// handle player controls
	@Override
	public void onClick(View v) {
		// Play pushes this screen's playlist into the service and starts the playlist's current
		// index. Previous and next go to the service only while this playlist is active; otherwise
		// they just move the local selection and redraw the list. Shuffle toggles between its two
		// modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Play does nothing until the service has connected.
				if (audioService != null) {
					// copy playlist contents to the audio service
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;        

					// start the current track
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					int currentTrack = playlist != null? playlist.getCurrentIndex(): 0;
					intent.putExtra("com.fenmevia.suraharrahmanmp3.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.fenmevia.suraharrahmanmp3.extra.PLAYER_TYPE", 0);
					startService(intent);

					eventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlaybackActive()) {
					Intent msgIntent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(msgIntent);
				} else {
					// switch to the previous playlist item
					if (playlist != null) {
						// Outside active playback only the selection moves; nothing starts until
						// play is pressed.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}			
			} else if (id == R.id.next) {
				if (isPlaybackActive()) {
					Intent msgIntent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(msgIntent);
				} else {
					// switch to the next playlist item
					if (playlist != null) {
						playlist.next(Playlist.PlaylistAdvanceType.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle reads the stored mode, so the preference decides the next state even
				// after the playlist object is replaced.
				if (getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, 
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, 
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycle Repeat mode among the three modes
				Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.PlaylistRepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Group ids carry the action and item ids the row index; onContextItemSelected reads them back
	 * as 1 ringtone, 2 notification, 3 alarm, 4 share and 6 track info. The ringtone entry also
	 * needs a phone radio. An invalid index adds nothing, leaving an empty menu.
	 */
	@Override
	public void onItemContextMenu(ContextMenu menu, int index) {
		// load the context menu to show only menu items that are appropriate
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);

				// track info
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				// An item that cannot be read gets a generic header and no track-info entry, but
				// the sound and share entries still appear.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				if (canSetRingtone()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationSoundEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The row index travels in the item id and the action in the group id. An id of -1 or an
		// unknown group goes to the base class, and every handled group returns true even when its
		// guard let nothing happen.
		int index = item.getItemId();
		if (index != -1) {
			int id = item.getGroupId();
			Intent intent = null;
			switch (id) {
			case 1:		// set ringtone
				if (ringtoneEnabled) {
					// On Android 6.0 and later, changing a system sound needs WRITE_SETTINGS,
					// which is granted only through the system settings screen.
					// requestWriteSettings sends the user there, and onActivityResult resumes with
					// setAsSound.
					if (canWriteSettings()) {
						setAsSound(1, index);
					} else {
						requestWriteSettings(1, index);
					}
				}
				break;
			case 2:		// set notification sound
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						setAsSound(2, index);
					} else {
						requestWriteSettings(2, index);
					}
				}
				break;
			case 3:		// set alarm sound
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						setAsSound(3, index);
					} else {
						requestWriteSettings(3, index);
					}
				}
				break;
			case 4:		// share
				if (shareEnabled) {
					// With no playlist or an unreadable item, a toast is shown and no share intent
					// is started.
					String nowListeningTo = "";
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(index);
						if (currentItem != null) {
							nowListeningTo = describeTrack(currentItem);
							// An empty description falls back to the default artwork's name inside
							// the listening_to text.
							if (nowListeningTo.length() == 0) {
								nowListeningTo = getString(R.string.listening_to, ArtworkUtils.getName(this, defaultArtworkId));
							}
							intent = new Intent(
									android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, 
									nowListeningTo);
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
			case 6:		// show track info
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(index);
					if (currentItem != null) {
						// The pending item is set before showDialog because onPrepareDialog for
						// the progress dialog starts a fetch only when it finds one.
						pendingTrackInfoItem = currentItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			// Builds the play request as a PendingIntent and hands it to the cache download, so
			// the track can start once downloaded. The intent carries the track index, the
			// playlist id, the manager's action prefix, the title when present, and a nested
			// PendingIntent that reloads the saved JSON playlist. Fresh request codes keep
			// PendingIntents for different tracks distinct, since extras alone do not distinguish
			// PendingIntents.
			case 11:	// download and play when done
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(index);
					if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
						int requestCode = RequestCodeGenerator.next();

						Playlist currentPlaylist = playlist;
						String audioTitle = currentItem.title;
						Intent playIntent = new Intent("com.fenmevia.suraharrahmanmp3.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.PLAYLIST_MANAGER_PREFIX",
								Audio122792_PlaylistManager.getActionPrefix());
						if (audioTitle != null && !audioTitle.isEmpty()) {
							playIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.TITLE", audioTitle);
						}

						// pass the intent that reloads the playlist
						Intent loadIntent = Audio122792_PlaylistManager.createLoadIntent(this, "Audio122792_playlist.json");
						playIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

						// A null PendingIntent is reported with a toast, and no download is
						// requested.
						PendingIntent contentIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (contentIntent != null) {
							// A connected cache service takes the request directly; otherwise a
							// DOWNLOAD intent starts the service with the autoplay PendingIntent
							// attached.
							if (audioCacheService != null) {
								audioCacheService.requestDownload(currentItem.source, false, true, contentIntent);
							} else {
								// start downloading the requested track
								Intent msgIntent = new Intent("com.fenmevia.suraharrahmanmp3.AudioCache.action.DOWNLOAD", 
										null, getApplicationContext(), AudioCacheService.class);
								msgIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.FROM_URI", currentItem.source);	
								msgIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.AUTOPLAY", true);
								msgIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.AUTOPLAY_INTENT", contentIntent);
								startService(msgIntent);
							}

							eventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:	// download only
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(index);
					// Same eligibility as download-and-play: the item must be cacheable and not a
					// live stream. No autoplay intent is attached.
					if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							// start downloading the requested track without autoplay
							Intent msgIntent = new Intent("com.fenmevia.suraharrahmanmp3.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), AudioCacheService.class);
							msgIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.FROM_URI", currentItem.source);	
							msgIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.AUTOPLAY", false);
							startService(msgIntent);
						} else {
							audioCacheService.download(currentItem.source);
						}
					}
				}
				break;
			case 13:	// cancel download
				// Cancelling works only through a connected cache service; without one this
				// selection does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem currentItem = playlist.getItem(index);
					if (currentItem != null) {
						audioCacheService.cancelDownload(currentItem.source);
					}
				}
				break;
			case 14:
			case 15:	// play now
				playTrack(index);

				eventName();
				getActivityTitleForAnalytics();
				break;
			case 16:	// pause
				if (audioService != null && playlist != null) {
					// Pause and stop act only when the chosen row is the current item of this
					// playlist in the service; the same entry on another row does nothing.
					boolean itemStarted = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (!itemStarted) {
						break;
					}

					audioService.startPosition = 0;
					audioService.setAutoPrepare(false);
					Intent actionIntent = new Intent(this.audioService.getPauseAction(), null, this, audioService.getClass());
					startService(actionIntent);
				}
				break;
			case 17:	// stop
				if (audioService != null && playlist != null) {
					boolean itemStarted = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (!itemStarted) {
						break;
					}

					audioService.startPosition = 0;
					audioService.setAutoPrepare(false);
					Intent actionIntent = new Intent(this.audioService.getStopAction(), null, this, audioService.getClass());
					startService(actionIntent);
				}
				break;
			case 18:	// play from beginning
				if (audioService != null && playlist != null) {
					boolean itemStarted = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					// Marks that a position was reset and the list needs redrawing. With neither a
					// playing item nor a cache service, nothing changes.
					boolean positionReset = false;
					if (itemStarted) {
						// rewind the playing item
						audioService.startPosition = 0;
						audioService.setAutoPrepare(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemKey(index), 0);
						}
						positionReset = true;
					} else if (audioCacheService != null) {
						// reset the saved position
						audioCacheService.setProgress(playlist.getItemKey(index), 0);
						positionReset = true;
					}

					// refresh view
					if (positionReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:		// remove from cache
				if (playlist != null) {
					// Deletion goes through the connected cache service when there is one;
					// otherwise a DELETE intent starts the service.
					AudioItem removedItem = playlist.getItem(index);
					if (removedItem != null) {
						if (audioCacheService == null) {
							Intent msgIntent = new Intent("com.fenmevia.suraharrahmanmp3.AudioCache.action.DELETE", 
									null, getApplicationContext(), AudioCacheService.class);
							msgIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.FROM_URI", removedItem.source);	
							startService(msgIntent);
						} else {
							audioCacheService.removeCachedFile(removedItem.source);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Managed dialogs. The info dialog inflates a fresh view each time it is created and keeps it
	 * in trackInfoView for onPrepareDialog and onSaveInstanceState; OK or cancel clear
	 * showingTrackInfo. Cancelling the progress dialog aborts a running fetch and, only in that
	 * case, removes the dialog, so the next showDialog builds and prepares it again.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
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

		case DIALOG_GET_TRACK_INFO:
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog)dialog).setIndeterminate(true);
			((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// cancel user-initiated task
					if (trackInfoTask != null) {
						// removeDialog, unlike dismiss, discards the cached dialog instance, so
						// the next showDialog runs onCreateDialog again.
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;

						// remove dialog completely
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs each time a managed dialog is shown. For the info dialog it copies the stored
		// fields into the view and hides each heading, line and text trio whose value is empty; an
		// empty title shows the track_has_no_title text. For the progress dialog it starts the
		// fetch for pendingTrackInfoItem, or with none pending removes the dialog on a later pass
		// of the main loop.
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Skipped when the dialog is not flagged as showing, leaving the view as it was last
			// filled.
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle: getString(R.string.track_has_no_title));
				}

				// track has artist info
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}

				// track has album info
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}

				// track has year info
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}

				// track has shoutcast info
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}

				// track has description info
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// restore scroll position by posting a scroll runnable
							// Posted because the scroll view has no laid-out height yet during
							// prepare, and an immediate scrollTo would be clamped.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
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
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			// get track info in background
			if (pendingTrackInfoItem != null) {
				// Live streams get a RemoteTrackInfoTask with a TrackInfoListener, unless
				// isNewTrackInfo says this source was already handled. Other items get a
				// TrackMetadataListener, read through LocalTrackInfoTask from an asset file
				// descriptor or through StreamTrackInfoTask from the source string.
				AudioItem item = pendingTrackInfoItem;

				if (item.type.isLiveStream()) {
					// A source equal to lastTrackInfoHtml shows the dialog straight away with
					// empty metadata and no fetch.
					if (isNewTrackInfo(item.source) == false) {
						// already retrieved so show it
						showTrackInfo(item, ShoutcastMetadata.empty());
					} else {
						pendingTrackInfoItem = item;
						// start new retrieval
						TrackInfoListener trackListener = new TrackInfoListener(this, item);
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(trackListener);
						trackInfoTask = task;

						// get track info for remote track
						task.execute(new String[]{item.source});
					}
				} else {
					pendingTrackInfoItem = item;
					// listener that receives the retrieved info
					TrackMetadataListener trackListener = new TrackMetadataListener(this, item);
					if (item.isAsset()) {
						LocalTrackInfoTask localTask = new LocalTrackInfoTask(trackListener);
						trackInfoTask = localTask;

						// Load the file from assets
						try {
							String filename = item.source;
							String folder = playlist.folder;
							// Asset paths are relative to the playlist folder when one is set:
							// folder "tracks" with source "a.mp3" opens "tracks/a.mp3".
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							// openFd throws IOException for a missing asset and also for a
							// compressed one, because only uncompressed assets can be opened as a
							// file descriptor.
							AssetFileDescriptor afd = getAssets().openFd(filename);
							localTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							// Clearing the pending item means saved state will not restart this
							// fetch; TrackInfoFallback is posted through the handler and runs on
							// the main thread.
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null) {
								// unable to read, show the basic metadata
								handler.post(new TrackInfoFallback(this, item));
							}
						}
					} else {
						StreamTrackInfoTask streamTask = new StreamTrackInfoTask(trackListener);
						trackInfoTask = streamTask;

						streamTask.execute(new String[]{item.source});
					}
				}
			} else {
				// removeDialog is posted, so it runs after the current show has finished.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// remove dialog completely
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * The share item is pinned to the action bar, or removed when sharing is disabled. The refresh
	 * item is kept only when needRefreshAction is set, and a spinner requested before the menu
	 * existed (refreshPending) is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// add share button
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
			// remove if unused
			menu.removeItem(R.id.share);
		}

		// add refresh button
		if (needRefreshAction) {
			// refreshMenuItem stays null for fixed playlists, which turns showRefreshAction into a
			// deferred flag.
			refreshMenuItem = menu.findItem(R.id.refresh);

			// restore refresh progress in case we're currently getting the list
			if (refreshPending) {
				showRefreshAction();
			}
		} else {
			// remove if unused
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// check the current shuffle mode
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		// The submenu entry matching the stored mode is checked, so the menu agrees with the
		// indicator buttons.
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		// check the current repeat mode
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
				// Any mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items set result, so the base class is skipped. Shuffle entries apply the mode
		// without setting result and so also reach the base class. Repeat entries count as handled
		// only when a playlist exists.
		boolean result = false;

		// respond to selected option item
		int id = item.getItemId();
		if (id == R.id.refresh) {
			// save state and expand the playlist again
			saveState();
			expandPlaylist();

			// Analytics
			eventName();
			getActivityTitleForAnalytics();

			result = true;
		} else if (id == R.id.goto_current_track) {
			// This entry only shows the no-current-track toast.
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			result = true;
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
				result = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
				result = true;
			}
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
				result = true;
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(this.audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			result = true;
		} else if (id == R.id.share) {
			String nowListeningTo = "";
			// While the service has a prepared track, the share text is its now-playing text
			// (unless that is the placeholder), plus the source for remote items. Otherwise the
			// selected playlist item is described through describeTrack. An empty result falls
			// back to the default artwork's name.
			if (audioService != null && audioService.isPrepared()) {
				// include the track name and link when available
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					nowListeningTo = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (nowListeningTo.length() > 0) {
						nowListeningTo += " ";
					}
					nowListeningTo += currentItem.source;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// track is not playing, but is selected
				nowListeningTo = describeTrack(playlist.getCurrentItem());
			}
			if (nowListeningTo.length() == 0) {
				nowListeningTo = getString(R.string.listening_to, ArtworkUtils.getName(this, defaultArtworkId));
			}
			Intent intent = new Intent(
					android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, nowListeningTo);
			startActivity(intent);
			result = true;
		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// The list position is saved on every pause, so it survives if the process is ended while
		// in the background.
		super.onPause();

		// save state in user preferences
		saveState();

		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		// On return from the stopped state, an expandable playlist is refreshed according to the
		// manager's last recorded status. EXPANDED expands again, SAVED reloads the JSON with a
		// one-day age limit, and other statuses do nothing. The ad state is reset first.
		super.onRestart();

		// refresh the playlist if it's expandable
		if (playlistExpandable) {
			AdManager.reset();

			final PlaylistManagerStatus serviceStatus = Audio122792_PlaylistManager.readStatus(this);
			if (serviceStatus == PlaylistManagerStatus.EXPANDED) {
				// expand the playlist all over again
				expandPlaylist();
			} else if (serviceStatus == PlaylistManagerStatus.SAVED) {
				// reload the saved playlist if it is more than a day old
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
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

	// save state during rotation
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves what onCreate reads back: the pending fetch item, the dialog flag and texts, the
		// description scroll offset, the refresh flags, the expandable flag and the title. The
		// scroll offset is written only while the dialog is showing with a view; otherwise none is
		// written and onCreate restores 0.
		super.onSaveInstanceState(savedInstanceState);

		// save pending item
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", 
					pendingTrackInfoItem);
		}

		// save last track info contents
		savedInstanceState.putString("LastBad7Html", lastTrackInfoHtml);

		// save whether showing track info
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// save displayed track info so it can be restored
		if (showingTrackInfo && trackInfoView != null) {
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

		// save state of refresh progress
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);

		// save indicator that refresh action was in action bar
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

		// save whether the playlist is expandable
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// save current title
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		// Binds with a START action and BIND_AUTO_CREATE, so the service is created if needed. The
		// three receivers are registered with the local broadcast manager, so only broadcasts sent
		// inside this app reach them. Each registration checks for a null field and onStop
		// unregisters and nulls them, so a start/stop pair never registers twice. updateControls
		// runs last with whatever service reference is held, and onServiceConnected redraws again
		// once the binding completes.
		super.onStart();

		// get the user's preferred player type
		playerType = PodcastPreferences.getPlayerType(this);

		// bind to the player service
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent intent = new Intent("com.fenmevia.suraharrahmanmp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenmevia.suraharrahmanmp3.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Register audio service broadcast receiver if we don't have one yet
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fenmevia.suraharrahmanmp3.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.fenmevia.suraharrahmanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fenmevia.suraharrahmanmp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fenmevia.suraharrahmanmp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fenmevia.suraharrahmanmp3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// instantiate receiver
			audioServiceReceiver = new AudioServiceReceiver();

			// register the receiver
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, 
						intentFilter);
			}
		}

		// Register set ringtone service broadcast receiver if we don't have one yet
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fenmevia.suraharrahmanmp3.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.fenmevia.suraharrahmanmp3.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// instantiate receiver
			ringtoneReceiver = new SetRingtoneReceiver();

			// register the receiver
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, 
						intentFilter);
			}
		}

		// Register playlist manager service broadcast receiver if we don't have one yet
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fenmevia.suraharrahmanmp3.Audio122792.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.fenmevia.suraharrahmanmp3.Audio122792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fenmevia.suraharrahmanmp3.Audio122792.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fenmevia.suraharrahmanmp3.Audio122792.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fenmevia.suraharrahmanmp3.Audio122792.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// instantiate receiver
			playlistManagerReceiver = new PlaylistManagerReceiver();

			// register the receiver
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, 
						intentFilter);
			}
		}

		// update controls
		updateControls();
	}

	@Override
	public void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding it. It
		// then cancels the cache sync task, stops the blink, unbinds, unregisters all three
		// receivers and forgets the title view and seek bar so the next start looks them up again.
		// Broadcasts sent while stopped are missed; updateControls in onStart and the reconnection
		// catch up.
		super.onStop();

		// save the playlist if it's expandable and the service isn't busy with it
		if (playlistExpandable && !Audio122792_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// clean up cache sync task
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The paused blink stops with the screen; onServiceConnected starts it again after onStart.
		stopTitleBlink();

		// Unbind from service
		if (serviceBound || serviceBindRequested) {
			// Unbinding also runs when only a request is outstanding, because bindService has
			// already registered the connection.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// unregister audio service broadcast receiver
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// unregister set ringtone service broadcast receiver
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// unregister playlist manager service broadcast receiver
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// forget cached views (may have been recreated)
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	// save the playlist
	private void savePlaylist() {
		// The playlist itself travels through the manager's static current-playlist slot, which is
		// filled before startService so the service finds it; the intent carries only the file
		// name.
		Intent msgIntent = new Intent("com.fenmevia.suraharrahmanmp3.Audio122792.PlaylistManager.action.SAVE", null,
				this, Audio122792_PlaylistManager.class);
		// set the filename to use
		msgIntent.putExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.FILENAME",
				"Audio122792_playlist.json");

		// copy playlist to app-private storage
		Audio122792_PlaylistManager.setCurrentPlaylist(playlist);

		startService(msgIntent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 (API 23) WRITE_SETTINGS is granted at install, so only newer versions
		// consult Settings.System.canWrite.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M 
				|| Settings.System.canWrite(Audio122792.this);
	}

	// request WRITE_SETTINGS permission for setting a sound
	private void requestWriteSettings(final int requestCode, final int itemIndex) {
		// set parameters for delayed permission request
		permissionRequestCode = requestCode;
		permissionItemIndex = itemIndex;

		// Yes opens the system write-settings screen for this package with request code 50, which
		// onActivityResult checks; No or cancel discards the stored request.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new
				DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int choice)
					{
						switch (choice)
						{
						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							permissionItemIndex = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE :
							// open the system settings screen for this app
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.fenmevia.suraharrahmanmp3"));
							startActivityForResult(intent, 50);
							return;
						default:
							permissionRequestCode = -1;
							permissionItemIndex = -1;
							return;
						}
					}
				}, 
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// When cancelled, treat the same as if the user responded "No"
						permissionRequestCode = -1;
						permissionItemIndex = -1;
					}
				});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are the sound types that setAsSound passes. A grant sets the sound
		// for the stored item index, while a denial or an empty result (an interrupted request)
		// does nothing. The stored request is cleared either way, and other codes go to the base
		// class.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}

	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			// ignore non-selection
			return;
		}

		// play selected track
		playTrack(index);

		// Analytics
		eventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isTheme(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int statusColor, int textColor) {
		// apply toolbar color to the controls
		if (statusColor != -1) {
			// A status color of -1 leaves the controls background as it is; the text color,
			// possibly -1, goes to applyToolbarTheme, where -1 means use the toolbar theme's text
			// color.
			toolbarColor = statusColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		// save text and icon color
		applyToolbarTheme(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio122792_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	// manage activity results
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Code 50 is the write-settings screen opened by requestWriteSettings. Permission is
		// re-checked with canWriteSettings instead of relying on the result code. With permission
		// and a stored request, setAsSound continues and may still ask for storage permission.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionItemIndex != -1) {
					setAsSound(permissionRequestCode, permissionItemIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAd);
	}

	// return true if the track info is different from the last one received
	private boolean isNewTrackInfo(final String uri) {
		// True for any non-null source that differs from lastTrackInfoHtml; a null source is never
		// new.
		return uri != null && !uri.equals(lastTrackInfoHtml);
	}

	// blank the track info texts and scroll offset before they are filled again
	static void clearTrackInfo(Audio122792 owner) {
		// Sets every text field to empty rather than null, so onPrepareDialog hides all optional
		// rows and shows the no-title text.
		owner.trackInfoTitle = "";
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = "";
		owner.trackInfoScrollY = 0;
	}

	// show track info after retrieval
	@SuppressWarnings("deprecation")
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata meta) {
		// The fetch state is cleared at once, and the dialog swap is posted through the handler to
		// the main thread, so this can be called from a background callback.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		// post the update
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// remove the progress dialog
					removeDialog(DIALOG_GET_TRACK_INFO);

					String trackShoutcast;
					// ShoutcastMetadata.empty() is compared by identity, so only that shared
					// instance counts as no metadata. With metadata, a non-empty song title is
					// appended after two line separators, and the stream text lists status,
					// current and unique listeners, peak and maximum listeners and bitrate, one
					// per line. Artist, album and year are cleared in every case.
					if (meta != null && meta != ShoutcastMetadata.empty()) {
						String eol = System.getProperty("line.separator");
						trackInfoTitle = meta.getSongTitle().length() > 0
								? item.title + eol + eol + meta.getSongTitle()
								: item.title;
						// A status of 0 reads as offline; any other value reads as online.
						trackShoutcast = getString(meta.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline) + eol
								+ getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners) + eol
								+ getString(R.string.metadata_peak_listeners, meta.peakListeners) + eol
								+ getString(R.string.metadata_max_listeners, meta.maxListeners) + eol
								+ getString(R.string.metadata_bitrate, meta.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackShoutcast = "";
					}
					trackInfoShoutcast = trackShoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;	// reset scroll position

					// show track info
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewTrackInfo(item.source);
				}
			});
		}
	}

	// synchronizes cache states with the playlist and player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The task walks the playlist on a worker thread and reconciles each cached item's record
		 * with storage and the player. activity must be set before execute, because doInBackground
		 * reads its fields from that thread.
		 */
		Audio122792 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean storageReady = DeviceStatus.isStorageReady();
				boolean canDownload = DeviceStatus.canDownload();
				// With a player, downloaded flags are checked against the files on storage, queued
				// items start downloading when allowed, PLAYING or STREAMING marks on items that
				// are not current become STOPPED, and the current item gets PLAYING, STREAMING or
				// PAUSED from the service. Without a player only the downloaded flags are
				// corrected.
				if (activity.audioService != null) {
					boolean active = activity.playlist.matches(activity.audioService.getPlaylist());
					// isCurrent is acted on only together with active, so rows of an inactive
					// playlist are never marked as playing.
					AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.none();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String source = item.source;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(source)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(source);
								// A record flagged downloaded is unflagged when storage is not
								// ready or its file is gone. Example: downloaded true, storage
								// ready, file missing, so setDownloaded(false) and changed becomes
								// true.
								if (cacheItem.downloaded) {
									if (!(storageReady && activity.isCachedFilePresent(cacheItem.filename))) {
										activity.audioCacheService.setDownloaded(source, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
									if (storageReady && activity.isCachedFilePresent(cacheItem.filename)) {
										activity.audioCacheService.setDownloaded(source, true);
									} else {
										activity.audioCacheService.setItemState(source, CacheItem.Status.NONE);
									}
									changed = true;
								}
								CacheItem.Status state = cacheItem.state;
								// Queued downloads start only when DeviceStatus allows downloading
								// and the item is cacheable and not a live stream.
								if (canDownload && state == CacheItem.Status.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.source);
									}
								} else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
										&& (!active || !isCurrent)) {
									activity.audioCacheService.setItemState(source, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							if (active && isCurrent) {
								CacheItem.Status newState;
								// A service that is neither playing nor paused leaves the current
								// item's state untouched; continue skips the update.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.Status.STREAMING;
									} else {
										newState = CacheItem.Status.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.Status.PAUSED;
								}
								activity.audioCacheService.setItemState(source, newState);
								changed = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String source = item.source;
							if (activity.audioCacheService.hasItem(source)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(source);
								if (cacheItem.downloaded) {
									if (storageReady && activity.isCachedFilePresent(cacheItem.filename)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(source, false);
								} else {
									if (cacheItem.state != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (storageReady && activity.isCachedFilePresent(cacheItem.filename)) {
										activity.audioCacheService.setDownloaded(source, true);
									} else {
										activity.audioCacheService.setItemState(source, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// changed tells onPostExecute whether to redraw; it stays false when the task is
			// cancelled before any change.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// onPostExecute runs on the main thread; the list is redrawn only after a completed,
			// uncancelled pass that changed something.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
