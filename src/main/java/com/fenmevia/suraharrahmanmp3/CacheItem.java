/*
 * Holds one audio cache entry. The key is immutable, and the display name is taken from the key's
 * last URI path segment. It also holds the file path, whether the download finished, a status and
 * a progress value. Entries are Serializable, and the copy constructor duplicates every field.
 */
package com.fenmevia.suraharrahmanmp3;

import android.net.Uri;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap. filename is the entry's key (the audio's source); path is where
 * its file is or will be in the cache folder; downloaded is set while that file holds the whole
 * download.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    public final String filename;
    public String name;
    public String path = "";
    public boolean downloaded;
    public Status state = Status.NONE;
    public int progress;

    CacheItem(String filename) {
        this.filename = filename;
        // A key with no path segment gets an empty name instead of null.
        String lastSegment = Uri.parse(filename).getLastPathSegment();
        name = (lastSegment != null ? lastSegment : "");
    }

    CacheItem(CacheItem other) {
        filename = other.filename;
        name = other.name;
        path = other.path;
        downloaded = other.downloaded;
        state = other.state;
        progress = other.progress;
    }

    /**
     * A new item with no key, standing for an entry that is not in the cache.
     */
    public static CacheItem empty() {
        return (new CacheItem(""));
    }
}
