/*
 * Receivers tell the two events apart by comparing propertyName with these constants; task is the
 * TaskBase that reported.
 */
package com.fenmevia.suraharrahmanmp3;

/**
 * Told on the main thread when a {@link TaskBase} completes or is cancelled.
 */
public interface TaskCallback {

    String PROPERTY_COMPLETE = "complete";
    String PROPERTY_CANCELLED = "cancelled";

    void propertyChanged(TaskBase task, String propertyName);
}
