/*
 * Shows one section's audio tracks in a RecyclerView and drives their playback through a bound
 * AudioService, whose state changes arrive as local broadcasts handled by AudioServiceReceiver.
 * The playlist is built straight from resource arrays, or, when those arrays make it expandable,
 * it is loaded and expanded by the Audio543094_PlaylistManager service, which passes the result
 * through its static current playlist and reports back to PlaylistManagerReceiver. The local
 * playlist and audioService are the shared state. onStart binds the service and registers the
 * receivers, onStop saves, unbinds and unregisters, and the connection callback reconciles the two
 * playlists before any pending auto-play runs. Context-menu actions share tracks, show track info
 * through two managed dialogs, set system sounds after settings and storage permission checks, and
 * start downloads through AudioCacheService.
 */
package com.solvovia.populer.offline;

import android.Manifest;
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
 * Activity that lists the audio tracks of this section and controls their playback through the AudioService.
 *
 * @see AudioService
 * @see AudioCacheService
 * @see AudioServiceReceiver
 * @see AudioCacheServiceReceiver
 */
public class Audio543094 extends AndromoActivity implements
	View.OnClickListener,
	PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	private static boolean sdCardAvailable = true;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * passes it this activity and a fixed key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// The player type read from the preferences
	private PlayerType playerType = PlayerType.STREAM;

	// The audio service. Can be accessed only when we've been bound with the binder
	private AudioService audioService;
	// The audio cache service. Can be accessed only when we've been bound with the binder
	private AudioCacheService audioCacheService;

	// The current playlist
	private Playlist playlist;

	private CacheBinding cacheListener;

	// Async task that syncs up the cache states of the playlist items
	private CacheSyncTask cacheSyncTask;

	// The playback service has been bound and is ready to use
	private boolean serviceBound = false;
	// We're in the process of binding the service and connection is not yet made
	private boolean serviceBinding = false;
	// The caching service has been bound and is ready to use
	private boolean cacheBound;

	/**
	 * Each receiver is created and registered in onStart only while its field is null, and onStop
	 * unregisters it and sets the field back to null. A null field therefore means the receiver is
	 * not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/** The async task used to download track info for a track. */
	MetadataTask pendingLoader;
	/** The item that we're waiting for track info from a pendingLoader. */
	AudioItem pendingItem;
	/**
	 * URI of a live stream whose lookup is not to be repeated. It is written to and read from the
	 * saved instance state so it survives re-creation. isNotLastFailedUrl compares against it, and
	 * a live stream with this URI shows empty info at once instead of starting a lookup.
	 */
	volatile String lastFailedUrl;

	/** The playlist is expandable, i.e., it is built by the PlaylistManager. */
	private boolean playlistExpandable;
	/** Track zero should be played once the service is available. */
	private boolean reloadPending;
	/** The sound type (1 ringtone, 2 notification sound, 3 alarm sound) waiting for a permission; also used as
	 * the permission request code. */
	private int pendingRequestCode = -1;
	/** The track position waiting for a permission. */
	private int pendingTrackIndex = -1;
	/** Activity is retained, i.e., it's in the middle of a re-create. */
	private boolean activityRetained;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// The refresh button, stored for animating
	private MenuItem refreshMenuItem;
	// We want the refresh animating as soon as the menu item exists
	private boolean startProgressWhenReady;
	// The refresh action is shown in the options menu
	private boolean needRefreshAction;

	// Auto-play the given track number (playlist index)
	private int autoPlayTrack = -1;

	// Track info dialog
	private View trackInfoView;
	/**
	 * The track info dialog content lives in these fields rather than in the views.
	 * onSaveInstanceState stores them, onCreate restores them, and onPrepareDialog fills dialog 2
	 * from them each time it is shown.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	private Toast toast = null;

	/**
	 * Starting tint for the controls. applyThemeColors replaces it when the toolbar theme
	 * resolves; otherwise this value stays and accentColor copies it.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * Background color of the music controls bar, set from the dark toolbar color in
	 * onToolbarSwatchReady.
	 */
	private int swatchColor;

	/**
	 * Switches for the context menu: populateContextMenu adds an entry only when its flag is set,
	 * and onContextItemSelected checks the same flag again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Obtained in onCreate, before onStart registers the receivers with it; the broadcasts stay
	 * inside this app's process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	// The device's display rotation
	private int displayRotation = -1;

	/**
	 * -1 means the share source has not been looked up yet. onCreate fills it once, and the share
	 * actions pass it to AppInfo.getShareSourceName for the fallback text.
	 */
	int shareSourceId = -1;

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared checker whether the parent activity can be reached from this one.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The class names of possible parent activities, read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio543094_activity_title);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the control bar, restores the track-info and menu state, reads the auto-play request
	 * from the intent, then creates or requests the playlist. The step order matters: the controls
	 * must exist before applyThemeColors tints them at the end, and the saved showingTrackInfo
	 * flag must be read before the playlist load chooses its maximum age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		boolean trackInfoPending;
		Intent intent;
		Display display;
		ViewStub controlsStub;

		// Fetched first because onStart, which runs after onCreate, registers the three receivers
		// through this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio543094_activity_title);

		// The control bar is a ViewStub that is inflated here once. If the layout has no stub, the
		// lookups below simply find nothing and each listener is skipped.
		controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking one
			// from the stub, which lets onToolbarSwatchReady find the bar again by
			// R.id.music_controls.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				// Inflation failed. Hide the empty stub.
				controlsStub.setVisibility(View.GONE);
			}
		}
		// The buttons are cached in fields because setPlayPauseVisible toggles their visibility on
		// every state change; they are looked up only while the field is still null.
		if (playButton == null) {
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

		ImageButton imageButton;

		// The prev, next, shuffle and repeat buttons all go to onClick, which tells them apart by
		// view id.
		imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells the RecyclerView that adapter changes do not change its own size, so
		// notifyDataSetChanged does not trigger a relayout of the parent.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looked up only once per instance; the field keeps -1 until this line runs.
		if (shareSourceId == -1) {
			shareSourceId = AppInfo.getShareSourceId(this);
		}

		// Initialize any saved instance state variables
		if (savedInstanceState != null) {

			// trackInfoPending becomes true when the info dialog was open or a lookup was in
			// progress at save time. It later forces the playlist load to accept no cached copy.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

			// A restored pendingItem means the progress dialog was showing; the managed dialog is
			// recreated and onPrepareDialog starts the lookup again for this item.
			if (pendingItem != null) {
				trackInfoPending = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The status line (track title, error text or the no-track string) is shown again at
			// once so it does not flash empty until the service connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// These three flags drive the refresh menu item and must be restored before
			// onCreateOptionsMenu runs, or the refresh action and its animation would be lost on
			// rotation.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// Process the intent, if there is one
		intent = getIntent();
		if (intent != null) {
			// -1 means no auto-play. The index is consumed either by refreshPlaylistView, when the
			// service is already bound, or by the service connection callback.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		// Cleared here on every create, so a track-zero reload only happens if something sets the
		// flag after this point.
		reloadPending = false;

		// When the PlaylistManager is idle, this activity chooses the source itself. When it is
		// still loading or expanding, the activity waits for its broadcast and only recomputes the
		// expandable flag on a fresh start, because a restored state already carries it.
		if (!Audio543094_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio543094_track_types, R.array.Audio543094_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Load the playlist from our PlaylistManager. Don't reload if it's less than 1 day old...
				long maxAgeMilliseconds = ((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
				// Worked example: a fresh start with no dialog gives 86400000, one day, so a saved
				// playlist younger than that is reused; with the info dialog open or pending the
				// age is 0, so no saved copy is young enough.
				loadPlaylist(maxAgeMilliseconds);
			} else {
				// Create the playlist from the resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id is given to the empty playlist in startPlaylistExpand, so playlists
				// from either path carry one id for this section.
				builder.id = "Audio543094/playlist_984455_245788_543094";
				builder = builder.fromResources(this, R.array.Audio543094_track_files,
					R.array.Audio543094_track_titles, R.array.Audio543094_track_descriptions, R.array.Audio543094_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				// Both modes come from the player preferences, so a list rebuilt from resources
				// keeps the shuffle and repeat choices the user last made.
				builder.shuffleMode = resolveShuffleMode();
				builder.repeatMode = resolveRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();

				// Attaches the adapter and plays any auto-play track if the service is already
				// bound; otherwise the connection callback does it later.
				refreshPlaylistView();
			}
		} else {
			// On a re-create, playlistExpandable and needRefreshAction were restored from the
			// bundle; only a fresh start has to derive them from the resources.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio543094_track_types, R.array.Audio543094_track_files);
			}

			// Picks up an expansion the PlaylistManager is already running, so the refresh action
			// animates until PLAYLIST_EXPANDED or an expansion error arrives.
			if (Audio543094_PlaylistManager.isExpanding(this)) {
				startRefreshAnimating();
			}
		}

		// Volume keys now adjust the music stream while this activity is in front, even when
		// nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation is read once here and stays -1 if no default display is returned.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 tells applyThemeColors to derive its colors from the toolbar theme, since no palette
		// swatch is known yet.
		applyThemeColors(-1);
	}

	/**
	 * Derives two tints and applies them: primaryColor goes to play, pause, prev, next, the title
	 * and both times; accentColor goes to the shuffle and repeat indicators, which
	 * updateShuffleIndicator and updateRepeatIndicator later switch between the two colors.
	 */
	private void applyThemeColors(int colorPrimary)
	{
		// -1 means no explicit color: the primary text color over the toolbar color is used. If
		// the theme attribute does not resolve, primaryColor keeps its previous value.
		if (colorPrimary == -1) {
			int theme_toolbar = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme_toolbar != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getToolbarColor(this, theme_toolbar));
			}
		} else {
			primaryColor = colorPrimary;
		}
		// The accent defaults to the primary tint, so without a toolbar theme both indicator
		// states look alike.
		accentColor = primaryColor;

		int theme_toolbar = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme_toolbar != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getToolbarColor(this, theme_toolbar), primaryColor);
		}

		ImageView imageView;
		TextView textView;

		// Each view is looked up by id and skipped when absent, so a control layout without some
		// of these views still works.
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryColor);

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		// The indicators start with the accent tint; the mode-specific tint is set by
		// updateShuffleIndicator and updateRepeatIndicator.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(primaryColor);
	}

	/**
	 * Called with colors taken from the toolbar; -1 for the dark color means none was found, and
	 * the control bar keeps its background.
	 */
	@Override
	protected void onToolbarSwatchReady(int colorPrimaryDark, int colorPrimary)
	{
		if (colorPrimaryDark != -1) {
			swatchColor = colorPrimaryDark;

			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(swatchColor);
		}

		// colorPrimary may itself be -1, in which case the tints are derived from the toolbar
		// theme again.
		applyThemeColors(colorPrimary);
	}

	/**
	 * Returns "audio_event": the type word lowercased with a fixed suffix.
	 */
	private static String eventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds the playback service and registers the three broadcast receivers; onStop undoes each
	 * step. The player type is re-read every time because the preference can change while the
	 * activity is stopped.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		IntentFilter intentFilter;
		Intent intent;

		playerType = PodcastPreferences.getPlayerType(this);

		// If we haven't already bound to the service, then do so now
		if (!serviceBound && !serviceBinding) {
			// The binding flag covers the gap between bindService and onServiceConnected, so a
			// second onStart or playTrack in that gap does not bind twice. onStop clears it
			// together with serviceBound.
			serviceBinding = true;

			intent = new Intent("com.solvovia.populer.offline.audio.action.START", null, this, AudioService.class);
			// Player type 0 is passed in the start intent; the same value is used by the play
			// button and the download-and-play intent.
			intent.putExtra("com.solvovia.populer.offline.extra.PLAYER_TYPE", 0);

			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// All five playback broadcasts arrive at one receiver, which switches on the action.
		if (audioServiceReceiver == null) {
			intentFilter = new IntentFilter("com.solvovia.populer.offline.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.solvovia.populer.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.solvovia.populer.offline.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.solvovia.populer.offline.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.solvovia.populer.offline.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			intentFilter = new IntentFilter("com.solvovia.populer.offline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.solvovia.populer.offline.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			intentFilter = new IntentFilter("com.solvovia.populer.offline.Audio543094.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.solvovia.populer.offline.Audio543094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.solvovia.populer.offline.Audio543094.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.solvovia.populer.offline.Audio543094.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.solvovia.populer.offline.Audio543094.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// audioService is still null on a first start because binding completes later, so this
		// shows the no-track state; onServiceConnected calls it again with real data.
		refreshPlaybackUi();
	}

	/**
	 * On return from the stopped state, an expandable playlist is brought up to date from the
	 * manager's last recorded status: EXPANDED triggers a new expansion, SAVED reloads the saved
	 * file with the one-day limit, and any other status leaves the playlist as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.resume();

			PlaylistStatus playlistManagerStatus = Audio543094_PlaylistManager.readStatus(this);
			if (playlistManagerStatus == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
				return;
			}
			if (playlistManagerStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Saves the list scroll position and playback summary every time the activity leaves the
	 * foreground, so restoreListScroll can bring the list back to the same row.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		// Must run before the activity is stopped, while the layout manager still reports visible
		// rows.
		saveListState();

		// The activity is no longer retained
		activityRetained = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Undoes onStart in a fixed order: the playlist is handed off for saving while the activity
	 * still holds it, background work is cancelled, then the service is unbound and the receivers
	 * unregistered so no broadcast reaches a stopped UI.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// If expandable and the PlaylistManager hasn't saved it, then save it
		if (playlistExpandable && !Audio543094_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancel the cache sync task in case it's still going
		if (cacheSyncTask != null) {
			// Cancelling with interruption lets the loop in doInBackground stop at its next
			// isCancelled check.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A binding still in progress is undone too, and both flags are reset.
		if (serviceBound || serviceBinding) {
			// Unbinding while serviceBinding is still set cancels a connection that has not
			// completed yet, so no late onServiceConnected arrives for this start.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these cached views makes refreshPlaybackUi and setTrackTitle look them up again
		// after the next start.
		trackTitleView = null;
		seekBar = null;

		// The service connection starts the blink again after the next onStart.
		if (progressBlinker != null) {
			// Stopping the blink here keeps the timer from touching currentTimeView while the
			// activity is stopped.
			progressBlinker.stop();
		}

		stopRefreshAnimating();
	}

	/**
	 * Cancels any track-info lookup and clears the item it was for, then releases the service
	 * reference before the base class tears down.
	 */
	@Override
	public void onDestroy()
	{
		if (pendingLoader != null) {
			pendingLoader.cancel(true);
			pendingLoader = null;
		}
		pendingItem = null;

		// Only the reference is dropped here; unbinding already happened in onStop.
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Called between onStop and onDestroy during a configuration change; the flag is cleared again
	 * in the next onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The activity is retained, i.e., it's in the middle of a re-create
		activityRetained = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. Strings may be null, and a null string restores as
	 * null.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// A pending item is stored only while a lookup is in progress; its presence on restore
		// marks the lookup as pending.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastFailedUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the open dialog; when the dialog is closed no offset is
		// stored and onCreate restores the default 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Ask the PlaylistManager service to expand the playlist. The manager sends the result by broadcast, which is
	 * handled in PlaylistManagerReceiver.
	 */
	private void startPlaylistExpand()
	{
		final Playlist playlistIn;
		final Playlist.PlaylistBuilder builder;

		final Intent intent = new Intent("com.solvovia.populer.offline.Audio543094.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio543094_PlaylistManager.class);
		// An empty playlist carrying only the id, source and modes; the manager fills it from the
		// resource arrays named in the extras.
		builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio543094/playlist_984455_245788_543094";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = resolveShuffleMode();
		builder.repeatMode = resolveRepeatMode();
		builder.className = getClass().getName();
		playlistIn = builder.build();
		// The playlist is handed over through a static field before the service starts, so the
		// manager finds it when the intent is handled.
		Audio543094_PlaylistManager.setCurrentPlaylist(playlistIn);
		// Resource ids, not the arrays themselves, go in the intent; the manager reads the arrays
		// from these ids.
		intent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543094_track_files);
		intent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543094_track_titles);
		intent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio543094_track_descriptions);
		intent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543094_track_types);
		intent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.FILENAME", "Audio543094_playlist.json");
		// The manager saves the expanded playlist itself, which is why the PLAYLIST_EXPANDED
		// handler does not call savePlaylist.
		intent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The refresh action keeps animating until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
		// reaches PlaylistManagerReceiver.
		startRefreshAnimating();
	}

	/**
	 * Show the current playlist in the list and play the pending auto-play track, if any.
	 */
	private void refreshPlaylistView()
	{
		// Called when the playlist object is replaced. Without a list view there is nothing to
		// show and nothing is played.
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once and reused; later playlists are swapped into it so the list
		// keeps its scroll state between loads.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio543094));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls to the row saved by saveListState, for example row 12 after the user left the
		// activity scrolled there.
		restoreListScroll();

		// Playback waits until both a playlist and a bound service exist; otherwise the request
		// stays in autoPlayTrack or reloadPending for onServiceConnected.
		if ((playlist != null) && (audioService != null)) {
			// A track is started only if the service is stopped, or paused on a different
			// playlist, so an ongoing playback of this list is not restarted.
			if (autoPlayTrack >= 0) {
				boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
					playTrack(autoPlayTrack);
				}
				// The request is consumed even when the track was not started, so it does not fire
				// again on the next load.
				autoPlayTrack = -1;
			} else if (reloadPending) {
				boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
					playTrack(0);
				}
			} else {
				// Neither request is pending, so reloadPending is left untouched.
				return;
			}
			reloadPending = false;
		}
	}

	/**
	 * Respond to a user click in the list.
	 *
	 * @param position - The item in the list that was selected.
	 * @see #playTrack(int)
	 */
	@Override
	public final void onPlaylistItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Makes trackIndex the current item of the local playlist, hands that playlist to the service
	 * and asks the service to play the index. Without a matching adapter item or a service
	 * reference nothing is sent.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null) {
			// The local index is set even when no service is bound, so the list can mark the
			// chosen row.
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is taken from the adapter, which shows the same playlist; an out-of-range index
		// gives no item and nothing is played.
		AudioItem playItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

		if ((playItem != null) && (audioService != null)) {
			// Replace the track list of the service
			audioService.setPlaylist(playlist);
			// startPosition and the resume flag are reset so the new track starts with no earlier
			// position or resume state.
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);
			// The play action string comes from the service itself, and the intent targets the
			// service's runtime class.
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.solvovia.populer.offline.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

			// Null out trackTitleView so it is looked up again
			trackTitleView = null;

			// If we haven't already bound to the service, then do so now
			if (!serviceBound) {
				// audioService can still be set after onServiceDisconnected cleared serviceBound;
				// the play intent is then reused to bind again, and onServiceConnected refreshes
				// the UI.
				serviceBinding = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/** Get the shared preferences instance for the audio activity. */
	private SharedPreferences getPlayerPrefs()
	{
		// A preferences file shared by every instance of this activity, holding REPEAT_MODE and
		// PLAYLIST_MODE. It is separate from getPreferences, which holds the list position.
		return getSharedPreferences("com.solvovia.populer.offline.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Set the repeat mode and update the indicator. This sets the repeat mode both in the local playlist and in the
	 * service.
	 *
	 * @param repeatMode the new repeat mode.
	 * @see #updateRepeatIndicator(Playlist.RepeatMode)
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		// The new mode goes to the service, the local playlist, the indicator and the preferences,
		// so resolveRepeatMode returns it from now on.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		// Save the repeat state in preferences
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so a resolveRepeatMode call right after this
				// already reads the new value.
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}

	}

	/**
	 * Set the shuffle (playlist) mode and update the indicator. This sets the shuffle mode both in the local
	 * playlist and in the service playlist.
	 *
	 * @see #updateShuffleIndicator(Playlist.ShuffleMode)
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		// The local playlist is shuffled whenever SHUFFLE is chosen, even if it was already
		// shuffled, which gives a new order on each selection.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		// After onServiceConnected the service may hold the very same playlist instance.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is reshuffled only when no local list exists or the two
				// orders differ, so a shared instance is not shuffled a second time after the
				// local shuffle above.
				if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);

		// Save the shuffle state in preferences
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	// Return the saved repeat mode, else the local or the service's repeat mode, or the default if none.
	private Playlist.RepeatMode resolveRepeatMode()
	{
		Playlist.RepeatMode mode = getSavedRepeatMode();

		// getSavedRepeatMode returns a value whenever the preferences object exists, defaulting to
		// OFF, so the playlist and service fallbacks only apply without preferences. Example:
		// nothing saved and a playlist set to ALL_TRACKS still gives OFF.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	// Return the saved shuffle mode, else the local or the service's shuffle mode, or the default if none.
	private Playlist.ShuffleMode resolveShuffleMode()
	{
		Playlist.ShuffleMode mode = getSavedShuffleMode();

		// Same rule as for repeat: an unsaved shuffle mode reads as SEQUENTIAL before the playlist
		// or service is consulted.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	// Return the saved repeat mode, if any, or null.
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			// The stored string is a constant name written by setRepeatMode; valueOf throws
			// IllegalArgumentException for any other string.
			return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF
				.name()));
		}
		return null;
	}

	// Return the saved shuffle mode, if any, or null.
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			// Written by setShuffleMode through name(), so the stored value round-trips through
			// valueOf.
			return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL
				.name()));
		}
		return null;
	}

	/**
	 * Restore the saved list scroll position.
	 *
	 * @see #saveListState()
	 */
	private void restoreListScroll()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to row 0 when no position was saved yet.
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Save the list scroll position, the player state and the current track.
	 *
	 * @see #onPause()
	 * @see #restoreListScroll()
	 */
	private void saveListState()
	{
		if (this.layoutManager != null) {
			// The first fully visible row is saved; when no row is fully visible the list is saved
			// at row 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// The playback state name and current index are stored alongside the
						// scroll position under the same preferences.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}

	}

	/**
	 * Inflates the options menu and removes the share and refresh entries that are disabled; it
	 * also starts a refresh animation that was requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		MenuItem shareMenuItem = null;

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Shown as an action button with the share icon whenever sharing is enabled; otherwise the
		// item is removed from the menu.
		if (shareMenuEnabled) {
			shareMenuItem = menu.findItem(R.id.share);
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

		// Set the refresh icon animating if this flag is set and we now have the menu
		if (needRefreshAction) {
			// The item is kept so startRefreshAnimating and stopRefreshAnimating can expand and
			// collapse its action view.
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshAnimating();
			}
		} else {
			// Clearing the reference makes startRefreshAnimating defer through
			// startProgressWhenReady instead of touching a removed item.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class overload receives the inflater and the menu and does the remaining menu
		// setup.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current modes each time the menu opens, so changes
	 * made with the indicator buttons show up here.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{

		// Pre-select the current shuffle mode
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		SubMenu shuffleMenu;
		if (shuffleItem != null) {
			shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode mode = resolveShuffleMode();

				// SEQUENTIAL checks the off entry; any other shuffle mode checks the on entry.
				MenuItem selectedShuffleItem =
					shuffleMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (selectedShuffleItem != null) {
					selectedShuffleItem.setChecked(true);
				}
			}
		}
		// Pre-select the current repeat mode
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		SubMenu repeatMenu;
		if (repeatItem != null) {
			repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {

				Playlist.RepeatMode mode = resolveRepeatMode();

				int id;
				// A mode not listed below falls back to the off entry.
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
				}
				MenuItem selectedRepeatItem = repeatMenu.findItem(id);
				if (selectedRepeatItem != null) {
					selectedRepeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles share, mode, stop and refresh items. Returning false lets the base class see the
	 * item too.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = true;

		switch (item.getItemId()) {
			case R.id.share:
				// Share text order: the service's now-playing text and URI when a track is loaded,
				// else a description of the local current item, else the app's share source name.
				// Example: now playing "Song" with a shareable URI gives the listening text for
				// "Song" plus a space and the URI.
				String trackInfo = "";
				if ((audioService != null) && audioService.isTrackLoaded()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
						!nowPlayingText.equals(getString(R.string.no_track))) {
						trackInfo += getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.shouldShareUrl()) {
						if (trackInfo.length() > 0) {
							trackInfo += " ";
						}
						trackInfo += audioItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					// Used when the service has nothing loaded but the local playlist has a
					// current index.
					trackInfo = buildListeningText(playlist.getCurrentItem());
				}
				// An empty text at this point falls back to the listening text built from the
				// app's share source name.
				if (trackInfo.length() == 0) {
					String appName = AppInfo.getShareSourceName(this, shareSourceId);
					trackInfo = getString(R.string.listening_to, appName);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
				startActivity(shareIntent);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// The shuffle cases return false, so the superclass also sees them. The repeat
				// cases return false, and do nothing, only when there is no playlist.
				consumed = false;
				break;

			case R.id.shuffle_mode_on:

				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				consumed = false;
				break;

			case R.id.repeat_mode_off:

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					consumed = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					consumed = false;
				}
				break;

			case R.id.repeat_mode_all:

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					consumed = false;
				}
				break;

			case R.id.stop:

				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;

			// Only shows a toast with the no-current-track message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				// Expand the playlist again
				saveListState();
				// saveListState runs first so restoreListScroll can return the list to the same
				// row once the expanded playlist arrives.
				startPlaylistExpand();

				eventName();
				getActivityTitleForAnalytics();
				break;

			default:
				consumed = false;
				break;
		}

		// Unconsumed items are passed to the base class.
		return consumed || super.onOptionsItemSelected(item);
	}

	/**
	 * Build the context menu of a track: track info, ringtone, notification sound, alarm sound and share.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int position)
	{
		AudioItem selectedItem;

		// The item id of each entry is the track position and the group id selects the action,
		// which onContextItemSelected decodes. An invalid position adds no entries.
		if ((playlist == null) || !playlist.isValidIndex(position)) {
			return;
		}

		selectedItem = playlist.getItem(position);

		if (selectedItem != null) {
			menu.setHeaderTitle(selectedItem.title);

			// Group 6 opens the track info; it is added only when the position yields an item.
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled) {
			// Devices with no phone radio do not get the ringtone entry; notification and alarm
			// entries stay.
			if (hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationEnabled) {
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The user selected something from the context menu. The item ID is the track position and the group ID
	 * selects the action.
	 *
	 * @param item the context menu item selected
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Decodes the entry: the item id is the track position and the group id the action. Id -1
		// is not one of these entries and goes to the base class, as does any unknown group.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		boolean changed = false;

		switch (groupId) {

			// Storing pendingItem before showing dialog 3 lets onPrepareDialog pick the item up
			// and start the lookup.
			case 6:
				// Track info
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						pendingItem = selectedItem;
						showDialog(3);
					}
				}
				break;

			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							String trackInfo = buildListeningText(selectedItem);
							// An empty description falls back to the listening text for the app's
							// share source name.
							if (trackInfo.length() == 0) {
								String appName = AppInfo.getShareSourceName(this, shareSourceId);
								trackInfo = getString(R.string.listening_to, appName);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								.show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case 1:
				if (ringtoneEnabled) {
					// WRITE_SETTINGS is checked first; only then is the storage permission
					// checked. Without it, the settings screen is requested and onActivityResult
					// resumes the flow.
					if (canWriteSettings()) {
						checkSoundPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkSoundPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkSoundPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;

			case 11:
				// Download the track and play it when done
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);

					if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// A fresh request code per pending intent keeps separate download-and-play
						// requests apart, because pending intents that differ only in extras would
						// otherwise share one entry.
						int requestCode = IdGenerator.next();
						Playlist playlistIn = playlist;
						String selectedTrackTitle = selectedItem.title;
						Intent audioIntent = new Intent("com.solvovia.populer.offline.audio.action.PLAY", null, this,
							AudioService.class);
						audioIntent.putExtra("com.solvovia.populer.offline.extra.TRACK_INDEX", position);
						audioIntent.putExtra("com.solvovia.populer.offline.extra.PLAYER_TYPE", 0);
						if (playlistIn != null) {
							// The playlist id, manager prefix and title let the service identify
							// the playlist and track when the download completes.
							audioIntent.putExtra("com.solvovia.populer.offline.extra.PLAYLIST_ID", playlistIn.id);
						}
						audioIntent.putExtra("com.solvovia.populer.offline.extra.PLAYLIST_MANAGER_PREFIX",
							Audio543094_PlaylistManager.getActionPrefix());
						if ((selectedTrackTitle != null) && !selectedTrackTitle.isEmpty()) {
							audioIntent.putExtra("com.solvovia.populer.offline.extra.TITLE", selectedTrackTitle);
						}
						// Get the playlist loading intent
						Intent playlistLoadIntent =
							Audio543094_PlaylistManager.createLoadIntent(this, "Audio543094_playlist.json");
						// Carries a pending intent that asks the PlaylistManager to load this
						// section's playlist file, with its own request code.
						audioIntent.putExtra("com.solvovia.populer.offline.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

						// Flag 0 reuses an existing entry with the same request code; the fresh
						// code above makes this a new one.
						PendingIntent autoplayIntent =
							PendingIntent.getService(this, requestCode, audioIntent, 0);
						if (autoplayIntent != null) {
							if (audioCacheService != null) {
								// A bound cache service is called directly; otherwise the download
								// is requested by starting the service with the same URI and
								// auto-play intent.
								audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
							} else {
								// Not bound; start the service with the intent
								Intent downloadIntent = new Intent("com.solvovia.populer.offline.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.solvovia.populer.offline.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.solvovia.populer.offline.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.solvovia.populer.offline.extra.AUTOPLAY_INTENT",
									autoplayIntent);
								startService(downloadIntent);
							}
							eventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
								.show();
						}
					}
				}
				break;

			case 12:
				// Download the track
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							// Queues the download without auto-play; the unbound path sends
							// AUTOPLAY false for the same effect.
							audioCacheService.queueDownload(selectedItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.solvovia.populer.offline.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.solvovia.populer.offline.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.solvovia.populer.offline.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;

			case 13:
				// Cancel the download
				if ((playlist != null) && (audioCacheService != null)) {
					// Cancelling needs the bound cache service; without it nothing is sent.
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;

			case 14:
			case 15:
				// Groups 14 and 15 both play the track at the position.
				playTrack(position);

				eventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause the track if it is the current one
				if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
					// Only the service's current track of the same playlist is paused; for any
					// other row the entry does nothing.
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case 17:
				// Stop the track if it is the current one
				if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);

					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			case 18:
				// Rewind the track to the start
				if ((audioService != null) && (playlist != null)) {
					// The current track is rewound in the player and its stored position reset.
					// For another row only the stored position is reset, and only when the cache
					// service is bound.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
						changed = true;
					}

					// The list is redrawn only when a position was actually reset.
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				// Delete the downloaded file
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							// A bound cache service deletes directly; otherwise a DELETE intent
							// with the URI starts the service.
							audioCacheService.deleteFile(selectedItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.solvovia.populer.offline.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.solvovia.populer.offline.extra.FROM_URI", selectedItem.uri);
							startService(deleteIntent);
						}
					}

				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group reports the item as consumed, even when its checks left nothing to
		// do.
		return true;
	}

	private void checkSoundPermission(int type, int position)
	{
		// The type and position are stored first because the permission answer arrives later in
		// onRequestPermissionsResult, which reads them. The type doubles as the request code: 1
		// ringtone, 2 notification, 3 alarm.
		pendingRequestCode = type;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {
			// When the system wants a rationale, a confirm dialog is shown first; OK requests the
			// permission, while Cancel, any other button or dismissal clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
							}
							case DialogInterface.BUTTON_POSITIVE:
								// The pending type is read at click time as the request code.
								ActivityCompat.requestPermissions(Audio543094.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								return;
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
							}
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				// The method returns here; the permission request is made from the dialog.
				showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
				return;
			}
			// No rationale needed: the request is made at once with the sound type as request
			// code.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}
		// We have the permission, so set the sound now.
		switch (type) {
			case 1:
				setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setSystemSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// The request is finished, so both pending values return to -1.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface
		.OnCancelListener onCancelListener)
	{
		// One listener serves both buttons; it tells them apart by the which argument.
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setMessage(msg)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener);
		dialogBuilder.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Request codes 1 to 3 are the sound types used by checkSoundPermission. Other codes go to
		// the base class.
		switch (requestCode) {
			case 1: {
				// Empty results, which occur when the request is interrupted, count as denied and
				// set nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared whatever the outcome, including codes handled by the base
		// class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void requestWriteSettingsPermission(int soundType, int position)
	{
		// The type and position are kept so onActivityResult can continue once the user returns
		// from the settings screen.
		pendingRequestCode = soundType;
		pendingTrackIndex = position;
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						return;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.solvovia.populer.offline"));
						// Request code 50 is what onActivityResult checks for; the settings screen
						// is opened for this app's package.
						Audio543094.this.startActivityForResult(intent, 50);
						return;
					}
					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						return;
					}
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		// Cancel or dismissal clears the pending request, so a later settings result does nothing.
		showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
	}

	/**
	 * Returns whether we have the WRITE_SETTINGS permission. Before Android 6 it is always granted.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Show the track info dialog for the given item.
	 *
	 * @param selectedItem - The track item.
	 * @param info - The shoutcast info of the track, if any.
	 */
	void showTrackInfo(final AudioItem selectedItem, final ShoutcastInfo info)
	{
		final Runnable postResults;

		// Builds the dialog text on the UI thread via uiHandler. The dialog fields are set first
		// and dialog 2 is shown afterwards, because onPrepareDialog reads them.
		postResults = new Runnable()
		{
			@Override
			public void run()
			{
				// Remove the progress dialog and show the track info dialog
				removeDialog(3);

				// The empty info is detected by identity with ShoutcastInfo.empty(), so only a
				// real lookup result adds server text.
				if (info != null && info != ShoutcastInfo.empty()) {
					String newline = System.getProperty("line.separator");
					// A non-empty song title is appended after a blank line. Example: title
					// "Radio" and song "Tune" give "Radio", two line separators, then "Tune".
					if (info.getSongTitle().length() > 0) {
						trackTitle = selectedItem.title + newline + newline + info.getSongTitle();
					} else {
						trackTitle = selectedItem.title;
					}
					// Lines for online status, listener counts, peak and maximum listeners, and
					// bitrate; a non-zero status reads as online.
					trackShoutcast = "" +
						getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
						newline +
						getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
						newline +
						getString(R.string.metadata_peak_listeners, info.peakListeners) +
						newline +
						getString(R.string.metadata_max_listeners, info.maxListeners) +
						newline +
						getString(R.string.metadata_bitrate, info.bitrate);
				} else {
					trackTitle = selectedItem.title;
					trackShoutcast = "";
				}
				// Artist, album and year are blanked so onPrepareDialog hides those sections.
				trackArtist = "";
				trackAlbum = "";
				trackYear = "";
				trackDescription = selectedItem.description;

				trackInfoScrollY = 0;

				showingTrackInfo = true;
				// Dialog 2 reads the fields set above in onPrepareDialog.
				showDialog(2);

				// The result of isNotLastFailedUrl is not used here.
				isNotLastFailedUrl(selectedItem.uri);
			}
		};

		// The lookup is cleared at once, before the posted runnable runs, so a cancel of the
		// progress dialog in between finds no loader.
		pendingLoader = null;
		pendingItem = null;
		// uiHandler was created with the activity, so the runnable runs on the activity's thread
		// whichever thread called this.
		if (uiHandler != null) {
			uiHandler.post(postResults);
		}
	}

	/** The lookup is finished: its task and item are cleared, as in showTrackInfo. */
	void onTrackInfoReady()
	{
		pendingLoader = null;
		pendingItem = null;
	}

	/** The track fields are set: the new dialog opens scrolled to the top, as in showTrackInfo. */
	void applyTrackInfo()
	{
		trackInfoScrollY = 0;
	}

	/** Called before dialog 2 is shown. showTrackInfo does nothing there, so neither does this. */
	void prepareTrackInfoDialog()
	{
	}

	private boolean isNotLastFailedUrl(String trackUri)
	{
		// Returns false for a null URI or one equal to lastFailedUrl. Such tracks skip the shoutcast
		// lookup in onPrepareDialog.
		return trackUri != null && !trackUri.equals(lastFailedUrl);
	}

    /**
     * Create the track info dialog (2) or the progress dialog (3).
     *
     * @param id the dialog ID
     * @return the newly-created dialog
     *
     * @see #showTrackInfo(AudioItem, ShoutcastInfo)
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {

            case 2:
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Closing by OK or cancel clears the flag, so a recreated dialog 2 is
                            // left empty by onPrepareDialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3:
                // An indeterminate progress dialog shown while track info is fetched.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running lookup and removes the dialog; without a
                        // loader, cancel only closes the dialog.
                        if (pendingLoader != null) {
                            pendingLoader.cancel(true);
                            pendingLoader = null;
                            pendingItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        TextView textView;

        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The flag is false after the user closed the dialog, so a recreated managed dialog
            // gets no content.
            if (!showingTrackInfo || (trackInfoView == null)) {
                return;
            }

            // A missing or empty title shows the no-title text instead.
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if ((trackTitle != null) && (trackTitle.length() > 0))
                    textView.setText(trackTitle);
                else
                    textView.setText(getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

            // Each optional section hides its heading, separator line and text together when its
            // value is null or empty; the album, year, server and description sections below
            // follow the same rule.
            if ((trackArtist != null) && (trackArtist.length() > 0)) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

            if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

            if ((trackYear != null) && (trackYear.length() > 0)) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            // Filled only by a live-stream lookup that returned real data.
            if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);

            if ((trackDescription != null) && (trackDescription.length() > 0)) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackDescription);
                    textView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted rather than run at once, so the saved offset is applied after
                        // this pass has set the text; it is restored only when a description is
                        // shown.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for the pending item; with no item, NoTrackHandler is
            // posted instead.
            AudioItem trackInfoItem = pendingItem;
            if (trackInfoItem != null) {
                // Live streams are queried from their server unless their URI is lastFailedUrl. In
                // that case the dialog shows the empty info straight away.
                if (trackInfoItem.type.isLiveStream()) {
                    // Live streams get their info from the shoutcast server
                    if (isNotLastFailedUrl(trackInfoItem.uri)) {
                        pendingItem = trackInfoItem;

                        // Live streams query their server in the background; the callback later
                        // calls showTrackInfo with the result.
                        ShoutcastInfoCallback callback = new ShoutcastInfoCallback(this, trackInfoItem);
                        ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(callback);
                        pendingLoader = shoutcastTask;
                        shoutcastTask.execute(trackInfoItem.uri);
                        return;
                    }
                    // The same URI failed before, so empty info is shown without a new request.
                    showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
                    return;
                }

                // Other tracks read their metadata from the file, from assets or a local URI.
                pendingItem = trackInfoItem;

                TrackInfoMetadataCallback callback = new TrackInfoMetadataCallback(this, trackInfoItem);
                // Asset tracks may sit in the playlist's folder. Example: folder "music" and URI
                // "a.mp3" open "music/a.mp3"; a null or empty folder opens "a.mp3".
                if (trackInfoItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    pendingLoader = assetTask;
                    try {
                        String assetname = trackInfoItem.uri;
                        // A lookup restored before the playlist is back has no folder.
                        String foldername = playlist != null ? playlist.folder : null;
                        // Look for folder/assetname in assets.
                        if (foldername != null && !"".equals(foldername))
                            assetname = foldername + "/" + assetname;
                        assetTask.execute(getAssets().openFd(assetname));
                        return;
                    } catch (IOException e) {
                        // A missing asset ends the lookup and posts AssetErrorHandler for the
                        // item.
                        e.printStackTrace();
                        pendingLoader = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new AssetErrorHandler(this, trackInfoItem));
                        }
                        return;
                    }
                }

                // Non-asset tracks are read from their URI by the local loader.
                LocalMetadataLoader localTask = new LocalMetadataLoader(callback);
                pendingLoader = localTask;
                localTask.execute(trackInfoItem.uri);
                return;
            }
            if (uiHandler != null) {
                uiHandler.post(new NoTrackHandler(this));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings screen (request 50) is handled; the check is repeated because
        // the user may return without granting.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With settings now writable, the flow continues to the storage permission check
                // for the stored type and track.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE reports
		// false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/** Use the SetRingtoneService to set the track at the given position as a system sound. */
    private void setSystemSound(int position, int ringType)
    {
        AudioItem item = null;

        // The track is validated step by step, each failure with its own toast: storage mounted,
        // playlist present, valid index, not a live stream, and telephony present for ringtones.
        if (isStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(ringType)), Toast.LENGTH_LONG)
                                .show();
                    } else if (hasTelephony() || ringType != RingtoneManager.TYPE_RINGTONE) {
						// The item, its folder and the sound type go to SetRingtoneService, which
						// reports through the RINGTONE_SET or ERROR broadcast.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.solvovia.populer.offline.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.solvovia.populer.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.solvovia.populer.offline.SetRingtoneService.RINGTONE_TYPE", ringType);
						startService(intent);
					} else {
						// Reached only for the ringtone type on a device without telephony.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private String soundTypeName(int ringType)
	{
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		switch (ringType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringType));
		}
	}

	private static boolean isStorageMounted()
	{
		// Compares the external storage state with the mounted constant; read-only storage does
		// not count as mounted.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Format: "title (artist, album, year) uri". Empty parts are left out with their comma, and
	 * the parentheses are dropped when all three are empty. Example: title "Song", album "Best"
	 * gives "Song (Best)". With no title, only the URI is used.
	 */
	private String buildListeningText(AudioItem audioItem)
	{
		String infoText = "";
		if (audioItem != null) {
			String itemName = audioItem.title;
			if ((itemName != null) && (itemName.length() > 0)) {
				boolean artistExists = false;
				boolean albumExists = false;
				boolean yearExists = false;
				String itemArtist = audioItem.artist;
				String itemAlbum = audioItem.album;
				String itemYear = audioItem.year;
				if ((itemArtist != null) && (itemArtist.length() > 0)) {
					artistExists = true;
				}
				if ((itemAlbum != null) && (itemAlbum.length() > 0)) {
					albumExists = true;
				}
				if ((itemYear != null) && (itemYear.length() > 0)) {
					yearExists = true;
				}
				infoText += itemName;
				// Example: title "Song", artist "Ann", album "Best" gives "Song (Ann, Best)"; with
				// only a year, that year alone goes in the parentheses.
				if (artistExists || albumExists || yearExists) {
					infoText += " (";
					if (artistExists) {
						infoText += itemArtist;
						if (albumExists) {
							infoText += ", " + itemAlbum;
						}
						if (yearExists) {
							infoText += ", " + itemYear;
						}
					} else if (albumExists) {
						infoText += itemAlbum;
						if (yearExists) {
							infoText += ", " + itemYear;
						}
					} else if (yearExists) {
						infoText += itemYear;
					}
					infoText += ")";
				}

				// The URI is appended only for items that allow URI sharing, separated by a space.
				if (audioItem.shouldShareUrl()) {
					if (infoText.length() > 0) {
						infoText += " ";
					}
					infoText += audioItem.uri;
				}
			} else {
				// With no title the text is the URI alone, or empty when the URI is also null or
				// empty.
				String itemURI = audioItem.uri;
				if ((itemURI != null) && (itemURI.length() > 0)) {
					infoText += audioItem.uri;
				}
			}
		}
		// An item of null, or one with nothing to describe, gives an empty string, so the share
		// call sites fall back to the app name.
		return infoText.length() > 0 ? getString(R.string.listening_to, infoText) : infoText;
	}

	@Override
	public void onClick(View v)
	{
		if (v != null) {
			final int id = v.getId();

			// Play re-sends the local playlist and starts its current index, or 0 without a
			// playlist, from position 0.
			if (id == R.id.play) {
				if (audioService != null) {

					// Make sure it's the current playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.solvovia.populer.offline.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.solvovia.populer.offline.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					eventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.next) {
				// If the service plays this playlist, let it move on; otherwise move in the local playlist.
				if (hasActiveTrack()) {
					// The service moves on when it is playing this list; otherwise only the local
					// current index moves.
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					// A manual advance in the local list; the redraw shows the new current row.
					playlist.next(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.prev) {
				// If the service plays this playlist, let it go back; otherwise move in the local playlist.
				if (hasActiveTrack()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					// The local move back is shown by redrawing the list.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggle the shuffle mode
				Playlist.ShuffleMode mode = resolveShuffleMode();
				// Toggle: SEQUENTIAL turns shuffle on, any other mode turns it off, each with its
				// own toast.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycle through the repeat modes
				Playlist.RepeatMode repeatMode = resolveRepeatMode();

				// Cycle order OFF, ONE_TRACK, ALL_TRACKS, then OFF again; each step updates the
				// service, playlist, indicator and preferences.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Animate the refresh button, or remember to do so once the menu item exists.
	 *
	 * @see #refreshMenuItem
	 * @see #stopRefreshAnimating()
	 */
	private void startRefreshAnimating()
	{
		if (refreshMenuItem != null) {
			// Expanding the refresh item's action view shows the animation; the pending flag is
			// cleared because the request is done.
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Stop the refresh button from animating.
	 *
	 * @see #refreshMenuItem
	 * @see #startRefreshAnimating()
	 */
	private void stopRefreshAnimating()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared even without a menu item, so a later onCreateOptionsMenu does not restart the
		// animation.
		startProgressWhenReady = false;
	}

    /** Update the seek bar, the times, the track title and the play/pause buttons from the service state.
	 *
	 * @see #statusText
	 * @see #setCurrentTime(String)
	 * @see #setTrackTitle(String)
	 */
	private void refreshPlaybackUi()
	{
		// Looked up on every call, which refreshes the cached seekBar after onStop cleared it; a
		// layout without a seek bar skips all updates.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		// Controls are enabled only when the service plays this activity's playlist; otherwise the
		// no-track state is shown.
		if ((audioService != null) && hasActiveTrack()) {
			seekBar.setEnabled(true);
			if (audioService.isTrackLoaded()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when the view is not cached yet or the status shows
				// nothing or the no-track text, so a title shown on screen is kept.
				if ((trackTitleView == null) ||
					(statusText == null) || statusText.equals(getString
					(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				// Get the current track position and set the seek bar & current time
				int curPos = audioService.getCurrentPosition();
				// getCurrentPosition and getDuration return -1 when unknown, which is shown as 0:00.
				if (curPos != -1) {
					// The seek bar uses milliseconds, with its maximum set to the duration above.
					seekBar.setProgress(curPos);
                    setCurrentTime(TimeFormat.format(curPos));
                } else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				// Get the current track duration and set the total time
				int duration = audioService.getDuration();
				if (duration != -1) {
                    setTotalTime(TimeFormat.format(duration));
                } else {
					setTotalTime("0:00");
				}

				// Start the progress updater while playing
				if (audioService.isPlaying()) {
					// Starts the once-a-second updater, which keeps rescheduling itself while the
					// service plays.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				// A track that is not loaded yet shows no progress.
				seekBar.setProgress(0);
			}

			// Seek when the user drags the seek bar
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{

				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
				{
					// Only drags by the user seek; setProgress calls from the updater also fire
					// this listener with fromUser false.
					if (fromUser && (audioService != null)) {
						if (hasActiveTrack()) {
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormat.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar)
				{
				}
			});
			// Play or pause is shown according to whether the service is playing.
			setPlayPauseVisible(audioService.isPlaying());
		} else {
			// No active track: controls are disabled and reset, the blink stops and the list is
			// redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayPauseVisible(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopProgressBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/** Ask the PlaylistManager to load the saved playlist; it notifies PlaylistManagerReceiver when done. */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent loadIntent;

		// Starts the manager with the file name and maximum age; the result arrives as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		loadIntent =
			new Intent("com.solvovia.populer.offline.Audio543094.PlaylistManager.action.LOAD", null, this,
				Audio543094_PlaylistManager.class);
		loadIntent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.FILENAME", "Audio543094_playlist.json");
		// The age limit in milliseconds, as computed in onCreate or the fixed one day from
		// onRestart.
		loadIntent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

		startService(loadIntent);
	}

	private void savePlaylist()
	{
		Intent saveIntent;

		saveIntent =
			new Intent("com.solvovia.populer.offline.Audio543094.PlaylistManager.action.SAVE", null, this,
				Audio543094_PlaylistManager.class);
		saveIntent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.FILENAME", "Audio543094_playlist.json");
		// The manager reads the playlist from this static field, so it must be set before the
		// service starts.
		Audio543094_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Show the Pause button while the active track is playing, else the Play button.
	 *
	 * @param playing - true if the new playback state is playing.
	 * @see AudioServiceReceiver#onReceive(Context, Intent)
	 */
	private void setPlayPauseVisible(boolean playing)
	{
		// Pause is shown only while playing and on this playlist; otherwise Play. Exactly one of
		// the two buttons is visible.
		final boolean showPause = playing && hasActiveTrack();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	/**
	 * Update the shuffle indicator to reflect the current mode.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton;

		// Shuffle on keeps the current icon and uses primaryColor; any other mode sets the shuffle
		// icon with accentColor.
		shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}

	}

	/**
	 * Update the repeat indicator to reflect the current mode.
	 *
	 * @see #onClick(View)
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton;

		repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					// ALL_TRACKS uses the plain repeat icon; ONE_TRACK uses the repeat-one icon.
					repeatButton
						.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The second setColorFilter call replaces this one, so the repeat-all icon
					// ends up tinted with primaryColor.
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Show a short toast, reusing the same Toast instance.
	 *
	 * @param message - The message to show
	 */
	private void showToast(String message)
	{
		if ((message == null) || (message.length() <= 0)) {
			return;
		}

		// One Toast instance is kept and its text replaced, so a new message updates the visible
		// toast instead of queueing another.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Views cached on first use. onStop clears seekBar and trackTitleView so they are looked up
	 * again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	// Play/pause buttons, saved for showing/hiding
	private ImageButton playButton;
	private ImageButton pauseButton;
	// The current status text (track title, error message or "no track")
	private String statusText;

	/**
	 * Toggled by every blink tick to alternate the current time between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread constructing the activity, so posted runnables run on that thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Update the total time text.
	 *
	 * @param total - The total time, formatted
	 */
	private void setTotalTime(String total)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(total);
	}

	/**
	 * Update current time information.
	 *
	 * @param time - The current time, formatted
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Update the current track information.
	 *
	 * @param trackTitle - The text name of the track
	 */
	private void setTrackTitle(String trackTitle)
	{
		// The text is kept in statusText, which is saved with the instance state and compared
		// against the no-track text elsewhere.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/** Blinks the current time while playback is paused. */
	private Blinker progressBlinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			// Before the time view was cached there is nothing to blink.
			if (currentTimeView == null) {
				return;
			}

			if (blinkVisible) {
				currentTimeView.setVisibility(View.VISIBLE);
			} else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}

			// Flipped after applying, so successive ticks alternate visible and invisible.
			blinkVisible = !blinkVisible;
		}
	});

	/**
	 * Stop blinking the current time and make it visible.
	 *
	 * @see #progressBlinker
	 */
	private void stopProgressBlink()
	{
		// Leaves the time visible after stopping, so a blink stopped in the hidden phase does not
		// keep it hidden.
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startProgressBlink()
	{
		if (progressBlinker != null) {
			progressBlinker.start();
		}
	}

	private void resetProgress()
	{
		// Resets the seek bar to 0 and the current time to "0:00".
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private boolean fileExists(String fileName)
	{
		// Needs the bound cache service to resolve the file path; a null or empty name counts as
		// missing.
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Give the new playlist to the service, keeping the service's current track selected when the service plays
	 * the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Gives the service the newly loaded playlist. When the service holds a playlist that is
		// neither the current local one nor the same as the new one, nothing is changed.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.beginComparison();
				// When the service's list matches the current local list, the new list is handed
				// over as it is.
				if (!servicePlaylist.matches(playlist)) {
					// A different list that is not the same playlist as the new one means the
					// service is busy with something else.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentTrack = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it still points at the item the
					// service plays; otherwise that item is searched in the new list, first as an
					// item, then by URI.
					if ((currentTrack == -1)
						|| !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						// Try to find the service's item in the new list
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentTrack = newPlaylist.indexOf(audioItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					// An index of -1 from a failed search is not valid, so the new list keeps its
					// own current index.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The new list takes over the service's playback state before the service receives
				// it.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void updateModeIndicators()
	{
		// Both indicators show the resolved modes, which come from the preferences first.
		updateShuffleIndicator(resolveShuffleMode());
		updateRepeatIndicator(resolveRepeatMode());
	}

	// Hooks with fixed results.
	private static boolean refreshOnPlay()
	{
		return true;
	}

	private static boolean hasProgressUpdater()
	{
		return false;
	}

	private static boolean showNowPlayingText()
	{
		return true;
	}

	private static boolean updateCacheStates()
	{
		return false;
	}

	/**
	 * Update the seek bar and the current time once a second while the track is playing.
	 *
	 * @see AudioServiceReceiver#onReceive(Context, Intent)
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Runs once a second while playing; the chain stops when the service stops playing or
			// onStop clears seekBar.
			if (audioService != null) {
				if (seekBar != null) {
					int curPos = audioService.getCurrentPosition();
					// -1 means the position is unknown and is shown as "0:00".
					if (curPos != -1) {
						seekBar.setProgress(curPos);
						setCurrentTime(TimeFormat.format(curPos));
					} else {
						// The -1 is passed to setProgress, which keeps the progress within the
						// bar's range.
						seekBar.setProgress(curPos);
						setCurrentTime("0:00");
					}
					// Rescheduling only while playing ends the chain on pause or stop;
					// refreshPlaybackUi starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				hasProgressUpdater();
			}
		}
	};

	/*
	 * Service connections:
	 */

	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds a reference to the service, which this line takes out.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			// serviceBinding stays set here; onStop clears both flags together.
			serviceBound = true;

			refreshPlaybackUi();
			hasProgressUpdater();

			// A paused service playing this playlist starts the time blink right away.
			if ((audioService != null) && hasActiveTrack() &&
				(audioService.getState() == AudioService.PlaybackState.Paused)) {
				startProgressBlink();
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with a non-empty list keeps it; if it is the same playlist, the
				// activity adopts the service's instance so both work on one object.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					// A service list with a different playlist is left alone, and the local list
					// stays separate.
					if (playlist.isSameAs(servicePlaylist)) {
						// Use the service's instance of the playlist
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setResumePlayback(updateCacheStates());
						updateCacheStates();
						PlaylistAdapter adapter =
							(PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist, so give it ours
					audioService.setPlaylist(playlist);
					// An empty or missing service list receives the local playlist, starting from
					// position 0.
					audioService.startPosition = 0;
					audioService.setResumePlayback(updateCacheStates());
				}
				updateCacheStates();
				// Auto-play has priority over a reload; both requests are cleared once one of them
				// plays.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					reloadPending = false;
				}
				else if (reloadPending) {
					playTrack(0);
					reloadPending = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// audioService is not cleared here, so playTrack can still reach it and bind again.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds a reference to the cache service, which this line takes out.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// Switches the service to the shared cache file and merges this section's own cache
			// file into it.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio543094_cache.dat");
			updateCacheStates();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// The cache listener is dropped with the connection.
			cacheBound = false;
			cacheListener = null;
			updateCacheStates();
		}
	};

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/*
	 * Setting as a system ringtone / notification sound / alarm sound:
	 */

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action;

			action = intent.getAction();
			if (!"com.solvovia.populer.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.solvovia.populer.offline.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the results of the PlaylistManager: loaded, not loaded, expanded, saved and errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the manager's results: a loaded or expanded playlist replaces the local one, a
		 * load failure triggers an expansion, and errors stop the refresh animation where needed.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action;
			boolean serviceHasPlaylist;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist loadedPlaylist;

			action = intent.getAction();
			if ("com.solvovia.populer.offline.Audio543094.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the local playlist is replaced: the service should take the new
				// list if it has none or plays the old local one.
				serviceHasPlaylist = (audioService != null) &&
					((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSameAs(playlist));

				// Keep the current modes for the new playlist
				repeatMode = resolveRepeatMode();
				shuffleMode = resolveShuffleMode();
				// The modes were resolved before the swap, so the loaded list takes over the
				// user's modes.
				loadedPlaylist = Audio543094_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Syncs the service's track index into the new list before the list view and
					// indicators show it.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// Writes the loaded playlist back through the manager.
					savePlaylist();
					// A service that had no list or the old one gets the new list from position 0.
					if (serviceHasPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshOnPlay();
					refreshPlaybackUi();
					hasProgressUpdater();

					if ((audioService != null) && hasActiveTrack()
						&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startProgressBlink();
					}
					updateCacheStates();
				}
			} else if ("com.solvovia.populer.offline.Audio543094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so the playlist is built again by expansion.
				startPlaylistExpand();
			} else if ("com.solvovia.populer.offline.Audio543094.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				serviceHasPlaylist = (audioService != null) &&
					((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSameAs(playlist));

				// Keep the current modes for the new playlist
				repeatMode = resolveRepeatMode();
				shuffleMode = resolveShuffleMode();
				loadedPlaylist = Audio543094_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();

					// No save here: the expansion was started with SAVE_AFTER_EXPANDING, so the
					// manager saves it.
					if (serviceHasPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateCacheStates();
				}
				// The animation stops even when no playlist was returned.
				stopRefreshAnimating();
			} else if (!"com.solvovia.populer.offline.Audio543094.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.solvovia.populer.offline.Audio543094.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status names which operation failed; a missing status does nothing.
				String statusString =
					intent.getStringExtra("com.solvovia.populer.offline.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The string must be a PlaylistStatus constant name, or valueOf throws.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						// Only an expansion error stops the refresh animation; save and load
						// errors return without UI change.
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							stopRefreshAnimating();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Any cache broadcast triggers the cache-state update.
			updateCacheStates();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

			String action = intent.getAction();

			// Broadcasts about another playlist are ignored, so this UI only follows its own
			// tracks.
			if (!hasActiveTrack()) {
				return;
			}

			if ("com.solvovia.populer.offline.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.solvovia.populer.offline.extra.STATE");
				intent.getIntExtra("com.solvovia.populer.offline.extra.PLAYER_TYPE", 0);
				// The state name is converted with valueOf and must match a PlaybackState
				// constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

				switch (state) {
					// Preparing shows Pause and resets progress while the track loads.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						setPlayPauseVisible(true);

						stopProgressBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");

						break;
					// Stopped resets the progress, shows Play and clears the title unless it
					// already shows the no-track text.
					case Stopped:
						resetProgress();

						setPlayPauseVisible(false);
						stopProgressBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing refreshes the whole playback UI, which restarts the progress
					// updater.
					case Playing:
						refreshOnPlay();
						refreshPlaybackUi();

						setPlayPauseVisible(true);
						stopProgressBlink();
						break;
					// Paused shows Play and blinks the current time.
					case Paused:
						setPlayPauseVisible(false);
						startProgressBlink();
						break;
					default:
						break;
				}

				// Every state change redraws the list so row state follows the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.solvovia.populer.offline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position arrives in milliseconds, defaulting to 0 when the extra is
					// missing.
					int mediaPlayerPosition = intent.getIntExtra("com.solvovia.populer.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(mediaPlayerPosition);
                    setCurrentTime(TimeFormat.format(mediaPlayerPosition));
                } else {
                    hasProgressUpdater();
                }
            } else if ("com.solvovia.populer.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showNowPlayingText();
                String trackTitle = intent.getStringExtra("com.solvovia.populer.offline.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string; a stopped service with a real title on
                // screen gets a blank title instead.
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                } else if (((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
					((statusText != null) && !statusText.equals(getString(R.string.no_track))))) {
					trackTitle = "";
				}
				setTrackTitle(trackTitle);
			} else if (!"com.solvovia.populer.offline.broadcast.TRACK_CHANGED".equals(action)
				&& "com.solvovia.populer.offline.broadcast.ERROR".equals(action)) {
				// An error replaces the title line with its message; a missing message leaves it
				// as it is.
				String errorMessage = intent.getStringExtra("com.solvovia.populer.offline.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist items in line with the cached files and the service's playback.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The activity whose playlist and services the task reads; doInBackground dereferences it,
		 * so it must be set before execute.
		 */
		Audio543094 activity;

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;

			// The list is redrawn only for an uncancelled run that changed at least one cache
			// state.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// The playlist reference is read once, then the loop works through the activity's
			// playlist field.
			Playlist currentPlaylist = activity.playlist;
			boolean changedACacheState = false;

			if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
				// Both preferences are read once per run; with file checking off, every permanent
				// or downloaded entry counts as missing its file.
				final boolean cacheEnabled = CachePreferences.isFileCheckEnabled();
				final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// Tracks are compared with the service's current item only when the service
					// plays this playlist; otherwise an empty item is used, which matches no
					// track.
					boolean matchesServicePlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem servicePlayingItem = matchesServicePlaying ? activity.audioService.getCurrentItem()
						: AudioItem.empty();
					int trackCount = activity.playlist.size();
					changedACacheState = false;

					// The loop checks for cancellation before each track, so cancel(true) from
					// onStop ends it early.
					for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String trackURI = audioItem.uri;
							boolean trackMatchesServicePlaying = audioItem.isSameTrack(servicePlayingItem);

							if (activity.audioCacheService.hasCacheItem(trackURI)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackURI);
								// A permanent entry loses the flag when its file is gone or file
								// checking is off.
								if (cacheItem.permanent) {
									// Clear the flag when the file is gone
									if (!(cacheEnabled && activity.fileExists(cacheItem.fileName))) {
										activity.audioCacheService.setPermanent(trackURI, false);
										changedACacheState = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.fileExists(cacheItem.fileName)) {
										activity.audioCacheService.setPermanent(trackURI, true);
									} else {
										activity.audioCacheService.setState(trackURI, CacheItem.CacheState.NONE);
									}
									changedACacheState = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, a queued entry for a downloadable,
								// non-live track is queued again in the service.
								if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(audioItem.uri);
									}
								} else if (((cacheState == CacheItem.CacheState.PLAYING) ||
									(cacheState == CacheItem.CacheState.STREAMING))
									&& (!matchesServicePlaying || !trackMatchesServicePlaying)) {
									// A PLAYING or STREAMING entry whose track the service is not
									// playing on this list becomes STOPPED.
									activity.audioCacheService.setState(trackURI, CacheItem.CacheState.STOPPED);
									changedACacheState = true;
								}
							}
							// Mark the item the service is playing
							if (matchesServicePlaying && trackMatchesServicePlaying) {
								// The service's current track is marked streaming or playing while
								// it plays, and paused while paused; in any other state the loop
								// moves on without marking it.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(trackURI, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setState(trackURI, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setState(trackURI, CacheItem.CacheState.PAUSED);
								}
								changedACacheState = true;
							}
						}
					}
				} else {
					int trackCount = activity.playlist.size();
					changedACacheState = false;

					// Without a bound playback service, only permanent and downloaded entries are
					// checked against their files.
					for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String trackURI = audioItem.uri;

							if (activity.audioCacheService.hasCacheItem(trackURI)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackURI);
								// A permanent entry whose file still exists is left as it is;
								// otherwise its flag is cleared.
								if (cacheItem.permanent) {
									if (cacheEnabled && activity.fileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setPermanent(trackURI, false);
								} else {
									// Entries in other states are skipped; a downloaded one
									// becomes permanent or is reset to NONE, as above.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.fileExists(cacheItem.fileName)) {
										activity.audioCacheService.setPermanent(trackURI, true);
									} else {
										activity.audioCacheService.setState(trackURI, CacheItem.CacheState.NONE);
									}
								}
								changedACacheState = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			// Boxed as Boolean, which onPostExecute unboxes.
			return changedACacheState;
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	private boolean hasActiveTrack()
	{
		// True only with a bound service whose playlist is the same playlist as the local one;
		// most playback controls and broadcasts depend on this.
		return (audioService != null) && (playlist != null) &&
			playlist.isSameAs(audioService.getPlaylist());
	}
}
