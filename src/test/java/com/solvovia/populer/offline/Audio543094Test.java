/*
 * Robolectric tests for the Audio543094 screen, whose name the constructor hands to
 * ScreenTestBase. Its five-row playlist is saved to file storage, with a stream at row four. As in
 * Audio543065, when a server answers with a page that is not a status page, the stream's URL is
 * recorded in lastFailedUrl. Its dialog test keeps the tags through one turn and the refresh
 * spinner through a second.
 */
package com.solvovia.populer.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The Audio543094 screen as the launcher starts it, with Robolectric playing the device.
 */
public class Audio543094Test extends ScreenTestBase {
    public Audio543094Test() {
        super("Audio543094");
    }

    @Test
    public void showsItsExpandedPlaylistAndKeepsTheListPosition() throws Exception {
        assertEquals(5, Device.adapter(screen).getItemCount());
        assertEquals("Rainbow", Device.track(screen, 2).title);
        assertTrue(screen.getFileStreamPath("Audio543094_playlist.json").exists());

        keepsTheListPositionWhenReopened();
        // Row three is checked after reopening, so the list order must survive as well as the
        // position.
        assertEquals("Teddy Bear", Device.track(screen, 3).title);
    }

    @Test
    public void playsATappedTrackWithItsControls() {
        // Titles of rows one and two.
        playsRowOneWithTheControls("Counting Song", "Rainbow");
        stopsBlinkingWhenLeftPaused();
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() {
        switchesShuffleAndRepeat();
    }

    @Test
    public void optionsMenuSharesRefreshesStopsAndFindsTheCurrentTrack() {
        // ABC Song is row zero's title.
        worksTheOptionsMenu("ABC Song", true);
    }

    // Robolectric prepares a managed dialog only when it first makes it, so each test shows the
    // track-info dialog once.
    @Test
    public void trackInfoShowsAStreamsServerInfo() throws Exception {
        showsTheStreamsServerInfo(4, "Kids Radio");
    }

    @Test
    public void aStreamWhoseServerGivesNoStatusPageIsNotAskedAgain() throws Exception {
        AudioItem stream = Device.track(screen, 4);
        // A page that is not a status page: the dialog falls back to the title, with no server
        // info.
        stream.uri = Device.serveStatusPage("<html><body>offline</body></html>");
        askTrackInfo(4);
        assertEquals("Kids Radio", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
        // Stored as the exact served URL.
        assertEquals(stream.uri, ((Audio543094) screen).lastFailedUrl);
    }

    @Test
    public void trackInfoOfAnAssetThatCantBeReadShowsTitleAndDescription() {
        showsTheTitleAndDescriptionOfAnAssetThatCantBeRead("Counting Song", "A tone to count along to.");
    }

    @Test
    public void aRestoredLookupWithNoTrackSaysItCant() {
        // Runs on a freshly built screen, not after a turn as in Audio543065Test.
        saysItCantWhenARestoredLookupHasNoTrack();
    }

    @Test
    public void setsASoundAfterThePermissionStepsAndNotWhenDenied() throws Exception {
        setsASoundAfterThePermissionSteps(1);
    }

    @Test
    public void sharesATrackFromItsMenu() {
        sharesARow(1, "Counting Song");
    }

    @Test
    public void keepsTheTrackInfoDialogTheStatusAndTheSpinnerWhenTurned() throws Exception {
        // Tags for row zero; the artist is checked before the turn and the album and year after,
        // so all three must survive the rebuild.
        device.addTags("Audio543094/playlist_984455_245788_543094/abc.wav", "Artist", "Album", "2001");
        device.tapTrack(screen, 1);
        askTrackInfo(0);
        assertEquals("Artist", dialogText(R.id.artist_text));
        screen = device.rotate();
        device.run();
        assertEquals("ABC Song", dialogText(R.id.title_text));
        assertEquals("Album", dialogText(R.id.album_text));
        assertEquals("2001", dialogText(R.id.year_text));
        assertEquals("Counting Song", Device.text(screen, R.id.track_title));

        // Refresh with STATUS forced to EXPANDING before a second turn; the rebuilt refresh item
        // must show its action view.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The playlist manager is still expanding when the device turns.
        screen.getSharedPreferences("com.solvovia.populer.offline.Audio543094.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        screen = device.rotate();
        assertTrue(Device.menuItem(screen, R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void aTrackThatFailsShowsTheError() {
        showsTheErrorOfATrackThatFails("ABC Song");
    }

    @Test
    public void aTrackInfoLookupTurnedBeforeThePlaylistIsBackEnds() {
        endsALookupTurnedBeforeThePlaylistIsBack();
    }
}
