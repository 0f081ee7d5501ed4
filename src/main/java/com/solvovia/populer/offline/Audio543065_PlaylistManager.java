/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread. A
 * load reads a saved playlist file and accepts it only if it is young enough. An expand builds a
 * new playlist from the shared current playlist plus tracks named in four string-array resources,
 * and can then save it. Each step records a status both in a field and in SharedPreferences, so
 * other components can query it through the static helpers, and results go out as local
 * broadcasts. A cancel intent is caught on the main thread in onStartCommand, which flags the
 * loader, the expander and the cancelled field; the worker checks these flags after its blocking
 * calls.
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

public class Audio543065_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread creates it while onStartCommand and onDestroy, on the
	 * main thread, cancel it.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Reassigned by both loadPlaylist and savePlaylist, so cancellation always reaches whichever
	 * of the two ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Shared with other components through the static accessors; only broadcastLoaded and
	 * broadcastExpanded replace it, and the expand and save actions read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onDestroy reads it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent on the main thread; the worker checks it after loading and
	 * before expanding.
	 */
	private volatile boolean cancelled;
	private static final String PACKAGE_NAME = "com.solvovia.populer.offline";
	protected static final String ACTION_PREFIX = PACKAGE_NAME + ".Audio543065.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	protected static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	protected static final String BROADCAST_PREFIX = PACKAGE_NAME + ".Audio543065.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * Name of the SharedPreferences file that keeps the last status under PREF_STATUS, so the
	 * status outlives this service instance.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.solvovia.populer.offline.Audio543065.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private LocalBroadcastManager broadcaster;

	public Audio543065_PlaylistManager() {
		super("Audio543065_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this, so it must be set here before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any loading or expanding in progress
		// But don't do this if saving
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
		// effect while the worker is still busy with an earlier intent.
		if (intent == null || !ACTION_CANCEL.equals(intent.getAction())) {

		} else {					// Intent to cancel
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		// The cancel intent is still passed on to IntentService, like every other intent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {	// Intent to load a playlist from a file
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// One day by default
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			// A missing or empty filename fails at once with ERROR_LOADING and never creates a
			// loader.
			if (filename == null || "".equals(filename)) { // Check for filename
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {	// Filename specified
				// Blocks until the load ends; loadPlaylist sets FRESH, STALE, NOT_FOUND or
				// ERROR_LOADING itself, and returns null unless the playlist was fresh.
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Check for cancellation
				if (cancelled
				|| (loader != null && loader.isCancelled())
				|| (expander != null && expander.isCancelled())) {
					// Cancellation takes precedence over a successful load: the playlist is not
					// broadcast, and currentPlaylist is left unchanged.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {				// Loaded successfully
					broadcastLoaded(playlist, filename);
				} else {							// Could not load - notify
					// Carries the status that loadPlaylist set, so receivers can tell STALE from
					// NOT_FOUND or ERROR_LOADING.
					broadcastNotLoaded(filename);
				}
			}
		} else
		if (ACTION_EXPAND.equals(action)) { 	// Intent to expand the playlist
			setStatus(PlaylistStatus.EXPANDING);
			// Local snapshot, so a concurrent setCurrentPlaylist cannot change which playlist is
			// being expanded.
			final Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand == null) {		// Nothing to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist p = null;
			final String playlistIdBeforeExpansion = playlistToExpand.id;
			// The extras hold resource ids of string arrays, not the strings themselves.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filenameForSaving = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty string is excluded here; a null filename passes, and savePlaylist then
			// turns it away with ERROR_SAVING.
			final boolean doSave = !"".equals(filenameForSaving)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// Only the flag is checked before building; a cancel that arrives during addTracks is
			// caught afterwards through expander.isCancelled().
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			} else {
				final Resources r = getResources();
				if (r != null) {			// Resources object found
					expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
					if (expander != null) {
						final String[] fileNames = r.getStringArray(filesResId);
						final String[] titles = r.getStringArray(titlesResId);
						final String[] descriptions = r.getStringArray(descriptionsResId);
						final String[] trackTypes = r.getStringArray(trackTypesResId);
						// Copies the iteration settings so the expanded playlist behaves like the
						// old one; id and name were already given to the constructor.
						expander.autoId = playlistToExpand.autoId;
						expander.iterateMode = playlistToExpand.iterateMode;
						expander.shuffleIterate = playlistToExpand.shuffleIterate;
						expander.consume = playlistToExpand.consume;
						// Synchronous; the main thread can cancel the builder while this call
						// runs.
						p = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Check for cancellation, and if so, notify
			if (expander != null && expander.isCancelled()) {
				// Checked before p, so a build that was cut short is reported as cancelled even if
				// it returned a playlist.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistIdBeforeExpansion);
			} else if (p != null) { // Expanded successfully
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told first, and broadcastExpanded then makes p the current
				// playlist.
				AudioService.notifyPlaylistExpanded(p);
				broadcastExpanded(p);
				if (doSave) {
					// Runs in the same worker step, so the status moves from EXPANDED to SAVING
					// and then to SAVED or ERROR_SAVING.
					savePlaylist(p, filenameForSaving);
				}
			} else {				// Expansion error
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistIdBeforeExpansion);
			}
		} else
		if (ACTION_SAVE.equals(action)) {	// Intent to save a playlist
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else
		if (ACTION_CANCEL.equals(action)) {	// Cancellation is handled in onStartCommand
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist ret = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// FileNotFoundException must be caught before IOException, its superclass, so that a
			// missing file reports NOT_FOUND rather than ERROR_LOADING.
			try {
				// Taken before the load, so the time spent loading does not count toward the
				// playlist's age.
				final long tNow = System.currentTimeMillis();
				// Synchronous load
				loader.load(this, filename);
				// A cancelled load sets no status here; onHandleIntent reports the cancellation.
				if (loader.isCancelled() || loader.isFailed()) {
					// Nothing loaded
					if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long ageMillis = tNow - loader.timestamp;
					// A maxAgeMillis of 0 or less skips the test, and a negative age (a timestamp
					// in the future) counts as stale. Example: tNow 1000000, timestamp 400000 and
					// max 500000 give an age of 600000, so the playlist is STALE and ret stays
					// null.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						// The creation time of the playlist is too far in the past to have confidence in it
						setStatus(PlaylistStatus.STALE);
					} else {
						// The saved playlist is recent enough, so use it
						ret = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.notifyPlaylistLoaded(ret);
					}
				}
			} catch (FileNotFoundException e) {
				// Saved playlist could not be found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Load error
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	private void savePlaylist(Playlist p, String filename) {
		// Rejects a null playlist or a null or empty filename before any loader is made.
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one that wraps the playlist; the SAVING status keeps
			// onDestroy from cancelling it.
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				// The status is stored before the broadcast, so receivers that call getStatus
				// already see SAVED.
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Every change goes both to the field, which broadcasts and onDestroy read, and to
	 * preferences, which other components read through getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	/**
	 * Commit writes synchronously so other components read the new value at once.
	 */
	private void saveStatus(String key, PlaylistStatus playlistStatus) {
		// commit writes synchronously, so getStatus called right after the broadcast sees the new
		// value.
		final SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; otherwise it maps the stored enum name back
	 * through valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREF_STATUS)) {
				ret = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}	}
		return ret;
	}

	/**
	 * These helpers read the stored status, not a running instance, so they report the last
	 * recorded step.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * An explicit intent for this service whose max age disables the staleness test, unlike the
	 * one-day default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent ret = new Intent(ACTION_LOAD, null,
				context, Audio543065_PlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts a saved playlist of any age
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return ret;
	}

	private void broadcastSaved(String filename) {
		Intent toSend = new Intent();
		toSend.setAction(BROADCAST_PLAYLIST_SAVED);
		toSend.addCategory(Intent.CATEGORY_DEFAULT);
		toSend.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(toSend);
	}

	private void broadcastNotLoaded(String filename) {
		Intent toSend = new Intent();
		toSend.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		toSend.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_STATUS comes from the field, not from an argument, so setStatus must run before
		// any broadcast that reads it.
		toSend.putExtra(EXTRA_STATUS, status.name());
		toSend.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(toSend);
	}

	private void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent toSend = new Intent();
			toSend.setAction(BROADCAST_PLAYLIST_LOADED);
			toSend.addCategory(Intent.CATEGORY_DEFAULT);
			// A playlist becomes current only at the moment its load is announced.
			currentPlaylist = playlist;
			toSend.putExtra(EXTRA_FILENAME, filename);
			toSend.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(toSend);
		}
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent toSend = new Intent();
			toSend.setAction(BROADCAST_PLAYLIST_EXPANDED);
			toSend.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			toSend.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(toSend);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent toSend = new Intent();
		toSend.setAction(BROADCAST_ERROR);
		toSend.addCategory(Intent.CATEGORY_DEFAULT);
		// Same rule as the not-loaded broadcast: the status must already be set by the caller.
		toSend.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) toSend.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) toSend.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(toSend);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
