/*
 * Tests Playlist navigation: how next() moves under each repeat mode and advance type, how
 * previous() wraps around, how a shuffled pass covers every track once, and which resource arrays
 * count as expandable. playlist(n) builds the small playlist used here and in PlaylistManagerTest.
 */
package com.solvovia.populer.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Track i gets the name "track" + i + ".wav" and the type "asset". The same names serve as
     * files, titles and descriptions.
     */
    static Playlist playlist(int tracks) {
        String[] files = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "track" + i + ".wav";
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder("Test/playlist", "Test").addTracks(files, files, files, types).build();
    }

    @Test
    public void nextFollowsTheRepeatMode() {
        Playlist playlist = playlist(3);
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.AdvanceType.AUTOMATIC);
        // With repeat off, an automatic advance past the last track leaves the index at -1,
        // meaning no current track.
        assertEquals("repeat off stops after the last track", -1, playlist.getCurrentIndex());

        playlist.setCurrentIndex(2);
        playlist.next(Playlist.AdvanceType.MANUAL);
        // A manual next wraps around even with repeat off.
        assertEquals("a manual next starts over", 0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.next(Playlist.AdvanceType.AUTOMATIC);
        // ONE_TRACK keeps the index on an automatic advance, but a manual next below moves on to
        // 1.
        assertEquals("one track repeats", 0, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceType.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());

        playlist.previous();
        playlist.previous();
        // From 1, the first previous gives 0 and the second wraps to the last index, 2.
        assertEquals("before the first comes the last", 2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledPlaylistVisitsEveryTrackOnceBeforeRepeating() {
        Playlist playlist = playlist(6);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // Resets to -1 so the first next starts at the head of the shuffled order.
        playlist.setCurrentIndex(-1);
        Set<Integer> played = new HashSet<Integer>();
        for (int i = 0; i < 6; i++) {
            playlist.next(Playlist.AdvanceType.AUTOMATIC);
            played.add(playlist.getCurrentIndex());
        }
        // Six distinct indices out of six advances means each track played exactly once.
        assertEquals(6, played.size());
        playlist.next(Playlist.AdvanceType.AUTOMATIC);
        // The seventh automatic advance with repeat off ends the pass at -1.
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.next(Playlist.AdvanceType.AUTOMATIC);
        int first = playlist.getCurrentIndex();
        playlist.next(Playlist.AdvanceType.MANUAL);
        playlist.previous();
        // Going next and then previous returns to the same track, so previous follows the shuffled
        // order rather than index minus one.
        assertEquals("previous walks the shuffled order back", first, playlist.getCurrentIndex());

    }

    @Test
    public void onlyArraysHoldingAPlaylistFileAreExpandable() {
        Context context = RuntimeEnvironment.getApplication();
        // Audio543061's arrays are expandable and Audio543065's are not; PlaylistManagerTest
        // relies on the same split.
        assertTrue(Playlist.isExpandable(context, R.array.Audio543061_track_types, R.array.Audio543061_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio543065_track_types, R.array.Audio543065_track_files));
    }
}
