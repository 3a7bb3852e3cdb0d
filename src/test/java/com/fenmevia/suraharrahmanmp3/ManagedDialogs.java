/*
 * Runs Android's own managed dialog code on Activity in place of Robolectric's dialog map: each
 * overridden method forwards through a reflector interface whose methods call the real Activity
 * implementation.
 */
package com.fenmevia.suraharrahmanmp3;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity keeps its own dialog map: showDialog calls onPrepareDialog only
 * when it creates the dialog, removeDialog does not dismiss it, and nothing is saved or
 * restored on recreation. The screens rely on Android's managed dialogs, so run the real ones.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    /**
     * Forwards with a null Bundle, so both forms of showDialog follow the same real path.
     */
    @Implementation
    protected void showDialog(int id) {
        reflector(Real.class, realActivity).showDialog(id, null);
    }

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Real.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(Real.class, realActivity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Real.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Real {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
