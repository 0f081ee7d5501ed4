package com.solvovia.populer.offline;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks. Screens bind to it and start it with its actions; it tells them what
 * happens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    enum PlaybackState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_PLAY = "com.solvovia.populer.offline.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.solvovia.populer.offline.audio.action.PAUSE";
    static final String ACTION_STOP = "com.solvovia.populer.offline.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.solvovia.populer.offline.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.solvovia.populer.offline.audio.action.NEXT";

    static final String EXTRA_PLAYER_TYPE = "com.solvovia.populer.offline.extra.PLAYER_TYPE";
    static final String EXTRA_TRACK_INDEX = "com.solvovia.populer.offline.extra.TRACK_INDEX";
    static final String EXTRA_STATE = "com.solvovia.populer.offline.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.solvovia.populer.offline.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.solvovia.populer.offline.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.solvovia.populer.offline.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.solvovia.populer.offline.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.solvovia.populer.offline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.solvovia.populer.offline.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.solvovia.populer.offline.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.solvovia.populer.offline.broadcast.ERROR";

    /** The running service, for the playlist managers' hooks. */
    private static volatile AudioService running;

    /** Where the next prepared track starts, in milliseconds; used once. */
    public int startPosition;

    /**
     * handOver posts here so the playlist is only swapped on the main thread, where playback uses
     * it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ServiceBinder binder = new ServiceBinder(this);
    private Playlist playlist;
    private MediaPlayer player;
    /** The track that the player holds or last held. */
    private AudioItem currentItem;
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    /** Set by a pause: a play of the paused track resumes it instead of starting it over. */
    private boolean resumePlayback;
    private int playerType;

    /**
     * A playlist manager loaded a playlist (on its worker thread).
     */
    static void notifyPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * A playlist manager expanded a playlist (on its worker thread); it passes the expanded one.
     */
    static void notifyPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Hands the playlist to the running service when the service holds the same one, keeping the
     * current track. An empty playlist is not handed over.
     */
    private static void handOver(final Playlist newPlaylist) {
        final AudioService service = running;
        if (service != null && newPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    Playlist current = service.playlist;
                    if (current != null && current.isSameAs(newPlaylist) && newPlaylist.size() > 0) {
                        // The current track keeps its place in the new playlist. When it is
                        // absent, the new playlist keeps its own index.
                        int index = newPlaylist.indexOf(current.getCurrentItem());
                        if (index != -1) {
                            newPlaylist.setCurrentIndex(index);
                        }
                        service.playlist = newPlaylist;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        running = null;
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The last binding's type is the one sent with every state broadcast.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 is never a valid index, so no index means the current track.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            // Loading starts the track over, even from pause.
            playlist.previous();
            load();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.next(Playlist.AdvanceType.MANUAL);
            load();
        }
        return START_NOT_STICKY;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * False makes the next play start its track over, even the paused one.
     */
    void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    PlaybackState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /**
     * Playing a track from the web.
     */
    boolean isStreaming() {
        return isPlaying() && (currentItem.type == AudioItem.Type.URL || currentItem.type == AudioItem.Type.STREAM);
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * A track is prepared: it plays or is paused.
     */
    boolean isTrackLoaded() {
        return prepared;
    }

    /**
     * Seeks within the loaded track and tells the screens where it went.
     */
    void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
        }
    }

    int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * The title of the track being prepared, played or paused; empty when stopped.
     */
    String getNowPlayingText() {
        return state != PlaybackState.Stopped && currentItem != null ? currentItem.title : "";
    }

    /**
     * Plays the track at the index, or the current track when the index is not valid (the first
     * one when there is none). The paused track resumes while the resume flag holds.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
        }
        // currentItem is set here, because Paused is only reached from Playing, which only follows
        // load.
        if (resumePlayback && state == PlaybackState.Paused && currentItem.isSameTrack(playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playlist.setCurrentIndex(index);
            // With no current track yet, advancing picks one.
            if (playlist.getCurrentIndex() == -1) {
                playlist.next(Playlist.AdvanceType.MANUAL);
            }
            load();
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            // The next play of this track resumes instead of reloading.
            resumePlayback = true;
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // The player is released before the state broadcast, so the screens see no loaded track. A
        // bound screen still keeps the service alive after stopSelf.
        release();
        setState(PlaybackState.Stopped);
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, ""));
        stopSelf();
    }

    /**
     * Prepares the playlist's current track in a new player; it starts once prepared. No current
     * track stops playback.
     */
    private void load() {
        // Any previous player is released first, so only one ever exists.
        release();
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // An asset lives at folder/uri within the app's assets. The descriptor may be
                // closed once setDataSource returns.
                try (AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            // currentItem is already set, so the error message names this track.
            fail();
            return;
        }
        // Screens hear of the new track and its Preparing state before its title. Playback starts
        // later in onPrepared.
        send(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, item.title));
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A start position of 0 or less plays from the beginning. It is cleared so only one track
        // uses it.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Moves on as the repeat and shuffle modes say; past the last track, repeat OFF stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        playlist.next(Playlist.AdvanceType.AUTOMATIC);
        // load stops playback when the playlist gives no current track.
        load();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // True means handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /**
     * The current track can't be played: playback stops and the screens are told.
     */
    private void fail() {
        stop();
        // stop leaves currentItem set, so its title is still there for the message.
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.unable_to_play, currentItem.title)));
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even with no player, so position and duration report -1.
        prepared = false;
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            // Mirrors the state into the playlist for code that holds only the playlist.
            playlist.playbackState = state;
        }
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void send(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
