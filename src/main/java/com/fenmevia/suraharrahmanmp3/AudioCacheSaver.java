/*
 * Runs save requests one at a time on an IntentService worker thread: it looks the map up in
 * AudioCacheService by the requested name, writes it with writeCacheMap and broadcasts the result
 * locally. onCreate puts the service in the foreground before any request is handled, with the
 * notification that createNotification also builds for AudioCacheUpdater. writeCacheMap is shared
 * with AudioCacheUpdater, so both write the file the same way.
 */
package com.fenmevia.suraharrahmanmp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map registered in AudioCacheService under the name in
 * ...extra.FILENAME to the app-private file of that name, and answers with
 * ...AudioCacheSaver.broadcast.SAVED, CANCELLED (no map registered under the name) or ERROR,
 * each carrying the FILENAME. Started as a foreground service, so it shows a notification on the
 * cache's channel while it works.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Different from AudioCacheUpdater's id, so the two services' notifications do not replace
     * each other.
     */
    private static final int NOTIFICATION_ID = 0x41435301;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must call startForeground soon after, so
        // it is done once here rather than per request.
        startForeground(NOTIFICATION_ID, createNotification(this));
    }

    /**
     * The notification that the cache's foreground workers show on the cache's channel.
     */
    static Notification createNotification(Context context) {
        // The channel id "audio_cache" must name a channel that already exists for the
        // notification to show on Android 8 and later.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
        String action;
        // A name with no registered map ends in CANCELLED and nothing is written.
        if (cache == null) {
            action = "com.fenmevia.suraharrahmanmp3.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                writeCacheMap(this, filename, cache);
                action = "com.fenmevia.suraharrahmanmp3.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                action = "com.fenmevia.suraharrahmanmp3.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * Writes the map to a temporary file first and then puts it in place, so a reader never finds
     * half a map.
     */
    static void writeCacheMap(Context context, String filename, AudioCacheMap cache)
            throws IOException {
        File file = context.getFileStreamPath(filename);
        // The temporary file is made in the same folder as the target, so renameTo moves it within
        // one file system.
        File tempFile = File.createTempFile("cache", ".tmp", file.getParentFile());
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(tempFile));
            out.writeObject(cache);
            // The stream is closed before the rename so all bytes reach the file, and out is
            // cleared so the finally block does not close it a second time.
            out.close();
            out = null;
            // A failed rename becomes an IOException, so the caller reports ERROR.
            if (!tempFile.renameTo(file)) {
                throw new IOException("Unable to rename " + tempFile + " to " + file);
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // the write has already failed
                }
            }
            // After a successful rename the temporary path no longer exists and this delete does
            // nothing; after a failure it removes the partial file.
            tempFile.delete();
        }
    }
}
