/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action starts with ACTION_PREFIX. The static
 * currentPlaylist ties the three actions together: a load or expand stores its result there, and
 * expand and save read from it, so an expand needs a prior load or setCurrentPlaylist call. Every
 * status change goes through setStatus, which also writes it to SharedPreferences so that other
 * components can query progress through the static is* helpers without binding to the service. A
 * cancel intent is caught in onStartCommand on the main thread, where it sets a flag and cancels
 * the active loader or builder; the worker checks these before it broadcasts a result.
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

public class Audio543094_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names use ACTION_PREFIX while extra keys use the different
     * EXTRA_PREFIX, so receivers must read extras with these exact keys.
     */
    private static final String ACTION_PREFIX = "com.solvovia.populer.offline.Audio543094.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.solvovia.populer.offline.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Every broadcast built below also adds CATEGORY_DEFAULT, so a receiver's filter must accept
     * that category.
     */
    private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Holds PlaylistStatus.name() of the status at the moment of the broadcast, not the enum
     * itself.
     */
    private static final String STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Receivers can build their filter actions from this, since each broadcast action is this
     * prefix plus "broadcast." and a name.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Preference key for the persisted status; it is distinct from the STATUS broadcast extra.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Nothing in this class resets the flag, so once a cancel arrives, later load or expand
     * intents handled by the same instance take their cancelled branches.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives any one service instance and is shared with package code through the
     * accessors below.
     */
    private static Playlist currentPlaylist;

    /**
     * Lets package code supply the playlist that a later expand or save will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio543094_PlaylistManager() {
        super("Audio543094_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All results are sent through this manager, so they reach only receivers registered
        // inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If there's a loader loading or parsing data, stop it
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // If there's an expander loading or parsing data, stop it
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued, so a cancel reaches an intent that onHandleIntent
        // is still working on; the cancel intent is still queued by super and later does nothing
        // in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // If there's a loader, stop it
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            // If there's an expander, stop it
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load a playlist
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // The 86400000 ms default applies only when the extra is absent; createLoadIntent
                // always sends 0, which turns the age check off.
                final long maxAge =
                        intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                // If there's no filename, there's nothing to load
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // If the load was cancelled, broadcast an error
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // If no playlist was returned, send a failure broadcast
                    if (playlist == null) {
                        // Status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing loaded.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(STATUS, status.name());
                        notLoadedIntent.putExtra(FILENAME, filename);
                        // Fire it off
                        broadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }
                }
                // If a playlist was loaded, broadcast that it has loaded
                if (playlist != null) {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction(PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // If there's a playlist
                    currentPlaylist = playlist;
                    // Save the filename
                    loadedIntent.putExtra(FILENAME, filename);
                    // Playlist id
                    loadedIntent.putExtra(
                            PLAYLIST_ID, playlist.id);
                    // Fire it off
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist
                String lastPlaylistId = null;
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so a setCurrentPlaylist call during expansion does not change
                // which playlist is built or which id is reported.
                final Playlist playlistToExpand = currentPlaylist;
                // If there's no current playlist, we can't expand it
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                lastPlaylistId = playlistToExpand.id;
                Playlist expandedPlaylist = null;
                // Get the resIds
                final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(FILENAME);
                // A null filename passes the empty check; with the flag set, savePlaylist then
                // rejects it and broadcasts ERROR_SAVING after the expand broadcast.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                // If the expansion was cancelled, broadcast an error
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else {
                    // Get a resources object
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The builder reuses the current playlist's id and name, and the four
                        // copied settings keep its playback behaviour in the expanded playlist.
                        expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                        if (expander != null) {
                            // Set properties from the current playlist
                            final String[] files =
                                    resources.getStringArray(filesResId);
                            final String[] titles =
                                    resources.getStringArray(titlesResId);
                            final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            final String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                            expander.autoId = playlistToExpand.autoId;
                            expander.iterateMode = playlistToExpand.iterateMode;
                            expander.shuffleIterate = playlistToExpand.shuffleIterate;
                            expander.consume = playlistToExpand.consume;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // If the expansion process was cancelled
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, lastPlaylistId);
                    return;
                }
                // If we have an expanded playlist
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast goes out.
                    AudioService.notifyPlaylistExpanded(expandedPlaylist);
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction(PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // If there's a playlist
                    if (expandedPlaylist != null) {
                        // Replacing the shared playlist means later save intents write the
                        // expanded version.
                        currentPlaylist = expandedPlaylist;
                        // Playlist id
                        expandedIntent.putExtra(
                                PLAYLIST_ID, expandedPlaylist.id);
                        // Fire it off
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // If we're supposed to automatically save the expanded data
                    if (saveAfterExpanding) {
                        // Save the playlist
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, lastPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }

        }
    }

    /**
     * Returns null for a cancel, failure, stale data, a missing file or an I/O error; each case
     * sets its own status except a cancel, which leaves LOADING. The loader is kept in a field so
     * onStartCommand and onDestroy can cancel it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so the time spent reading does not count toward the playlist's
                // age.
                final long requestTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // See if it's too old
                final long age = requestTime - loader.timestamp;
                // A negative age means the saved timestamp is in the future, and that is also
                // treated as stale. For example, with maxAge 86400000, a playlist saved 90000000 ms
                // before the request is rejected.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The playlist object is built only after the age check passes.
                final Playlist playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.notifyPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Replaces the loader field with one that wraps the playlist; success ends in SAVED plus
     * PLAYLIST_SAVED, and every other path, including a null or empty filename, falls through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first, so a broadcastError that follows reads the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences sharedPrefs =
                getSharedPreferences("com.solvovia.populer.offline.Audio543094.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus from another component right after
                // this returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; it must use the same preferences name and
     * key as saveStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs =
                context.getSharedPreferences("com.solvovia.populer.offline.Audio543094.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(STATUS_KEY)) {
                final String statusString =
                        sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
                // name.
                ret = PlaylistStatus.valueOf(statusString);
            }
        }
        return ret;
    }

    /**
     * These helpers read the persisted status, so they work from any component without a reference
     * to a running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * An explicit intent for this service that the caller passes to startService; a 0 max age
     * means any saved timestamp is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio543094_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // A max age of 0 disables the staleness check
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Save the filename
        intent.putExtra(FILENAME, filename);
        // Fire it off
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The STATUS extra is read from the field, so callers set the status before calling this;
     * filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        final Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Save the status
        intent.putExtra(STATUS, status.name());
        // If there was a filename in the request, also broadcast it
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        // If there was a playlistId in the request, also broadcast it
        if (id != null) {
            intent.putExtra(PLAYLIST_ID, id);
        }
        // Fire it off
        broadcastManager.sendBroadcast(intent);
    }
}
