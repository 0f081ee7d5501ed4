/*
 * Shows a list of audio tracks with play, pause, skip, seek, shuffle and repeat controls, and
 * keeps that list in step with a playback service bound in onStart and with a cache service
 * reached through its connection callback or, when none is connected, through start intents. A
 * fixed playlist is built at once from resource arrays, while an expandable one is requested from
 * the playlist manager service, whose local broadcasts replace the playlist, sync it into the
 * playback service and redraw the list. Playback broadcasts drive the title, seek bar, time labels
 * and play or pause buttons only while the service holds this screen's playlist, and all three
 * receivers exist only between onStart and onStop. Context menu commands set ringtones after a
 * settings-then-storage permission chain, share, download or control single tracks. Track info is
 * fetched by background tasks behind a progress dialog and then shown in a dialog whose text
 * survives recreation through the saved instance state.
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
 * Serves as the click listener of the control buttons and as both listeners of PlaylistAdapter, so
 * the adapter's row taps come back to onPlaylistItemClick and its long presses to
 * populateContextMenu.
 */
public class Audio543065 extends AndromoActivity implements
  View.OnClickListener,
  PlaylistAdapter.OnItemClickListener,
  PlaylistAdapter.OnItemContextMenuListener
{
  /**
   * Get the parent activity class names.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  private static boolean retainFlag = true;
  /**
   * Static, so one checker is shared by every instance of this activity; isParentReachable passes
   * it this activity and the key "material" and returns its answer unchanged.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  
  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }
  
  /**
   * Store the activity's RecyclerView.
   */
  protected RecyclerView recycler;
  
  /**
   * Store the RecyclerView layout manager.
   */
  protected LinearLayoutManager layoutManager;
  
  /**
   * Store the "refresh" item in the options menu.
   */
  private MenuItem refreshItem;
  
  /**
   * Store a flag that tells whether the refresh progress must be shown as 
   * soon as the refresh action is available.
   */
  private boolean startProgressWhenReady;
  
  /**
   * Store a flag that tells whether the refresh action must be displayed in the 
   * list options menu.
   */
  private boolean needRefreshAction;
  
  /**
   * Store a flag that indicates whether the track info dialog is showing.
   */
  boolean showingTrackInfo;
  
  /**
   * Store a flag that indicates whether the playlist is expandable.
   */
  private boolean playlistExpandable;
  
  /**
   * Store the current playlist.
   */
  private Playlist playlist;
  
  /**
   * Cleared together with cacheBound when the cache service disconnects.
   */
  private CacheBinding cacheBinding;
  
  /**
   * Store the requested track index to auto-play when starting the activity. 
   * This field will be set to -1 when not used.
   */
  private int autoPlayTrack = -1;
  
  /**
   * Store a flag that is set when the first item in the playlist should be 
   * played after the playlist is populated.
   */
  private boolean playFirstPending;
  
  /**
   * Vertical scroll offset of the track info text. It is read from the live dialog in
   * onSaveInstanceState, restored in onCreate with 0 as default, applied by onPrepareDialog after
   * the text is laid out, and reset to 0 whenever new info is shown.
   */
  int trackInfoScrollY;
  /**
   * The track info strings are filled by setTrackInfo and saved and restored with the instance
   * state, so the info dialog can be rebuilt after recreation without fetching metadata again; a
   * null or empty field hides its heading, separator and text views.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose metadata is being fetched behind the progress dialog. It is set before
   * showDialog(3), parceled on save so onCreate treats track info as pending, and cleared when the
   * info is ready, the fetch fails or is cancelled, or the activity is destroyed.
   */
  AudioItem pendingItem;
  /**
   * Running metadata fetch, kept so that cancelling the progress dialog or destroying the activity
   * can cancel it.
   */
  MetadataTask metadataTask;
  /**
   * Stream address checked by isNotLastFailedUrl: a live stream with this address skips the
   * network fetch and shows empty stream info. It is saved under "LastBad7Html"; volatile makes a
   * write from another thread visible to the main thread.
   */
  volatile String lastFailedUrl;
  /**
   * Content view of the track info dialog, inflated in onCreateDialog and searched again in
   * onPrepareDialog and onSaveInstanceState.
   */
  private View trackInfoView;
  
  /**
   * Store references to media player related UI Views so they can be used by
   * the code that handles broadcast receiver intents.
   */
  private SeekBar seekBar;
  /**
   * These views are looked up lazily by setCurrentTime, setTotalTime, setTrackTitle and
   * updatePlayPauseButtons; a null field just means the next call finds the view again.
   */
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  
  /**
   * Store the bound audio service.
   */
  private AudioService audioService;
  
  /**
   * Store a flag that indicates whether the audio service is bound.
   */
  private boolean serviceBound = false;
  
  /**
   * Store a flag that is set as soon as binding to the audio service starts.
   */
  private boolean serviceBinding = false;
  
  /**
   * Store the bound cache service.
   */
  private AudioCacheService cacheService;
  
  /**
   * Set when the cache service connects and cleared when it disconnects.
   */
  private boolean cacheBound;
  
  /**
   * Each receiver is created and registered in onStart only while its field is null, and
   * unregistered and nulled in onStop, so a non-null field means the receiver is registered.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  
  /**
   * Local broadcast manager through which the services' broadcasts reach the three receivers.
   */
  private LocalBroadcastManager broadcastManager;
  
  /**
   * Last text passed to setTrackTitle. It is saved with the instance state, and compared with the
   * no-track string to decide whether the service's now playing text may replace it or a stop
   * should blank it.
   */
  private String statusText;
  
  /**
   * Store the running cache sync task so it can be cancelled in onStop().
   */
  private CacheSyncTask cacheSyncTask;
  
  /**
   * Store a flag that is set in onRetainCustomNonConfigurationInstance() and 
   * cleared in onPause().
   */
  private boolean inConfigChange;
  
  /**
   * Store the ringtone type request and the track index while a permission 
   * request is pending. Both fields are -1 when not in use.
   */
  private int pendingPermissionCode = -1;
  /**
   * Type codes are 1 for ringtone, 2 for notification sound and 3 for alarm sound; the same
   * numbers serve as switch cases and as the permission request codes.
   */
  private int pendingTrackIndex = -1;
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio543065_activity_title);
  }

  private PlayerType playerType = PlayerType.STREAM;
  
  /**
   * One toast reused by showToast, which sets new text on it and shows it again instead of making
   * a new toast per message.
   */
  private Toast toast = null;
  
  /**
   * -1 means the share source has not been looked up yet; onCreate fills it once per instance.
   */
  int shareSourceId = -1;
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Store the active icon color.
   */
  private int activeColor = -536870913;
  
  /**
   * Store the inactive icon color.
   */
  private int inactiveColor = -536870913;
  
  /**
   * Store the swatch color used as the background of the music controls.
   */
  private int swatchColor;
  
  /**
   * Store flags that tell whether to display the "set ringtone", 
   * "set notification sound", "set alarm sound" and "share track" context 
   * menu items.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  
  /**
   * Store a flag that tells whether to show the share action in the options menu.
   */
  private boolean shareActionEnabled = true;
  
  /**
   * Store the blink state of the current time view.
   */
  private boolean blinkOn = false;
  
  /**
   * Created while the activity is constructed on the main thread, so runnables posted to it run
   * there; showTrackInfo and onPrepareDialog use it to move dialog work out of the metadata
   * callbacks.
   */
  private final Handler handler = new Handler();
  
  private int initialRotation = -1;
  
  // Context menu groups.
  private static final int MENU_CHANGE_RINGTONE = 1;
  /**
   * Group ids of context menu entries. populateContextMenu adds only the info, ringtone,
   * notification, alarm and share groups, while onContextItemSelected also handles the download,
   * playback and delete groups.
   */
  private static final int MENU_CHANGE_NOTIFICATION = 2;
  private static final int MENU_CHANGE_ALARM = 3;
  private static final int MENU_SHARE_TRACK = 4;
  private static final int MENU_TRACK_INFO = 6;
  private static final int MENU_DOWNLOAD_AND_PLAY = 11;
  private static final int MENU_DOWNLOAD = 12;
  private static final int MENU_CANCEL_DOWNLOAD = 13;
  private static final int MENU_TRACK_PLAY = 14;
  private static final int MENU_TRACK_START = 15;
  private static final int MENU_TRACK_PAUSE = 16;
  private static final int MENU_TRACK_STOP = 17;
  private static final int MENU_TRACK_RESTART = 18;
  private static final int MENU_DELETE_OFFLINE = 19;
  
  /**
   * The progress dialog for fetching info is created under id 3, so this id has to stay different
   * from 3 for onCreateDialog and onPrepareDialog to tell the two apart.
   */
  private static final int TRACK_INFO_DIALOG_ID = 2;
  
  /**
   * Create the audio service connection callback.
   */
  private ServiceConnection playerConnection = 
    new ServiceConnection()
  {
    // Runs on the main thread once bindService in onStart or playTrack connects; it adopts or
    // hands over the playlist and then starts any pending auto-play.
    @Override
    public final void onServiceConnected
    (
      ComponentName className,
      IBinder service
    )
    {
      // Reads the service instance out of the binder; every later use of audioService checks it
      // for null.
      audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
      // serviceBinding stays true here; only onStop clears it together with serviceBound, which
      // keeps onStart from binding again.
      serviceBound = true;
      
      // Runs before the playlist sync below, so the controls first reflect the service's state
      // against the activity's own playlist.
      refreshPlaybackUi();
      
      /*
       * Blink the current time if the current playlist is paused.
       */
      if (
        audioService != null && 
        isCurrentPlaylistPlaying() == true && 
        audioService.getState() == AudioService.PlaybackState.Paused
      )
      {
        startBlinking();
      }
      
      // Nothing is synced before a playlist exists; an expandable playlist may still be loading,
      // and PlaylistManagerReceiver syncs it with the service when it arrives.
      if (playlist != null && audioService != null)
      {
        final Playlist servicePlaylist = audioService.getPlaylist();
        
        /*
         * Adopt the service's playlist if it is the same as ours, otherwise 
         * give our playlist to the service when it has none.
         */
        if 
        (
          servicePlaylist != null &&
          servicePlaylist.size() != 0
        )
        {
          if (playlist.isSameAs(servicePlaylist))
          {
            // Taking over the service's object means the current index and playback state shown in
            // the list are the service's own.
            playlist = servicePlaylist;

            // Clears the start position and the resume flag, as playTrack also does before each
            // play request.
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            final PlaylistAdapter adapter = 
              (PlaylistAdapter)recycler.getAdapter();

            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResumePlayback(false);
        }
        
        // A track index from the launching intent wins over a pending first-track play. Both
        // requests are consumed here, so refreshPlaylistAdapter does not start them a second time.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          
          autoPlayTrack = -1;
          playFirstPending = false;
        }
        else if (playFirstPending == true)
        {
          playTrack(0);
          
          playFirstPending = false;
        }
      }
      
      /*
       * Update the shuffle and repeat buttons.
       */
      updateModeButtons();
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName componentName)
    {
      // Only serviceBound is cleared; audioService keeps its last value until onDestroy.
      serviceBound = false;
    }
  };
  
  /**
   * Create the cache service connection callback.
   */
  private ServiceConnection cacheConnection = 
    new ServiceConnection()
  {
    @Override
    public final void onServiceConnected
    (
      ComponentName className, 
      IBinder service
    )
    {
      cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
      cacheBound = true;
      
      // The shared cache file is set as current before this screen's own cache file name is passed
      // to mergeAndDelete.
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio543065_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName componentName)
    {
      cacheBound = false;
      cacheBinding = null;
    }
  };
  
  /**
   * The blinker toggles the visibility of the current time view.
   */
  private Blinker blinker = new Blinker
  (
    new Runnable()
    {
      // Each run applies blinkOn and then flips it, so successive runs alternate visible and
      // invisible; blinkOn starts false, so the first run hides the time. Nothing happens before
      // currentTimeView has been looked up.
      @Override
      public final void run()
      {
        if (currentTimeView != null)
        {
          if (blinkOn == true)
          {
            currentTimeView.setVisibility(View.VISIBLE);
          }
          else
          {
            currentTimeView.setVisibility(View.INVISIBLE);
          }
          
          blinkOn = !blinkOn;
        }
      }
    }
  );
  
  /**
   * Runnable to update audio progress.
   */
  private Runnable progressUpdater = new Runnable()
  {
    // Reposts itself every second while the service reports playing, so the loop ends by itself at
    // pause or stop, and also once onStop has nulled seekBar.
    @Override
    public final void run() 
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          final int currentPosition = audioService.getCurrentPosition();

          // A position of -1 means there is none yet; the bar is then given -1 and the label shows
          // 0:00.
          if (currentPosition != -1)
          {
            seekBar.setProgress(currentPosition);
            setCurrentTime(TimeFormat.format(currentPosition));
          }
          else
          {
            seekBar.setProgress(currentPosition);
            setCurrentTime("0:00");
          }
          
          if (audioService.isPlaying() == true)
          {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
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

  /**
   * Yields "audio_event".
   */
  private static String getEventPrefix()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  @Override
  protected void onToolbarSwatchReady(final int swatchBackgroundColor, final int foregroundColor)
  {
    // -1 means there is no swatch color: the controls keep their background, but the foreground
    // colors are still applied below.
    if (swatchBackgroundColor != -1)
    {
      swatchColor = swatchBackgroundColor;
      
      final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      
      if (controls != null)
      {
        controls.setBackgroundColor(swatchColor);
      }
    }
    
    applyColorTheme(foregroundColor);
  }
  
  /**
   * Derives the active color from the argument or the toolbar theme and a secondary inactive color
   * from the same theme, then tints play, pause, previous, next, title and both time labels with
   * the active color and the shuffle and repeat indicators with the inactive one.
   */
  private void applyColorTheme(final int foregroundColor)
  {
    /*
     * A value of -1 means the active color comes from the toolbar theme.
     */
    if (foregroundColor == -1)
    {
      // When the theme attribute resolves to 0, activeColor keeps its previous value.
      final int defaultToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      
      if (defaultToolbarTheme != 0)
      {
        activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getToolbarColor(this, defaultToolbarTheme));
      }
    }
    else
    {
      activeColor = foregroundColor;
    }
    
    // inactiveColor falls back to activeColor when the toolbar theme cannot be resolved.
    inactiveColor = activeColor;
    
    final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
    {
      inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getToolbarColor(this, toolbarTheme), activeColor);
    }
    
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null)
    {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null)
    {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null)
    {
      textView.setTextColor(activeColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null)
    {
      textView.setTextColor(activeColor);
    }
    
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null)
    {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null)
    {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    // These are the idle tints; updateShuffleButton and updateRepeatButton recolor the indicators
    // when a mode is switched on.
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null)
    {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null)
    {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null)
    {
      textView.setTextColor(activeColor);
    }
  }
  
  /**
   * Builds the controls and list, restores the saved track info and refresh flags, reads the
   * auto-play request, and picks the playlist source: a fixed playlist shown at once, or a load or
   * expansion through the playlist manager. Service binding waits for onStart.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    /*
     * Get the broadcast manager for local intents from the services.
     */
    broadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Audio543065_activity_title);
    
    // The controls live in a ViewStub, so the play, pause and mode buttons below can only be found
    // after this inflation.
    final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // An inflated id of NO_ID keeps the ids from the inflated layout instead of replacing the
      // root's id with a new one.
      stub.setInflatedId(View.NO_ID);
  
      if (stub.inflate() == null)
      {
        stub.setVisibility(View.GONE);
      }
    }
    
    // Play and pause are kept in fields because updatePlayPauseButtons switches their visibility
    // often; the other buttons only need the click listener.
    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    
    ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
    if (imageButton != null)
    {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton)findViewById(R.id.next);
    if (imageButton != null)
    {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null)
    {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (imageButton != null)
    {
      imageButton.setOnClickListener(this);
    }
    
    // recycler is used without null checks from here on, so the layout must contain this view.
    recycler = (RecyclerView)findViewById(R.id.recycler);
    // Adapter changes do not change the list's own size, which lets RecyclerView skip relayout of
    // the list view itself.
    recycler.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);
    
    // shareSourceId is looked up once and kept. It is used later to resolve the app name for share
    // text.
    if (shareSourceId == -1)
    {
      shareSourceId = AppInfo.getShareSourceId(this);
    }
    
    // True when the info dialog was showing or a metadata fetch was running before recreation; it
    // only decides the load age passed to loadPlaylist.
    boolean trackInfoPending;
    
    // Reads back the keys written by onSaveInstanceState; the key strings must match there
    // exactly.
    if (savedInstanceState != null)
    {
      trackInfoPending = 
        savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      
      lastFailedUrl = 
        savedInstanceState.getString("LastBad7Html");
      
      pendingItem = 
        savedInstanceState.getParcelable("GettingTrackInfo");
      
      // A parceled pending item means the progress dialog was up, so it counts as pending track
      // info too.
      if (pendingItem != null)
      {
        trackInfoPending = true;
      }
      
      trackInfoTitle = 
        savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = 
        savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = 
        savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = 
        savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = 
        savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = 
        savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = 
        savedInstanceState.getInt("TrackInfoScrollY", 0);
      
      statusText = 
        savedInstanceState.getString("StatusText");
      
      // The saved title text is shown again at once, before any service connects.
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    
    Intent intent = getIntent();
    if (intent != null)
    {
      // "AutoPlayTrack" carries the row to start; -1 means none. It is consumed by
      // onServiceConnected or refreshPlaylistAdapter, whichever sees both a playlist and the
      // service first.
      autoPlayTrack = 
        intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    
    playFirstPending = false;
    
    // The playlist source is decided here only when the playlist manager is not already loading or
    // expanding; otherwise this activity waits for the manager's broadcast.
    if (Audio543065_PlaylistManager.isLoadingOrExpanding(this) == false)
    {
      playlistExpandable = Playlist.isExpandable
      (
        this, 
        R.array.Audio543065_track_types, 
        R.array.Audio543065_track_files
      );

      // An expandable playlist is fetched through the playlist manager and shown when
      // PLAYLIST_LOADED arrives; PLAYLIST_NOT_LOADED starts an expansion instead.
      if (playlistExpandable == true)
      {
        needRefreshAction = true;
        
        /*
         * Load immediately when returning with track info, otherwise accept 
         * a saved playlist up to one day old.
         */
        loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      }
      else
      {
        // A fixed playlist is built synchronously from the four resource arrays, carries the
        // stored shuffle and repeat modes, and is shown at once.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id literal is set in expandPlaylist, so the fixed and the expanded playlist of
        // this screen carry one id.
        builder.id = "Audio543065/playlist_984455_245788_543065";
        Playlist.PlaylistBuilder tracksBuilder = builder.fromResources
        (
          this,
          R.array.Audio543065_track_files,
          R.array.Audio543065_track_titles,
          R.array.Audio543065_track_descriptions,
          R.array.Audio543065_track_types
        );
        tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        tracksBuilder.shuffleMode = getShuffleMode();
        tracksBuilder.repeatMode = getRepeatMode();
        tracksBuilder.className = getClass().getName();
        playlist = tracksBuilder.build();
      
        refreshPlaylistAdapter();
      }
    }
    else
    {
      // After recreation the restored flags are kept; only a fresh start recomputes them, and the
      // refresh action is needed exactly when the playlist is expandable.
      if (savedInstanceState == null)
      {
        needRefreshAction = playlistExpandable = Playlist.isExpandable
        (
          this, 
          R.array.Audio543065_track_types, 
          R.array.Audio543065_track_files
        );
      }
      
      // An expansion that is already running shows the refresh progress; showRefreshAction defers
      // it until the options menu exists.
      if (Audio543065_PlaylistManager.isExpanding(this) == true)
      {
        showRefreshAction();
      }
    }

    // The hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    
    final Display display = 
      ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    
    if (display != null)
    {
      initialRotation = display.getRotation();
    }
    
    // -1 takes the active color from the toolbar theme; onToolbarSwatchReady may apply a swatch
    // color later.
    applyColorTheme(-1);
  }
  
  @Override
  protected void onUserLeaveHint() 
  {
  }
  
  /**
   * Binds the playback service unless a binding exists or is under way, registers the three local
   * receivers whose fields are null, then redraws the controls.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    
    playerType = PodcastPreferences.getPlayerType(this);
    
    if (serviceBound == false && serviceBinding == false)
    {
      /*
       * Set the flag before binding to avoid a duplicate binding.
       */
      serviceBinding = true;
      
      final Intent intent = new Intent
      (
        "com.solvovia.populer.offline.audio.action.START", 
        null, 
        this, 
        AudioService.class
      );
      
      // The player type extra is 0 here, matching the play intents sent from onClick and from the
      // download-and-play entry.
      intent.putExtra
      (
        "com.solvovia.populer.offline.extra.PLAYER_TYPE", 
        0
      );
      
      // BIND_AUTO_CREATE creates the service if it is not running; playerConnection then receives
      // it on the main thread.
      bindService(
        intent, 
        playerConnection, 
        BIND_AUTO_CREATE
      );
    }

    // Receivers registered with the local broadcast manager only get intents sent inside this app
    // through that manager.
    if (audioServiceReceiver == null)
    {
      // Actions of the playback service; AudioServiceReceiver acts on all of them except
      // TRACK_CHANGED.
      IntentFilter intentFilter =
        new IntentFilter("com.solvovia.populer.offline.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.solvovia.populer.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.solvovia.populer.offline.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.solvovia.populer.offline.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.solvovia.populer.offline.broadcast.ERROR");
      // With a category in the filter, an intent matches only if each of its categories is in the
      // filter; intents that carry no category still match.
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null)
      {
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    
    if (ringtoneReceiver == null)
    {
      IntentFilter intentFilter =
        new IntentFilter("com.solvovia.populer.offline.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.solvovia.populer.offline.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null)
      {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    if (playlistReceiver == null)
    {
      IntentFilter intentFilter = 
        new IntentFilter("com.solvovia.populer.offline.Audio543065.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.solvovia.populer.offline.Audio543065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.solvovia.populer.offline.Audio543065.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.solvovia.populer.offline.Audio543065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.solvovia.populer.offline.Audio543065.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null)
      {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }
    
    // With no service connected, this shows the no-track state until onServiceConnected refreshes
    // again.
    refreshPlaybackUi();
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    
    // Only an expandable playlist is reconsidered: a status of EXPANDED starts a new expansion and
    // returns, and SAVED reloads the saved file if it is at most one day (86,400,000 ms) old.
    if (playlistExpandable == true)
    {
      AdLoader.resume();
      
      final PlaylistStatus status = 
        Audio543065_PlaylistManager.getStatus(this);
      
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      
      if (status == PlaylistStatus.SAVED)
      {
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
  
  @Override
  public void onPause()
  {
    super.onPause();
    
    // Writes the first fully visible row together with the playlist's playback state and current
    // index.
    saveListPosition();
    
    inConfigChange = false;
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  /**
   * Saves an expandable playlist, cancels the cache sync task, unbinds the playback service,
   * unregisters the receivers and stops blinking; onStart reverses the binding and registrations.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    
    /*
     * Save the playlist unless the playlist manager is already saving or 
     * expanding it.
     */
    if (
      playlistExpandable == true && 
      Audio543065_PlaylistManager.isSavingOrExpanding(this) == false
    )
    {
      savePlaylist();
    }

    // The sync loops check isCancelled between items, so cancelling stops the walk early and keeps
    // onPostExecute from redrawing the list.
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    
    // A completed binding and one still pending are both undone.
    if (serviceBound == true || serviceBinding == true)
    {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    
    // Nulling seekBar ends the progressUpdater loop at its next run, and nulling titleView makes
    // setTrackTitle look the view up again.
    titleView = null;
    seekBar = null;
    
    // The service connection starts the blink again after the next onStart.
    if (blinker != null)
    {
      blinker.stop();
    }
    
    // Collapses the refresh progress and clears startProgressWhenReady, so a stopped screen does
    // not show it again when the menu is rebuilt.
    hideRefreshAction();
  }
  
  @Override
  public void onDestroy()
  {
    // Cancels a metadata fetch that would otherwise report to a finished activity; the service
    // binding itself was already undone in onStop.
    if (metadataTask != null)
    {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    
    pendingItem = null;
    
    audioService = null;
    
    super.onDestroy();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    inConfigChange = true;
    
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(final Bundle outState)
  {
    super.onSaveInstanceState(outState);
    
    // The pending item is written only while a fetch runs; on restore its presence makes onCreate
    // treat track info as pending.
    if (pendingItem != null)
    {
      outState.putParcelable
      (
        "GettingTrackInfo", 
        pendingItem
      );
    }
    
    outState.putString
    (
      "LastBad7Html", 
      lastFailedUrl
    );
    
    outState.putBoolean
    (
      "ShowingTrackInfo", 
      showingTrackInfo
    );
    
    // The scroll offset is read only while the info dialog shows; otherwise the key is not written
    // and onCreate restores 0.
    if (showingTrackInfo == true && trackInfoView != null)
    {
      final View scrollView = 
        trackInfoView.findViewById(R.id.scrollview);
      
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        
        outState.putInt
        (
          "TrackInfoScrollY", 
          trackInfoScrollY
        );
      }
    }
    
    // The info strings are written even when no dialog shows, so a dialog shown after recreation
    // still has its text.
    outState.putString
    (
      "TrackInfoTitle", 
      trackInfoTitle
    );
    outState.putString
    (
      "TrackInfoAlbum", 
      trackInfoAlbum
    );
    outState.putString
    (
      "TrackInfoArtist", 
      trackInfoArtist
    );
    outState.putString
    (
      "TrackInfoYear", 
      trackInfoYear
    );
    outState.putString
    (
      "TrackInfoShoutcast", 
      trackInfoShoutcast
    );
    outState.putString
    (
      "TrackInfoDescription", 
      trackInfoDescription
    );
    
    outState.putBoolean
    (
      "StartProgressWhenActionReady", 
      startProgressWhenReady
    );
    
    outState.putBoolean
    (
      "NeedRefreshAction", 
      needRefreshAction
    );
    
    outState.putBoolean
    (
      "PlaylistIsExpandable", 
      playlistExpandable
    );
    
    outState.putString
    (
      "StatusText", 
      statusText
    );
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  /**
   * Expand the playlist.
   */
  private void expandPlaylist()
  {
    // Starts the playlist manager's EXPAND action with the resource ids of the four track arrays,
    // the playlist file name and a save-after-expanding flag; the result comes back as
    // PLAYLIST_EXPANDED or as ERROR with an expanding status.
    final Intent intent = new Intent
    (
      "com.solvovia.populer.offline.Audio543065.PlaylistManager.action.EXPAND", 
      null, 
      getApplicationContext(), 
      Audio543065_PlaylistManager.class
    );

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Audio543065/playlist_984455_245788_543065";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.className = getClass().getName();
    // Set on the manager class before its service starts, so the manager finds this screen's id,
    // modes and class name when it handles the intent.
    Audio543065_PlaylistManager.setCurrentPlaylist(builder.build());
    
    intent.putExtra
    (
      "com.solvovia.populer.offline.PlaylistManager.extra.FILES_RES_ID", 
      R.array.Audio543065_track_files
    );
    intent.putExtra
    (
      "com.solvovia.populer.offline.PlaylistManager.extra.TITLES_RES_ID", 
      R.array.Audio543065_track_titles
    );
    intent.putExtra
    (
      "com.solvovia.populer.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
      R.array.Audio543065_track_descriptions
    );
    intent.putExtra
    (
      "com.solvovia.populer.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
      R.array.Audio543065_track_types
    );
    intent.putExtra
    (
      "com.solvovia.populer.offline.PlaylistManager.extra.FILENAME", 
      "Audio543065_playlist.json"
    );
    intent.putExtra
    (
      "com.solvovia.populer.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
      true
    );
    
    startService(intent);
    
    // Shows refresh progress right away; hideRefreshAction runs on PLAYLIST_EXPANDED or on an
    // ERROR_EXPANDING status.
    showRefreshAction();
  }
  
  /**
   * Refresh the playlist adapter.
   */
  private void refreshPlaylistAdapter()
  {
    // Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
    // row and starts a requested or pending playback if the service allows it.
    if (recycler == null)
    {
      return;
    }
    
    if (recycler.getAdapter() == null)
    {
      recycler.setAdapter
      (
        new PlaylistAdapter
        (
          this,
          this,
          this,
          playlist,
          R.layout.audio_list_row_audio543065
        )
      );
    }
    else
    {
      final PlaylistAdapter adapter = 
        (PlaylistAdapter)recycler.getAdapter();
      
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }
    
    // Runs after every refresh, so a reloaded or expanded list returns to the row stored by
    // saveListPosition.
    restoreListPosition();
    
    // Auto-play waits until both a playlist and the service exist; whichever of onServiceConnected
    // or this method first sees both starts it and clears the request.
    if (
      playlist != null && 
      audioService != null
    )
    {
      /*
       * Play the requested track (or the first track) only if the service 
       * is stopped, or paused on another playlist.
       */
      if (autoPlayTrack >= 0)
      {
        // Example: with the service paused on another screen's playlist, the requested track
        // starts; paused on this same playlist, or playing anything, it is left alone and the
        // request is dropped.
        final boolean currentPlaylistIsPlaying = 
          playlist.isSameAs(audioService.getPlaylist());
        
        if 
        (
          audioService.isStopped() == true ||
          (
            audioService.isPaused() == true &&
            currentPlaylistIsPlaying == false
          )
        )
        {
          playTrack(autoPlayTrack);
        }
        
        autoPlayTrack = -1;
      }
      else
      {
        // Returns early without touching playFirstPending, which is already false.
        if (playFirstPending == false)
        {
          return;
        }
        
        final boolean currentPlaylistIsPlaying = 
          playlist.isSameAs(audioService.getPlaylist());
        
        if 
        (
          audioService.isStopped() == true ||
          (
            audioService.isPaused() == true &&
            currentPlaylistIsPlaying == false
          )
        ) 
        {
          playTrack(0);
        }
      }
      
      playFirstPending = false;
    }
  }
  
  /**
   * Called when an item in the list is clicked.
   */
  @Override
  public final void onPlaylistItemClick(final int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0)
    {
      return;
    }

    playTrack(position);
    
    getEventPrefix();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Makes the row current in the local playlist, hands that playlist to the service and sends a
   * play intent with the index. If the service is not bound yet it binds with the same intent and
   * leaves the redraw to the connection callback.
   */
  private void playTrack(final int position)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(position);
    }
    
    // The item is read through the adapter, so nothing is sent when no adapter exists or it
    // returns no item for the position.
    final PlaylistAdapter adapter = 
      (PlaylistAdapter)recycler.getAdapter();
    
    final AudioItem item = 
      (adapter != null) ?
        (AudioItem)adapter.getItem(position) : null;
    
    // Without a service only the local current index changes; no play request is sent.
    if (item != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setResumePlayback(false);
      
      final Intent playIntent = new Intent
      (
        audioService.getPlayAction(), 
        null, 
        this, 
        audioService.getClass()
      );
      playIntent.putExtra
      (
        "com.solvovia.populer.offline.extra.TRACK_INDEX", 
        position
      );
      startService(playIntent);
      
      // Forces setTrackTitle to look the title view up again, which also lets refreshPlaybackUi
      // put the service's now playing text in it.
      titleView = null;
      
      if (serviceBound == false)
      {
        serviceBinding = true;
        
        bindService
        (
          playIntent, 
          playerConnection, 
          BIND_AUTO_CREATE
        );
        return;
      }
      
      refreshPlaybackUi();
    }
  }

  /**
   * Shuffle and repeat modes live in this named preferences file, apart from the activity's own
   * preferences that hold the list position.
   */
  private SharedPreferences getAudioPreferences()
  {
    return 
      getSharedPreferences
      (  
        "com.solvovia.populer.offline.AudioActivity", 
        MODE_PRIVATE
      );
  }
  
  /**
   * Set the playlist repeat mode.
   * 
   * @param mode repeat mode
   * 
   * @param message optional message to show in a toast
   */
  private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
  {
    // The mode goes to the service, the playlist, the button and the preferences in that order;
    // getRepeatMode reads the preference first, so the stored value is what later calls see.
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }
    
    if (playlist != null)
    {
      playlist.repeatMode = mode;
    }
    
    updateRepeatButton(mode);
    
    final SharedPreferences prefs = getAudioPreferences();
    if (prefs != null)
    {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        // commit writes synchronously on the calling thread and returns only after the write.
        editor.commit();
      }
    }
    
    // The options menu passes null and shows no toast; the repeat indicator passes the message to
    // show.
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }
  
  /**
   * Set the playlist shuffle mode.
   * 
   * @param mode shuffle mode
   * 
   * @param message optional message to show in a toast
   */
  private void setShuffleMode(final Playlist.ShuffleMode mode, final String message)
  {
    // Choosing SHUFFLE reshuffles the local order on every call, even when shuffle was already on.
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      
      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }
    
    Playlist servicePlaylist;
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }
    else
    {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      
      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        // The service's copy is shuffled only when its order differs from ours. If both share an
        // order, shuffling again would move them apart. A null local playlist always shuffles.
        final boolean needsShuffle = 
          (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
        
        if (needsShuffle == true)
        {
          servicePlaylist.shuffle();
        }
      }
    }
    
    updateShuffleButton(mode);
    
    final SharedPreferences prefs = getAudioPreferences();
    if (prefs != null)
    {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }
  
  /**
   * Returns the current repeat mode.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    // The stored preference, which defaults to OFF, is used whenever preferences are available;
    // the playlist, the service and then OFF are consulted only when readStoredRepeatMode returns
    // null.
    Playlist.RepeatMode mode = readStoredRepeatMode();
    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getRepeatMode();
      }
      else
      {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    
    return mode;
  }
  
  /**
   * Returns the current shuffle mode.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    // Same order as getRepeatMode: stored preference, then playlist, then service, then
    // SEQUENTIAL.
    Playlist.ShuffleMode mode = readStoredShuffleMode();
    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getShuffleMode();
      }
      else
      {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    
    return mode;
  }
  
  /**
   * Get the repeat mode from preferences.
   */
  private Playlist.RepeatMode readStoredRepeatMode()
  {
    final SharedPreferences prefs = getAudioPreferences();
    
    // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
    return prefs != null ? 
      Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : 
      null;
  }
  
  /**
   * Get the shuffle mode from preferences.
   */
  private Playlist.ShuffleMode readStoredShuffleMode()
  {
    final SharedPreferences prefs = getAudioPreferences();
    
    // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name.
    return prefs != null ? 
      Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : 
      null;
  }
  
  /**
   * Restore the list position from preferences.
   */
  private void restoreListPosition()
  {
    // getPreferences is private to this activity class; with no stored index the list scrolls to
    // the top.
    final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      final int listIndex = prefs.getInt("listIndex", 0);
      
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }
  
  /**
   * Save the list position and the playlist state in preferences.
   */
  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      // Uses the first fully visible row; when none is fully visible, NO_POSITION becomes 0 and
      // the list later restores to the top.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION)
      {
        listIndex = 0;
      }
      
      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null)
        {
          prefsEditor.putInt("listIndex", listIndex);
          
          if (playlist != null)
          {
            prefsEditor.putString("playerState", playlist.playbackState.name());
            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          
          prefsEditor.commit();
        }
      }
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(final Menu menu)
  {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate
    (
      R.menu.audio_list_options_menu, 
      menu
    );
    
    // When enabled the share action is forced into the toolbar with a share icon; otherwise it is
    // removed from the menu.
    if (shareActionEnabled == true)
    {
      final MenuItem shareItem =
        menu.findItem(R.id.share);
      
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    
    // refreshItem is kept only when the refresh action belongs in the menu; a progress request
    // that arrived before the menu existed is applied now.
    if (needRefreshAction == true)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady == true)
      {
        showRefreshAction();
      }
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Prepare the menu. Set the check mark on the proper items.
   */
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu)
  {
    // Checks the submenu entry matching the current mode each time the menu opens; any mode other
    // than SEQUENTIAL checks shuffle on.
    final MenuItem shuffleMenuItem =
      menu.findItem(R.id.shuffle_mode);
    
    if (shuffleMenuItem != null)
    {
      final SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
      
      if (shuffleMenu != null)
      {
        final MenuItem shuffleItem = shuffleMenu.findItem
        (
          getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? 
            R.id.shuffle_mode_off : 
            R.id.shuffle_mode_on
        );
        
        if (shuffleItem != null)
        {
          shuffleItem.setChecked(true);
        }
      }
    }
    
    final MenuItem repeatMenuItem =
      menu.findItem(R.id.repeat_mode);
    
    if (repeatMenuItem != null)
    {
      final SubMenu repeatMenu = repeatMenuItem.getSubMenu();
      
      if (repeatMenu != null)
      {
        int itemId;
        final Playlist.RepeatMode mode = getRepeatMode();
        
        // ONE_TRACK and ALL_TRACKS have their own entries; any other mode checks off.
        switch (mode)
        {
        case ONE_TRACK:
          itemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          itemId = R.id.repeat_mode_all;
          break;
        default:
          itemId = R.id.repeat_mode_off;
          break;
        }
        
        final MenuItem repeatItem = repeatMenu.findItem(itemId);
        
        if (repeatItem != null)
        {
          repeatItem.setChecked(true);
        }
      }
    }
    
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item)
  {
    boolean handled = false;
    
    switch (item.getItemId())
    {
    // This entry only shows a toast saying there is no current track.
    case R.id.goto_current_track:
      Toast.makeText
      (
        this, 
        R.string.no_current_track, 
        Toast.LENGTH_LONG
      ).show();
      
      handled = true;
      break;
    case R.id.refresh:
      // The scroll position is saved before expanding, so the refreshed list can return to it.
      saveListPosition();
      
      expandPlaylist();
      
      getEventPrefix();
      getActivityTitleForAnalytics();
      
      handled = true;
      break;
    case R.id.share:
      // The share text comes from the service when it has a loaded track, else from the local
      // playlist's current item, else from the app name below.
      String nowPlayingText = "";
      
      if (audioService != null
        && audioService.isTrackLoaded() == true)
      {
        final String serviceText = audioService.getNowPlayingText();
        
        // The service's no-track placeholder is not shared.
        if (
          serviceText != null &&
          serviceText.length() > 0 &&
          !serviceText.equals(getString(R.string.no_track))
        )
        {
          nowPlayingText =
            getString(R.string.listening_to, serviceText);
        }
        
        AudioItem audioItem = audioService.getCurrentItem();
        
        // When the item allows it, its address is appended after a space, outside the listening-to
        // wording; with no now playing text the address alone is sent.
        if (audioItem != null && audioItem.shouldShareUrl())
        {
          if (nowPlayingText.length() > 0)
          {
            nowPlayingText += " ";
          }
          
          nowPlayingText += audioItem.uri;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1)
      {
        nowPlayingText = describeNowPlaying(playlist.getCurrentItem());
      }
      
      /*
       * Fall back to the app name when there is nothing to describe.
       */
      if (nowPlayingText.length() == 0)
      {
        // describeNowPlaying already wraps its text in the listening_to string, and returns it
        // empty when the track has nothing to describe.
        nowPlayingText = getString(R.string.listening_to, AppInfo.getShareSourceName(this, shareSourceId));
      }

      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
      startActivity(sendIntent);
      
      handled = true;
      break;
    // handled stays false for the shuffle entries, so the superclass also receives them; the
    // repeat entries count as handled only with a playlist.
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.repeat_mode_all:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_off:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case R.id.stop:
      if (audioService != null)
      {
        startService(new Intent
        (
          audioService.getStopAction(), 
          null, 
          this, 
          audioService.getClass()
        ));
      }
      
      handled = true;
      break;
    default:
      break;
    }
    
    return handled || super.onOptionsItemSelected(item);
  }
  
  /**
   * True when the service holds a playlist that isSameAs this one, whether it is playing, paused
   * or stopped; most UI updates and every AudioServiceReceiver action depend on it.
   */
  private boolean isCurrentPlaylistPlaying()
  {
    return 
      audioService != null &&
      playlist != null &&
      playlist.isSameAs(audioService.getPlaylist());
  }
  
  /**
   * Fill the context menu when an item is long-pressed.
   */
  @Override
  public final void populateContextMenu
  (
    final ContextMenu menu, 
    final int position
  )
  {
    // Only a valid index gets a menu, and every entry's item id is the position, which
    // onContextItemSelected reads back.
    if (playlist != null && playlist.isValidIndex(position) == true)
    {
      final AudioItem item = playlist.getItem(position);
      
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        
        menu.add(MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs a phone radio as reported by hasTelephony.
      if (ringtoneMenuEnabled == true && hasTelephony() == true)
      {
        menu.add(MENU_CHANGE_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }

      if (notificationMenuEnabled == true)
      {
        menu.add(MENU_CHANGE_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }

      if (alarmMenuEnabled == true)
      {
        menu.add(MENU_CHANGE_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }

      if (shareMenuEnabled == true)
      {
        menu.add(MENU_SHARE_TRACK, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }
  
  /**
   * Handle selection of a context menu item. The item ID holds the track 
   * position and the group ID holds the command.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item)
  {
    final int position = item.getItemId();
    
    // An item id of -1 goes straight to the superclass.
    if (position != -1)
    {
      final int groupId = item.getGroupId();

      // Track info is split off first because it opens a dialog instead of acting at once.
      if (groupId != MENU_TRACK_INFO)
      {
        Intent intent = null;
        boolean changed = false;
        
        switch (groupId)
        {
        // Each sound entry first needs permission to modify system settings and then storage
        // permission; the codes 1, 2 and 3 travel through both steps and pick the ringtone type at
        // the end.
        case MENU_CHANGE_RINGTONE:
          if (ringtoneMenuEnabled == true)
          {
            if (canWriteSettings() == true)
            {
              requestPermissionsThenSet(1, position);
            }
            else
            {
              requestWriteSettingsThenSet(1, position);
            }
          }
          break;
        case MENU_CHANGE_NOTIFICATION:
          if (notificationMenuEnabled == true)
          {
            if (canWriteSettings() == true)
            {
              requestPermissionsThenSet(2, position);
            }
            else
            {
              requestWriteSettingsThenSet(2, position);
            }
          }
          break;
        case MENU_CHANGE_ALARM:
          if (alarmMenuEnabled == true)
          {
            if (canWriteSettings() == true)
            {
              requestPermissionsThenSet(3, position);
            }
            else
            {
              requestWriteSettingsThenSet(3, position);
            }
          }
          break;
        case MENU_SHARE_TRACK:
          if (shareMenuEnabled == true)
          {
            if (playlist != null)
            {
              final AudioItem audioItem = playlist.getItem(position);
              
              if (audioItem != null)
              {
                // An item with nothing to describe falls back to the app name, as the options menu
                // share does.
                String nowPlayingText = describeNowPlaying(audioItem);
                
                if (nowPlayingText.length() == 0)
                {
                  nowPlayingText = getString
                  (
                    R.string.listening_to, 
                    AppInfo.getShareSourceName(this, shareSourceId)
                  );
                }
                
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
              }
              else
              {
                Toast.makeText
                (
                  this, 
                  R.string.error_could_not_get_selected_item, 
                  Toast.LENGTH_LONG
                ).show();
              }
            }
            else
            {
              Toast.makeText
              (
                this, 
                R.string.error_no_playlist, 
                Toast.LENGTH_LONG
              ).show();
            }
            
            if (intent != null)
            {
              startActivity(intent);
            }
          }
          break;
        // Asks the cache service to download the track and, when done, fire a pending intent that
        // plays this row of this playlist; that intent also carries a second pending intent with
        // which the service can load the saved playlist file.
        case MENU_DOWNLOAD_AND_PLAY:
          if (playlist != null)
          {
            final AudioItem track = playlist.getItem(position);
            
            if (track != null && track.isDownloadable() && !track.type.isLiveStream())
            {
              // A fresh request code per call keeps this pending intent from matching an earlier
              // one, since pending intents whose intents differ only in extras are shared.
              final int requestCode = IdGenerator.next();
              
              /*
               * Intent to play the track when the download is complete.
               */
              Playlist thisPlaylist = playlist;
              String selectedTitle = track.title;
              Intent playTrackIntent = 
                new Intent
                (
                  "com.solvovia.populer.offline.audio.action.PLAY",
                  null,
                  this,
                  AudioService.class
                );
              playTrackIntent.putExtra
              (
                "com.solvovia.populer.offline.extra.TRACK_INDEX", 
                position
              );
              playTrackIntent.putExtra
              (
                "com.solvovia.populer.offline.extra.PLAYER_TYPE", 
                0
              );
              if (thisPlaylist != null)
              {
                playTrackIntent.putExtra
                (
                  "com.solvovia.populer.offline.extra.PLAYLIST_ID",
                  thisPlaylist.id
                );
              }
              playTrackIntent.putExtra
              (
                "com.solvovia.populer.offline.extra.PLAYLIST_MANAGER_PREFIX",
                Audio543065_PlaylistManager.getActionPrefix()
              );
              if (selectedTitle != null && !selectedTitle.isEmpty())
              {
                playTrackIntent.putExtra
                (
                  "com.solvovia.populer.offline.extra.TITLE",
                  selectedTitle
                );
              }
              
              /*
               * Intent that lets AudioService load this playlist by name.
               */
              Intent loadIntent = 
                Audio543065_PlaylistManager.createLoadIntent
                (
                  this,
                  "Audio543065_playlist.json"
                );
              // Flags 0 reuse an existing matching pending intent with its old extras, which the
              // fresh request code from IdGenerator avoids.
              playTrackIntent.putExtra
              (
                "com.solvovia.populer.offline.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService
                (
                  this,
                  IdGenerator.next(),
                  loadIntent, 
                  0
                )
              );
              
              PendingIntent autoplayIntent = 
                PendingIntent.getService
                (
                  this, 
                  requestCode, 
                  playTrackIntent, 
                  0
                );
              if (autoplayIntent != null)
              {
                // A connected cache service is called directly; otherwise an intent carrying the
                // same address and autoplay intent starts the cache service.
                if (cacheService != null)
                {
                  cacheService.download
                  (
                    track.uri, 
                    false, 
                    true, 
                    autoplayIntent
                  );
                }
                else
                {
                  final Intent downloadIntent = 
                    new Intent
                    (
                      "com.solvovia.populer.offline.AudioCache.action.DOWNLOAD", 
                      null, 
                      getApplicationContext(), 
                      AudioCacheService.class
                    );
                  
                  downloadIntent.putExtra
                  (
                    "com.solvovia.populer.offline.extra.FROM_URI", 
                    track.uri
                  );
                  downloadIntent.putExtra
                  (
                    "com.solvovia.populer.offline.extra.AUTOPLAY", 
                    true
                  );
                  downloadIntent.putExtra
                  (
                    "com.solvovia.populer.offline.extra.AUTOPLAY_INTENT", 
                    autoplayIntent
                  );
                  
                  startService(downloadIntent);
                }
                
                getEventPrefix();
                getActivityTitleForAnalytics();
              }
              else
              {
                Toast.makeText
                (
                  this, 
                  R.string.error_unable_to_start_audio_service, 
                  Toast.LENGTH_LONG
                ).show();
              }
            }
          }
          break;
        // The same download without autoplay; live streams and items that cannot be downloaded are
        // skipped without a message.
        case MENU_DOWNLOAD:
          if (playlist != null)
          {
            final AudioItem track = playlist.getItem(position);
            
            if (track != null && track.isDownloadable() && !track.type.isLiveStream())
            {
              if (cacheService != null)
              {
                cacheService.queueDownload(track.uri);
              }
              else
              {
                final Intent downloadIntent = 
                  new Intent
                  (
                    "com.solvovia.populer.offline.AudioCache.action.DOWNLOAD", 
                    null, 
                    getApplicationContext(), 
                    AudioCacheService.class
                  );
                
                downloadIntent.putExtra
                (
                  "com.solvovia.populer.offline.extra.FROM_URI",
                  track.uri
                );
                downloadIntent.putExtra
                (
                  "com.solvovia.populer.offline.extra.AUTOPLAY", 
                  false
                );
                
                startService(downloadIntent);
              }
            }
          }
          break;
        // Cancelling needs a connected cache service; there is no intent fallback here.
        case MENU_CANCEL_DOWNLOAD:
          if (playlist != null && cacheService != null)
          {
            final AudioItem track = playlist.getItem(position);
            
            if (track != null)
            {
              cacheService.cancelDownload(track.uri);
            }
          }
          break;
        case MENU_TRACK_PLAY:
        case MENU_TRACK_START:
          playTrack(position);
          
          getEventPrefix();
          getActivityTitleForAnalytics();
          break;
        // Pause and stop act only when the row is the current track of the playlist the service
        // holds.
        case MENU_TRACK_PAUSE:
          if 
          (
            audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(position)
          )
          {
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            startService
            (
              new Intent
              (
                audioService.getPauseAction(), 
                null, 
                this, 
                audioService.getClass()
              )
            );
          }
          break;
        case MENU_TRACK_STOP:
          if 
          (
            audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(position)
          )
          {
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            startService
            (
              new Intent
              (
                audioService.getStopAction(), 
                null, 
                this, 
                audioService.getClass()
              )
            );
          }
          break;
        // If the row is current in the service's playlist, playback seeks to 0 and the stored
        // cache position is reset; otherwise only the stored position is reset, which needs the
        // cache service. The list is redrawn when either happened.
        case MENU_TRACK_RESTART:
          if (audioService != null && playlist != null)
          {
            if 
            (
              playlist.isSameAs(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(position)
            )
            {
              audioService.startPosition = 0;
              audioService.setResumePlayback(false);
              audioService.seekTo(0);
              
              if (cacheService != null)
              {
                cacheService.setPlaybackPosition(playlist.getUri(position), 0);
              }
              
              changed = true;
            }
            else if (cacheService != null)
            {
              cacheService.setPlaybackPosition(playlist.getUri(position), 0);
              
              changed = true;
            }
            
            if (changed == true)
            {
              RecyclerView.Adapter adapter = recycler.getAdapter();
              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case MENU_DELETE_OFFLINE:
          if (playlist != null)
          {
            final AudioItem audioItem = playlist.getItem(position);
            
            if (audioItem != null)
            {
              if (cacheService != null)
              {
                cacheService.deleteFile(audioItem.uri);
              }
              else
              {
                final Intent deleteIntent =
                  new Intent
                  (
                    "com.solvovia.populer.offline.AudioCache.action.DELETE", 
                    null, 
                    getApplicationContext(), 
                    AudioCacheService.class
                  );
                
                deleteIntent.putExtra
                (
                  "com.solvovia.populer.offline.extra.FROM_URI", 
                  audioItem.uri
                );
                
                startService(deleteIntent);
              }
            }
          }
          break;
        // Unknown groups go to the superclass; handled groups fall through to return true.
        default:
          return super.onContextItemSelected(item);
        }
      }
      else if (playlist != null)
      {
        final AudioItem audioItem = playlist.getItem(position);
        
        if (audioItem != null)
        {
          // Stored before showDialog(3) because onPrepareDialog for the progress dialog reads
          // pendingItem to start the fetch.
          pendingItem = audioItem;
          showDialog(3);
        }
      }
      
      return true;
    }
    
    return super.onContextItemSelected(item);
  }
  
  /**
   * Request the storage permission if needed, then set the track as a 
   * ringtone, notification sound or alarm sound.
   */
  private void requestPermissionsThenSet(final int type, final int position)
  {
    // Stored before any dialog, so the dialog listeners, onRequestPermissionsResult and
    // onActivityResult know which type and track to set.
    pendingPermissionCode = type;
    pendingTrackIndex = position;

    // Storage permission is checked first; when already granted the track is set at once and the
    // pending values are cleared.
    if 
    (
      ContextCompat.checkSelfPermission
      (
        this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
      ) != PackageManager.PERMISSION_GRANTED
    )
    {
      // When the system says a rationale is due, a confirm dialog explains it first, and only its
      // OK button asks for the permission.
      if
      (
        ActivityCompat.shouldShowRequestPermissionRationale
        (
          this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
      )
      {
        showConfirmDialog
        (
          getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick
            (
              final DialogInterface dialog,
              final int id
            )
            {
              switch (id)
              {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
                return;
              case DialogInterface.BUTTON_POSITIVE:
                // The type code doubles as the request code, so onRequestPermissionsResult maps 1,
                // 2 and 3 back to the ringtone types.
                ActivityCompat.requestPermissions
                (
                  Audio543065.this,
                  new String[]
                  {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                  },
                  pendingPermissionCode
                );
                return;
              default:
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
                return;
              }
            }
          },
          new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(final DialogInterface dialog)
            {
              pendingPermissionCode = -1;
              pendingTrackIndex = -1;
            }
          }
        );
        return;
      }
      
      ActivityCompat.requestPermissions
      (
        this,
        new String[]
        {
          Manifest.permission.WRITE_EXTERNAL_STORAGE
        },
        type
      );
      return;
    }
    
    switch (type)
    {
    case 1:
      setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      setAsRingtone(position, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }

    pendingPermissionCode = -1;
    pendingTrackIndex = -1;
  }

  private void showConfirmDialog
  (
    final String message,
    final DialogInterface.OnClickListener clickListener,
    final DialogInterface.OnCancelListener cancelListener
  )
  {
    // Both buttons share one listener that tells them apart by BUTTON_POSITIVE or BUTTON_NEGATIVE;
    // back or an outside touch goes to the cancel listener.
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  @Override
  public void onRequestPermissionsResult
  (
    final int requestCode,
    final String[] permissions,
    final int[] grantResults
  )
  {
    // An empty results array, as when the request is interrupted, is treated as denied.
    switch (requestCode)
    {
    case 1:
      if
      (
        grantResults.length > 0 &&
        grantResults[0] == PackageManager.PERMISSION_GRANTED
      )
      {
        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if
      (
        grantResults.length > 0 &&
        grantResults[0] == PackageManager.PERMISSION_GRANTED
      )
      {
        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if
      (
        grantResults.length > 0 &&
        grantResults[0] == PackageManager.PERMISSION_GRANTED
      )
      {
        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult
      (
        requestCode,
        permissions,
        grantResults
      );
      break;
    }

    // The pending type and index are cleared for every request code, including codes passed on to
    // the superclass.
    pendingPermissionCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Ask the user to allow this app to modify system settings.
   */
  private void requestWriteSettingsThenSet(final int type, final int position)
  {
    pendingPermissionCode = type;
    pendingTrackIndex = position;

    showConfirmDialog
    (
      getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick
        (
          final DialogInterface dialog,
          final int id
        )
        {
          switch (id)
          {
          case DialogInterface.BUTTON_NEGATIVE:
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
            return;
          case DialogInterface.BUTTON_POSITIVE:
            // Opens the system screen where the user allows this package to modify settings;
            // onActivityResult with request code 50 continues the flow.
            Intent intent = 
              new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.solvovia.populer.offline"));
            startActivityForResult(intent, 50);
            return;
          default:
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
            return;
          }
        }
      },
      new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(final DialogInterface dialog)
        {
          pendingPermissionCode = -1;
          pendingTrackIndex = -1;
        }
      }
    );
  }

  private boolean canWriteSettings()
  {
    // Before API 23 there is no separate permission to modify settings, so it counts as granted.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * Show the track info dialog for the item. Called when the metadata has 
   * been loaded.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    // Called from the metadata callbacks; the dialog work is posted to the main-thread handler.
    metadataTask = null;
    pendingItem = null;
    
    if (handler != null)
    {
      handler.post
      (
        new Runnable()
        {
          @Override
          public final void run()
          {
            // Removing the progress dialog makes the next info request create a fresh one.
            removeDialog(3);
            setTrackInfo(item, info);
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(TRACK_INFO_DIALOG_ID);
            isNotLastFailedUrl(item.uri);
          }
        }
      );
    }
  }
  
  /**
   * Clear the pending metadata task and item once the track info is ready.
   */
  void onTrackInfoReady()
  {
    metadataTask = null;
    pendingItem = null;
  }
  
  /**
   * Start the track info dialog at the top of its text.
   */
  void applyTrackInfo()
  {
    trackInfoScrollY = 0;
  }
  
  /**
   * Nothing to prepare: showTrackInfo shows the track info dialog as it is.
   */
  void prepareTrackInfoDialog()
  {
  }
  
  /**
   * Example: with lastFailedUrl "a", the address "a" gives false and "b" gives true; a null
   * address gives false.
   */
  private boolean isNotLastFailedUrl(final String sourceFileUri)
  {
    return 
      sourceFileUri != null &&
      !sourceFileUri.equals(lastFailedUrl);
  }
  
  @Override
  protected Dialog onCreateDialog(final int id)
  {
    Dialog dialog;
    
    switch (id)
    {
    // Inflated once per created dialog and kept in trackInfoView, so onPrepareDialog can fill it
    // each time the dialog is shown.
    case TRACK_INFO_DIALOG_ID:
      trackInfoView =
        LayoutInflater.from(this).inflate
        (
          R.layout.audio_track_info, 
          null
        );
      
      dialog =
        new AlertDialog.Builder(this)
        .setTitle(R.string.track_info_dialog_title)
        .setView(trackInfoView)
        .setPositiveButton
        (
          android.R.string.ok, 
          new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick
            (
              final DialogInterface dialog, 
              final int whichButton
            )
            {
              // Dismissing by OK or by cancel clears showingTrackInfo, so the dialog is not
              // brought back after recreation.
              showingTrackInfo = false;
            }
          }
        )
        .setOnCancelListener
        (
          new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(final DialogInterface dialog)
            {
              showingTrackInfo = false;
            }
          }
        )
        .create();
      break;
    case 3:
      // Created once under id 3 and reused by showDialog until removeDialog(3) discards it.
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener
      (
        new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(final DialogInterface dialog)
          {
            /*
             * Halt the metadata fetch.
             */
            if (metadataTask != null)
            {
              // The dialog is removed and pendingItem cleared only when a fetch was running, so a
              // cancelled fetch is not saved and restarted.
              metadataTask.cancel(true);
              metadataTask = null;
              
              pendingItem = null;
              
              removeDialog(3);
            }
          }
        }
      );
      break;
    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    
    return dialog;
  }
  
  /**
   * Fill the track info dialog, or start loading the metadata for the 
   * progress dialog.
   */
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    
    switch (id)
    {
    case TRACK_INFO_DIALOG_ID:
      // Each field with text shows its heading, separator and text view; a null or empty field
      // hides all three, and a missing title shows a placeholder instead.
      if (showingTrackInfo == true && trackInfoView != null)
      {
        final TextView titleTextView = 
          (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null)
        {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
          {
            titleTextView.setText(trackInfoTitle);
          }
          else
          {
            titleTextView.setText(getString(R.string.track_has_no_title));
          }
        }
        
        final View artistHeading = 
          trackInfoView.findViewById(R.id.artist_heading);
        final View artistLine = 
          trackInfoView.findViewById(R.id.artist_line);
        final TextView artistView =
          (TextView)trackInfoView.findViewById(R.id.artist_text);
        
        if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.GONE);
          }
          if (artistView != null)
          {
            artistView.setVisibility(View.GONE);
          }
        }
        else
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistView != null)
          {
            artistView.setText(trackInfoArtist);
            artistView.setVisibility(View.VISIBLE);
          }
        }
        
        final View albumHeading
          = trackInfoView.findViewById(R.id.album_heading);
        final View albumLine = 
          trackInfoView.findViewById(R.id.album_line);
        final TextView albumView =
          (TextView)trackInfoView.findViewById(R.id.album_text);
        
        if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.GONE);
          }
          if (albumView != null)
          {
            albumView.setVisibility(View.GONE);
          }
        }
        else
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumView != null)
          {
            albumView.setText(trackInfoAlbum);
            albumView.setVisibility(View.VISIBLE);
          }
        }
        
        final View yearHeading =
          trackInfoView.findViewById(R.id.year_heading);
        final View yearLine = 
          trackInfoView.findViewById(R.id.year_line);
        final TextView yearView =
          (TextView)trackInfoView.findViewById(R.id.year_text);
        
        if (trackInfoYear == null || trackInfoYear.length() <= 0)
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.GONE);
          }
          if (yearView != null)
          {
            yearView.setVisibility(View.GONE);
          }
        }
        else
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearView != null)
          {
            yearView.setText(trackInfoYear);
            yearView.setVisibility(View.VISIBLE);
          }
        }
        
        final View shoutcastHeading =
          trackInfoView.findViewById(R.id.shoutcast_heading);
        final View shoutcastLine = 
          trackInfoView.findViewById(R.id.shoutcast_line);
        final TextView shoutcastView =
          (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        
        if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastView != null)
          {
            shoutcastView.setVisibility(View.GONE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastView != null)
          {
            shoutcastView.setText(trackInfoShoutcast);
            shoutcastView.setVisibility(View.VISIBLE);
          }
        }
        
        final View descriptionHeading =
          trackInfoView.findViewById(R.id.description_heading);
        final View descriptionLine =
          trackInfoView.findViewById(R.id.description_line);
        final TextView descriptionView =
          (TextView)trackInfoView.findViewById(R.id.description_text);
        
        if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionView != null)
          {
            descriptionView.setVisibility(View.GONE);
          }
        }
        else
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionView != null)
          {
            descriptionView.setText(trackInfoDescription);
            descriptionView.setVisibility(View.VISIBLE);
            
            /*
             * Restore the saved scroll position.
             */
            final ScrollView descriptionScroll =
              (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (descriptionScroll != null)
            {
              // Posted so the scroll runs after the new text is laid out; the saved offset is
              // applied only when there is a description.
              descriptionScroll.post
              (
                new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    descriptionScroll.scrollTo(0, trackInfoScrollY);
                  }
                }
              );
            }
          }
        }
      }
      break;
    case 3:
      final AudioItem thisItem = pendingItem;
      
      if (thisItem != null)
      {
        // Live streams fetch stream metadata unless their address is the last one that failed, in
        // which case the info is shown at once with empty stream data.
        if (thisItem.type.isLiveStream() == true)
        {
          if (isNotLastFailedUrl(thisItem.uri) == true)
          {
            pendingItem = thisItem;
            
            final ShowTrackInfoCallback streamListener = new ShowTrackInfoCallback(this, thisItem);
            
            ShoutcastMetadataTask task = new ShoutcastMetadataTask(streamListener);
            metadataTask = task;
            task.execute(new String[] { thisItem.uri });
            return;
          }
          
          showTrackInfo(thisItem, ShoutcastInfo.empty());
          return;
        }
        
        pendingItem = thisItem;
        
        final TrackInfoReadyCallback listener = new TrackInfoReadyCallback(this, thisItem);
        
        // Bundled asset tracks are opened as file descriptors under the playlist folder when it is
        // set: folder "music" and uri "a.mp3" give "music/a.mp3".
        if (thisItem.isAsset() == true)
        {
          AssetMetadataTask task = new AssetMetadataTask(listener);
          metadataTask = task;
          
          try
          {
            /*
             * Build the asset path from the playlist folder.
             */
            final String uri = thisItem.uri;
            final String folder = playlist.folder;
            
            final String pathNameInFolder =
              (folder != null && !"".equals(folder)) ? 
                (folder + "/" + uri) : 
                uri;
            
            task.execute(new AssetFileDescriptor[] { getAssets().openFd(pathNameInFolder) });
            return;
          }
          catch (final IOException e)
          {
            // If the asset cannot be opened, the fetch state is cleared and a
            // ShowTrackInfoRunnable for the item is posted instead.
            e.printStackTrace();
            metadataTask = null;
            pendingItem = null;
            
            if (handler != null)
            {
              handler.post(new ShowTrackInfoRunnable(this, thisItem));
            }
            return;
          }
        }
        
        // Any other item is read by the local metadata loader from its address.
        LocalMetadataLoader loader = new LocalMetadataLoader(listener);
        metadataTask = loader;
        loader.execute(new String[] { thisItem.uri });
        return;
      }
      
      // Without a pending item there is nothing to load, and the progress dialog is removed, with
      // the error toast, on the next loop pass.
      if (handler != null)
      {
        handler.post(new TrackInfoFailedRunnable(this));
      }
      break;
    default:
      break;
    }
  }
  
  @Override
  public void onActivityResult
  (
    final int requestCode,
    final int resultCode,
    final Intent data
  )
  {
    if (requestCode == 50)
    {
      /*
       * Returning from the "modify system settings" screen.
       */
      if (canWriteSettings() == true)
      {
        // The flow resumes only when both a type and a track are stored, and then checks storage
        // permission exactly as the menu path does.
        if
        (
          pendingPermissionCode != -1 &&
          pendingTrackIndex != -1
        )
        {
          requestPermissionsThenSet
          (
            pendingPermissionCode, 
            pendingTrackIndex
          );
        }
      }
      else
      {
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
      }
    }

    // The superclass receives every result, including request code 50.
    super.onActivityResult
    (
      requestCode, 
      resultCode, 
      data
    );
  }

  /**
   * Returns true unless the device reports that it has no phone radio.
   */
  private boolean hasTelephony()
  {
    TelephonyManager phone = 
      (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  /**
   * Set the track as a ringtone, notification sound or alarm sound using 
   * the SetRingtoneService.
   */
  private void setAsRingtone(final int position, final int what)
  {
    // Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
    // a phone radio for ringtones; each failure shows its own toast and returns.
    if (isExternalStorageMounted() == true)
    {
      if (playlist != null)
      {
        final AudioItem item = playlist.isValidIndex(position)
          ? playlist.getItem(position) : null;
        
        if (item != null)
        {
          if (item.type.isLiveStream() == true)
          {
            Toast.makeText
            (
              this, 
              getString
              (
                R.string.unable_to_set_live_stream, 
                getRingtoneTypeLabel(what)
              ), 
              Toast.LENGTH_LONG
            ).show();
            return;
          }
          
          if (hasTelephony() == false && what == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText
            (
              this, 
              R.string.unable_to_set_ringtone_on_wifi, 
              Toast.LENGTH_LONG
            ).show();
            return;
          }
          
          final Intent intent = 
            new Intent
            (
              this, 
              SetRingtoneService.class
            );

          intent.putExtra
          (
            "com.solvovia.populer.offline.SetRingtoneService.AUDIO_ITEM",
            item
          );
          // The playlist folder is sent with the item, the same folder onPrepareDialog uses to
          // build asset paths.
          intent.putExtra
          (
            "com.solvovia.populer.offline.SetRingtoneService.AUDIO_FOLDER",
            playlist.folder
          );
          intent.putExtra
          (
            "com.solvovia.populer.offline.SetRingtoneService.RINGTONE_TYPE",
            what
          );

          startService(intent);
          return;
        }
        
        Toast.makeText
        (
          this, 
          R.string.error_could_not_get_selected_item, 
          Toast.LENGTH_LONG
        ).show();
        return;
      }
      
      Toast.makeText
      (
        this, 
        R.string.error_no_playlist, 
        Toast.LENGTH_LONG
      ).show();
      return;
    }
    
    Toast.makeText
    (
      this, 
      getString
      (
        R.string.unable_to_set_no_external_storage, 
        getRingtoneTypeLabel(what)
      ), 
      Toast.LENGTH_LONG
    ).show();
  }
  
  private String getRingtoneTypeLabel(final int what)
  {
    switch (what)
    {
    case RingtoneManager.TYPE_ALARM:
      return getString(R.string.alarm_sound);
    case RingtoneManager.TYPE_RINGTONE:
      return getString(R.string.ringtone);
    case RingtoneManager.TYPE_NOTIFICATION:
      return getString(R.string.notification_sound);
    default:
      // Any other type throws, so callers must pass one of the three RingtoneManager types, as
      // setAsRingtone does.
      throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(what)));
    }
  }
  
  private static boolean isExternalStorageMounted()
  {
    // Read-only media (MEDIA_MOUNTED_READ_ONLY) counts as not mounted.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
  
  /**
   * Create a "listening to" description of the item.
   */
  private String describeNowPlaying(final AudioItem audioItem)
  {
    // Example: title "Song", artist "Ann", no album and year "1999" give "Song (Ann, 1999)"; with
    // no title but an address the address is used. Non-empty text is then wrapped in the
    // listening_to string.
    String nowPlayingText = "";
    
    if (audioItem != null)
    {
      String trackTitle = audioItem.title;
      if (trackTitle != null && trackTitle.length() > 0)
      {
        final String artistName = audioItem.artist;
        final String albumName = audioItem.album;
        final String releaseYear = audioItem.year;
        
        final boolean hasArtistName =
          (artistName != null && artistName.length() > 0);
        final boolean hasAlbumName =
          (albumName != null && albumName.length() > 0);
        final boolean hasReleaseYear =
          (releaseYear != null && releaseYear.length() > 0);
        
        /*
         * Append "(artist, album, year)" with the parts that are present.
         */
        if (hasArtistName == true || hasAlbumName == true || hasReleaseYear == true)
        {
          trackTitle += " (";
          
          if (hasArtistName == true)
          {
            trackTitle += artistName;
            
            if (hasAlbumName == true)
            {
              trackTitle += ", " + albumName;
            }
            
            if (hasReleaseYear == true)
            {
              trackTitle += ", " + releaseYear;
            }
          }
          else if (hasAlbumName == true)
          {
            trackTitle += albumName;
            
            if (hasReleaseYear == true)
            {
              trackTitle += ", " + releaseYear;
            }
          }
          else if (hasReleaseYear == true)
          {
            trackTitle += releaseYear;
          }
          
          trackTitle += ")";
        }
        
        if (audioItem.shouldShareUrl())
        {
          // trackTitle is non-empty on this branch, so the address follows a space.
          nowPlayingText = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + audioItem.uri;
        }
        else
        {
          nowPlayingText = trackTitle;
        }
      }
      else
      {
        final String uri = audioItem.uri;
        if (uri != null && uri.length() > 0)
        {
          nowPlayingText = audioItem.uri;
        }
      }
    }
    
    // An empty text stays empty, so callers that test for length 0 share the app name instead.
    return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
  }
  
  /**
   * Sends play, pause, stop, previous and next as start intents to the service class, and switches
   * the shuffle and repeat modes with a toast naming the new state.
   */
  @Override
  public void onClick(final View v)
  {
    if (v == null)
    {
      return;
    }
    
    final int id = v.getId();
    
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        // Play asks for the playlist's current index, or 0 with no playlist. Unlike playTrack, this
        // path leaves the service's resume flag set, so a paused track there resumes.
        audioService.startPosition = 0;
        
        final Intent intent = new Intent
        (
          audioService.getPlayAction(), 
          null, 
          this, 
          audioService.getClass()
        );
        intent.putExtra
        (
          "com.solvovia.populer.offline.extra.TRACK_INDEX", 
          playlist != null ? playlist.getCurrentIndex() : 0
        );
        intent.putExtra
        (
          "com.solvovia.populer.offline.extra.PLAYER_TYPE", 
          0
        );
        startService(intent);
        
        getEventPrefix();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
      {
        startService(new Intent
        (
          audioService.getPauseAction(), 
          null, 
          this, 
          audioService.getClass()
        ));
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
        startService(new Intent
        (
          audioService.getStopAction(), 
          null, 
          this, 
          audioService.getClass()
        ));
      }
    }
    else if (id == R.id.prev)
    {
      /*
       * Tell the service to go back if it plays this playlist, otherwise 
       * just move the playlist's current track.
       */
      if (isCurrentPlaylistPlaying() == true)
      {
        startService(new Intent
        (
          audioService.getPreviousAction(), 
          null, 
          this, 
          audioService.getClass()
        ));
      }
      else if (playlist != null)
      {
        playlist.previous();
        
        final RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText
        (
          this, 
          R.string.error_no_playlist, 
          Toast.LENGTH_LONG
        ).show();
      }
    }
    else if (id == R.id.next)
    {
      /*
       * Tell the service to advance if it plays this playlist, otherwise 
       * just move the playlist's current track.
       */
      if (isCurrentPlaylistPlaying() == true)
      {
        startService(new Intent
        (
          audioService.getNextAction(), 
          null, 
          this, 
          audioService.getClass()
        ));
      }
      else if (playlist != null)
      {
        playlist.next(Playlist.AdvanceType.MANUAL);
        
        final RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText
        (
          this, 
          R.string.error_no_playlist, 
          Toast.LENGTH_LONG
        ).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode through getShuffleMode.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode
        (
          Playlist.ShuffleMode.SHUFFLE, 
          getString(R.string.audio_shuffle_is_on)
        );
      }
      else
      {
        setShuffleMode
        (
          Playlist.ShuffleMode.SEQUENTIAL, 
          getString(R.string.audio_shuffle_is_off)
        );
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      /*
       * Cycle OFF -> ONE_TRACK -> ALL_TRACKS -> OFF.
       */
      switch (getRepeatMode())
      {
      case OFF:
        setRepeatMode
        (
          Playlist.RepeatMode.ONE_TRACK, 
          getString(R.string.repeating_current_song)
        );
        break;
      case ONE_TRACK:
        setRepeatMode
        (
          Playlist.RepeatMode.ALL_TRACKS, 
          getString(R.string.repeating_all_songs)
        );
        break;
      case ALL_TRACKS:
        setRepeatMode
        (
          Playlist.RepeatMode.OFF, 
          getString(R.string.repeat_is_off)
        );
        break;
      default:
        break;
      }
    }
  }
  
  /**
   * Show the progress indicator on the refresh action, or remember to show 
   * it once the action exists.
   */
  private void showRefreshAction()
  {
    if (refreshItem != null)
    {
      MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    }
    else
    {
      startProgressWhenReady = true;
    }
  }
  
  /**
   * Restore the refresh action without the progress indicator.
   */
  private void hideRefreshAction()
  {
    if (refreshItem != null)
    {
      MenuItemCompat.collapseActionView(refreshItem);
    }

    startProgressWhenReady = false;
  }
  
  /**
   * Refresh the playback UI based on the state of the playlist and audio service.
   */
  private void refreshPlaybackUi()
  {
    // Looks the seek bar up again on each call because onStop nulls it; without a seek bar nothing
    // here is updated.
    seekBar = (SeekBar)findViewById(R.id.seekbar);

    if (seekBar != null)
    {
      // Live controls only when the service holds this screen's playlist; otherwise everything
      // resets to the no-track state.
      if (audioService != null && isCurrentPlaylistPlaying() == true)
      {
        seekBar.setEnabled(true);

        if (audioService.isTrackLoaded() == true)
        {
          seekBar.setMax(audioService.getDuration());

          // The service's text replaces the title only when the title view was dropped, there is
          // no status text or it is the no-track placeholder, so a message set by the receiver
          // stays.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle(audioService.getNowPlayingText());
          }

          final int currentSeekPosition = audioService.getCurrentPosition();

          if (currentSeekPosition != -1)
          {
            seekBar.setProgress(currentSeekPosition);
            setCurrentTime(TimeFormat.format(currentSeekPosition));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          final int duration = audioService.getDuration();

          if (duration != -1)
          {
            setTotalTime(TimeFormat.format(duration));
          }
          else
          {
            setTotalTime("0:00");
          }

          // Starts the progress loop while playing; progressUpdater reposts itself each second.
          if (audioService.isPlaying() == true)
          {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }

        // A new listener is set on each refresh; a user drag seeks only while the service holds
        // this playlist, but the time label follows the drag in any case.
        seekBar.setOnSeekBarChangeListener
        (
          new SeekBar.OnSeekBarChangeListener()
          {
            @Override
            public final void onProgressChanged
            (
              final SeekBar bar,
              final int progress,
              final boolean fromUser
            )
            {
              if (fromUser == true && audioService != null)
              {
                if (isCurrentPlaylistPlaying() == true)
                {
                  audioService.seekTo(progress);
                }

                setCurrentTime(TimeFormat.format(progress));
              }
            }

            @Override
            public final void onStartTrackingTouch(final SeekBar bar)
            {
            }

            @Override
            public final void onStopTrackingTouch(final SeekBar bar)
            {
            }
          }
        );

        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      
      seekBar.setEnabled(false);
      seekBar.setProgress(0);

      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));

      stopBlinking();

      RecyclerView.Adapter adapter = recycler.getAdapter();
      if (adapter != null)
      {
        adapter.notifyDataSetChanged();
      }
    }
  }

  private void loadPlaylist(final long maxAgeMilliseconds)
  {
    // The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
    final Intent intent = new Intent
    (
      "com.solvovia.populer.offline.Audio543065.PlaylistManager.action.LOAD", 
      null, 
      this, 
      Audio543065_PlaylistManager.class
    );
    
    intent.putExtra
    (
      "com.solvovia.populer.offline.PlaylistManager.extra.FILENAME", 
      "Audio543065_playlist.json"
    );
    intent.putExtra
    (
      "com.solvovia.populer.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 
      maxAgeMilliseconds
    );
    
    startService(intent);
  }
  
  private void savePlaylist()
  {
    // Uses the same file name as loadPlaylist and expandPlaylist; PlaylistManagerReceiver takes no
    // action on the PLAYLIST_SAVED reply.
    final Intent intent = new Intent
    (
      "com.solvovia.populer.offline.Audio543065.PlaylistManager.action.SAVE", 
      null, 
      this, 
      Audio543065_PlaylistManager.class
    );
    
    intent.putExtra
    (
      "com.solvovia.populer.offline.PlaylistManager.extra.FILENAME", 
      "Audio543065_playlist.json"
    );
    
    /*
     * The playlist manager saves the current playlist.
     */
    Audio543065_PlaylistManager.setCurrentPlaylist(playlist);
    
    startService(intent);
  }
  
  private void updatePlayPauseButtons(final boolean playing)
  {
    // Pause shows only when playing and the service holds this playlist; whenever both buttons
    // exist, exactly one of them is visible.
    final boolean showPause = 
      playing == true && isCurrentPlaylistPlaying() == true;
    
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (showPause == true)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (showPause == true)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  private void updateShuffleButton(final Playlist.ShuffleMode shuffleMode)
  {
    final ImageButton shuffleButton = 
      (ImageButton)findViewById(R.id.indicator_shuffle);
    
    if (shuffleButton != null)
    {
      // SHUFFLE only recolors the button with the active color; any other mode also resets the
      // shuffle icon and uses the inactive color.
      switch (shuffleMode)
      {
      case SHUFFLE:
        shuffleButton.setColorFilter
        (
          activeColor, 
          PorterDuff.Mode.SRC_IN
        );
        break;
      default:
        shuffleButton.setImageDrawable
        (
          getResources().getDrawable
          (
            R.drawable.ic_shuffle_black_24dp
          )
        );
        shuffleButton.setColorFilter
        (
          inactiveColor, 
          PorterDuff.Mode.SRC_IN
        );
        break;
      } 
    }
  }
  
  private void updateRepeatButton(final Playlist.RepeatMode repeatMode)
  {
    final ImageView repeatButton = 
      (ImageView)findViewById(R.id.indicator_repeat);
    
    if (repeatButton != null)
    {
      switch (repeatMode)
      {
      // ONE_TRACK uses the repeat-one icon; ALL_TRACKS and the other modes share the repeat icon
      // and differ by active or inactive color.
      case ONE_TRACK:
        repeatButton.setImageDrawable
        (
          getResources().getDrawable
          (
            R.drawable.ic_repeat_one_black_24dp
          )
        );
        repeatButton.setColorFilter
        (
          activeColor, 
          PorterDuff.Mode.SRC_IN
        );
        break;
      case ALL_TRACKS:
        repeatButton.setImageDrawable
        (
          getResources().getDrawable
          (
            R.drawable.ic_repeat_black_24dp
          )
        );
        repeatButton.setColorFilter
        (
          ThemeUtils.resolveColor
          (
            this,
            R.attr.colorPrimary
          )
        );
        repeatButton.setColorFilter
        (
          activeColor, 
          PorterDuff.Mode.SRC_IN
        );
        break;
      default:
        repeatButton.setImageDrawable
        (
          getResources().getDrawable
          (
            R.drawable.ic_repeat_black_24dp
          )
        );
        repeatButton.setColorFilter
        (
          inactiveColor, 
          PorterDuff.Mode.SRC_IN
        );
        break;
      }
    }
  }
  
  private void updateModeButtons()
  {
    updateShuffleButton(getShuffleMode());
    updateRepeatButton(getRepeatMode());
  }

  private void showToast(final String message)
  {
    if (message == null || message.length() <= 0)
    {
      return;
    }
    
    if (toast == null)
    {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    
    if (toast != null)
    {
      toast.setText(message);
      toast.show();
    }
  }
  
  private void setTotalTime(final String time)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    
    if (totalTimeView != null)
    {
      totalTimeView.setText(time);
    }
  }
  
  private void setCurrentTime(final String time)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    
    if (currentTimeView != null)
    {
      currentTimeView.setText(time);
    }
  }
  
  private void setTrackTitle(final String title)
  {
    // statusText is updated even when the view cannot be found, so saved state and later
    // comparisons still see the text.
    statusText = title;
    
    if (titleView == null)
    {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    
    if (titleView != null)
    {
      titleView.setText(title);
    }
  }
  
  private void startBlinking()
  {
    if (blinker != null)
    {
      blinker.start();
    }
  }
  
  /**
   * Stop blinking and leave the current time visible.
   */
  private void stopBlinking()
  {
    // Nothing happens before currentTimeView has been looked up; afterwards the time is forced
    // visible, so stopping never leaves it hidden mid-blink.
    if (blinker != null && currentTimeView != null)
    {
      blinker.stop();

      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  private void resetProgress()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    
    setCurrentTime("0:00");
  }
  
  /**
   * Returns true if the cached file exists in the cache service's storage.
   */
  private boolean cacheFileExists(final String fileName)
  {
    // A missing cache service and a null or empty name count as absent.
    return 
      cacheService != null && 
      fileName != null && 
      fileName.length() > 0 && 
      new File(cacheService.getFilePath(fileName)).exists();
  }
  
  /**
   * Fill the track info fields from the item and the stream metadata.
   */
  private void setTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    // Stream metadata other than the shared empty value puts the song title under the item title,
    // two line breaks apart, and builds status, listener, peak, maximum and bitrate lines; a
    // status of 0 reads as offline.
    if (info != null && info != ShoutcastInfo.empty())
    {
      final String newline = System.getProperty("line.separator");

      if (info.getSongTitle().length() > 0)
      {
        trackInfoTitle = item.title + newline + newline + info.getSongTitle();
      }
      else
      {
        trackInfoTitle = item.title;
      }

      trackInfoShoutcast = new StringBuilder()
        .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
        .append(newline)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
        .append(newline)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
        .append(newline)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
        .append(newline)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
        .toString();
    }
    else
    {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }

    // Artist, album and year are cleared here, so the dialog hides those rows; the description
    // comes from the item.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }
  
  /**
   * Give the loaded playlist to the audio service, keeping the service's 
   * current track and state when it plays the same playlist.
   */
  private void syncServicePlaylist(final Playlist loadedPlaylist)
  {
    // If the service holds no playlist, it simply gets the loaded one. If its playlist matches
    // this screen's, the loaded one only takes the service's state. If it differs and is not the
    // same list as the loaded one, nothing changes and the service keeps its own.
    if (audioService != null && loadedPlaylist != null)
    {
      final Playlist servicePlaylist = audioService.getPlaylist();
      
      if (servicePlaylist != null)
      {
        Playlist.beginComparison();
        
        if (!servicePlaylist.matches(playlist))
        {
          if (!servicePlaylist.isSameAs(loadedPlaylist))
          {
            return;
          }
          
          int index = servicePlaylist.getCurrentIndex();
          
          // The service's index is trusted only when it points at the item the service is on;
          // otherwise that item is searched in the loaded list by item, then by address. Example:
          // the service's item found at 2 in the loaded list gives index 2.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            final AudioItem currentItem = audioService.getCurrentItem();
            
            if (currentItem != null)
            {
              index = loadedPlaylist.indexOf(currentItem);
              
              if (index == -1)
              {
                index = loadedPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          
          // An index of -1 or out of range leaves the loaded playlist's current index as it was.
          if (loadedPlaylist.isValidIndex(index))
          {
            loadedPlaylist.setCurrentIndex(index);
          }
        }
        
        // The loaded playlist takes the service's playback state so the list shows what the
        // service is doing.
        loadedPlaylist.playbackState = audioService.getState();
      }
      
      audioService.setPlaylist(loadedPlaylist);
      audioService.startPosition = 0;
    }
  }
  
  /**
   * Receives the broadcasts of the audio service.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive
    (
      final Context context, 
      final Intent intent
    )
    {
      final String action = intent.getAction();
      
      // Broadcasts about another screen's playlist are ignored entirely.
      if (isCurrentPlaylistPlaying() == false)
      {
        return;
      }
      
      if ("com.solvovia.populer.offline.broadcast.STATE_CHANGED".equals(action))
      {
        final String stateName = 
          intent.getStringExtra("com.solvovia.populer.offline.extra.STATE");
        
        intent.getIntExtra("com.solvovia.populer.offline.extra.PLAYER_TYPE", 0);
        
        // valueOf throws for a missing or unknown state name.
        switch (AudioService.PlaybackState.valueOf(stateName))
        {
        // While preparing, the pause button shows and the time resets to 0:00 before the track
        // starts.
        case Preparing:
          if (audioService != null)
          {
            setTrackTitle(audioService.getNowPlayingText());
          }
          
          updatePlayPauseButtons(true);
          stopBlinking();
          
          if (seekBar != null)
          {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          break;
        // On stop a real title is blanked, but the no-track placeholder is kept.
        case Stopped:
          resetProgress();
          updatePlayPauseButtons(false);
          stopBlinking();

          if (statusText != null && !statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle("");
          }
          break;
        case Playing:
          refreshPlaybackUi();
          updatePlayPauseButtons(true);
          stopBlinking();
          break;
        // A pause makes the current time blink until playing, stopping or preparing stops it.
        case Paused:
          updatePlayPauseButtons(false);
          startBlinking();
          break;
        default:
          break;
        }
        
        // Every state change redraws the list so the rows reflect the new state.
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      
      if ("com.solvovia.populer.offline.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          final int seekPosition =
            intent.getIntExtra("com.solvovia.populer.offline.extra.SEEK_POSITION", 0);
          
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormat.format(seekPosition));
        }
        return;
      }
      
      if ("com.solvovia.populer.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = 
          intent.getStringExtra
          (
            "com.solvovia.populer.offline.extra.NOW_PLAYING_TEXT"
          );
        
        // Empty text becomes the no-track placeholder; while the service is stopped, new text is
        // blanked unless the title already shows that placeholder.
        if (nowPlayingText == null || nowPlayingText.length() == 0)
        {
          nowPlayingText = getString(R.string.no_track);
        }
        else if 
        (
          audioService != null && 
          audioService.getState() == AudioService.PlaybackState.Stopped &&
          statusText != null && 
          !statusText.equals(getString(R.string.no_track))
        )
        {
          nowPlayingText = "";
        }
        
        setTrackTitle(nowPlayingText);
        return;
      }
      
      // Of the remaining actions only ERROR changes anything: its message replaces the title.
      if (
        !"com.solvovia.populer.offline.broadcast.TRACK_CHANGED".equals(action) &&
        "com.solvovia.populer.offline.broadcast.ERROR".equals(action)
      )
      {
        final String message = 
          intent.getStringExtra
          (
            "com.solvovia.populer.offline.extra.ERROR_MESSAGE"
          );
        
        if (message != null)
        {
          /*
           * Show the error in the title view.
           */
          setTrackTitle(message);
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive
    (
      final Context context, 
      final Intent intent
    )
    {
    }
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive
    (
      final Context context, 
      final Intent intent
    )
    {
      final String action = intent.getAction();
      
      if ("com.solvovia.populer.offline.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.solvovia.populer.offline.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }
  
  /**
   * Background task that brings the cache states of the playlist items up 
   * to date.
   */
  final class CacheSyncTask
    extends AsyncTask<Object, Object, Boolean>
  {
    /**
     * The task reaches the playlist, both services and the recycler through this activity
     * reference, from the background thread in doInBackground and from the main thread in
     * onPostExecute.
     */
    Audio543065 activity;
    
    @Override
    protected final void onCancelled()
    {
    }

    /**
     * Walks the playlist in the background and reconciles each cache entry with storage and with
     * the service: permanent entries lose that mark when their file is gone, downloaded ones
     * become permanent or reset to NONE, queued ones are queued again when auto-download is on,
     * and stale playing or streaming marks become STOPPED.
     */
    @Override
    protected final Boolean doInBackground(final Object... params)
    {
      boolean changed = false;
      
      if (activity.playlist != null && activity.cacheService != null)
      {
        // With file checks off no file counts as existing, so every permanent entry is unmarked
        // and every downloaded one reset to NONE.
        final boolean useStorage = CachePreferences.isFileCheckEnabled();
        final boolean keepCaching = CachePreferences.isAutoDownloadEnabled();
        
        if (activity.audioService != null)
        {
          final boolean playlistIsPlaying = 
            activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When another playlist is playing, the comparison item is AudioItem.empty(), and
          // itemIsCurrent has no effect because playlistIsPlaying is false.
          final AudioItem currentItem =
            playlistIsPlaying ? 
              activity.audioService.getCurrentItem() : AudioItem.empty();
          
          final int size = activity.playlist.size();
          
          for (int index = 0; index < size && !isCancelled(); ++index)
          {
            final AudioItem item = activity.playlist.getItem(index);
            if (item != null)
            {
              final String url = item.uri;
              final boolean itemIsCurrent =
                item.isSameTrack(currentItem);
              
              /*
               * Repair the cache state of a cached item whose file was removed.
               */
              if (activity.cacheService.hasCacheItem(url) == true)
              {
                final CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                if (cacheItem.permanent)
                {
                  if (!(useStorage && activity.cacheFileExists(cacheItem.fileName)))
                  {
                    activity.cacheService.setPermanent(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (useStorage && activity.cacheFileExists(cacheItem.fileName))
                  {
                    activity.cacheService.setPermanent(url, true);
                  }
                  else
                  {
                    activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                  }
                  
                  changed = true;
                }
                
                /*
                 * Start queued downloads, and stop items that are marked as 
                 * playing but are not the current item.
                 */
                final CacheItem.CacheState cacheState = cacheItem.state;
                
                if (keepCaching && cacheState == CacheItem.CacheState.QUEUED)
                {
                  if (item.isDownloadable() && !item.type.isLiveStream())
                  {
                    activity.cacheService.queueDownload(item.uri);
                  }
                }
                else if 
                (
                  (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                  (!playlistIsPlaying || !itemIsCurrent)
                )
                {
                  activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              
              /*
               * Mark the current item with the service's playback state.
               */
              if (playlistIsPlaying && itemIsCurrent)
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                  }
                  else
                  {
                    activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                  }
                }
                else
                {
                  // A current item that is neither playing nor paused keeps its cache state, and
                  // changed is not set for it.
                  if (!activity.audioService.isPaused())
                  {
                    continue;
                  }
                  
                  activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                }
                
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without the playback service only the storage checks run; nothing is queued or marked
          // stopped.
          final int size = activity.playlist.size();
          
          for (int index = 0; index < size && !isCancelled(); ++index)
          { 
            final AudioItem item = activity.playlist.getItem(index);
            if (item != null)
            {
              final String url = item.uri;
              
              if (activity.cacheService.hasCacheItem(url) == true)
              {
                final CacheItem cacheItem = 
                  activity.cacheService.getCacheItem(url);
                
                if (cacheItem.permanent)
                {
                  if (useStorage && activity.cacheFileExists(cacheItem.fileName))
                  {
                    continue;
                  }
                  
                  activity.cacheService.setPermanent(url, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  {
                    continue;
                  }
                  
                  if (useStorage && activity.cacheFileExists(cacheItem.fileName))
                  {
                    activity.cacheService.setPermanent(url, true);
                  }
                  else
                  {
                    activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                  }
                }
                
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.cacheService;
      }
      
      /*
       * Return true when the list must be refreshed.
       */
      return Boolean.valueOf(changed);
    }
    
    /**
     * Runs on the main thread, so the adapter is notified there.
     */
    @Override
    protected final void onPostExecute
    (
      final Boolean changed
    )
    {
      // changed is true only when some cache state changed, so the list is not redrawn for nothing.
      if (!isCancelled() && changed && activity.recycler != null)
      {
        final RecyclerView.Adapter adapter =
          activity.recycler.getAdapter();

        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  /**
   * Receives the broadcasts of the playlist manager.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    /**
     * Handles the playlist manager's replies: a loaded or expanded playlist replaces this
     * screen's, a failed load starts an expansion, and an expanding error stops the refresh
     * progress.
     */
    @Override
    public void onReceive
    (
      final Context context, 
      final Intent intent
    )
    {
      final String action = intent.getAction();
      
      if ("com.solvovia.populer.offline.Audio543065.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        /*
         * The service gets the new playlist if it has none or plays this one.
         */
        final boolean updateService = 
          audioService != null && 
          (
            audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSameAs(playlist)
          );
        
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        
        final Playlist loadedPlaylist = 
          Audio543065_PlaylistManager.getCurrentPlaylist();
        
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          // The stored modes override the ones read from the file, so the latest shuffle and
          // repeat choice carries over.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          
          syncServicePlaylist(playlist);
          
          refreshPlaylistAdapter();
          
          updateModeButtons();
          
          // Saves again at once, which also makes this object the manager's current playlist.
          savePlaylist();
          
          if (updateService == true)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          
          refreshPlaybackUi();
          
          if (
            audioService != null && 
            isCurrentPlaylistPlaying() == true &&
            audioService.getState() == AudioService.PlaybackState.Paused
          )
          {
            startBlinking();
          }
        }
        return;
      }
      
      // Starts an expansion when the manager reports that no playlist was loaded.
      if ("com.solvovia.populer.offline.Audio543065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      
      if ("com.solvovia.populer.offline.Audio543065.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Handled like a loaded playlist but without saving here, since expandPlaylist already
        // passed the save-after-expanding flag; the refresh progress stops afterwards even when no
        // playlist came back.
        final boolean updateService = 
          audioService != null && 
          (
            audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSameAs(playlist)
          );

        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();

        final Playlist loadedPlaylist = 
          Audio543065_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          
          syncServicePlaylist(playlist);

          refreshPlaylistAdapter();

          updateModeButtons();

          if (updateService == true)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        
        hideRefreshAction();
        return;
      }
      
      // Only ERROR is acted on; a saving or loading error returns at once without changes.
      if (
        !"com.solvovia.populer.offline.Audio543065.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
        "com.solvovia.populer.offline.Audio543065.PlaylistManager.broadcast.ERROR".equals(action)
      )
      {
        final String errorStatus =
          intent.getStringExtra
          (
            "com.solvovia.populer.offline.PlaylistManager.extra.STATUS"
          );
        
        if (errorStatus != null)
        {
          // valueOf throws for a status text that is not a PlaylistStatus name.
          switch (PlaylistStatus.valueOf(errorStatus))
          {
          case ERROR_SAVING:
            return;
          case ERROR_LOADING:
            return;
          case ERROR_EXPANDING:
            /*
             * Stop the refresh indicator.
             */
            hideRefreshAction();
            break;
          default:
            break;
          }
        }
      }
    }
  }
}
