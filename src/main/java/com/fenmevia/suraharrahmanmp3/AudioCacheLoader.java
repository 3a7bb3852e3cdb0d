/*
 * Runs each load request on an IntentService worker thread, one at a time. It checks the named
 * private file, deserializes it through readCacheMap, hands the map to AudioCacheService and then
 * sends one local broadcast with the outcome. readCacheMap is package-visible, so
 * AudioCacheUpdater reads files the same way.
 */
package com.fenmevia.suraharrahmanmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache map saved in the app-private file named by ...extra.FILENAME and registers it
 * in AudioCacheService under that name. Answers with ...AudioCacheLoader.broadcast.LOADED,
 * FILE_NOT_FOUND or ERROR, each carrying the FILENAME and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.FILENAME");
        String action;
        // A null or empty name, or a file that is not there, is reported as not found, and no read
        // is attempted.
        if (filename == null || filename.length() == 0 || !getFileStreamPath(filename).exists()) {
            action = "com.fenmevia.suraharrahmanmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCacheMap(filename, readCacheMap(this, filename));
                action = "com.fenmevia.suraharrahmanmp3.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                action = "com.fenmevia.suraharrahmanmp3.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.FILENAME", filename);
        // The flag is echoed back unchanged (false when the request lacked it), so the receiver
        // knows what to do with the loaded map without keeping its own record of the request.
        resultIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.fenmevia.suraharrahmanmp3.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    static AudioCacheMap readCacheMap(Context context, String filename)
            throws IOException, ClassNotFoundException {
        File file = context.getFileStreamPath(filename);
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try {
            // The cast throws ClassCastException when the file holds another type, which
            // onHandleIntent catches; the stream is closed either way.
            return ((AudioCacheMap) in.readObject());
        } finally {
            in.close();
        }
    }
}
