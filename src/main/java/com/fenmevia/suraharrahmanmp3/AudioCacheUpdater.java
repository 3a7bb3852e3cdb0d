/*
 * Handles one action on an IntentService worker thread: it finds the named cache, registered in
 * AudioCacheService or else read from its file through AudioCacheLoader.readCacheMap, records the
 * key's path, downloaded flag and DOWNLOADED status, and writes the whole map back with
 * AudioCacheSaver.writeCacheMap. The foreground notification comes from AudioCacheSaver. The
 * result goes out as a local broadcast.
 */
package com.fenmevia.suraharrahmanmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * ...AudioCacheUpdater.action.SET_DOWNLOADED records a finished download (...extra.KEY, its file
 * ...extra.PATH) in the cache named by ...extra.AUDIO_CACHE_FILENAME when that cache is not the
 * current one: in its registered map if AudioCacheService holds one, else in the map read from
 * its file, and then writes the map to its file. Answers with
 * ...AudioCacheUpdater.broadcast.SAVED, CANCELLED (the cache is neither registered nor on file,
 * as after a merge that deleted it) or ERROR, each carrying all of the request's extras.
 * Started as a foreground service, so it shows a notification on the cache's channel while it
 * works.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Different from AudioCacheSaver's id, so both notifications can be shown at once.
     */
    private static final int NOTIFICATION_ID = 0x41435502;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped and no broadcast is sent.
        if (intent == null || !"com.fenmevia.suraharrahmanmp3.AudioCacheUpdater.action.SET_DOWNLOADED"
                .equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.KEY");
        String path = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.PATH");
        String action;
        AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
        try {
            // The file is read only when no map is registered, so the copy held in memory is the
            // one updated whenever it exists.
            if (cache == null && filename != null && filename.length() > 0
                    && getFileStreamPath(filename).exists()) {
                cache = AudioCacheLoader.readCacheMap(this, filename);
            }
            if (cache == null) {
                action = "com.fenmevia.suraharrahmanmp3.AudioCacheUpdater.broadcast.CANCELLED";
            } else {
                // These setters add the key if the map lacks it, which may trim the oldest item
                // and delete its file; setStatus runs last, so a listener on a registered map
                // hears DOWNLOADED with the path and flag already set.
                cache.setPath(key, path);
                cache.setDownloaded(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.writeCacheMap(this, filename, cache);
                action = "com.fenmevia.suraharrahmanmp3.AudioCacheUpdater.broadcast.SAVED";
            }
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            action = "com.fenmevia.suraharrahmanmp3.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers get the cache name, key and path back.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
