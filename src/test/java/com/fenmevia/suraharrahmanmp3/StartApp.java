/*
 * Launches one playlist screen under Robolectric and prints what it shows. The class name comes
 * from the screen system property (Audio122647 by default). The test waits through the AppHost
 * until the playlist adapter has rows, then lays the list out at a fixed size so that rows become
 * child views. It then prints the title, the now-playing texts, the state of each control and
 * every laid-out row.
 */
package com.fenmevia.suraharrahmanmp3;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts one screen in its host (Robolectric), with the services joined as Android joins them,
 * and prints what it shows. Not a test: run it with
 * mvn -q test -Dtest=StartApp [-Dscreen=Audio122792]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * This is a JUnit test only so that Robolectric hosts it; it asserts nothing.
     */
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        String name = System.getProperty("screen", "Audio122647");
        // The property must be a simple class name in this package, and asSubclass throws
        // ClassCastException if that class is not an Activity.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(type).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Right after setup the adapter may still be unset or empty, so this waits for at least
        // one row.
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // Without measure and layout the RecyclerView has no child views, and the row loop below
        // would print nothing.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        host.pump();

        System.out.println("Screen: " + name + " \"" + screen.getTitle() + "\"");
        System.out.println("Now playing: " + text(screen, R.id.track_title)
                + "  [" + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total) + "]");
        System.out.println("Controls: play " + state(screen, R.id.play) + ", pause " + state(screen, R.id.pause)
                + ", seek bar " + state(screen, R.id.seekbar));
        int rows = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        System.out.println("Playlist (" + rows + " tracks):");
        // getChildCount counts only the rows that fit in the 4000 px layout, so it can be fewer
        // than the adapter count printed above.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + (i + 1) + ". " + ((TextView) row.findViewById(R.id.title)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.description)).getText());
        }
    }

    private static String text(Activity screen, int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    private static String state(Activity screen, int id) {
        View view = screen.findViewById(id);
        // Visibility is checked before the enabled state, so a hidden view reads "hidden" even
        // when it is disabled.
        return view.getVisibility() != View.VISIBLE ? "hidden" : view.isEnabled() ? "shown" : "disabled";
    }
}
