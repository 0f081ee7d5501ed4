/*
 * Shows a track playlist in a RecyclerView, drives playback through a bound AudioService, and
 * keeps the player bar (play and pause buttons, seek bar, times, title, shuffle and repeat
 * indicators) in step with local broadcasts from that service. The playlist is either built
 * straight from resource arrays, or, when Playlist.isExpandable says so, loaded, expanded and
 * saved through Audio543061_PlaylistManager service intents, whose result broadcasts replace the
 * playlist field and push it into the service. Binding and the three local receivers are set up in
 * onStart and torn down in onStop, so nearly every path checks audioService and the views for
 * null. Context-menu entries set a track as ringtone, notification or alarm sound after a
 * write-settings then storage permission chain, share it, drive the cache service, or open a
 * track-info dialog filled by a background metadata task. Shuffle and repeat modes persist in a
 * named preferences file and take priority over the playlist's own modes.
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

public class Audio543061 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Builds "audio_event" by lower-casing "Audio" and appending "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Used as the id of every playlist built here: the resource-built one in onCreate and the
     * empty seed playlist expandPlaylist hands to the manager before expanding.
     */
    private static final String PLAYLIST_PATH = "Audio543061/playlist_984455_245788_543061";
    /**
     * File name sent with every load, save and expand request to the playlist manager, and used
     * for the pending load intent of the download-and-play entry, so all of them read and write
     * one saved playlist.
     */
    private static final String PLAYLIST_FILE = "Audio543061_playlist.json";

    /**
     * -1 means not resolved yet; onCreate fills it once from AppInfo, and the share paths pass it
     * to AppInfo.getShareSourceName for the fallback share text.
     */
    int shareSourceId = -1;
    /**
     * Sound type waiting on permission dialogs or the system settings screen: 1 ringtone, 2
     * notification, 3 alarm, matching both the context-menu group ids and the permission request
     * codes. -1 means nothing is pending; every outcome resets it.
     */
    private int pendingRingtoneType = -1;
    /**
     * Track index that goes with pendingRingtoneType; set and cleared together with it, -1 when
     * nothing is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The activity's playlist. It stays null until onCreate builds it from resources or a manager
     * broadcast delivers one, and onServiceConnected may replace it with the service's own
     * instance when the two are the same list.
     */
    private Playlist playlist;
    /**
     * Created once by showToast and reused, so quick taps on the shuffle or repeat indicators
     * replace the text of one toast instead of queueing new ones.
     */
    private Toast toast = null;

    /**
     * Tints the main controls and the active state of the shuffle and repeat indicators; the
     * initial value holds until applyToolbarColors resolves one from the toolbar theme or an
     * accent colour.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tints the inactive shuffle and repeat indicators; applyToolbarColors derives it from the
     * toolbar background and primaryColor, falling back to primaryColor itself.
     */
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Last swatch colour received in onToolbarSwatchReady, painted as the music-controls
     * background.
     */
    private int toolbarSwatchColor;
    /**
     * Last text passed to setTrackTitle. It is saved in instance state and compared with the
     * no_track string to decide whether a stop may blank the title and whether refreshPlaybackUi
     * may overwrite it.
     */
    private String statusText;

    /**
     * Null until onServiceConnected runs; onStop unbinds but leaves the reference set, and only
     * onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop, so a second onStart before the connection
     * arrives does not bind again.
     */
    private boolean serviceBinding = false;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it when null, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The four menu flags gate both adding an entry in populateContextMenu and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean shareOptionEnabled = true;

    private boolean cacheServiceBound;
    /**
     * Set by cacheServiceConnection; while null, the download, queue and delete entries fall back
     * to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private CacheBinding cacheSession;
    /**
     * Background pass that reconciles cache entries with files and playback; onStop cancels it.
     */
    private CacheStateTask cacheStateTask;

    /**
     * View inflated for the track-info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and reapplied when
     * the description section is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields hold the dialog's content between the metadata callback and
     * onPrepareDialog, and survive recreation through instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata lookup is pending; non-null while the progress dialog waits, saved
     * under "GettingTrackInfo", and cleared by showTrackInfo, a cancel or a failed asset open.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    MetadataTask metadataTask;
    /**
     * The stream URL whose status page failed last, compared with a track URI by
     * isNotLastFailedUrl.
     */
    volatile String lastFailedUrl;

    /**
     * True when Playlist.isExpandable reports that the resource arrays must be expanded; selects
     * the manager-based load, expand and save path in onCreate, onRestart and onStop, and is kept
     * in instance state.
     */
    private boolean playlistExpandable;
    private static boolean initialFlag = true;
    /**
     * One checker shared by all instances; isParentReachable asks it with "material".
     */
    private static AndromoActivity.ParentChecker reachability = new AndromoActivity.ParentChecker();
    /**
     * When true, track 0 starts as soon as the service and playlist are both ready;
     * onServiceConnected or refreshPlaylistView clears it after one use.
     */
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only while the options menu holds the refresh item; startRefreshAnimation and
     * stopRefreshAnimation expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner requested before the options menu existed, so onCreateOptionsMenu
     * can start it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; set for expandable playlists and
     * kept in instance state.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is up; its OK button and cancel clear it, and showTrackInfo
     * sets it.
     */
    boolean showingTrackInfo;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker with the "material" key whether the parent screen can be
        // reached.
        return reachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio543061_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the player buttons and the list, restores saved dialog and playlist flags, reads the
     * auto-play extra, then starts the playlist in one of three ways: build it from resources, ask
     * the manager to load the saved file, or wait for a manager that is already busy. Playback
     * itself starts later, once onServiceConnected has a service and playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here because onStart, which runs after onCreate, registers the receivers
        // through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio543061_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own id, music_controls, which
            // onToolbarSwatchReady looks up.
            stub.setInflatedId(View.NO_ID);
            // A stub that inflates to nothing is hidden instead.
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button gets this activity as its click listener and onClick dispatches on the view
        // id; play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is dereferenced without a check, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the unresolved marker, so AppInfo is consulted only once.
        if (shareSourceId == -1) {
            shareSourceId = AppInfo.getShareSourceId(this);
        }

        // The local flag is also set when a metadata lookup was pending at save time, while the
        // field only mirrors the saved "ShowingTrackInfo"; both are checked below, so either one
        // selects the zero-age load.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Restores the last failed stream URL, which gates the stream-metadata lookup in
            // onPrepareDialog.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Writing the restored text back through setTrackTitle fills the player bar title
            // before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags must be restored before the playlist branch below, which reads
            // needRefreshAction and playlistExpandable.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Index of a track to start once the service and playlist are ready; -1 means none.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // While the manager is idle, decide here whether the playlist needs expanding. A busy
        // manager will broadcast its result to PlaylistManagerReceiver, so nothing is built in
        // that branch.
        if (!Audio543061_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio543061_track_types,
                    R.array.Audio543061_track_files);
            if (playlistExpandable) {
                // Expandable playlist
                needRefreshAction = true;

                // With no dialog being restored, the load allows a saved file up to 86400000 ms
                // old (24 × 60 × 60 × 1000, one day); otherwise 0 is passed as the maximum age.
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    loadPlaylist(86400000L);
                } else {
                    loadPlaylist(0L);
                }

            } else {
                // Non-expandable playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_PATH;
                builder = builder.fromResources(this, R.array.Audio543061_track_files,
                        R.array.Audio543061_track_titles, R.array.Audio543061_track_descriptions,
                        R.array.Audio543061_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                // Creates the adapter; the service is usually not connected yet in onCreate, so
                // auto-play normally waits for onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            // Playlist manager is busy loading or expanding the playlist
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio543061_track_types,
                        R.array.Audio543061_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The menu does not exist yet during onCreate, so startRefreshAnimation only records
            // startProgressWhenReady and onCreateOptionsMenu starts the spinner.
            if (Audio543061_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Records the display rotation at creation.
            initialRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to resolve the colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Resolves primaryColor and secondaryColor and tints the player bar with them. A toolbarColor
     * of -1 derives the primary text colour from the theme's toolbar colour; any other value is
     * used as primary directly. Secondary is derived from the toolbar colour and primary. Primary
     * goes to the play, pause, previous and next icons and the title and time texts; secondary
     * goes to the shuffle and repeat indicators, which updateShuffleIndicator and
     * updateRepeatIndicator later re-tint from these same fields.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int primaryTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // resolveResourceId gives 0 when the attribute is missing, and primaryColor then keeps
            // its previous value.
            if (primaryTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getToolbarColor(this, primaryTheme));
            }
        } else {
            primaryColor = toolbarColor;
        }

        // Secondary starts equal to primary so a missing theme still leaves the indicators
        // coloured.
        secondaryColor = primaryColor;
        int secondaryTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (secondaryTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getToolbarColor(this, secondaryTheme),
                    primaryColor);
        }

        // Tint the player controls and repeat/shuffle buttons
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int accentColor) {
        if (toolbarSwatchColor != -1) {
            this.toolbarSwatchColor = toolbarSwatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarSwatchColor);
            }
        }

        applyToolbarColors(accentColor);
    }

    // region Service lifecycle

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // Create the service
            serviceBinding = true;
            Intent audioIntent = new Intent("com.solvovia.populer.offline.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.solvovia.populer.offline.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // AudioServiceReceiver handles all five service actions, but it ignores them unless
            // the service is playing this activity's playlist.
            IntentFilter filter = new IntentFilter("com.solvovia.populer.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.solvovia.populer.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solvovia.populer.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.solvovia.populer.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.solvovia.populer.offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solvovia.populer.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solvovia.populer.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The manager's load, not-loaded, saved, expanded and error broadcasts all land in
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter(
                    "com.solvovia.populer.offline.Audio543061.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solvovia.populer.offline.Audio543061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solvovia.populer.offline.Audio543061.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solvovia.populer.offline.Audio543061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solvovia.populer.offline.Audio543061.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // onStop leaves audioService set, so on a restart this shows the service's current state
        // before the new connection arrives; on the first start it shows the idle state.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus loadStatus = Audio543061_PlaylistManager.getStatus(this);
            if (loadStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (loadStatus == PlaylistStatus.SAVED) {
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

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio543061_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbinding when bound or still binding. Both flags are cleared, so the next onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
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

        // Dropping these makes setTrackTitle and refreshPlaybackUi look the views up again; a null
        // trackTitleView also lets refreshPlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // The service connection starts the blink again after the next onStart.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Collapses the refresh spinner; startProgressWhenReady is cleared too, so a spinner still
        // running is not restarted by a later menu creation unless the manager is expanding again.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // endregion

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service from the binder's reference; the code that follows checks for null
        // before using it.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null) {
                // A paused service playing this playlist gets the blinking time display back,
                // since onStop stopped the blink.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // Reconciles the two playlists: an empty service receives the activity's list; a
            // service holding the same list is adopted, so activity and service share one object;
            // a service holding a different non-empty list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Set service playlist to activity playlist if none or empty
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else {
                    // Use the service playlist if it is the same as the activity playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        // After this assignment the activity, the service and the adapter all
                        // refer to one Playlist object, so index changes made by either side are
                        // seen by the other.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        // Update adapter
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A pending auto-play index wins over autoPlayFirst; playTrack hands this
                // activity's playlist to the service, replacing whatever it held.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // On connect, points the cache service at the shared audio_cache.dat file and passes this
        // activity's Audio543061_cache.dat to mergeAndDelete; on disconnect, drops the bound flag
        // and cacheSession.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio543061_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    private boolean cacheFileExists(String fileName) {
        // False when there is no cache service or the name is null or empty; otherwise checks for
        // a file at the path the cache service builds for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background pass that reconciles cache entries for every track with the files on disk and
     * with playback. doInBackground returns true when it changed any entry, and onPostExecute then
     * redraws the list. The activity field must be set before execute, because doInBackground
     * dereferences it without a check.
     */
    final class CacheStateTask extends AsyncTask<Void, CacheItem.CacheState, Boolean> {
        Audio543061 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;

            // See if cached files actually still exist
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both preference flags are read once per run, so a change during the run applies
                // only to the next one.
                boolean checkFiles = CachePreferences.isFileCheckEnabled();
                boolean queueLaterTracks = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another list, currentAudioItem is the empty item, so
                    // isCurrentTrack is false for every track.
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = isPlayingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    result = false;
                    // The loop also stops between tracks once the task is cancelled.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String currentTrackUri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameTrack(currentAudioItem);
                            if (activity.audioCacheService.hasCacheItem(currentTrackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(currentTrackUri);
                                // A permanent entry loses its tag unless file checking is on and
                                // the file exists; with file checking off, every permanent entry
                                // is un-tagged.
                                if (cacheItem.permanent) {
                                    // Remove permanent tag if the cached file is gone
                                    if (!(checkFiles && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setPermanent(currentTrackUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (checkFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPermanent(currentTrackUri, true);
                                    } else {
                                        activity.audioCacheService.setState(currentTrackUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                // The state tested below is read from cacheItem as fetched before
                                // the updates above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED entry is re-queued only with auto-download on, and only
                                // for downloadable tracks that are not live streams.
                                if (queueLaterTracks && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrentTrack)) {
                                    // This track is not the current track
                                    activity.audioCacheService.setState(currentTrackUri,
                                            CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // Handle track that is current track
                            if (isPlayingThisPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(currentTrackUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(currentTrackUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(currentTrackUri,
                                            CacheItem.CacheState.PAUSED);
                                }
                                result = true;
                            }
                        }
                    }
                } else {
                    // No media player
                    int trackCount = activity.playlist.size();
                    result = false;
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String currentTrackUri = audioItem.uri;
                            if (activity.audioCacheService.hasCacheItem(currentTrackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(currentTrackUri);
                                if (cacheItem.permanent) {
                                    if (checkFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // Remove permanent tag
                                    activity.audioCacheService.setPermanent(currentTrackUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (checkFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPermanent(currentTrackUri, true);
                                    } else {
                                        activity.audioCacheService.setState(currentTrackUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Redraws the list only when this run finished uncancelled and changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Updates the player bar from AudioService broadcasts, but returns early unless the service is
     * playing this activity's playlist, so broadcasts about another list never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String message;

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.solvovia.populer.offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.solvovia.populer.offline.extra.STATE");
                intent.getIntExtra("com.solvovia.populer.offline.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or is not a PlaybackState
                // constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    case Stopped:
                        // The seek bar may still be null after onStop dropped it, so it is looked
                        // up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A stop blanks a real title but keeps the no_track text: statusText
                        // "Song" becomes "", while statusText equal to no_track stays.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Passing true shows the pause button, since updatePlayPauseButtons also
                        // requires this playlist to be playing, which the early return already
                        // checked.
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // refreshPlaybackUi also sets the seek bar range and schedules
                        // progressUpdater while the service plays.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused the current-time text blinks until a later Stopped,
                        // Preparing or Playing state stops it.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Update button highlighting visible on screen
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solvovia.populer.offline.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar is not looked up, which is the
                // case after onStop until refreshPlaybackUi runs.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.solvovia.populer.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.solvovia.populer.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.solvovia.populer.offline.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; a real title arriving while the service
                // is stopped and a title is already shown is blanked instead, matching what the
                // Stopped state does.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.solvovia.populer.offline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.solvovia.populer.offline.broadcast.ERROR".equals(action)) {
                // An error message replaces the title and, through setTrackTitle, becomes
                // statusText.
                message = intent.getStringExtra("com.solvovia.populer.offline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solvovia.populer.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.solvovia.populer.offline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded list becomes the activity's
     * playlist, takes the current shuffle and repeat modes, is pushed into the service, and is
     * shown; a report that nothing was loaded triggers an expansion; an expanding error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solvovia.populer.offline.Audio543061.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced below, because it compares the
                // service's list with the previous activity list.
                boolean syncService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // Both modes are read before the swap; getRepeatMode and getShuffleMode read
                // preferences first, so modes stored in the loaded file do not override the user's
                // choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio543061_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Make current playlist equal to loaded playlist
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist works with the playlist field itself, which now holds
                    // loadedPlaylist.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saves the loaded list back at once through the manager.
                    savePlaylist();

                    // A service that had no list, or had the previous one, is given the loaded
                    // list again with start position 0.
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // Restores the blinking time display when the service is paused on the newly
                    // loaded list.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.solvovia.populer.offline.Audio543061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When the manager reports that no saved playlist was loaded, the list is built by
                // expanding the resource arrays instead.
                expandPlaylist();
            } else if ("com.solvovia.populer.offline.Audio543061.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as for a loaded list, except that no save is sent here (the expand
                // request asked the manager to save after expanding) and the refresh spinner is
                // stopped.
                boolean syncService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio543061_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.solvovia.populer.offline.Audio543061.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.solvovia.populer.offline.Audio543061.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.solvovia.populer.offline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status name is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a freshly loaded list to the service while keeping the service's current track.
     * Callers pass the playlist field itself, so matches(playlist) compares the service list with
     * loadedPlaylist. If they differ and the service plays another playlist altogether, the method
     * returns and the service keeps its list. Otherwise the current index is carried over: the
     * service's index when it still points at the service's current item, else that item's
     * position in the loaded list by identity, then by URL. Example: the service's index 2 no
     * longer holds its current track, which is found at 5 in the loaded list, so index 5 is set.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.beginComparison is called before each matches check.
                Playlist.beginComparison();
                if (!servicePlaylist.matches(playlist)) {
                    // Only keep the service's current track if it plays the same playlist
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        // Find the service's current track in the loaded playlist
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            trackIndex = loadedPlaylist.indexOf(serviceTrack);
                            if (trackIndex == -1) {
                                // Accept a track with the same URL instead
                                trackIndex = loadedPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The loaded list takes over the service's playback state so the adapter draws the
                // right highlight.
                loadedPlaylist.playbackState = audioService.getState();
            }
            // A service with no playlist also receives the loaded one, and always restarts from
            // position 0.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    private int initialRotation = -1;
    /**
     * -1 means no pending auto-play track; onCreate fills it from the AutoPlayTrack extra.
     */
    private int autoPlayIndex = -1;

    /**
     * Seeds the manager with an empty playlist carrying this screen's id, modes and class name,
     * then sends the resource array ids, the file name and the save-after flag in an EXPAND intent
     * and starts the spinner. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast to
     * PlaylistManagerReceiver. The intent uses the application context.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.solvovia.populer.offline.Audio543061.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio543061_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_PATH;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio543061_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio543061_track_files);
        intent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio543061_track_titles);
        intent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio543061_track_descriptions);
        intent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio543061_track_types);
        intent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener, and
     * otherwise swaps in the current playlist; then restores the scroll position and runs any
     * pending auto-play. Auto-play starts only when the service is stopped, or paused on another
     * playlist; a service playing or paused on this list is left alone. The pending request is
     * consumed either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio543061);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayIndex >= 0) {
                    boolean serviceIsLoaded = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !serviceIsLoaded)) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    boolean serviceIsLoaded = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !serviceIsLoaded)) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }
    }

    @Override
    public final void onPlaylistItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the track in the playlist, then, when the adapter has an item there and the service
     * is known, hands the service this playlist, starts it from position 0 without resuming, and
     * sends the play action with the index. When the service is not bound, the same intent also
     * rebinds it, and onServiceConnected refreshes the player bar; otherwise the bar is refreshed
     * here. Without a service only the selection changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.solvovia.populer.offline.extra.TRACK_INDEX", position);
            startService(audioIntent);

            // A null title view lets refreshPlaybackUi rewrite the title for the new track.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; the list position lives
     * separately in the activity's private getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.solvovia.populer.offline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator, persists it with a
     * synchronous commit, and shows the message when one is given (menu selections pass null,
     * indicator taps pass a text).
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        //noinspection ConstantConditions
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            //noinspection ConstantConditions
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the activity's playlist, shuffling it for SHUFFLE, then on the service's
     * playlist, which is shuffled too unless its order already matches the activity's freshly
     * shuffled one; then updates the indicator, persists the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Avoid reshuffling if the order already matches
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean dontReshuffle = playlist != null && servicePlaylist.hasSameOrder(playlist);
                if (!dontReshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        //noinspection ConstantConditions
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            //noinspection ConstantConditions
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference wins. loadRepeatModePref substitutes OFF for a missing key, so the
     * playlist, service and OFF fallbacks are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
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
     * Same order as getRepeatMode: stored preference first, SEQUENTIAL when the key is missing.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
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

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        //noinspection ConstantConditions
        if (prefs != null) {
            // valueOf throws if the stored name is not a RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        //noinspection ConstantConditions
        if (prefs != null) {
            // valueOf throws if the stored name is not a ShuffleMode constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the index saved by saveListPosition; 0, the top, when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs;
        int listIndex;

        // Restore position of list
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
               layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        //noinspection ConstantConditions
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION (-1), for example in an empty
            // list, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // Save position of list
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            //noinspection ConstantConditions
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                //noinspection ConstantConditions
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // The playback state and current index are written beside the scroll position;
                    // the index may be -1 when no track is selected.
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
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleChoiceId;
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        shuffleChoiceId = R.id.shuffle_mode_off;
                        break;
                    default:
                        shuffleChoiceId = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem shuffleChoiceItem = shuffleMenu.findItem(shuffleChoiceId);
                if (shuffleChoiceItem != null) {
                    shuffleChoiceItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatChoiceId;
                switch (repeatMode) {
                    case OFF:
                        repeatChoiceId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatChoiceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatChoiceId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatChoiceId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatChoiceItem = repeatMenu.findItem(repeatChoiceId);
                if (repeatChoiceItem != null) {
                    repeatChoiceItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is replaced by the expansion.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;
            case R.id.share: {
                String trackTitle;
                String shareText = "";
                // Example: now-playing text "Song" and an item whose shouldShareUrl is true with
                // URI u give listening_to("Song") followed by a space and u; a no_track text
                // contributes nothing, leaving just the URL.
                if (audioService != null && audioService.isTrackLoaded()) {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.shouldShareUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += trackItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            shareText = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                }
                // When nothing could be built, the text names the share source from AppInfo
                // instead.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getShareSourceName(this, shareSourceId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private boolean isPlayingThisPlaylist() {
        // True only when a service is known, a playlist exists, and the service's playlist is the
        // same list by isSameAs.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int itemId) {
        if (playlist == null || !playlist.isValidIndex(itemId)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(itemId);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, itemId, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled) {
            if (hasTelephony()) {
                menu.add(1, itemId, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationMenuEnabled) {
            menu.add(2, itemId, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, itemId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, itemId, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        boolean handled = true;
        switch (item.getGroupId()) {
            case 1:
                if (!ringtoneMenuEnabled) {
                    break;
                }
                // With write-settings already allowed the chain skips to the storage step;
                // otherwise the settings screen comes first and onActivityResult resumes the
                // chain.
                if (canWriteSettings()) {
                    requestStoragePermission(1, trackIndex);
                } else {
                    requestWriteSettingsPermission(1, trackIndex);
                }
                break;
            case 2:
                if (!notificationMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermission(2, trackIndex);
                } else {
                    requestWriteSettingsPermission(2, trackIndex);
                }
                break;
            case 3:
                if (!alarmMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermission(3, trackIndex);
                } else {
                    requestWriteSettingsPermission(3, trackIndex);
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // An empty text from buildNowPlayingText, for an item with neither
                            // title nor URI, falls back to the share source name.
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getShareSourceName(this, shareSourceId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            case 6: {
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // Setting trackInfoItem before showDialog(3) is what makes onPrepareDialog
                    // start the lookup for this track.
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
                break;
            }
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.next, so
                        // PendingIntents built with otherwise equal intents are not merged into
                        // one.
                        int requestCode = IdGenerator.next();
                        String title = trackItem.title;
                        // The play intent names this playlist's id and the manager's action
                        // prefix, and carries a pending intent to load the saved playlist file;
                        // the cache fires the wrapped play intent when the download finishes.
                        Intent playIntent = new Intent("com.solvovia.populer.offline.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.solvovia.populer.offline.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.solvovia.populer.offline.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.solvovia.populer.offline.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.solvovia.populer.offline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio543061_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.solvovia.populer.offline.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio543061_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        playIntent.putExtra("com.solvovia.populer.offline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound the download is asked for directly;
                            // otherwise a DOWNLOAD intent with autoplay set carries the same
                            // pending play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.solvovia.populer.offline.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.solvovia.populer.offline.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.solvovia.populer.offline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.solvovia.populer.offline.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // Queue Download
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    // Only downloadable tracks that are not live streams can be queued, through
                    // the bound cache service or a DOWNLOAD intent with autoplay off.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(trackItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.solvovia.populer.offline.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.solvovia.populer.offline.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.solvovia.populer.offline.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13: // Stop Download
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case 14:
            case 15: // Play
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause
                // Pause and stop act only when the entry is the current track of the playlist the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            case 18: // Rewind to start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // The playing track is sought to 0 and its stored cache position reset;
                    // another track only has its stored position reset, which needs the cache
                    // service. The list is redrawn only if something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete cached file
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        // Deletes through the bound cache service, or sends a DELETE intent when
                        // it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(trackItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.solvovia.populer.offline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.solvovia.populer.offline.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                handled = false;
        }
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Records the pending type and track, then starts the ringtone at once when storage writing is
     * already granted. Otherwise it requests the permission with the sound type (1 to 3) as
     * request code, so onRequestPermissionsResult can map the answer back, first showing an
     * explanation dialog when the platform says one is due.
     */
    private void requestStoragePermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionStatus = ContextCompat.checkSelfPermission(this, permission);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            if (shouldExplain) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogHandler = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingRingtoneType when OK is
                                // pressed; it still holds the type recorded above.
                                ActivityCompat.requestPermissions(
                                        Audio543061.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType
                                );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing the explanation clears the pending
                                // request.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, dialogHandler, cancelHandler);
            } else {
                // Show request permission dialog
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Permission already granted
            switch (ringtoneType) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Pending state is cleared once the ringtone request has been sent.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and switches on which button was pressed; the cancel
     * listener covers back presses and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default: {
                // Other permission
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the pending type and track and explains why modifying system settings is needed; OK
     * opens the system write-settings screen for this package with request code 50, and
     * onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogHandler = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the system screen where the user can allow modifying settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.solvovia.populer.offline"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, dialogHandler, cancelHandler);
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no separate write-settings grant, so this is always true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M // Marshmallow or later
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Fills the track-info text from the lookup result and shows the dialog on the handler's
     * thread. The pending task and item are cleared first, so the progress dialog's cancel no
     * longer acts and a saved state no longer restarts the lookup. Example: item title "Station"
     * with song title "Song" gives "Station", a blank line, then "Song". Artist, album and year
     * are always blank on this path, so those sections stay hidden.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds a fresh one.
                    removeDialog(3); // Getting track info
                    // The != test compares references, so only the very object returned by
                    // ShoutcastInfo.empty() counts as no info.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 is shown as offline, and any other value as online.
                        trackInfoShoutcast = getString(info.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new result opens at the top of the dialog.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNotLastFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from lastFailedUrl.
     */
    private boolean isNotLastFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        switch (id) {
            case 2: // Track Info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                d =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                break;
            case 3: // Getting track info...
                d = new ProgressDialog(this);
                ((ProgressDialog)d).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)d).setIndeterminate(true);
                ((ProgressDialog)d).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }

                });
                break;
            default:
                d = super.onCreateDialog(id);
        }
        return d;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // Track Info
                if (showingTrackInfo && trackInfoView != null) {

                    // Title is always something
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null
                                && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist
                    View separatorTitleAndArtist = trackInfoView.findViewById(R.id.artist_heading);
                    View horizontalLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (separatorTitleAndArtist != null) {
                            separatorTitleAndArtist.setVisibility(View.VISIBLE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (separatorTitleAndArtist != null) {
                            separatorTitleAndArtist.setVisibility(View.GONE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    View separatorArtistAndAlbum = trackInfoView.findViewById(R.id.album_heading);
                    horizontalLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (separatorArtistAndAlbum != null) {
                            separatorArtistAndAlbum.setVisibility(View.VISIBLE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (separatorArtistAndAlbum != null) {
                            separatorArtistAndAlbum.setVisibility(View.GONE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    View separatorAlbumAndYear = trackInfoView.findViewById(R.id.year_heading);
                    horizontalLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (separatorAlbumAndYear != null) {
                            separatorAlbumAndYear.setVisibility(View.VISIBLE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (separatorAlbumAndYear != null) {
                            separatorAlbumAndYear.setVisibility(View.GONE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    View separatorYearAndShoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
                    horizontalLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (separatorYearAndShoutcast != null) {
                            separatorYearAndShoutcast.setVisibility(View.VISIBLE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (separatorYearAndShoutcast != null) {
                            separatorYearAndShoutcast.setVisibility(View.GONE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    View separatorShoutcastAndDescription = trackInfoView.findViewById(R.id.description_heading);
                    horizontalLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (separatorShoutcastAndDescription != null) {
                            separatorShoutcastAndDescription.setVisibility(View.VISIBLE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the dialog has laid
                            // out; it only runs when a description is shown.
                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView scroller = scrollView;
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (separatorShoutcastAndDescription != null) {
                            separatorShoutcastAndDescription.setVisibility(View.GONE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: // Getting track info...
                if (trackInfoItem != null) {
                    final AudioItem audioItem = trackInfoItem;
                    // Live streams query stream metadata only while isNotLastFailedUrl holds.
                    // Otherwise the dialog opens with empty stream info.
                    if (audioItem.type.isLiveStream()) {
                        if (isNotLastFailedUrl(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            MetadataLoaderMetadataTaskCallback metadataCallback = new MetadataLoaderMetadataTaskCallback() {
                                @Override
                                public void onPostExecute(ShoutcastInfo info) {
                                    showTrackInfo(audioItem, info);
                                }
                            };
                            ShoutcastMetadataTask metadataTask = new ShoutcastMetadataTask(metadataCallback);
                            this.metadataTask = metadataTask;
                            metadataTask.execute(new String[] {audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        MetadataLoaderMetadataTaskCallback metadataCallback = new MetadataLoaderMetadataTaskCallback() {
                            @Override
                            public void onPostExecute(ShoutcastInfo info) {
                                showTrackInfo(audioItem, info);
                            }

                        };
                        // Assets are opened through the asset manager, with the playlist folder as
                        // prefix when set: folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
                            metadataTask = assetTask;
                            try {
                                String url = audioItem.uri;
                                // A lookup restored before the playlist is back has no folder.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(url);
                                assetTask.execute(new AssetFileDescriptor[] {afd});
                            } catch (IOException ex) {
                                // A failed open clears the pending lookup, removes the progress
                                // dialog and shows an error naming the track.
                                ex.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3); // Getting track info
                                            Toast.makeText(Audio543061.this,
                                                    getString(R.string.error_getting_track_info, audioItem.title),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Tracks that are neither live streams nor assets are read by
                            // LocalMetadataLoader from their URI.
                            LocalMetadataLoader metadataLoader = new LocalMetadataLoader(metadataCallback);
                            metadataTask = metadataLoader;
                            metadataLoader.execute(new String[] {audioItem.uri});
                        }
                    }
                } else {
                    // With no pending item the progress dialog is removed and an error toast
                    // shown; both steps are posted so they run after the current show call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3); // Getting track info
                                Toast.makeText(Audio543061.this, getString(R.string.error_no_track_info),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // A device with no TelephonyManager counts as having telephony; only PHONE_TYPE_NONE
        // reports none.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist and a valid item exist,
     * that the item is not a live stream, and that a ringtone is set only on a telephony device;
     * then sends the item, the playlist folder and the RingtoneManager type to SetRingtoneService.
     * Each failed check shows its own toast.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.solvovia.populer.offline.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.solvovia.populer.offline.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            serviceIntent.putExtra("com.solvovia.populer.offline.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to labels for the error toasts and throws for any other
     * value; callers pass only those three.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        String soundTypeLabel = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return soundTypeLabel;
    }

    private static boolean isExternalStorageMounted() {
        // True only when the external storage state is MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (album, artist, year)" using only the non-empty parts, plus the URL when the
     * item asks for it. For example, title "Song" with artist "A" and year "2000" but no album
     * gives "Song (A, 2000)". A missing title falls back to the URI. A non-empty result is wrapped
     * in the listening_to string; an empty one is returned as it is.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // All three parts present give "Song (B, A, 2000)" for album "B", artist "A", year
                // "2000"; album comes first, then artist, then year, each only when non-empty.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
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
                // The URI goes after a space when the item asks for its URL to be shared.
                if (item.shouldShareUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                // Without a title the URI alone is used; with neither, the empty string is
                // returned unwrapped so callers can test its length.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    // region UI

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * Each run flips the current-time text between visible and invisible; blinkOn starts false, so
     * the first run hides it. It starts on Paused broadcasts and reconnects, and stops through
     * stopTimeBlink and onStop.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private boolean blinkOn = false;

    /**
     * Created with the activity, so its posts run on the main thread; showTrackInfo and the lookup
     * error paths post their UI work here.
     */
    private final Handler handler = new Handler();

    /**
     * Copies the service position to the seek bar and time text, then reposts itself every 1000 ms
     * through the seek bar while the service plays; a position of -1 shows "0:00". It stops
     * rescheduling once playback stops or the seek bar is dropped.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * With the refresh item present the spinner starts now; otherwise the request is remembered in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and always clears the remembered request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Player-bar buttons. Play hands this playlist to the service and plays its current index (0
     * without a playlist). Previous and next go to the service when it plays this playlist;
     * otherwise they only move the local selection and redraw. The indicators toggle shuffle and
     * cycle repeat OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra(
                                "com.solvovia.populer.offline.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0
                        );
                        playIntent.putExtra("com.solvovia.populer.offline.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Only user drags act: they seek the service when it plays this playlist, and the time text
     * follows the thumb either way.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeHandler = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormat.format(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Redraws the player bar from the service. The seek bar is looked up anew each time because
     * onStop drops it. With this playlist playing and a track loaded it sets range, position and
     * times, and starts progressUpdater while playing; with this playlist not playing it resets
     * everything to the idle no_track state and redraws the list.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when none is shown yet or it reads no_track, so
                    // an error message or blanked title survives a refresh.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows "0:00".
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(seekBarChangeHandler);
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load PLAYLIST_FILE, accepting a saved copy up to the given age; the
     * result comes back as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadPlaylistIntent = new Intent("com.solvovia.populer.offline.Audio543061.PlaylistManager.action.LOAD",
                null, this, Audio543061_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        loadPlaylistIntent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(loadPlaylistIntent);
    }

    /**
     * The manager saves the list handed to setCurrentPlaylist, so that call must precede the SAVE
     * intent.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.solvovia.populer.offline.Audio543061.PlaylistManager.action.SAVE",
                null, this, Audio543061_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.solvovia.populer.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio543061_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and the service plays
     * this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon with the secondary tint; SHUFFLE only recolours it with
     * the primary tint and keeps the icon already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                default: // SEQUENTIAL
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ALL_TRACKS and OFF both use the repeat icon, primary and secondary tint respectively;
     * ONE_TRACK switches to the repeat-one icon with the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default: // OFF
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // UI effects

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
     * Time and title setters look their views up on first use and do nothing while the view is
     * missing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText records the message even when the title view is missing, so instance state and
     * later comparisons see it.
     */
    private void setTrackTitle(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Stops the blink and makes the time visible again, since the blink may have left it hidden;
     * it does nothing until the time view has been looked up.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // endregion
}
