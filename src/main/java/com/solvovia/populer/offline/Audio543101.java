package com.solvovia.populer.offline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * Audio playlist screen. Its playlist is loaded, or expanded from the resource arrays and saved,
 * through Audio543101_PlaylistManager. A tapped track plays through AudioService, which the
 * music controls follow, and a track's context menu shows its info: dialog 3 while it is looked
 * up, then dialog 2.
 */
public class Audio543101 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Used as the playlist id, and the asset folder of its tracks and playlist files.
     */
    private static final String PLAYLIST_PATH = "Audio543101/playlist_984455_245788_543101";
    /**
     * File name that the playlist manager loads the playlist from and saves it to.
     */
    private static final String PLAYLIST_FILE = "Audio543101_playlist.json";
    /**
     * Prefix of every extra key sent to the playlist manager, e.g. MANAGER_EXTRA + "FILENAME".
     */
    private static final String MANAGER_EXTRA = "com.solvovia.populer.offline.PlaylistManager.extra.";
    /**
     * Broadcast actions are this prefix plus PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or
     * PLAYLIST_EXPANDED; the receiver only hears names built the same way.
     */
    private static final String MANAGER_BROADCAST = Audio543101_PlaylistManager.getActionPrefix() + "broadcast.";

    /**
     * Static and shared across instances. isParentReachable queries it with the "material" key.
     */
    private static AndromoActivity.ParentChecker reachability = new AndromoActivity.ParentChecker();

    private Playlist playlist;
    private PlaylistAdapter adapter;
    private AudioService audioService;
    private boolean serviceBound;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created with the activity on the main thread, so what it posts runs there and may touch the
     * views.
     */
    private final Handler handler = new Handler();

    private View playButton;
    private View pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private View trackInfoView;
    private int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being looked up while dialog 3 shows.
     */
    private AudioItem trackInfoItem;
    private MetadataTask metadataTask;
    /**
     * URL of the live stream whose info failed to download; its info is not asked for again. It
     * is volatile because the field is shared with callbacks from background tasks.
     */
    volatile String lastFailedUrl;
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
        // The checker is static, so the first answer for "material" holds for every instance of
        // this screen in the process.
        return reachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio543101_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The music controls stub is inflated before the controls are looked up, and any saved track
     * info is restored before the playlist is asked for.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets the layout and the toolbar here, so every findViewById below depends
        // on it running first.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio543101_activity_title);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        stub.inflate();
        // This screen offers no shuffle or repeat.
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
        playButton = findViewById(R.id.play);
        pauseButton = findViewById(R.id.pause);
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            findViewById(id).setOnClickListener(this);
        }
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(seekBarChangeHandler);
        trackTitleView = (TextView)findViewById(R.id.track_title);
        currentTimeView = (TextView)findViewById(R.id.time_current);
        totalTimeView = (TextView)findViewById(R.id.time_total);

        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // This activity is both the row click listener and the context menu listener.
        adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio543101);
        recyclerView.setAdapter(adapter);

        // Restored before loadPlaylist below, which reads showingTrackInfo and trackInfoItem.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys must match onSaveInstanceState exactly, "LastBad7Html" included.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // A missing scroll position opens the dialog at the top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }

        // A saved playlist up to 86400000 ms (24 h) old is accepted. While a track-info dialog is
        // being restored, 0 is passed as the maximum age.
        loadPlaylist(showingTrackInfo || trackInfoItem != null ? 0L : 86400000L);
    }

    /**
     * The music controls take the toolbar's colour, and their buttons and texts the colour drawn
     * on it. -1 means no swatch is available, and the controls keep the layout's colours.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int accentColor) {
        // Opaque white as an int is also -1 (0xFFFFFFFF), so such a swatch is skipped the same
        // way.
        if (toolbarSwatchColor == -1) {
            return;
        }
        findViewById(R.id.music_controls).setBackgroundColor(toolbarSwatchColor);
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            ((ImageView)findViewById(id)).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        for (TextView textView : new TextView[] {trackTitleView, currentTimeView, totalTimeView}) {
            textView.setTextColor(accentColor);
        }
    }

    // region Service lifecycle

    @Override
    public void onStart() {
        super.onStart();

        // bindService reports whether the bind was made; onStop unbinds only then.
        serviceBound = bindService(new Intent(this, AudioService.class), audioServiceConnection,
                Context.BIND_AUTO_CREATE);
        // Receivers live from onStart to onStop, so broadcasts sent while stopped are missed; the
        // refresh below catches up.
        localBroadcastManager.registerReceiver(audioServiceReceiver,
                filterOf(AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_ERROR));
        localBroadcastManager.registerReceiver(playlistManagerReceiver,
                filterOf(MANAGER_BROADCAST + "PLAYLIST_LOADED", MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED",
                        MANAGER_BROADCAST + "PLAYLIST_EXPANDED"));

        // Draws the playback UI right away. It is called again from onServiceConnected once the
        // service reference is available.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The once-a-second updater stops while the screen is not visible; onStart restarts it
        // through refreshPlaybackUi.
        handler.removeCallbacks(progressUpdater);
        if (serviceBound) {
            unbindService(audioServiceConnection);
            // Reset so a second onStop does not unbind again.
            serviceBound = false;
        }
        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
    }

    @Override
    public void onDestroy() {
        // Cancels any track-info lookup in progress so its callback does not touch a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Saves the track info, so the dialog that shows it is restored with it, and a lookup in
     * progress is started again by the restored dialog 3.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        bundle.putString("LastBad7Html", lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view only while it is showing.
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
    }

    // endregion

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds only a reference to the service.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            refreshPlaybackUi();
        }

        public void onServiceDisconnected(ComponentName className) {
            // The platform calls this only when the connection is lost, not after unbindService.
            audioService = null;
        }
    };

    private static IntentFilter filterOf(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent with no categories still matches; the category only admits intents that carry
        // it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Applies playback broadcasts to the controls and the list. Broadcasts are ignored unless the
     * service is playing this activity's playlist.
     */
    private final BroadcastReceiver audioServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Also false before the service is bound or the playlist loaded, so early broadcasts
            // are dropped.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if (AudioService.BROADCAST_ERROR.equals(intent.getAction())) {
                // The error text stays in the title until the next refresh rewrites it.
                trackTitleView.setText(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            } else {
                refreshPlaybackUi();
                // Update the current track's highlighting
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Handles results from the playlist manager. LOADED and EXPANDED show the manager's current
     * playlist; AudioService takes it over itself when it plays the same one. NOT_LOADED starts
     * an expansion.
     */
    private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // No saved playlist was loaded, so it is built from the resource arrays.
                expandPlaylist();
            } else {
                // The manager holds one current playlist, read here whichever of LOADED or
                // EXPANDED arrived.
                playlist = Audio543101_PlaylistManager.getCurrentPlaylist();
                adapter.setPlaylist(playlist);
                refreshPlaybackUi();
            }
        }
    };

    /**
     * A maximum age of 0 and 86400000 (24 h) are the values passed from this class.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        startService(managerIntent("LOAD").putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMilliseconds));
    }

    /**
     * Asks the playlist manager to build the playlist from the resource arrays and save it
     * afterwards. The manager expands its current playlist, so an empty playlist with this id is
     * set there first.
     */
    private void expandPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_PATH;
        Audio543101_PlaylistManager.setCurrentPlaylist(builder.build());
        startService(managerIntent("EXPAND")
                .putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio543101_track_files)
                .putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio543101_track_titles)
                .putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio543101_track_descriptions)
                .putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio543101_track_types)
                .putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    /**
     * An intent for the playlist manager's action, on this screen's playlist file.
     */
    private Intent managerIntent(String action) {
        // Explicit intent: the manager's class is named, so the action only selects what it does.
        return new Intent(Audio543101_PlaylistManager.getActionPrefix() + "action." + action, null, this,
                Audio543101_PlaylistManager.class).putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
    }

    private Intent serviceIntent(String action) {
        return new Intent(action, null, this, AudioService.class);
    }

    private boolean isPlayingThisPlaylist() {
        // False until both the service is bound and the playlist loaded.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onPlaylistItemClick(int position) {
        // Negative positions come from rows without a valid adapter position, so they are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Makes the position current, gives this playlist to the service and starts that track from
     * its beginning. Nothing is sent if the service is not bound yet.
     */
    private void playTrack(int position) {
        // The index is set even if the service is not bound yet.
        playlist.setCurrentIndex(position);
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.setResumePlayback(false);
            startService(serviceIntent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, position));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play:
                // Play hands this playlist to the service and plays its current track, which
                // resumes when it was paused.
                if (audioService != null && playlist != null) {
                    audioService.setPlaylist(playlist);
                    startService(serviceIntent(AudioService.ACTION_PLAY)
                            .putExtra(AudioService.EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
                }
                break;
            case R.id.pause:
                // Pause is sent whichever playlist the service is playing.
                startService(serviceIntent(AudioService.ACTION_PAUSE));
                break;
            case R.id.prev:
                // Prev and next are sent to the service only while it plays this playlist.
                // Otherwise only the local current index moves.
                if (isPlayingThisPlaylist()) {
                    startService(serviceIntent(AudioService.ACTION_PREVIOUS));
                } else if (playlist != null) {
                    playlist.previous();
                    adapter.notifyDataSetChanged();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(serviceIntent(AudioService.ACTION_NEXT));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    private SeekBar.OnSeekBarChangeListener seekBarChangeHandler = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, and only on this playlist.
            if (fromUser && isPlayingThisPlaylist()) {
                // Progress is in the service's position units, since the bar's max is its
                // duration; the time text is updated at once rather than at the next tick.
                audioService.seekTo(progress);
                currentTimeView.setText(TimeFormat.format(progress));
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
     * Runs refreshPlaybackUi again once a second while a track plays.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            refreshPlaybackUi();
        }
    };

    /**
     * Shows the service's track, its times and play or pause while the service plays this
     * playlist. Otherwise the seek bar is disabled, the times read 0:00 and the title "no track".
     */
    private void refreshPlaybackUi() {
        // Removed first, so at most one update is pending after each call.
        handler.removeCallbacks(progressUpdater);
        boolean thisPlaylist = isPlayingThisPlaylist();
        // The short-circuits keep audioService from being read while it is null.
        boolean loaded = thisPlaylist && audioService.isTrackLoaded();
        boolean playing = thisPlaylist && audioService.isPlaying();
        String title = thisPlaylist ? audioService.getNowPlayingText() : "";
        // An empty now-playing text falls back to the no-track string.
        trackTitleView.setText(title.length() > 0 ? title : getString(R.string.no_track));
        int position = loaded ? audioService.getCurrentPosition() : 0;
        int duration = loaded ? audioService.getDuration() : 0;
        seekBar.setEnabled(loaded);
        // The max is set before the progress, since a SeekBar clamps the progress to the max it
        // has at that moment.
        seekBar.setMax(duration);
        seekBar.setProgress(position);
        currentTimeView.setText(TimeFormat.format(position));
        totalTimeView.setText(TimeFormat.format(duration));
        playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        if (playing) {
            // Reposts itself through progressUpdater, so updates last only while playing.
            handler.postDelayed(progressUpdater, 1000);
        }
    }

    /**
     * Group 6 is track info; the item id carries the track index.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // A null item adds no entry, so the menu stays empty.
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // onContextItemSelected reads the item id back as the track index; the group is not
            // checked.
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An index with no item leaves trackInfoItem null, and the lookup then ends with an error.
        trackInfoItem = playlist.getItem(item.getItemId());
        // Dialog 3 is the "getting track info" progress dialog. onPrepareDialog starts the lookup
        // for trackInfoItem.
        showDialog(3);
        return true;
    }

    /**
     * Called by the track-info callbacks once a lookup is over: its task and item are cleared, so
     * the item is not saved as still in progress.
     */
    void onTrackInfoReady() {
        metadataTask = null;
        trackInfoItem = null;
    }

    /**
     * Called by the track-info callbacks once the track-info fields are set: dialog 2 opens at the
     * top.
     */
    void applyTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Called by the track-info callbacks before dialog 2 opens. onPrepareDialog fills it from the
     * fields, so nothing else is needed.
     */
    void prepareTrackInfoDialog() {
    }

    /**
     * Called with a live stream's info from its server, or ShoutcastInfo.empty() when there is
     * none. It posts to the main handler, closes the progress dialog, fills the track-info fields
     * and opens dialog 2. Artist, album and year are always blanked.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Cleared before posting, so a state save in between does not record the item as pending.
        onTrackInfoReady();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // removeDialog rather than dismiss, so the dialog is built anew the next time it
                // is shown.
                removeDialog(3); // Getting track info
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // ShoutcastInfo.empty() is compared by identity; it marks "no stream info".
                if (info != ShoutcastInfo.empty()) {
                    String lineSeparator = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        // Two separators leave a blank line, e.g. "Station", an empty line, then
                        // the song title.
                        trackInfoTitle += lineSeparator + lineSeparator + info.getSongTitle();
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
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                applyTrackInfo();

                // Saved in the state bundle; while true, a recreated screen loads the playlist
                // with a maximum age of 0.
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: // Track Info
                // Each creation replaces trackInfoView, the view that onPrepareDialog and
                // onSaveInstanceState read.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Cleared on OK and on cancel alike, so a later save does not read
                                // a closed dialog's scroll.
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
            case 3: // Getting track info...
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog also cancels the lookup, so its callback
                        // does not open dialog 2 later.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                        }
                        // The item is cleared so a save after cancelling does not restart the
                        // lookup.
                        onTrackInfoReady();
                        removeDialog(3);
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Title is always something
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle : getString(R.string.track_has_no_title));
            showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                    trackInfoShoutcast);
            showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                    trackInfoDescription);
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            // The scroll is posted because scrolling before layout has no effect. This restores
            // trackInfoScrollY after rotation.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        } else if (id == 3) {
            // onPrepareDialog runs on every show, also when the dialog is restored, so each show
            // starts a new lookup.
            lookUpTrackInfo();
        }
    }

    /**
     * Shows a section of dialog 2, its heading, divider and text, when the text is non-empty, and
     * hides it as a whole otherwise.
     */
    private void showTrackInfoSection(int headingId, int lineId, int textId, String text) {
        // Null and empty text both hide the section.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView)trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Starts the lookup for trackInfoItem when dialog 3 opens. A live stream's info comes from its
     * server, unless it failed before (lastFailedUrl), an asset's and a local file's from their
     * tags. The callbacks then swap dialog 3 for dialog 2.
     */
    private void lookUpTrackInfo() {
        AudioItem audioItem = trackInfoItem;
        if (audioItem == null) {
            // No pending item, as after a restore that lost it, so the progress dialog is closed
            // with an error.
            handler.post(new TrackErrorRunnable(this));
        } else if (audioItem.type.isLiveStream()) {
            // While lastFailedUrl is null every stream is looked up.
            if (!audioItem.uri.equals(lastFailedUrl)) {
                ShoutcastMetadataTask shoutcastTask =
                        new ShoutcastMetadataTask(new TrackPlaylistCallback(this, audioItem));
                metadataTask = shoutcastTask;
                shoutcastTask.execute(audioItem.uri);
            } else {
                // A stream that failed before shows only its title and description.
                showTrackInfo(audioItem, ShoutcastInfo.empty());
            }
        } else if (audioItem.isAsset()) {
            try {
                // Asset tracks are relative to the playlist folder, the playlist's id.
                AssetFileDescriptor afd = getAssets().openFd(PLAYLIST_PATH + "/" + audioItem.uri);
                AssetMetadataTask assetTask = new AssetMetadataTask(new TrackInfoLoadedCallback(this, audioItem));
                metadataTask = assetTask;
                assetTask.execute(afd);
            } catch (IOException ex) {
                // The asset can't be read, so the dialog shows only the track's title and
                // description.
                handler.post(new ClearTrackInfoRunnable(this, audioItem));
            }
        } else {
            // Any item that is neither a live stream nor an asset is read as a local file by its
            // uri.
            LocalMetadataLoader metadataLoader = new LocalMetadataLoader(new TrackInfoLoadedCallback(this, audioItem));
            metadataTask = metadataLoader;
            metadataLoader.execute(audioItem.uri);
        }
    }
}
