/*
 * An IntentService that loads, expands and saves one process-wide playlist on its worker thread
 * and reports each result with local broadcasts. Every step of a request is recorded as a
 * PlaylistManagerStatus, both in a volatile field and in private SharedPreferences under "STATUS",
 * so other components can poll it through the static is… helpers without binding. Load reads a
 * file through a Playlist.PlaylistStore, applies an age check and hands the clone to AudioService
 * before broadcasting. Expand builds a Playlist.PlaylistExpander from four string-array resources
 * and can chain into a save. Cancel requests act in onStartCommand by flagging the fields the
 * running request checks.
 */
package com.fenmevia.suraharrahmanmp3;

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
 * Requests are queued and handled one at a time on a single worker thread, while onStartCommand
 * and onDestroy run on the main thread; the volatile fields carry state between those two threads.
 */
public class Audio122792_PlaylistManager extends IntentService {
    /**
     * The representation of the playlist. 
     */
    private static Playlist currentPlaylist;
    
    public static String getActionPrefix() {
        return "com.fenmevia.suraharrahmanmp3.Audio122792.PlaylistManager.";
    }
    
    /**
     * The store used to load and save the playlist.
     */
    private volatile Playlist.PlaylistStore store;
    
    /**
     * Set only by a cancel request and never cleared, so after one cancel every later load or
     * expand request handled by this same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Mirror of the last value passed to setStatus; sendError and sendPlaylistNotLoaded report
     * this field, so each path calls setStatus before sending.
     */
    private volatile PlaylistManagerStatus status = 
            PlaylistManagerStatus.UNKNOWN;

    /**
     * Kept after its request finishes, so the load path's cancellation check can still see an
     * expander that an earlier expand request cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Assigned in onCreate, so every send method relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcaster;
    
    /**
     * Reads the persisted value, not the field, so it works without a running service; a request
     * that stopped before writing a final status leaves it reporting EXPANDING.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus (wrapper) == PlaylistManagerStatus.EXPANDING;
    }
    
    /**
     * Whether the PlaylistManager is loading a playlist or is in the 
     * process of expanding the playlist given the current app resources.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistManagerStatus status = readStatus (wrapper);
        return status == PlaylistManagerStatus.LOADING ||
                status ==  PlaylistManagerStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper wrapper){
        PlaylistManagerStatus status = readStatus (wrapper);
        return status == PlaylistManagerStatus.SAVING ||
                status ==  PlaylistManagerStatus.EXPANDING;
    }
    
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio122792_PlaylistManager() {
        super("Audio122792_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, while queued intents wait for the
        // running onHandleIntent to finish, so a cancel has to act here to reach the request
        // already in progress.
        if (intent != null) {
            final String action = intent.getAction();
            if (action_Cancel.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.loaderCancelMode =
                            Playlist.PlaylistStore.LoaderCancelMode.PRESERVE_PARTIAL;
                }
                if (expander != null) {
                    expander.cancelExpanding ();
                }
                // stopSelf() without a start id stops the service even when other requests are
                // still queued; super.onStartCommand below still queues this intent, and
                // onHandleIntent ignores it.
                stopSelf();
            } 
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        // A store that is saving while the status is SAVING keeps its cancel mode; only a load, or
        // a save reached under another status, is switched to PRESERVE_PARTIAL.
        if (status != PlaylistManagerStatus.SAVING && store != null &&
                (store.isLoading () || store.isSaving ())) {
            store.loaderCancelMode =
                Playlist.PlaylistStore.LoaderCancelMode.PRESERVE_PARTIAL;
        }
        // The expander is cancelled only while it is working or holding results, not when it is
        // idle or finished.
        if (expander != null && 
                (expander.isProcessingBufferList() || expander.isResultsReady())) {
            expander.cancelExpanding ();
        }
        super.onDestroy();
    }

    /**
     * This constant specifies the filename containing the playlist.
     */
    private static final String extra_fileName = 
            "com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.FILENAME";
    
    /**
     * This constant specifies the maximum age in milliseconds of a saved
     * playlist before it is treated as stale.
     */
    private static final String extra_maxAgeMilliSecs =
            "com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The four resource-id extras default to 0; Resources.getStringArray throws NotFoundException
     * for an id that does not exist, so expand requests need all four.
     */
    private static final String extra_filesResId =
            "com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.FILES_RES_ID";
    
    private static final String extra_titlesResId =
            "com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.TITLES_RES_ID";
    
    private static final String extra_descriptionsResId =
            "com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    private static final String extra_trackTypesResId =
            "com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * The broadcast sent when the playlist is loaded successfully.
     */
    private static final String broadcast_playlistLoaded =
            getActionPrefix()
            + "broadcast.PLAYLIST_LOADED";
    
    /**
     * This broadcast event is sent when PlaylistManager fails to load 
     * the playlist. It has the current PlaylistManagerStatus 
     * value under the key extra_status and the filename under extra_fileName.
     */
    private static final String broadcast_playlistNotLoaded =
            getActionPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Holds the enum name() string, which readStatus-style code can turn back with valueOf.
     */
    private static final String extra_status =
            "com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.STATUS";
    
    /**
     * The id of the playlist.
     */
    private static final String extra_playlistId =
            "com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.PLAYLIST_ID";
    
    private static final String broadcast_error =
            getActionPrefix()
            + "broadcast.ERROR";
    
    private static final String broadcast_playlistSaved =
            getActionPrefix()
            + "broadcast.PLAYLIST_SAVED";
    
    private static final String broadcast_playlistExpanded =
            getActionPrefix()
            + "broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Whether to save the expanded playlist to the given file after
     * expanding it.
     */
    private static final String extra_saveAfterExpanding = 
            "com.fenmevia.suraharrahmanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * This action instructs the service to load the playlist from the
     * given file.
     */
    private static final String action_Load =
            getActionPrefix()    
            + "action.LOAD";
    
    /**
     * This action instructs PlaylistManager to expand the current playlist 
     * with the available resources.
     */
    private static final String action_Expand =
            getActionPrefix()
            + "action.EXPAND";
    
    /**
     * This action instructs the PlaylistManager to save the current playlist.
     */
    private static final String action_Save =
            getActionPrefix()
            + "action.SAVE";
    
        
    /**
     * This action indicates that all processing in the PlaylistManager
     * should stop.
     */
    private static final String action_Cancel =
            getActionPrefix()
            + "action.CANCEL";
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
     * would get one day instead.
     */
    static Intent createLoadIntent (Context context, String fileName) {
        Intent restoreIntent = new Intent(
            Audio122792_PlaylistManager.action_Load,
            /* Uri */ null, context, Audio122792_PlaylistManager.class);
        restoreIntent.putExtra (Audio122792_PlaylistManager.extra_fileName, 
            fileName);
        restoreIntent.putExtra (
            Audio122792_PlaylistManager.extra_maxAgeMilliSecs, 
            0L);
        return restoreIntent;
    }

    
    /**
     * Reads the same preferences file that saveStatus writes and returns UNKNOWN when the key is
     * absent; valueOf throws IllegalArgumentException for a stored string that is not a constant
     * name.
     */
    static PlaylistManagerStatus readStatus (ContextWrapper wrapper) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences settings = 
                wrapper.getSharedPreferences("com.fenmevia.suraharrahmanmp3.Audio122792.PlaylistManager",
                Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                status = PlaylistManagerStatus.valueOf(settings.getString (
                    "STATUS", 
                    PlaylistManagerStatus.UNKNOWN.name ()));
            }
        }
        return status;
    }    
    
    /**
     * Updates the field and the persisted copy together; commit() writes synchronously, so the new
     * status is on disk before the next step runs.
     */
    private void setStatus(PlaylistManagerStatus status) {
    	this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * The only caller passes "STATUS", the key readStatus looks up.
     */
    private void saveStatus(String key, PlaylistManagerStatus status) {
        SharedPreferences settings = 
                getSharedPreferences(
                "com.fenmevia.suraharrahmanmp3.Audio122792.PlaylistManager",
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = 
                    settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString(key, status.name());
                settingsEditor.commit();
            }
        }
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is written first so pollers see the request as busy while the file is read.
            if (action_Load.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                final String fileName = 
                        intent.getStringExtra(Audio122792_PlaylistManager.extra_fileName);
                final long maxAgeMilliSecs = 
                        intent.getLongExtra(Audio122792_PlaylistManager.extra_maxAgeMilliSecs, 
                        DateUtils.DAY_IN_MILLIS);
                // A null name is sent with no file-name extra, because sendError omits null
                // values.
                if (fileName == null || "".equals(fileName)) {
                	setStatus(PlaylistManagerStatus.ERROR_LOADING);
                	sendError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                
                // Checked only after loading returns, so even a playlist already given to
                // AudioService inside loadPlaylist is dropped here and currentPlaylist keeps its
                // old value.
                if (cancelled || (store != null && store.isAborted ())
                        || (expander != null && expander.isCancelled())) {
                	setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                	sendError(fileName, null);
                    return;
                }
                
                // A null result means STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
                // store stopped by itself; the broadcast carries whichever status was last
                // written.
                if (playlist != null) {
                    sendPlaylistLoaded (fileName, playlist);
                } else {
                	sendPlaylistNotLoaded(fileName);
                }
            } else if (action_Expand.equals(action)) { 
            	setStatus(PlaylistManagerStatus.EXPANDING);
            	// Expansion starts from the current playlist, so a load or setCurrentPlaylist must
            	// come first.
            	Playlist coarsePlaylist = getCurrentPlaylist();
            	if (coarsePlaylist == null) {
            		setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
            		sendError(null, null);
            		return;
            	}
            	Playlist expandedPlaylist = null; 
            	// The id is captured here so the error broadcasts at the end can name the
            	// playlist.
            	String coarsePlaylistId = coarsePlaylist.id;
                final int filesResId = 
                        intent.getIntExtra(
                        Audio122792_PlaylistManager.extra_filesResId, 
                        0);
                final int titlesResId = 
                        intent.getIntExtra(
                        Audio122792_PlaylistManager.extra_titlesResId, 
                        0);
                final int descriptionsResId = 
                        intent.getIntExtra(
                        Audio122792_PlaylistManager.extra_descriptionsResId, 
                        0);
                final int trackTypesResId = 
                        intent.getIntExtra(
                        Audio122792_PlaylistManager.extra_trackTypesResId, 
                        0);
                final String fileName = 
                        intent.getStringExtra(extra_fileName);
                // "".equals(null) is false, so a null file name with the flag set still gives
                // true; the chained savePlaylist then rejects the null name with ERROR_SAVING
                // after a successful expansion.
                final boolean saveExpandedPlaylist = 
                        !"".equals(fileName) && intent.getBooleanExtra(
                        extra_saveAfterExpanding, false);
                
                // Checked before any resource is read, so a cancel that arrived earlier skips all
                // expansion work.
                if (cancelled) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    sendError (null, coarsePlaylist.id);
                    return;
                } else {
                    if (coarsePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    coarsePlaylist.id,
                                    coarsePlaylist.name);
                            if (expander != null) {
                                String[] fileNames = 
                                        resources.getStringArray(filesResId);
                                String[] titles = 
                                        resources.getStringArray(titlesResId);
                                String[] descriptions = 
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypes = 
                                        resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the playlist onto the expander before
                                // startExpanding, so it can be carried into the expanded result.
                                expander.title = coarsePlaylist.title;
                                expander.description = coarsePlaylist.description;
                                expander.subtitle = coarsePlaylist.subtitle;
                                expander.artwork =
                                        coarsePlaylist.artwork;
                                expandedPlaylist = expander.startExpanding(
                                        fileNames, titles, 
                                        descriptions, trackTypes).getExpandedPlaylist();
                            }
                        }
                    }
                }
                // A null expander, meaning no Resources were available, falls through to
                // ERROR_EXPANDING because expandedPlaylist stays null.
                if (expander == null || !expander.isCancelled()) {
                	if (expandedPlaylist != null) {
        				// When a save follows, the status then moves on from EXPANDED to SAVING
        				// and ends at SAVED or ERROR_SAVING.
        				setStatus(PlaylistManagerStatus.EXPANDED);
        				// AudioService is given the expanded playlist, before sendPlaylistExpanded
        				// makes it current.
        				AudioService.onPlaylistExpanded(expandedPlaylist);
                		sendPlaylistExpanded (expandedPlaylist, fileName, saveExpandedPlaylist);
        			} else {
        				setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
        				sendError(null, coarsePlaylistId);
        			}
                } else if (expander != null) {
                	setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);     
    				sendError(null, coarsePlaylistId);
                }
            } else if (action_Save.equals(action)) {
            	// savePlaylist sets SAVING again and turns a null current playlist or a missing
            	// file name into ERROR_SAVING.
            	setStatus(PlaylistManagerStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                final String fileName = intent.getStringExtra(extra_fileName);
                savePlaylist(playlist, fileName);
            } else if (action_Cancel.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio122792_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * Loads the playlist from the given file, unless it is older than
     * maxAgeMilliSecs (a value of 0 or less disables the age check).
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        // The store goes into the field before load() so the main thread can change its cancel
        // mode while the file is read.
        Playlist playlist = null;
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // The time is taken before reading, so the age is measured from when the request
                // started, not from when reading finished.
                final long milliSecsSinceEpochNow = 
                        System.currentTimeMillis();
                store.load(this, fileName);
                if (!store.isAborted() && !store.isCancelled()) {
                    // With maxAge at one day (86,400,000 ms), a save at t=1,000 and now=86,401,000
                    // gives age 86,400,000, which is fresh; one millisecond later the playlist is
                    // stale. A save time in the future gives a negative age, which also counts as
                    // stale.
                    final long age = milliSecsSinceEpochNow 
                            - store.milliSecondsSinceEpochWhenSaved;
                    final boolean stale = maxAgeMilliSecs > 0
                            && (age < 0 || age > maxAgeMilliSecs);
                    if (stale) {
                        setStatus(PlaylistManagerStatus.STALE);
                        return playlist;
                    }
                    // AudioService gets the clone here, before sendPlaylistLoaded makes it
                    // current.
                    playlist = store.getPlaylistClone(this);
                    setStatus(PlaylistManagerStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfe) {
            	// FileNotFoundException is a subclass of IOException, so this catch must stay
            	// first for NOT_FOUND to be reported.
            	setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * The status sent is the field's value at the time of the call; the file name and id are added
     * only when they are not null.
     */
    private void sendError(String fileName, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction (broadcast_error);
        broadcast.addCategory (Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(extra_status, status.name());
        if (fileName != null) {
            broadcast.putExtra(extra_fileName, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(extra_playlistId, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }
    
    /**
     * Makes the playlist the current one and broadcasts that it was
     * loaded from fileName.
     */
    private void sendPlaylistLoaded (String fileName, Playlist playlist) {
        final Intent broadcast = new Intent();
        broadcast.setAction (broadcast_playlistLoaded);
        broadcast.addCategory (Intent.CATEGORY_DEFAULT);
        // Set before the broadcast, so receivers that call getCurrentPlaylist get this playlist.
        currentPlaylist = playlist;
        broadcast.putExtra (extra_fileName, fileName);
        broadcast.putExtra (extra_playlistId, playlist.id);
        broadcaster.sendBroadcast(broadcast);
    }
    
    private void sendPlaylistNotLoaded(String fileName) {
        final Intent broadcast = new Intent();
        broadcast.setAction (broadcast_playlistNotLoaded);
        broadcast.addCategory (Intent.CATEGORY_DEFAULT);
        broadcast.putExtra (extra_status, status.name());
        // Always added, even when null, unlike in sendError.
        broadcast.putExtra (extra_fileName, fileName);
        broadcaster.sendBroadcast(broadcast);
    }
    
    private void sendPlaylistSaved(String fileName) {
        final Intent broadcast = new Intent();
        broadcast.setAction (broadcast_playlistSaved);
        broadcast.addCategory (Intent.CATEGORY_DEFAULT);
        broadcast.putExtra (extra_fileName, fileName);
        broadcaster.sendBroadcast(broadcast);
    }
    
    private void sendPlaylistExpanded(Playlist expandedPlaylist, 
    		String fileName, boolean saveExpandedPlaylist) {
        final Intent broadcast = new Intent();
        broadcast.setAction (broadcast_playlistExpanded);
        broadcast.addCategory (Intent.CATEGORY_DEFAULT);
        // The playlist becomes current and is announced before the optional save, so receivers see
        // the expansion even if writing it later fails.
        currentPlaylist = expandedPlaylist;
        broadcast.putExtra (extra_playlistId, expandedPlaylist.id);
        broadcaster.sendBroadcast(broadcast);
        if (saveExpandedPlaylist) {
			savePlaylist(expandedPlaylist, fileName);
		}
    }

    private void savePlaylist(Playlist playlist, String fileName) {
    	// Serves both direct save requests and saves chained after an expansion.
    	if (playlist == null || fileName == null || "".equals(fileName)) {
    		setStatus(PlaylistManagerStatus.ERROR_SAVING);
			sendError(fileName, null);
			return;
		}
    	setStatus(PlaylistManagerStatus.SAVING);
        // A fresh store wraps the playlist on each save and replaces the field; with the status
        // set to SAVING, onDestroy leaves its cancel mode alone.
        store = new Playlist.PlaylistStore(playlist);
        if (store == null) {
            return;
        }
        try {
			store.save(this, fileName);
			// SAVED is written before the broadcast so receivers that poll the status see it.
			setStatus(PlaylistManagerStatus.SAVED);
			sendPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			sendError(fileName, null);
		}
	}
}
