/*
 * Shows a list of audio tracks, plays them through a bound AudioService, and offers per-track
 * actions such as setting a ringtone, sharing, showing track info and managing cached downloads.
 * The playlist comes from one of two places: onCreate builds it directly from resource arrays, or
 * Audio103504_PlaylistManager builds it asynchronously and PlaylistManagerReceiver receives its
 * broadcasts. That receiver installs the new playlist, redraws the list and syncs it with the
 * service. Playback commands go to the service as started-service intents. State, position and
 * title broadcasts come back through AudioServiceReceiver, which acts only while the service is
 * playing this screen's playlist. Shuffle and repeat modes are kept in a named preferences file
 * and pushed into both the local and the service playlist. onStart binds the service and registers
 * the receivers and onStop undoes both, so broadcast-driven updates happen only between those two
 * calls.
 */
package com.mivoro.soundeffect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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
 * Also serves as the click listener for the transport buttons and the shuffle and repeat boxes
 * wired up in onCreate; onClick dispatches all of them by view id.
 */
public class Audio103504 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Feature switches for the row context menu. onCreateContextMenu adds an entry only when its
     * switch is on, and onContextItemSelected checks the same switch again before acting. Turning
     * one off therefore both hides and disables that action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, the share action is removed from the options menu instead of being given a
     * ShareActionProvider.
     */
    private boolean showShareAction = true;

    /**
     * -1 means no theme style has been resolved yet. onCreate replaces it with
     * ActionBarHelper.getThemeStyle, and the result is then used for theming and for the fallback
     * share text.
     */
    int actionBarTheme = -1;

    /**
     * Overwritten in every onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;

    static boolean changingPlayer = true;

    /**
     * Each receiver is non-null exactly while it is registered. onStart creates and registers one
     * only when it is null, and onStop unregisters it and sets it back to null, so a repeated
     * onStart cannot register a receiver twice.
     */
    private PlaylistManagerReceiver activityReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Content view of the track-info dialog (id 2), inflated in onCreateDialog and filled on every
     * showing in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. onSaveInstanceState captures it while the dialog is
     * showing, and onCreate reads it back so the description reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog sections. setTrackInfo fills them, onPrepareDialog hides any
     * section whose text is null or empty, and all of them survive recreation through the
     * instance-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * A single Toast reused by showToast, so a new message replaces the text of one still on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * The refresh action item. It is null until onCreateOptionsMenu runs, or when refresh is
     * unavailable, so showRefreshProgress may have to defer through progressPending.
     */
    private MenuItem refreshMenuItem;

    /**
     * The list's playlist. When the playlist is expandable it stays null until a playlist-manager
     * broadcast delivers one, so callers check it before use.
     */
    Playlist playlist;

    TrackInfoLoader listTask;

    /**
     * When true, the next refreshList call that finds a bound service may start track 0, then
     * clears the flag. onCreate resets it to false on each creation.
     */
    boolean needsInitialSync;

    /**
     * Bound service references. audioService is null before the connection delivers it and again
     * after onDestroy, so most command paths test it first.
     */
    AudioService audioService;
    AudioCacheService cacheService;
    /**
     * serviceBound marks a live binding and serviceBinding a bind in progress. onStart binds only
     * when both are false, so a slow connection is not requested twice.
     */
    boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Created together with the activity, so runnables that task callbacks post to it run on the
     * thread that created the activity.
     */
    private final Handler mainHandler = new Handler();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageView backgroundImage;

    boolean startupDone;
    /**
     * True when Playlist.isExpandable accepts the track resource arrays. Only then is the list
     * loaded, expanded and saved through the playlist manager instead of being built directly.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved across recreation.
     */
    private boolean refreshAvailable;
    /**
     * Set when a refresh spinner was requested before the menu item existed; onCreateOptionsMenu
     * then shows the spinner. The flag is also saved across recreation.
     */
    private boolean progressPending;
    /**
     * List scroll state taken in onRestoreInstanceState and applied once in onResume, after which
     * it is cleared.
     */
    private Parcelable savedListState = null;
    private boolean retainingConfig;

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static HomeUpHelper homeUpHelper = new HomeUpHelper();

    private android.os.AsyncTask<?, ?, ?> metadataTask;

    /**
     * The item whose info the progress dialog (id 3) is fetching. It is set before showDialog(3)
     * and cleared by postTrackInfo or by the asset-open failure path. While it is non-null it is
     * saved across recreation.
     */
    AudioItem pendingItem;
    /**
     * The running fetch for pendingItem; onDestroy cancels it.
     */
    TrackInfoTask pendingTask;
    /**
     * isTrackChanged compares a stream URL against this value. It is volatile so a write on one
     * thread is visible to reads on another.
     */
    volatile String lastMetadataHtml;
    /**
     * Whether the track-info dialog is up. onPrepareDialog fills the dialog only when this is set,
     * the flag is saved across recreation, and it switches onCreate's playlist load to a max age
     * of 0.
     */
    boolean showingTrackInfo;
    boolean blinkVisible = false;

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Added to a row position to get a playlist index, both in the context menu handlers and in
     * list clicks.
     */
    private int listOffset;

    /**
     * Connection for the player service. The same object is used for the bind in onStart and the
     * one in playTrack, and onStop releases it.
     */
    private ServiceConnection playerConnection = new PlayerConnection(this);

    private ServiceConnection cacheConnection = new Audio103504CacheConnection(this);

    private TextView trackTitleView;

    String statusText;

    /**
     * Posted on the seek bar 1000 ms after updateSeekBar finds the service playing.
     */
    Runnable progressUpdater = new Audio103504ProgressUpdater(this);

    /**
     * Blinks the time display. The paused state starts the blinking; preparing, playing and
     * stopped states stop it.
     */
    ProgressIndicator progressIndicator = new ProgressIndicator(new ProgressCallback(this));

    /**
     * Cleared in onStop; updateSeekBar and the Stopped handler look it up again.
     */
    SeekBar seekBar;
    TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * Builds the share text for an item: the title, then the non-empty artist, album and year
     * values in parentheses separated by commas, then the URL if it is public, all wrapped in the
     * listening_to string. Example: title Rain, no artist, album Nature and year 2010 give Rain
     * (Nature, 2010). An item without a title falls back to its URL alone. A null item, or one
     * with neither title nor URL, still returns the wrapper text with an empty detail.
     */
    private String describeItem(final AudioItem item) {
        String audioInfo = "";

        if (item != null) {
            audioInfo = item.getTitle();
            if (audioInfo != null && audioInfo.length() > 0) {
                String artistName = item.getArtist();
                String albumName = item.getAlbum();
                // genreName holds the item's getYear value.
                String genreName = item.getYear();

                boolean hasArtistName = false;
                boolean hasAlbumName = false;
                boolean hasGenreName = false;

                if (artistName != null && artistName.length() > 0) {
                    hasArtistName = true;
                }
                if (albumName != null && albumName.length() > 0) {
                    hasAlbumName = true;
                }
                if (genreName != null && genreName.length() > 0) {
                    hasGenreName = true;
                }
                // The parentheses open only when at least one detail exists, so a bare title gets
                // no empty pair.
                if (hasArtistName || hasAlbumName || hasGenreName) {
                    audioInfo += " (";
                    if (hasArtistName) {
                        audioInfo += artistName;
                        if (hasAlbumName) {
                            audioInfo += ", " + albumName;
                        }
                        if (hasGenreName) {
                            audioInfo += ", " + genreName;
                        }
                    }
                    else if (hasAlbumName) {
                        audioInfo += albumName;

                        if (hasGenreName) {
                            audioInfo += ", " + genreName;
                        }
                    }
                    else if (hasGenreName) {
                        audioInfo += genreName;
                    }
                    audioInfo += ")";
                }
                if (item.hasPublicUrl()) {
                    if (audioInfo.length() > 0) {
                        audioInfo += " ";
                    }
                    audioInfo += item.getUrl();
                }
            }
            else {
                // Untitled items are described by their URL only; the public-URL suffix is not
                // added a second time.
                String uriString = item.getUrl();
                if (uriString != null && uriString.length() > 0) {
                    audioInfo = item.getUrl();
                }
                else {
                    audioInfo = "";
                }
            }
        }

        final String listeningTo = getString(R.string.listening_to, audioInfo);
        return listeningTo;
    }

    /**
     * Sends an item to SetRingtoneService after checks in this order: external storage mounted,
     * playlist present, valid position, not a live stream, and for TYPE_RINGTONE a phone radio.
     * The first failed check shows a long toast and stops. The service reports back through the
     * RINGTONE_SET and ERROR broadcasts that SetRingtoneReceiver is registered for.
     */
    private void setRingtone(final int position, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }
                if (selectedItem != null) {
                    if (selectedItem.getUrlType().isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The service receives the item, the playlist folder that holds its file,
                        // and the RingtoneManager type.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        serviceIntent.putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        serviceIntent.putExtra("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The result arrives later
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers here pass 24*60*60*1000 ms,
     * which is one day, or 0 from onCreate when track info is being restored.
     */
    private void loadPlaylist(final long desiredMaxAgeMillisecs) {
        final Intent loadIntent = new Intent("com.mivoro.soundeffect.Audio103504.PlaylistManager.action.LOAD", null,
                this, Audio103504_PlaylistManager.class);
        loadIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103504_playlist.json");
        loadIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.MAX_AGE_MILLISECS", desiredMaxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Binds the current playlist to the list. It creates the PlaylistAdapter on first use and
     * swaps the playlist into the existing adapter afterwards, then restores the scroll position
     * stored by savePlaybackPosition. A null view makes it do nothing.
     */
    void refreshList(final ListView view) {
        if (view != null) {
            if (getListAdapter() == null) {
                final PlaylistAdapter adapter = new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_audio103504);
                setListAdapter(adapter);
            }
            else {
                final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            final SharedPreferences data = getPreferences(MODE_PRIVATE);
            if (data != null) {
                final int index = data.getInt("listIndex", 0);
                final int top = data.getInt("listTop", 0);
                // Example: a saved listIndex of 5 and listTop of -20 put row 5 at the top, pushed
                // 20 px up, as it was when saved.
                getListView().setSelectionFromTop(index, top);
            }

            // One-time check once both playlist and service exist. Because && binds tighter than
            // ||, playback of track 0 starts when the service is stopped, or when it is paused on
            // a playlist that does not contain these items. A service paused on this playlist is
            // left alone.
            if (needsInitialSync && playlist != null && audioService != null) {
                final boolean groupsMatch = playlist.containsItemsOf(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !groupsMatch) {
                    playTrack(0);
                }

                needsInitialSync = false;
            }
        }
    }

    void updateShuffleIndicator(final PlaylistMode mode) {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // Any mode other than SHUFFLE shows the off icon.
            switch (mode) {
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
     * Applies a shuffle mode to the local playlist, the service's playlist and the indicator, then
     * stores it under PLAYLIST_MODE so getShuffleMode returns it later. Turning shuffle on
     * reshuffles the local list. The service's list is reshuffled only when its order differs from
     * the local one, or when there is no local playlist.
     */
    private void setPlaylistMode(final PlaylistMode mode, final String message) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist otherPlaylist = null;
        if (audioService != null) {
            otherPlaylist = audioService.getPlaylist();
        }
        if (otherPlaylist != null) {
            otherPlaylist.setPlaylistMode(mode);

            if (mode == PlaylistMode.SHUFFLE && (playlist != null ? !otherPlaylist.hasSameShuffle(playlist) : true)) {
                otherPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // This named preferences file is shared by all code that opens the same name, unlike
        // getPreferences, which is private to the activity; commit writes synchronously before
        // returning.
        final SharedPreferences sharedPrefs = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and stay silent; the indicator box passes a toast message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    void updateRepeatIndicator(final RepeatMode mode) {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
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
     * Same pattern as setPlaylistMode, for repeat: the service and the local playlist get the
     * mode, the icon is updated, and REPEAT_MODE is stored for getRepeatMode.
     */
    private void setRepeatMode(final RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);
        final SharedPreferences sharedPrefs = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows exactly one of play or pause. Pause appears only when status is true and the service
     * is playing this screen's playlist, so a service busy with another playlist leaves play
     * visible. The button views are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(final boolean status) {
        final boolean active = status && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty, and a file exists at the
     * path the service maps the URI to.
     */
    boolean isCached(final String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * True when the URL differs from lastMetadataHtml. A null URL counts as unchanged, so no
     * stream query starts for it.
     */
    boolean isTrackChanged(final String newUrl) {
        return newUrl != null &&
                !newUrl.equals(lastMetadataHtml);
    }

    /**
     * Starts playback at one index. It marks the index as current, gives the playlist to the
     * service, then sends the play intent carrying that index. The list adapter must already be
     * set, since the item is read from it. Nothing is sent while audioService is null.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.applyPlaylist();
                audioService.setChangingPlayer(false);

                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivoro.soundeffect.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);

                // Clearing the cached title view makes the next updateSeekBar read the now-playing
                // text again.
                trackTitleView = null;
                // If the service is not bound yet, a bind is started with the same intent;
                // otherwise the seek bar is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Final step of a track-info fetch. It clears the pending item and task so onSaveInstanceState
     * stops saving them, then posts Audio103504TrackInfoRunnable to mainHandler, which makes it
     * callable from background callbacks.
     */
    void postTrackInfo(final AudioItem item, final StreamMetadata streamInfo) {
        pendingTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Audio103504TrackInfoRunnable(this, item, streamInfo));
        }
    }

    /**
     * Fills the dialog texts from an item and optional stream metadata. Real metadata is any
     * instance other than StreamMetadata.empty(), compared by reference. With it, the title gains
     * a blank line and the song title (Radio X, a blank line, Song), and the stream section lists
     * status, listeners and bitrate on separate lines. Album, artist and year are always set
     * empty, so onPrepareDialog hides those sections; the description comes from the item.
     */
    void setTrackInfo(final AudioItem item, final StreamMetadata streamInfo) {

        if (streamInfo != null && streamInfo != StreamMetadata.empty()) {
            final String newLine = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + newLine + newLine +
                        streamInfo.getSongTitle();
            }
            else {
                trackInfoTitle = item.getTitle();
            }
            String status;
            // A non-zero stream status is shown as online, zero as offline.
            if (streamInfo.getStreamStatus() != 0) {
                status = getString(R.string.metadata_status_online);
            }
            else {
                status = getString(R.string.metadata_status_offline);
            }
            trackInfoShoutcast = status + newLine +
                    getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(),
                            streamInfo.getUniqueListeners()) +
                    newLine +
                    getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners()) + newLine +
                    getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()) + newLine +
                    getString(R.string.metadata_bitrate, streamInfo.getBitrate());
        }
        else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Ignores null or empty messages and creates the shared toast on first use.
     */
    private void showToast(final String message) {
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
     * Turns a RingtoneManager type into its user label for toasts. Any other value throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getRingtoneTypeLabel(final int type) {
        String label = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * The time labels look up their views on first use and cache them.
     */
    private void setTimeTotal(final String label) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(label);
        }
    }

    final void setTimeCurrent(final String label) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(label);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. First an
     * empty playlist is built with this screen's folder, fetch mode and stored shuffle and repeat
     * modes. Then the intent carries the array ids, the JSON file name and a request to save
     * afterwards. The spinner shown here is hidden by the PLAYLIST_EXPANDED broadcast, the
     * ERROR_EXPANDING status, or onStop. If the builder returns null, a toast is shown and the
     * current list is redrawn.
     */
    final void expandPlaylist() {
        final Intent expandIntent = new Intent("com.mivoro.soundeffect.Audio103504.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio103504_PlaylistManager.class);
        final Playlist expandingPlaylist = new PlaylistBuilder(this)
                .setFolder("Audio103504/playlist_551595_495624_103504")
                .setFetchMode(PlaylistType.AUTOMATIC)
                .setPlaylistMode(getShuffleMode())
                .setRepeatMode(getRepeatMode())
                .setClassName(getClass().getName())
                .build();

        if (expandingPlaylist != null) {
            // The manager's static slot is filled before startService, so the playlist is already
            // there when the intent is handled.
            Audio103504_PlaylistManager.setCurrentPlaylist(expandingPlaylist);

            expandIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio103504_track_files);
            expandIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio103504_track_titles);
            expandIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio103504_track_descriptions);
            expandIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio103504_track_types);
            expandIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103504_playlist.json");
            expandIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expandIntent);

            showRefreshProgress();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();

            refreshList(getListView());
        }
    }

    /**
     * Records the text in statusText even when the view cannot be found. That keeps it in the
     * saved instance state and available to the Stopped handling, which compares it with no_track.
     */
    final void setTrackTitle(final String newTitle) {
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * Reads the stored REPEAT_MODE name, with OFF when nothing is stored. valueOf throws
     * IllegalArgumentException for an unknown stored name and never returns null. So the fallbacks
     * to the playlist, then the service, then OFF apply only when getSharedPreferences returns
     * null.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        final SharedPreferences sharedPrefs = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            repeatMode = RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    final PlaylistMode getShuffleMode() {
        PlaylistMode shuffleMode = null;
        final SharedPreferences sharedPrefs = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            shuffleMode = PlaylistMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.getPlaylistMode();
            }
            else if (audioService != null) {
                shuffleMode = audioService.getPlaylistMode();
            }
            else {
                shuffleMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first visible row and the pixel offset of its top edge, the pair refreshList
     * passes to setSelectionFromTop. It also saves the playlist's player state name and current
     * index. A list with no child rows stores a top of 0.
     */
    private void savePlaybackPosition() {
        final int index = getListView().getFirstVisiblePosition();
        final View topView = getListView().getChildAt(0);
        final int top = (topView == null) ? 0 : topView.getTop();
        final SharedPreferences data = getPreferences(MODE_PRIVATE);
        if (data != null) {
            final SharedPreferences.Editor editor = data.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service's playlist contains this screen's items. It gates service broadcasts,
     * the previous and next buttons, the seek bar and the pause button.
     */
    final boolean isPlayingPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.containsItemsOf(audioService.getPlaylist()));
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        Audio103504 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist, reapply the stored shuffle and repeat modes over whatever the playlist carried,
     * sync the service's position into it and redraw. NOT_LOADED falls back to expanding, and
     * ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        final Audio103504 activity;

        public PlaylistManagerReceiver(final Audio103504 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivoro.soundeffect.Audio103504.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before activity.playlist is replaced, so it compares the service
                // against the old playlist. It is true when the service has a null playlist or one
                // that contains the old items.
                boolean groupsMatch = (activity.audioService != null &&
                        (activity.audioService.getPlaylist() == null ||
                                activity.audioService.getPlaylist().containsItemsOf(activity.playlist)));
                final RepeatMode previousRepeatMode = activity.getRepeatMode();
                final PlaylistMode previousShuffleMode = activity.getShuffleMode();
                final Playlist savedPlaylist = Audio103504_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    activity.playlist = savedPlaylist;
                    activity.playlist.setRepeatMode(previousRepeatMode);
                    activity.playlist.setPlaylistMode(previousShuffleMode);
                    syncPlaylist();

                    activity.refreshList(activity.getListView());

                    activity.updateShuffleIndicator(activity.getShuffleMode());
                    activity.updateRepeatIndicator(activity.getRepeatMode());
                    // After a load, the playlist is written back so the reapplied modes and synced
                    // index are stored.
                    activity.savePlaylist();

                    // syncPlaylist returns without a hand-off when the service's playlist lacks
                    // the new items. This second hand-off then still passes the new playlist on
                    // when the service was on the old one.
                    if (groupsMatch) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.applyPlaylist();
                    }

                    activity.updateSeekBar();
                    // A service already paused on this playlist gets the blinking time display
                    // right away, without waiting for a state broadcast.
                    if (activity.audioService != null &&
                            activity.isPlayingPlaylist() &&
                            activity.audioService.getPlayerState() == PlayerState.Paused) {
                        if (activity.progressIndicator != null) {
                            activity.progressIndicator.startBlinking();
                        }
                    }
                }
            }
            else if ("com.mivoro.soundeffect.Audio103504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is built from the resource arrays.
                activity.expandPlaylist();
            }
            else if ("com.mivoro.soundeffect.Audio103504.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean groupsMatch = (activity.audioService != null &&
                        (activity.audioService.getPlaylist() == null ||
                                activity.audioService.getPlaylist().containsItemsOf(activity.playlist)));
                final RepeatMode previousRepeatMode = activity.getRepeatMode();
                final PlaylistMode previousShuffleMode = activity.getShuffleMode();
                // Unlike LOADED, no save is started here, because the expand intent already asked
                // the manager to save after expanding.
                final Playlist expandedPlaylist = Audio103504_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    activity.playlist = expandedPlaylist;
                    activity.playlist.setRepeatMode(previousRepeatMode);
                    activity.playlist.setPlaylistMode(previousShuffleMode);
                    syncPlaylist();

                    activity.refreshList(activity.getListView());
                    activity.updateShuffleIndicator(activity.getShuffleMode());
                    activity.updateRepeatIndicator(activity.getRepeatMode());

                    if (groupsMatch) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.applyPlaylist();
                    }
                }
                // Runs whether or not a playlist came back, so the spinner does not stay up after
                // an expansion result.
                activity.hideRefreshProgress();
            }
            else if ("com.mivoro.soundeffect.Audio103504.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            activity.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Carries the service's current track over to the newly loaded playlist and hands it to the service.
        private void syncPlaylist() {
            if (activity.audioService != null && activity.playlist != null) {
                final Playlist currentPlaylist = activity.audioService.getPlaylist();
                if (currentPlaylist != null) {
                    Playlist.verifyState();
                    // When the service's playlist differs from the new one but holds its items,
                    // the new playlist's current index is moved to the track the service is on.
                    if (!currentPlaylist.isEqualTo(activity.playlist)) {
                        if (!currentPlaylist.containsItemsOf(activity.playlist)) {
                            return;
                        }
                        int index = currentPlaylist.getCurrentIndex();

                        // The service's own index is trusted only if the item at that index is the
                        // one it is playing. Otherwise the playing item is looked up in the new
                        // playlist, first by item and then by URL. Example: the service reports
                        // index 4 but plays a track found at 7 in the new list, so 7 becomes
                        // current.
                        if (index == -1 || !AudioItem.isSame(currentPlaylist.getItem(index),
                                activity.audioService.getCurrentItem())) {
                            final AudioItem currentItem = activity.audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = activity.playlist.indexOf(currentItem);
                                if (index == -1) {
                                    index = activity.playlist.indexOfUrl(currentItem.getUrl());
                                }
                            }
                            else {
                                index = -1;
                            }
                        }

                        // A lookup that found nothing leaves the new playlist's current index as
                        // it was.
                        if (activity.playlist.isValidIndex(index)) {
                            activity.playlist.setCurrentIndex(index);
                        }
                    }
                    // Runs whenever the service has a playlist, including an equal one, so the new
                    // playlist takes the service's player state.
                    activity.playlist.setPlayerState(activity.audioService.getPlayerState());
                }
                // Also reached when the service had no playlist, which gives it this one; only the
                // early return above skips it.
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.applyPlaylist();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        final Audio103504 activity;

        public SetRingtoneReceiver(final Audio103504 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final boolean ringtoneSet = "com.mivoro.soundeffect.SetRingtoneService.RINGTONE_SET".equals(action);
            final boolean error = "com.mivoro.soundeffect.SetRingtoneService.ERROR".equals(action);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        final Audio103504 activity;

        public AudioServiceReceiver(final Audio103504 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (activity.isPlayingPlaylist()) {
                if ("com.mivoro.soundeffect.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.mivoro.soundeffect.extra.STATE");
                    intent.getIntExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlayerState; valueOf throws for any other
                    // string.
                    switch (PlayerState.valueOf(state)) {
                        // Preparing shows pause and the service's now-playing text, and resets
                        // progress to 0 and the time to 0:00.
                        case Preparing:
                            if (activity.audioService != null) {
                                activity.setTrackTitle(activity.audioService.getNowPlayingText());
                            }

                            activity.updatePlayPauseButtons(true);
                            if (activity.progressIndicator != null && activity.timeCurrentView != null) {
                                activity.progressIndicator.stopBlinking();
                                activity.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (activity.seekBar != null) {
                                activity.seekBar.setProgress(0);
                            }
                            activity.setTimeCurrent("0:00");
                            break;
                        // updateSeekBar sets the maximum from the duration and schedules
                        // progressUpdater while playing.
                        case Playing:
                            activity.updateSeekBar();

                            activity.updatePlayPauseButtons(true);
                            if (activity.progressIndicator != null && activity.timeCurrentView != null) {
                                activity.progressIndicator.stopBlinking();
                                activity.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Shows play and starts blinking the time; the next Preparing, Playing or
                        // Stopped state stops the blinking.
                        case Paused:
                            activity.updatePlayPauseButtons(false);
                            if (activity.progressIndicator != null) {
                                activity.progressIndicator.startBlinking();
                            }
                            break;
                        case Stopped:
                            // onStop may have cleared the seek bar reference, so it is looked up
                            // again.
                            if (activity.seekBar == null) {
                                activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                            }
                            if (activity.seekBar != null) {
                                activity.seekBar.setProgress(0);
                            }
                            activity.setTimeCurrent("0:00");
                            activity.updatePlayPauseButtons(false);
                            if (activity.progressIndicator != null && activity.timeCurrentView != null) {
                                activity.progressIndicator.stopBlinking();
                                activity.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // After a stop, the title is blanked unless it already shows the
                            // no_track text.
                            if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                                activity.setTrackTitle("");
                            }
                        default:
                            break;
                    }
                    // Rows are redrawn after each state change so the list can show the new state
                    // of the current track.
                    final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivoro.soundeffect.broadcast.POSITION_CHANGED".equals(action)) {
                    // Ignored until updateSeekBar has found the seek bar. The position uses the
                    // same units as the duration set as the bar's maximum.
                    if (activity.seekBar != null) {
                        final int seekPosition = intent.getIntExtra("com.mivoro.soundeffect.extra.SEEK_POSITION", 0);
                        activity.seekBar.setProgress(seekPosition);
                        activity.setTimeCurrent(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String displayText = intent.getStringExtra("com.mivoro.soundeffect.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. While the service is stopped, a real text is
                    // replaced by an empty title unless the title currently reads no_track.
                    if (displayText == null || displayText.length() == 0) {
                        displayText = activity.getString(R.string.no_track);
                    }
                    else if (activity.audioService != null && activity.audioService.getPlayerState() == PlayerState.Stopped) {
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            displayText = "";
                        }
                    }
                    activity.setTrackTitle(displayText);
                }
                else if ("com.mivoro.soundeffect.broadcast.ERROR".equals(action)) {
                    // An error message replaces the track title; a missing message leaves the
                    // title unchanged.
                    final String message = intent.getStringExtra("com.mivoro.soundeffect.extra.ERROR_MESSAGE");
                    if (message != null) {
                        activity.setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Swaps the refresh item for an indeterminate progress view, or defers the request through
     * progressPending when the menu has not been built yet.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Restores the refresh icon and drops any deferred spinner request.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * True when the device reports a phone type other than NONE. It is also true when no
     * TelephonyManager is returned, so ringtone options stay available in that case.
     */
    private boolean hasTelephony() {
        final TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telManager == null ||
                telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Brings the seek bar and time labels in line with the service. The bar is disabled unless the
     * service is playing this playlist, and it sits at 0 while the service is not prepared. When
     * prepared, the bar's maximum is the duration and its progress the current position. The bar
     * is looked up on every call because onStop clears the reference.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    final int totalDuration = audioService.getDuration();
                    seekBar.setMax(totalDuration);
                    // trackTitleView is null after playTrack or onStop, which triggers a fresh
                    // read of the now-playing text.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int currentPosition = audioService.getCurrentPosition();
                    // A position or duration of -1 is shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    }
                    else {
                        setTimeTotal("0:00");
                    }
                    // Only a playing service gets the delayed progress update.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new seek listener is installed on every call.
                seekBar.setOnSeekBarChangeListener(new Audio103504SeekListener(this));

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes this playlist through the manager's static slot, then asks the manager to write it
     * to Audio103504_playlist.json. The slot is set first so the manager finds the playlist when
     * it handles the intent.
     */
    final void savePlaylist() {
        final Intent saveIntent = new Intent("com.mivoro.soundeffect.Audio103504.PlaylistManager.action.SAVE", null,
                this, Audio103504_PlaylistManager.class);
        saveIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103504_playlist.json");
        Audio103504_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play hands the whole playlist to the service and starts at the playlist's
                // current index, or at 0 without a playlist; PLAYER_TYPE is sent as 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.applyPlaylist();

                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivoro.soundeffect.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise only the local cursor moves and the list is redrawn; no playback
                // starts.
                if (isPlayingPlaylist()) {
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the
                // playlist's.
                if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                final RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }

            }
        }
    }

    /**
     * Runs a context-menu action for one playlist entry. The item id carries the row position set
     * in onCreateContextMenu, listOffset turns it into a playlist index, and the group id selects
     * the action. Example: with an offset of 0, choosing the notification entry on row 3 calls
     * setRingtone(3, TYPE_NOTIFICATION). An id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        boolean handled = false;
        final int index = item.getItemId();
        if (index != -1) {
            final int position = listOffset + index;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        setRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // The share text comes from describeItem. A missing playlist or item shows
                        // a toast instead, and no intent is sent.
                        String sharingInfo = null;
                        if (playlist != null) {
                            final AudioItem info = playlist.getItem(position);
                            if (info != null) {
                                sharingInfo = describeItem(info);
                                if (sharingInfo.length() == 0) {
                                    // Uses the same theme-name fallback as createShareIntent.
                                    sharingInfo = getString(R.string.listening_to,
                                            ActionBarHelper.getThemeName(this, actionBarTheme));
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        Intent sendIntent = null;
                        if (sharingInfo != null) {
                            sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharingInfo);
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Track info: the item goes into pendingItem and the progress dialog is shown.
                // onPrepareDialog for id 3 then starts the actual fetch.
                case 6:
                    if (playlist != null) {
                        final AudioItem showingInfo = playlist.getItem(position);
                        if (showingInfo != null) {
                            showingInfo.getUrlType().isStream();
                            pendingItem = showingInfo;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads a cacheable, non-stream item. Group 11 passes true as the last
                // download argument and group 12 passes false, matching the AUTOPLAY extra of the
                // fallback intent used when the cache service is not bound.
                case 11:
                    if (playlist != null) {
                        final AudioItem downloadingItem = playlist.getItem(position);
                        if (downloadingItem != null && downloadingItem.isCacheable()) {
                            if (!downloadingItem.getUrlType().isStream()) {
                                if (cacheService != null) {
                                    cacheService.download(downloadingItem.getUrl(), false, true);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.mivoro.soundeffect.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", downloadingItem.getUrl());
                                    downloadIntent.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY", true);

                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        final AudioItem downloadingItem = playlist.getItem(position);
                        if (downloadingItem != null && downloadingItem.isCacheable()) {
                            if (!downloadingItem.getUrlType().isStream()) {
                                if (cacheService != null) {
                                    cacheService.download(downloadingItem.getUrl(), false, false);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.mivoro.soundeffect.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", downloadingItem.getUrl());
                                    downloadIntent.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling goes only through the bound cache service; while it is unbound
                // nothing is sent.
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            final AudioItem pendingItem = playlist.getItem(position);
                            if (pendingItem != null) {
                                cacheService.cancelDownload(pendingItem.getUrl());
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, either through the bound service or, if unbound, with a
                // DELETE intent.
                case 19:
                    if (playlist != null) {
                        final AudioItem removingItem = playlist.getItem(position);
                        if (removingItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(removingItem.getUrl());
                            }
                            else {
                                Intent removeIntent = new Intent("com.mivoro.soundeffect.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                removeIntent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", removingItem.getUrl());
                                startService(removeIntent);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback of the chosen entry.
                case 14:
                    playTrack(position);
                    break;
                case 15:
                    playTrack(position);
                    break;
                // Pause and stop are sent only when the service plays this playlist and the entry
                // is selectable.
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            final Playlist audioServicePlaylist = audioService.getPlaylist();
                            final boolean match = playlist.containsItemsOf(audioServicePlaylist);
                            if (match && playlist.isSelectable(position)) {
                                audioService.applyPlaylist();
                                audioService.setChangingPlayer(false);

                                final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            final Playlist audioServicePlaylist = audioService.getPlaylist();
                            final boolean match = playlist.containsItemsOf(audioServicePlaylist);
                            if (match && playlist.isSelectable(position)) {
                                audioService.applyPlaylist();
                                audioService.setChangingPlayer(false);

                                final Intent stopIntent = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    break;
                // Rewind. With the service on this playlist, it seeks to 0 and zeroes the stored
                // cache progress for the entry; otherwise only the stored progress is zeroed. The
                // list is redrawn when either happened.
                case 18:
                    if (audioService != null) {
                        boolean match = false;
                        boolean loaded = false;
                        if (playlist != null) {
                            final Playlist audioServicePlaylist = audioService.getPlaylist();
                            match = playlist.containsItemsOf(audioServicePlaylist);
                            if (match && playlist.isSelectable(position)) {
                                audioService.applyPlaylist();
                                audioService.setChangingPlayer(false);
                                audioService.seekTo(0);

                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getItemName(position), 0);
                                }
                                loaded = true;
                            }
                            else {
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getItemName(position), 0);
                                    loaded = true;
                                }
                            }
                        }
                        if (loaded) {
                            final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    // Returns directly, so handled is not set to true for unknown groups.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the screen and restores saved state. It then either builds the playlist at once from
     * resource arrays or asks the playlist manager for it. Service binding and receiver
     * registration wait for onStart, so a playlist requested here arrives through a broadcast
     * handled after onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated controls keep the id from their own
            // layout.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
            else {
                final TextView label = (TextView) inflated.findViewById(R.id.track_title);
                if (label != null) {
                    try {
                        label.setTextColor(Color.parseColor("#bebebe"));
                    }
                    catch (IllegalArgumentException e) {

                    }
                }
            }
        }

        // Every control is optional: a view missing from the layout simply gets no listener.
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final View shuffleLabel = findViewById(R.id.indicator_shuffle_box);
        if (shuffleLabel != null) {
            shuffleLabel.setOnClickListener(this);
        }

        final View repeatLabel = findViewById(R.id.indicator_repeat_box);
        if (repeatLabel != null) {
            repeatLabel.setOnClickListener(this);
        }

        if (actionBarTheme == -1) {
            actionBarTheme = ActionBarHelper.getThemeStyle(this);
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            final boolean showUpAsBack = homeUpHelper.shouldUseHomeAsUp(this, "list");
            ActionBarHelper.setHomeUpEnabled(actionBar, false, showUpAsBack);
            ActionBarHelper.applyActivityTheme(this, actionBar, actionBarTheme);
        }

        final ListView listView = getListView();
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.load(backgroundImage, getResources(), R.drawable.audio103504_background_image);
        }
        final View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7f333333);
        }

        boolean getInfoSaved = false;

        // Reads back what onSaveInstanceState wrote under the same keys. getInfoSaved records that
        // a track-info fetch was interrupted by recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastMetadataHtml = savedInstanceState.getString("LastBad7Html");
            final String msg = "got mLastBad7Html: " + lastMetadataHtml;
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            getInfoSaved = (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsInitialSync = false;
        // A load starts only when the manager is neither loading nor expanding; otherwise the
        // running job's broadcast delivers the playlist.
        if (!Audio103504_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio103504_track_types,
                    R.array.Audio103504_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // The max age becomes 0 instead of one day (86,400,000 ms) when track info was
                // showing or being fetched before recreation.
                loadPlaylist(showingTrackInfo || getInfoSaved ? 0 : 24 * 60 * 60 * 1000);
            }
            else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the stored modes and shown at once.
                playlist = new PlaylistBuilder(this)
                        .setFolder("Audio103504/playlist_551595_495624_103504")
                        .setTracks(this, R.array.Audio103504_track_files,
                                R.array.Audio103504_track_titles,
                                R.array.Audio103504_track_descriptions,
                                R.array.Audio103504_track_types)
                        .setFetchMode(PlaylistType.AUTOMATIC)
                        .setPlaylistMode(getShuffleMode())
                        .setRepeatMode(getRepeatMode())
                        .setClassName(getClass().getName())
                        .build();

                refreshList(listView);
            }
        }
        else {
            // After recreation the saved flags are kept; on a fresh start they are computed as in
            // the branch above. A running expansion gets its spinner back.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio103504_track_types,
                        R.array.Audio103504_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Audio103504_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
        LifecycleTracker.attachContent(this, contentLayout);
        ScreenHelper.apply(this);

        final Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Builds the row menu. Each entry uses the row position, not the playlist index, as its item
     * id, and a group id that names the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. Rows outside the playlist get no entries, and the ringtone entry also needs
     * telephony.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view,
                                    final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final int position = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());

                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates managed dialogs by id: 0 about, 2 track info, 3 fetch progress. The activity keeps
     * each dialog once created, so per-showing content is set in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 0:
                dialog = AboutDialogBuilder.createAboutDialog(this);
                break;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new Audio103504InfoOkListener(this))
                        .setOnCancelListener(new Audio103504InfoCancelListener(this))
                        .create();
                break;
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the list menu and then the default menu. The share provider gets an intent built at
     * this moment, so it describes the track current when the menu was created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                final ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (actionProvider != null) {
                    final String historyFileName = "share_history.xml";
                    actionProvider.setShareHistoryFileName(historyFileName);
                    final Intent shareIntent = createShareIntent();
                    actionProvider.setShareIntent(shareIntent);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item is cached for showRefreshProgress, and a spinner requested earlier is
        // shown now.
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels a running track-info fetch, forgets the service, and detaches the background image's
     * drawables so the view no longer holds them.
     */
    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();

        final AudioService theService = audioService;

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Tapping a row plays it; negative indexes are ignored.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final int playPosition = listOffset + position;
        if (playPosition >= 0) {
            playTrack(playPosition);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Handles the options menu. Anything not marked handled here goes to ActionBarHelper and then
     * to the superclass. The shuffle cases leave handled false, so they reach those fallbacks
     * after applying the mode.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it once the
                // expanded playlist arrives.
                savePlaybackPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                final Intent shareIntent = createShareIntent();
                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item goes to the fallbacks.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    final AudioService currentService = audioService;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (ActionBarHelper.handleMenuItem(this, item)) {
                handled = true;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();

        // Scroll position and playback state are saved each time the screen leaves the foreground.
        savePlaybackPosition();

        retainingConfig = false;
    }

    /**
     * Fills a dialog each time it is shown. For id 2, each of the artist, album, year, stream and
     * description sections has a heading, divider and text that are shown together when the text
     * is non-empty and hidden together otherwise. The title falls back to track_has_no_title. For
     * id 3 it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView labelField = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (labelField != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        labelField.setText(trackInfoTitle);
                    }
                    else {
                        labelField.setText(getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                labelField = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (labelField != null) {
                        labelField.setText(trackInfoArtist);
                        labelField.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (labelField != null) {
                        labelField.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumDivider = trackInfoView.findViewById(R.id.album_line);
                labelField = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (labelField != null) {
                        labelField.setText(trackInfoAlbum);
                        labelField.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (labelField != null) {
                        labelField.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearDivider = trackInfoView.findViewById(R.id.year_line);
                labelField = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (labelField != null) {
                        labelField.setText(trackInfoYear);
                        labelField.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (labelField != null) {
                        labelField.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                labelField = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (labelField != null) {
                        labelField.setText(trackInfoShoutcast);
                        labelField.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (labelField != null) {
                        labelField.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                labelField = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (labelField != null) {
                        labelField.setText(trackInfoDescription);
                        labelField.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll restore is posted so it runs after the description text
                            // has been laid out.
                            scrollView.post(new ScrollRunnable(this, scrollView));
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (labelField != null) {
                        labelField.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                final String uri = item.getUrl();
                // A stream is queried only when its URL differs from lastMetadataHtml. Otherwise
                // empty metadata is posted at once, and setTrackInfo shows just the item's title
                // and description.
                if (item.getUrlType().isStream()) {
                    if ((isTrackChanged(uri))) {
                        pendingItem = item;
                        final Audio103504StreamInfoCallback callback = new Audio103504StreamInfoCallback(this, item);
                        final StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTask = task;
                        task.execute(uri);
                    }
                    else {
                        postTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    pendingItem = item;
                    final RemoteInfoCallback callback = new RemoteInfoCallback(this, item);
                    // Asset tracks are opened from the app's assets under the playlist folder.
                    // Example: URL clip.mp3 with folder Audio103504/playlist_551595_495624_103504
                    // opens Audio103504/playlist_551595_495624_103504/clip.mp3. Without a playlist
                    // the same folder is used.
                    if (item.isAsset()) {
                        final MetadataLoadTask task = new MetadataLoadTask(callback);
                        pendingTask = task;
                        try {
                            String fileUri = item.getUrl();
                            String prefix = playlist != null ? playlist.getFolder() : "Audio103504/playlist_551595_495624_103504";
                            if (prefix != null && !"".equals(prefix)) {
                                fileUri = prefix + "/" + fileUri;
                            }
                            final AssetFileDescriptor fileDescrip = getAssets().openFd(fileUri);
                            task.execute(fileDescrip);
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the pending fields are cleared and
                            // ErrorCallback is posted in place of a result.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new ErrorCallback(this, item));
                            }
                        }
                    }
                    else {
                        // Other non-stream items are fetched remotely by their URL.
                        final RemoteInfoTask task = new RemoteInfoTask(callback);
                        pendingTask = task;
                        task.execute(uri);
                    }
                }
            }
            else {
                // Without a pending item there is nothing to fetch, so EmptyCallback is posted.
                if (mainHandler != null) {
                    mainHandler.post(new EmptyCallback(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem;
                if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
                    subItem = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    subItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int modeItem = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        modeItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItem = R.id.repeat_mode_all;
                        break;
                    default:
                        modeItem = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem subItem = subMenu.findItem(modeItem);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists, the manager's stored status decides the reload: EXPANDED runs a
        // new expansion, SAVED loads the file with a one-day max age, and any other status does
        // nothing.
        if (playlistExpandable) {
            LifecycleTracker.onRestart();
            final PlaylistStatus status = Audio103504_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);

        // The list state is held until onResume and applied there once.
        savedListState = savedState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (savedListState != null) {
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }

        LifecycleTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Sets retainingConfig; onPause clears it again.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog scroll offset is saved only while the
     * info dialog is showing; otherwise no offset is stored and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastMetadataHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle",  trackInfoTitle);
        outState.putString("TrackInfoAlbum",  trackInfoAlbum);
        outState.putString("TrackInfoArtist",  trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service and registers the three receivers, each only if not already done,
     * then syncs the seek bar. The bind intent carries the START action and PLAYER_TYPE 0, and
     * BIND_AUTO_CREATE creates the service if it is not running.
     */
    @Override
    protected void onStart() {
        super.onStart();

        LifecycleTracker.onStart(this);

        ActionBarHelper.applyThemeStyle(getSupportActionBar(), actionBarTheme);

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while one is already requested.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent startIntent = new Intent("com.mivoro.soundeffect.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);

            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter serviceFilter = new IntentFilter("com.mivoro.soundeffect.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivoro.soundeffect.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivoro.soundeffect.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivoro.soundeffect.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivoro.soundeffect.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (activityReceiver == null) {
            final IntentFilter activityFilter = new IntentFilter(
                    "com.mivoro.soundeffect.Audio103504.PlaylistManager.broadcast.PLAYLIST_LOADED");
            activityFilter.addAction("com.mivoro.soundeffect.Audio103504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            activityFilter.addAction("com.mivoro.soundeffect.Audio103504.PlaylistManager.broadcast.PLAYLIST_SAVED");
            activityFilter.addAction("com.mivoro.soundeffect.Audio103504.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            activityFilter.addAction("com.mivoro.soundeffect.Audio103504.PlaylistManager.broadcast.ERROR");
            activityFilter.addCategory(Intent.CATEGORY_DEFAULT);
            activityReceiver = new PlaylistManagerReceiver(this);
            if (activityReceiver != null) {
                registerReceiver(activityReceiver, activityFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels metadataTask, unbinds, and unregisters the receivers. It also drops
     * cached views that must be found again later and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio103504_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (activityReceiver != null) {
            unregisterReceiver(activityReceiver);
            activityReceiver = null;
        }

        trackTitleView = null;

        seekBar = null;

        hideRefreshProgress();

        LifecycleTracker.onStop(this);
    }

    /**
     * Builds the plain-text share intent. With a prepared service it uses the now-playing text,
     * unless that is no_track, and appends the current item's public URL. Otherwise it describes
     * the playlist's current item. If the text is still empty it uses listening_to with the theme
     * name.
     */
    private Intent createShareIntent() {
        String sharingInfo = "";
        Intent shareIntent = null;
        if (audioService != null && audioService.isPrepared()) {
            final String audioTitle = audioService.getNowPlayingText();
            if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
                sharingInfo = getString(R.string.listening_to, audioTitle);
            }
            final AudioItem info = audioService.getCurrentItem();
            if (info != null && info.hasPublicUrl()) {
                if (sharingInfo.length() > 0) {
                    sharingInfo += " ";
                }
                sharingInfo += info.getUrl();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            sharingInfo = describeItem(playlist.getCurrentItem());
        }
        if (sharingInfo.length() == 0) {
            sharingInfo = getString(R.string.listening_to, ActionBarHelper.getThemeName(this, actionBarTheme));
        }
        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharingInfo);
        return shareIntent;
    }

    @Override
    protected void onUserLeaveHint() {
        final AudioService serviceState = audioService;
    }
}
