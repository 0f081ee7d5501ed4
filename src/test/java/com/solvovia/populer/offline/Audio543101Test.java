/*
 * Robolectric tests for the Audio543101 screen, whose name the constructor hands to
 * ScreenTestBase; they spell out each step instead of using most of the shared checks. They play a
 * tapped track and step through pause, play, next and previous. They look up info for a packaged
 * asset, a local file and a live stream. Only a page that is not a status page lands in
 * lastFailedUrl. After a turn, the playlist status reads back as FRESH.
 */
package com.solvovia.populer.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio543101 screen as the launcher starts it, with Robolectric playing the device.
 */
public class Audio543101Test extends ScreenTestBase {
    public Audio543101Test() {
        super("Audio543101");
    }

    @Test
    public void showsItsExpandedPlaylistAndLoadsItWhenTurned() {
        assertEquals(5, Device.adapter(screen).getItemCount());
        assertEquals("Mix Part One", Device.track(screen, 2).title);
        assertTrue(screen.getFileStreamPath("Audio543101_playlist.json").exists());

        screen = device.rotate();
        device.run();
        // After the turn the manager's stored status is FRESH, and the rotated list still holds
        // row three.
        assertEquals(PlaylistStatus.FRESH, Audio543101_PlaylistManager.readStatus(screen));
        assertEquals("Mix Part Two", Device.track(screen, 3).title);
    }

    @Test
    public void playsATappedTrackWithItsControls() {
        device.tapTrack(screen, 1);
        assertEquals("News Tone", Device.text(screen, R.id.track_title));
        // Total time of row one, with the seek bar's max set to the same track length in
        // milliseconds.
        assertEquals("0:02", Device.text(screen, R.id.time_total));
        assertEquals(Device.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        // Moves the main looper's clock one second on; TimeFormat.format(1000) gives "0:01", from
        // 1 second, no hours and 0 minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", Device.text(screen, R.id.time_current));

        Device.click(screen, R.id.pause);
        device.run();
        assertTrue(device.audioService.isPaused());
        // Pause shows the play button.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        Device.click(screen, R.id.play);
        device.run();
        assertTrue(device.audioService.isPlaying());
        // Still 0:01 after play, so resuming keeps the position instead of restarting the track.
        assertEquals("resumed, not started over", "0:01", Device.text(screen, R.id.time_current));

        // Next moves from row one to row two, and previous goes back to row one.
        Device.click(screen, R.id.next);
        device.run();
        assertEquals("Mix Part One", Device.text(screen, R.id.track_title));
        Device.click(screen, R.id.prev);
        device.run();
        assertEquals("News Tone", Device.text(screen, R.id.track_title));
    }

    @Test
    public void aTrackThatFailsShowsTheError() {
        // Row zero's uri names no asset, so the title field shows the error instead of the track
        // name.
        Device.track(screen, 0).uri = "missing.wav";
        device.tapTrack(screen, 0);
        assertEquals("Unable to play Station Jingle", Device.text(screen, R.id.track_title));
    }

    // Robolectric prepares a managed dialog only when it first makes it, so each test shows the
    // track-info dialog once.
    @Test
    public void trackInfoShowsAnAssetsTagsAndKeepsThemWhenTurned() throws Exception {
        // The album is checked only after the turn, so the rebuilt dialog must keep every tag.
        device.addTags("Audio543101/playlist_984455_245788_543101/jingle.wav", "Artist", "Album", "2001");
        askTrackInfo(0);
        assertEquals("Station Jingle", dialogText(R.id.title_text));
        assertEquals("Artist", dialogText(R.id.artist_text));
        assertEquals("2001", dialogText(R.id.year_text));
        assertEquals("A short station tone.", dialogText(R.id.description_text));
        assertNull(dialogText(R.id.shoutcast_text));

        screen = device.rotate();
        device.run();
        assertEquals("Album", dialogText(R.id.album_text));
    }

    @Test
    public void trackInfoShowsALocalFilesTags() {
        AudioItem track = Device.track(screen, 1);
        // A FILE item read from a local path; the shadow retriever has only an artist for it.
        track.type = AudioItem.Type.FILE;
        track.uri = "/sdcard/Music/news.wav";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(track.uri),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Newsreader");
        askTrackInfo(1);
        assertEquals("Newsreader", dialogText(R.id.artist_text));
        assertNull("an untagged year is left out", dialogText(R.id.year_text));
    }

    @Test
    public void trackInfoShowsAStreamsServerInfo() throws Exception {
        // In the served page, the first value shows as the listener count and the fifth as unique
        // listeners, and the last is added under the title after a blank line.
        Device.track(screen, 4).uri = Device.serveStatusPage("<html><body>3,1,9,100,2,128,Evening Mix</body></html>");
        askTrackInfo(4);
        assertEquals("Live Mix\n\nEvening Mix", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 3 (2 unique)"));
    }

    @Test
    public void aStreamWhoseServerGivesNoStatusPageIsNotAskedAgain() throws Exception {
        AudioItem stream = Device.track(screen, 4);
        // A null body leaves lastFailedUrl null, while the page below with no status values sets
        // it.
        stream.uri = Device.serveStatusPage(null);
        askTrackInfo(4);
        assertEquals("Live Mix", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
        assertNull("an HTTP error may pass", ((Audio543101) screen).lastFailedUrl);

        stream.uri = Device.serveStatusPage("<html><body>offline</body></html>");
        askTrackInfo(4);
        assertEquals(stream.uri, ((Audio543101) screen).lastFailedUrl);
    }

    @Test
    public void trackInfoOfAnAssetThatCantBeReadShowsTitleAndDescription() {
        showsTheTitleAndDescriptionOfAnAssetThatCantBeRead("News Tone", "The tone before the news.");
    }

    @Test
    public void aRestoredLookupWithNoTrackSaysItCant() {
        saysItCantWhenARestoredLookupHasNoTrack();
    }
}
