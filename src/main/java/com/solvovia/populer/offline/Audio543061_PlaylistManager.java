/*
 * Runs playlist loading, expansion and saving one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent dispatches by action
 * to loadPlaylist, to the resource-driven expansion path, or to savePlaylist. Each step records a
 * PlaylistStatus through updateStatus, which sets the volatile field and also persists the status
 * to shared preferences, so the static getStatus and isXxx helpers can read it from another
 * context. The static currentPlaylist is the hand-off point: the load and expand broadcasts set
 * it, and the expand and save actions read it. ACTION_CANCEL is handled in onStartCommand on the
 * main thread, so it can flag and cancel work while onHandleIntent is still busy.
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
 * This is a service that loads, expands and saves playlists
 * on its worker thread (so that the activity does not block
 * during processing).
 * It receives regular startService() intents and also
 * broadcasts local intents back to the activity when loading,
 * expansion or saving is finished or has failed.
 */
public class Audio543061_PlaylistManager extends IntentService
{
  // Constants
  private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day

  /**
   * Action strings share the prefix returned by getActionPrefix; the EXTRA keys below use a
   * different prefix without the Audio543061 segment.
   */
  public static final String ACTION_LOAD   = "com.solvovia.populer.offline.Audio543061.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = "com.solvovia.populer.offline.Audio543061.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE   = "com.solvovia.populer.offline.Audio543061.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = "com.solvovia.populer.offline.Audio543061.PlaylistManager.action.CANCEL";

  public static final String EXTRA_FILENAME                  = "com.solvovia.populer.offline.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS         = "com.solvovia.populer.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID              = "com.solvovia.populer.offline.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID             = "com.solvovia.populer.offline.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID       = "com.solvovia.populer.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID        = "com.solvovia.populer.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING      = "com.solvovia.populer.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_PLAYLIST_ID               = "com.solvovia.populer.offline.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS                    = "com.solvovia.populer.offline.PlaylistManager.extra.STATUS";

  /**
   * These are sent only through the local broadcaster, with CATEGORY_DEFAULT, and carry the
   * filename, playlist id or status name as extras when known.
   */
  public static final String BROADCAST_PLAYLIST_LOADED       = "com.solvovia.populer.offline.Audio543061.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED   = "com.solvovia.populer.offline.Audio543061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED     = "com.solvovia.populer.offline.Audio543061.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED        = "com.solvovia.populer.offline.Audio543061.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR                 = "com.solvovia.populer.offline.Audio543061.PlaylistManager.broadcast.ERROR";

  private static final String SHARED_PREFS_FILENAME          = "com.solvovia.populer.offline.Audio543061.PlaylistManager";

  /**
   * The stored value is the enum constant's name, written by saveStatusPreference and parsed back
   * by getStatus.
   */
  private static final String SHARED_PREFS_KEY_STATUS        = "STATUS";

  // Members
  private volatile Playlist.PlaylistLoader playlistLoader;
  /**
   * Kept in a field, like playlistLoader, so that onStartCommand and onDestroy can cancel it from
   * the main thread while onHandleIntent runs on the worker thread.
   */
  private volatile Playlist.PlaylistBuilder playlistExpander;
  private LocalBroadcastManager localBroadcaster;
  /**
   * Set only by ACTION_CANCEL and never reset in this instance, so once it is set, later load and
   * expand intents handled by the same instance end as cancelled.
   */
  private volatile boolean cancelled;

  // The last loaded or expanded playlist, shared across service instances.
  private static Playlist currentPlaylist;

  /**
   * Mirrors the last value passed to updateStatus; broadcastError and broadcastPlaylistNotLoaded
   * read this field, so it must be updated before they are sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * The name passed to super is used for the worker thread that IntentService creates.
   */
  public Audio543061_PlaylistManager() {
    super(Audio543061_PlaylistManager.class.getSimpleName());
  }

  /**
   * Lets other classes in the package set the playlist that a later ACTION_EXPAND or ACTION_SAVE
   * works on.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Get local broadcast manager
    localBroadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // During a save, playlistLoader holds the loader created in savePlaylist, so it is marked
    // cancelled only when the status is anything but SAVING.
    if (status != PlaylistStatus.SAVING) {
      if (playlistLoader != null &&
        (playlistLoader.isPending() || playlistLoader.isRunning())) {
        playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if (playlistExpander != null &&
      (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Runs on the main thread before the intent is queued, which is why cancellation happens here
   * and not in onHandleIntent; the CANCEL intent is still passed to super and later reaches
   * onHandleIntent, where it matches no branch.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Stop any ongoing load or expansion if cancelled
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Playlist playlist = null;
    boolean saveAfterExpanding = false;

    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        updateStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra the limit is one day; createLoadIntent passes 0, which turns off the
        // age check in loadPlaylist.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        if (filename == null || "".equals(filename)) {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          playlist = loadPlaylist(filename, maxAge);
          // A cancel that arrived during loading overrides the load result, even when a playlist
          // was returned.
          if (cancelled
              || (playlistLoader != null && playlistLoader.isCancelled())
              || (playlistExpander != null && playlistExpander.isCancelled())) {
            updateStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          if (playlist != null) {
            broadcastPlaylistLoaded(filename, playlist);
          } else {
            // The not-loaded broadcast carries the status that loadPlaylist set, such as STALE,
            // NOT_FOUND or ERROR_LOADING.
            broadcastPlaylistNotLoaded(filename);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        updateStatus(PlaylistStatus.EXPANDING);

        // Expansion always builds on the static current playlist; if there is none, the outer else
        // branch reports ERROR_EXPANDING with neither a filename nor an id.
        Playlist toExpand = currentPlaylist;
        String playlistId = null;
        int filesResId = 0;
        int titlesResId = 0;
        int descriptionsResId = 0;
        int trackTypesResId = 0;
        if (toExpand != null) {
          playlistId = toExpand.id;
          // A missing resource id extra defaults to 0.
          filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A save after expanding happens only when EXTRA_SAVE_AFTER_EXPANDING is true, and it is
          // skipped when the filename is the empty string.
          if (!"".equals(filename)) {
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          if (cancelled) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, toExpand.id);
            return;
          } else {
            if (toExpand != null) {
              final Resources resources = getResources();
              if (resources != null) {
                // The builder keeps the source playlist's id and name, and the fields copied below
                // carry its autoId, iteration and consume settings into the new playlist built
                // from the four resource arrays.
                playlistExpander = new Playlist.PlaylistBuilder(toExpand.id,
                  toExpand.name);
                if (playlistExpander != null) {
                  final String[] files = resources.getStringArray(filesResId);
                  final String[] titles = resources.getStringArray(titlesResId);
                  final String[] descriptions = resources.getStringArray(descriptionsResId);
                  final String[] trackTypes = resources.getStringArray(trackTypesResId);
                  final Playlist.PlaylistBuilder expander = playlistExpander;
                  expander.autoId = toExpand.autoId;
                  expander.iterateMode = toExpand.iterateMode;
                  expander.shuffleIterate = toExpand.shuffleIterate;
                  expander.consume = toExpand.consume;
                  playlist = expander.
                    addTracks(files, titles, descriptions, trackTypes).
                    build();
                }
              }
            }
          }
          // Checked after build because the expander may have been cancelled from onStartCommand
          // or onDestroy while tracks were being added.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (playlist != null) {
            // AudioService is notified before the broadcast, and broadcastPlaylistExpanded then
            // replaces currentPlaylist with the expanded playlist.
            updateStatus(PlaylistStatus.EXPANDED);
            // Signal the playlist that has been expanded
            AudioService.notifyPlaylistExpanded(playlist);

            if (playlist != null) {
              broadcastPlaylistExpanded(playlist);
            }
            // When a save is requested, the status moves from EXPANDED to SAVING and then to SAVED
            // or ERROR_SAVING, and a second broadcast follows the expanded one.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          } else {
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        updateStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING if that is null
        // or if the filename is null or empty.
        savePlaylist(currentPlaylist, filename);
      }
    }

  }

  /**
   * Loads a playlist from internal storage.
   * If the saved playlist is more than maxAgeMillisecs old
   * (and maxAgeMillisecs is positive), the status becomes STALE
   * and no playlist is returned.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistLoader();

    if (playlistLoader != null) {
      try {

        // Taking now before the load measures age from when loading began. Example: with the
        // default limit of 86,400,000 ms and a timestamp two days before now, age is 172,800,000,
        // which is over the limit, so STALE is set and null is returned.
        final long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        // A cancelled load leaves the status at LOADING here; onHandleIntent then sees the cancel
        // and records CANCELLED_LOADING.
        if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
          final long age = now - playlistLoader.timestamp;
          // A negative age, from a timestamp in the future, also counts as stale; a limit of 0 or
          // less accepts any age.
          if (maxAgeMillisecs > 0
           && (age < 0 || age > maxAgeMillisecs)) {
            updateStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistLoader.createPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
            // Signal the playlist that it has been loaded
            AudioService.notifyPlaylistLoaded(playlist);
          }
        } else if (playlistLoader.isFailed()) {
          updateStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to report
        // NOT_FOUND separately from ERROR_LOADING.
        updateStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null
      || filename == null
      || "".equals(filename)) {
      updateStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      updateStatus(PlaylistStatus.SAVING);
      // Reuses the playlistLoader field for the save, which is what the SAVING check in onDestroy
      // relies on.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader != null) {
        try {
          playlistLoader.save(this, filename);
          updateStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          updateStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Keeps the field and the persisted copy in step; code outside the service sees only the
   * persisted copy, through getStatus.
   */
  private void updateStatus(PlaylistStatus newStatus) {
    status = newStatus;
    saveStatusPreference(SHARED_PREFS_KEY_STATUS, newStatus);
  }

  private void saveStatusPreference(String key, PlaylistStatus preference) {
    SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
    if (sharedPrefs != null) {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null) {
        editor.putString(key, preference.name());
        // commit writes synchronously on the worker thread, so the new status is stored before the
        // broadcast that follows reports it.
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status has been stored yet; otherwise the stored name is mapped back
   * with valueOf.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
    if (sharedPrefs != null && sharedPrefs.contains(SHARED_PREFS_KEY_STATUS)) {
      String statusName = sharedPrefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING ||
      status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING ||
      status == PlaylistStatus.EXPANDING);
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(
      Audio543061_PlaylistManager.ACTION_LOAD, null, context,
      Audio543061_PlaylistManager.class);
    intent.putExtra(Audio543061_PlaylistManager.EXTRA_FILENAME, filename);
    // A max age of 0 makes loadPlaylist accept a saved playlist of any age.
    intent.putExtra(Audio543061_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // currentPlaylist is replaced before sending, so receivers that call getCurrentPlaylist get
      // the newly loaded playlist.
      currentPlaylist = playlist;
      if (filename != null) {
        intent.putExtra(EXTRA_FILENAME, filename);
      }
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      localBroadcaster.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    localBroadcaster.sendBroadcast(intent);
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      localBroadcaster.sendBroadcast(intent);
    }
  }

  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    localBroadcaster.sendBroadcast(intent);
  }

  private void broadcastError(String filename, String id) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name is always included and reflects the last updateStatus call; the filename and
    // id are added only when they are non-null.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (id != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, id);
    }
    localBroadcaster.sendBroadcast(intent);
  }

  /**
   * Prefix of the actions and broadcasts of this service.
   */
  public static String getActionPrefix() {
    // Matches the start of the ACTION and BROADCAST constants, but not of the EXTRA keys.
    return "com.solvovia.populer.offline.Audio543061.PlaylistManager.";
  }

}
