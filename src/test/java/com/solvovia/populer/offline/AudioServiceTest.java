/*
 * Checks the audio service end to end through local broadcasts and its own getters. bind() makes a
 * fresh Device, registers one receiver that records each broadcast as the last word of its action
 * plus any known extras, then binds the service and keeps the bound instance. The helpers build a
 * playlist, send start intents carrying a track index, and let Device.run() deliver them. take()
 * drains what was recorded, so each assertion sees only the broadcasts of the steps just taken.
 */
package com.solvovia.populer.offline;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives the audio service as a screen does: binds it, gives it a playlist, starts it with its
 * actions and listens to its broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Actions, broadcasts and extras are all built by appending to this prefix, e.g. NAME +
     * "broadcast.ERROR".
     */
    private static final String NAME = "com.solvovia.populer.offline.";

    private Device device;
    private AudioService service;
    /**
     * Filled by the receiver in delivery order and emptied only by take().
     */
    private final List<String> received = new ArrayList<String>();

    @Before
    public void bind() throws Exception {
        // Made before registering: the Device constructor clears the static LocalBroadcastManager,
        // so a receiver registered earlier would be lost.
        device = new Device();
        IntentFilter filter = new IntentFilter();
        for (String broadcast : asList("STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR")) {
            filter.addAction(NAME + "broadcast." + broadcast);
        }
        // A filter rejects an intent that has any category the filter lacks, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, e.g. "...broadcast.STATE_CHANGED" gives
                // "STATE_CHANGED", and adds extras in the listed order. A Playing state then reads
                // "STATE_CHANGED Playing".
                String text = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                for (String extra : asList("STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE")) {
                    if (intent.hasExtra(NAME + "extra." + extra)) {
                        // The value is turned into text by concatenation, so an empty now-playing
                        // text leaves a trailing space, as in "NOW_PLAYING_TEXT_CHANGED ".
                        text += " " + intent.getExtras().get(NAME + "extra." + extra);
                    }
                }
                received.add(text);
            }
        }, filter);
        // The same START intent that names the service is used to bind, with player type 0.
        Intent start = new Intent(NAME + "audio.action.START", null, device.app, AudioService.class);
        device.app.bindService(start.putExtra(NAME + "extra.PLAYER_TYPE", 0), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Device registered the binder from its own AudioService's onBind, so this
                // reference comes from that instance.
                service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Idles the main looper so onServiceConnected runs; without it service stays null and
        // every test fails at its first call.
        device.run();
    }

    /** A playlist of local files, one per title, each registered with the player but "Lost". */
    private Playlist playlist(String... titles) {
        // All files sit in the cache directory as title.mp3 with type "file". A title other than
        // "Lost" is registered as a TRACK_MILLIS-long track, so "Lost" cannot load.
        String[] files = new String[titles.length];
        String[] types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            files[i] = new File(device.app.getCacheDir(), titles[i] + ".mp3").getPath();
            types[i] = "file";
            if (!titles[i].equals("Lost")) {
                Device.addTrack(DataSource.toDataSource(files[i]));
            }
        }
        // The titles array is passed for both the second and third arrays.
        Playlist playlist = new Playlist.PlaylistBuilder("Audio1/playlist", "Test")
                .addTracks(files, titles, titles, types).build();
        service.setPlaylist(playlist);
        return playlist;
    }

    /** A tap on a track, or with resume the play button. */
    private void play(int index, boolean resume) {
        // Resets the start position so that each tap begins from 0.
        service.startPosition = 0;
        if (!resume) {
            service.setResumePlayback(false);
        }
        // The index travels as the TRACK_INDEX extra, like any other action sent through send().
        send(service.getPlayAction(), index);
    }

    /**
     * Each action becomes a startService call that run() delivers through onStartCommand. Actions
     * that need no track pass -1.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, device.app, AudioService.class);
        device.app.startService(intent.putExtra(NAME + "extra.TRACK_INDEX", index));
        device.run();
    }

    private void idleFor(int millis) {
        // Advancing the main looper's clock also advances playback in the MediaPlayer shadow by
        // the same number of milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> take() {
        // Copied before clearing, because the returned list must outlive the shared one.
        List<String> taken = new ArrayList<String>(received);
        received.clear();
        return taken;
    }

    @Test
    public void playsTheTappedTrackPausesResumesAndStartsOver() {
        Playlist playlist = playlist("One", "Two", "Three");
        play(1, false);
        assertEquals(asList("TRACK_CHANGED", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Two",
                "STATE_CHANGED Playing"), take());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Two", service.getNowPlayingText());
        assertEquals(Device.TRACK_MILLIS, service.getDuration());

        // After 500 ms of playback, a pause followed by a resume keeps the position at 500.
        idleFor(500);
        send(NAME + "audio.action.PAUSE", -1);
        play(1, true);
        assertEquals(asList("STATE_CHANGED Paused", "STATE_CHANGED Playing"), take());
        assertEquals(500, service.getCurrentPosition());

        send(NAME + "audio.action.PAUSE", -1);
        // Playing without resume reloads the track: a full start sequence, with the position back
        // to 0.
        play(1, false);
        assertEquals(asList("STATE_CHANGED Paused", "TRACK_CHANGED", "STATE_CHANGED Preparing",
                "NOW_PLAYING_TEXT_CHANGED Two", "STATE_CHANGED Playing"), take());
        assertEquals(0, service.getCurrentPosition());
    }

    @Test
    public void movesToNextAndPreviousSeeksAndStops() {
        Playlist playlist = playlist("One", "Two", "Three");
        play(0, false);
        send(NAME + "audio.action.NEXT", -1);
        assertEquals(1, playlist.getCurrentIndex());
        send(NAME + "audio.action.PREVIOUS", -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Drops the broadcasts from moving between tracks, so the seek below is checked alone.
        take();

        service.seekTo(1200);
        // run() delivers the position broadcast that the seek queued.
        device.run();
        assertEquals(asList("POSITION_CHANGED 1200"), take());
        assertEquals(1200, service.getCurrentPosition());

        send(NAME + "audio.action.STOP", -1);
        // A stop broadcasts Stopped and an empty text, and it leaves position -1 with no track
        // loaded.
        assertEquals(asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED "), take());
        assertEquals("", service.getNowPlayingText());
        assertEquals(-1, service.getCurrentPosition());
        assertFalse(service.isTrackLoaded());
    }

    @Test
    public void aFinishedTrackMovesOnAsTheRepeatModeSays() {
        // The index reached after track 1 of two finishes, in the order of RepeatMode.values():
        // ordinal 0 ends at -1, ordinal 1 stays on 1, ordinal 2 wraps to 0.
        int[] expected = {-1, 1, 0};
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            // A new playlist each round, so every mode starts from the same two tracks.
            Playlist playlist = playlist("One", "Two");
            service.setRepeatMode(mode);
            play(1, false);
            // Exactly one track length, enough for track 1 to finish.
            idleFor(Device.TRACK_MILLIS);
            assertEquals(mode.name(), expected[mode.ordinal()], playlist.getCurrentIndex());
            assertEquals(mode.name(), mode == Playlist.RepeatMode.OFF, service.isStopped());
            assertEquals(mode.name(), mode != Playlist.RepeatMode.OFF, service.isPlaying());
        }
    }

    @Test
    public void aTrackThatFailsToLoadStopsPlaybackAndReportsIt() {
        playlist("Lost", "Broken");
        play(0, false);
        // An unloadable track is reported as a stop and an empty text, and only after those as an
        // error naming its title.
        assertEquals(asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED ", "ERROR Unable to play Lost"),
                take());

        // Lasts TRACK_MILLIS with no preparation delay, then raises an unknown error 500 ms into
        // playback. Registering it for track 1's URI replaces the entry that playlist() made.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(Device.TRACK_MILLIS, 0);
        broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(service.getPlaylist().getUri(1)), broken);
        play(1, false);
        idleFor(500);
        // Four start broadcasts come first, then the error's own broadcasts, so the error message
        // is the seventh one.
        assertEquals("ERROR Unable to play Broken", take().get(6));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }
}
