/*
 * Resolves theme attributes to resource ids and colours through one-entry TypedArray lookups. A
 * style id read with getResourceId can be layered over the context's theme by obtainTheme, and the
 * resulting theme is read with getTextColor or getSecondaryColor. Every colour read goes through
 * the private getColor, which takes a fallback and recycles its array before returning.
 */
package com.fenmevia.suraharrahmanmp3;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Reads values from themes: the screens colour their player controls from the toolbar theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id a theme attribute of the context's theme points to, such as the style named
     * by R.attr.toolbar_theme; 0 when the attribute is not set.
     */
    public static int getResourceId(Context context, int attr) {
        // The attribute array has a single entry, so index 0 of the TypedArray is always that
        // attribute.
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {attr});
        int resId = a.getResourceId(0, 0);
        // The value is copied out before recycle, because a recycled TypedArray returns to a
        // shared pool and must not be read again.
        a.recycle();
        return resId;
    }

    /**
     * The context's theme with the style applied on top, as a ContextThemeWrapper would build it.
     */
    public static Resources.Theme obtainTheme(Context context, int styleId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying the context's theme first means applyStyle (force = true) overrides only the
        // attributes the style sets; without setTo the new theme would hold the style's attributes
        // alone.
        theme.setTo(context.getTheme());
        theme.applyStyle(styleId, true);
        return theme;
    }

    /**
     * The theme's primary text colour (android:textColorPrimary; the default colour of a colour
     * state list).
     */
    public static int getTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The theme's secondary text colour (android:textColorSecondary), or defaultColor when the
     * theme has none.
     */
    public static int getSecondaryColor(Resources.Theme theme, int defaultColor) {
        return getColor(theme, android.R.attr.textColorSecondary, defaultColor);
    }

    /**
     * The colour a theme attribute of the context's theme resolves to, such as R.attr.colorPrimary;
     * 0 when the attribute is not set.
     */
    public static int getColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        // When the attribute points to a colour state list, getColor yields that list's default
        // colour.
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }
}
