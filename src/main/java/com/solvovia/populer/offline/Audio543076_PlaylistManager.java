/*
 * Loads, expands and saves playlists on the IntentService worker thread, choosing the work by the
 * intent's action string and reporting each outcome as a local broadcast. Every step records a
 * PlaylistStatus both in a field and in SharedPreferences, so other components can read it through
 * getStatus without reaching the service. The current playlist lives in a static field: LOAD and
 * EXPAND replace it through the broadcast helpers, while EXPAND and SAVE read it, so one must be
 * set before those actions do anything. CANCEL is acted on in onStartCommand on the main thread,
 * where it can reach a loader or builder still running on the worker thread.
 */
package com.solvovia.populer.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio543076_PlaylistManager extends IntentService {

    /**
     * The string passed up names the worker thread that IntentService creates.
     */
    public Audio543076_PlaylistManager() {
        super("Audio543076_PlaylistManager");
    };

    /**
     * Static, so it outlives a single service instance and can be read by callers through
     * getCurrentPlaylist; it is written before the loaded or expanded broadcast goes out, so
     * receivers see the new playlist.
     */
    private static Playlist currentPlaylist = null;

    static void setCurrentPlaylist(Playlist theCurrentPlaylist) {
        currentPlaylist = theCurrentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Volatile because the worker thread assigns these in onHandleIntent while the main thread
     * reads and cancels them in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistBuilder playlistBuilder = null;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Both are written on one thread and read on the other, hence volatile; cancelled is set by a
     * CANCEL intent and checked by LOAD and EXPAND.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;

    /**
     * Shared prefix of the action strings this service matches on.
     */
    public static String getActionPrefix() {
        return "com.solvovia.populer.offline.Audio543076.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast helper sends through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running loader is left alone while saving, so destroying the service does not mark a
        // save in progress as cancelled; a running builder is always cancelled.
        if ((status != PlaylistStatus.SAVING) &&
                (playlistLoader != null) &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((playlistBuilder != null) &&
                (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs queued intents one at a time, so a CANCEL handled only in
        // onHandleIntent would wait behind the load or expand it is meant to stop; checking it
        // here lets it take effect immediately.
        if ((intent != null) && ("com.solvovia.populer.offline.Audio543076.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass and reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            Playlist newPlaylist = null;
            String action = intent.getAction();

            if ("com.solvovia.populer.offline.Audio543076.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.solvovia.populer.offline.PlaylistManager.extra.FILENAME");
                // The default of 1000 * 60 * 60 * 24 = 86,400,000 ms is one day; a value of 0, as
                // createLoadIntent sends, turns the age check off.
                long maxAgeInMilliSecs= intent.getLongExtra("com.solvovia.populer.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", (1000L * 60L * 60L * 24L));
                if ((filename != null) && (!"".equals(filename))) {
                    newPlaylist = loadPlaylist(filename, maxAgeInMilliSecs);
                    // Cancellation is checked before the result, so a load cancelled midway
                    // reports CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        broadcastPlaylistLoaded(newPlaylist, filename);
                    } else {
                        // A null playlist without cancellation means loadPlaylist already set
                        // NOT_FOUND, STALE or ERROR_LOADING, and that status is carried in the
                        // broadcast.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    // A null or empty filename fails without touching storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.solvovia.populer.offline.Audio543076.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                int filesResourceId = 0;
                int titlesResourceId = 0;
                int descriptionsResourceId = 0;
                int trackTypesResourceId = 0;
                String filename = "";
                boolean saveAfterExpanding = false;
                // The id is captured up front so later error broadcasts can still name the
                // playlist being expanded.
                String playlistId = (currentPlaylist != null) ? currentPlaylist.id : null;
                if (currentPlaylist != null) {
                    filesResourceId = intent.getIntExtra("com.solvovia.populer.offline.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResourceId = intent.getIntExtra("com.solvovia.populer.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResourceId = intent.getIntExtra("com.solvovia.populer.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResourceId = intent.getIntExtra("com.solvovia.populer.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.solvovia.populer.offline.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.solvovia.populer.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // A cancel that arrived before building starts skips the resource reads
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            //Create a new PlaylistBuilder from the currentPlaylist.
                            playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if (playlistBuilder != null) {
                                // The four arrays are handed to addTracks together as parallel
                                // lists, one entry per track; a resource id left at the default 0
                                // is passed to getStringArray as is.
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                //Carry the state of the currentPlaylist over, then expand the builder
                                //with the files, titles, descriptions and trackTypes from the resources.
                                playlistBuilder.autoId = currentPlaylist.autoId;
                                playlistBuilder.iterateMode = currentPlaylist.iterateMode;
                                playlistBuilder.shuffleIterate = currentPlaylist.shuffleIterate;
                                playlistBuilder.consume = currentPlaylist.consume;
                                newPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled during addTracks or build reports CANCELLED_EXPANDING
                    // even when it produced a playlist, which is then discarded.
                    if ((playlistBuilder != null) && (playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist !=null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast; the broadcast then makes
                        // newPlaylist the current playlist, and the optional save uses newPlaylist
                        // directly.
                        AudioService.notifyPlaylistExpanded(newPlaylist);
                        broadcastPlaylistExpanded(newPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.solvovia.populer.offline.Audio543076.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever is current; savePlaylist does the null and filename checks.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.solvovia.populer.offline.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.solvovia.populer.offline.Audio543076.PlaylistManager.action.CANCEL".equals(action)) {
                // Intentionally empty: the work for CANCEL is done in onStartCommand.
                ;
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough; on cancel, failure,
     * staleness, a missing file or an I/O error it returns null, and the status set here tells
     * which, except that a cancel leaves LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
        Playlist playlist = null;
        // Kept in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the age.
                long currentTimeInMilliSecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    //Cancelled or failed: return null playlist
                    if (playlistLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // For example, a now of 100,000 ms and a saved timestamp of 40,000 ms give an
                    // age of 60,000 ms.
                    long ageInMilliSecs = (currentTimeInMilliSecs - playlistLoader.timestamp);

                    // A non-positive maximum disables the check; otherwise a negative age, meaning
                    // a timestamp later than now, counts as stale, as does an age above the limit,
                    // such as 90,000,000 ms against 86,400,000.
                    if ((maxAgeInMilliSecs > 0) && ((ageInMilliSecs < 0) || (ageInMilliSecs > maxAgeInMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.notifyPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException notFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING without writing; otherwise
     * the playlist is written through a new loader and SAVED or ERROR_SAVING is broadcast with the
     * filename.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if ((playlistToSave == null) ||
                (filename == null) ||
                ("".equals(filename))) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field means onDestroy now sees this saving loader, which it skips
            // while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException exception) {
                    exception.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here so the field and the stored copy never disagree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatusPreference("STATUS", newStatus);
    }

    private void putStatusPreference(String named, PlaylistStatus status) {
        SharedPreferences preferences =
                getSharedPreferences("com.solvovia.populer.offline.Audio543076.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(named, status.name());
                // commit writes synchronously, so a getStatus call made after this returns sees
                // the new value; blocking is acceptable on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored copy, not the field, so any component with a context can ask; UNKNOWN is
     * returned when no status has ever been written.
     */
    static PlaylistStatus getStatus(ContextWrapper serviceConsumer) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                serviceConsumer.getSharedPreferences("com.solvovia.populer.offline.Audio543076.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Each helper below reads the stored status once and compares it against one or two states.
     */
    static boolean isExpanding(ContextWrapper serviceConsumer) {
        return (getStatus(serviceConsumer) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper serviceConsumer) {
        PlaylistStatus status = getStatus(serviceConsumer);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper serviceConsumer) {
        PlaylistStatus status = getStatus(serviceConsumer);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * A max age of 0 disables the staleness check, so a saved playlist loads however old its
     * timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.solvovia.populer.offline.Audio543076.PlaylistManager.action.LOAD", null, context, Audio543076_PlaylistManager.class);
        intent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Besides broadcasting, this makes the loaded playlist current; receivers get only its id and
     * fetch the playlist itself through getCurrentPlaylist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.solvovia.populer.offline.Audio543076.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The status name lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.solvovia.populer.offline.Audio543076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Like the loaded broadcast, this replaces the current playlist before sending its id.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.solvovia.populer.offline.Audio543076.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.solvovia.populer.offline.Audio543076.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is always included; filename and playlist id are added only when known, so
     * receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.solvovia.populer.offline.Audio543076.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
}
