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

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the screen tests share: the screen as the launcher starts it, with Robolectric playing the
 * device, and the looks that the tests take at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
    private final String name;
    Device device;
    Activity screen;

    ScreenTestBase(String name) {
        this.name = name;
    }

    @Before
    public void open() throws Exception {
        device = new Device();
        // The name selects which launcher entry the device opens.
        screen = device.open(Robolectric.setupActivity(LauncherActivity.class), name);
    }

    /**
     * Leaves the screen with Back and opens it again from the launcher.
     */
    void reopen() throws Exception {
        device.back();
        // A new launcher opens a new activity, so views taken from the old screen must be looked
        // up again.
        screen = device.open(Robolectric.setupActivity(LauncherActivity.class), name);
    }

    /**
     * Scrolls the list to its last row, leaves, and opens the screen again: the list comes back
     * where it was left.
     */
    void keepsTheListPositionWhenReopened() throws Exception {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.scrollToPosition(recycler.getAdapter().getItemCount() - 1);
        device.run();
        reopen();
        recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // A first visible row above 0 shows the list didn't come back at the top after the scroll
        // to the last row.
        assertTrue(((LinearLayoutManager) recycler.getLayoutManager()).findFirstVisibleItemPosition() > 0);
    }

    /**
     * A setting that the screens keep in their shared preferences.
     */
    String pref(String key) {
        // All screens keep their settings in this one file under the AudioActivity name.
        return screen.getSharedPreferences("com.solvovia.populer.offline.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    /**
     * The text of a view in the latest dialog, or null when the view isn't shown.
     */
    String dialogText(int viewId) {
        View view = ShadowDialog.getLatestDialog().findViewById(viewId);
        // Null for INVISIBLE as well as GONE.
        return view.getVisibility() == View.VISIBLE ? Device.text(view) : null;
    }

    void askTrackInfo(int position) {
        assertTrue(device.contextAction(screen, position, R.string.audio_context_menu_track_info));
    }

    /**
     * The share that the screen started.
     */
    Intent shared() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent;
    }

    /**
     * Taps row 1 and works the controls: the time runs while playing and blinks while paused;
     * play, next, previous, and stop from the options menu.
     */
    void playsRowOneWithTheControls(String title, String nextTitle) {
        device.tapTrack(screen, 1);
        assertEquals(title, Device.text(screen, R.id.track_title));
        // "0:02" and the seek bar's max both follow from the length of the track the device plays,
        // Device.TRACK_MILLIS.
        assertEquals("0:02", Device.text(screen, R.id.time_total));
        assertEquals(Device.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // After one second of playing, the time reads "0:01" and is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", Device.text(time));
        assertEquals("the time stays while playing", View.VISIBLE, time.getVisibility());

        Device.click(screen, R.id.pause);
        device.run();
        assertTrue(device.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // 600 ms passes one half-second blink beat, so by then the paused time has been hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("the time blinks while paused", View.INVISIBLE, time.getVisibility());

        Device.click(screen, R.id.play);
        device.run();
        assertTrue(device.audioService.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        Device.click(screen, R.id.next);
        device.run();
        assertEquals(nextTitle, Device.text(screen, R.id.track_title));
        Device.click(screen, R.id.prev);
        device.run();
        assertEquals(title, Device.text(screen, R.id.track_title));
        device.menuAction(screen, R.id.stop);
        assertTrue(device.audioService.isStopped());
        assertEquals("No track", Device.text(screen, R.id.track_title));
    }

    /**
     * Leaving the screen while row 1 is paused stops the time's blinking: over a second of
     * half-second beats, the time would hide or show.
     */
    void stopsBlinkingWhenLeftPaused() {
        device.tapTrack(screen, 1);
        Device.click(screen, R.id.pause);
        device.run();
        device.back();
        View time = screen.findViewById(R.id.time_current);
        int visibility = time.getVisibility();
        // Four 250 ms steps cover one second, which is two half-second beats, so a blink still
        // running would change the visibility at least once.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            assertEquals(visibility, time.getVisibility());
        }
    }

    /**
     * Repeat and shuffle from the indicators, with their toasts, then from the options submenus;
     * each is kept in the preferences and handed to the service.
     */
    void switchesShuffleAndRepeat() {
        device.tapTrack(screen, 0);
        // Each tap moves repeat one step: off to one track, then all tracks, then off again.
        Device.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating current song", Device.toast());
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, device.audioService.getRepeatMode());
        Device.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all songs", Device.toast());
        Device.click(screen, R.id.indicator_repeat);
        assertEquals("Repeat is off", Device.toast());
        assertEquals(Playlist.RepeatMode.OFF, device.audioService.getRepeatMode());
        Device.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", Device.toast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, device.audioService.getShuffleMode());

        device.menuAction(screen, R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.audioService.getRepeatMode());
        device.menuAction(screen, R.id.shuffle_mode_off);
        // Shuffle off is stored under PLAYLIST_MODE as SEQUENTIAL.
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, device.audioService.getShuffleMode());
    }

    /**
     * Shares the track playing at row 0 from the options menu, turns the refresh spinner while an
     * expandable playlist is expanded again, finds the current track as written, and stops.
     */
    void worksTheOptionsMenu(String firstTitle, boolean expandable) {
        device.tapTrack(screen, 0);
        device.menuAction(screen, R.id.share);
        assertEquals("Listening to " + firstTitle, shared().getStringExtra(Intent.EXTRA_TEXT));
        if (expandable) {
            // Expanding again must yield the same number of rows as before the refresh.
            int tracks = Device.adapter(screen).getItemCount();
            shadowOf(screen).clickMenuItem(R.id.refresh);
            // The spinner is the refresh item's action view; it stays expanded until device.run
            // lets the expand finish.
            assertTrue("the spinner turns", Device.menuItem(screen, R.id.refresh).isActionViewExpanded());
            device.run();
            assertFalse(Device.menuItem(screen, R.id.refresh).isActionViewExpanded());
            assertEquals(tracks, Device.adapter(screen).getItemCount());
        } else {
            assertNull("a playlist that doesn't expand has no refresh", Device.menuItem(screen, R.id.refresh));
        }
        device.menuAction(screen, R.id.goto_current_track);
        assertEquals("No current track", Device.toast());
        device.menuAction(screen, R.id.stop);
        assertTrue(device.audioService.isStopped());
    }

    /**
     * Points the live stream at a server on this machine and shows its info.
     */
    void showsTheStreamsServerInfo(int row, String title) throws Exception {
        // The dialog takes the listener count from the first field, the unique count from the
        // fifth, and the show title from the last.
        Device.track(screen, row).uri = Device.serveStatusPage("<html><body>3,1,9,100,2,128,Live Show</body></html>");
        askTrackInfo(row);
        assertEquals(title + "\n\nLive Show", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 3 (2 unique)"));
    }

    /**
     * An asset at row 1 that can't be read: the track-info dialog falls back to its title and
     * description.
     */
    void showsTheTitleAndDescriptionOfAnAssetThatCantBeRead(String title, String description) {
        // No asset by this name exists, so reading it fails.
        Device.track(screen, 1).uri = "missing.wav";
        askTrackInfo(1);
        assertEquals(title, dialogText(R.id.title_text));
        assertEquals(description, dialogText(R.id.description_text));
        assertNull(dialogText(R.id.artist_text));
    }

    /**
     * The device turns while row 0's asset is still being read, before the playlist is back: the
     * restored lookup ends, as for an asset that can't be read.
     */
    void endsALookupTurnedBeforeThePlaylistIsBack() {
        // An executor that drops tasks keeps the lookup pending, and restoring direct execution
        // before the turn lets the restored lookup run to its end.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        askTrackInfo(0);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        screen = device.rotate();
        device.run();
        // Dialog id 3 is the "getting track info" progress dialog.
        assertNull("the progress dialog is gone", shadowOf(screen).getDialogById(3));
    }

    /**
     * The system brings back the "getting track info" dialog with no lookup pending: the screen
     * says it can't get the info, and closes the dialog.
     */
    void saysItCantWhenARestoredLookupHasNoTrack() {
        screen.showDialog(3);
        device.run();
        assertEquals("Unable to get track info", Device.toast());
        assertNull("the progress dialog is gone", shadowOf(screen).getDialogById(3));
    }

    /**
     * A storage permission refused sets no sound; the write-settings screen, then the storage
     * permission granted, set one; without a phone there is no ringtone entry.
     */
    void setsASoundAfterThePermissionSteps(int row) throws Exception {
        device.contextAction(screen, row, R.string.audio_context_menu_notification_sound);
        // The storage permission is refused first, which must leave the notification sound unset.
        device.answerPermission(screen, false);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

        // With write settings refused, the alarm entry asks first, and its positive button opens
        // the system screen.
        device.allowWriteSettings(false);
        device.contextAction(screen, row, R.string.audio_context_menu_alarm_sound);
        device.press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        device.allowWriteSettings(true);
        // Coming back from settings with writing allowed leads on to the storage permission, which
        // is granted this time.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        device.answerPermission(screen, true);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        assertTrue(device.contextAction(screen, row, R.string.audio_context_menu_ringtone));
        // A phone type of NONE removes the ringtone entry, so contextAction can't find it and
        // returns false.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse("no phone, no ringtone entry",
                device.contextAction(screen, row, R.string.audio_context_menu_ringtone));
    }

    void sharesARow(int row, String title) {
        device.contextAction(screen, row, R.string.audio_context_menu_share);
        assertEquals("Listening to " + title, shared().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * A track that can't be played: the error shows in place of its title.
     */
    void showsTheErrorOfATrackThatFails(String title) {
        Device.track(screen, 0).uri = "missing.wav";
        device.tapTrack(screen, 0);
        assertEquals("Unable to play " + title, Device.text(screen, R.id.track_title));
    }
}
