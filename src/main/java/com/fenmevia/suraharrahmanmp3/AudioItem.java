/*
 * A plain value holding one track's source, text fields and TrackType, with type tests that decide
 * how it is played and whether it may be cached. Tracks are matched by type and source only, so
 * two items with different titles still count as the same track. The shared NONE item matches
 * nothing, not even itself. writeToParcel and CREATOR must write and read the same seven strings
 * in the same order.
 */
package com.fenmevia.suraharrahmanmp3;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Parcelable, as it goes into intents and saved state.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track named in the *_track_types arrays. */
    public enum TrackType {
        ASSET, URL, STREAM, FOLDER;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** "asset", "url", "stream" or "folder". */
        static TrackType fromName(String name) {
            // Example: " Stream " is trimmed and upper-cased to STREAM; an unknown name throws
            // IllegalArgumentException from valueOf, and a null name throws NullPointerException.
            return valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    /** Asset file name (relative to the playlist folder) or URL. */
    public String source;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    private static final AudioItem NONE = new AudioItem(null, null, null, null);

    public AudioItem(String source, String title, String description, TrackType type) {
        this.source = source;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    AudioItem(AudioItem other) {
        // Copies all seven fields into a new object.
        this(other.source, other.title, other.description, other.type);
        artist = other.artist;
        album = other.album;
        year = other.year;
    }

    /** One shared item that matches no real one. */
    public static AudioItem none() {
        return NONE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isRemote() {
        return type == TrackType.URL || type == TrackType.STREAM;
    }

    public boolean isCacheable() {
        return type == TrackType.URL;
    }

    /** Same type and same source. */
    public boolean isSameAs(AudioItem other) {
        // The NONE checks make none() unequal to every item, itself included; TextUtils.equals
        // counts two null sources as equal.
        return other != null && this != NONE && other != NONE
                && type == other.type && TextUtils.equals(source, other.source);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // Two nulls count as the same, one null as different.
            return a == b;
        }
        return a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(source);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The type is written by its constant name, null kept as null, and read back with valueOf,
        // so renaming a constant makes parcels written earlier unreadable.
        dest.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the first three reads fill source, title
            // and description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = type == null ? null : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
