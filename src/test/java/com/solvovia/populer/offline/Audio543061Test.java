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
 * The Audio543061 screen as the launcher starts it, with Robolectric playing the device.
 */
public class Audio543061Test extends ScreenTestBase {
    public Audio543061Test() {
        super("Audio543061");
    }

    @Test
    public void showsItsExpandedPlaylistAndKeepsTheListPosition() throws Exception {
        assertEquals(5, Device.adapter(screen).getItemCount());
        assertEquals("Coffee Break", Device.track(screen, 2).title);
        assertTrue(screen.getFileStreamPath("Audio543061_playlist.json").exists());

        ((RecyclerView) screen.findViewById(R.id.recycler)).scrollToPosition(4);
        device.run();
        reopen();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertTrue(((LinearLayoutManager) recycler.getLayoutManager()).findFirstVisibleItemPosition() > 0);
    }

    @Test
    public void playsATappedTrackWithItsControls() {
        device.tapTrack(screen, 1);
        assertEquals("Birdsong", Device.text(screen, R.id.track_title));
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
        assertEquals("Coffee Break", Device.text(screen, R.id.track_title));
        Device.click(screen, R.id.prev);
        device.run();
        assertEquals("Birdsong", Device.text(screen, R.id.track_title));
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
        device.menuAction(screen, R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, device.audioService.getShuffleMode());
    }

    @Test
    public void optionsMenuSharesRefreshesStopsAndFindsTheCurrentTrack() {
        device.tapTrack(screen, 0);
        device.menuAction(screen, R.id.share);
        assertEquals("Listening to Sunrise", shared().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue("the spinner turns", Device.menuItem(screen, R.id.refresh).isActionViewExpanded());
        device.run();
        assertFalse(Device.menuItem(screen, R.id.refresh).isActionViewExpanded());
        assertEquals(5, Device.adapter(screen).getItemCount());

        device.menuAction(screen, R.id.goto_current_track);
        assertEquals("No current track", Device.toast());
        device.menuAction(screen, R.id.stop);
        assertTrue(device.audioService.isStopped());
    }

    // Robolectric prepares a managed dialog only when it first makes it, so each test shows the
    // track-info dialog once.
    @Test
    public void trackInfoShowsAStreamsServerInfo() throws Exception {
        Device.track(screen, 4).uri = Device.serveStatusPage("<html><body>3,1,9,100,2,128,Morning Show</body></html>");
        assertTrue(device.contextAction(screen, 4, R.string.audio_context_menu_track_info));
        assertEquals("Morning Radio\n\nMorning Show", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 3 (2 unique)"));
    }

    @Test
    public void trackInfoShowsAnAssetsTitleOrSaysItCant() throws Exception {
        device.addTags("Audio543061/playlist_984455_245788_543061/sunrise.wav", "Artist", "Album", "2001");
        device.contextAction(screen, 0, R.string.audio_context_menu_track_info);
        assertEquals("Sunrise", dialogText(R.id.title_text));
        assertEquals("A bright tone to start the day.", dialogText(R.id.description_text));
        assertNull("this screen blanks the tags", dialogText(R.id.artist_text));

        Device.track(screen, 1).uri = "missing.wav";
        device.contextAction(screen, 1, R.string.audio_context_menu_track_info);
        assertEquals("Error getting track info for Birdsong", Device.toast());
    }

    @Test
    public void trackInfoOfAStreamWhoseServerFailsShowsTitleAndDescription() throws Exception {
        Device.track(screen, 4).uri = Device.serveStatusPage(null);
        device.contextAction(screen, 4, R.string.audio_context_menu_track_info);
        assertEquals("Morning Radio", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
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
        assertEquals("Listening to Birdsong", shared().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void keepsTheTrackInfoDialogTheStatusAndTheSpinnerWhenTurned() {
        device.tapTrack(screen, 1);
        device.contextAction(screen, 0, R.string.audio_context_menu_track_info);
        screen = device.rotate();
        device.run();
        assertEquals("Sunrise", dialogText(R.id.title_text));
        assertEquals("Birdsong", Device.text(screen, R.id.track_title));

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The playlist manager is still expanding when the device turns.
        screen.getSharedPreferences("com.solvovia.populer.offline.Audio543061.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        screen = device.rotate();
        assertTrue(Device.menuItem(screen, R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void aTrackThatFailsShowsTheError() {
        Device.track(screen, 0).uri = "missing.wav";
        device.tapTrack(screen, 0);
        assertEquals("Unable to play Sunrise", Device.text(screen, R.id.track_title));
    }
}
