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

        ((RecyclerView) screen.findViewById(R.id.recycler)).scrollToPosition(4);
        device.run();
        reopen();
        assertEquals("Teddy Bear", Device.track(screen, 3).title);
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertTrue(((LinearLayoutManager) recycler.getLayoutManager()).findFirstVisibleItemPosition() > 0);
    }

    @Test
    public void playsATappedTrackWithItsControls() {
        device.tapTrack(screen, 1);
        assertEquals("Counting Song", Device.text(screen, R.id.track_title));
        assertEquals("0:02", Device.text(screen, R.id.time_total));
        assertEquals(Device.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", Device.text(screen, R.id.time_current));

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
        assertEquals("Rainbow", Device.text(screen, R.id.track_title));
        Device.click(screen, R.id.prev);
        device.run();
        assertEquals("Counting Song", Device.text(screen, R.id.track_title));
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
    public void optionsMenuSharesRefreshesStopsAndFindsTheCurrentTrack() {
        device.tapTrack(screen, 0);
        device.menuAction(screen, R.id.share);
        assertEquals("Listening to ABC Song", shared().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue("the spinner turns", Device.menuItem(screen, R.id.refresh).isActionViewExpanded());
        device.run();
        assertFalse(Device.menuItem(screen, R.id.refresh).isActionViewExpanded());
        assertEquals(5, Device.adapter(screen).getItemCount());

        device.menuAction(screen, R.id.goto_current_track);
        assertEquals("No current track", Device.toast());
        device.menuAction(screen, R.id.stop);
        assertTrue(device.audioService.isStopped());
        assertEquals("No track", Device.text(screen, R.id.track_title));
    }

    // Robolectric prepares a managed dialog only when it first makes it, so each test shows the
    // track-info dialog once.
    @Test
    public void trackInfoShowsAStreamsServerInfo() throws Exception {
        Device.track(screen, 4).uri = Device.serveStatusPage("<html><body>3,1,9,100,2,128,Sing Along</body></html>");
        askTrackInfo(4);
        assertEquals("Kids Radio\n\nSing Along", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 3 (2 unique)"));
        assertEquals("A live stream for children.", dialogText(R.id.description_text));
    }

    @Test
    public void aStreamWhoseServerGivesNoStatusPageIsNotAskedAgain() throws Exception {
        AudioItem stream = Device.track(screen, 4);
        stream.uri = Device.serveStatusPage("<html><body>offline</body></html>");
        askTrackInfo(4);
        assertEquals("Kids Radio", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
        assertEquals(stream.uri, ((Audio543094) screen).lastBadHtml);
    }

    @Test
    public void trackInfoOfAnAssetThatCantBeReadShowsTitleAndDescription() {
        Device.track(screen, 1).uri = "missing.wav";
        askTrackInfo(1);
        assertEquals("Counting Song", dialogText(R.id.title_text));
        assertEquals("A tone to count along to.", dialogText(R.id.description_text));
        assertNull(dialogText(R.id.artist_text));
    }

    @Test
    public void aRestoredLookupWithNoTrackSaysItCant() {
        // As the system restores the "getting track info" dialog; no lookup is pending.
        screen.showDialog(3);
        device.run();
        assertEquals("Unable to get track info", Device.toast());
    }

    @Test
    public void setsASoundAfterThePermissionStepsAndNotWhenDenied() throws Exception {
        assertTrue(device.contextAction(screen, 1, R.string.audio_context_menu_ringtone));
        device.answerPermission(screen, false);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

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
        assertEquals("Listening to Counting Song", shared().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void keepsTheTrackInfoDialogTheStatusAndTheSpinnerWhenTurned() throws Exception {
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

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The playlist manager is still expanding when the device turns.
        screen.getSharedPreferences("com.solvovia.populer.offline.Audio543094.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        screen = device.rotate();
        assertTrue(Device.menuItem(screen, R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void aTrackThatFailsShowsTheError() {
        Device.track(screen, 0).uri = "missing.wav";
        device.tapTrack(screen, 0);
        assertEquals("Unable to play ABC Song", Device.text(screen, R.id.track_title));
    }
}
