/*
 * Exercises Playlist through small playlists built by the expander: index movement under repeat
 * and shuffle modes, saving and reloading through PlaylistStore, folder expansion and its
 * cancellation, the three comparison methods, TimeFormatter output, and AudioService advancing at
 * each track end. Most tests build a playlist with playlist() and read it back with sources(), so
 * expected contents can be written as plain strings. The service test drives playback by moving
 * the main looper forward with endTrack(), and it changes the repeat mode between track ends to
 * check each mode in turn.
 */
package com.fenmevia.suraharrahmanmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import com.fenmevia.suraharrahmanmp3.Playlist.PlaylistAdvanceType;
import com.fenmevia.suraharrahmanmp3.Playlist.PlaylistRepeatMode;

/** Playlist rules: advancing, store round trip, expansion, comparisons; time format; repeat at track end. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Robolectric application context; the store test reads and writes files through it and the
     * expansion test reads resource arrays through it.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Uses each file name as the source, the title and the description, and makes every type
     * "asset", all under folder Audio122647/playlist_5. With no files it still returns an empty
     * playlist, which the last step of the first test relies on.
     */
    private static Playlist playlist(String id, String... files) {
        String[] types = new String[files.length];
        Arrays.fill(types, "asset");
        return new Playlist.PlaylistExpander(id, "Audio122647/playlist_5")
                .startExpanding(files, files, files, types).getExpandedPlaylist();
    }

    /**
     * Flattens each item to source:type:title in list order, so one assertEquals checks order,
     * kind and title together, e.g. "a.wav:ASSET:a.wav" for an asset track.
     */
    private static List<String> sources(Playlist p) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            out.add(p.getItem(i).source + ":" + p.getItem(i).type + ":" + p.getItem(i).title);
        }
        return out;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAndShuffleKeepsTheCurrentTrack() {
        Playlist p = playlist("id", "a", "b", "c");
        // Start in the middle, so AUTOMATIC from 1 to 2 is a plain step with no wrap.
        p.setCurrentIndex(1);
        assertTrue(p.next(PlaylistAdvanceType.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        // At the last track: AUTOMATIC stops unless ALL_TRACKS (ONE_TRACK is the player's replay).
        for (PlaylistRepeatMode mode : new PlaylistRepeatMode[] {PlaylistRepeatMode.OFF, PlaylistRepeatMode.ONE_TRACK}) {
            p.repeatMode = mode;
            assertFalse(mode.name(), p.next(PlaylistAdvanceType.AUTOMATIC));
            assertEquals(2, p.getCurrentIndex());
        }
        // MANUAL wraps from the last track to 0 even though the loop left ONE_TRACK set;
        // previous() then wraps from 0 back to 2.
        assertTrue(p.next(PlaylistAdvanceType.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        // With ALL_TRACKS, AUTOMATIC also wraps, from 2 back to 0.
        p.repeatMode = PlaylistRepeatMode.ALL_TRACKS;
        assertTrue(p.next(PlaylistAdvanceType.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());

        // An empty playlist has nowhere to move, so even MANUAL returns false.
        assertFalse(playlist("id").next(PlaylistAdvanceType.MANUAL));
    }

    @Test
    public void shuffleModeFollowsAShuffledOrderEachTrackOnceAndKeepsTheItems() {
        // Ten tracks, so a repeated or skipped index would show up in the HashSet size check.
        Playlist big = playlist("id", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9");
        List<String> listed = sources(big);
        big.setCurrentIndex(4);
        // Built (or loaded) in SHUFFLE mode: no shuffle() call first.
        big.shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
        // The round starts with the current index 4 and records each index AUTOMATIC moves to; the
        // size <= 10 guard ends the loop at 11 entries if AUTOMATIC never returned false.
        List<Integer> round = new ArrayList<>(Arrays.asList(4));
        while (round.size() <= 10 && big.next(PlaylistAdvanceType.AUTOMATIC)) {
            round.add(big.getCurrentIndex());
        }
        // One round plays every track once, then AUTOMATIC stops (the list order would stop after 9).
        assertEquals(10, round.size());
        assertEquals(10, new HashSet<>(round).size());
        assertEquals(listed, sources(big));
        // AUTOMATIC stopped on the round's last track, round.get(9), so previous() walks the
        // shuffled order back to round.get(8).
        assertTrue(big.previous());
        assertEquals(round.get(8), (Integer) big.getCurrentIndex());
        // From round.get(8), the first MANUAL step reaches round.get(9).
        big.next(PlaylistAdvanceType.MANUAL);
        big.next(PlaylistAdvanceType.MANUAL); // MANUAL wraps to the round's start
        assertEquals(4, big.getCurrentIndex());
        // With ALL_TRACKS, AUTOMATIC from the round's last track returns to 4 instead of stopping.
        big.repeatMode = PlaylistRepeatMode.ALL_TRACKS;
        big.setCurrentIndex(round.get(9));
        assertTrue(big.next(PlaylistAdvanceType.AUTOMATIC));
        assertEquals(4, big.getCurrentIndex());

        // shuffle() changes only the play order: the current item object and the listed order both
        // stay.
        big.setCurrentIndex(7);
        AudioItem current = big.getCurrentItem();
        big.shuffle();
        assertSame(current, big.getCurrentItem());
        assertEquals(listed, sources(big));
        // Back in SEQUENTIAL, MANUAL follows the list order again, from 7 to 8, whatever the
        // shuffled order was.
        big.shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
        big.next(PlaylistAdvanceType.MANUAL);
        assertEquals(8, big.getCurrentIndex());
    }

    @Test
    public void storeRoundTripKeepsThePlaylistAndRejectsMissingOrBadFiles() throws Exception {
        // One asset and one stream, so the round trip must keep each item's type.
        String[] files = {"a.wav", "http://radio"};
        Playlist p = new Playlist.PlaylistExpander("Audio122647", "Audio122647/playlist_5")
                .startExpanding(files, files, files, new String[] {"asset", "stream"}).getExpandedPlaylist();
        p.title = "Title";
        p.setCurrentIndex(1);
        p.repeatMode = PlaylistRepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
        p.playbackState = AudioService.PlaybackState.Paused;
        // Taken before save so the stored timestamp can be bounded between this and the time after
        // loading.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistStore(p).save(app, "p.json");

        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, "p.json");
        // Every field set on p above is compared against this playlist, which is read from the
        // loaded store.
        Playlist q = store.getPlaylistClone(app);
        assertTrue(store.milliSecondsSinceEpochWhenSaved >= before
                && store.milliSecondsSinceEpochWhenSaved <= System.currentTimeMillis());
        // name and folder both equal the expander's folder argument, and id equals its first
        // argument.
        assertEquals(Arrays.asList("Audio122647", "Audio122647/playlist_5", "Audio122647/playlist_5", "Title"),
                Arrays.asList(q.id, q.name, q.folder, q.title));
        assertEquals(Arrays.asList("a.wav:ASSET:a.wav", "http://radio:STREAM:http://radio"), sources(q));
        assertEquals(1, q.getCurrentIndex());
        assertEquals(PlaylistRepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, q.shuffleMode);
        assertEquals(AudioService.PlaybackState.Paused, q.playbackState);

        try {
            // A file that was never written must fail with FileNotFoundException in particular.
            new Playlist.PlaylistStore().load(app, "missing.json");
            fail("missing file");
        } catch (FileNotFoundException expected) {
        }
        // Two bad contents: text that is not a playlist, and a record with an unknown repeat mode.
        // Each must fail with an IOException other than FileNotFoundException, so a present but
        // bad file is told apart from a missing one.
        for (String bad : new String[] {"not a playlist", "{\"saved\":1,\"repeatMode\":\"SOMETIMES\"}"}) {
            try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
                out.write(bad.getBytes("UTF-8"));
            }
            try {
                new Playlist.PlaylistStore().load(app, "bad.json");
                fail(bad);
            } catch (FileNotFoundException unexpected) {
                // FileNotFoundException is a subclass of IOException, so it is caught first;
                // otherwise it would pass as the expected failure.
                fail(bad);
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void expanderTurnsAFolderIntoOneAssetTrackPerFile() {
        new Playlist.PlaylistExpander(app); // the screens' constructor, which makes the assets known
        String[] files = {"full_recitation.wav", "more_recitations"};
        String[] titles = {"Full", "More"};
        String[] descriptions = {"Whole", "Further"};
        String[] types = {"asset", "folder"};
        // The folder entry turns into one asset track per file inside more_recitations, titled by
        // the file name without extension, while the plain asset keeps its given title "Full".
        Playlist p = new Playlist.PlaylistExpander("owner", "Audio122792/playlist_1")
                .startExpanding(files, titles, descriptions, types).getExpandedPlaylist();
        assertEquals("owner", p.id);
        assertEquals(Arrays.asList("full_recitation.wav:ASSET:Full", "more_recitations/recitation_a.wav:ASSET:recitation_a",
                "more_recitations/recitation_b.wav:ASSET:recitation_b"), sources(p));
        // Tracks expanded from the folder entry take that entry's description.
        assertEquals("Further", p.getItem(2).description);
        // isExpandable works on the screens' resource arrays rather than on the arrays passed
        // above.
        assertTrue(Playlist.isExpandable(app, R.array.Audio122792_track_types, R.array.Audio122792_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio122647_track_types, R.array.Audio122647_track_files));

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("owner", "Audio122792/playlist_1");
        // Cancelling before startExpanding means the later expansion gives no playlist:
        // getExpandedPlaylist returns null.
        cancelled.cancelExpanding();
        assertNull(cancelled.startExpanding(files, titles, descriptions, types).getExpandedPlaylist());
    }

    @Test
    public void matchesIsEqualToAndHasSameTracksCompareIdTracksAndList() {
        Playlist p = playlist("one", "a", "b");
        Playlist copy = new Playlist(p);
        Playlist otherId = playlist("two", "a", "b");
        Playlist reversed = playlist("one", "b", "a");
        // By these results, matches follows the id (true for the reversed list with the same id),
        // isEqualTo follows track order (true for the other id, false for the reversed list), and
        // hasSameTracks is false even for a copy made with the copy constructor.
        assertEquals(Arrays.asList(true, true, false), Arrays.asList(p.matches(copy), p.isEqualTo(copy), p.hasSameTracks(copy)));
        assertEquals(Arrays.asList(false, true, false),
                Arrays.asList(p.matches(otherId), p.isEqualTo(otherId), p.hasSameTracks(otherId)));
        assertEquals(Arrays.asList(true, false), Arrays.asList(p.matches(reversed), p.isEqualTo(reversed)));
        assertTrue(p.hasSameTracks(p));
    }

    @Test
    public void timeFormat() {
        // Under an hour the output is m:ss. 3723000 ms is 1 h 2 min 3 s, so the hours field
        // appears and the minutes get two digits.
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }

    @Test
    public void serviceRepeatsOneTrackWrapsAllTracksAndStopsAfterTheLast() {
        AppHost host = new AppHost();
        AudioService service = host.service(AudioService.class);
        // Remote tracks: ShadowMediaPlayer plays them without a connection (an asset's
        // AssetFileDescriptor cannot be closed on Java 17 without --add-opens java.base/java.io).
        String[] files = {"a.mp3", "b.mp3"};
        // Both tracks are of type url; see the note above.
        Playlist p = new Playlist.PlaylistExpander("id", "Audio122647/playlist_5")
                .startExpanding(files, files, files, new String[] {"url", "url"}).getExpandedPlaylist();
        // The modes are changed on p after it is handed over, and the service follows those
        // changes at each track end, as the steps below check.
        service.setPlaylist(p);
        p.repeatMode = PlaylistRepeatMode.ONE_TRACK;
        // The play action with the TRACK_INDEX extra of 1 starts at the second track.
        host.app.startService(new Intent(service.getPlayAction()).setClass(host.app, AudioService.class)
                .putExtra("com.fenmevia.suraharrahmanmp3.extra.TRACK_INDEX", 1));
        host.pump();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // ONE_TRACK replays the finished track, so the index stays 1 and playback continues.
        endTrack(); // each track plays 3 s
        assertEquals(1, p.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        p.repeatMode = PlaylistRepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last track, 1, to 0.
        endTrack();
        assertEquals(0, p.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        p.repeatMode = PlaylistRepeatMode.OFF;
        // OFF moves normally from 0 to 1; the end of that last track then stops playback and
        // leaves the index at 1.
        endTrack();
        assertEquals(1, p.getCurrentIndex());
        assertEquals("b.mp3", service.getNowPlayingText());
        endTrack();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(1, p.getCurrentIndex());
    }

    private static void endTrack() {
        // Moves the main looper 3.1 s ahead, just past one 3 s track, so exactly one track end
        // falls inside each call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    }
}
