/*
 * Robolectric tests for the Audio543061 screen, whose name the constructor hands to
 * ScreenTestBase. Most tests pass this screen's titles and rows to shared checks inherited from
 * that base, and the rest drive its device helpers directly. On this screen the track-info dialog
 * leaves out an asset's tags. An asset that can't be found gives a toast instead of a dialog.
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
 * The Audio543061 screen as the launcher starts it, with Robolectric playing the device.
 */
public class Audio543061Test extends ScreenTestBase {
    public Audio543061Test() {
        super("Audio543061");
    }

    @Test
    public void showsItsExpandedPlaylistAndKeepsTheListPosition() throws Exception {
        // Five rows, and the playlist is also saved to the app's file storage.
        assertEquals(5, Device.adapter(screen).getItemCount());
        assertEquals("Coffee Break", Device.track(screen, 2).title);
        assertTrue(screen.getFileStreamPath("Audio543061_playlist.json").exists());

        keepsTheListPositionWhenReopened();
    }

    @Test
    public void playsATappedTrackWithItsControls() {
        playsRowOneWithTheControls("Birdsong", "Coffee Break");
        stopsBlinkingWhenLeftPaused();
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() {
        switchesShuffleAndRepeat();
    }

    @Test
    public void optionsMenuSharesRefreshesStopsAndFindsTheCurrentTrack() {
        // Sunrise is row zero's title, as the track-info test below shows.
        worksTheOptionsMenu("Sunrise", true);
    }

    // Robolectric prepares a managed dialog only when it first makes it, so each test shows the
    // track-info dialog once.
    @Test
    public void trackInfoShowsAStreamsServerInfo() throws Exception {
        // Row four is the live stream.
        showsTheStreamsServerInfo(4, "Morning Radio");
    }

    @Test
    public void trackInfoShowsAnAssetsTitleOrSaysItCant() throws Exception {
        // Tags are added for row zero's asset, yet the artist stays null below.
        device.addTags("Audio543061/playlist_984455_245788_543061/sunrise.wav", "Artist", "Album", "2001");
        device.contextAction(screen, 0, R.string.audio_context_menu_track_info);
        assertEquals("Sunrise", dialogText(R.id.title_text));
        assertEquals("A bright tone to start the day.", dialogText(R.id.description_text));
        assertNull("this screen blanks the tags", dialogText(R.id.artist_text));

        // A uri that names no asset makes the lookup fail, so a toast with the row's title shows
        // instead of the dialog.
        Device.track(screen, 1).uri = "missing.wav";
        device.contextAction(screen, 1, R.string.audio_context_menu_track_info);
        assertEquals("Error getting track info for Birdsong", Device.toast());
    }

    @Test
    public void trackInfoOfAStreamWhoseServerFailsShowsTitleAndDescription() throws Exception {
        // A null page body; in Audio543076Test the same call leaves lastFailedUrl null, and that
        // test's message calls it an HTTP error.
        Device.track(screen, 4).uri = Device.serveStatusPage(null);
        device.contextAction(screen, 4, R.string.audio_context_menu_track_info);
        assertEquals("Morning Radio", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
    }

    @Test
    public void setsASoundAfterThePermissionStepsAndNotWhenDenied() throws Exception {
        setsASoundAfterThePermissionSteps(1);
    }

    @Test
    public void sharesATrackFromItsMenu() {
        sharesARow(1, "Birdsong");
    }

    @Test
    public void keepsTheTrackInfoDialogTheStatusAndTheSpinnerWhenTurned() {
        // Row one plays while row zero's info is open, so both the dialog and the playing title
        // are checked after the turn.
        device.tapTrack(screen, 1);
        device.contextAction(screen, 0, R.string.audio_context_menu_track_info);
        screen = device.rotate();
        device.run();
        assertEquals("Sunrise", dialogText(R.id.title_text));
        assertEquals("Birdsong", Device.text(screen, R.id.track_title));

        // Refresh, then the manager's STATUS is set to EXPANDING in its preferences, so the
        // rebuilt screen must show the refresh item's action view expanded.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The playlist manager is still expanding when the device turns.
        screen.getSharedPreferences("com.solvovia.populer.offline.Audio543061.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        screen = device.rotate();
        assertTrue(Device.menuItem(screen, R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void aTrackThatFailsShowsTheError() {
        showsTheErrorOfATrackThatFails("Sunrise");
    }

    @Test
    public void aTrackInfoLookupTurnedBeforeThePlaylistIsBackEnds() {
        endsALookupTurnedBeforeThePlaylistIsBack();
    }
}
