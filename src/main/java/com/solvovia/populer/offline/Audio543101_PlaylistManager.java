/*
 * Runs playlist jobs on a background worker: loading a stored playlist, expanding the active
 * playlist with tracks from string-array resources, and saving a playlist to a file. Requests
 * arrive as intents whose actions start with getActionPrefix(). onHandleIntent dispatches each
 * request to loadPlaylist, expandPlaylist or savePlaylist, and reports the outcome through local
 * broadcasts. Every status change is committed to a private preferences file so other components
 * can poll it through readStatus and the is* helpers. A CANCEL intent is handled in onStartCommand
 * instead, so it can mark the running loader or builder cancelled while the worker is still busy.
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
 * IntentService handles queued intents one at a time on a single worker thread, while
 * onStartCommand runs on the main thread; the volatile fields below are the state the two threads
 * share.
 */
public class Audio543101_PlaylistManager extends IntentService {
    //-- These are the preference storage key and value names that we need to know about here.
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.solvovia.populer.offline.Audio543101.PlaylistManager.";
    /**
     * Name of the SharedPreferences file that holds the last status; readStatus reads the same
     * name.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCE_FILE = "com.solvovia.populer.offline.Audio543101.PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREF_STATUS = "STATUS";

    //-- Intent extras understood and sent by this service.
    private static final String EXTRA_FILENAME = "com.solvovia.populer.offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.solvovia.populer.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.solvovia.populer.offline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.solvovia.populer.offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.solvovia.populer.offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.solvovia.populer.offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solvovia.populer.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solvovia.populer.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solvovia.populer.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86400000, the max age used when a LOAD intent carries no
     * max-age extra.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;
    /**
     * A max age of zero or less passes the freshness test in loadPlaylist whatever the playlist's
     * age.
     */
    private static final long NEVER_EXPIRES = 0L;

    /**
     * Static, so the active playlist outlives any single service instance and is shared with
     * callers of the static getter and setter.
     */
    private static Playlist currentPlaylist = null;     //-- The currently active Playlist.
    /**
     * Holds whichever loader ran last, for a load or for a save, so onDestroy and a CANCEL request
     * can reach it.
     */
    private volatile Playlist.PlaylistLoader playlistStore = null;
    /**
     * Set only by expandPlaylist; the cancel paths and onHandleIntent check it for cancellation.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander = null;
    /**
     * Mirrors the value last written by setStatus; broadcastError and broadcastPlaylistNotLoaded
     * copy its name into their intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent; nothing in this class clears it.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager;

    public Audio543101_PlaylistManager() {
        super("Audio543101_PlaylistManager");
    }
/* PUBLIC INTERFACE */
    /**
     * Sets the Playlist which is currently loaded/active.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gets the Playlist which is currently loaded/active.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
/* OVERIDES OF IntentService */
    @Override
    public void onCreate() {
        // The broadcast manager must be obtained here because every broadcast helper dereferences
        // it.
        super.onCreate();

        // Obtain a reusable reference to the local broadcast manager instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is cancelled only when the status is not SAVING, so a save that is still writing is
     * allowed to finish; an expansion in progress is always cancelled.
     */
    @Override
    public void onDestroy() {
        // Make sure that any background stuff we started is stopped before we die.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            // Apparently we're loading... cancel it
            playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            // Apparently we're expanding... cancel it
            playlistExpander.cancel();
        }

        // Let the OS clean up anything else.
        super.onDestroy();
    }

    /**
     * A CANCEL intent is acted on here, before it is queued, because onHandleIntent only runs
     * after the current job has returned.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle the cancel request right here, rather than in onHandleIntent().
        if (intent != null) {
            final String action = intent.getAction();
            if ((Audio543101_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;

                // Stop whatever job is in progress and stop the service.
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // The intent is still passed on, so a CANCEL also reaches onHandleIntent, which does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();
            if ((Audio543101_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A LOAD intent without a max-age extra gets a one-day limit; createLoadIntent
                // always sends NEVER_EXPIRES instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, MILLISECS_PER_DAY); // default: 1 day

                // A null or empty filename ends the request with an ERROR_LOADING broadcast and no
                // filename extra.
                if (filename == null || "".equals(filename)) {
                    // No filename was passed in, so there is nothing to load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so a cancelled request reports
                // CANCELLED_LOADING even if loadPlaylist returned a playlist.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // A null result reaches here with the status loadPlaylist set, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, and that status goes into the broadcast.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if ((Audio543101_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The active playlist is read once here, so the id used in error broadcasts refers
                // to the pre-expansion list even after broadcastPlaylistExpanded replaces
                // currentPlaylist.
                final Playlist original = currentPlaylist;
                if (original != null) {
                    final String id = original.id;
                    // Missing resource-id extras default to 0, which is not a valid resource id,
                    // so the caller must supply all four.
                    playlist = expandPlaylist(
                                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string turns saving off here; a null filename with the flag
                    // set still reaches savePlaylist, which rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before broadcastPlaylistExpanded makes the new
                        // list current.
                        AudioService.notifyPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((Audio543101_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // SAVE always writes the active playlist; a null active playlist or filename ends
                // as ERROR_SAVING in savePlaylist.
                playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if ((Audio543101_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                // We've got nothing to do here (we handled any work in onStartCommand above because we have nowhere to go with it inside onHandleIntent.)
            }
        }
    }

/* PRIVATE METHODS */
    /**
     * Load the Playlist stored as filename,
     * taking into account the date of the
     * request and maximum age (in milliseconds)
     * that the Playlist is allowed to be in
     * order to be served from the cache.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Ok, now to read it.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) return null;

        try {
            // The current time is taken before loading, so time spent reading the file does not
            // count toward the playlist's age.
            long now = System.currentTimeMillis();
            // Load the playlist
            playlistStore.load(this, filename);
            // When the loader reports failed without throwing, the status is ERROR_LOADING.
            if (playlistStore.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistStore != null && !playlistStore.isCancelled() && !playlistStore.isFailed()) {
                // Get the time the playlist was saved, as a measure of freshness
                long elapsed = now - playlistStore.timestamp;
                // With the one-day default, a list saved 2 days ago gives elapsed = 172800000 >
                // 86400000, so it is STALE; a timestamp in the future makes elapsed negative and
                // also counts as stale unless maxAgeMillis is 0 or less.
                if (maxAgeMillis <= 0 || (elapsed >= 0 && elapsed <= maxAgeMillis)) {
                    // This list is still fresh
                    // Make it live.
                    playlist = playlistStore.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Only a fresh load notifies AudioService; the playlist becomes current later,
                    // in broadcastPlaylistLoaded.
                    AudioService.notifyPlaylistLoaded(playlist);
                    return playlist;
                } else {
                    // This list is too old
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
        } catch (FileNotFoundException ex) {
            // A missing file is reported as NOT_FOUND rather than as an error, so the caller
            // broadcasts PLAYLIST_NOT_LOADED.
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }

        return playlist;
    }

    /**
     * Builds a new Playlist with the active list's id and name plus the tracks listed in four
     * parallel string-array resources; returns null when there is no active playlist, no
     * Resources, or a cancelled request.
     */
    private Playlist expandPlaylist(int filesResourceId, int titlesResourceId, int descriptionsResourceId, int trackTypesResourceId) {
        Resources res = null;
        Playlist expandedPlaylist = null;

        // This branch reads currentPlaylist.id before any null check, so it needs a current
        // playlist to be set. The caller adds no error to this report.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return null;
        }

        if (currentPlaylist != null) {
            res = getResources();
            if (res == null) return null;

            playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
            if (playlistExpander == null) {
                return null;
            }

            // getStringArray throws Resources.NotFoundException for an id that names no array, and
            // nothing in this method catches it.
            final String[] filenames = res.getStringArray(filesResourceId);
            final String[] titles = res.getStringArray(titlesResourceId);
            final String[] descriptions = res.getStringArray(descriptionsResourceId);
            final String[] trackTypes = res.getStringArray(trackTypesResourceId);

            // Copy all the existing Playlist meta-data over to the builder
            playlistExpander.autoId = currentPlaylist.autoId;
            // The metadata is copied before build() so the expanded list keeps the active list's
            // iteration, shuffle and consume settings.
            playlistExpander.iterateMode = currentPlaylist.iterateMode;
            playlistExpander.shuffleIterate = currentPlaylist.shuffleIterate;
            playlistExpander.consume = currentPlaylist.consume;

            // Make a new Playlist
            expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes)
                    .build();
        }

        return expandedPlaylist;
    }

    /**
     * Save the Playlist pl as filename
     */
    private void savePlaylist(Playlist pl, String filename) {
        // Both a playlist and a non-empty filename are required; otherwise the result is an
        // ERROR_SAVING broadcast carrying whatever filename was given.
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistStore with the saving loader, while status is SAVING, is what lets
            // onDestroy leave this save alone.
            playlistStore = new Playlist.PlaylistLoader(pl);
            if (playlistStore == null) {
                return;
            }

            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // The SAVED broadcast is sent only after save() returns without throwing.
                broadcastPlaylistSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

/* HELPER METHODS */
    private void setStatus(PlaylistStatus s) {
        // The field is set before writing, so a broadcast sent right after carries the same status
        // that readStatus would return.
        status = s;
        writeStatus(PLAYLIST_MANAGER_PREF_STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences data = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCE_FILE, Context.MODE_PRIVATE);

        if (data != null) {
            SharedPreferences.Editor ed = data.edit();

            if (ed != null) {
                ed.putString(key, status.name());
                // commit() writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                ed.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; any stored name is turned back into an
     * enum with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences data = ctx.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCE_FILE, Context.MODE_PRIVATE);

        if (data != null && data.contains(PLAYLIST_MANAGER_PREF_STATUS)) {
            status = PlaylistStatus.valueOf(data.getString(PLAYLIST_MANAGER_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any context
     * without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context ctx, String filename) {
        // The explicit component makes the intent start this service, and the action prefix
        // matches the one onHandleIntent compares against.
        final Intent loadIntent = new Intent(PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD", null, ctx, Audio543101_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);

        // A max age of 0 means the stored playlist is never treated as stale.
        loadIntent.putExtra(EXTRA_MAX_AGE, NEVER_EXPIRES);

        return loadIntent;
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // LocalBroadcastManager delivers only to receivers registered in this process.
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String id) {
        final Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is read from the field at send time, so callers set the status before
        // calling this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        // The filename and playlist id are added only when non-null, so receivers must allow
        // either to be missing.
        if (id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistLoaded(Playlist pl, String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Activate the Playlist:
        currentPlaylist = pl;

        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell why nothing loaded from this status, for example STALE or NOT_FOUND.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist pl) {
        final Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Activate the expanded Playlist
        currentPlaylist = pl;

        broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Get the intent action prefix for this class.
     */
    public static String getActionPrefix()
    {
        // The same prefix is used for incoming request actions and for outgoing broadcast actions.
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }
}
