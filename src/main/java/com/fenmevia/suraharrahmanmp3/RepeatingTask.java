/*
 * Posts a single tick runnable to a main-looper Handler. Each tick runs the target and then
 * schedules itself again, so the chain continues until stop removes the pending tick.
 */
package com.fenmevia.suraharrahmanmp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second from start() until stop(). The screens
 * use it to blink the current time while paused.
 */
public class RepeatingTask {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            runnable.run();
            // The reschedule happens after the run, so the half second is measured from the end of
            // each run, not the start.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public RepeatingTask(Runnable runnable) {
        this.runnable = runnable;
    }

    /**
     * Runs the runnable now and then every interval. Starting a running task restarts it, so it
     * never runs twice per interval.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
