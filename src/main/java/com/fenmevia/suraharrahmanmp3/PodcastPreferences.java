/*
 * Static-only helper that always chooses the streaming player; the Context argument is not read.
 */
package com.fenmevia.suraharrahmanmp3;

import android.content.Context;

/**
 * The user's audio player preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The app offers only the streaming player, so this is always STREAM.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
