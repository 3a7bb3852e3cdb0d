/*
 * Runs file deletion on a background thread and reports one combined result on the main thread.
 */
package com.fenmevia.suraharrahmanmp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread. The listener hears true when every file was
 * deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteListener {
        void onComplete(boolean status);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        // Every path is tried even after a failure, and one failed delete makes the whole result
        // false. With no paths the result is true.
        for (String path : paths) {
            if (!new File(path).delete()) {
                result = false;
            }
        }
        return (result);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null) {
            listener.onComplete(result);
        }
    }
}
