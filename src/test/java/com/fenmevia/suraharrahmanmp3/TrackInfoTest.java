/*
 * Tests the track-info action of both playlist screens, chosen through a context item in group 6
 * whose id is the row. The action shows a progress dialog, then an AlertDialog whose sections
 * shown() reads back. Each test starts with the static playlist and service fields cleared, a new
 * AppHost and a local HTTP server. That server answers from pages, counts requests in hits and can
 * hold requests on gate. Metadata comes from ShadowMediaMetadataRetriever, keyed by asset offset
 * or by URL.
 */
package com.fenmevia.suraharrahmanmp3;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** A row's "track info" on both screens (menu group 6, item id = row). */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Expected dialog texts join their lines with this separator, so the assertions hold only if
     * the screens join them the same way.
     */
    private static final String EOL = System.getProperty("line.separator");
    /**
     * Six comma-separated fields and then the song title; statusPageParsing shows them read as
     * current 5, status 1, peak 9, max 100, unique 4, bitrate 128.
     */
    private static final String GOOD_PAGE =
            "<html><body>5,1,9,100,4,128,Surah Ar-Rahman, verse 13</body></html>";
    /**
     * The shoutcast section expected for GOOD_PAGE, built from those numbers: listeners 5 (unique
     * 4), peak 9, max 100, 128 kbps, with status 1 shown as online.
     */
    private static final String STATS = "Stream is online" + EOL + "Listeners: 5 (unique: 4)" + EOL
            + "Peak listeners: 9" + EOL + "Max listeners: 100" + EOL + "Bitrate: 128 kbps";

    private AppHost host;
    private HttpServer server;
    private String base;
    /**
     * Maps a request path to the body the server returns; a path missing from the map gets a 404
     * with the body "not found".
     */
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    /**
     * Counts every request, 404s included; liveStream relies on it to prove that a stream was not
     * asked a second time.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * When set, every request waits for this latch, so a test can cancel while a request is still
     * pending; it is volatile because the server thread reads it.
     */
    private volatile CountDownLatch gate;

    @Before
    public void setUp() throws Exception {
        // Each entry is Class.field, split at the dot and set to null by reflection, so no
        // playlist or service instance carries over from an earlier test.
        for (String f : new String[] {"Audio122792_PlaylistManager.currentPlaylist",
                "AudioService.instance", "Audio122647_PlaylistManager.sharedPlaylist"}) {
            String[] p = f.split("\\.");
            Field field = Class.forName(getClass().getPackage().getName() + "." + p[0])
                    .getDeclaredField(p[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        host = new AppHost();
        // Robolectric keys an FD data source by the FileDescriptor's identity; the screens open
        // their own, so key asset sources by their offset in the APK (unique per asset file).
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Port 0 lets the system pick a free port; base is built from the real port only after
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            CountDownLatch g = gate;
            try {
                if (g != null) {
                    // The wait is bounded at 10 s, so a gate that is never opened delays the reply
                    // but cannot block the server thread for good.
                    g.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            String page = pages.get(exchange.getRequestURI().getPath());
            byte[] body = (page == null ? "not found" : page).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    // ---- helpers ----

    private <T extends Activity> ActivityController<T> start(Class<T> type) {
        // setup() takes the activity through create, start and resume; listed then waits for the
        // playlist to load.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        listed(controller.get());
        return controller;
    }

    /** Waits until the screen lists its playlist (4 rows on Audio122647, 3 on Audio122792). */
    private void listed(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        int rows = screen instanceof Audio122647 ? 4 : 3;
        assertTrue(host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows));
    }

    /** A rotation: the screen is made anew from its saved state. */
    private Activity rotate(ActivityController<? extends Activity> controller) {
        controller.recreate();
        listed(controller.get());
        // After recreate, get() returns the new activity instance, not the one made before the
        // rotation.
        return controller.get();
    }

    private static AudioItem row(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Tests change fields of this object in place and expect the next track-info request to
        // use them.
        return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(row);
    }

    /** Chooses "track info" in the row's context menu and returns the progress dialog shown. */
    private static Dialog trackInfo(Activity screen, int row) {
        RoboMenuItem item = new RoboMenuItem(screen);
        item.setGroupId(6);
        item.setItemId(row);
        // The item id is the row index; true means the screen handled group 6.
        assertTrue(screen.onContextItemSelected(item));
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must already be showing when the selection returns, before any
        // background work ends.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    private Dialog infoDialog() {
        // The info dialog replaces the progress dialog as the latest dialog, so this waits until
        // the latest one is a showing AlertDialog.
        assertTrue(host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog();
    }

    /** title|artist|album|year|shoutcast|description; "-" for a hidden (GONE) section. */
    private static String shown(Dialog d) {
        StringBuilder s = new StringBuilder(((TextView) d.findViewById(R.id.title_text)).getText());
        int[][] sections = {{R.id.artist_heading, R.id.artist_line, R.id.artist_text},
                {R.id.album_heading, R.id.album_line, R.id.album_text},
                {R.id.year_heading, R.id.year_line, R.id.year_text},
                {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                {R.id.description_heading, R.id.description_line, R.id.description_text}};
        for (int[] ids : sections) {
            int visible = 0;
            int gone = 0;
            for (int id : ids) {
                int v = d.findViewById(id).getVisibility();
                visible += v == View.VISIBLE ? 1 : 0;
                gone += v == View.GONE ? 1 : 0;
            }
            // Each section has a heading, a line and a text. All three VISIBLE give the text, all
            // three GONE give "-", and any mix gives "?", so a half-hidden section fails every
            // expected string.
            s.append('|').append(visible == 3 ? ((TextView) d.findViewById(ids[2])).getText()
                    : gone == 3 ? "-" : "?");
        }
        return s.toString();
    }

    private void assetMetadata(String asset) throws Exception {
        // openFd gives the asset's offset in the APK, which the transform set in setUp turns into
        // the key "asset@offset". The screen's own descriptor for the same asset maps to that key,
        // which is why the afd can be closed right away.
        AssetFileDescriptor afd = host.app.getAssets().openFd(asset);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Mishary Alafasy");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Ar-Rahman");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2009");
    }

    private void ok(Dialog info) {
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dismissal runs on the main looper, so it is pumped before the check.
        host.pump();
        assertFalse(info.isShowing());
    }

    /**
     * Looks at every dialog shown during the test, not only the latest, so an info dialog that was
     * replaced later still counts.
     */
    private static boolean anyInfoDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog) {
                return true;
            }
        }
        return false;
    }

    /** Whether Audio122792's refresh item shows its spinner. */
    private static boolean refreshSpinning(Activity screen) {
        // An expanded action view on the R.id.refresh item is read as the spinner showing.
        return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded();
    }

    /** Waits until the AsyncTasks started so far have finished, then runs their results. */
    private void drainTasks() {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks started with execute() one at a time in order, so this
        // countdown runs only after the earlier tasks finish; pump then delivers their results on
        // the main looper.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(host.await(() -> done.getCount() == 0));
        host.pump();
    }

    // ---- 1. asset track ----

    @Test
    public void assetTrackInfo647() throws Exception {
        Activity screen = start(Audio122647.class).get();
        assetMetadata("Audio122647/playlist_5/verses_14_36.wav");
        trackInfo(screen, 1);
        // The title and description come from the row item and the artist, album and year from the
        // asset metadata; the shoutcast section is GONE because the row is not a stream.
        assertEquals("Surah Ar-Rahman, verses 14-36|Mishary Alafasy|Ar-Rahman|2009|-|The middle verses",
                shown(infoDialog()));
    }

    @Test
    public void assetTrackInfo792() throws Exception {
        Activity screen = start(Audio122792.class).get();
        assetMetadata("Audio122792/playlist_1/more_recitations/recitation_a.wav");
        trackInfo(screen, 1);
        assertEquals("recitation_a|Mishary Alafasy|Ar-Rahman|2009|-|Further recitations of the surah",
                shown(infoDialog()));
        assertFalse(refreshSpinning(screen));
    }

    // ---- 2. remote file ----

    @Test
    public void remoteFileTrackInfo647() {
        Activity screen = start(Audio122647.class).get();
        // The metadata is keyed by URL, so the row's source must be exactly this address; only the
        // artist is set, so the album and year sections show "-".
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1/audio/verses_37_78.mp3",
                METADATA_KEY_ARTIST, "Abdul Basit");
        trackInfo(screen, 2);
        assertEquals("Surah Ar-Rahman, verses 37-78|Abdul Basit|-|-|-|The closing verses (download)",
                shown(infoDialog()));
    }

    @Test
    public void remoteFileTrackInfo792() {
        Activity screen = start(Audio122792.class).get();
        AudioItem item = row(screen, 0);
        // Row 0 becomes a URL track on the local server with an empty title, which the dialog
        // shows as "Untitled track"; the metadata comes from the shadow, not from the server.
        item.type = AudioItem.TrackType.URL;
        item.source = base + "/full.mp3";
        item.title = "";
        ShadowMediaMetadataRetriever.addMetadata(item.source, METADATA_KEY_YEAR, "1985");
        trackInfo(screen, 0);
        assertEquals("Untitled track|-|-|1985|-|The whole surah in one track",
                shown(infoDialog()));
    }

    // ---- 3. live stream: status page, bad page remembered ----

    private static AudioItem stream(Activity screen, int row, String source) {
        AudioItem item = row(screen, row);
        item.type = AudioItem.TrackType.STREAM;
        item.source = source;
        return item;
    }

    private void liveStream(ActivityController<? extends Activity> controller, int row) {
        // A stream's source is the server base, and the status page is requested at /7.html under
        // it.
        AudioItem item = stream(controller.get(), row, base);
        pages.put("/7.html", GOOD_PAGE);
        trackInfo(controller.get(), row);
        Dialog info = infoDialog();
        // With a good page the title section holds the item title, a blank line and the song title
        // from the page, and the shoutcast section holds STATS.
        assertEquals(item.title + EOL + EOL + "Surah Ar-Rahman, verse 13|-|-|-|" + STATS + "|"
                + item.description, shown(info));
        ok(info);

        // Not a status page: the item's own info, and this stream is not asked again, also after
        // a rotation.
        pages.put("/7.html", "<html><body>Welcome</body></html>");
        trackInfo(controller.get(), row);
        info = infoDialog();
        assertEquals(item.title + "|-|-|-|-|" + item.description, shown(info));
        ok(info);
        Activity screen = rotate(controller);
        // The recreated screen's row is set to the stream again before the request.
        stream(screen, row, base);
        trackInfo(screen, row);
        assertEquals(item.title + "|-|-|-|-|" + item.description, shown(infoDialog()));
        // Only the good request and the first bad one reached the server, so the bad page was
        // remembered across the rotation.
        assertEquals(2, hits.get());
    }

    @Test
    public void liveStreamTrackInfo647() {
        liveStream(start(Audio122647.class), 3);
    }

    @Test
    public void liveStreamTrackInfo792() {
        liveStream(start(Audio122792.class), 2);
    }

    // ---- 4. cancel; asset that cannot be opened ----

    private void cancelThenMissingAsset(Activity screen, int streamRow) {
        stream(screen, streamRow, base);
        pages.put("/7.html", GOOD_PAGE);
        // Holds the server's reply so that the request is still pending when the progress dialog
        // is cancelled.
        gate = new CountDownLatch(1);
        Dialog progress = trackInfo(screen, streamRow);
        // Waiting for the hit makes sure the request is in flight before the cancel.
        assertTrue(host.await(() -> hits.get() == 1));
        progress.cancel();
        host.pump();
        assertFalse(progress.isShowing());
        // The gate is released only after the cancel; drainTasks lets the task finish and deliver
        // its result, and no info dialog may appear from it.
        gate.countDown();
        drainTasks();
        assertFalse(anyInfoDialog());

        // "missing.wav" is not an asset, so opening it fails; the callers check how each screen
        // handles that.
        row(screen, 0).source = "missing.wav";
        trackInfo(screen, 0);
    }

    @Test
    public void cancelAndUnreadableAsset647() {
        Activity screen = start(Audio122647.class).get();
        cancelThenMissingAsset(screen, 3);
        Dialog progress = ShadowDialog.getLatestDialog();
        host.pump();
        // On Audio122647 the failed open closes the progress dialog and shows no info dialog at
        // all.
        assertFalse(progress.isShowing());
        assertFalse(anyInfoDialog());
    }

    @Test
    public void cancelAndUnreadableAsset792() {
        Activity screen = start(Audio122792.class).get();
        cancelThenMissingAsset(screen, 2);
        // Audio122792 instead shows the item's own info with every metadata section hidden.
        assertEquals("Surah Ar-Rahman, full recitation|-|-|-|-|The whole surah in one track",
                shown(infoDialog()));
        assertFalse(refreshSpinning(screen));
    }

    // ---- 5. rotation ----

    private void rotation(ActivityController<? extends Activity> controller, int row, String asset,
            String expected) throws Exception {
        assetMetadata(asset);
        // Eighty extra lines make the dialog's content tall enough to scroll 150 px.
        StringBuilder description = new StringBuilder("Long description");
        for (int i = 0; i < 80; i++) {
            description.append(EOL).append("line ").append(i);
        }
        row(controller.get(), row).description = description.toString();
        trackInfo(controller.get(), row);
        Dialog info = infoDialog();
        ScrollView scroll = info.findViewById(R.id.scrollview);
        scroll.scrollTo(0, 150);
        assertEquals(150, scroll.getScrollY());

        rotate(controller);
        Dialog restored = infoDialog();
        // Recreating the screen must build a new info dialog with the same sections and restore
        // its scroll offset.
        assertTrue(restored != info);
        assertEquals(expected + "|" + description, shown(restored));
        assertEquals(150, ((ScrollView) restored.findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void rotationKeepsTrackInfo647() throws Exception {
        rotation(start(Audio122647.class), 0, "Audio122647/playlist_5/verses_01_13.wav",
                "Surah Ar-Rahman, verses 1-13|Mishary Alafasy|Ar-Rahman|2009|-");
    }

    @Test
    public void rotationKeepsTrackInfo792() throws Exception {
        rotation(start(Audio122792.class), 0, "Audio122792/playlist_1/full_recitation.wav",
                "Surah Ar-Rahman, full recitation|Mishary Alafasy|Ar-Rahman|2009|-");
    }

    // ---- status-page parser ----

    @Test
    public void statusPageParsing() {
        pages.put("/good/7.html", GOOD_PAGE);
        // "/short" has only four fields and "/text" has a non-number in the third field; "/none"
        // has no page and gets a 404.
        pages.put("/short/7.html", "5,1,9,100");
        pages.put("/text/7.html", "5,1,many,100,4,128,Song");
        List<Object> seen = new ArrayList<>();
        // "/short/" still reaches /short/7.html, because its result is the parse error -1 and not
        // the -3 that a missing page gives; onError reports the URL exactly as it was passed.
        for (String path : new String[] {"/good", "/short/", "/text", "/none"}) {
            new RemoteTrackInfoTask(new RemoteTrackInfoTask.Listener() {
                @Override
                public void onMetadata(ShoutcastMetadata meta) {
                    seen.add(meta);
                }

                @Override
                public void onError(String uri, int code) {
                    seen.add(uri + " " + code);
                }
            }).execute(base + path);
            // Draining after each task keeps the callbacks in the same order as the paths.
            drainTasks();
        }
        // A failure calls onError and then onMetadata with the shared empty() instance, so the
        // entries add up to 1 + 2 + 2 + 2 = 7.
        ShoutcastMetadata good = (ShoutcastMetadata) seen.get(0);
        assertEquals("5 1 9 100 4 128 Surah Ar-Rahman, verse 13", good.currentListeners + " "
                + good.status + " " + good.peakListeners + " " + good.maxListeners + " "
                + good.uniqueListeners + " " + good.bitrate + " " + good.getSongTitle());
        assertEquals(base + "/short/ -1", seen.get(1));
        assertSame(ShoutcastMetadata.empty(), seen.get(2));
        assertEquals(base + "/text -1", seen.get(3));
        assertSame(ShoutcastMetadata.empty(), seen.get(4));
        assertEquals(base + "/none -3", seen.get(5));
        assertSame(ShoutcastMetadata.empty(), seen.get(6));
        assertEquals(7, seen.size());
    }
}

