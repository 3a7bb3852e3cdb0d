/*
 * A base screen: onCreate runs the subclass's setContentView hook first, then shows or hides the
 * support action bar and turns on the up arrow only when isParentReachable says so, and pressing
 * that arrow closes the screen. The other methods are defaults for subclasses to override: empty
 * ad and swatch hooks, no parent classes, no reachable parent and a visible toolbar. Two analytics
 * strings are built from the class's simple name and the current title. ThemeHelper tests the
 * app's theme resource name on its own and uses no state of the screen.
 */
package com.fenmevia.suraharrahmanmp3;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the app's screens. onCreate lets the screen set its layout through setContentView()
 * and then sets up the action bar; the other methods are hooks a screen overrides.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Answers questions about the app's theme.
     */
    public static class ThemeHelper {

        /**
         * True when the app's theme name contains the given name, ignoring case; "material" is
         * true for a theme such as "AppTheme.Material". False when the app declares no theme.
         */
        public boolean isTheme(Context context, String name) {
            // The theme id comes from the application's manifest attributes, and 0 means none was
            // set; the check comes before the lookup because getResourceEntryName throws for an id
            // that names no resource.
            int themeId = context.getApplicationInfo().theme;
            if (themeId == 0) {
                return false;
            }
            String themeName = context.getResources().getResourceEntryName(themeId);
            // Both sides are lower-cased with Locale.US, so the match does not change with the
            // device language, as it would for the dotless i of a Turkish locale.
            return themeName.toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set before the action bar is fetched, so the bar configured below is
        // whichever one the layout leaves in place.
        setContentView();

        // The up arrow shows only on screens whose parent can be reached.
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is null for a theme without an action bar, and then neither the up
        // arrow nor hiding applies.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * The screen sets its layout here; called from onCreate.
     */
    protected abstract void setContentView();

    /**
     * Sets the activity title from a string resource; the support action bar shows this text.
     */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Ends the screen's menu set-up; the screen has already inflated its own items. Both screens
     * pass false for the flag, and no items are added here.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        // The menu's items come from the caller and the inflater is not used; returning true tells
        // the framework to show the menu.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * The up arrow goes back to the parent screen by closing this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // Any other item goes to AppCompatActivity, which returns false for items it does not
        // handle.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when ads may be loaded after a delay; nothing to do by default.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the toolbar's swatch colour and the text colour to use on it, -1 for none.
     */
    protected void onToolbarSwatchReady(int swatchRgb, int bodyTextRgb) {
    }

    /**
     * Class names of the screens that lead to this one.
     */
    public String[] getParentClassNamesArray() {
        // An empty array by default, never null.
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        // Uses the runtime class, so each subclass reports under its own simple name without
        // overriding this.
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null" rather than throwing.
        return String.valueOf(getTitle());
    }
}
