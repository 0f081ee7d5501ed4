package com.solvovia.populer.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;

import java.time.Duration;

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
        assertEquals(4, Device.adapter(screen).getItemCount());
        assertEquals("Moonrise", Device.track(screen, 2).title);

        // Lying down, the list shows fewer rows than it holds.
        screen = device.rotate();
        device.run();
        ((RecyclerView) screen.findViewById(R.id.recycler)).scrollToPosition(3);
        device.run();
        reopen();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertTrue(((LinearLayoutManager) recycler.getLayoutManager()).findFirstVisibleItemPosition() > 0);
    }

    @Test
    public void playsATappedTrackWithItsControls() {
        device.tapTrack(screen, 1);
        assertEquals("Twilight", Device.text(screen, R.id.track_title));
        assertEquals("0:02", Device.text(screen, R.id.time_total));
        assertEquals(Device.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        Device.click(screen, R.id.pause);
        device.run();
        assertTrue(device.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue("the time blinks while paused", time.getVisibility() != before);

        Device.click(screen, R.id.play);
        device.run();
        assertTrue(device.audioService.isPlaying());
        Device.click(screen, R.id.next);
        device.run();
        assertEquals("Moonrise", Device.text(screen, R.id.track_title));
        Device.click(screen, R.id.prev);
        device.run();
        assertEquals("Twilight", Device.text(screen, R.id.track_title));
        device.menuAction(screen, R.id.stop);
        assertTrue(device.audioService.isStopped());
        assertEquals("No track", Device.text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() {
        device.tapTrack(screen, 0);
        Device.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating current song", Device.toast());
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, device.audioService.getRepeatMode());
        Device.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", Device.toast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, device.audioService.getShuffleMode());

        device.menuAction(screen, R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.audioService.getRepeatMode());
        device.menuAction(screen, R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, device.audioService.getShuffleMode());
    }

    @Test
    public void optionsMenuSharesStopsAndFindsTheCurrentTrack() {
        assertNull("the playlist doesn't expand, so there is no refresh", Device.menuItem(screen, R.id.refresh));
        device.tapTrack(screen, 0);
        device.menuAction(screen, R.id.share);
        assertEquals("Listening to Sunset", shared().getStringExtra(Intent.EXTRA_TEXT));

        device.menuAction(screen, R.id.goto_current_track);
        assertEquals("No current track", Device.toast());
        device.menuAction(screen, R.id.stop);
        assertTrue(device.audioService.isStopped());
    }

    // Robolectric prepares a managed dialog only when it first makes it, so each test shows the
    // track-info dialog once.
    @Test
    public void trackInfoShowsAStreamsServerInfo() throws Exception {
        Device.track(screen, 3).uri = Device.serveStatusPage("<html><body>3,1,9,100,2,128,Evening Show</body></html>");
        assertTrue(device.contextAction(screen, 3, R.string.audio_context_menu_track_info));
        assertEquals("Evening Radio\n\nEvening Show", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 3 (2 unique)"));
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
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
        String url = Device.serveStatusPage("<html><body>Not a status page</body></html>");
        Device.track(screen, 3).uri = url;
        device.contextAction(screen, 3, R.string.audio_context_menu_track_info);
        assertEquals("Evening Radio", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
        assertEquals("A live evening stream.", dialogText(R.id.description_text));
        assertEquals("recorded, so the stream is not asked again", url, ((Audio543065) screen).lastFailedUrl);
    }

    @Test
    public void trackInfoOfAnAssetThatCantBeOpenedShowsTitleAndDescription() {
        Device.track(screen, 1).uri = "missing.wav";
        device.contextAction(screen, 1, R.string.audio_context_menu_track_info);
        assertEquals("Twilight", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.artist_text));
        assertEquals("A soft, low tone.", dialogText(R.id.description_text));
    }

    @Test
    public void aProgressDialogBackWithNothingToLookUpSaysSo() {
        // The device turned as a lookup ended: the progress dialog comes back, the track does not.
        screen = device.rotate();
        screen.showDialog(3);
        device.run();
        assertEquals("Unable to get track info", Device.toast());
        assertNull("the progress dialog is gone", shadowOf(screen).getDialogById(3));
    }

    @Test
    public void setsASoundAfterThePermissionStepsAndNotWhenDenied() throws Exception {
        device.contextAction(screen, 1, R.string.audio_context_menu_notification_sound);
        device.answerPermission(screen, false);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

        device.allowWriteSettings(false);
        device.contextAction(screen, 1, R.string.audio_context_menu_alarm_sound);
        device.press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        device.allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        device.answerPermission(screen, true);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse("no phone, no ringtone entry",
                device.contextAction(screen, 1, R.string.audio_context_menu_ringtone));
    }

    @Test
    public void sharesATrackFromItsMenu() {
        device.contextAction(screen, 1, R.string.audio_context_menu_share);
        assertEquals("Listening to Twilight", shared().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void keepsTheTrackInfoDialogAndTheStatusWhenTurned() throws Exception {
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
        Device.track(screen, 0).uri = "missing.wav";
        device.tapTrack(screen, 0);
        assertEquals("Unable to play Sunset", Device.text(screen, R.id.track_title));
    }
}
