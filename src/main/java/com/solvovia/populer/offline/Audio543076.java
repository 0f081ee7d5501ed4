/*
 * Shows one screen's audio playlist in a RecyclerView, with a panel for play, pause, previous,
 * next, seek, shuffle and repeat that drives the bound AudioService. The playlist is either built
 * straight from resource arrays or requested from Audio543076_PlaylistManager, which loads a saved
 * JSON file or expands the resources and answers through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the player service and registers the receivers, and
 * onStop saves, cancels, unbinds and unregisters in turn; playback broadcasts then keep the seek
 * bar, time texts, title and play/pause buttons in step. Row context menus set ringtones after
 * write-settings and storage permission, share track text, manage cached downloads and open a
 * track info dialog filled by metadata tasks. Shuffle and repeat modes persist in shared
 * preferences and are pushed to both the local list and the service's list.
 */
package com.solvovia.populer.offline;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity serves as click listener for the panel buttons and, since refreshPlaylistAdapter
 * passes it three times to PlaylistAdapter, also as that adapter's item-click and context-menu
 * callback.
 */
public class Audio543076 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
	/**
	 * Read only when a share message has no track text, to name the source in the listening_to
	 * fallback.
	 */
	int shareSourceId = -1;
	/**
	 * Stays null until playerConnection connects and is cleared only in onDestroy, so every use
	 * below checks it first; between onStop and the next connection it can still point at an
	 * unbound service.
	 */
	private AudioService audioService;

	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;

	private static boolean sharedFlag = true;

	/**
	 * Carries a context-menu action (1 ringtone, 2 notification, 3 alarm) and its track index
	 * across the confirm dialog, the system write-settings screen and the permission result; -1 in
	 * either means nothing is pending, and every outcome puts both back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestTrack = -1;

	private PlayerType playerType = PlayerType.STREAM;

	// for Track Info dialog
	private View trackInfoView;
	/**
	 * True from the moment showTrackInfo fills the fields until the dialog is dismissed or
	 * cancelled; it is saved in the bundle, and onCreate uses it to pick the playlist load age.
	 */
	boolean showingTrackInfo;
	/**
	 * Compared with a live stream's URI before a metadata download starts; only a different URI
	 * triggers the download. It is saved and restored under the "LastBad7Html" key.
	 */
	volatile String lastFailedUrl;
	/**
	 * The item whose info is being fetched and the task fetching it; showTrackInfo,
	 * onTrackInfoReady, the progress dialog's cancel and onDestroy all clear them.
	 */
	AudioItem pendingTrackItem;
	MetadataTask pendingTask;

	// for track info
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog, read from its scroll view on save and applied with a
	 * posted scrollTo when the dialog is prepared; new info always starts at 0.
	 */
	int trackInfoScrollY;

	/**
	 * Replaced wholesale by the playlist manager broadcasts, and in onServiceConnected by the
	 * service's own object when isSameAs holds, so this field and the service can then share one
	 * Playlist instance.
	 */
	private Playlist playlist;
	/**
	 * Set false in onCreate; when true, refreshPlaylistAdapter or onServiceConnected plays track 0
	 * and clears it.
	 */
	private boolean autoLoadPending;
	/**
	 * Track index from the "AutoPlayTrack" extra, -1 for none; whichever of refreshPlaylistAdapter
	 * (with a service) or onServiceConnected runs first consumes it and resets it to -1, so the
	 * track is started once.
	 */
	private int autoPlayTrack = -1;

	// UI
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; several
	 * handlers compare it with the no_track string to decide whether to overwrite it.
	 */
	private String statusText;
	/**
	 * Non-null only while the options menu includes the refresh item; when null,
	 * startRefreshAnimation records the request in progressStartPending instead.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Both colours are replaced by applyThemeColors, which onCreate calls with -1 and
	 * onToolbarSwatchReady calls with the swatch's light muted colour.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private int toolbarSwatch;
	/**
	 * Whether the track resources need the playlist manager; it decides between the load/expand
	 * path and the direct build in onCreate, and gates the work in onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * serviceBinding is true from bindService until onStop, serviceBound from connection until
	 * onStop or disconnect; onStart binds only when both are false so it never binds twice.
	 */
	private boolean serviceBound = false, serviceBinding = false, cacheBound;
	private boolean ringtoneEnabled = true, notificationSoundEnabled = true, alarmSoundEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Set while the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean configChanging;
	/**
	 * Which visibility the blinker applies next; it flips on every blinker tick.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * progressStartPending asks for the refresh spinner before the menu exists; needRefreshAction
	 * decides whether the refresh item stays in the menu. Both survive recreation through the
	 * bundle.
	 */
	private boolean progressStartPending, needRefreshAction;
	/**
	 * One Toast is reused so quick taps replace its text rather than queueing new toasts.
	 */
	private Toast toast = null;
	private CacheBinding cacheListener;

	/**
	 * Shared by every instance; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the playback service's broadcasts while registered between onStart and onStop, and
	 * updates the panel and list rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every action, including errors and position ticks, is dropped unless the service is
			// bound and playing a list that isSameAs this screen's playlist.
			if (!isCurrentPlaylist()) {
				return; // ignore this broadcast
			}
			if ("com.solvovia.populer.offline.broadcast.STATE_CHANGED".equals(action)) {
				// PlaybackState.valueOf throws if the STATE extra is missing or is not a constant
				// name, so the service must always send it.
				String stateString = intent.getStringExtra("com.solvovia.populer.offline.extra.STATE");
				intent.getIntExtra("com.solvovia.populer.offline.extra.PLAYER_TYPE", 0);
				// update UI
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// While preparing, the pause button shows and the position resets to 0:00
					// before any duration is known.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// onStop nulls seekBar, so a stop arriving after a restart looks the view
						// up again before resetting it.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// The title is blanked only when it shows something other than the
						// no_track text, so that message stays visible; an error title is blanked
						// here too.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// updatePlayerControls reads the new duration and starts the one-second
						// progress updates.
						updatePlayerControls();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						// While paused the current-time text flashes; the Preparing, Stopped and
						// Playing cases stop the flashing again.
						updatePlayPauseButtons(false);
						if (timeBlinker != null) {
							timeBlinker.start();
						}
						break;
					default:
						break;
				}
				// Rows are redrawn so their state icons follow the new state; recyclerView is
				// assumed set, as onCreate finds it before any receiver is registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.solvovia.populer.offline.broadcast.POSITION_CHANGED".equals(action)) {
				// may be very frequent if heavily-buffered network stream is selected
				if (seekBar != null) {
					// The position is in milliseconds, matching the seek bar maximum taken from
					// getDuration; for example 83000 shows as the text TimeFormat gives for 83
					// seconds.
					int seekPos = intent.getIntExtra("com.solvovia.populer.offline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(formatTime(seekPos));
				}
			} else if ("com.solvovia.populer.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.solvovia.populer.offline.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; a non-empty text shows as "" when the service is
				// stopped and the title is not already no_track, so a stopped player never shows a
				// stale track name.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.solvovia.populer.offline.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if ("com.solvovia.populer.offline.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.solvovia.populer.offline.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's replies to the LOAD, EXPAND and SAVE requests sent by
	 * loadPlaylist, expandPlaylist and savePlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solvovia.populer.offline.Audio543076.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: with a bound service whose list is null
				// the result is true, with a list that isSameAs ours true, with a different list
				// false, so another screen's playback is left alone.
				boolean restartPlayer = audioService != null && !(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				// The modes are read before the swap so the loaded list takes the modes now in
				// effect, not those stored in the file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedList = Audio543076_PlaylistManager.getCurrentPlaylist();

				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service gets the list before the adapter is refreshed, so
					// refreshPlaylistAdapter's auto-play sees the service's current state.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode()); // restore settings
					updateRepeatIndicator(getRepeatMode()); // restore settings
					// A freshly loaded list is written back at once with the restored modes; the
					// expand path below relies instead on SAVE_AFTER_EXPANDING.
					savePlaylist();
					// restart player if necessary
					if (restartPlayer) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// Controls are refreshed after the swap because isCurrentPlaylist now compares
					// the new object.
					updatePlayerControls();
					// start the blinking if the player is paused
					if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (timeBlinker != null) {
							timeBlinker.start();
						}
					}
				} // else loaded playlist unusable, ignore it
			} else if ("com.solvovia.populer.offline.Audio543076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved file usable, the list is rebuilt by expanding the resources, which
				// ends in PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.solvovia.populer.offline.Audio543076.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same rule as for PLAYLIST_LOADED: true when the service has no list or already
				// holds this screen's list.
				boolean restartPlayer = audioService != null && !(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedList = Audio543076_PlaylistManager.getCurrentPlaylist();

				if (expandedList != null) {
					playlist = expandedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode()); // restore settings
					updateRepeatIndicator(getRepeatMode()); // restore settings
					// restart player if necessary
					if (restartPlayer) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshAnimation(); // stop spinner
			} else if ("com.solvovia.populer.offline.Audio543076.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// do nothing
			} else if ("com.solvovia.populer.offline.Audio543076.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PlaylistStatus.valueOf throws for a name that is not a constant; saving and
				// loading errors end handling silently, while an expanding error also stops the
				// spinner.
				String statusString = intent.getStringExtra("com.solvovia.populer.offline.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					switch (PlaylistStatus.valueOf(statusString)) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							stopRefreshAnimation(); // stop spinner in case it's running
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered for both ringtone service actions so they are consumed here; neither changes the
	 * screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solvovia.populer.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to do
			} else if ("com.solvovia.populer.offline.SetRingtoneService.ERROR".equals(action)) {
				// nothing to do
			}
		}
	}

	// synchronizes the cache states of the playlist items with the cache service
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, because doInBackground dereferences it on a worker thread.
		 */
		Audio543076 host;

		/**
		 * Returns Boolean true when any cache entry changed so onPostExecute redraws the list; the
		 * loops check isCancelled so onStop's cancel(true) ends them early.
		 */
		@Override
		protected final Object doInBackground(Object[] args) {
			boolean updateList = false;
			if (host.playlist != null && host.audioCacheService != null) {
				// autoCache decides whether a downloaded file on disk may be kept permanent;
				// autoDownload decides whether QUEUED entries are queued again.
				boolean autoCache = CachePreferences.isFileCheckEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				// With a service, each item also gets its playing, streaming or paused state;
				// without one, only the permanence pass below runs.
				if (host.audioService != null) { // playing state
					boolean samePlaylist = host.playlist.isSameAs(host.audioService.getPlaylist());
					// When the service plays another list, the empty item makes isCurrent false
					// for every row.
					AudioItem nowPlayingItem = samePlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = host.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = host.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String fromUri = item.uri;
						boolean isCurrent = item.isSameTrack(nowPlayingItem);
						if (host.audioCacheService.hasCacheItem(fromUri)) {
							CacheItem cacheItem = host.audioCacheService.getCacheItem(fromUri);
							// A permanent entry stays permanent only if autoCache is on and its
							// file exists; a DOWNLOADED entry becomes permanent under the same
							// test and otherwise drops to NONE. Example: autoCache off makes every
							// permanent entry non-permanent.
							if (cacheItem.permanent) {
								if (!(autoCache && isCachedFile(host, cacheItem.fileName))) {
									host.audioCacheService.setPermanent(fromUri, false);
									updateList = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (autoCache && isCachedFile(host, cacheItem.fileName)) {
									host.audioCacheService.setPermanent(fromUri, true);
								} else {
									host.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
								}
								updateList = true;
							}
							// check for queued files to auto-download if enabled
							CacheItem.CacheState status = cacheItem.state;
							// Only downloadable items that are not live streams are queued again.
							if (autoDownload && status == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									host.audioCacheService.queueDownload(item.uri);
								}
							} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING mark on any row other than the service's
								// current track is turned into STOPPED.
								if (!samePlaylist || !isCurrent) {
									host.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
									updateList = true;
								}
							}
						}
						// current track is playing/paused, update its state
						if (samePlaylist && isCurrent) {
							// The current track's state comes from the service, STREAMING or
							// PLAYING when playing and PAUSED when paused; a stopped service
							// leaves it unchanged.
							if (host.audioService.isPlaying()) {
								if (host.audioService.isStreaming()) {
									host.audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
								} else {
									host.audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
								}
								updateList = true;
							} else if (host.audioService.isPaused()) {
								host.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
								updateList = true;
							}
						}
					}
				} else { // stopped
					// Without a service only the permanence rules apply; playing marks are left as
					// they are.
					int trackCount = host.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = host.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String fromUri = item.uri;
						if (host.audioCacheService.hasCacheItem(fromUri)) {
							CacheItem cacheItem = host.audioCacheService.getCacheItem(fromUri);
							if (cacheItem.permanent) {
								if (!(autoCache && isCachedFile(host, cacheItem.fileName))) {
									host.audioCacheService.setPermanent(fromUri, false);
									updateList = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (autoCache && isCachedFile(host, cacheItem.fileName)) {
									host.audioCacheService.setPermanent(fromUri, true);
								} else {
									host.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
								}
								updateList = true;
							}
						}
					}
				}
			} else if (host.playlist != null) {
				AudioCacheService service = host.audioCacheService;
			}
			return updateList;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only when something changed, the task was not cancelled and the
			// view still exists.
			Boolean updateList = (Boolean) result;
			if (!isCancelled() && updateList && host.recyclerView != null) {
				RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Binds the cache service; on connection its reference is held and its data file set.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// The shared "audio_cache.dat" is selected first, then mergeAndDelete is called with
			// this screen's older file name.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio543076_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// The cache service reference is kept after a disconnect; only the flag and listener
			// are cleared.
			cacheBound = false;
			cacheListener = null;
		}

	};

	/**
	 * True only when the cache service is bound, the name is non-empty and the file at the
	 * service's path exists; it touches the file system and runs from the background task.
	 */
	private static boolean isCachedFile(Audio543076 activity, String filePath) {
		return activity.audioCacheService != null && filePath != null && filePath.length() > 0 && new File(activity.audioCacheService.getFilePath(filePath)).exists();
	}

	/**
	 * Inflates the audio_main layout; onCreate looks up the stub, buttons and list inside it.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void applyThemeColors(int customPrimaryColor) {
		// -1 means no custom colour: the primary colour is then the toolbar theme's primary text
		// colour, and if the theme has no toolbar attribute it keeps its previous value.
		if (customPrimaryColor == -1) { // custom swatch not present, apply default color
			int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getToolbarColor(this, themeRes));
			}
		} else {
			primaryColor = customPrimaryColor;
		}
		// The secondary colour defaults to the primary and is derived from the toolbar colour when
		// the theme provides one; the shuffle and repeat icons use it while their mode is off.
		secondaryColor = primaryColor;
		int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getToolbarColor(this, themeRes), primaryColor);
		}
		ImageView playButtonView = (ImageView) this.findViewById(R.id.play);
		if (playButtonView != null) playButtonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButtonView = (ImageView) this.findViewById(R.id.pause);
		if (pauseButtonView != null) pauseButtonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setTextColor(primaryColor);
		TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setTextColor(primaryColor);
		ImageView prevButtonView = (ImageView) this.findViewById(R.id.prev);
		if (prevButtonView != null) prevButtonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView nextButtonView = (ImageView) this.findViewById(R.id.next);
		if (nextButtonView != null) nextButtonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleModeView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleModeView != null) shuffleModeView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatModeView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatModeView != null) repeatModeView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		TextView totalTimeView = (TextView) this.findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setTextColor(primaryColor);
	}

	@Override
	protected void onToolbarSwatchReady(int prominentColor, int lightMutedColor) {
		// -1 means no prominent colour, so the panel background stays as it was; the text and icon
		// colours are applied either way.
		if (prominentColor != -1) {
			toolbarSwatch = prominentColor;
			// change the background color of music controls panel
			LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatch);
			}
		}
		applyThemeColors(lightMutedColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: the stub must be inflated before the controls inside it are looked
		// up, and the list must exist before the playlist is loaded or built.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio543076_activity_title);

		// set layout for music controls panel
		ViewStub content = (ViewStub) findViewById(R.id.music_controls);
		// setInflatedId(NO_ID) lets the inflated root keep the id from its own layout; the stub is
		// hidden if nothing was inflated.
		if (content != null) {
			content.setLayoutResource(R.layout.music_controls);
			content.setInflatedId(ViewStub.NO_ID);
			View inflated = content.inflate();
			if (inflated == null) {
				content.setVisibility(View.GONE);
			}
		}

		// setup UI
		if (playButton == null) {
			// The fields are looked up only when null, as updatePlayPauseButtons may have filled
			// them already.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// setup RecyclerView with LinearLayoutManager
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is dereferenced without checks in many handlers, so the layout must contain
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// restore UI settings
		Bundle b = savedInstanceState;
		// A subclass may set shareSourceId before this runs. -1 means it did not.
		if (shareSourceId == -1) { // if not set in child
			shareSourceId = AppInfo.getShareSourceId(this);
		}
		boolean restoringTrackInfo;
		// A saved bundle restores the dialog, title and menu flags; a fresh start leaves the
		// defaults.
		if (b != null) {
			restoringTrackInfo = b.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastFailedUrl = b.getString("LastBad7Html");
			// A lookup still pending at save time counts as restoring track info, so the playlist
			// load below uses age 0.
			pendingTrackItem = b.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = b.getString("TrackInfoTitle");
			trackInfoAlbum = b.getString("TrackInfoAlbum");
			trackInfoArtist = b.getString("TrackInfoArtist");
			trackInfoYear = b.getString("TrackInfoYear");
			trackInfoShoutcast = b.getString("TrackInfoShoutcast");
			trackInfoDescription = b.getString("TrackInfoDescription");
			trackInfoScrollY = b.getInt("TrackInfoScrollY", 0);
			statusText = b.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Only flags are restored here; the spinner itself starts once the menu exists.
			progressStartPending = b.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = b.getBoolean("NeedRefreshAction");
			playlistExpandable = b.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		// get intent for what track to play first
		Intent intent = this.getIntent();
		if (intent != null) {
			// -1 means no track is played automatically.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1); // -1 = no auto-play
			intent.getBooleanExtra("fromNotification", false);
		}
		autoLoadPending = false;

		// When the manager is idle, the list is either requested or built now; when it is busy, a
		// reply is already due.
		if (!Audio543076_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio543076_track_types, R.array.Audio543076_track_files);
			// An expandable list is loaded with a maximum age of 86400000 ms (24 hours), or 0 when
			// a track info dialog is being restored; the refresh item is kept in the menu.
			if (playlistExpandable) {
				needRefreshAction = true;
				// spawn PlaylistManager intent to load saved JSON playlist or expand this one if absent
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// create the playlist
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				// The same id literal is used in expandPlaylist, so lists from either path belong
				// to this screen.
				playlistBuilder.id = "Audio543076/playlist_984455_245788_543076";
				Playlist.PlaylistBuilder trackBuilder = playlistBuilder.fromResources(this, R.array.Audio543076_track_files, R.array.Audio543076_track_titles, R.array.Audio543076_track_descriptions, R.array.Audio543076_track_types);
				// set up playlist properties
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				// The class name is this activity's. isSameAs() and the service tell this screen's
				// list from others by the id.
				trackBuilder.className = this.getClass().getName(); // this activity
				// build the playlist
				playlist = trackBuilder.build();
				refreshPlaylistAdapter();
			}
		} else { // PlaylistManager is busy
			// On recreation the saved flags stand; only a start from an intent recomputes them,
			// with needRefreshAction following playlistExpandable.
			if (savedInstanceState == null) { // from intent, not a saved state
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio543076_track_types, R.array.Audio543076_track_files);
			}
			// If the busy manager is expanding, the spinner is shown until PLAYLIST_EXPANDED or an
			// expanding error arrives.
			if (Audio543076_PlaylistManager.isExpanding(this)) {
				// spawn refresh animation if it's expanding
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// load first ad
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation.
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyThemeColors(-1); // use fallback colors until actual ones are available
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Delegates to the shared checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Binds the player service and registers the three receivers; each is created only when its
	 * field is null, so repeated starts never register twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind to Service if not already bound
		if (!serviceBound && !serviceBinding) {
			// Set before bindService so onStop unbinds even if the connection has not arrived yet.
			serviceBinding = true;
			// BIND_AUTO_CREATE starts the service if needed; the intent carries the START action
			// and player type 0.
			Intent playerIntent = new Intent("com.solvovia.populer.offline.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra("com.solvovia.populer.offline.extra.PLAYER_TYPE", 0);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Register audioReceiver to receive broadcast events from the service
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solvovia.populer.offline.broadcast.STATE_CHANGED");
			filter.addAction("com.solvovia.populer.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.solvovia.populer.offline.broadcast.POSITION_CHANGED");
			filter.addAction("com.solvovia.populer.offline.broadcast.TRACK_CHANGED");
			filter.addAction("com.solvovia.populer.offline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		// Register receiver to receive broadcast events from SetRingtoneService
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solvovia.populer.offline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.solvovia.populer.offline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		// Register playlistReceiver to receive broadcast events from the playlist manager
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solvovia.populer.offline.Audio543076.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.solvovia.populer.offline.Audio543076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.solvovia.populer.offline.Audio543076.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.solvovia.populer.offline.Audio543076.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.solvovia.populer.offline.Audio543076.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// The service may not be connected yet, so this usually shows the idle state first;
		// onServiceConnected refreshes again.
		updatePlayerControls();
	}

	/**
	 * Only expandable lists react: an EXPANDED status triggers a fresh expansion, SAVED reloads
	 * the file with a 24-hour age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus status = Audio543076_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * List position and playback state are saved on every pause, before onStop saves the playlist.
	 */
	@Override
	public void onPause() {
		super.onPause();
		savePlayerState();
		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Undoes onStart in order: save, cancel the sync task, unbind, unregister, then drop cached
	 * views and stop animations.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Save the current playlist unless the playlist manager is busy with it
		if (playlistExpandable && !Audio543076_PlaylistManager.isSavingOrExpanding(this)) {
			// Saving is skipped while the manager is saving or expanding, so a half-built list is
			// not written over its result.
			savePlaylist();
		}
		// cancel(true) makes the background loops stop at their next isCancelled check.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbind service, also while still binding
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Unregister audioReceiver
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		// Unregister ringtoneReceiver
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		// Unregister playlistReceiver
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Clean up references
		trackTitleView = null;
		// Both views are looked up again on demand; setTrackTitle and the Stopped handler do this.
		seekBar = null;
		// The service connection starts the blink again after the next onStart.
		if (timeBlinker != null) {
			// The blink stops with the screen; onServiceConnected starts it again if the service
			// is still paused on this list.
			timeBlinker.stop();
		}
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The running metadata task is cancelled and the item and service references dropped before
	 * the activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		// Cancelling here stops a late result from reaching showTrackInfo for a destroyed
		// activity's dialogs.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Marks that a configuration change is under way; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Each key here matches a read in onCreate; changing one side alone loses that value on
	 * recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is written only while the dialog shows and its view exists; otherwise
		// onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private int displayRotation = -1;

	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays and save it to the
	 * JSON file; the result arrives later as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.solvovia.populer.offline.Audio543076.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio543076_PlaylistManager.class);
		// An empty list with this screen's id, modes and class name is placed in the manager's
		// shared slot before the request; the manager fills it from the resource IDs passed below.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio543076/playlist_984455_245788_543076";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = this.getClass().getName(); // this activity
		Audio543076_PlaylistManager.setCurrentPlaylist(builder.build());
		// pass resources to expand
		intent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543076_track_files);
		intent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543076_track_titles);
		intent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543076_track_descriptions);
		intent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543076_track_types);
		intent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.FILENAME", "Audio543076_playlist.json");
		// With this extra the manager also writes the file, which is why PLAYLIST_EXPANDED does
		// not call savePlaylist.
		intent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates or updates the adapter, restores the scroll position, then handles any pending
	 * automatic play.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) return; // adapter not yet created
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio543076)); // initialize
		} else { // already set, just update
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// The saved "listIndex" is applied after every refresh, so a new list opens at the last
		// top row.
		restoreListPosition();

		// With no service yet, autoPlayTrack and autoLoadPending stay set so onServiceConnected
		// can act on them.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Play starts only when the service is stopped, or paused on another list.
				// Example: paused on this same list with autoPlayTrack 2 means nothing plays, yet
				// the request is still cleared.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1; // reset automatic play mode
			} else if (autoLoadPending) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			} else {
				// Nothing was pending, so autoLoadPending is left as it is.
				return;
			}
			autoLoadPending = false; // we got the playlist so we're not waiting for it anymore
		}
	}

	/**
	 * Called by PlaylistAdapter with the tapped row's position.
	 */
	@Override
	public final void onPlaylistItemClick(int position) {
		// Negative positions, such as a row no longer bound, are ignored.
		if (position < 0) return;
		playTrack(position); // this will spawn service if necessary
		logItemClick();
	}

	private void logItemClick() {
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Selects the track in the local list, then, if the adapter has that row and the service is
	 * bound, hands the list to the service and sends its play action with the index; without a
	 * service only the index moves.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// The item is fetched from the adapter, not the playlist, so an index the adapter cannot
		// serve plays nothing.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);
			// The play action comes from the service itself so the request reaches that service's
			// class.
			Intent selectionIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			selectionIntent.putExtra("com.solvovia.populer.offline.extra.TRACK_INDEX", trackIndex);
			startService(selectionIntent);
			// Nulling the title view makes the next setTrackTitle find it again in the layout.
			trackTitleView = null; // force it to be grabbed anew from UI
			if (!serviceBound) { // service was unbound, so bind it now
				serviceBinding = true;
				bindService(selectionIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerControls();
			}
		}
	}

	/**
	 * A private preferences file shared by all audio screens holds the shuffle and repeat modes;
	 * list position is kept separately through getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.solvovia.populer.offline.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and local list, updates the icon, stores the name under
	 * "REPEAT_MODE" with a synchronous commit and shows the message if it is not empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shuffling the local list reorders it at once; the service's list takes the same mode but is
	 * reshuffled only when it has no local list to compare with or hasSameOrder reports a
	 * different order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// Example: after onServiceConnected both fields may refer to one object, and the order
			// check then decides whether a second shuffle happens.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle(); // create a new shuffled list if it's different from our list
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The stored mode wins; because getSavedRepeatMode falls back to OFF when the key is absent,
	 * the list and service values are used only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same precedence as getRepeatMode, with SEQUENTIAL as the stored default and last fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Enum.valueOf throws if the stored string is not a RepeatMode name.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return null;
	}

	/**
	 * Reads the activity's own preferences, where savePlayerState writes; a missing key scrolls to
	 * row 0.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// restore the index (or position) of current location
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row, plus the playback state name and current index of the
	 * local list when there is one.
	 */
	private void savePlayerState() {
		if (layoutManager != null) {
			// NO_POSITION, as when the list is empty or no row is fully visible, is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0; // nothing visible
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// save current position
					editor.putInt("listIndex", listIndex);
					// save state
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio543076_activity_title);
	}

	/**
	 * Builds the menu from the options resource, dropping share and refresh when disabled, and
	 * starts the spinner if a start was requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Keeping the item reference lets startRefreshAnimation and stopRefreshAnimation act on it
		// directly.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				startRefreshAnimation(); // request that refresh action item start spinning
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The three-argument overload of the base activity finishes the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Ticks the radio items from the current modes each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleRadios = menu.findItem(R.id.shuffle_mode);
		if (shuffleRadios != null) {
			SubMenu shuffleMenu = shuffleRadios.getSubMenu();
			if (shuffleMenu != null) {
				// SEQUENTIAL ticks the off item and any other mode ticks the on item.
				MenuItem selection = shuffleMenu.findItem(
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on
				);
				if (selection != null) {
					selection.setChecked(true);
				}
			}
		}
		MenuItem repeatRadios = menu.findItem(R.id.repeat_mode);
		if (repeatRadios != null) {
			SubMenu repeatMenu = repeatRadios.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId;
				// Unknown modes fall to the default branch and tick the off item.
				switch (repeatMode) {
					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem selection = repeatMenu.findItem(itemId);
				if (selection != null) {
					selection.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handled items set result true so the base handler is skipped; items left false, including
	 * both shuffle items, also reach super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				} else {
					result = false;
				}
				break;
			// The list position is saved before expanding so the refreshed list reopens at the
			// same row.
			case R.id.refresh:
				savePlayerState();
				expandPlaylist(); // spawns service to expand the playlist asynchronously
				logItemClick();
				result = true;
				break;
			case R.id.share:
				// The message is built from the service's loaded track, else from the local
				// current track, else from the share source name.
				String message = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if (nowPlayingItem != null && nowPlayingItem.shouldShareUrl()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += nowPlayingItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// A selected but unplayed track is described with describeTrack, which already
					// wraps it in listening_to.
					message = describeTrack(playlist.getCurrentItem());
				}
				// Example: nothing loaded and no current index leaves the message empty, so
				// listening_to is filled with the source name from shareSourceId.
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppInfo.getShareSourceName(this, shareSourceId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				result = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;
			default:
				result = false;
				break;
		}
		// super runs only when result is false.
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service is bound, a local list exists and it isSameAs the service's list;
	 * most playback handlers check it before acting.
	 */
	private boolean isCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Builds a row's context menu: the group id names the action and the item id carries the row
	 * position, which onContextItemSelected reads back.
	 */
	@Override
	public final void populateContextMenu(ContextMenu contextMenu, int position) {
		// Invalid positions leave the menu empty.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem selectedItem = playlist.getItem(position);
			if (selectedItem != null) {
				contextMenu.setHeaderTitle(selectedItem.title);
				contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs both the flag and a telephony-capable device.
			if (ringtoneEnabled && hasTelephony()) {
				contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareContextEnabled) {
				contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on group id; the item id is the track position given in populateContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int menuItemIndex = item.getItemId();
		// An item id of -1 is not a track position, so the base class handles it.
		if (menuItemIndex == -1) {
			return super.onContextItemSelected(item);
		}
		// Groups 1 to 3 share one chain: write-settings permission first where needed, then
		// storage permission, then setTrackAsSound with the matching RingtoneManager type.
		switch (item.getGroupId()) {
			case 1: // ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, menuItemIndex);
					} else {
						requestWriteSettingsPermission(1, menuItemIndex);
					}
				}
				break;
			case 2: // notification sound
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, menuItemIndex);
					} else {
						requestWriteSettingsPermission(2, menuItemIndex);
					}
				}
				break;
			case 3: // alarm sound
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, menuItemIndex);
					} else {
						requestWriteSettingsPermission(3, menuItemIndex);
					}
				}
				break;
			case 4: // share selected track
				if (shareContextEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(menuItemIndex);
						if (selectedItem != null) {
							String message = describeTrack(selectedItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppInfo.getShareSourceName(this, shareSourceId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6: // text description dialog
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(menuItemIndex);
					if (trackItem != null) {
						// Remembered before the progress dialog shows, because onPrepareDialog for
						// dialog 3 reads it to choose the loader.
						pendingTrackItem = trackItem;
						showDialog(3); // progress dialog for track info download task
					}
				}
				break;
			case 11: // download and play
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(menuItemIndex);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// Fresh ids from IdGenerator give the play and load PendingIntents their
						// own request codes, so neither matches an earlier PendingIntent from this
						// screen.
						int requestCode = IdGenerator.next();
						String trackTitle = selectedItem.title;
						Intent playIntent = new Intent("com.solvovia.populer.offline.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.solvovia.populer.offline.extra.TRACK_INDEX", menuItemIndex);
						playIntent.putExtra("com.solvovia.populer.offline.extra.PLAYER_TYPE", 0);
						playIntent.putExtra("com.solvovia.populer.offline.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("com.solvovia.populer.offline.extra.PLAYLIST_MANAGER_PREFIX", Audio543076_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.solvovia.populer.offline.extra.TITLE", trackTitle);
						}
						// The load intent is wrapped so the service can reload this playlist from
						// its file when the download finishes.
						Intent loadIntent = Audio543076_PlaylistManager.createLoadIntent(this, "Audio543076_playlist.json");
						playIntent.putExtra("com.solvovia.populer.offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						// A null PendingIntent shows the service error toast and starts nothing.
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with the autoplay flag and PendingIntent starts it.
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
							} else {
								Intent cacheIntent = new Intent("com.solvovia.populer.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.solvovia.populer.offline.extra.FROM_URI", selectedItem.uri);
								cacheIntent.putExtra("com.solvovia.populer.offline.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.solvovia.populer.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(cacheIntent);
							}
							logItemClick();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12: // download without autoplay
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(menuItemIndex);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(selectedItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.solvovia.populer.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.solvovia.populer.offline.extra.FROM_URI", selectedItem.uri);
							cacheIntent.putExtra("com.solvovia.populer.offline.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 13: // cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(menuItemIndex);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			case 14: // play
			{
				playTrack(menuItemIndex);
				logItemClick();
			}
			break;
			case 15:
			{
				playTrack(menuItemIndex);
				logItemClick();
			}
			break;
			case 16: // pause
				// Pause and stop act only when the row is the current track of this list inside
				// the service.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17: // stop playback
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18: // rewind
				// For the current track, playback seeks to 0 and the cached position resets; for
				// any other row only the cached position resets, which needs a bound cache
				// service.
				if (audioService != null && playlist != null) {
					boolean selectionChanged = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(playlist.getUri(menuItemIndex), 0);
						}
						selectionChanged = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(playlist.getUri(menuItemIndex), 0);
						selectionChanged = true;
					}
					if (selectionChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // delete
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(menuItemIndex);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(selectedItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.solvovia.populer.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.solvovia.populer.offline.extra.FROM_URI", selectedItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	// helper function to request permission
	private void requestStoragePermission(int requestCode, int trackIndex) {
		// The pending fields are set first, because the dialog and permission callbacks read them
		// rather than the arguments.
		pendingRequestCode = requestCode;
		pendingRequestTrack = trackIndex;
		// Three outcomes: ask with an explanation dialog, ask directly, or act at once when
		// already granted.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// OK asks for the permission with pendingRequestCode; Cancel or any other button
				// clears the request.
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1; // reset
								pendingRequestTrack = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio543076.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default: // cancel
								pendingRequestCode = -1; // reset
								pendingRequestTrack = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1; // reset
						pendingRequestTrack = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), buttonListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else { // we already have permission
			// With permission already granted the sound is set now and the pending fields are
			// cleared.
			switch (requestCode) {
				case 1:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1; // reset
			pendingRequestTrack = -1;
		}
	}

	// show a dialog with ok and cancel buttons
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener) // positive button
				.setNegativeButton(android.R.string.cancel, buttonListener) // negative button
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Request codes 1 to 3 match the context-menu groups; a grant sets the sound for
	 * pendingRequestTrack, and other codes go to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Cleared after any result, granted or not, so a later result cannot reuse a stale track.
		pendingRequestCode = -1; // reset
		pendingRequestTrack = -1;
	}

	/**
	 * Explains the need and, on OK, opens the system screen to allow this package to modify
	 * settings; the answer arrives in onActivityResult with WRITE_SETTINGS_REQUEST_CODE.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRequestTrack = trackIndex;
		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: // no
					{
						pendingRequestCode = -1; // reset
						pendingRequestTrack = -1;
					}
					break;
					case DialogInterface.BUTTON_POSITIVE:  // yes
					{
						// The package URI opens the settings page for this application directly.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.solvovia.populer.offline"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
					}
					break;
					default: // cancel
					{
						pendingRequestCode = -1; // reset
						pendingRequestTrack = -1;
					}
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1; // reset
				pendingRequestTrack = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), buttonListener, cancelListener);
	}

	private boolean canWriteSettings() {
		// Before Android M the permission is granted at install, so it counts as granted.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Called when metadata is ready; the fields are filled and the dialogs switched on the main
	 * thread through handler, since the caller may run elsewhere.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed before the info dialog shows.
					removeDialog(3);
					if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// With metadata, the stream's song title follows the item title after two
						// line separators, for example "Station", blank line, "Song"; an empty
						// song title leaves the item title alone.
						String lineEnd = System.getProperty("line.separator");
						if (shoutcastInfo.getSongTitle().length() > 0) { // show now playing text too
							trackInfoTitle = item.title + lineEnd + lineEnd + shoutcastInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// status 0 means offline, and any other value means online.
						trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd +
								getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineEnd +
								getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineEnd +
								getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineEnd +
								getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Dialog 2 is filled from the fields by onPrepareDialog.
					showDialog(2); // track info dialog
					// The result of this comparison is not used. lastFailedUrl is left as it
					// was.
					isNotLastFailedUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Clears the pending task and item once the track info is in, as showTrackInfo does.
	 */
	void onTrackInfoReady() {
		pendingTask = null;
		pendingTrackItem = null;
	}

	/**
	 * Called once the track info fields are set: the info dialog opens scrolled to the top.
	 */
	void applyTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * Called just before the info dialog shows. showTrackInfo does nothing at this step, and
	 * neither does this.
	 */
	void prepareTrackInfoDialog() {
	}

	/**
	 * True for a non-null URI that differs from lastFailedUrl.
	 */
	private boolean isNotLastFailedUrl(String uri) {
		// Example: with lastFailedUrl null, any non-null URI gives true.
		return uri != null && !uri.equals(lastFailedUrl);
	}

	/**
	 * Creates the two dialogs; managed dialogs are created once and refilled by onPrepareDialog on
	 * each show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: // track info (description of track and metadata if available)
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3: // pending track info from MetadataTask AsyncTask
				// An indeterminate progress dialog stands while a metadata task runs.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling with no task running leaves the dialog to be dismissed
						// normally.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * For dialog 2, copies the stored texts into the view; for dialog 3, starts the metadata
	 * lookup for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section below is shown with its heading and divider when its text is non-empty
			// and hidden otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				View headerView;
				View lineView;

				// set title
				if ((textView = (TextView) trackInfoView.findViewById(R.id.title_text)) != null) {
					// An empty title falls back to the track_has_no_title text.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				// set artist
				headerView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// set album
				headerView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// set year
				headerView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// set shoutcast
				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// set description
				headerView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted because the new text is not laid out yet, and
						// scrolling now would be clamped.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						// Description is the last section, so returning here skips nothing.
						return;
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// A null item, such as a restored dialog without its lookup, ends in the error
			// notifier posted below.
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				// A live stream fetches stream metadata unless its URI equals lastFailedUrl, in
				// which case the info shows at once with empty metadata.
				if (trackItem.type.isLiveStream()) { // internet radio
					// The comparison uses the item URI against lastFailedUrl, and only a
					// different value starts a download.
					if (isNotLastFailedUrl(trackItem.uri)) {
						pendingTrackItem = trackItem;
						// The callback is tied to this activity and item, and the task is stored
						// so cancelling the progress dialog can stop it.
						ShoutcastMetadataTask downloader = new ShoutcastMetadataTask(new TrackInfoDownloadCallback(this, trackItem));
						pendingTask = downloader;
						downloader.execute(new String[]{trackItem.uri});
						return;
					}
					// show without Shoutcast metadata
					showTrackInfo(trackItem, ShoutcastInfo.empty());
					return;
				}
				// Files use TrackInfoLoadCallback; assets are read through a file descriptor and
				// anything else by URI.
				pendingTrackItem = trackItem;
				TrackInfoLoadCallback metadataListener = new TrackInfoLoadCallback(this, trackItem);
				if (trackItem.isAsset()) {
					AssetMetadataTask assetLoader = new AssetMetadataTask(metadataListener);
					pendingTask = assetLoader;
					try {
						// Example: folder "sounds" and uri "a.mp3" open "sounds/a.mp3"; a null or
						// empty folder opens "a.mp3".
						String fileName = trackItem.uri;
						// Asset paths are relative to the playlist folder when one is set, for
						// example "folder/track.mp3". A lookup restored before the playlist is back
						// has no folder.
						String folder = playlist != null ? playlist.folder : null;
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						// openFd throws IOException for a missing or compressed asset, handled
						// below.
						assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						// On failure the pending state is cleared and a fallback is posted so a
						// dialog still appears for the item.
						e.printStackTrace();
						pendingTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new TrackInfoFallback(this, trackItem));
						}
						return;
					}
				}
				// Any track that is neither a live stream nor an asset is read by URI.
				LocalMetadataLoader fileLoader = new LocalMetadataLoader(metadataListener);
				pendingTask = fileLoader;
				fileLoader.execute(new String[]{trackItem.uri});
				return;
			}
			if (handler != null) {
				handler.post(new TrackInfoErrorNotifier(this));
			}
		}
	}

	/**
	 * After the write-settings screen, the chain goes on to the storage permission if writing is
	 * now allowed, otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case WRITE_SETTINGS_REQUEST_CODE: {
				// The result code is ignored; only the actual permission state counts.
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestTrack != -1) {
						// proceed with storage
						requestStoragePermission(pendingRequestCode, pendingRequestTrack);
					}
				} else {
					pendingRequestCode = -1; // reset
					pendingRequestTrack = -1;
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE counts as
	 * absent.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks storage, list and item in turn, refuses live streams and ringtones on devices without
	 * telephony, and otherwise hands the item, folder and type to SetRingtoneService.
	 */
	private void setTrackAsSound(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else {  // local or network file
						// Notification and alarm sounds are still allowed without telephony.
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) { // device without telephony
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.solvovia.populer.offline.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.solvovia.populer.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.solvovia.populer.offline.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Types outside the three RingtoneManager constants throw IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
	}

	/**
	 * External storage must be mounted for writable media; read-only counts as not mounted.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds share text: the title with album, artist and year in brackets, then the URI if the
	 * item allows it. Example: title "Song", artist "B", no album or year gives "Song (B)".
	 */
	private String describeTrack(AudioItem item) {
		String message = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				// check for album, artist and year
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example with all three: "Song (A, B, C)" for album A, artist B, year C.
				if (hasAlbum || hasArtist || hasYear) {
					title += " ("; // append details
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				message = title;
				if (item.shouldShareUrl()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += item.uri; // append URI
				}
			} else {
				// Without a title the URI alone is used, and only when it is non-empty.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					message = item.uri;
				}
			}
		}
		// An empty result stays empty so callers can fall back to the share source name.
		return message.length() > 0 ? getString(R.string.listening_to, message) : message;
	}

	/**
	 * Play, pause and stop go to the service; previous and next move the service when it holds
	 * this list and otherwise only move the local index.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent resumeIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play resumes the local current index, or 0 without a list, after handing the
				// list to the service.
				resumeIntent.putExtra("com.solvovia.populer.offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				resumeIntent.putExtra("com.solvovia.populer.offline.extra.PLAYER_TYPE", 0);
				startService(resumeIntent);
				logItemClick();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// Without this list in the service, the arrows just move the highlighted row.
			if (isCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous(); // only moves current index
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceType.MANUAL); // only advances current index
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Expands the refresh item's action view, or records a pending request that
	 * onCreateOptionsMenu carries out.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false; // reset request
		} else { // pending
			progressStartPending = true; // request is carried out once the menu is created
		}
	}

	/**
	 * Clears any pending request too, so a later menu build does not start the spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStartPending = false; // reset request
	}

	/**
	 * Brings the seek bar, times, title and buttons in line with the service, or resets them when
	 * this list is not playing.
	 */
	private void updatePlayerControls() {
		// Looked up on each call because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return; // activity doesn't have a SeekBar
		}
		// Idle state: bar disabled at 0, both times 0:00, title no_track, blink stopped, rows
		// redrawn.
		if (audioService == null || !isCurrentPlaylist()) { // not playing
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();
			// update list with time and icon
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else { // same playlist, so service may be playing
			seekBar.setEnabled(true);
			// A loaded track sets the bar maximum to the duration, so seek positions and progress
			// share milliseconds.
			if (audioService.isTrackLoaded()) {
				seekBar.setMax(audioService.getDuration());
				// The title is set only when nothing meaningful is shown, so an error message
				// stays.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				// -1 from the service shows as 0:00 for both position and duration.
				int seekPosition = audioService.getCurrentPosition();
				// -1 from getCurrentPosition or getDuration means unknown, and it shows as 0:00.
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(formatTime(seekPosition)); // use current position
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int totalDuration = audioService.getDuration();
				if (totalDuration != -1) {
					setTotalTimeText(formatTime(totalDuration));
				} else {
					setTotalTimeText("0:00");
				}
				// The progress runnable is posted only while playing; it reposts itself
				// afterwards.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, UI_UPDATE_INTERVAL);
				}
			} else {
				seekBar.setProgress(0);
			}
			// A fresh listener is set on each call; only user drags seek, and only while this list
			// is the service's.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(formatTime(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Milliseconds in, display text out through TimeFormat.
	 */
	private static String formatTime(int millis) {
		return TimeFormat.format(millis);
	}

	/**
	 * Updates bar and time once per UI_UPDATE_INTERVAL while playing; it stops posting when the
	 * service is gone, the bar is null or playback stops.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position); // update Seekbar
					setCurrentTimeText(formatTime(position)); // update TextView
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				// Posting the next run only while playing ends the loop on pause or stop; the
				// Playing broadcast starts it again.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, UI_UPDATE_INTERVAL);
				}
			}
		}
	};

	/**
	 * Asks the manager to load the JSON file if no older than maxAge milliseconds; the result
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.solvovia.populer.offline.Audio543076.PlaylistManager.action.LOAD", null, this, Audio543076_PlaylistManager.class);
		loadIntent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.FILENAME", "Audio543076_playlist.json");
		loadIntent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * The intent carries only the file name; the list to save is passed through the manager's
	 * shared slot, which must be set before the service starts.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.solvovia.populer.offline.Audio543076.PlaylistManager.action.SAVE", null, this, Audio543076_PlaylistManager.class);
		saveIntent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.FILENAME", "Audio543076_playlist.json");
		Audio543076_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Shows exactly one of play or pause, finding the buttons on demand.
	 */
	private void updatePlayPauseButtons(boolean playerRunning) {
		// Pause shows only when the player runs and holds this list; for another screen's playback
		// play stays visible.
		boolean showingPause = playerRunning && isCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showingPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showingPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The off state reloads the shuffle icon in the secondary colour; SHUFFLE keeps the icon and
	 * tints it with the primary colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleModeView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleModeView != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleModeView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleModeView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleModeView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS uses the plain icon in the primary
	 * colour and OFF the plain icon in the secondary colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatModeView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatModeView != null) {
			switch (mode) {
				case OFF:
					repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatModeView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatModeView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatModeView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatModeView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatModeView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Empty or null messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The view is found once and cached until the activity is gone.
	 */
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is updated even when no title view exists, so the text is saved and restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void stopTimeBlink() {
		// Stopping needs the current-time view. Before that view is first found, nothing stops.
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick flips the current-time view between visible and invisible; Blinker decides when
	 * ticks happen.
	 */
	private Blinker timeBlinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible; // toggle
			}
		}
	});

	// hands the given playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Both callers assign playlist before calling, so playlist and newPlaylist are the same
		// object here.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// beginComparison is called before the service's list is compared and possibly replaced.
				Playlist.beginComparison();
				// When the service's list matches ours, no index search is needed and only the
				// playback state is copied.
				if (!servicePlaylist.matches(playlist)) {
					// A service list from another screen is left in place: the method returns
					// without handing over ours.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is kept if it still points at the playing item;
					// otherwise the item is searched in the new list, first as an item, then by
					// URI.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// Example: the playing URI found at position 3 makes 3 the new list's current
					// index; -1 leaves the index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's state so rows show playing or paused correctly.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * On connection stores the service, refreshes the panel, and reconciles its list with ours
	 * before any automatic play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds the service through a reference that can be null, hence the null
			// checks.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// update UI elements
			updatePlayerControls();
			// A service paused on this list restarts the time blink stopped in onStop.
			if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (timeBlinker != null) {
					timeBlinker.start();
				}
			}
			// sync with the service's playlist
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// If the service already holds this screen's list, its object replaces ours so
					// both share one instance and the adapter shows it.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0; // no bookmark restore
						audioService.setResumePlayback(false); // no play on load
						// update the track list
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else { // empty or not found, hand our playlist to the service
					// An empty or absent service list receives ours; a non-empty list from another
					// screen is left untouched.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0; // no bookmark restore
					audioService.setResumePlayback(false); // no play on load
				}
				// Automatic play happens only here once the service is known, and the request is
				// cleared so refreshPlaylistAdapter does not repeat it.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1; // reset automatic play mode
					autoLoadPending = false;
				} else if (autoLoadPending) {
					playTrack(0);
					autoLoadPending = false;
				}
			}
			// update indicators
			updateShuffleIndicator(getShuffleMode());
			// Indicators are refreshed last so they show modes read after the list swap.
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag drops; audioService keeps its reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Created with the activity on the UI thread, so posted runnables run on that thread.
	 */
	private final Handler handler = new Handler();

	private static final int UI_UPDATE_INTERVAL = 1000; // milliseconds between updates of seekBar/currentTimeView

	/**
	 * Request code for the write-settings screen, matched in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

}
