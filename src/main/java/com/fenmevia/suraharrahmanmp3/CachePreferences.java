/*
 * Answers the caching setting for code that has no Context. DeviceStatus reuses its context
 * lookup.
 */
package com.fenmevia.suraharrahmanmp3;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's audio cache setting, kept in the app's default shared preferences under
 * "audio_caching_enabled" (true when never set). Its callers hold no context, so the
 * application's context is found through the process's ActivityThread.
 */
public class CachePreferences {

    private static final String KEY_CACHING_ENABLED = "audio_caching_enabled";

    public static boolean isCachingEnabled() {
        Context context = getApplicationContext();
        // When no application can be found, the answer is true, the same as for a setting that was
        // never saved.
        if (context == null) {
            return (true);
        }
        return (PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_CACHING_ENABLED, true));
    }

    /**
     * The running application, or null when it cannot be found.
     */
    static Context getApplicationContext() {
        // Any failure of the reflective lookup, including a missing class or method, ends in null
        // rather than an exception.
        try {
            return ((Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null));
        } catch (Exception e) {
            return (null);
        }
    }
}
