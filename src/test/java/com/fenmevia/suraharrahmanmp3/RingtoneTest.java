/*
 * Drives both playlist screens, Audio122647 and Audio122792, through a row's context menu to make
 * a track the default ringtone, notification or alarm sound, and starts SetRingtoneService
 * directly for remote and unreadable files. setUp installs a fake media provider, mounts storage,
 * reports a GSM phone, allows write-settings, grants storage, and registers a local receiver that
 * collects every RINGTONE_SET or ERROR broadcast into results in arrival order. Each scenario
 * launches a screen, picks an entry with entry() or item() and passes it through choose(), then
 * answers dialogs, permission requests or settings results and waits on results with awaitSet().
 * Each per-screen test pair shares one private body, so both screens are held to the same messages
 * and request codes.
 */
package com.fenmevia.suraharrahmanmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as ringtone, notification or alarm sound from both screens. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Shared start of the service's action and extra names; every action and extra used here is
     * built by appending to it.
     */
    private static final String PREFIX = "com.fenmevia.suraharrahmanmp3.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /** A screen, how many rows it lists, and one asset row with its file under assets/. */
    private static final class Screen {
        final Class<? extends Activity> type;
        /**
         * launch() waits until the adapter holds this many rows; as a position it is one past the
         * last row, which reaches the "Could not get the selected track." refusal.
         */
        final int rows;
        /**
         * The row whose menu entries the tests choose; its file under asset is compared byte for
         * byte with the copy the service writes.
         */
        final int assetRow;
        final String asset;

        Screen(Class<? extends Activity> type, int rows, int assetRow, String asset) {
            this.type = type;
            this.rows = rows;
            this.assetRow = assetRow;
            this.asset = asset;
        }
    }

    /**
     * Audio122647 lists 4 rows; row 0 is an asset, and row 3 is the live stream that the alarm
     * refusal test chooses.
     */
    private static final Screen S647 =
            new Screen(Audio122647.class, 4, 0, "Audio122647/playlist_5/verses_01_13.wav");
    /**
     * On Audio122792 the chosen asset comes from the more_recitations folder, so its path lies
     * inside that folder.
     */
    private static final Screen S792 = new Screen(Audio122792.class, 3, 1,
            "Audio122792/playlist_1/more_recitations/recitation_a.wav");

    /** The media store, as far as RingtoneManager needs it: rows and their MIME types. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Each insert is kept in order, so setsEachSoundType finds each group's row at index group
         * - 1 (one insert per set).
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Ids are 1-based positions: the first insert gets id 1, which is why getType subtracts 1
         * to find its row.
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public String getType(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        /**
         * delete, update and query do nothing here; only insert and getType hold data.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    }

    private AppHost host;
    private MediaProvider media;
    /**
     * Service broadcasts in arrival order; awaitSet and the remote-file test index into it, and
     * each test starts with it empty.
     */
    private final List<Intent> results = new ArrayList<>();
    /**
     * Only the remote-file test creates it; tearDown stops it if it was set.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // Clears the playlists held by both managers so a list from an earlier test does not reach
        // this test's screen.
        Audio122647_PlaylistManager.setSharedPlaylist(null);
        Audio122792_PlaylistManager.setCurrentPlaylist(null);
        host = new AppHost();
        // Registered under the authority "media", the one MediaStore URIs use, so the rows the
        // service inserts land in this provider.
        media = Robolectric.buildContentProvider(MediaProvider.class).create("media").get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A GSM phone keeps the ringtone entry available; refusesWhatCannotBeSet switches to
        // PHONE_TYPE_NONE to remove it.
        setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // Each test starts with full access and takes one right away to reach its dialog or
        // request.
        setCanWrite(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        // One filter for both outcome actions, so successes and errors land in the same list in
        // the order they arrive.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null) {
            // stop(0) closes the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    // Each entry makes the track's copy that type's default sound.

    @Test
    public void screen647SetsEachSoundType() throws Exception {
        setsEachSoundType(S647);
    }

    @Test
    public void screen792SetsEachSoundType() throws Exception {
        setsEachSoundType(S792);
    }

    private void setsEachSoundType(Screen s) throws Exception {
        Activity screen = launch(s);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // The copy keeps the asset's file name, e.g. verses_01_13.wav for Audio122647.
        String name = s.asset.substring(s.asset.lastIndexOf('/') + 1);
        // Groups 1 to 3 mean ringtone, notification and alarm, in the same order as types, dirs
        // and flags; each set is the group-th broadcast and the group-th media row.
        for (int group = 1; group <= 3; group++) {
            choose(screen, entry(screen, s.assetRow, group));
            Uri uri = awaitSet(group);
            assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(host.app, types[group - 1]));
            // The copy is written to that type's public directory, and its bytes must equal the
            // asset's bytes.
            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[group - 1]), name);
            assertArrayEquals(read(host.app.getAssets().open(s.asset)), Files.readAllBytes(copy.toPath()));
            ContentValues row = media.rows.get(group - 1);
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            // In the inserted row only the flag for this group is true and the other two are
            // false; the flag name is the failure message.
            for (int f = 0; f < 3; f++) {
                assertEquals(flags[f], f == group - 1, row.getAsBoolean(flags[f]));
            }
        }
    }

    // Without write-settings, the confirm dialog leads to the settings screen.

    @Test
    public void screen647AsksForWriteSettings() throws Exception {
        asksForWriteSettings(S647);
    }

    @Test
    public void screen792AsksForWriteSettings() throws Exception {
        asksForWriteSettings(S792);
    }

    private void asksForWriteSettings(Screen s) throws Exception {
        // Write-settings is denied before launch while storage stays granted, so only the settings
        // dialog can appear.
        setCanWrite(false);
        Activity screen = launch(s);
        ShadowActivity shadow = shadowOf(screen);
        // Group 2 is the notification entry.
        MenuItem notification = entry(screen, s.assetRow, 2);

        choose(screen, notification);
        assertEquals("To set a sound as the default, the app needs permission to change system settings."
                + " Open the settings screen?", message(dialog()));
        // Declining with the negative button and cancelling the dialog must both leave no settings
        // screen, no service and no result.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        choose(screen, notification);
        dialog().cancel();
        assertNull(shadow.getNextStartedActivityForResult());
        assertNothingStarted();

        // the settings screen comes back without the right: nothing is set
        choose(screen, notification);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:com.fenmevia.suraharrahmanmp3"), settings.intent.getData());
        assertEquals(50, settings.requestCode);
        // Both returns use RESULT_CANCELED; the sound is set only in the second, after
        // setCanWrite(true), so what counts is the write-settings right when the result arrives,
        // not the result code.
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNothingStarted();

        // it comes back with the right granted: the sound is set
        choose(screen, notification);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        settings = shadow.getNextStartedActivityForResult();
        setCanWrite(true);
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // This is the test's first and only result, hence count 1.
        Uri uri = awaitSet(1);
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    // Without the storage permission, the request carries the entry's code.

    @Test
    public void screen647AsksForStorage() throws Exception {
        asksForStorage(S647);
    }

    @Test
    public void screen792AsksForStorage() throws Exception {
        asksForStorage(S792);
    }

    private void asksForStorage(Screen s) throws Exception {
        shadowOf(host.app).denyPermissions(STORAGE);
        Activity screen = launch(s);
        ShadowActivity shadow = shadowOf(screen);

        // ringtone: requested with code 1, denied, nothing set
        choose(screen, entry(screen, s.assetRow, 1));
        // The request code equals the entry's group, so the answer tells which sound type to set.
        assertEquals(1, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {STORAGE}, shadow.getLastRequestedPermission().requestedPermissions);
        // The denial is fed back as the permission screen's answer; the screen must start nothing.
        answerPermission(screen, PackageManager.PERMISSION_DENIED);
        assertNothingStarted();

        // alarm, after the rationale dialog: requested with code 3, granted, the alarm is set
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(screen, entry(screen, s.assetRow, 3));
        assertEquals("To set a sound, the app needs permission to save it to storage. Allow this?", message(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, shadow.getLastRequestedPermission().requestCode);
        // Granted in the shadow too before answering, so the permission reads as granted once the
        // answer arrives.
        shadowOf(host.app).grantPermissions(STORAGE);
        answerPermission(screen, PackageManager.PERMISSION_GRANTED);
        Uri uri = awaitSet(1);
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        // Only the alarm default changed; the denied ringtone attempt left that default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    // What cannot be set shows its toast and starts nothing.

    @Test
    public void screen647RefusesWhatCannotBeSet() throws Exception {
        Activity screen = refusesWhatCannotBeSet(S647);
        choose(screen, entry(screen, 3, 3));
        assertRefused("A live stream cannot be set as the alarm sound.");
    }

    @Test
    public void screen792RefusesWhatCannotBeSet() throws Exception {
        refusesWhatCannotBeSet(S792);
    }

    /** The refusals both screens can reach; returns the screen, its list shown, for the others. */
    private Activity refusesWhatCannotBeSet(Screen s) throws Exception {
        // no playlist: the manager's stored status says a load is running, so none is built yet
        String manager = "com.fenmevia.suraharrahmanmp3." + s.type.getSimpleName() + ".PlaylistManager";
        // commit writes synchronously, so the LOADING status is stored before the activity starts
        // and reads it.
        host.app.getSharedPreferences(manager, 0).edit().putString("STATUS", "LOADING").commit();
        Activity empty = Robolectric.buildActivity(s.type).setup().get();
        host.pump();
        // item() makes an entry without needing a row on screen; group 2 at row 0 reaches the
        // no-playlist check.
        choose(empty, item(2, 0));
        assertRefused("There is no playlist.");
        // Cleared so the next launch builds its playlist normally.
        host.app.getSharedPreferences(manager, 0).edit().clear().commit();

        Activity screen = launch(s);
        // Position rows is one past the last row, so no track exists there.
        choose(screen, item(2, s.rows));
        assertRefused("Could not get the selected track.");

        setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without a phone the ringtone entry is left out of the menu, so item() sends group 1
        // straight to the screen to reach the refusal toast.
        assertNull(entry(screen, s.assetRow, 1));
        choose(screen, item(1, s.assetRow));
        assertRefused("This device has no phone, so a ringtone cannot be set.");

        // Storage is unmounted only for the notification attempt and mounted again before
        // returning, so the caller's further choices see normal storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(screen, entry(screen, s.assetRow, 2));
        assertRefused("Unable to set the notification sound: no external storage.");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return screen;
    }

    // The service: a remote file is copied; a sound that cannot be read sends ERROR.

    @Test
    public void serviceCopiesRemoteFileAndReportsUnreadableSound() throws Exception {
        byte[] sound = {1, 2, 3, 4, 5};
        // Port 0 lets the system pick a free port, read back through getAddress to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves the bytes only at /adhan.mp3; any other path gets 404 with no body (length -1).
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/adhan.mp3");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? sound.length : -1);
            if (found) {
                exchange.getResponseBody().write(sound);
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        File alarms = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS);

        // A URL item with no folder; its download is expected in the public alarms directory.
        startService(new AudioItem(base + "adhan.mp3", "Adhan", null, AudioItem.TrackType.URL), null);
        Uri uri = awaitSet(1);
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        assertArrayEquals(sound, Files.readAllBytes(new File(alarms, "adhan.mp3").toPath()));

        // Two failures: a remote 404 and an asset missing from the folder. With the earlier
        // success that makes three results, and the errors are checked at indexes 1 and 2 in the
        // order started.
        startService(new AudioItem(base + "gone.mp3", "Gone", null, AudioItem.TrackType.URL), null);
        startService(new AudioItem("gone.wav", "Gone", null, AudioItem.TrackType.ASSET), "Audio122647/playlist_5");
        assertTrue(host.await(() -> results.size() == 3));
        String[] errors = {"java.io.FileNotFoundException: " + base + "gone.mp3",
                "java.io.FileNotFoundException: Audio122647/playlist_5/gone.wav"};
        for (int i = 0; i < 2; i++) {
            assertEquals(PREFIX + "ERROR", results.get(i + 1).getAction());
            assertEquals(errors[i], results.get(i + 1).getStringExtra(PREFIX + "ERROR_MESSAGE"));
        }
        // The failures leave no file behind, and the alarm default still points at the first uri.
        assertFalse(new File(alarms, "gone.mp3").exists());
        assertFalse(new File(alarms, "gone.wav").exists());
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    // --- helpers ---

    private Activity launch(Screen s) {
        Activity screen = Robolectric.buildActivity(s.type).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Polls through host.await until the adapter lists every row, since the list fills only
        // once the playlist is ready.
        assertTrue(host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == s.rows));
        // Measured and laid out by hand so the rows get view holders that
        // findViewHolderForAdapterPosition can return to entry().
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        host.pump();
        return screen;
    }

    /** The entry of the given group in the row's context menu, as a long press fills it; null if absent. */
    private static MenuItem entry(Activity screen, int row, int group) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row's view fills the menu as it would for a long press.
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // Each entry's item id must be its row position; item() builds its stand-alone
                // entries the same way.
                assertEquals(row, menu.getItem(i).getItemId());
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** A context-menu entry for a row the screen does not show. */
    private static MenuItem item(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    private void choose(Activity screen, MenuItem item) {
        // Fails clearly when entry() found no entry; idle() then runs the work the choice posted,
        // such as showing a dialog.
        assertNotNull(item);
        screen.onContextItemSelected(item);
        idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(AlertDialog dialog, int which) {
        // The click is followed by idle() so whatever the button posts has run before the next
        // assertion.
        dialog.getButton(which).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next SetRingtoneService result, a RINGTONE_SET, and gives its uri. */
    private Uri awaitSet(int count) {
        // count is the expected total of results so far, not a wait for one more; a wrong action
        // fails with the ERROR_MESSAGE extra as its message.
        assertTrue(host.await(() -> results.size() == count));
        Intent result = results.get(count - 1);
        assertEquals(result.getStringExtra(PREFIX + "ERROR_MESSAGE"), PREFIX + "RINGTONE_SET", result.getAction());
        Uri uri = result.getParcelableExtra(PREFIX + "RINGTONE_URI");
        assertNotNull(uri);
        return uri;
    }

    private void assertNothingStarted() {
        // Idles first so any posted service start has happened; results must be empty, so the
        // check holds only while the test has received no broadcast.
        idle();
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertTrue(results.isEmpty());
    }

    private void assertRefused(String toast) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // Reset so the next assertRefused cannot read an old toast.
        ShadowToast.reset();
        assertNothingStarted();
    }

    /** The system's permission screen answers the screen's last request. */
    private static void answerPermission(Activity screen, int result) {
        // The permission request appears as an activity started for result; it is answered with
        // RESULT_OK and the names and results extras for the storage permission.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
        idle();
    }

    private void startService(AudioItem item, String folder) {
        // Always asks for the alarm type; folder is null for a URL item and names the asset's
        // folder otherwise.
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", folder)
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
    }

    private void setCanWrite(boolean allowed) {
        // The write-settings right is held as an app-op for this uid and package; MODE_ERRORED
        // makes it denied.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void setPhoneType(int type) {
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(type);
    }

    /**
     * Reads the whole stream in 8192-byte chunks and closes it once the end is reached.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
