/*
 * Owns one MediaPlayer at a time: startTrack releases any old player, builds a new one with the
 * three listeners, sets its source and prepares it asynchronously, and the prepared listener then
 * seeks and either plays or pauses. setPlaybackState keeps playbackState, the playlist's own
 * playbackState and a STATE_CHANGED broadcast in step. The static instance lets the playlist
 * managers' threads reach the running service through onPlaylistLoaded and onPlaylistExpanded.
 * Intents drive play, pause, stop and track changes, while bound screens call the getters, seekTo,
 * setPlaylist and the mode setters directly.
 */
package com.fenmevia.suraharrahmanmp3;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind to it for its state and send
 * it intents (START, PLAY, PAUSE, STOP, NEXT, PREVIOUS) to control playback; it reports back with
 * local broadcasts: STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and
 * ERROR.
 */
public class AudioService extends Service {

    /**
     * Stopped stands both for never started and for after stop or an error; Preparing lasts from
     * prepareAsync until onPrepared.
     */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PLAY = "com.fenmevia.suraharrahmanmp3.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.fenmevia.suraharrahmanmp3.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.fenmevia.suraharrahmanmp3.audio.action.STOP";
    private static final String ACTION_NEXT = "com.fenmevia.suraharrahmanmp3.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.fenmevia.suraharrahmanmp3.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.fenmevia.suraharrahmanmp3.extra.TRACK_INDEX";

    /**
     * The running service, so the playlist managers' threads can reach its playlist. Set in
     * onCreate, cleared in onDestroy.
     */
    private static volatile AudioService instance;

    /**
     * Where the next prepared track starts, in milliseconds. Used once, then back to 0.
     */
    public int startPosition = 0;

    private LocalBroadcastManager localBroadcastManager;

    private Playlist playlist;
    private PlaybackState playbackState = PlaybackState.Stopped;

    private MediaPlayer mediaPlayer;
    /**
     * Set only by onPrepared and cleared whenever the player is released, so isPrepared never
     * reports a player from an earlier track.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * Read by onPrepared to choose Playing or Paused; play sets it for a track still preparing and
     * pause clears it.
     */
    private boolean playWhenPrepared;
    /**
     * Only setPlaylist reads it, to prepare the current track while stopped.
     */
    private boolean autoPrepare;

    /**
     * The track loaded in the player; null until one is, and again after stop.
     */
    private AudioItem currentItem;
    /**
     * Empty until a track starts, and also for a track with no title.
     */
    private String nowPlayingText = "";

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // prepared is set before the seek and start, so isPrepared is already true when the
            // STATE_CHANGED broadcast goes out.
            prepared = true;
            // Example: startPosition 30000 seeks to 30 s before playing and is then reset to 0, so
            // the next track starts at its beginning; 0 or a negative value does no seek.
            if (startPosition > 0) {
                mp.seekTo(startPosition);
            }
            startPosition = 0;
            if (playWhenPrepared) {
                mp.start();
                setPlaybackState(PlaybackState.Playing);
            } else {
                setPlaybackState(PlaybackState.Paused);
            }
        }
    };

    /**
     * ONE_TRACK plays the track again. Otherwise the playlist moves on; when it does not (after
     * the last track, unless ALL_TRACKS), playback stops.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if ((playlist != null) && (playlist.repeatMode == Playlist.PlaylistRepeatMode.ONE_TRACK)) {
                // The same player is reused for ONE_TRACK, so the state stays Playing and no
                // broadcast is sent.
                mp.seekTo(0);
                mp.start();
            } else if ((playlist != null) && playlist.next(Playlist.PlaylistAdvanceType.AUTOMATIC)) {
                startTrack(playlist.getCurrentItem(), true);
            } else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true marks the error as handled, so the player does not go on to call the
            // completion listener; fail has already released the player by then.
            fail("Unable to play " + nowPlayingText + " (" + what + ", " + extra + ")");
            return true;
        }
    };

    /**
     * Called on a playlist manager's thread when it has loaded p from its file. If the service
     * holds the same playlist, the loaded copy takes over its current track and state.
     */
    public static void onPlaylistLoaded(Playlist p) {
        AudioService service = instance;
        if ((service != null) && (p != null)) {
            Playlist current = service.playlist;
            // Only a loaded list that matches the held one takes over, and the current index is
            // copied only when p.isValidIndex accepts it.
            if ((current != null) && current.matches(p)) {
                int index = current.getCurrentIndex();
                if (p.isValidIndex(index)) {
                    p.setCurrentIndex(index);
                }
                // Only p is updated; the service keeps its own playlist until setPlaylist hands it
                // another.
                p.playbackState = service.playbackState;
            }
        }
    }

    /**
     * Called on a playlist manager's thread with p, the new playlist that an expansion built. A
     * stopped service lets go of its copy of the same playlist, so p can take its place.
     */
    public static void onPlaylistExpanded(Playlist p) {
        AudioService service = instance;
        if ((service != null) && (p != null)) {
            Playlist current = service.playlist;
            // A playing or paused service keeps its copy, so the track in progress is not cut off;
            // dropping the reference leaves the player untouched.
            if ((service.playbackState == PlaybackState.Stopped) && (current != null) && current.matches(p)) {
                service.playlist = null;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Set after the broadcast manager, so code that reaches the instance finds it ready to
        // broadcast.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Releases the player even when the service ends without stop.
        releasePlayer();
        if (playlist != null) {
            playlist.playbackState = PlaybackState.Stopped;
        }
        // Cleared only while it still points here, so a newer instance created in the meantime
        // stays reachable.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /**
     * START (the screens bind with it) needs nothing here. PLAY plays the TRACK_INDEX extra, or
     * the playlist's current track without it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // Without TRACK_INDEX the current index is used, or 0 before any playlist is set; play
            // checks the index again.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX,
                    (playlist != null) ? playlist.getCurrentIndex() : 0);
            play(index);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // Nothing happens when next or previous returns false.
            if ((playlist != null) && playlist.next(Playlist.PlaylistAdvanceType.MANUAL)) {
                changeTrack();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if ((playlist != null) && playlist.previous()) {
                changeTrack();
            }
        }
        // With START_NOT_STICKY the system does not restart the service after its process is
        // killed unless new intents arrive.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist without interrupting the track that plays. A list it lets go of is
     * marked stopped; the new one takes the service's state. A new copy of the same list (as a
     * refresh builds it) makes the track that goes on playing its current one, so next, previous
     * and the track's end go on from there. With auto-prepare on, a stopped service prepares the
     * list's current track without playing it.
     */
    public void setPlaylist(Playlist playlist) {
        Playlist old = this.playlist;
        // Setting the same object again keeps its state; only a list that is being replaced is
        // marked stopped.
        if ((this.playlist != null) && (this.playlist != playlist)) {
            this.playlist.playbackState = PlaybackState.Stopped;
        }
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = playbackState;
            // Example: tracks A, B, C with B playing, and a refreshed copy whose current item is
            // A: indexOf(B) gives 1, so the copy's current index becomes 1; if B is gone (-1) the
            // copy keeps its own index.
            if ((currentItem != null) && (old != playlist) && playlist.matches(old)
                    && !AudioItem.areSame(playlist.getCurrentItem(), currentItem)) {
                int index = playlist.indexOf(currentItem);
                if (index != -1) {
                    playlist.setCurrentIndex(index);
                }
            }
            if (autoPrepare && (playbackState == PlaybackState.Stopped)) {
                AudioItem item = playlist.getCurrentItem();
                if (item != null) {
                    // playNow is false, so onPrepared leaves the track Paused.
                    startTrack(item, false);
                }
            }
        }
    }

    public void setAutoPrepare(boolean autoPrepare) {
        this.autoPrepare = autoPrepare;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * True once the current track is ready to play: its position and duration are known.
     */
    public boolean isPrepared() {
        return (mediaPlayer != null) && prepared;
    }

    /**
     * True when the current track is read from a URL rather than from the app's assets.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * The current track's title.
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The playback position in milliseconds, -1 with no prepared track.
     */
    public int getCurrentPosition() {
        return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * The current track's length in milliseconds, -1 with no prepared track.
     */
    public int getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int position) {
        // A seek before preparation is dropped with no broadcast; startPosition covers a start
        // point set before then.
        if (isPrepared()) {
            mediaPlayer.seekTo(position);
            Intent intent = newBroadcast("com.fenmevia.suraharrahmanmp3.broadcast.POSITION_CHANGED");
            intent.putExtra("com.fenmevia.suraharrahmanmp3.extra.SEEK_POSITION", position);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.PlaylistShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.PlaylistShuffleMode.SEQUENTIAL;
    }

    public Playlist.PlaylistRepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.PlaylistRepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.PlaylistRepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * The track loaded in the player resumes, or goes on playing, when it is the one asked for;
     * any other track starts from startPosition. An index outside the list plays the first track.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Example: index 7 in a three-track list falls back to 0; the second check fails when 0 is
        // not valid either, as in an empty list, and nothing plays.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        // The index becomes current before the player is checked, so screens see the chosen track
        // even when the player is reused.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);

        // The same track in a live player is never restarted: one still preparing is told to play
        // when ready, a paused one resumes, and a playing one is left as it is.
        if ((mediaPlayer != null) && item.isSameAs(currentItem)) {
            if (!prepared) {
                playWhenPrepared = true;
            } else if (playbackState == PlaybackState.Paused) {
                mediaPlayer.start();
                setPlaybackState(PlaybackState.Playing);
            }
            return;
        }

        startTrack(item, true);
    }

    private void pause() {
        if (playbackState == PlaybackState.Playing) {
            // Only the Playing state pauses the player; Paused and Stopped do nothing.
            mediaPlayer.pause();
            setPlaybackState(PlaybackState.Paused);
        } else if (playbackState == PlaybackState.Preparing) {
            // A track still preparing ends up Paused instead of playing once onPrepared runs.
            playWhenPrepared = false;
        }
    }

    private void stop() {
        // The player is released and the state broadcast before stopSelf; stopSelf ends the
        // started service, but a screen still bound keeps it alive.
        releasePlayer();
        currentItem = null;
        setPlaybackState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * After next or previous: a stopped service only reports the new current track, otherwise
     * the new track plays.
     */
    private void changeTrack() {
        if (playbackState == PlaybackState.Stopped) {
            // TRACK_CHANGED lets screens show the new current track without loading it into a
            // player.
            localBroadcastManager.sendBroadcast(newBroadcast("com.fenmevia.suraharrahmanmp3.broadcast.TRACK_CHANGED"));
        } else {
            startTrack(playlist.getCurrentItem(), true);
        }
    }

    /**
     * Loads the item into a new player and prepares it in the background. An asset is read from
     * the playlist's asset folder; anything else is streamed from its URL.
     */
    private void startTrack(AudioItem item, boolean playNow) {
        // The old player is released first, so there is never more than one.
        releasePlayer();

        currentItem = item;
        nowPlayingText = (item.title != null) ? item.title : "";
        // Every type that is not an asset counts as streaming, FOLDER and a null type included.
        streaming = !item.isAsset();
        playWhenPrepared = playNow;

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);

        // Both broadcasts go out before the source is set, so screens show the new track even when
        // opening it fails just after.
        Intent textIntent = newBroadcast("com.fenmevia.suraharrahmanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.NOW_PLAYING_TEXT", nowPlayingText);
        localBroadcastManager.sendBroadcast(textIntent);
        localBroadcastManager.sendBroadcast(newBroadcast("com.fenmevia.suraharrahmanmp3.broadcast.TRACK_CHANGED"));

        try {
            if (item.isAsset()) {
                // The asset path is the playlist folder plus the item's source, e.g. folder
                // "audio" and source "a.mp3" give "audio/a.mp3"; openFd works only for assets
                // stored uncompressed.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.source);
                try {
                    // The offset and length pick the track out of the packaged asset file;
                    // MediaPlayer lets the caller close the descriptor once setDataSource has
                    // returned.
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                mediaPlayer.setDataSource(item.source);
            }
            // Preparing is reported only once a source is set; a failing source skips it and goes
            // straight to fail.
            setPlaybackState(PlaybackState.Preparing);
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // A failure here stops the service and sends ERROR with the exception's message.
            fail("Unable to play " + nowPlayingText + ": " + e.getMessage());
        }
    }

    /**
     * Stops on a player error and reports it; the STATE_CHANGED goes out first, so the message
     * is not blanked by the screen's stop handling.
     */
    private void fail(String message) {
        stop();
        Intent intent = newBroadcast("com.fenmevia.suraharrahmanmp3.broadcast.ERROR");
        intent.putExtra("com.fenmevia.suraharrahmanmp3.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // prepared is reset even when there was no player, so a released state never counts as
        // prepared.
        prepared = false;
    }

    /**
     * The playlist's state follows the service's.
     */
    private void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // Keeps the playlist's state equal to the service's, which setPlaylist and
        // onPlaylistLoaded also rely on.
        if (playlist != null) {
            playlist.playbackState = state;
        }
        Intent intent = newBroadcast("com.fenmevia.suraharrahmanmp3.broadcast.STATE_CHANGED");
        intent.putExtra("com.fenmevia.suraharrahmanmp3.extra.STATE", state.name());
        localBroadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
