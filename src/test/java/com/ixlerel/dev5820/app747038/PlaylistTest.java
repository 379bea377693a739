/*
 * Exercises Playlist directly, without services. It covers moving through lists under each repeat
 * and shuffle mode and the three ways two lists or tracks compare. It also covers the loader's
 * JSON file, including a cancelled save and junk content, and how the app's resource arrays build
 * and expand lists. Lists come either from the local helper, whose tracks all share one name per
 * index, or from one screen's resource arrays.
 */
package com.ixlerel.dev5820.app747038;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the PlaylistManagers and the screens rest on: moving through a list under the repeat
 * and shuffle modes, telling lists and tracks apart, and keeping a list in a file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * For count 3 the files, titles and descriptions are all "track0.wav" to "track2.wav", and
     * every type is "asset".
     */
    private static Playlist list(final String id, final int count) {
        final String[] files = new String[count];
        final String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".wav";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander(id, "List").expand(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        final Playlist list = list("a/list", 3);
        // In the default mode next moves on until the last track, then returns false and stays
        // there; previous at index 0 also returns false.
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        assertFalse(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, list.getCurrentIndex());
        list.setCurrentIndex(0);
        assertFalse(list.previous());
        assertEquals(0, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays on a COMPLETED advance (index stays 0) but moves on for MANUAL; at the
        // last index a manual next returns true and stays at 2.
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());
        list.setCurrentIndex(2);
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: from 2 a completed next goes to 0, and previous from 0 goes
        // back to 2.
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(1, list.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        final Playlist list = list("a/list", 6);
        list.setCurrentIndex(4);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling puts the current index, 4, first in the order, and walking next until false
        // visits all six indices exactly once.
        list.shuffle();
        final List<Integer> played = new ArrayList<Integer>(Arrays.asList(list.getCurrentIndex()));
        while (list.next(Playlist.AdvanceReason.MANUAL)) {
            played.add(list.getCurrentIndex());
        }
        assertEquals(4, (int) played.get(0));
        assertEquals(6, new HashSet<Integer>(played).size());
        assertEquals(6, played.size());
        // previous steps back in the shuffled order rather than by index: from the sixth track
        // played it returns to the fifth, played.get(4).
        list.previous();
        assertEquals(played.get(4), (Integer) list.getCurrentIndex());
        // Under ALL_TRACKS the shuffled order wraps: two steps from the fifth pass the last and
        // arrive back at the first, index 4.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.next(Playlist.AdvanceReason.MANUAL);
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(4, list.getCurrentIndex());
    }

    @Test
    public void listsAreTheSameByIdMatchByTracksAndAreIdenticalByOrder() {
        final Playlist first = list("a/list", 6);
        final Playlist second = list("a/list", 6);
        // isSameAs compares ids alone, so the 5-track "a/list" is the same list; matches also
        // needs the same tracks, and isIdentical also needs the same order.
        assertTrue(first.isSameAs(second) && first.matches(second) && first.isIdentical(second));
        assertFalse(first.isSameAs(null));
        assertFalse(first.isSameAs(list("b/list", 6)) || first.matches(list("b/list", 6)));
        assertTrue(first.isSameAs(list("a/list", 5)));
        assertFalse(first.matches(list("a/list", 5)));

        first.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        second.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        first.setCurrentIndex(5);
        // The shuffled order starts with index 5, so it cannot equal the unshuffled 0 to 5; the
        // lists still match but are no longer identical.
        first.shuffle();
        assertTrue(first.matches(second));
        assertFalse(first.isIdentical(second));

        // indexOf finds a track by value across lists and answers its list position, not its place
        // in the shuffled order.
        assertEquals(3, first.indexOf(second.getItem(3)));
        assertEquals(-1, first.indexOf(AudioItem.empty()));
        // Two nulls count as the same, while null against a track, or two different tracks, do
        // not.
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(first.getItem(0), null) || AudioItem.areSame(first.getItem(0), first.getItem(1)));
    }

    @Test
    public void theLoaderKeepsTagsFailsOnJunkAndLeavesTheFileWhenCancelled() throws Exception {
        final Playlist list = list("a/list", 2);
        // A year tag set on one item must survive the file round trip, and the unset artist must
        // stay null.
        list.getItem(1).year = "1999";
        new Playlist.PlaylistLoader(list).save(app, "list.json");

        final Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader(list("a/list", 4));
        cancelled.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        try {
            // A loader marked CANCELLED throws from save and leaves the file as it was; the load
            // below gets the earlier 2-track list back.
            cancelled.save(app, "list.json");
            fail();
        } catch (IOException expected) {
            assertTrue(cancelled.isCancelled());
        }
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "list.json");
        final Playlist copy = loader.createPlaylist(app);
        assertTrue(copy.isIdentical(list));
        assertEquals("1999", copy.getItem(1).year);
        assertNull(copy.getItem(1).artist);
        // The timestamp is written at save time, so it lies within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);

        Files.write(new File(app.getFilesDir(), "junk.json").toPath(), "<html>".getBytes("UTF-8"));
        final Playlist.PlaylistLoader junk = new Playlist.PlaylistLoader();
        // Non-JSON content leaves the loader marked failed instead of throwing out of load.
        junk.load(app, "junk.json");
        assertTrue(junk.isFailed());
    }

    @Test
    public void theScreensArraysGiveAFixedListAndAnExpandableOne() throws Exception {
        // Only the playlist-file screen's arrays count as expandable; the other screen's give a
        // fixed list.
        assertFalse(Playlist.isExpandable(app, R.array.Audioplayer_1589846249_c88643ee22_track_types,
                R.array.Audioplayer_1589846249_c88643ee22_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Audioplayer_1589847081_3f26c444ce_track_types,
                R.array.Audioplayer_1589847081_3f26c444ce_track_files));
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audioplayer_1589846249_c88643ee22/playlist_1";
        final Playlist list = expander.fromResources(app, R.array.Audioplayer_1589846249_c88643ee22_track_files,
                R.array.Audioplayer_1589846249_c88643ee22_track_titles,
                R.array.Audioplayer_1589846249_c88643ee22_track_descriptions,
                R.array.Audioplayer_1589846249_c88643ee22_track_types).build();
        // The folder comes out as the id's first part.
        assertEquals("Audioplayer_1589846249_c88643ee22", list.folder);
        assertTrue(list.getItem(3).type.isLiveStream());
        for (int i = 0; i < 3; i++) {
            assertTrue(list.getItem(i).isAsset());
            // open throws if the asset is missing, so each of the first three tracks must exist as
            // folder/uri in the app's assets.
            app.getAssets().open(list.folder + "/" + list.getItemUri(i)).close();
        }
    }
}
