/*
 * Base for the app's background tasks. onPostExecute stores the result and then reports
 * PROPERTY_COMPLETE; onCancelled reports PROPERTY_CANCELLED and stores nothing.
 */
package com.fenmevia.suraharrahmanmp3;

import android.os.AsyncTask;

/**
 * An AsyncTask that keeps its result and reports completion and cancellation to a
 * {@link TaskCallback} (either may be null).
 */
public abstract class TaskBase<Params, Result> extends AsyncTask<Params, Void, Result> {

    private final TaskCallback callback;
    /**
     * Null until onPostExecute runs on the main thread, and it stays null for a cancelled task.
     */
    private Result result;

    protected TaskBase(TaskCallback callback) {
        this.callback = callback;
    }

    public Result getResult() {
        return result;
    }

    @Override
    protected void onPostExecute(Result result) {
        this.result = result;
        if (callback != null) {
            // The result is stored before the callback, so the callback can already read it
            // through getResult.
            callback.propertyChanged(this, TaskCallback.PROPERTY_COMPLETE);
        }
    }

    @Override
    protected void onCancelled(Result result) {
        if (callback != null) {
            callback.propertyChanged(this, TaskCallback.PROPERTY_CANCELLED);
        }
    }
}
