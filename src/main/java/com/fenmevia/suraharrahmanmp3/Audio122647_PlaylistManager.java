/*
 * Keeps one static playlist that a LOAD request fills from a file, an EXPAND request replaces with
 * a version built from four string-array resources, and a SAVE request writes back to a file. An
 * EXPAND request can chain into a save. Every status change goes through setStatus, which updates
 * the field and preferences, so the static isLoading, isSaving and isExpanding checks can read it
 * from any context. A CANCEL intent takes effect in onStartCommand: it sets the cancelled flag and
 * signals the live loader and expander, and the handlers check these after their long steps.
 * Results reach listeners only through local broadcasts.
 */
package com.fenmevia.suraharrahmanmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist, one request at a time, on its
 * worker thread. Each step is stored as a PlaylistManagerStatus in shared preferences, and results go out
 * as intents with the broadcast.* actions.
 */
public class Audio122647_PlaylistManager extends IntentService {

	public Audio122647_PlaylistManager() {
		super("Audio122647_PlaylistManager");
		status = PlaylistManagerStatus.UNKNOWN;
	}
	
	public static String getPrefix() {
		return "com.fenmevia.suraharrahmanmp3.Audio122647.PlaylistManager.";
	}
	
	/**
	 * Obtained in onCreate, so no broadcast can be sent before the service is created.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives each service instance and is shared through the getter and
	 * setter below with code outside the service.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistManagerStatus status;
	/**
	 * Volatile because the worker thread replaces these while onStartCommand reads them on the
	 * main thread to cancel the current work.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing here clears this flag, so once set it stays true for the rest of this instance's
	 * life.
	 */
	private volatile boolean cancelled;

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist nextSharedPlaylist) {
		Audio122647_PlaylistManager.sharedPlaylist = nextSharedPlaylist;
	}
	
	/**
	 * The field is written before preferences, so a broadcastError that follows carries the new
	 * status.
	 */
	private void setStatus(PlaylistManagerStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	
	/**
	 * Reads the same preferences file that saveStatus writes. An absent key gives UNKNOWN, and a
	 * stored name that is not an enum constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistManagerStatus readStatus (ContextWrapper context) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

		android.content.SharedPreferences settings = context.getSharedPreferences("com.fenmevia.suraharrahmanmp3.Audio122647.PlaylistManager", Context.MODE_PRIVATE);
		
		if (settings != null) {
			String statusString;

			if (settings.contains("STATUS")) {
				statusString = settings.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name());
				status = PlaylistManagerStatus.valueOf(statusString);
			}
			else {
				status = PlaylistManagerStatus.UNKNOWN;
			}
		}
		
		return status;
	}
	
	static boolean isLoading (ContextWrapper context) {
		PlaylistManagerStatus status = readStatus(context);
		// EXPANDING counts as both loading and saving, because an expand can end in a save.
		return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isSaving (ContextWrapper context) {
		PlaylistManagerStatus status = readStatus(context);
		return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isExpanding (ContextWrapper context) {
		PlaylistManagerStatus status = readStatus(context);
		return (status == PlaylistManagerStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.fenmevia.suraharrahmanmp3.Audio122647.PlaylistManager.action.LOAD", null, context, Audio122647_PlaylistManager.class);
		intent.putExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist accept a file of any age; without this extra,
		// onHandleIntent falls back to one day.
		intent.putExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void saveStatus(String key, PlaylistManagerStatus value) {
		android.content.SharedPreferences settings = this.getSharedPreferences("com.fenmevia.suraharrahmanmp3.Audio122647.PlaylistManager", Context.MODE_PRIVATE);
		
		if (settings != null) {
			android.content.SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus from another component sees the new
				// status before the next step runs.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		
		intent.setAction("com.fenmevia.suraharrahmanmp3.Audio122647.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.FILENAME", filename);
		
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		
		intent.setAction("com.fenmevia.suraharrahmanmp3.Audio122647.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status at send time, so the broadcast carries the last value set by setStatus.
		intent.putExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			intent.putExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			intent.putExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		long fileAgeMilliseconds;
		Playlist playlist = null;
		
		// Stored in the field before loading, so a CANCEL arriving mid-load can reach this store.
		loader = new Playlist.PlaylistStore();

		if (loader != null) {
			try {
				// Taken before the load. Example: saved two hours earlier with a one-day limit
				// gives 7,200,000 ≤ 86,400,000, so FRESH; a save time in the future gives a
				// negative age, so STALE.
				final long systemMilliseconds = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.isAborted()) {
					// Returns null without changing status, so it stays LOADING and onHandleIntent
					// chooses between the cancelled and not-loaded broadcasts.
					return playlist;
				}
				
				fileAgeMilliseconds = systemMilliseconds - loader.milliSecondsSinceEpochWhenSaved;
				
				// A non-positive maximum age accepts a file of any age.
				if (maxAgeMilliseconds <= 0 || fileAgeMilliseconds >= 0 && fileAgeMilliseconds <= maxAgeMilliseconds) {
					playlist = loader.getPlaylistClone(this);
					setStatus(PlaylistManagerStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistManagerStatus.STALE);
				}
			}
			catch (FileNotFoundException exception) {
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			}
			catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// The error broadcast carries the given filename; broadcastError omits it when null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistManagerStatus.SAVING);
			// Kept in the field so onStartCommand and onDestroy can see the store during the
			// write.
			loader = new Playlist.PlaylistStore(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistManagerStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException exception) {
					exception.printStackTrace();
					setStatus(PlaylistManagerStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Handled here because onHandleIntent takes queued intents one at a time, so a CANCEL
		// would wait behind the running request. The intent is still passed to super below, which
		// queues it, and its branch there does nothing.
		if (intent != null && "com.fenmevia.suraharrahmanmp3.Audio122647.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				loader.loaderCancelMode = Playlist.PlaylistStore.LoaderCancelMode.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancelExpanding();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.fenmevia.suraharrahmanmp3.Audio122647.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);

				final String filename = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.FILENAME");
				// The default max age is one day.
				final long maxAgeMilliseconds = intent.getLongExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMilliseconds);
					
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back. A cancelled expander left
					// from an earlier EXPAND request on this instance also counts.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {

							if (playlist != null) {
								Intent loadPlaylistIntent = new Intent();

								loadPlaylistIntent.setAction("com.fenmevia.suraharrahmanmp3.Audio122647.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only when a load succeeds.
								sharedPlaylist = playlist;
								loadPlaylistIntent.putExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.FILENAME", filename);
								loadPlaylistIntent.putExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(loadPlaylistIntent);
							}
						}
						else {
							// The status sent here is whatever loadPlaylist left: NOT_FOUND,
							// STALE, ERROR_LOADING or still LOADING.
							final Intent loadFailedIntent = new Intent();
							
							loadFailedIntent.setAction("com.fenmevia.suraharrahmanmp3.Audio122647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadFailedIntent.putExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.STATUS", status.name());
							loadFailedIntent.putExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(loadFailedIntent);
						}
					}
				}
			}
			else if ("com.fenmevia.suraharrahmanmp3.Audio122647.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);

				// Works on whatever the shared playlist holds, set by an earlier load, expand or
				// setSharedPlaylist.
				final Playlist incompletePlaylist = sharedPlaylist;
				Playlist playlist = null;
				
				if (incompletePlaylist == null) {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String incompletePlaylistId = incompletePlaylist.id;
					final int filenamesResId = intent.getIntExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving. A null filename still reads the flag, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) ? intent.getBooleanExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
					
					if (cancelled) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, incompletePlaylistId);
						return;
					}
					else if (incompletePlaylist != null) {
						final Resources resources = this.getResources();

						if (resources != null) {
							// Stored in the field before expanding, so onStartCommand can cancel
							// it mid-run.
							expander = new Playlist.PlaylistExpander(incompletePlaylist.id, incompletePlaylist.name);

							if (expander != null) {
								// The ids default to 0 when an extra is missing, and
								// getStringArray throws Resources.NotFoundException for an id that
								// does not exist.
								final String[] filenamesResource = resources.getStringArray(filenamesResId);
								final String[] titlesResource = resources.getStringArray(titlesResId);
								final String[] descriptionsResource = resources.getStringArray(descriptionsResId);
								final String[] trackTypesResource = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander currentExpander = expander;

								// These fields are not taken by the constructor, so they are
								// copied over here.
								currentExpander.title = incompletePlaylist.title;
								currentExpander.description = incompletePlaylist.description;
								currentExpander.subtitle = incompletePlaylist.subtitle;
								currentExpander.artwork = incompletePlaylist.artwork;
								playlist = currentExpander.startExpanding(filenamesResource,
										titlesResource,
										descriptionsResource,
										trackTypesResource).getExpandedPlaylist();
							}
						}
					}

					// Checked before the result, so a cancelled expand never replaces the shared
					// playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, incompletePlaylistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistManagerStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {

							Intent expandPlaylistIntent = new Intent();

							expandPlaylistIntent.setAction("com.fenmevia.suraharrahmanmp3.Audio122647.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced after AudioService has been told
							// about the expanded playlist.
							sharedPlaylist = playlist;
							expandPlaylistIntent.putExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(expandPlaylistIntent);
						}
						
						if (saveAfterExpanding) {
							// Moves the status on from EXPANDED to SAVING, then to SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, incompletePlaylistId);
					}
				}
			}
			else if ("com.fenmevia.suraharrahmanmp3.Audio122647.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again on valid input, or ERROR_SAVING at once when the
				// playlist or filename is missing.
				setStatus(PlaylistManagerStatus.SAVING);
				
				final Playlist playlist = sharedPlaylist;
				final String filename = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);
			}
			else if ("com.fenmevia.suraharrahmanmp3.Audio122647.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public void onDestroy() {
		
		// A store is left running while the status is SAVING; otherwise a store still loading or
		// saving is told to cancel.
		if (status != PlaylistManagerStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.loaderCancelMode = Playlist.PlaylistStore.LoaderCancelMode.CANCELLED;
		}
		
		// Cancels an expander that is still working or holds results.
		if (expander != null && (expander.isProcessingBufferList() || expander.isResultsReady())) {
			expander.cancelExpanding();
		}
		super.onDestroy();
	}
}
