/*
 * Robolectric tests that drive the Audio122647 screen through row taps, button clicks, menu items
 * and simulated time, then check both the views and the AudioService that AppHost joins to it.
 * Every helper that acts also pumps the host, so service intents and the broadcasts they cause
 * have settled before an assertion runs. Time moves only through advance(), which steps the main
 * looper clock and then pumps. The controller field always holds the screen that open() built
 * last; rotation and restart tests replace it.
 */
package com.fenmevia.suraharrahmanmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The screen Audio122647 (a fixed playlist: 2 assets, 1 url, 1 stream) with its AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio122647Test {

    private static final String T1 = "Surah Ar-Rahman, verses 1-13";
    private static final String T2 = "Surah Ar-Rahman, verses 14-36";
    private static final String T3 = "Surah Ar-Rahman, verses 37-78";
    private static final String T4 = "Quran Radio";
    /**
     * The third track's address; the share text of that track ends with it.
     */
    private static final String URL3 = "http://127.0.0.1/audio/verses_37_78.mp3";

    private AppHost host;
    private ActivityController<Audio122647> controller;

    @Before
    public void setUp() {
        // A new host per test gives a fresh AudioService and a fresh broadcast manager, so nothing
        // from earlier tests reacts.
        host = new AppHost();
    }

    // ---- the screen opens and lists its playlist ----

    @Test
    public void opensAndListsItsPlaylist() {
        Audio122647 s = open();
        RecyclerView list = s.findViewById(R.id.recycler);
        // Four rows: two assets, one url and one stream, in this order.
        assertEquals(4, list.getAdapter().getItemCount());
        String[] titles = {T1, T2, T3, T4};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(s, i), R.id.title));
        }
        // Before anything has been chosen the title reads "No track"; after a stop it is empty
        // instead.
        assertEquals("No track", text(s, R.id.track_title));
        assertEquals(View.VISIBLE, s.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.pause).getVisibility());
    }

    // ---- tapping a row plays that track ----

    @Test
    public void tappingARowPlaysItsTrack() {
        Audio122647 s = open();
        tapRow(s, 1);
        AudioService service = service();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // The item's source is the asset's file name, not its title.
        assertEquals("verses_14_36.wav", service.getCurrentItem().source);
        assertEquals(T2, text(s, R.id.track_title));
        assertEquals(View.GONE, s.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.pause).getVisibility());
        // The 3000 ms duration from AppHost's media info shows as "0:03" and becomes the seek
        // bar's maximum.
        assertEquals("0:03", text(s, R.id.time_total));
        SeekBar bar = s.findViewById(R.id.seekbar);
        assertEquals(3000, bar.getMax());
        assertEquals(View.VISIBLE, row(s, 1).findViewById(R.id.indicator).getVisibility());

        advance(1000);
        // The bar may lag the player by one update, so progress is checked to lie between 1000 and
        // the player's position rather than to equal either.
        assertTrue(bar.getProgress() >= 1000 && bar.getProgress() <= service.getCurrentPosition());
        assertEquals("0:01", text(s, R.id.time_current));
    }

    // ---- play, pause, next, previous and the seek bar ----

    @Test
    public void controlButtonsAndSeekBarDriveTheService() {
        Audio122647 s = open();
        AudioService service = service();
        tapRow(s, 0);

        // Next from index 0 moves the service to index 1 and keeps playing.
        click(s, R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(T2, text(s, R.id.track_title));
        click(s, R.id.prev);
        assertEquals(T1, service.getCurrentItem().title);
        assertEquals(T1, text(s, R.id.track_title));

        click(s, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, s.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.pause).getVisibility());
        click(s, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(T1, service.getCurrentItem().title);
        assertEquals(View.VISIBLE, s.findViewById(R.id.pause).getVisibility());

        SeekBar bar = s.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true acts like a user drag; the pump delivers the
        // seek to the service.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.pump();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(s, R.id.time_current));
    }

    /** The paused time stops blinking while the screen is stopped and blinks again once it starts. */
    @Test
    public void pausedBlinkStopsWithTheScreenAndStartsAgainWithIt() {
        Audio122647 s = open();
        tapRow(s, 0);
        click(s, R.id.pause);
        View time = s.findViewById(R.id.time_current);

        // While the screen is stopped the blink must not toggle, so the time stays visible at both
        // checks 500 ms apart.
        controller.pause().stop();
        advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        // After restart and resume one 500 ms step must change the visibility, showing the blink
        // runs again.
        controller.restart().resume();
        host.pump();
        int shown = time.getVisibility();
        advance(500);
        assertTrue(shown != time.getVisibility());
    }

    /** At a track's end the service follows the repeat mode. */
    @Test
    public void trackEndFollowsTheRepeatMode() {
        Audio122647 s = open();
        AudioService service = service();
        tapRow(s, 0);
        // 3000 ms equals the track's length, so the track completes within this step.
        advance(3000);                      // OFF, not the last: the next track plays
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(T2, text(s, R.id.track_title));

        menu(s, R.id.repeat_mode_single);   // ONE_TRACK: the same track again from its start
        // 3100 ms passes the end of track 1, which began near the previous step's end; a position
        // under 1000 shows the same track started over.
        advance(3100);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        int position = service.getCurrentPosition();
        assertTrue("replayed from its start: " + position, position >= 0 && position < 1000);

        menu(s, R.id.repeat_mode_all);      // ALL_TRACKS: the last wraps to the first
        // The stream row is the last one; it also lasts 3000 ms under AppHost's media info.
        tapRow(s, 3);
        advance(3000);
        assertEquals(T1, service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        menu(s, R.id.repeat_mode_off);      // OFF after the last: stopped
        tapRow(s, 3);
        advance(3000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, s.findViewById(R.id.play).getVisibility());
        // A stop after the last track leaves the title empty, unlike the "No track" shown before
        // any choice.
        assertEquals("", text(s, R.id.track_title));
    }

    // ---- shuffle and repeat ----

    @Test
    public void modeButtonsCycleWithToastsAndReachTheService() {
        Audio122647 s = open();
        AudioService service = service();
        // The repeat button steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from
        // OFF.
        Playlist.PlaylistRepeatMode[] cycle = {Playlist.PlaylistRepeatMode.ONE_TRACK,
                Playlist.PlaylistRepeatMode.ALL_TRACKS, Playlist.PlaylistRepeatMode.OFF};
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        for (int i = 0; i < cycle.length; i++) {
            click(s, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(cycle[i], service.getRepeatMode());
        }
        click(s, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, service.getShuffleMode());
        click(s, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void modesFromTheMenuSurviveARestart() {
        Audio122647 s = open();
        menu(s, R.id.shuffle_mode_on);
        menu(s, R.id.repeat_mode_single);
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.PlaylistRepeatMode.ONE_TRACK, service().getRepeatMode());
        // The first screen is destroyed before the new host replaces the service it was bound to.
        controller.pause().stop().destroy();

        host = new AppHost();               // a new process: a fresh service, only the preferences left
        Audio122647 again = open();
        // optionsMenu both inflates and prepares the menu, so the checked items reflect the modes
        // read back from preferences.
        Menu menu = optionsMenu(again);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.PlaylistRepeatMode.ONE_TRACK, service().getRepeatMode());
    }

    // ---- share, stop and go to current track ----

    @Test
    public void shareTellsThePlayingElseTheSelectedElseTheApp() {
        Audio122647 s = open();
        // With nothing playing or selected, the share names the app.
        assertEquals("Listening to Surah Ar-Rahman MP3", share(s));
        tapRow(s, 2);
        // A playing url track is shared with its title followed by its address.
        assertEquals("Listening to " + T3 + " " + URL3, share(s));
        menu(s, R.id.stop);
        click(s, R.id.next);                // stopped: only the selection moves, to the stream
        // The stream row is shared with its address as well.
        assertEquals("Listening to " + T4 + " http://127.0.0.1:8000", share(s));
        // An asset row's share holds its title only.
        assertEquals("Listening to " + T1, shareRow(s, 0));
    }

    @Test
    public void stopFromTheMenuAndGoToCurrentTrack() {
        Audio122647 s = open();
        tapRow(s, 0);
        menu(s, R.id.stop);
        AudioService service = service();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // A stop releases the player, so it is no longer prepared.
        assertFalse(service.isPrepared());
        assertEquals(View.VISIBLE, s.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.pause).getVisibility());
        assertEquals("0:00", text(s, R.id.time_current));
        assertEquals("", text(s, R.id.track_title));

        menu(s, R.id.goto_current_track);
        // With nothing playing, going to the current track only shows a toast.
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }

    // ---- no refresh on this screen ----

    @Test
    public void optionsMenuHasNoRefresh() {
        Menu menu = optionsMenu(open());
        // This screen's menu has no refresh item, while share and stop are present.
        assertNull(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.share));
        assertNotNull(menu.findItem(R.id.stop));
    }

    // ---- rotation ----

    @Test
    public void rotationKeepsTitleAndModes() {
        Audio122647 s = open();
        tapRow(s, 1);
        click(s, R.id.indicator_repeat);
        menu(s, R.id.shuffle_mode_on);

        // recreate() stands in for a rotation; the pump lets the new instance bind and receive the
        // service's state.
        controller.recreate();
        host.pump();
        Audio122647 turned = controller.get();
        // A different instance proves the activity really was rebuilt.
        assertTrue(turned != s);
        assertEquals(T2, text(turned, R.id.track_title));
        assertEquals(View.VISIBLE, turned.findViewById(R.id.pause).getVisibility());
        Menu menu = optionsMenu(turned);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(T2, service().getCurrentItem().title);
    }

    // ---- the branches these rest on ----

    /** While the service holds another list: its playback leaves this screen alone, next/prev only move the selection. */
    @Test
    public void anotherListInTheServiceOnlyMovesTheSelection() {
        // The service is fetched before the screen opens, so the other screen's list is already in
        // place when this one binds.
        AudioService service = service();
        Playlist.PlaylistExpander px = new Playlist.PlaylistExpander(host.app);
        px.name = "Audio122792/playlist_1";
        px.ownerClassName = "com.fenmevia.suraharrahmanmp3.Audio122792";
        // The other screen's playlist is built from its own array resources and handed to the
        // service directly.
        Playlist other = px.loadTracks(host.app, R.array.Audio122792_track_files, R.array.Audio122792_track_titles,
                R.array.Audio122792_track_descriptions, R.array.Audio122792_track_types).build();
        service.setPlaylist(other);
        Audio122647 s = open();
        // The play intent is delivered straight to the service, as another screen would send it.
        host.deliver(new Intent(service.getPlayAction(), null, host.app, AudioService.class));
        host.pump();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // The screen ignores another list's playback: the title stays "No track" and the play
        // button stays visible.
        assertEquals("No track", text(s, R.id.track_title));
        assertEquals(View.VISIBLE, s.findViewById(R.id.play).getVisibility());

        click(s, R.id.next);
        // With no selection, next selects row 0.
        assertEquals(View.VISIBLE, row(s, 0).findViewById(R.id.indicator).getVisibility());
        click(s, R.id.prev);                // wraps from the first row to the last
        assertEquals(View.VISIBLE, row(s, 3).findViewById(R.id.indicator).getVisibility());
        assertEquals(View.INVISIBLE, row(s, 0).findViewById(R.id.indicator).getVisibility());
        // The service keeps the other list at index 0 and keeps playing; the screen's clicks moved
        // only its own selection.
        assertTrue(service.getPlaylist() == other);
        assertEquals(0, other.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    // ---- helpers ----

    private Audio122647 open() {
        // setup() runs create, start and resume; the pump then delivers the intents started during
        // them.
        controller = Robolectric.buildActivity(Audio122647.class).setup();
        host.pump();
        return controller.get();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private View row(Audio122647 s, int position) {
        RecyclerView list = s.findViewById(R.id.recycler);
        // Measuring and laying out at 1080 x 4000 makes the RecyclerView bind holders for all four
        // rows; an unlaid-out position would have no holder.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tapRow(Audio122647 s, int position) {
        row(s, position).performClick();
        host.pump();
    }

    private void click(Audio122647 s, int id) {
        s.findViewById(id).performClick();
        host.pump();
    }

    private void menu(Audio122647 s, int id) {
        // A RoboMenuItem carrying only the id is passed straight to the handler, bypassing the
        // real menu.
        s.onOptionsItemSelected(new RoboMenuItem(id));
        host.pump();
    }

    /** Share from the options menu: the EXTRA_TEXT it sends. */
    private String share(Audio122647 s) {
        s.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        return sentText(s);
    }

    /** Share from a row's context menu: group 4, item id = the row's position. */
    private String shareRow(Audio122647 s, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(4);
        s.onContextItemSelected(item);
        return sentText(s);
    }

    private String sentText(Audio122647 s) {
        // Work the share posts runs first, so the started activity is queued before it is read.
        host.pump();
        Intent sent = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private Menu optionsMenu(Audio122647 s) {
        MenuBuilder menu = new MenuBuilder(s);
        // onCreateOptionsMenu inflates the items and onPrepareOptionsMenu then sets their checked
        // states; both are needed.
        s.onCreateOptionsMenu(menu);
        s.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void advance(long millis) {
        // idleFor moves the looper clock so timed callbacks such as progress updates, the blink
        // and track completion fire; the pump then delivers the intents they start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.pump();
    }

    private static String text(Object parent, int id) {
        // Accepts either a row view or the screen, so the same helper reads row titles and the
        // player's labels.
        View view = parent instanceof View ? ((View) parent).findViewById(id)
                : ((Audio122647) parent).findViewById(id);
        // String.valueOf turns the CharSequence into a String that assertEquals can compare with a
        // literal.
        return String.valueOf(((TextView) view).getText());
    }
}
