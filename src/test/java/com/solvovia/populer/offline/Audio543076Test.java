package com.solvovia.populer.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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

        ((RecyclerView) screen.findViewById(R.id.recycler)).scrollToPosition(4);
        device.run();
        reopen();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertTrue(((LinearLayoutManager) recycler.getLayoutManager()).findFirstVisibleItemPosition() > 0);
    }

    @Test
    public void playsATappedTrackWithItsControlsAndBlinksTheTimeWhilePaused() {
        device.tapTrack(screen, 1);
        assertEquals("Banjo Tune", Device.text(screen, R.id.track_title));
        assertEquals("0:02", Device.text(screen, R.id.time_total));
        assertEquals(Device.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        View time = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("0:00", Device.text(time));
        assertEquals("the time stays while playing", View.VISIBLE, time.getVisibility());

        Device.click(screen, R.id.pause);
        device.run();
        assertTrue(device.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("the time blinks while paused", View.INVISIBLE, time.getVisibility());

        Device.click(screen, R.id.play);
        device.run();
        assertTrue(device.audioService.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        Device.click(screen, R.id.next);
        device.run();
        assertEquals("Old Ballad", Device.text(screen, R.id.track_title));
        Device.click(screen, R.id.prev);
        device.run();
        assertEquals("Banjo Tune", Device.text(screen, R.id.track_title));
        device.menuAction(screen, R.id.stop);
        assertTrue(device.audioService.isStopped());
        assertEquals("No track", Device.text(screen, R.id.track_title));
    }

    @Test
    public void aTrackThatFailsShowsTheError() {
        Device.track(screen, 0).uri = "missing.wav";
        device.tapTrack(screen, 0);
        assertEquals("Unable to play Fiddle Tune", Device.text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() {
        device.tapTrack(screen, 0);
        for (String toast : new String[] {"Repeating current song", "Repeating all songs", "Repeat is off"}) {
            Device.click(screen, R.id.indicator_repeat);
            assertEquals(toast, Device.toast());
        }
        assertEquals("OFF", pref("REPEAT_MODE"));
        Device.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", Device.toast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, device.audioService.getShuffleMode());

        device.menuAction(screen, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, device.audioService.getRepeatMode());
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        device.menuAction(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, device.audioService.getShuffleMode());
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
    }

    @Test
    public void optionsMenuSharesRefreshesStopsAndFindsTheCurrentTrack() {
        device.menuAction(screen, R.id.goto_current_track);
        assertEquals("No current track", Device.toast());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue("the spinner turns", Device.menuItem(screen, R.id.refresh).isActionViewExpanded());
        device.run();
        assertFalse(Device.menuItem(screen, R.id.refresh).isActionViewExpanded());
        assertEquals(5, Device.adapter(screen).getItemCount());

        device.tapTrack(screen, 0);
        device.menuAction(screen, R.id.share);
        assertEquals("Listening to Fiddle Tune", shared().getStringExtra(Intent.EXTRA_TEXT));
        device.menuAction(screen, R.id.stop);
        assertTrue(device.audioService.isStopped());
    }

    // Robolectric prepares a managed dialog only when it first makes it, so each test shows the
    // track-info dialog once.
    @Test
    public void trackInfoShowsAStreamsServerInfo() throws Exception {
        Device.track(screen, 4).uri = Device.serveStatusPage("<html><body>3,1,9,100,2,128,Fiddle Hour</body></html>");
        askTrackInfo(4);
        assertEquals("Folk Radio\n\nFiddle Hour", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 3 (2 unique)"));
        assertEquals("A live folk stream.", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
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
        Device.track(screen, 1).uri = "missing.wav";
        askTrackInfo(1);
        assertEquals("an unreadable asset: title and description", "Banjo Tune", dialogText(R.id.title_text));
        assertEquals("A plucky tone.", dialogText(R.id.description_text));
        assertNull(dialogText(R.id.artist_text));

        AudioItem stream = Device.track(screen, 4);
        stream.uri = Device.serveStatusPage(null);
        askTrackInfo(4);
        assertNull("an HTTP error may pass", ((Audio543076) screen).lastTrackInfoHtml);
        stream.uri = Device.serveStatusPage("<html><body>offline</body></html>");
        askTrackInfo(4);
        assertEquals("no status page: not asked again", stream.uri, ((Audio543076) screen).lastTrackInfoHtml);

        // As the system restores the "getting track info" dialog; no lookup is pending.
        screen.showDialog(3);
        device.run();
        assertEquals("Unable to get track info", Device.toast());
    }

    @Test
    public void setsARingtoneThroughTheSettingsAndStorageSteps() throws Exception {
        device.allowWriteSettings(false);
        device.contextAction(screen, 0, R.string.audio_context_menu_ringtone);
        device.press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        device.allowWriteSettings(true);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        device.answerPermission(screen, true);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse("no phone, no ringtone entry",
                device.contextAction(screen, 0, R.string.audio_context_menu_ringtone));
    }

    @Test
    public void aDeniedStoragePermissionSetsNoSound() throws Exception {
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        device.contextAction(screen, 1, R.string.audio_context_menu_notification_sound);
        device.press(DialogInterface.BUTTON_POSITIVE);
        device.answerPermission(screen, false);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void sharesATrackFromItsMenu() {
        device.contextAction(screen, 1, R.string.audio_context_menu_share);
        assertEquals("Listening to Banjo Tune", shared().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void keepsTheSpinnerTheTrackInfoDialogAndTheStatusWhenTurned() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The playlist manager is still expanding when the device turns.
        screen.getSharedPreferences("com.solvovia.populer.offline.Audio543076.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        screen = device.rotate();
        assertTrue(Device.menuItem(screen, R.id.refresh).isActionViewExpanded());
        device.run();

        device.addTags("Audio543076/playlist_984455_245788_543076/fiddle.wav", "Artist", "Album", "2001");
        device.tapTrack(screen, 1);
        askTrackInfo(0);
        screen = device.rotate();
        device.run();
        assertEquals("Fiddle Tune", dialogText(R.id.title_text));
        assertEquals("Album", dialogText(R.id.album_text));
        assertEquals("Banjo Tune", Device.text(screen, R.id.track_title));
    }
}
