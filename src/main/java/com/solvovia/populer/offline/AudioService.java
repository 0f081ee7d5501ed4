package com.solvovia.populer.offline;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays a playlist's tracks. Screens bind to it and start it with its actions.
 */
public class AudioService extends Service {
    enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** The running service, for the playlist managers' hooks. */
    private static volatile AudioService running;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;

    /**
     * A playlist manager loaded a playlist (on its worker thread).
     */
    static void notifyPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * A playlist manager expanded a playlist (on its worker thread); it passes the playlist as it
     * was before expanding.
     */
    static void notifyPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Hands the playlist to the running service when the service holds the same one, keeping the
     * current track. An empty playlist, as before a first expansion, is not handed over.
     */
    private static void handOver(final Playlist newPlaylist) {
        final AudioService service = running;
        if (service != null && newPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    Playlist current = service.playlist;
                    if (current != null && current.isSameAs(newPlaylist) && newPlaylist.size() > 0) {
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
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
