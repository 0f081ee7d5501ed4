/*
 * Robolectric tests for the Audio543076 screen, whose name the constructor hands to
 * ScreenTestBase. Its five-row playlist is saved to file storage, with the stream at row four. An
 * asset that can't be read still gets a dialog with title and description. One test sets two
 * stream failures side by side: a null page body leaves lastFailedUrl null, while a page that is
 * not a status page sets it. A denied storage permission sets no notification sound.
 */
package com.solvovia.populer.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.media.RingtoneManager;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The Audio543076 screen as the launcher starts it, with Robolectric playing the device.
 */
public class Audio543076Test extends ScreenTestBase {
    public Audio543076Test() {
        super("Audio543076");
    }

    @Test
    public void showsItsExpandedPlaylistAndKeepsTheListPosition() throws Exception {
        assertEquals(5, Device.adapter(screen).getItemCount());
        assertEquals("Old Ballad", Device.track(screen, 2).title);
        assertTrue(screen.getFileStreamPath("Audio543076_playlist.json").exists());

        keepsTheListPositionWhenReopened();
    }

    @Test
    public void playsATappedTrackWithItsControls() {
        playsRowOneWithTheControls("Banjo Tune", "Old Ballad");
        stopsBlinkingWhenLeftPaused();
    }

    @Test
    public void aTrackThatFailsShowsTheError() {
        // Fiddle Tune is row zero's title.
        showsTheErrorOfATrackThatFails("Fiddle Tune");
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() {
        switchesShuffleAndRepeat();
    }

    @Test
    public void optionsMenuSharesRefreshesStopsAndFindsTheCurrentTrack() {
        worksTheOptionsMenu("Fiddle Tune", true);
    }

    // Robolectric prepares a managed dialog only when it first makes it, so each test shows the
    // track-info dialog once.
    @Test
    public void trackInfoShowsAStreamsServerInfo() throws Exception {
        showsTheStreamsServerInfo(4, "Folk Radio");
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        // Tags for row zero's asset appear in their own fields; shoutcast text stays null because
        // this row is not a stream.
        device.addTags("Audio543076/playlist_984455_245788_543076/fiddle.wav", "Artist", "Album", "2001");
        askTrackInfo(0);
        assertEquals("Fiddle Tune", dialogText(R.id.title_text));
        assertEquals("Artist", dialogText(R.id.artist_text));
        assertEquals("Album", dialogText(R.id.album_text));
        assertEquals("2001", dialogText(R.id.year_text));
        assertEquals("A lively tone.", dialogText(R.id.description_text));
        assertNull(dialogText(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoThatFailsFallsBackOrSaysItCant() throws Exception {
        // A uri naming no asset: unlike Audio543061, the dialog still opens with title and
        // description but no tags.
        Device.track(screen, 1).uri = "missing.wav";
        askTrackInfo(1);
        assertEquals("an unreadable asset: title and description", "Banjo Tune", dialogText(R.id.title_text));
        assertEquals("A plucky tone.", dialogText(R.id.description_text));
        assertNull(dialogText(R.id.artist_text));

        AudioItem stream = Device.track(screen, 4);
        // A null body, which the assertion's message calls an HTTP error, must leave lastFailedUrl
        // null.
        stream.uri = Device.serveStatusPage(null);
        askTrackInfo(4);
        assertNull("an HTTP error may pass", ((Audio543076) screen).lastFailedUrl);
        // A fresh URL whose page is not a status page; this one is stored so the stream is not
        // asked again.
        stream.uri = Device.serveStatusPage("<html><body>offline</body></html>");
        askTrackInfo(4);
        assertEquals("no status page: not asked again", stream.uri, ((Audio543076) screen).lastFailedUrl);

        // Runs after both lookups, on the same screen.
        saysItCantWhenARestoredLookupHasNoTrack();
    }

    @Test
    public void setsASoundAfterThePermissionStepsAndNotWhenDenied() throws Exception {
        setsASoundAfterThePermissionSteps(1);
    }

    @Test
    public void aDeniedStoragePermissionSetsNoSound() throws Exception {
        // Makes the platform report that a rationale should be shown for storage writes.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        device.contextAction(screen, 1, R.string.audio_context_menu_notification_sound);
        // The positive button of the dialog that follows; the permission request is then answered
        // no.
        device.press(DialogInterface.BUTTON_POSITIVE);
        device.answerPermission(screen, false);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void sharesATrackFromItsMenu() {
        sharesARow(1, "Banjo Tune");
    }

    @Test
    public void keepsTheSpinnerTheTrackInfoDialogAndTheStatusWhenTurned() throws Exception {
        // Refresh with status EXPANDING before the turn, so the rotated screen's refresh item must
        // show its spinner.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The playlist manager is still expanding when the device turns.
        screen.getSharedPreferences("com.solvovia.populer.offline.Audio543076.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        screen = device.rotate();
        assertTrue(Device.menuItem(screen, R.id.refresh).isActionViewExpanded());
        device.run();

        // Second part: tags, row one playing and row zero's info open, then another turn.
        device.addTags("Audio543076/playlist_984455_245788_543076/fiddle.wav", "Artist", "Album", "2001");
        device.tapTrack(screen, 1);
        askTrackInfo(0);
        screen = device.rotate();
        device.run();
        assertEquals("Fiddle Tune", dialogText(R.id.title_text));
        assertEquals("Album", dialogText(R.id.album_text));
        assertEquals("Banjo Tune", Device.text(screen, R.id.track_title));
    }

    @Test
    public void aTrackInfoLookupTurnedBeforeThePlaylistIsBackEnds() {
        endsALookupTurnedBeforeThePlaylistIsBack();
    }
}
