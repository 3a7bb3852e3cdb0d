/*
 * Immutable set of the figures read from a status page, filled in order by
 * RemoteTrackInfoTask.parse.
 */
package com.fenmevia.suraharrahmanmp3;

/**
 * The figures of a Shoutcast status page (7.html). {@link #empty()} is one shared instance that
 * callers compare by reference to mean "no figures".
 */
public class ShoutcastMetadata {

    /**
     * A parsed page can also hold all zeros and an empty title, so only a reference comparison
     * with this instance marks a missing result.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    /**
     * Never null when built by parse, which passes a trimmed string, or as EMPTY. The constructor
     * itself does not check for null.
     */
    private final String songTitle;

    public ShoutcastMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
