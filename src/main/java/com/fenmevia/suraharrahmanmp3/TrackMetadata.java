/*
 * Immutable holder of three strings, each set once in the constructor; the fields are public and
 * final, so readers access them directly.
 */
package com.fenmevia.suraharrahmanmp3;

/**
 * Artist, album and year read from an audio file (each null when the file does not hold it).
 */
public class TrackMetadata {

    public final String artist;
    public final String album;
    public final String year;

    public TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
