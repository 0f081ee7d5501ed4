/*
 * Robolectric tests for the Audio543065 screen, whose name the constructor hands to
 * ScreenTestBase. Its playlist has four rows with the stream last, at row three. Unlike
 * Audio543061, its track-info dialog shows an asset's artist, album and year. A stream whose
 * server answers with a page that is not a status page is recorded in lastFailedUrl.
 */
package com.solvovia.populer.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The Audio543065 screen as the launcher starts it, with Robolectric playing the device.
 */
public class Audio543065Test extends ScreenTestBase {
    public Audio543065Test() {
        super("Audio543065");
    }

    @Test
    public void showsItsPlaylistAndKeepsTheListPosition() throws Exception {
        // Four rows; this test does not check for a saved playlist file.
        assertEquals(4, Device.adapter(screen).getItemCount());
        assertEquals("Moonrise", Device.track(screen, 2).title);

        // Lying down, the list shows fewer rows than it holds.
        screen = device.rotate();
        device.run();
        keepsTheListPositionWhenReopened();
    }

    @Test
    public void playsATappedTrackWithItsControls() {
        playsRowOneWithTheControls("Twilight", "Moonrise");
        stopsBlinkingWhenLeftPaused();
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() {
        switchesShuffleAndRepeat();
    }

    @Test
    public void optionsMenuSharesRefreshesStopsAndFindsTheCurrentTrack() {
        // Sunset is row zero's title.
        worksTheOptionsMenu("Sunset", false);
    }

    // Robolectric prepares a managed dialog only when it first makes it, so each test shows the
    // track-info dialog once.
    @Test
    public void trackInfoShowsAStreamsServerInfo() throws Exception {
        showsTheStreamsServerInfo(3, "Evening Radio");
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        // Path under this screen's asset folder for row zero; each tag then appears in its own
        // dialog field.
        device.addTags("Audio543065/playlist_984455_245788_543065/sunset.wav", "Artist", "Album", "2001");
        device.contextAction(screen, 0, R.string.audio_context_menu_track_info);
        assertEquals("Sunset", dialogText(R.id.title_text));
        assertEquals("Artist", dialogText(R.id.artist_text));
        assertEquals("Album", dialogText(R.id.album_text));
        assertEquals("2001", dialogText(R.id.year_text));
        assertEquals("A warm tone for the evening.", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfAStreamWhoseServerFailsShowsTitleAndDescription() throws Exception {
        // An HTML body with no status values, so the lookup fails and the dialog falls back to
        // title and description.
        String url = Device.serveStatusPage("<html><body>Not a status page</body></html>");
        Device.track(screen, 3).uri = url;
        device.contextAction(screen, 3, R.string.audio_context_menu_track_info);
        assertEquals("Evening Radio", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
        assertEquals("A live evening stream.", dialogText(R.id.description_text));
        // Compared with the exact URL the test served, so the screen must store the stream's own
        // uri.
        assertEquals("recorded, so the stream is not asked again", url, ((Audio543065) screen).lastFailedUrl);
    }

    @Test
    public void trackInfoOfAnAssetThatCantBeOpenedShowsTitleAndDescription() {
        // Twilight is row one.
        showsTheTitleAndDescriptionOfAnAssetThatCantBeRead("Twilight", "A soft, low tone.");
    }

    @Test
    public void aProgressDialogBackWithNothingToLookUpSaysSo() {
        // The device turned as a lookup ended: the progress dialog comes back, the track does not.
        screen = device.rotate();
        saysItCantWhenARestoredLookupHasNoTrack();
    }

    @Test
    public void setsASoundAfterThePermissionStepsAndNotWhenDenied() throws Exception {
        setsASoundAfterThePermissionSteps(1);
    }

    @Test
    public void sharesATrackFromItsMenu() {
        sharesARow(1, "Twilight");
    }

    @Test
    public void keepsTheTrackInfoDialogAndTheStatusWhenTurned() throws Exception {
        // Tags are added first so the rotated dialog must still show them; row one plays meanwhile
        // and its title is checked too.
        device.addTags("Audio543065/playlist_984455_245788_543065/sunset.wav", "Artist", "Album", "2001");
        device.tapTrack(screen, 1);
        device.contextAction(screen, 0, R.string.audio_context_menu_track_info);
        screen = device.rotate();
        device.run();
        assertEquals("Sunset", dialogText(R.id.title_text));
        assertEquals("Artist", dialogText(R.id.artist_text));
        assertEquals("Twilight", Device.text(screen, R.id.track_title));
    }

    @Test
    public void aTrackThatFailsShowsTheError() {
        showsTheErrorOfATrackThatFails("Sunset");
    }
}
