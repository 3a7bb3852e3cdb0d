/*
 * Single-method interface, so a lambda can serve as the listener.
 */
package com.fenmevia.suraharrahmanmp3;

/**
 * Receives, on the main thread, what a {@link LocalTrackInfoTask} read (null when reading failed).
 */
public interface MetadataCallback {

    void onMetadata(TrackMetadata meta);
}
