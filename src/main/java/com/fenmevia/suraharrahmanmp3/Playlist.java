/*
 * Keeps a screen's tracks in list order and walks them in a play order, which is either that order
 * or a shuffled permutation of indexes, so shuffling never reorders the items. PlaylistExpander
 * builds playlists from resource arrays and expands folder entries into asset tracks on a worker
 * thread. PlaylistStore saves and loads playlists as JSON. Both publish what they build under
 * SYNC_LOCK, and sync() takes the same lock on the reading thread. Other threads follow and stop
 * their work through volatile flags.
 */
package com.fenmevia.suraharrahmanmp3;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current index, the play modes and the state the player
 * last reported. The name is also the playlist's folder under the app's assets.
 */
public class Playlist {

    public enum PlaylistRepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Decides whether next() may wrap around at the end of the play order.
     */
    public enum PlaylistAdvanceType { MANUAL, AUTOMATIC }

    /** The tracks come from the screen's resource arrays. */
    public enum PlaylistLoadMode { AUTOMATIC }

    /** Lock behind sync(): playlists built or loaded on a manager's thread are published through it. */
    private static final Object SYNC_LOCK = new Object();

    public String id;
    public String name;
    /** The assets' folder of the tracks: the name. */
    public String folder;
    public String title;
    public String description;
    public String subtitle;
    public String artwork;
    /**
     * Read by next(): only ALL_TRACKS lets an automatic advance wrap past the end.
     */
    public PlaylistRepeatMode repeatMode = PlaylistRepeatMode.OFF;
    public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
    /**
     * Not used for navigation here; it is saved and restored with the playlist.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * An index into items, not a play position. -1 means no track, and load resets out-of-range
     * values to -1.
     */
    private int currentIndex = -1;
    /** The play order in SHUFFLE mode, as indexes of the items; null until one is made. */
    private List<Integer> shuffleOrder;

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
        this.folder = name;
    }

    /** A copy with copies of the items. */
    Playlist(Playlist other) {
        // Neither folder nor shuffleOrder is carried over. folder is reset from the name, and a
        // shuffled copy makes a fresh order on first use.
        this(other.id, other.name);
        title = other.title;
        description = other.description;
        subtitle = other.subtitle;
        artwork = other.artwork;
        repeatMode = other.repeatMode;
        shuffleMode = other.shuffleMode;
        playbackState = other.playbackState;
        for (AudioItem item : other.items) {
            // Each item is a new AudioItem made from the original, and the list is new, so
            // hasSameTracks between copy and original is false.
            items.add(new AudioItem(item));
        }
        currentIndex = other.currentIndex;
    }

    /**
     * Called before playlists are compared on the main thread. Playlists built or loaded on a
     * manager's worker thread are handed over after the same lock was taken there, so the reader
     * sees all their writes.
     */
    public static void sync() {
        synchronized (SYNC_LOCK) {
            // Taking and releasing the lock is the barrier.
        }
    }

    /** True when one of the track types is "folder". */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Only pairs present in both arrays are checked. Extra entries in the longer array are
        // ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.FOLDER) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The key of the item, as the cache knows it: its source. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.source : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check makes a call with -1 return false even when no track is current.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String source) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null source finds the first item
            // that has none.
            if (TextUtils.equals(items.get(i).source, source)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in the play order: the list order, or in SHUFFLE mode the
     * shuffled order. MANUAL wraps around; AUTOMATIC wraps past the order's last track only
     * under ALL_TRACKS. Returns false when it did not move to a track.
     */
    public boolean next(PlaylistAdvanceType advanceType) {
        if (items.isEmpty()) {
            return false;
        }
        // Works in play positions. With no current track playPosition gives -1, so the first
        // position of the order is chosen.
        int position = playPosition(currentIndex) + 1;
        // Example with 3 tracks, sequential, current 2: position 3 is past the end. MANUAL moves
        // to 0. AUTOMATIC moves to 0 only under ALL_TRACKS; otherwise it returns false and leaves
        // the index at 2.
        if (position >= items.size()) {
            if (advanceType == PlaylistAdvanceType.AUTOMATIC && repeatMode != PlaylistRepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** Moves to the previous track in the play order, wrapping from the first to the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = playPosition(currentIndex);
        // Example with 3 tracks at play position 0, or with none (-1): the last position, 2, is
        // chosen.
        currentIndex = trackAt(position > 0 ? position - 1 : items.size() - 1);
        return true;
    }

    /**
     * Makes a new random play order, each track once; the items keep their list order. The
     * current track stays current and starts the order.
     */
    public void shuffle() {
        // Holds every index from 0 to size-1 once, so trackAt can take any position below size().
        shuffleOrder = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
        if (isValidIndex(currentIndex)) {
            // Example: order [2,0,1] with current 0 becomes [0,2,1]. With no current track the
            // order stays fully random.
            Collections.swap(shuffleOrder, 0, shuffleOrder.indexOf(currentIndex));
        }
    }

    /** Where a track stands in the play order; -1 for no track. */
    private int playPosition(int index) {
        return shuffleMode == PlaylistShuffleMode.SHUFFLE ? shuffleOrder().indexOf(index) : index;
    }

    /** The track at a position of the play order. */
    private int trackAt(int position) {
        return shuffleMode == PlaylistShuffleMode.SHUFFLE ? shuffleOrder().get(position) : position;
    }

    /** The shuffled order, made at first use when the list was built or loaded in SHUFFLE mode. */
    private List<Integer> shuffleOrder() {
        // Creating the order on first use means a playlist switched to SHUFFLE, or loaded in it,
        // needs no explicit shuffle() call; the current track then starts the order.
        if (shuffleOrder == null) {
            shuffle();
        }
        return shuffleOrder;
    }

    /** The same playlist: the same id. */
    public boolean matches(Playlist other) {
        // Identity only: two playlists with the same id match even when their tracks differ.
        // isEqualTo compares the tracks.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same tracks in the same order. */
    public boolean isEqualTo(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Whether both hold the very same track list, as one shared playlist does. */
    public boolean hasSameTracks(Playlist other) {
        // Each Playlist owns its own list, so this is true only when other is this very object.
        return other != null && other.items == items;
    }

    /**
     * Builds a playlist from a screen's resource arrays. PlaylistExpander(Context) builds the
     * unexpanded list on the UI thread, where folder entries stay FOLDER items;
     * PlaylistExpander(id, name) expands the arrays on a manager's worker thread, each folder
     * entry becoming one asset track per file in that asset folder.
     */
    public static class PlaylistExpander {

        public String name;
        public PlaylistLoadMode loadMode;
        public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
        public PlaylistRepeatMode repeatMode = PlaylistRepeatMode.OFF;
        /** Becomes the built playlist's id. */
        public String ownerClassName;
        public String title;
        public String description;
        public String subtitle;
        public String artwork;

        /** The app's assets, taken from the Context of the last unexpanded build. */
        private static AssetManager assets;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * These flags are set and read across the UI and worker threads without locking.
         */
        private volatile boolean cancelled;
        private volatile boolean processing;
        private volatile boolean resultsReady;
        private Playlist expandedPlaylist;

        public PlaylistExpander(Context context) {
            // Stored statically so the worker-thread expanders, which get no Context, can list
            // folders. One Context-built expander must therefore exist before any folder is
            // expanded.
            assets = context.getAssets();
        }

        public PlaylistExpander(String id, String name) {
            this.ownerClassName = id;
            this.name = name;
        }

        /** Adds one item per entry of the arrays, as they are. */
        public PlaylistExpander loadTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromName(types[i])));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(ownerClassName, name);
            playlist.title = title;
            playlist.description = description;
            playlist.subtitle = subtitle;
            playlist.artwork = artwork;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // build can be called repeatedly. Each call gives a new playlist holding the same
            // AudioItem objects, with no current track.
            playlist.items.addAll(items);
            return playlist;
        }

        /**
         * Expands the arrays; stops between entries once cancelExpanding is called, and then
         * leaves no result.
         */
        public PlaylistExpander startExpanding(String[] files, String[] titles, String[] descriptions, String[] types) {
            processing = true;
            try {
                // The cancel flag is checked before each entry, so an entry that is already being
                // listed finishes first.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
                    if (type == AudioItem.TrackType.FOLDER) {
                        // Folder paths are relative to the assets root: the playlist name, then
                        // the entry. Listed names are sorted in String order, so uppercase names
                        // come before lowercase ones.
                        String[] names = listAssets(name + "/" + files[i]);
                        Arrays.sort(names);
                        for (String fileName : names) {
                            int dot = fileName.lastIndexOf('.');
                            // Example: "01 Intro.mp3" gives the title "01 Intro". A name with no
                            // dot, or only a leading dot as in ".nomedia", keeps its full text.
                            String trackTitle = dot > 0 ? fileName.substring(0, dot) : fileName;
                            // The source is entry/file, relative to the playlist folder, and every
                            // track reuses the folder entry's description.
                            items.add(new AudioItem(files[i] + "/" + fileName, trackTitle, descriptions[i], AudioItem.TrackType.ASSET));
                        }
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                if (!cancelled) {
                    // Building under SYNC_LOCK pairs with sync() and getPlaylistClone on the
                    // reading thread, so the published playlist's fields are visible there.
                    synchronized (SYNC_LOCK) {
                        expandedPlaylist = build();
                    }
                    // Set after the playlist is stored, so a reader that sees true through this
                    // volatile flag also sees expandedPlaylist.
                    resultsReady = true;
                }
            } finally {
                // Cleared in finally so that a thrown exception, such as one from mismatched array
                // lengths, does not leave the expander looking busy.
                processing = false;
            }
            return this;
        }

        /** The expanded playlist, or null when the expansion was cancelled. */
        public Playlist getExpandedPlaylist() {
            // Taking the result clears resultsReady, so a given result is reported once. The
            // playlist itself stays and can be taken again.
            resultsReady = false;
            return cancelled ? null : expandedPlaylist;
        }

        public void cancelExpanding() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isProcessingBufferList() {
            return processing;
        }

        /** Whether an expanded playlist waits to be taken by getExpandedPlaylist. */
        public boolean isResultsReady() {
            return resultsReady;
        }

        /**
         * The managers create this expander without a Context, so a folder is listed with the
         * assets of the screen that built the unexpanded playlist.
         */
        private static String[] listAssets(String path) {
            try {
                String[] names = assets.list(path);
                // A missing folder or a failed listing yields no tracks instead of failing the
                // expansion.
                return names != null ? names : new String[0];
            } catch (IOException e) {
                e.printStackTrace();
                return new String[0];
            }
        }
    }

    /**
     * Writes a playlist as JSON to app-private storage, with its save time, and reads it back.
     */
    public static class PlaylistStore {

        public enum LoaderCancelMode {
            NONE,
            /** Drop what was read. */
            CANCELLED,
            /** Keep the items read so far. */
            PRESERVE_PARTIAL
        }

        public long milliSecondsSinceEpochWhenSaved;
        /**
         * Polled by load before each item and by save before writing, so another thread can stop
         * either one.
         */
        public volatile LoaderCancelMode loaderCancelMode = LoaderCancelMode.NONE;

        private Playlist playlist;
        private volatile boolean loading;
        private volatile boolean saving;
        /**
         * Set when a cancel mode stopped a load or save. Nothing here clears it, so it stays true
         * for later calls.
         */
        private volatile boolean aborted;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return loaderCancelMode == LoaderCancelMode.CANCELLED;
        }

        /** Whether the last load or save stopped before its end. */
        public boolean isAborted() {
            return aborted;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }

        /**
         * Throws FileNotFoundException when there is no such file, IOException when its content
         * is not a playlist.
         */
        public void load(Context context, String filename) throws IOException {
            loading = true;
            try {
                // Malformed JSON, a missing required key or an unknown enum name each end in an
                // IOException wrapping the cause.
                JSONObject json = new JSONObject(readText(context, filename));
                milliSecondsSinceEpochWhenSaved = json.getLong("saved");
                // save omits null fields, because put with null removes the key, and optString
                // with a null default turns an absent key back into null.
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null));
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.subtitle = json.optString("subtitle", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.repeatMode = PlaylistRepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = PlaylistShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    // Read once per item into a local, so both checks see the same mode even if
                    // another thread changes it meanwhile.
                    LoaderCancelMode cancelMode = loaderCancelMode;
                    if (cancelMode != LoaderCancelMode.NONE) {
                        aborted = true;
                        if (cancelMode == LoaderCancelMode.CANCELLED) {
                            // CANCELLED returns before playlist is assigned, so getPlaylistClone
                            // keeps returning what was loaded before, or null.
                            return;
                        }
                        // PRESERVE_PARTIAL keeps the items read so far and still reads
                        // currentIndex, which is reset to -1 if it points past them.
                        break;
                    }
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("source", null), o.optString("title", null),
                            o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    loaded.items.add(item);
                }
                int index = json.getInt("currentIndex");
                // Example: a saved index 5 with only 3 items read becomes -1.
                loaded.currentIndex = loaded.isValidIndex(index) ? index : -1;
                // Assigned only after the whole read succeeds, so a failed load leaves the earlier
                // playlist in place.
                playlist = loaded;
            } catch (JSONException e) {
                throw new IOException(e);
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            } finally {
                loading = false;
            }
        }

        /** Writes the playlist with the current time; nothing is written once cancelled. */
        public void save(Context context, String filename) throws IOException {
            saving = true;
            try {
                JSONObject json = new JSONObject();
                json.put("saved", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("subtitle", playlist.subtitle);
                json.put("artwork", playlist.artwork);
                json.put("currentIndex", playlist.currentIndex);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("playbackState", playlist.playbackState.name());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("source", item.source);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("type", item.type.name());
                    array.put(o);
                }
                json.put("items", array);
                // Checked after the JSON is built and before the file is opened, so a cancelled
                // save leaves any earlier file untouched.
                if (loaderCancelMode != LoaderCancelMode.NONE) {
                    aborted = true;
                    return;
                }
                // MODE_PRIVATE replaces the whole file. readText reads it back as UTF-8 through
                // openFileInput under the same name.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }

        /** A copy of the loaded playlist, handed over through the sync() lock; null if none was read. */
        public Playlist getPlaylistClone(Context context) {
            if (playlist == null) {
                return null;
            }
            synchronized (SYNC_LOCK) {
                // The copy is made under SYNC_LOCK, the lock sync() takes, so the caller gets its
                // own playlist to change.
                return new Playlist(playlist);
            }
        }

        private static String readText(Context context, String filename) throws IOException {
            FileInputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }
    }
}
