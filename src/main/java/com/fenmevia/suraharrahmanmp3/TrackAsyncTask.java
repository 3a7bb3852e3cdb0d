/*
 * Abstract base for track tasks that only passes its callback on to the TaskBase constructor;
 * subclasses supply the work.
 */
package com.fenmevia.suraharrahmanmp3;

/**
 * A task that reads a track's info; the screens keep the running one to cancel it.
 */
public abstract class TrackAsyncTask<Params, Result> extends TaskBase<Params, Result> {

    protected TrackAsyncTask(TaskCallback callback) {
        super(callback);
    }
}
