/*
 * Holds only the listener type through which a cache map reports, per file name, each change of an
 * item's status.
 */
package com.fenmevia.suraharrahmanmp3;

/**
 * What an audio cache offers its clients. AudioCacheService implements it; a StatusListener
 * hears of every status change of an item in the selected cache.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.Status status);
    }
}
