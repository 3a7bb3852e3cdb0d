/*
 * Static lookups for artwork: every call gives the id 0 and the app's name string, whatever
 * context or id is passed, so the class is never instantiated.
 */
package com.fenmevia.suraharrahmanmp3;

import android.content.Context;

/**
 * The app's artwork and the name shown with it. The app has one artwork, id 0, named after the
 * app.
 */
public final class ArtworkUtils {

    private ArtworkUtils() {
    }

    public static int getDefaultArtworkId(Context context) {
        return 0;
    }

    /**
     * The name for an artwork id; used in the "Listening to ..." share text when no track is
     * known.
     */
    public static String getName(Context context, int artworkId) {
        return context.getString(R.string.app_name);
    }
}
