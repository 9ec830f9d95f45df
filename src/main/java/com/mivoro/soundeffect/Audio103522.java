/*
 * Shows a list of audio tracks with play controls, a seek bar and shuffle/repeat indicators, and
 * drives a bound AudioService by sending it start-service intents for play, pause, stop, previous
 * and next. Tracks come either straight from resource arrays or, when the list is expandable,
 * through the Audio103522_PlaylistManager service, whose results come back through the playlist
 * receiver. Binding and receiver registration happen in onStart and are undone in onStop, so
 * service and broadcast handling only run while the activity is started. Shuffle and repeat modes
 * live in a private SharedPreferences file and are copied onto the activity's list and the
 * service's whenever they change. Long-press menus set ringtones, share text, manage the audio
 * cache and fetch track info through dialog-driven async tasks.
 */
package com.mivoro.soundeffect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * <p>Main Activity</p>
 */
public class Audio103522 extends SherlockListActivity implements View.OnClickListener
{
    // Preferences
    /** Name of the {@link android.content.SharedPreferences} file */
    private static final String PREFERENCES_FILE = "com.mivoro.soundeffect.AudioActivity";
    /** Key for the playlist mode preference (shuffle on or off) */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /** Key for the repeat mode preference (off, repeat one, repeat all) */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    static boolean changingPlayer = true;

    /** Helper deciding whether the ActionBar home button acts as "up" */
    private static HomeUpHelper homeUpHelper = new HomeUpHelper();
    
    // Dialog IDs
    private static final int ABOUT_DIALOG = 0;
    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog;
     * preparing the spinner dialog starts the info fetch, and the info dialog shows the fields
     * that fetch fills in.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    
    // Playlist info
    /** Theme used for the ActionBar, or -1 if not yet known */
    int themeId = -1;
    /** Player type to use */
    private PlayerType playerType = PlayerType.STREAM;
    /** Playlist to use */
    Playlist playlist;
    
    // Toast used for displaying status messages
    private Toast toast = null;
    
    // Playback status
    /** Current textual description of player state, or the track played */
    String statusText;

    /** SeekBar used to display progress toward end of track, and to rewind/fast-forward */
    SeekBar seekBar;
    /** TextView used to display current position */
    TextView timeCurrentView;
    /** TextView used to display duration of track */
    private TextView timeTotalView;
                
    // AudioService
    /** Local reference to AudioService */
    AudioService audioService;
    /** Boolean indicating whether AudioService is bound */
    boolean serviceBound = false;
    /** Boolean indicating whether service connection or service reference is
     * in the process of being established */
    private boolean serviceBindRequested = false;
    /** Connection used to bind AudioService to this Activity */
    private ServiceConnection audioServiceConnection = new Audio103522AudioServiceConnection(this);

    // AudioCacheService
    AudioCacheService audioCacheService;
    /**
     * audioCacheService stays null until something sets it; while it is null, the cache actions in
     * onContextItemSelected fall back to start-service intents, except cancel, which needs the
     * bound service.
     */
    private ServiceConnection audioCacheServiceConnection = new Audio103522AudioCacheServiceConnection(this);
        
    // Handler for posting runnables to UI thread
    private final Handler uiHandler = new Handler();

    // Blinks the current position while playback is paused
    ProgressIndicator progressIndicator = new ProgressIndicator(new TimeBlinkRunnable(this));
            
    // Runnable used to update seekBar in UI thread
    Runnable seekUpdater = new SeekUpdateRunnable(this);
    
    // Flag to control whether options menu items and context menu items are displayed
    private boolean allowRingtone = true;
    /**
     * Each flag gates both adding its context-menu item and acting on it when chosen, so clearing
     * one hides the item and also ignores a selection of it.
     */
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;

    // Flag to control whether the Share option is shown in the context menu
    private boolean allowShare = true;

    // Share action
    private boolean showShareAction = true;

    // Reference to action menu item
    private MenuItem refreshMenuItem;
    // Flag indicating whether to start progress indicator on refresh action after 
    // onCreateOptionsMenu is called
    private boolean startProgressWhenReady;
    // Flag to control whether the refresh action is shown
    private boolean needRefreshAction;

    // Flag indicating whether this list can be expanded
    private boolean playlistExpandable;

    // Flag indicating whether playback should start from the first track once the list is shown
    boolean startPlaybackPending;
    
    // State indicating whether configuration is changing
    private boolean configChanging;
    
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private android.os.AsyncTask<?, ?, ?> metadataTask;
    
    // Fields for restoring saved state
    private Parcelable listState;
    
    // BroadcastReceiver for AudioService
    private Audio103522$AudioServiceReceiver audioServiceReceiver;
        
    // BroadcastReceiver for SetRingtoneService
    private Audio103522$SetRingtoneReceiver ringtoneReceiver;

    // BroadcastReceiver for Audio103522_PlaylistManager
    private Audio103522$PlaylistManagerReceiver playlistManagerReceiver;
    
    boolean blinkVisible = false;
    boolean unusedFlag2;
        
    // Info to display in TrackInfoDialog
    // Views created in TrackInfoDialog
    private View trackInfoView;
    // Strings used in onPrepareDialog()
    String trackInfoTitle;
    /**
     * The track-info strings are filled by setTrackInfo, saved and restored across recreation, and
     * rendered by onPrepareDialog, where an empty or null value hides that section.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Scroll position in TrackInfoDialog
    int trackInfoScrollY;
    // Flag used by onPrepareDialog()
    boolean showingTrackInfo;
    
    // Item we're getting track info on
    AudioItem trackInfoItem;

    // Task used to get track info
    TrackInfoTask trackInfoTask;
    
    // Last page HTML seen for a stream's track info
    volatile String lastPageHtml;
        
    TrackInfoLoader listTask;

    // Offset added to list positions to get playlist indices
    private int listOffset;
            
    // Keep track of display rotation
    private int lastRotation = -1;
    
    /**
     * Builds the screen in a fixed order: inflate the controls, wire the buttons, theme the
     * ActionBar, restore saved fields, then decide where the playlist comes from. The restore must
     * come before that decision because showingTrackInfo and the saved track-info item choose the
     * maximum age of the load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.audio_list);
                
        // Inflate the music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub leaves the view tree once inflated, so this runs once per layout; View.NO_ID
        // makes the inflated root keep its own id from the layout instead of taking the stub's.
        if (stub != null) 
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View instance = stub.inflate();
            
            if (instance == null)
            {
                stub.setVisibility(View.GONE);
            }
            else
            {
                TextView trackTitleView = (TextView)instance.findViewById(R.id.track_title);
                if (trackTitleView != null)
                {
                    try
                    {
                        // parseColor throws IllegalArgumentException for a bad string; catching it
                        // means a colour problem never aborts onCreate.
                        trackTitleView.setTextColor(Color.parseColor("#bebebe"));
                    }
                    catch(IllegalArgumentException e)
                    {
                        // Not a valid color, ignore
                    }
                }
            }
        }

        // Buttons
        if (playButton == null)
        {
            // Play/Pause
            playButton = (ImageButton)findViewById(R.id.play);
        }
        
        // The buttons are found once and kept in fields; updatePlayPauseButtons repeats the same
        // lazy lookup for the case where they weren't found here.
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
        
        // Previous track
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        
        // Next track
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        
        // Shuffle indicator
        View shuffleIndicatorBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleIndicatorBox != null)
        {
            shuffleIndicatorBox.setOnClickListener(this);
        }
        
        // Repeat indicator
        View repeatIndicatorBox = findViewById(R.id.indicator_repeat_box);
        if (repeatIndicatorBox != null)
        {
            repeatIndicatorBox.setOnClickListener(this);
        }

        // themeId starts at -1 on every new instance, so this normally takes the theme from
        // ActionBarHelper each time the activity is created.
        if (themeId == -1)
        {
            // Use default theme
            themeId = ActionBarHelper.getThemeStyle(this);
        }
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            ActionBarHelper.setHomeUpEnabled(actionBar, 
                    false, 
                    homeUpHelper.shouldUseHomeAsUp(this, "list"));
            
            ActionBarHelper.applyActivityTheme(this, actionBar, themeId);
        }

        ListView lv = getListView();
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(lv);

        // Background image and its translucent overlay
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null)
        {
            ImageLoader.load(backgroundImage, getResources(), R.drawable.audio103522_background_image);
        }

        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null)
        {
            frosting.setBackgroundColor(0x7F333333);
        }

        // Becomes true when the saved state held a pending track-info item or an open info dialog;
        // it makes the playlist load below ignore the usual one-day age limit.
        boolean hasTrackInfo = false;

        // Restore state if savedInstanceState is non-null
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Key strings must match those written in onSaveInstanceState exactly; a mismatch
            // quietly restores null or false.
            lastPageHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            hasTrackInfo = (trackInfoItem != null) || showingTrackInfo;
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle stores the value back into statusText and caches the title view found
            // by id.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Cleared on every create, so a pending autostart never survives recreation; refreshList
        // only starts playback while this is true.
        startPlaybackPending = false;
        
        // If the manager is already loading or expanding, no new request is sent and the list is
        // left to arrive by broadcast; only the expanding case shows the spinner below.
        if (!Audio103522_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, 
                    R.array.Audio103522_track_types, R.array.Audio103522_track_files);

            if (playlistExpandable)
            {
                // This list can be expanded; start the load
                needRefreshAction = true;
                
                // When restoring track info, load regardless of age;
                // otherwise accept a saved list up to one day old
                long maxAge = (!showingTrackInfo && !hasTrackInfo) 
                        ? 86400000L
                        : 0L;
                
                // Example: a fresh start has both flags false, so maxAge is 86400000 ms, one day;
                // restoring an open info dialog or a pending fetch passes 0 instead.
                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // shuffle and repeat taken from preferences, so it is ready before refreshList
                // runs.
                playlist = new PlaylistBuilder(this)
                        .setFolder("Audio103522/playlist_551595_495624_103522")
                        .setTracks(this, 
                                R.array.Audio103522_track_files, 
                                R.array.Audio103522_track_titles,
                                R.array.Audio103522_track_descriptions,
                                R.array.Audio103522_track_types)
                        .setFetchMode(PlaylistType.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setClassName(getClass().getName())
                        .build();

                refreshList(lv);
            }
        }
        else
        {
            // On a fresh instance the expandable and refresh flags weren't restored from a bundle,
            // so they are computed here; after recreation the saved values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, 
                        R.array.Audio103522_track_types, R.array.Audio103522_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            // Only an expansion in progress shows the spinner; showRefreshProgress just records
            // the request if the options menu isn't built yet.
            if (Audio103522_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }
                
        // Volume keys control music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout root = (LinearLayout)findViewById(R.id.contentLayout);
        LifecycleTracker.attachContent(this, root);
        ScreenHelper.apply(this);
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
    }
    
    /**
     * Helper method for constructing now playing text
     * 
     * @param audioItem Item to build now playing text for
     */
    private String describeItem(AudioItem audioItem)
    {
        // Produces "title (artist, album, year) url" and wraps it in the listening_to string,
        // including only the parts that are non-empty. Example: title T, no artist, album A, year
        // Y and a public URL u give "T (A, Y) u". With no title the URL alone is used and artist,
        // album and year are skipped; with neither the format gets an empty string.
        String nowPlayingText = "";
        
        // Get title from list item if possible, otherwise no title
        if (audioItem != null)
        {
            nowPlayingText = audioItem.getTitle();
            if ((nowPlayingText == null) || (nowPlayingText.length() <= 0))
            {
                nowPlayingText = audioItem.getUrl();
                if ((nowPlayingText == null) || (nowPlayingText.length() <= 0))
                {
                    nowPlayingText = "";
                }
                else
                {
                    nowPlayingText = audioItem.getUrl();
                }
            }
            else
            {
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getYear();
                
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                
                // Build artist/album/year string to display in parentheses
                // if one or more of these is non-empty
                if (hasArtist || hasAlbum || hasYear)
                {
                    // Parentheses
                    nowPlayingText += " (";
                    
                    if (hasArtist)
                    {
                        // artist
                        nowPlayingText += artist;
                        
                        // artist[, album]
                        if (hasAlbum)
                        {
                            nowPlayingText += ", " + album;
                        }
                        
                        // artist[, album][, year]
                        if (hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        // album
                        nowPlayingText += album;
                        
                        if (hasYear)
                        {
                            // album[, year]
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        // year
                        nowPlayingText += year;
                    }
                    
                    // Closing parenthesis
                    nowPlayingText += ")";
                }
                
                // hasPublicUrl decides whether the link is appended; a space separates it from any
                // text before it.
                if (audioItem.hasPublicUrl())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }
                    
                    nowPlayingText += audioItem.getUrl();
                }
            }
        }
        
        // The single return always passes through the listening_to format, even when
        // nowPlayingText is empty.
        return getString(R.string.listening_to, nowPlayingText);
    }
    
    /**
     * Helper method for saving an item as the current setting for the 
     * specified ringtoneType.
     * 
     * @param itemIndex      Index of the AudioItem in the list
     * @param ringtoneType   Type of ringtone to set the item as: 
     * RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, or 
     * RingtoneManager.TYPE_ALARM. 
     */
    private void setItemAsRingtone(int itemIndex, int ringtoneType)
    {
        // External storage must be mounted before anything else is checked; otherwise a toast
        // naming the ringtone type is shown and no service starts.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // Get the item used to build the listing
            AudioItem audioItem = null;

            if (playlist != null)
            {
                // An out-of-range index leaves audioItem null, which leads to the
                // could-not-get-item toast below.
                if (playlist.isValidIndex(itemIndex))
                {
                    audioItem = playlist.getItem(itemIndex);
                }

                if (audioItem != null)
                {
                    // Live streams are refused for every type; the ringtone type is also refused
                    // when isPhoneDevice reports no telephony, while notification and alarm sounds
                    // are still allowed there.
                    if (audioItem.getUrlType().isStream())
                    {
                        Toast.makeText(this, 
                                getString(R.string.unable_to_set_live_stream, 
                                        ringtoneTypeName(ringtoneType)), 
                                Toast.LENGTH_LONG).show();
                    }
                    else if ((!isPhoneDevice()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, 
                                R.string.unable_to_set_ringtone_on_wifi, 
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service gets the item, the playlist folder and the type; its outcome
                        // comes back as the RINGTONE_SET or ERROR broadcast delivered to the
                        // ringtone receiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, 
                            R.string.error_could_not_get_selected_item, 
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, 
                        R.string.error_no_playlist, 
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, 
                    getString(R.string.unable_to_set_no_external_storage, 
                            ringtoneTypeName(ringtoneType)), 
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager service to read the saved JSON list, passing maxAgeMilliseconds through
     * unchanged; the outcome arrives as the loaded or not-loaded broadcast handled by the playlist
     * receiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        // Start the task
        Intent intent = new Intent("com.mivoro.soundeffect.Audio103522.PlaylistManager.action.LOAD",
                null, this, Audio103522_PlaylistManager.class);
        intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103522_playlist.json");
        intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        
        startService(intent);
    }
        
    /**
     * Helper used to set the current Adapter for the list view.
     * Does nothing if listView is null.
     * 
     * @param listView ListView to be updated
     */
    void refreshList(ListView listView)
    {
        if (listView != null)
        {
            // Set or refresh the list adapter
            if (getListAdapter() == null)
            {
                // The first call creates the adapter; later calls give the existing adapter the
                // current list so rows redraw without replacing the adapter.
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio103522));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            
            // Restore list position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                // Position written by savePlaybackState: the first visible row and its pixel
                // offset from the top, both 0 when nothing was saved yet.
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
    
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            
            // Autostart runs at most once: it plays track 0 only when the service is stopped, or
            // paused on another list, so a paused track of this list is left alone and a list
            // already playing elsewhere isn't interrupted. The flag is cleared whether or not
            // playback started, once list and service exist.
            if (startPlaybackPending && (playlist != null) && (audioService != null))
            {
                boolean match = playlist.containsItemsOf(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        ((audioService.isPaused()) && (!match)))
                {
                    playTrackAt(0);
                }
                
                startPlaybackPending = false;
            }
        }
    }

    /**
     * Fills in the track info fields from the item and, for streams, its metadata.
     * 
     * @param audioItem      Item the info is about
     * @param metadata       The stream's metadata
     */
    void setTrackInfo(AudioItem audioItem, StreamMetadata metadata)
    {
        // metadata is compared by identity with StreamMetadata.empty(), so only the object that
        // call returns counts as no metadata.
        if ((metadata != null) && (metadata != StreamMetadata.empty()))
        {
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
            {
                // With a song title, the title is the item title, a blank line, then the song
                // title, e.g. "Station" + separator + separator + "Song".
                trackInfoTitle = audioItem.getTitle() + separator + separator + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = audioItem.getTitle();
            }

            // Five lines joined by the platform line separator: online or offline (any non-zero
            // stream status is online), current and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStreamStatus() != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.getCurrentListeners()),
                            Integer.valueOf(metadata.getUniqueListeners())))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.getPeakListeners())))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.getMaxListeners())))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.getBitrate())))
                    .toString();
        }
        else
        {
            trackInfoTitle = audioItem.getTitle();
            trackInfoShoutcast = "";
        }

        // Artist, album and year are blanked for every item passed through here, so
        // onPrepareDialog hides those three sections for info built by this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // A null or empty description hides the description section in onPrepareDialog.
        trackInfoDescription = audioItem.getDescription();
    }
    
    /**
     * Helper used to display the Track Info dialog.
     * 
     * @param audioItem      Item used to retrieve metadata
     * @param metadata       The stream's metadata
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata)
    {
        // Clearing both marks the fetch as finished, so onSaveInstanceState stops saving the item;
        // the display work is posted to the UI thread rather than run in the caller.
        trackInfoTask = null;
        trackInfoItem = null;
        
        if (uiHandler != null)
        {
            uiHandler.post(new TrackInfoPoster(this, audioItem, metadata));
        }
    }
    
    /**
     * Updates the shuffle indicator to reflect playlistMode
     * 
     * @param playlistMode   PlaylistMode to show
     */
    private void updateShuffleIndicator(PlaylistMode playlistMode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch(playlistMode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                    
                case SHUFFLE:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                    
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }
    
    /**
     * Sets the shuffle mode used for the current playlist and the
     * global default.
     * 
     * @param playlistMode   New PlaylistMode to set
     * @param msg            Toast message to show, or null if none
     */
    private void setShuffleMode(PlaylistMode playlistMode, String msg)
    {
        if (playlist != null)
        {
            playlist.setPlaylistMode(playlistMode);
            
            // shuffle() is called each time SHUFFLE is set, even if the list was already in
            // shuffle mode.
            if (playlistMode == PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        
        Playlist servicePlaylist = (audioService != null) 
                ? audioService.getPlaylist()
                : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.setPlaylistMode(playlistMode);
            
            // Shuffle the service's playlist unless it already matches this one
            if (playlistMode == PlaylistMode.SHUFFLE)
            {
                // hasSameShuffle decides whether the service's list already matches this one; if
                // it doesn't, or there is no activity list, the service list gets its own
                // shuffle() call.
                boolean sameList = (playlist != null) ? servicePlaylist.hasSameShuffle(playlist) : false;
                if (!sameList)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(playlistMode);
        
        // Save to preferences
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(PLAYLIST_MODE, playlistMode.name());
                // commit writes synchronously, so getPlaylistMode, which reads this same key, sees
                // the new value straight away.
                prefsEditor.commit();
            }
        }
        
        if ((msg != null) && (msg.length() > 0))
        {
            showToast(msg);
        }
    }
    
    /**
     * Updates the repeat indicator to reflect repeatMode
     * 
     * @param repeatMode   RepeatMode to show
     */
    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch(repeatMode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                    
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                    
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                    
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }
    
    /**
     * Sets the repeat mode used for the current playlist and the
     * global default.
     * 
     * @param repeatMode     New RepeatMode to set
     * @param msg            Toast message to show, or null if none
     */
    private void setRepeatMode(RepeatMode repeatMode, String msg)
    {
        // Unlike shuffle, repeat is set on the service itself rather than on the service's
        // playlist.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        
        if (playlist != null)
        {
            playlist.setRepeatMode(repeatMode);
        }
        
        updateRepeatIndicator(repeatMode);
        
        // Save to preferences
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0))
        {
            showToast(msg);
        }
    }

    /**
     * Updates both mode indicators from the saved settings.
     */
    void updateModeIndicators()
    {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Play and pause buttons
    private ImageButton playButton;
    private ImageButton pauseButton;
        
    void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only when playing is true and the service is on this list; e.g.
        // playing=true while the service plays another list still shows play.
        boolean show = playing && isPlayingPlaylist();
        
        // Show the pause button if playing, otherwise show the play button
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play); 
        }
        if (playButton != null)
        {
            playButton.setVisibility(show ? View.GONE: View.VISIBLE);
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause); 
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(show ? View.VISIBLE: View.GONE);
        }
    }

    /**
     * Checks whether a file for the given URI exists in the audio cache.
     * 
     * @param uri URI of the item
     * 
     * @return True if the cache service is bound and the cached file exists
     */
    boolean isCachedFile(String uri)
    {
        // Short-circuit order keeps getPath from being called without a cache service or with a
        // null or empty uri.
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Helper method used to determine whether to load new page html
     * 
     * @param html New HTML to compare with the last one seen
     * 
     * @return True if html is non-null and differs from lastPageHtml
     */
    boolean hasNewHtml(String html)
    {
        // A null argument returns false, so onPrepareDialog then shows empty stream metadata
        // instead of starting a fetch.
        return (html != null) && (!html.equals(lastPageHtml));
    }

    /**
     * Selects index in the activity list and reads the same index from the adapter; getListAdapter
     * must already be set and the index within its range, because getItem is called without a
     * check.
     */
    void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // The adapter item is only tested for null; a null item, or a null service, stops here
        // after the list's index has already been changed.
        AudioItem stream = (AudioItem)getListAdapter().getItem(index);
        if ((stream != null) && (audioService != null))
        {
            // The service gets this activity's list before the play intent, so TRACK_INDEX refers
            // to a position in that list.
            audioService.setPlaylist(playlist);
            audioService.applyPlaylist();
            audioService.setChangingPlayer(false);
            
            // Load and play new track
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivoro.soundeffect.extra.TRACK_INDEX", index);
            
            startService(intent);

            // Look up the track title view again on next use
            trackTitleView = null;
            
            // If we weren't previously bound to the service, do so now
            if (!serviceBound)
            {
                // The play intent itself is used to bind; setting serviceBindRequested keeps
                // onStart from binding again while this bind is pending. When already bound, the
                // seek bar is refreshed at once instead.
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Hands the new playlist to the service, keeping the service's current track
     * selected in it where possible.
     * 
     * @param newPlaylist Playlist to hand to the service
     */
    void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without both a service and a list.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null)
            {
                Playlist.verifyState();

                // When the service list equals the activity's list, the index search is skipped
                // and only the player state is copied.
                if (!audioPlaylist.isEqualTo(playlist))
                {
                    // If the service holds a list that doesn't contain the new list's items, the
                    // method returns and the service keeps its own list untouched.
                    if (!audioPlaylist.containsItemsOf(newPlaylist))
                    {
                        return;
                    }

                    // The service list's index is trusted only when it points at the item the
                    // service reports as current; otherwise that item is searched for in the new
                    // list, first by item and then by URL.
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || 
                        (!AudioItem.isSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            
                            // If that doesn't work, look for the same URI
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUrl(audioItem.getUrl());
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    
                    // A -1 from both searches fails isValidIndex, so the new list keeps whatever
                    // index it already had.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                
                // Sync with the audio service
                newPlaylist.setPlayerState(audioService.getPlayerState());
            }

            // Also reached when the service has no list yet, which hands the new list over without
            // any index matching or state copy.
            audioService.setPlaylist(newPlaylist);
            audioService.applyPlaylist();
        }
    }

    /**
     * Displays a toast message.
     * 
     * @param msg String containing the toast message
     */
    private void showToast(String msg)
    {
        if ((msg != null) && (msg.length() > 0))
        {
            // One Toast is created lazily and reused, so a new message replaces the text of the
            // one already showing.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Returns a human-readable description for ringtoneType (ringtone,
     * notification sound, alarm sound) 
     * 
     * @param ringtoneType Ringtone type to convert to text
     * 
     * @return Human-readable description in the current locale
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        String name = null;
        
        switch(ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
            
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
            
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
            
        default:
            // Only the three RingtoneManager types are accepted; any other value throws
            // IllegalArgumentException to the caller.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        
        return name;
    }

    /**
     * Convenience method for setting the duration display's text.
     *
     * @param duration String containing the time to display
     */
    private void setTimeTotal(String duration)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }

        if (timeTotalView != null)
        {
            timeTotalView.setText(duration);
        }
    }

    /**
     * Convenience method for setting the display for current position.
     *
     * @param time String containing the time to display
     */
    final void setTimeCurrent(String time)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Resets the seek bar and current position display to zero.
     */
    void resetSeekBar()
    {
        // Looked up again when onStop has cleared the field.
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setTimeCurrent("0:00");
    }

    /**
     * Stops blinking the current position and makes it visible.
     */
    void stopTimeBlink()
    {
        // Both steps sit behind the same check, so if the time view hasn't been looked up yet the
        // blink isn't stopped either.
        if ((progressIndicator != null) && (timeCurrentView != null))
        {
            progressIndicator.stopBlinking();
            // The label is forced visible in case the blink left it hidden.
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts blinking the current position.
     */
    void startTimeBlink()
    {
        if (progressIndicator != null)
        {
            progressIndicator.startBlinking();
        }
    }
    
    /**
     * Starts IntentService used to expand the list.
     */
    final void expandPlaylist()
    {
        Intent intent = new Intent("com.mivoro.soundeffect.Audio103522.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio103522_PlaylistManager.class);
        
        // The shell carries folder, modes and class name but no tracks; it goes into the manager's
        // static slot, and the service is given the four resource-array ids, the file name and the
        // save-after flag.
        Playlist playlistRef = new PlaylistBuilder(this)
        .setFolder("Audio103522/playlist_551595_495624_103522")
        .setFetchMode(PlaylistType.AUTOMATIC)
        .setPlaylistMode(getPlaylistMode())
        .setRepeatMode(getRepeatMode())
        .setClassName(getClass().getName())
        .build();

        // If build() gives null the user is told and the current list is redrawn without
        // expanding.
        if (playlistRef != null)
        {
            Audio103522_PlaylistManager.setCurrentPlaylist(playlistRef);
            intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILES_RES_ID", 
                    R.array.Audio103522_track_files);
            intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.TITLES_RES_ID", 
                    R.array.Audio103522_track_titles);
            intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                    R.array.Audio103522_track_descriptions);
            intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                    R.array.Audio103522_track_types);
            intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", 
                    "Audio103522_playlist.json");
            intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
                    true);
            
            startService(intent);
            // The spinner stays until the expanded or expansion-error broadcast hides it, or until
            // onStop does.
            showRefreshProgress();
        }
        else
        {
            Toast.makeText(this, R.string.unable_to_expand_playlist, 
                    Toast.LENGTH_LONG).show();
            
            refreshList(getListView());
        }
    }

    // Current track title
    private TextView trackTitleView;
        
    /**
     * Convenience method for setting track title text.
     * 
     * @param title String containing the title to display for the current track
     */
    final void setTrackTitle(String title)
    {
        // statusText is set even when the view isn't found, so saved state and the receivers'
        // no-track comparisons see the latest title.
        statusText = title;
        
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Convenience method for getting the activity's saved repeat mode.
     * 
     * @return Saved repeat mode, default or last used, or OFF if not found.
     */
    final RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;
        
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (prefs != null)
        {
            // The stored name goes through valueOf, which throws if the stored string isn't a
            // RepeatMode name; with nothing stored, OFF is used.
            repeatMode = RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE, RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.getRepeatMode();
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }
        
        return repeatMode;
    }

    /**
     * Convenience method for getting the activity's shuffle mode setting.
     * 
     * @return Saved playlist mode, default or last used, or SEQUENTIAL if not found.
     */
    final PlaylistMode getPlaylistMode()
    {
        PlaylistMode playlistMode = null;
        
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (prefs != null)
        {
            // With nothing stored, SEQUENTIAL is used; the preference is what both toggles and
            // menu check marks read.
            playlistMode = PlaylistMode.valueOf(
                    prefs.getString(PLAYLIST_MODE, PlaylistMode.SEQUENTIAL.name()));
        }
        
        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.getPlaylistMode();
            }
            else if (audioService != null)
            {
                playlistMode = audioService.getPlaylistMode();
            }
            else
            {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        
        return playlistMode;
    }
    
    private void savePlaybackState()
    {
        // Stores the first visible row and its top offset in pixels (0 when the list has no child
        // views), which refreshList later passes to setSelectionFromTop.
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int top = (view == null) ? 0 : view.getTop();
        
        // Save list info
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putInt("listIndex", index);
                prefsEditor.putInt("listTop", top);
                
                // Player state and current track are stored as well, in the per-activity
                // preferences from getPreferences rather than the shared modes file.
                if (playlist != null)
                {
                    prefsEditor.putString("playerState", playlist.getPlayerState().name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns whether the service is playing this activity's playlist.
     */
    final boolean isPlayingPlaylist()
    {
        // The activity list's containsItemsOf is asked with the service's list as argument; a null
        // service or list gives false, which also shuts off all audio receiver updates.
        return (audioService != null) && (playlist != null) && playlist.containsItemsOf(audioService.getPlaylist());
    }
    
    /**
     * Event handler method for the media control buttons.
     *
     * @param v Button that was clicked
     */
	@Override
    public void onClick(View v) 
    {            
        if (v != null)
        {
            switch(v.getId())
            {
                // Play always hands this list to the service first, so it plays from the activity
                // list's current index, or from 0 when there is no list.
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.applyPlaylist();
                        
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        intent.putExtra("com.mivoro.soundeffect.extra.TRACK_INDEX", 
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
                        
                        startService(intent);
                    }
                    break;
                    
                case R.id.pause:
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getPauseAction(), 
                                null, this, audioService.getClass()));
                    }
                    break;
                    
                case R.id.stop:
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getStopAction(), 
                                null, this, audioService.getClass()));
                    }
                    break;
                    
                // When the service is on another list, previous and next only move this list's
                // selection and redraw rows, without starting playback.
                case R.id.prev:
                    // Previous track
                    if (isPlayingPlaylist())
                    {
                        startService(new Intent(audioService.getPreviousAction(), 
                                null, this, audioService.getClass()));
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();

                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, 
                                    R.string.error_no_playlist, 
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                    
                case R.id.next:
                    // Next track
                    if (isPlayingPlaylist())
                    {
                        startService(new Intent(audioService.getNextAction(), 
                                null, this, audioService.getClass()));
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // Advance playlist manually
                            playlist.next(AdvanceReason.MANUAL);
                            
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, 
                                    R.string.error_no_playlist, 
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    
                    break;
                    
                case R.id.indicator_shuffle_box:
                    // The toggle reads the stored mode rather than the list's, so it stays in step
                    // with the menu check marks set in onPrepareOptionsMenu.
                    if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
                    {
                        setShuffleMode(PlaylistMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(PlaylistMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                    
                case R.id.indicator_repeat_box:
                    RepeatMode repeatMode = getRepeatMode();
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
                    // each new mode.
                    switch(repeatMode)
                    {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, 
                                getString(R.string.repeating_current_song));
                        break;
                        
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, 
                                getString(R.string.repeating_all_songs));
                        break;
                        
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                    }
                    
                    break;

                default:
                    break;
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        // The menu item id carries the row position and the group id the action; listOffset
        // converts the row into a playlist index, e.g. row 3 with offset 0 is index 3.
        boolean handled = true;
        
        // Get the position in the list
        int itemIndex = item.getItemId();
        // An id of -1 isn't a row, so the superclass handles it untouched.
        if (itemIndex != -1)
        {
            itemIndex += listOffset;        

            switch(item.getGroupId())
            {
            // Groups 1 to 4 and 6 are the ones onCreateContextMenu adds; each ringtone group
            // rechecks its allow flag before acting.
            case 1:
                // Ringtone
                if (allowRingtone)
                {
                    setItemAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                
            case 2:
                // Notification sound
                if (allowNotificationSound)
                {
                    setItemAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                
            case 3:
                // Alarm sound
                if (allowAlarmSound)
                {
                    setItemAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
                
            case 4:
                // Share
                if (allowShare)
                {
                    Intent shareIntent = null;
                    
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            String nowPlaying = describeItem(audioItem);
    
                            // If no title is set, default to name of theme
                            if (nowPlaying.length() == 0)
                            {
                                nowPlaying = getString(R.string.listening_to, 
                                        ActionBarHelper.getThemeName(this, themeId));
                            }
                            
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                    nowPlaying);
                        }
                        else
                        {
                            Toast.makeText(this, 
                                    R.string.error_could_not_get_selected_item, 
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, 
                                R.string.error_no_playlist, 
                                Toast.LENGTH_LONG).show();
                    }
                    
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
                
            case 6:
                // Track Info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        audioItem.getUrlType().isStream();
                        
                        // The item must be stored before showDialog, because preparing the spinner
                        // dialog reads trackInfoItem to start the fetch and posts a no-item
                        // callback when it is null.
                        trackInfoItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
                
            case 11:
                // Download to cache and autoplay
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    // Only cacheable, non-stream items download; with the cache service bound the
                    // call is direct, otherwise a DOWNLOAD intent starts the service with the URL
                    // and the autoplay flag.
                    if (( audioItem != null) && (audioItem.isCacheable()) && (!audioItem.getUrlType().isStream()))
                    {
                        if (audioCacheService != null)
                        {
                            // Group 12 makes the same call with the last argument false, matching
                            // the AUTOPLAY extra each group puts on its fallback intent.
                            audioCacheService.download(audioItem.getUrl(), false, true);
                        }
                        else
                        {
                            // Kick off download through a service
                            Intent cacheIntent = new Intent(
                                    "com.mivoro.soundeffect.AudioCache.action.DOWNLOAD", 
                                    null, getApplicationContext(), 
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", 
                                    audioItem.getUrl());
                            cacheIntent.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
                
            case 12:
                // Download to cache without autoplay
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (( audioItem != null) && (audioItem.isCacheable()) && (!audioItem.getUrlType().isStream()))
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.getUrl(), false, false);
                        }
                        else
                        {
                            // Kick off download through a service
                            Intent cacheIntent = new Intent(
                                    "com.mivoro.soundeffect.AudioCache.action.DOWNLOAD", 
                                    null, getApplicationContext(), 
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", 
                                    audioItem.getUrl());
                            cacheIntent.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
                
            case 13:
                if (playlist != null)
                {
                    // Cancelling needs the bound cache service; without it this choice does
                    // nothing.
                    if (audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.getUrl());
                        }
                    }
                }
                break;

            // Groups 14 and 15 both play the chosen row through playTrackAt.
            case 14:
                // Play now
                playTrackAt(itemIndex);
                break;
                
            case 15:
                playTrackAt(itemIndex);
                break;
                
            case 16:
                // Pause track
                if (audioService != null)
                {
                    // Pause acts only when the service is on this list and the index is
                    // selectable; applyPlaylist and setChangingPlayer(false) run before the pause
                    // intent, as they do in playTrackAt.
                    boolean sameList = ((playlist != null) && 
                            (playlist.containsItemsOf(audioService.getPlaylist())));
                            
                    boolean sameTrack = (sameList) 
                            ? (playlist.isSelectable(itemIndex))
                            : false;
                    
                    if (sameList && sameTrack)
                    {
                        audioService.applyPlaylist();
                        audioService.setChangingPlayer(false);
                        
                        startService(new Intent(audioService.getPauseAction(), 
                                null, this, audioService.getClass()));
                    }
                }
                break;
                
            case 17:
                // Stop track
                if (audioService != null)
                {
                    boolean sameList = ((playlist != null) && 
                            (playlist.containsItemsOf(audioService.getPlaylist())));
                            
                    boolean sameTrack = (sameList) 
                            ? (playlist.isSelectable(itemIndex))
                            : false;
                    
                    if (sameList && sameTrack)
                    {
                        audioService.applyPlaylist();
                        audioService.setChangingPlayer(false);
                        
                        // Stop playback
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                
            case 18:
                // Reset track
                if ((audioService != null) && (playlist != null))
                {
                    // On this list and a selectable index, reset seeks the service to 0 and clears
                    // cached progress; otherwise it only clears cached progress, and only while
                    // the cache service is bound.
                    boolean sameList = playlist.containsItemsOf(audioService.getPlaylist());
                            
                    boolean sameTrack = (sameList) 
                            ? (playlist.isSelectable(itemIndex))
                            : false;
                    
                    boolean needUpdate = false;
                    if (sameList && sameTrack)
                    {
                        audioService.applyPlaylist();
                        audioService.setChangingPlayer(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(
                                    playlist.getItemName(itemIndex), 0);
                        }
                         
                        needUpdate = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // Not the current track, but reset it anyway
                        audioCacheService.setProgress(
                                playlist.getItemName(itemIndex), 0);
                        
                        needUpdate = true;
                    }
                    
                    // Rows are redrawn only when something was actually reset.
                    if (needUpdate)
                    {
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                
            case 19:
                // Delete cached audio file
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.getUrl());
                        }
                        else
                        {
                            // Kick off delete through a service
                            Intent cacheIntent = new Intent(
                                    "com.mivoro.soundeffect.AudioCache.action.DELETE", 
                                    null, getApplicationContext(), 
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", 
                                    audioItem.getUrl());
                            startService(cacheIntent);
                        }
                    }
                }
                break;
                
            default:
                handled = super.onContextItemSelected(item);
                break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }
        
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        // The cast assumes the menu comes from the list view registered in onCreate, whose menu
        // info is AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        
        // Each item's id is the raw row position, not cacheIndex; onContextItemSelected adds
        // listOffset again when the item is chosen.
        int cacheIndex = info.position + listOffset; 

        if ((playlist != null) && (playlist.isValidIndex(cacheIndex)))
        {
            AudioItem audioItem = playlist.getItem(cacheIndex);
            // A null item still gets the ringtone, sound and share entries, just without Track
            // Info; choosing one then shows the could-not-get-item toast.
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.getTitle());
    
                // Add "Track Info" item
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // Add ringtone only if installed on a phone
            if (allowRingtone)
            {
                if (isPhoneDevice())
                {
                    menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            
            if (allowNotificationSound)
            {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            
            if (allowAlarmSound)
            {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
    
            if (allowShare)
            {
                // Add "Share" item
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        AlertDialog alert = null;

        Dialog dialog = null;
        
        switch(id)
        {
            case ABOUT_DIALOG:
            {
                dialog = AboutDialogBuilder.createAboutDialog(this);
                break;
            }
            
            case TRACK_INFO_DIALOG:
            {
                // Create the dialog to be displayed when we have the info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                
                // trackInfoView is kept in a field so onPrepareDialog and onSaveInstanceState can
                // reach the dialog's child views; a managed dialog is created once per id, so this
                // view lasts as long as the dialog.
                alert = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new Audio103522TrackInfoOkListener(this))
                    .setOnCancelListener(new Audio103522TrackInfoCancelListener(this))
                    .create();

                dialog = alert;
                
                break;
            }
            
            case GETTING_TRACK_INFO_DIALOG:
            {
                // Display a spinner dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new Audio103522ProgressCancelListener(this));
                
                break;
            }
            
            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }
        
        return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();

        // Inflate overflow menu specific to this Activity
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // The share provider gets its intent when the menu is built, so the shared text reflects
        // the track playing at that moment.
        if (showShareAction)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                ShareActionProvider shareProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
                if (shareProvider != null)
                {
                    // Set file with share history to the provider and set the share intent
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(createShareIntent());
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Inflate options menu shared by all activities
        inflater.inflate(R.menu.default_options_menu, menu);
        
        // refreshMenuItem is only assigned here; a spinner requested before the menu existed
        // (startProgressWhenReady) is applied now that the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            if (startProgressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            // With the item cleared, later showRefreshProgress calls only set the pending flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onDestroy()
    {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        
        AudioService service = audioService;

        // Cancel running track info task
        if (trackInfoTask != null)
        {
            // cancel(true) may interrupt the task's worker thread if it is running.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        trackInfoItem = null;        
        audioService = null;
        
        // Removing both drawables detaches the background image from this view before the
        // reference is dropped.
        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // A negative index, possible only with a negative listOffset, is ignored, while the
        // superclass still gets the click.
        int itemIndex = position + listOffset;
        if (itemIndex >= 0)
        {
            playTrackAt(itemIndex);
        }
        
        super.onListItemClick(l, v, position, id);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items left unhandled fall through to ActionBarHelper and then the superclass; the
		// shuffle items leave handled false, so they also reach those.
		boolean handled = false;
		
		switch (item.getItemId()) 
		{
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
                
            case R.id.refresh:
                // Scroll position is saved before expanding so refreshList can restore it when the
                // expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                
                break;
                
            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;
                
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;
                
            case R.id.repeat_mode_off:
                // Repeat items act only when a list exists; otherwise they fall through to the
                // helpers.
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
                
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
                
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null); 
                    handled = true;
                }
                break;
                
            case R.id.goto_current_track:
                // Not implemented, so report that the current track can't be found
                Toast.makeText(this, 
                        R.string.no_current_track, 
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
		}
		
		return (handled) 
				? true
				: (ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item));
	}
    
    @Override
    protected void onPause()
    {
        LifecycleTracker.onPause(this);
        
        super.onPause();
        
        // List scroll, player state and current track are saved on every pause.
        savePlaybackState();
        
        configChanging = false;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case TRACK_INFO_DIALOG:
            {
                // Runs each time the dialog is shown, so every section is shown or hidden from the
                // current fields instead of keeping the previous item's layout; nothing changes
                // unless showingTrackInfo is set.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    // Title
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        // An empty or null title shows the no-title text instead of a blank line.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        {
                            titleView.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    
                    // Artist, may be empty, in which case its field is hidden
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);                    
                    // Heading, divider line and text hide together when the value is empty; album,
                    // year, stream info and description repeat the same pattern.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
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
                    else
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
                        
                    // Album, may be empty, in which case it's hidden
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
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
                    else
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
                        
                    // Year, may be empty, in which case it's hidden
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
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
                    else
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
                    
                    // Shoutcast and description, may be empty, in which case their fields
                    // are hidden
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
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
                    else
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
                        
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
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

                            // Adjust the scroll view once it has been laid out
                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new ScrollPositionRunnable(this, scrollView));
                            }
                        }
                    }
                    else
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
                }
                
                break;
            }
            
            // Start the task fetching the metadata for the item
            // we're getting the info for
            case GETTING_TRACK_INFO_DIALOG:
            {
                // The spinner's prepare step starts the fetch, choosing a stream-info task for
                // streams, an asset metadata task for bundled files and a remote task otherwise;
                // each is stored in trackInfoTask so onDestroy can cancel it.
                AudioItem audioItem = trackInfoItem;
                if (audioItem != null)
                {
                    if (audioItem.getUrlType().isStream())
                    {
                        // Retrieve stream info only if the page html may have changed
                        if (hasNewHtml(audioItem.getUrl()))
                        {
                            trackInfoItem = audioItem;
                            Audio103522StreamInfoCallback streamInfoCallback = new Audio103522StreamInfoCallback(this, audioItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoCallback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.getUrl());
                        }
                        else
                        {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = audioItem;
                        TrackInfoResultCallback trackInfoCallback = 
                                new TrackInfoResultCallback(this, audioItem);

                        if (audioItem.isAsset())
                        {
                            // Load from the app's assets
                            MetadataLoadTask loadTask = new MetadataLoadTask(trackInfoCallback);
                            trackInfoTask = loadTask;

                            try
                            {
                                String file = audioItem.getUrl();
                                // Asset path is folder/file, using the builder's folder when there
                                // is no list and the bare file name when the folder is empty; e.g.
                                // folder F and file a.mp3 give F/a.mp3.
                                String folder = playlist != null ? playlist.getFolder() : "Audio103522/playlist_551595_495624_103522";
                                String path = ((folder != null) && (!"".equals(folder)))
                                        ? folder + "/" + file
                                        : file;
                                // openFd throws IOException when the asset is missing or can't be
                                // opened as a file descriptor, which the catch turns into an error
                                // callback.
                                AssetFileDescriptor afd = getAssets().openFd(path);

                                loadTask.execute(afd);
                            }
                            catch(IOException e)
                            {
                                e.printStackTrace();
                                
                                // The audio file couldn't be opened, warn the user
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null)
                                {
                                    uiHandler.post(new TrackInfoErrorCallback(this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            // Load using remote file
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoCallback);
                            trackInfoTask = remoteInfoTask; 
                            remoteInfoTask.execute(audioItem.getUrl());
                        }
                    }
                }
                else if (uiHandler != null)
                {
                    // Without an item there is nothing to fetch, so a callback is posted to the UI
                    // thread instead.
                    uiHandler.post(new NoItemCallback(
                            Audio103522.this));
                }
            }
        }
    }
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Configure the shuffle menu item
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null)
            {
                // Check marks follow the stored preferences and are recomputed each time the menu
                // is prepared.
                MenuItem shuffleItem = shuffleMenu.findItem(
                        getPlaylistMode() == PlaylistMode.SEQUENTIAL 
                        ? R.id.shuffle_mode_off 
                        : R.id.shuffle_mode_on);
                if (shuffleItem != null)
                {
                    shuffleItem.setChecked(true);
                }
            }
        }
        
        // Configure the repeat menu item
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null)
            {
                int repeatId;

                RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode)
                {
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    // OFF and any unmatched value both check the off item.
                    case OFF:
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }
                
                MenuItem repeatItem = repeatMenu.findItem(repeatId);
                if (repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        // Only expandable lists reload on restart: EXPANDED status re-runs expansion, SAVED
        // reloads the file with the one-day limit, and any other status leaves the list as it is.
        if (playlistExpandable)
        {
            LifecycleTracker.onRestart();
            
            PlaylistStatus status =
                    Audio103522_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Accept a saved list up to one day old
                loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        
        // Restore the list state; this is restored to the view in onResume()
        listState = savedInstanceState.getParcelable("listState");
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // Restore the list state
        if (listState != null)
        {
            // Cleared after use so a later resume of this instance doesn't apply the same state
            // again.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        
        LifecycleTracker.onResume(this);
    }
	
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Set during a configuration change before the activity is destroyed; the next onPause
        // clears it.
        configChanging = true;
        
        return super.onRetainNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	// Store the list state
        super.onSaveInstanceState(outState);
        // The state also stays in listState, so the next onResume of this same instance restores
        // it too.
        listState = getListView().onSaveInstanceState();
    	outState.putParcelable("listState", listState);
        
        // Present only while a fetch is pending; onCreate uses its presence to load the list
        // regardless of age.
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        
        outState.putString("LastBad7Html", lastPageHtml);
        
        // Preserve dialog state and scroll position
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll is saved only while the info dialog is up; otherwise onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Store the current track info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }
    
	@Override
	protected void onStart()
	{
        super.onStart();

        LifecycleTracker.onStart(this);
        
        ActionBarHelper.applyThemeStyle(getSupportActionBar(), themeId);
        
        playerType = PodcastPreferences.getPlayerType(this);
                
        // Bind to the audio service
        if ((!serviceBound) && (!serviceBindRequested))
        {
            // The request flag is set before binding so a repeated onStart doesn't bind again
            // before the connection reports back; onStop clears both flags only when serviceBound
            // is set.
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivoro.soundeffect.audio.action.START", 
                    null, this, AudioService.class);
            intent.putExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Register audio, ringtone and playlist receivers
        if (audioServiceReceiver == null)
        {
            // The filter must list every action the receiver checks; TRACK_CHANGED is included
            // although the receiver takes no action on it.
            IntentFilter intentFilter = new IntentFilter("com.mivoro.soundeffect.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivoro.soundeffect.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivoro.soundeffect.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivoro.soundeffect.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio103522$AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivoro.soundeffect.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivoro.soundeffect.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio103522$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivoro.soundeffect.Audio103522.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivoro.soundeffect.Audio103522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivoro.soundeffect.Audio103522.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivoro.soundeffect.Audio103522.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivoro.soundeffect.Audio103522.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio103522$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        
        // The seek bar is refreshed on every start; while audioService is still null it is simply
        // disabled.
        updateSeekBar();
	}
    
	@Override
	protected void onStop()
	{
        super.onStop();

        // Save the playlist if it hasn't been saved yet
        if (playlistExpandable && (!Audio103522_PlaylistManager.isSavingOrExpanding(this)))
        {
            // Skipped while the manager is already saving or expanding; an expansion requests its
            // own save afterwards.
            savePlaylist();
        }
        
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
             
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unregister receivers
        if (audioServiceReceiver != null)
        {
            // Unregistering pairs with registration in onStart; the fields are nulled so the next
            // onStart registers fresh receivers.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // View references are dropped so the next updates look them up again.
        trackTitleView = null;
        seekBar = null;
        
        // Besides removing the spinner, this clears startProgressWhenReady, so a pending spinner
        // isn't shown by the next menu build.
        hideRefreshProgress();

        LifecycleTracker.onStop(this);
	}
	
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    /**
     * Convenience method used to create a share message for the Share action.
     *
     * @return Intent containing the share message
     */
    private Intent createShareIntent()
    {
        String nowPlaying = "";
        
        // Prefers the service's now-playing text while it is prepared, skipping the no-track
        // placeholder and appending a public URL; otherwise it describes the list's current item,
        // and the theme name is the last fallback.
        if ((audioService != null) && (audioService.isPrepared()))
        {
            String currentTrack = audioService.getNowPlayingText();
            if ((currentTrack != null) && (currentTrack.length() > 0) && 
                    (!currentTrack.equals(getString(R.string.no_track))))
            {
                nowPlaying = getString(R.string.listening_to, currentTrack);
            }
            
            AudioItem item = audioService.getCurrentItem();
            if ((item != null) && item.hasPublicUrl())
            {
                // Append to title, separating by space if needed
                if (nowPlaying.length() > 0)
                {
                    nowPlaying += " ";
                }
                
                nowPlaying += item.getUrl();
            }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
            // Describe current item
            nowPlaying = describeItem(playlist.getCurrentItem());
        }
                                                
        // If no title is set, default to name of theme
        if (nowPlaying.length() == 0)
        {
            nowPlaying = getString(R.string.listening_to, 
                    ActionBarHelper.getThemeName(this, themeId));
        }
        
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);

        return shareIntent;
    }

    private boolean isPhoneDevice()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        
        // A missing TelephonyManager counts as a phone, so only a device reporting PHONE_TYPE_NONE
        // is treated as non-phone.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    // Background image
    private ImageView backgroundImage;

    // Action bar refresh icon
    private void showRefreshProgress()
    {
        // Before the options menu exists, the request is only remembered, and onCreateOptionsMenu
        // applies it.
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }
    
    final void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
                
        startProgressWhenReady = false;
    }
    
    final void updateSeekBar()
    {
        // Looks the bar up on every call, then enables it only while the service plays this list;
        // otherwise it is disabled and its values and listener are left as they were.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && (isPlayingPlaylist()))
            {
                seekBar.setEnabled(true);
                
                if (audioService.isPrepared())
                {
                    // Max is the service duration; position and time labels use the same units,
                    // and -1 for either means unknown and shows 0:00.
                    seekBar.setMax(audioService.getDuration());

                    // Show the service's title if the title view isn't known yet
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    
                    final int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTimeTotal(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTimeTotal("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Schedules seekUpdater once, 1000 ms later, only while the service is
                        // playing.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                
                // A new listener replaces the previous one on every call.
                seekBar.setOnSeekBarChangeListener(new Audio103522SeekBarListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * Starts IntentService used to save the playlist to a file.
     */
    final void savePlaylist()
    {
        Intent intent = new Intent("com.mivoro.soundeffect.Audio103522.PlaylistManager.action.SAVE", 
                null, this, Audio103522_PlaylistManager.class);
        intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", 
                "Audio103522_playlist.json");

        // The list goes to the manager through its static slot before the service starts; the
        // intent itself carries only the file name.
        Audio103522_PlaylistManager.setCurrentPlaylist(playlist);
                
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        LifecycleTracker.onBackPressed(this);
        
        super.onBackPressed();
    }
}
