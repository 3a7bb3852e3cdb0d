/*
 * Tests AudioCacheService end to end under Robolectric. setUp starts a loopback HttpServer that
 * serves a full audio body, a slow body, a 404 and an HTML page, and records every AudioCache
 * broadcast from the app's LocalBroadcastManager into got. Each test drives the service by
 * delivering action intents through AppHost or by calling its methods directly. It then polls got
 * with host.await until the expected broadcast arrives and checks files, item states and the
 * STATUS_CHANGE sequence. Tests that need an instance they can destroy build their own with
 * Robolectric.buildService, and the last test checks AudioCacheMap's change reports and merge on
 * their own.
 */
package com.fenmevia.suraharrahmanmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** AudioCacheService driven through its intents and binder calls, downloads served locally. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Common prefix for every name the service uses: actions are P + "AudioCache.action." + name,
     * broadcasts are P + "AudioCache.broadcast." + kind and extras are P + "extra." + name.
     */
    private static final String P = "com.fenmevia.suraharrahmanmp3.";
    /**
     * Length of every body the catch-all context serves; the first test checks that the cached
     * file has exactly this many bytes.
     */
    private static final int SIZE = 200000;

    /**
     * Filled by the receiver and read by the test thread, so it is a synchronized list; last and
     * statuses also hold its lock while iterating, because the wrapper does not lock iteration.
     */
    private final List<Intent> got = Collections.synchronizedList(new ArrayList<>());
    /**
     * Serves HTTP exchanges on separate threads, so the slow handler cannot hold up the other
     * contexts.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer server;
    private String base;
    private AppHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // putCacheMap is static and outlives a single test, so entries for the three cache file
        // names the tests use are set to null before each test starts.
        for (String name : new String[]{"one.dat", "two.dat", "three.dat"}) {
            AudioCacheService.putCacheMap(name, null);
        }
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(pool);
        // HttpServer picks the longest matching context, so every path without its own context,
        // such as /a.mp3 and /b.mp3, gets SIZE zero bytes typed audio/mpeg.
        server.createContext("/", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, SIZE);
            try (OutputStream o = ex.getResponseBody()) { o.write(new byte[SIZE]); }
        });
        // Declares 100 * 8192 = 819,200 bytes but sends them in 100 chunks 100 ms apart, about ten
        // seconds in all, so a cancel can land mid-transfer; a write failing after the client
        // closes the connection is swallowed.
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, 100 * 8192);
            try (OutputStream o = ex.getResponseBody()) {
                for (int i = 0; i < 100; i++) { o.write(new byte[8192]); o.flush(); Thread.sleep(100); }
            } catch (Exception e) { /* the client went away */ }
        });
        // Length -1 means no body; the service must report this as "HTTP 404 Not Found: " followed
        // by the URL.
        server.createContext("/missing.mp3", ex -> { ex.sendResponseHeaders(404, -1); ex.close(); });
        // A 200 answer with an HTML content type, which the service must reject even though the
        // path ends in .mp3.
        server.createContext("/page.mp3", ex -> {
            byte[] b = "<html></html>".getBytes();
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        // Listens for every broadcast kind the tests inspect, so got holds them all in arrival
        // order.
        for (String a : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR",
                "DELETED", "LOADED", "SAVED", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // An intent matches a filter only if every category it carries is listed, so broadcasts
        // sent with CATEGORY_DEFAULT would be missed without this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { got.add(i); }
        }, filter);
    }

    /** The service as the app reaches it through AppHost. */
    private void startCache() {
        // Service instance bound to host, so intents delivered through host.deliver reach this
        // same object.
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Stops at once; shutdownNow interrupts the slow handler's sleep so its thread ends.
        server.stop(0);
        pool.shutdownNow();
    }

    /**
     * Explicit intent naming the service class, used with host.deliver and withIntent.
     */
    private Intent cmd(String action) {
        return new Intent(P + "AudioCache.action." + action).setClass(host.app, AudioCacheService.class);
    }

    /** The last AudioCache broadcast of the kind, null when none. */
    private Intent last(String kind) {
        // The loop keeps overwriting found, so it ends holding the latest match.
        Intent found = null;
        synchronized (got) {
            for (Intent i : got) if (i.getAction().equals(P + "AudioCache.broadcast." + kind)) found = i;
        }
        return found;
    }

    private String extra(Intent i, String name) { return i.getStringExtra(P + "extra." + name); }

    /**
     * STATUS_CHANGE broadcasts carry the item key in FILE and the status name in STATUS; this
     * lists that key's statuses in the order they were sent.
     */
    private List<String> statuses(String key) {
        List<String> list = new ArrayList<>();
        synchronized (got) {
            for (Intent i : got) {
                if (i.getAction().endsWith("STATUS_CHANGE") && key.equals(extra(i, "FILE"))) list.add(extra(i, "STATUS"));
            }
        }
        return list;
    }

    /**
     * Clears got first so the await passes only on a DOWNLOADED sent after this call; it calls
     * download directly rather than through an intent.
     */
    private void downloaded(AudioCacheService service, String url) {
        got.clear();
        service.download(url);
        assertTrue(host.await(() -> last("DOWNLOADED") != null));
    }

    /**
     * One download through the DOWNLOAD intent with autoplay: the file lands in the audio_cache
     * folder, the foreground notification goes away and the autoplay PendingIntent fires once;
     * asking again answers from the cache.
     */
    @Test
    public void downloadFetchesIntoTheCacheFolderThenAnswersAlreadyInCache() {
        startCache();
        String url = base + "/a.mp3";
        // Sent as AUTOPLAY_INTENT; the test later counts exactly one test.PLAY broadcast, so the
        // service must fire it once after the download.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.deliver(cmd("DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
        assertTrue(host.await(() -> last("DOWNLOADED") != null));

        String path = cache.getCachePath(url);
        assertEquals(host.app.getExternalFilesDir("audio_cache").getAbsolutePath(), new File(path).getParent());
        assertEquals(SIZE, new File(path).length());
        // QUEUED, then DOWNLOADING, then DOWNLOADED is the full order for a fresh download.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        assertEquals(path, extra(last("DOWNLOADING"), "TO_PATH"));
        assertEquals(url, extra(last("DOWNLOADED"), "FROM_URI"));
        assertEquals(path, extra(last("DOWNLOADED"), "TO_PATH"));
        assertTrue(cache.isCached(url));
        // With no other download running, the service must both leave the foreground and remove
        // its notification.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(shadowOf(cache).getNotificationShouldRemoved());
        assertEquals(1, shadowOf(host.app).getBroadcastIntents().stream().filter(i -> "test.PLAY".equals(i.getAction())).count());

        got.clear();
        host.deliver(cmd("DOWNLOAD").putExtra(P + "extra.FROM_URI", url));
        // A cache hit is answered without a transfer, so pump drains the pending work instead of
        // waiting for a broadcast; READY is the only status sent and DOWNLOADING never appears.
        host.pump();
        assertEquals(path, extra(last("ALREADY_IN_CACHE"), "TO_PATH"));
        assertEquals(Collections.singletonList("READY"), statuses(url));
        assertNull(last("DOWNLOADING"));
    }

    /**
     * Cancelling the slow download leaves no file; a 404 and an HTML answer each end in ERROR
     * after QUEUED and DOWNLOADING.
     */
    @Test
    public void cancelEndsCancelledAndBadAnswersEndInError() {
        startCache();
        String slow = base + "/slow.mp3";
        cache.download(slow);
        // Waits until the transfer has really started, so the cancel hits a download in progress
        // and not a queued one.
        assertTrue(host.await(() -> last("DOWNLOADING") != null));
        cache.cancelDownload(slow);
        assertTrue(host.await(() -> cache.getCacheItem(slow).state == CacheItem.Status.CANCELLED));
        assertFalse(new File(cache.getCachePath(slow)).exists());
        // Neither the final file nor its ".part" companion may remain after the cancel.
        assertFalse(new File(cache.getCachePath(slow) + ".part").exists());
        assertFalse(cache.isCached(slow));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Each pair is a path and the start of the expected error text; the ERROR broadcast's FILE
        // extra holds that text followed by the full URL.
        String[][] cases = {{"/missing.mp3", "HTTP 404 Not Found: "},
                {"/page.mp3", "Unacceptable content type text/html; charset=utf-8: "}};
        for (String[] c : cases) {
            String url = base + c[0];
            got.clear();
            cache.download(url);
            assertTrue(host.await(() -> last("ERROR") != null));
            assertEquals(c[1] + url, extra(last("ERROR"), "FILE"));
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "ERROR"), statuses(url));
            // A failed download must leave no file at the cache path.
            assertFalse(new File(cache.getCachePath(url)).exists());
        }
    }

    /**
     * DELETE removes a downloaded file and sends DELETED; when the file is already gone, it only
     * resets the item to READY and sends nothing.
     */
    @Test
    public void deleteRemovesTheFileOrOnlyResetsAGoneOne() {
        startCache();
        String url = base + "/a.mp3";
        downloaded(cache, url);
        String path = cache.getCachePath(url);

        got.clear();
        host.deliver(cmd("DELETE").putExtra(P + "extra.FROM_URI", url));
        assertTrue(host.await(() -> last("DELETED") != null));
        assertEquals(url, extra(last("DELETED"), "FROM_URI"));
        assertEquals(path, extra(last("DELETED"), "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));
        // The entry stays in the cache with state READY instead of being removed.
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(url).state);

        // recorded as cached, but the file is gone
        cache.setDownloaded(url, true);
        // Marks the item cached and DOWNLOADED by hand after its file was deleted, to test DELETE
        // when the file no longer exists.
        cache.setItemState(url, CacheItem.Status.DOWNLOADED);
        got.clear();
        host.deliver(cmd("DELETE").putExtra(P + "extra.FROM_URI", url));
        host.pump();
        assertFalse(cache.isCached(url));
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(url).state);
        // With no file to remove, no DELETED broadcast may be sent.
        assertNull(last("DELETED"));
    }

    /**
     * A cache saved to one.dat survives its service, is read back by a new instance, takes in a
     * second cache file and deletes it, and still receives a download that finishes after another
     * cache has been switched in.
     */
    @Test
    public void savedCacheOutlivesTheServiceMergesAndTakesLateDownloads() throws Exception {
        String url = base + "/a.mp3";
        // Built with Robolectric rather than through host, so this instance can be destroyed while
        // host's instance stays untouched.
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        first.get().switchCache("one.dat");
        downloaded(first.get(), url);
        // Not asserted; waiting lets that automatic save arrive before got.clear, so it is not
        // mistaken for the answer to SAVE_CACHE.
        host.await(() -> last("SAVED") != null); // the save after the last download
        got.clear();
        // Delivers SAVE_CACHE through onStartCommand with start id 1.
        first.withIntent(cmd("SAVE_CACHE")).startCommand(0, 1);
        assertTrue(host.await(() -> last("SAVED") != null));
        assertEquals("one.dat", extra(last("SAVED"), "FILENAME"));
        first.destroy();
        host.pump();

        // Drops the in-memory map for one.dat, so the second instance can only get the entry back
        // from the saved file.
        AudioCacheService.putCacheMap("one.dat", null);
        ServiceController<AudioCacheService> second = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService next = second.get();
        got.clear();
        next.switchCache("one.dat");
        assertTrue(host.await(() -> last("LOADED") != null));
        assertTrue(next.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, next.getCacheItem(url).state);
        // a reload of the current cache (no FILENAME) keeps them too
        got.clear();
        // LOAD_CACHE without FILENAME reloads the current cache; the LOADED broadcast still names
        // one.dat.
        second.withIntent(cmd("LOAD_CACHE")).startCommand(0, 1);
        assertTrue(host.await(() -> last("LOADED") != null));
        assertEquals("one.dat", extra(last("LOADED"), "FILENAME"));
        assertTrue(next.isCached(url));

        // another cache file is folded in and deleted
        AudioCacheMap other = new AudioCacheMap(10, null);
        // The other map holds one downloaded entry of its own, written to two.dat so
        // mergeAndDelete has a file to read.
        other.setPath("http://x/other.mp3", "/x/other.mp3");
        other.setDownloaded("http://x/other.mp3", true);
        AudioCacheSaver.writeCacheMap(host.app, "two.dat", other);
        got.clear();
        next.mergeAndDelete("two.dat");
        // The file deletion may follow the LOADED broadcast, so the wait covers both conditions.
        assertTrue(host.await(() -> last("LOADED") != null && !host.app.getFileStreamPath("two.dat").exists()));
        assertEquals("two.dat", extra(last("LOADED"), "FILENAME"));
        assertTrue(next.isCached("http://x/other.mp3"));
        // The merge keeps the entry that was already there alongside the new one.
        assertTrue(next.isCached(url));

        // a download that ends after the cache was switched reaches one.dat's file
        String late = base + "/b.mp3";
        got.clear();
        // switchCache runs right after download is called, before the transfer can finish, so the
        // result lands after the switch.
        next.download(late);
        next.switchCache("three.dat");
        assertTrue(host.await(() -> last("DOWNLOADED") != null));
        assertEquals(late, extra(last("DOWNLOADED"), "FROM_URI"));
        // The late download is not added to three.dat's map; the next wait polls one.dat's saved
        // file instead and treats any read failure as not saved yet.
        assertFalse(next.hasItem(late));
        assertTrue(host.await(() -> {
            try {
                return AudioCacheLoader.readCacheMap(host.app, "one.dat").isCached(late);
            } catch (Exception e) {
                return false;
            }
        }));
    }

    /**
     * A DOWNLOAD answered from the cache and one refused for lacking FROM_URI do not change the
     * foreground state, which stays stopped after the active downloads end.
     */
    @Test
    public void cacheHitsAndRefusedRequestsLeaveTheNotificationToTheDownloads() {
        startCache();
        cache.switchCache("one.dat");
        String url = base + "/a.mp3";
        downloaded(cache, url);
        host.deliver(cmd("DOWNLOAD").putExtra(P + "extra.FROM_URI", url)); // already in the cache
        host.deliver(cmd("DOWNLOAD")); // no FROM_URI: refused
        host.pump();
        // Neither the cache hit nor the refused request may put the service back in the
        // foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // the count of active downloads is back at 0 after the next good one
        downloaded(cache, base + "/b.mp3");
        // Still stopped after the second download, so the two intents above did not leave an
        // active download counted.
        assertTrue(shadowOf(cache).isForegroundStopped());
        // The cache has a file name, one.dat, so a SAVED broadcast follows the download.
        assertTrue(host.await(() -> last("SAVED") != null));
    }

    /**
     * Downloads into a fresh service before any cache is named, then switches to a cache with no
     * saved file (one.dat) or one with a saved file (two.dat); the earlier download is kept either
     * way.
     */
    @Test
    public void firstSwitchCacheKeepsWhatTheUnnamedCacheGathered() throws Exception {
        String url = base + "/a.mp3";
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setPath("http://x/saved.mp3", "/x/saved.mp3");
        saved.setDownloaded("http://x/saved.mp3", true);
        AudioCacheSaver.writeCacheMap(host.app, "two.dat", saved);
        // one.dat has no saved file (the loader answers ERROR), two.dat has one (LOADED)
        for (String[] c : new String[][] {{"one.dat", "ERROR"}, {"two.dat", "LOADED"}}) {
            // A fresh instance for each case, so the download goes into a cache that has not yet
            // been named.
            ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class).create();
            downloaded(service.get(), url);
            service.get().switchCache(c[0]);
            assertTrue(host.await(() -> last(c[1]) != null));
            assertTrue(service.get().isCached(url));
            // The saved entry may appear only when two.dat was loaded.
            assertEquals(c[0].equals("two.dat"), service.get().isCached("http://x/saved.mp3"));
            service.destroy();
        }
    }

    /**
     * Filling the cache past its default capacity evicts the oldest entry, the downloaded URL, and
     * deletes its file.
     */
    @Test
    public void pastTheCapacityTheOldestFileIsDeleted() {
        startCache();
        String url = base + "/a.mp3";
        downloaded(cache, url);
        String path = cache.getCachePath(url);
        got.clear();
        // The downloaded URL plus getDefaultCapacity new keys makes one entry more than the
        // capacity; with a capacity of 3, for example, the keys are url, k1, k2 and k3, so url,
        // the oldest, is evicted and k1 stays.
        for (int i = 1; i <= AudioCacheService.getDefaultCapacity(); i++) {
            cache.setItemState("k" + i, CacheItem.Status.QUEUED);
        }
        assertTrue(host.await(() -> last("DELETED") != null));
        assertEquals(url, extra(last("DELETED"), "FROM_URI"));
        assertEquals(path, extra(last("DELETED"), "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.hasItem(url));
        assertTrue(cache.hasItem("k1"));
    }

    /**
     * The map's listener hears only real status changes; merge takes the newer map's statuses but
     * keeps the older map's path and cached flag.
     */
    @Test
    public void mapReportsOnlyChangesAndMergeKeepsBothSides() {
        List<String> heard = new ArrayList<>();
        AudioCacheMap older = new AudioCacheMap(10, null);
        older.cacheListener = (key, status) -> heard.add(key + " " + status);
        older.setStatus("a", CacheItem.Status.DOWNLOADED);
        older.setStatus("a", CacheItem.Status.DOWNLOADED);
        older.setPath("a", "/c/a.mp3");
        older.setDownloaded("a", true);
        older.setStatus("b", CacheItem.Status.READY);
        // The repeated DOWNLOADED for "a" is not reported, and neither setPath nor setDownloaded
        // reports anything.
        assertEquals(Arrays.asList("a DOWNLOADED", "b READY"), heard);

        AudioCacheMap newer = new AudioCacheMap(10, null);
        newer.setStatus("a", CacheItem.Status.QUEUED);
        newer.setStatus("b", CacheItem.Status.ERROR);
        newer.setStatus("c", CacheItem.Status.DOWNLOADING);
        older.merge(newer);
        // The newer status wins for "a", while its path and cached flag, which only the older map
        // had, survive the merge.
        assertEquals(CacheItem.Status.QUEUED, older.getStatus("a"));
        assertTrue(older.isCached("a"));
        assertEquals("/c/a.mp3", older.getPath("a"));
        assertEquals(CacheItem.Status.ERROR, older.getStatus("b"));
        assertEquals(CacheItem.Status.DOWNLOADING, older.getStatus("c"));
    }
}
