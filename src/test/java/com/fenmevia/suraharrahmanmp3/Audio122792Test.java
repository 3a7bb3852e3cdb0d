/*
 * Robolectric tests for the Audio122792 screen, whose playlist a manager either loads from a saved
 * JSON file or expands afresh and then saves, announcing each step by local broadcast. newHost
 * registers a receiver that records those broadcasts in events, adding the manager's status to the
 * load outcomes. open() and close() wait with host.await until the recorded sequence shows a
 * finished load or expansion followed by a save, because that work runs on worker threads in real
 * time. Rows and their indicators are read from the laid-out RecyclerView's children.
 */
package com.fenmevia.suraharrahmanmp3;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player screen Audio122792 (expandable playlist), joined to its services by AppHost. */
@RunWith(RobolectricTestRunner.class)
public class Audio122792Test {

    /**
     * The receiver strips this prefix, so events hold short names such as PLAYLIST_SAVED.
     */
    private static final String PREFIX = "com.fenmevia.suraharrahmanmp3.Audio122792.PlaylistManager.broadcast.";
    private static final String FULL = "Surah Ar-Rahman, full recitation";
    private static final String FILE = "Audio122792_playlist.json";
    /**
     * Each row reads as its title and description joined by " - "; only the first row's title is
     * FULL.
     */
    private static final List<String> ROWS = asList(FULL + " - The whole surah in one track",
            "recitation_a - Further recitations of the surah",
            "recitation_b - Further recitations of the surah");

    private AppHost host;
    /** The manager's broadcasts as they reach the main thread; LOADED and NOT_LOADED with the status then. */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // The manager's static current playlist is cleared, so a list left by an earlier test is
        // not reused.
        Audio122792_PlaylistManager.setCurrentPlaylist(null);
        newHost();
    }

    @Test
    public void listsExpandedPlaylistSavesItAndLoadsTheSavedFileNextTime() {
        ActivityController<Audio122792> first = open();
        // With no saved file the load fails as NOT_FOUND, and the list is expanded and then saved;
        // the file exists afterwards.
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(ROWS, rows(first.get()));
        assertTrue(host.app.getFileStreamPath(FILE).exists());

        first.pause().stop().destroy(); // onStop saves the list once more
        events.clear();
        Audio122792 second = open().get();
        // The leading SAVED is the one the first screen's onStop asked for; the second screen then
        // loads that file as FRESH and saves it again.
        assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_LOADED:FRESH", "PLAYLIST_SAVED"), events);
        assertEquals(ROWS, rows(second));
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        Audio122792 screen = open().get();
        row(screen, 0).performClick();
        host.pump();

        AudioService service = service();
        assertTrue(service.isPlaying());
        // An asset track plays as a file, not as a stream.
        assertFalse(service.isStreaming());
        assertEquals(FULL, text(screen, R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(3000, seekBar.getMax());
        assertEquals("0:03", text(screen, R.id.time_total));
        // Only the playing row shows its indicator.
        assertEquals(asList(View.VISIBLE, View.INVISIBLE, View.INVISIBLE), indicators(screen));

        idle(1000); // the bar and the time follow the player (Robolectric's frames add a few ms)
        // Dividing by 1000 tolerates the few extra milliseconds the frames add.
        assertEquals(1, seekBar.getProgress() / 1000);
        assertEquals("0:01", text(screen, R.id.time_current));
    }

    @Test
    public void playPauseNextPreviousAndSeekBar() {
        Audio122792 screen = open().get();
        row(screen, 0).performClick();
        host.pump();
        idle(1000);

        click(screen, R.id.pause);
        assertTrue(service().isPaused());
        int position = service().getCurrentPosition();
        View time = screen.findViewById(R.id.time_current);
        // Right after the pause the time is hidden, then it toggles every 500 ms.
        assertEquals(View.INVISIBLE, time.getVisibility()); // the paused time blinks
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        // The player's position does not move while paused.
        assertEquals(position, service().getCurrentPosition());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        click(screen, R.id.play); // resumes where it paused
        assertTrue(service().isPlaying());
        // The time reads "0:01" again, so playback resumed where it stopped rather than from the
        // start.
        assertEquals("0:01", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(screen, R.id.next);
        assertEquals("recitation_a", text(screen, R.id.track_title));
        assertTrue(service().isPlaying());
        click(screen, R.id.prev);
        assertEquals(FULL, text(screen, R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.pump();
        assertEquals(2000, service().getCurrentPosition());
        assertEquals("0:02", text(screen, R.id.time_current));
    }

    /** The paused time stops blinking while the screen is stopped and blinks again once it starts. */
    @Test
    public void pausedBlinkStopsWithTheScreenAndStartsAgainWithIt() {
        ActivityController<Audio122792> controller = open();
        Audio122792 screen = controller.get();
        row(screen, 0).performClick();
        host.pump();
        click(screen, R.id.pause);
        View time = screen.findViewById(R.id.time_current);

        controller.pause().stop();
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        controller.restart().resume();
        host.pump();
        int shown = time.getVisibility();
        idle(500);
        assertTrue(shown != time.getVisibility());
    }

    // At a track's end the service follows the repeat mode
    @Test
    public void trackEndFollowsRepeatMode() {
        Audio122792 screen = open().get();
        row(screen, 1).performClick();
        host.pump();
        // With repeat off, row 1 ends after 3000 ms and row 2 follows.
        idle(3000);
        assertEquals("recitation_b", text(screen, R.id.track_title));
        assertTrue(service().isPlaying());
        idle(3000);
        // With repeat off, the end of the last track stops playback.
        assertTrue(service().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // One click sets ONE_TRACK, so recitation_b replays at its end.
        click(screen, R.id.indicator_repeat);
        row(screen, 2).performClick();
        host.pump();
        idle(3000);
        assertEquals("recitation_b", text(screen, R.id.track_title));
        assertTrue(service().isPlaying());

        // A second click sets ALL_TRACKS, so the last track's end wraps to the first track.
        click(screen, R.id.indicator_repeat);
        idle(3000);
        assertEquals(FULL, text(screen, R.id.track_title));
        assertTrue(service().isPlaying());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuSurviveARestart() {
        ActivityController<Audio122792> controller = open();
        Audio122792 screen = controller.get();
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, service().getShuffleMode());
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistShuffleMode.SEQUENTIAL, service().getShuffleMode());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistRepeatMode.ONE_TRACK, service().getRepeatMode());

        // Menu selections change the modes without a toast, so the count must stay the same.
        int toasts = ShadowToast.shownToastCount();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.PlaylistRepeatMode.ALL_TRACKS, service().getRepeatMode());

        controller.pause().stop().destroy();
        newHost(); // a new player service: the modes can only come from the preferences
        Audio122792 restarted = open().get();
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.PlaylistRepeatMode.ALL_TRACKS, service().getRepeatMode());
        // The shadow returns the menu the activity created; onPrepareOptionsMenu sets its checked
        // states from the current modes.
        Menu menu = shadowOf(restarted).getOptionsMenu();
        restarted.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    // With shuffle on: each row plays the track it shows, Next walks every track once
    @Test
    public void shuffleKeepsRowsPlayingTheirTracksAndNextPlaysEachTrackOnce() {
        Audio122792 screen = open().get();
        click(screen, R.id.indicator_shuffle);
        List<String> titles = asList(FULL, "recitation_a", "recitation_b");
        for (int i = 0; i < titles.size(); i++) {
            // Even with shuffle on, each row plays the track it shows.
            row(screen, i).performClick();
            host.pump();
            assertEquals(titles.get(i), text(screen, R.id.track_title));
        }
        assertEquals(ROWS, rows(screen));
        // played starts with recitation_b, the track playing after the loop, then takes the title
        // after each Next; the first three being distinct means one shuffled round covers every
        // track once.
        List<String> played = new ArrayList<>(asList("recitation_b"));
        for (int i = 0; i < titles.size(); i++) {
            click(screen, R.id.next);
            played.add(text(screen, R.id.track_title));
        }
        assertEquals(3, new java.util.HashSet<>(played.subList(0, 3)).size());
        assertEquals("recitation_b", played.get(3)); // the round starts again

        // With shuffle off, Next from recitation_b, the last row, gives the first track.
        click(screen, R.id.indicator_shuffle);
        click(screen, R.id.next);
        assertEquals(FULL, text(screen, R.id.track_title));
    }

    @Test
    public void shareFromMenuDescribesPlayingElseSelectedElseApp() {
        Audio122792 screen = open().get();
        assertEquals("Listening to Surah Ar-Rahman MP3", share(screen));
        click(screen, R.id.next); // selects the first track without playing it
        // Next only selected the track, so the player is unprepared and the share uses the
        // selection.
        assertFalse(service().isPrepared());
        assertEquals("Listening to " + FULL, share(screen));
        row(screen, 1).performClick();
        host.pump();
        assertEquals("Listening to recitation_a", share(screen));
    }

    @Test
    public void rowShareStopAndGoToCurrentTrack() {
        Audio122792 screen = open().get();
        // The item is found by title in the long-press menu; a true result means the screen
        // handled it.
        assertTrue(screen.onContextItemSelected(contextItem(screen, 2, "Share")));
        assertEquals("Listening to recitation_b", sent(screen));

        row(screen, 0).performClick();
        host.pump();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.pump();
        assertTrue(service().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("0:00", text(screen, R.id.time_current));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsAgainShowingTheSpinnerUntilExpanded() {
        Audio122792 screen = open().get();
        // The real refresh item from the activity's options menu; its action view stays expanded
        // as a spinner while the list is being rebuilt.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh);
        assertFalse(refresh.isActionViewExpanded());
        events.clear();

        assertTrue(screen.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        // Expansion runs off the main thread, so the test waits in real time for the save.
        assertTrue(host.await(() -> events.contains("PLAYLIST_SAVED")));
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        // The spinner collapses once the list has been expanded and saved.
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, rows(screen).size());
    }

    @Test
    public void rotationKeepsTitleAndModes() {
        ActivityController<Audio122792> controller = open();
        row(controller.get(), 0).performClick();
        host.pump();
        click(controller.get(), R.id.indicator_repeat);
        click(controller.get(), R.id.indicator_shuffle);
        events.clear();

        // recreate() stands in for a rotation; events were cleared first, so settled() sees only
        // broadcasts from the new instance.
        controller.recreate();
        Audio122792 rotated = controller.get();
        assertTrue(host.await(() -> settled(events)));
        assertEquals(FULL, text(rotated, R.id.track_title));
        assertEquals(View.VISIBLE, rotated.findViewById(R.id.pause).getVisibility());
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.PlaylistRepeatMode.ONE_TRACK, service().getRepeatMode());
        Menu menu = shadowOf(rotated).getOptionsMenu();
        rotated.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    // While a track plays: the rebuilt list keeps that track current
    @Test
    public void refreshWhilePlayingKeepsThePlayingTrackCurrent() {
        Audio122792 screen = open().get();
        row(screen, 1).performClick();
        host.pump();
        events.clear();
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        // The rebuild runs while recitation_a plays; the wait ends at its save.
        assertTrue(host.await(() -> events.contains("PLAYLIST_SAVED")));

        assertEquals("recitation_a", text(screen, R.id.track_title));
        assertTrue(service().isPlaying());
        // The indicator stays on row 1 after the rebuild.
        assertEquals(asList(View.INVISIBLE, View.VISIBLE, View.INVISIBLE), indicators(screen));
        click(screen, R.id.next);
        assertEquals("recitation_b", text(screen, R.id.track_title));
    }

    // The manager's age check and error path: such a saved list is not used, the list is expanded
    @Test
    public void staleFutureOrUnreadableSavedListIsExpandedAgain() throws Exception {
        // The first screen is opened and closed so a saved file exists to tamper with.
        close(open());
        File file = host.app.getFileStreamPath(FILE);
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        long now = System.currentTimeMillis();
        // put changes saved in place, but each toString is taken right after its put, so the
        // strings differ only in "saved": two days before now, one hour ahead of now, and text
        // that is not JSON.
        String[] contents = {saved.put("saved", now - 2 * 86400000L).toString(),
                saved.put("saved", now + 3600000L).toString(), "not a playlist"};
        // A time two days old and one in the future both count as STALE; unparsable text gives
        // ERROR_LOADING.
        String[] statuses = {"STALE", "STALE", "ERROR_LOADING"};
        for (int i = 0; i < contents.length; i++) {
            Files.write(file.toPath(), contents[i].getBytes(StandardCharsets.UTF_8));
            events.clear();
            ActivityController<Audio122792> screen = open();
            assertEquals(asList("PLAYLIST_NOT_LOADED:" + statuses[i], "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
            assertEquals(ROWS, rows(screen.get()));
            close(screen);
        }
    }

    // ---- helpers ----

    /** A new AppHost (a new player service), and a receiver for the manager's broadcasts. */
    private void newHost() {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(PREFIX + name);
        }
        // A broadcast carrying CATEGORY_DEFAULT matches only a filter that lists that category, so
        // it is added alongside the actions.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String name = intent.getAction().substring(PREFIX.length());
                // PLAYLIST_LOADED and PLAYLIST_NOT_LOADED both end in "LOADED"; the manager's
                // status is read when the broadcast arrives and appended, as in
                // "PLAYLIST_NOT_LOADED:NOT_FOUND".
                events.add(name.endsWith("LOADED")
                        ? name + ":" + Audio122792_PlaylistManager.readStatus(host.app) : name);
            }
        }, filter);
    }

    /** Launches the screen and waits until its list is loaded or expanded, and saved. */
    private ActivityController<Audio122792> open() {
        // Only events recorded after this index count, so leftovers from an earlier screen cannot
        // satisfy the wait.
        int before = events.size();
        ActivityController<Audio122792> controller = Robolectric.buildActivity(Audio122792.class).setup();
        assertTrue(host.await(() -> settled(events.subList(before, events.size()))));
        return controller;
    }

    /**
     * Scans back to the latest load or expansion and requires a save after it:
     * [NOT_LOADED:NOT_FOUND, EXPANDED, SAVED] settles at index 1, while [SAVED, LOADED:FRESH] does
     * not; NOT_LOADED never matches because it starts "PLAYLIST_NOT".
     */
    private static boolean settled(List<String> events) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).startsWith("PLAYLIST_LOADED") || events.get(i).equals("PLAYLIST_EXPANDED")) {
                return events.subList(i, events.size()).contains("PLAYLIST_SAVED");
            }
        }
        return false;
    }

    /** Closes the screen and waits for the save its onStop asks for. */
    private void close(ActivityController<Audio122792> screen) {
        events.clear();
        screen.pause().stop().destroy();
        // The save runs off the main thread, so the wait is in real time.
        assertTrue(host.await(() -> events.contains("PLAYLIST_SAVED")));
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.pump();
    }

    private void click(Audio122792 screen, int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    private static String text(Audio122792 screen, int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    private static RecyclerView list(Audio122792 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Laying out at 1080 x 4000 creates a child for every row, so child index equals adapter
        // position while all rows fit and the list is unscrolled.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static View row(Audio122792 screen, int index) {
        return list(screen).getChildAt(index);
    }

    private static List<String> rows(Audio122792 screen) {
        RecyclerView list = list(screen);
        List<String> rows = new ArrayList<>();
        // Rows are read from the laid-out children, so only rows that were laid out are counted.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + " - "
                    + ((TextView) row.findViewById(R.id.description)).getText());
        }
        return rows;
    }

    private static List<Integer> indicators(Audio122792 screen) {
        RecyclerView list = list(screen);
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(list.getChildAt(i).findViewById(R.id.indicator).getVisibility());
        }
        return shown;
    }

    /** Chooses Share in the options menu; the text of the ACTION_SEND the screen started. */
    private static String share(Audio122792 screen) {
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
        return sent(screen);
    }

    private static String sent(Audio122792 screen) {
        // Each call takes the oldest started-activity intent off the queue, so every share reads
        // its own intent.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The item titled so in the context menu that a long press on the row builds. */
    private static MenuItem contextItem(Audio122792 screen, int index, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu fills the menu the same way a long press on the row does.
        row(screen, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares the String with the CharSequence title by content.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no " + title + " in the context menu of row " + index);
    }
}
