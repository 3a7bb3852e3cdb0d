/*
 * Keeps one cache's CacheItems in a LinkedHashMap in insertion order, so iteration starts at the
 * oldest entry. Every setter that may add a key goes through obtainItem, which adds a fresh
 * CacheItem and then trims the map; trimming hands each evicted file to a FileDeleteTask whose
 * result is forwarded to deleteCallback. Status changes reach cacheListener after the lock is
 * released, so listener code never runs while the map is locked. merge takes the other map's lock
 * and then this one's in turn, and writeObject holds the lock while the fields are written.
 */
package com.fenmevia.suraharrahmanmp3;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of one audio cache, keyed by their source, oldest first. Past the capacity the oldest
 * item is dropped and its file deleted; the DeleteCallback hears how that delete went. The map is
 * saved and loaded whole with Java serialization (AudioCacheSaver, AudioCacheLoader); the two
 * hooks are not saved. Its methods may run on the services' worker threads, so they lock the map.
 */
public class AudioCacheMap implements Serializable {

    /**
     * Kept fixed, so maps already saved to files stay readable while the serialized fields keep
     * their form.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Stands for no cache; never used as a current cache.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteCallback {
        void onDeleted(String key, String toPath, boolean result);
    }

    /**
     * Both hooks are transient, so a map read back from a file has no listener or callback until
     * they are set again.
     */
    transient AudioCacheApi.StatusListener cacheListener;
    transient DeleteCallback deleteCallback;

    /**
     * The largest number of items kept; with 0, as in EMPTY, any item added is dropped again at
     * once.
     */
    private final int capacity;
    /**
     * Insertion order: putting an existing key keeps its old place, so updating an item or merging
     * it in does not make it count as newer.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean hasItem(String key) {
        return (items.containsKey(key));
    }

    /**
     * The item itself, or CacheItem.empty() for a key not in the map.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item lets callers read fields without a null check.
        return (item != null ? item : CacheItem.empty());
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null ? item.state : CacheItem.Status.NONE);
    }

    public synchronized String getName(String key) {
        CacheItem item = items.get(key);
        // Missing keys give "" rather than null, matching the empty-path tests in merge and
        // trimToCapacity.
        return (item != null ? item.name : "");
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return (item != null ? item.path : "");
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null && item.downloaded);
    }

    /**
     * Adds the item if it is new. The listener is called only when the status changes.
     */
    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            // obtainItem may add the key, so the first status for a new key is compared with
            // whatever state a new CacheItem starts with.
            CacheItem item = obtainItem(key);
            changed = (item.state != status);
            item.state = status;
        }
        // The field is read once into a local, so a listener cleared by another thread between the
        // test and the call cannot cause a null call.
        AudioCacheApi.StatusListener listener = cacheListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Sets the progress of an item already in the map; other keys are ignored.
     */
    public synchronized void setProgress(String key, int percent) {
        CacheItem item = items.get(key);
        // Unlike the other setters this does not create the item, so progress for a key not yet in
        // the map is dropped.
        if (item != null) {
            item.progress = percent;
        }
    }

    public void setProgressAndStatus(String key, int percent, CacheItem.Status status) {
        // Progress is stored under the lock first and setStatus then takes the lock again and
        // notifies, so a listener that reads the item sees the new progress.
        synchronized (this) {
            obtainItem(key).progress = percent;
        }
        setStatus(key, status);
    }

    public synchronized void setDownloaded(String key, boolean value) {
        obtainItem(key).downloaded = value;
    }

    public synchronized void setPath(String key, String path) {
        obtainItem(key).path = path;
    }

    /**
     * The cache folder: "audio_cache" in the app's external files folder, or "" while external
     * storage is not available.
     */
    public String getDirectory() {
        // The context comes from CachePreferences; without one, or when getExternalFilesDir
        // returns null, the folder is "".
        Context context = CachePreferences.getApplicationContext();
        File dir = (context != null ? context.getExternalFilesDir("audio_cache") : null);
        return (dir != null ? dir.getAbsolutePath() : "");
    }

    /**
     * A path in the cache folder for the source: the hash of the whole source, so that equal file
     * names from different places do not meet, then its last path segment.
     */
    public String createPath(String from) {
        // Example: for a source ending in "my song (1).mp3" the name becomes "my_song__1_.mp3",
        // and the result is the folder, a separator, the hex of the source's hashCode, an
        // underscore and that name; a negative hash is written as eight hex digits in two's
        // complement.
        String name = Uri.parse(from).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore.
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return (getDirectory() + File.separator + Integer.toHexString(from.hashCode()) + "_" + name);
    }

    /**
     * Copies the other map's items into this one; they are the newer, so they replace this map's
     * items with the same key, except that a downloaded file known only here is kept.
     */
    public void merge(AudioCacheMap other) {
        List<CacheItem> otherItems;
        synchronized (other) {
            // The other map's items are copied out under its own lock, which is let go before this
            // map's lock is taken, so the two locks are never held together.
            otherItems = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem otherItem : otherItems) {
                // Each item is copied, so the two maps never hold the same CacheItem object.
                CacheItem item = new CacheItem(otherItem);
                CacheItem oldItem = items.get(item.filename);
                // Example: this map has the key downloaded at a path, and the other map has it
                // with downloaded false and an empty path; the copy takes over true and the old
                // path, so the file on disk stays tracked.
                if (oldItem != null && oldItem.downloaded && !item.downloaded
                        && item.path.length() == 0) {
                    item.downloaded = true;
                    item.path = oldItem.path;
                }
                items.put(item.filename, item);
            }
            // Trimmed once after all items are in, so a merge larger than the capacity drops the
            // earliest-inserted keys first.
            trimToCapacity();
        }
    }

    private CacheItem obtainItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
            // The new key is last in order, so older items go first; only a capacity of 0 removes
            // the new item itself, and it is still returned to the caller.
            trimToCapacity();
        }
        return (item);
    }

    /**
     * Drops the oldest items until the map is within its capacity, deleting their files.
     */
    private void trimToCapacity() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Both the size and hasNext are tested, so the loop ends once the map is empty whatever
        // the capacity.
        while (items.size() > capacity && iterator.hasNext()) {
            final CacheItem oldest = iterator.next().getValue();
            iterator.remove();
            // Only items whose path names an existing file get a delete task; others are dropped
            // with no callback.
            if (oldest.path.length() > 0 && new File(oldest.path).exists()) {
                FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                    @Override
                    public void onComplete(boolean status) {
                        // The callback is read when the delete finishes, not when it was queued,
                        // so a callback set or cleared in the meantime is the one used.
                        DeleteCallback callback = deleteCallback;
                        if (callback != null) {
                            callback.onDeleted(oldest.filename, oldest.path, status);
                        }
                    }
                });
                fileDeleteTask.execute(oldest.path);
            }
        }
    }

    /**
     * Holding the map's lock keeps other threads from changing items while defaultWriteObject
     * walks them.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}
