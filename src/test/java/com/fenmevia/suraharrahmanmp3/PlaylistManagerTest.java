/*
 * Tests the two per-screen playlist managers by sending them LOAD, SAVE, EXPAND and CANCEL intents
 * and comparing the broadcasts they send and the status each stores. Every test loops over both
 * screen names, and each manager's class, actions and broadcasts are named from the screen name,
 * so one set of intent builders serves both. run starts one command and waits for a given number
 * of broadcasts, and describe flattens each broadcast to an ACTION|STATUS|FILENAME|PLAYLIST_ID
 * line. coarse and expanded build the bare playlist and the expanded one from the screen's
 * resource arrays.
 */
package com.fenmevia.suraharrahmanmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** Both playlist managers driven by their intents: stored statuses and sent broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PKG = "com.fenmevia.suraharrahmanmp3.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    private static final String[] SCREENS = {"Audio122647", "Audio122792"};
    /**
     * Source and type of every item expected after expanding each screen's playlist, in playlist
     * order, written as sources() writes them.
     */
    private static final List<String> EXPANDED_647 = Arrays.asList("verses_01_13.wav:ASSET",
            "verses_14_36.wav:ASSET", "http://127.0.0.1/audio/verses_37_78.mp3:URL", "http://127.0.0.1:8000:STREAM");
    private static final List<String> EXPANDED_792 = Arrays.asList("full_recitation.wav:ASSET",
            "more_recitations/recitation_a.wav:ASSET", "more_recitations/recitation_b.wav:ASSET");

    private AppHost host;
    private Application app;
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        host = new AppHost();
        app = host.app;
        // Both managers keep the current playlist in static state, so it is cleared before each
        // test; the expand test depends on having none at first.
        Audio122647_PlaylistManager.setSharedPlaylist(null);
        Audio122792_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // Broadcasts that carry CATEGORY_DEFAULT match only if the filter lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String screen : SCREENS) {
            // Registers every broadcast kind of both screens, named PKG + screen +
            // ".PlaylistManager.broadcast." + kind.
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(PKG + screen + ".PlaylistManager.broadcast." + b);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * A playlist saved 60 s ago loads with a 120 s limit (FRESH), is refused with a 1 s limit
     * (STALE), a missing file gives NOT_FOUND and an empty name gives ERROR_LOADING.
     */
    @Test
    public void loadReportsFreshStaleNotFoundAndEmptyName() throws Exception {
        for (String s : SCREENS) {
            Playlist p = expanded(s);
            new Playlist.PlaylistStore(p).save(app, "p.json");
            // Saved one minute ago.
            JSONObject json = new JSONObject(new Scanner(app.openFileInput("p.json")).useDelimiter("\\A").next());
            // Rewrites the stored save time to one minute ago: 60000 ms is under the 120000 ms
            // limit below but over the 1000 ms one.
            json.put("saved", System.currentTimeMillis() - 60000);
            // Mode 0 is MODE_PRIVATE, which replaces the file written by save.
            try (FileOutputStream out = app.openFileOutput("p.json", 0)) {
                out.write(json.toString().getBytes("UTF-8"));
            }

            // A successful load reports no status, the file name and the screen name as playlist
            // id.
            assertEquals(s, Arrays.asList("PLAYLIST_LOADED|null|p.json|" + s), run(load(s, "p.json", 120000L), 1));
            assertEquals(PlaylistManagerStatus.FRESH, status(s));
            // The loaded playlist becomes the manager's current one with the same items.
            assertEquals(s, sources(p), sources(current(s)));
            assertEquals(s, Arrays.asList("PLAYLIST_NOT_LOADED|STALE|p.json|null"), run(load(s, "p.json", 1000L), 1));
            assertEquals(PlaylistManagerStatus.STALE, status(s));
            assertEquals(s, Arrays.asList("PLAYLIST_NOT_LOADED|NOT_FOUND|none.json|null"), run(load(s, "none.json", 0L), 1));
            assertEquals(PlaylistManagerStatus.NOT_FOUND, status(s));
            // An empty file name ends in ERROR with an empty FILENAME extra rather than NOT_FOUND.
            assertEquals(s, Arrays.asList("ERROR|ERROR_LOADING||null"), run(load(s, "", 0L), 1));
            assertEquals(PlaylistManagerStatus.ERROR_LOADING, status(s));
        }
    }

    @Test
    public void expandAndSaveStoreTheExpandedPlaylist() throws Exception {
        for (String s : SCREENS) {
            // With no current playlist there is nothing to expand, so EXPAND answers
            // ERROR_EXPANDING.
            assertEquals(s, Arrays.asList("ERROR|ERROR_EXPANDING|null|null"), run(expand(s), 1));
            assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, status(s));

            // The screen puts a bare playlist in place, then asks for expansion and a save.
            setCurrent(s, coarse(s));
            // With SAVE_AFTER_EXPANDING the manager sends PLAYLIST_EXPANDED and then
            // PLAYLIST_SAVED for p.json, and its status ends as SAVED.
            assertEquals(s, Arrays.asList("PLAYLIST_EXPANDED|null|null|" + s, "PLAYLIST_SAVED|null|p.json|null"),
                    run(expand(s), 2));
            assertEquals(PlaylistManagerStatus.SAVED, status(s));
            List<String> expected = s.equals("Audio122647") ? EXPANDED_647 : EXPANDED_792;
            assertEquals(s, expected, sources(current(s)));
            // The saved file holds the expanded items, the same as the current playlist.
            assertEquals(s, expected, sources(stored("p.json")));

            assertEquals(s, Arrays.asList("PLAYLIST_SAVED|null|copy.json|null"), run(save(s, "copy.json"), 1));
            assertEquals(PlaylistManagerStatus.SAVED, status(s));
            assertEquals(s, expected, sources(stored("copy.json")));
            // An empty file name makes SAVE fail with ERROR_SAVING.
            assertEquals(s, Arrays.asList("ERROR|ERROR_SAVING||null"), run(save(s, ""), 1));
            assertEquals(PlaylistManagerStatus.ERROR_SAVING, status(s));
        }
    }

    @Test
    public void cancelTurnsLaterLoadAndExpandIntoCancelled() throws Exception {
        for (String s : SCREENS) {
            new Playlist.PlaylistStore(expanded(s)).save(app, "p.json");
            Playlist coarse = coarse(s);
            setCurrent(s, coarse);
            received.clear();
            // CANCEL first: the flag stays set for this instance, so the queued LOAD and EXPAND
            // that follow on the same instance end as cancelled.
            Service manager = host.service(Class.forName(PKG + s + "_PlaylistManager").asSubclass(Service.class));
            // The commands go straight to one instance's onStartCommand with start ids 101 to 103;
            // the wait ends once stopSelf has been called with 103, the last one.
            manager.onStartCommand(intent(s, "CANCEL"), 0, 101);
            manager.onStartCommand(load(s, "p.json", 0L), 0, 102);
            manager.onStartCommand(expand(s), 0, 103);
            assertTrue(s, host.await(() -> shadowOf(manager).getStopSelfId() == 103));
            host.pump();
            assertEquals(s, Arrays.asList("ERROR|CANCELLED_LOADING|p.json|null", "ERROR|CANCELLED_EXPANDING|null|" + s),
                    describe());
            assertEquals(s, PlaylistManagerStatus.CANCELLED_EXPANDING, status(s));
            assertSame(s, coarse, current(s));
        }
    }

    /**
     * Clears earlier broadcasts, starts the command and waits until at least the given number have
     * arrived.
     */
    private List<String> run(Intent intent, int broadcasts) {
        received.clear();
        app.startService(intent);
        assertTrue(intent.getAction(), host.await(() -> received.size() >= broadcasts));
        return describe();
    }

    private List<String> describe() {
        List<String> out = new ArrayList<>();
        for (Intent i : received) {
            // "broadcast." is 10 characters long, so the substring is the bare kind, such as
            // PLAYLIST_LOADED; missing extras print as "null".
            out.add(i.getAction().substring(i.getAction().indexOf("broadcast.") + 10) + "|"
                    + i.getStringExtra(EXTRA + "STATUS") + "|" + i.getStringExtra(EXTRA + "FILENAME") + "|"
                    + i.getStringExtra(EXTRA + "PLAYLIST_ID"));
        }
        return out;
    }

    /**
     * The action and the target class are both named from the screen, and the class is found by
     * name because each screen has its own manager.
     */
    private Intent intent(String screen, String action) throws ClassNotFoundException {
        return new Intent(PKG + screen + ".PlaylistManager.action." + action, null, app,
                Class.forName(PKG + screen + "_PlaylistManager"));
    }

    private Intent load(String screen, String file, long maxAge) throws ClassNotFoundException {
        return intent(screen, "LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent save(String screen, String file) throws ClassNotFoundException {
        return intent(screen, "SAVE").putExtra(EXTRA + "FILENAME", file);
    }

    private Intent expand(String screen) throws ClassNotFoundException {
        // Passes resource ids rather than strings; the manager reads the four arrays itself and
        // saves to p.json once expansion ends.
        return intent(screen, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", array(screen, "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(screen, "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen, "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen, "types"))
                .putExtra(EXTRA + "FILENAME", "p.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private int array(String screen, String kind) {
        // Looks up arrays named screen + "_track_" + kind; getIdentifier returns 0 when no such
        // array exists.
        return app.getResources().getIdentifier(screen + "_track_" + kind, "array", app.getPackageName());
    }

    /** The unexpanded playlist, built as the screens build it. */
    private Playlist coarse(String screen) {
        // Sets the name and owner as each screen does, then builds the playlist without expanding
        // it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = screen.equals("Audio122647") ? "Audio122647/playlist_5" : "Audio122792/playlist_1";
        expander.ownerClassName = screen;
        return expander.build();
    }

    private Playlist expanded(String screen) {
        Playlist c = coarse(screen);
        android.content.res.Resources r = app.getResources();
        // Expands a playlist with the coarse one's id and name from the screen's four arrays, the
        // result EXPAND should produce.
        return new Playlist.PlaylistExpander(c.id, c.name).startExpanding(r.getStringArray(array(screen, "files")),
                r.getStringArray(array(screen, "titles")), r.getStringArray(array(screen, "descriptions")),
                r.getStringArray(array(screen, "types"))).getExpandedPlaylist();
    }

    private Playlist stored(String file) throws Exception {
        // Reads the file into a new store and returns a clone of the playlist it holds.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, file);
        return store.getPlaylistClone(app);
    }

    private static List<String> sources(Playlist p) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            // One "source:type" string per item, in playlist order, the form the EXPANDED lists
            // use.
            out.add(p.getItem(i).source + ":" + p.getItem(i).type);
        }
        return out;
    }

    private PlaylistManagerStatus status(String screen) {
        // Each manager has its own static readStatus, so the screen name picks which to call.
        return screen.equals("Audio122647") ? Audio122647_PlaylistManager.readStatus(app)
                : Audio122792_PlaylistManager.readStatus(app);
    }

    private static Playlist current(String screen) {
        return screen.equals("Audio122647") ? Audio122647_PlaylistManager.getSharedPlaylist()
                : Audio122792_PlaylistManager.getCurrentPlaylist();
    }

    private static void setCurrent(String screen, Playlist p) {
        if (screen.equals("Audio122647")) {
            Audio122647_PlaylistManager.setSharedPlaylist(p);
        } else {
            Audio122792_PlaylistManager.setCurrentPlaylist(p);
        }
    }
}
