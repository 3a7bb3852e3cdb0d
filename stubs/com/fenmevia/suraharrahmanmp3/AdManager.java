/*
 * Both ad calls have empty bodies, so no ad is loaded.
 */
package com.fenmevia.suraharrahmanmp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the outside ad service: it shows no ad. The screens call it where the real service
 * would fill their content ad layout; here both calls do nothing.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Would load a content ad into the layout; leaves the layout untouched.
     */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /**
     * Would forget the loaded ad so the next load fetches a new one; there is nothing to forget.
     */
    public static void reset() {
    }
}
