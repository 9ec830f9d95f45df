/*
 * Drives the sound list screen: it builds or loads the playlist, shows it in a list, and sends
 * play, pause, stop, skip and seek requests to the bound audio service as startService intents.
 * Service feedback comes back through three receivers. They are registered in onStart, dropped in
 * onStop, and call the package-private methods such as updateSeekBar, setStatusText and
 * updatePlayButtons. The activity's playlist and the service's playlist are separate objects
 * compared with containsItemsOf, and several controls steer the service only when the two match.
 * Track info is fetched by background tasks started from a progress dialog and then shown in a
 * second dialog.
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
 * List screen for one fixed sound playlist with play, pause, seek, shuffle and repeat controls.
 * Playback runs in a bound AudioService. Loading, expanding and saving the playlist go through
 * Audio103506_PlaylistManager by startService intents, with results coming back as broadcasts.
 * Shuffle and repeat modes are kept in the shared preferences file
 * "com.mivoro.soundeffect.AudioActivity".
 */
public class Audio103506 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Vertical scroll of the track info text. It is saved with the instance state and set to 0
     * when fresh info is prepared.
     */
    int scrollY;
    /**
     * Set by the player connection once bound and cleared in onDestroy. Binding completes after
     * onStart returns, so methods check it for null before use.
     */
    AudioService audioService;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask metadataTask;
    /**
     * Read by onStart and playTrack to avoid a second bind. onStop clears it after unbinding.
     */
    boolean serviceConnected = false;
    /**
     * Marks a bind that is in flight, so onStart does not bind again before the connection reports
     * back.
     */
    private boolean bindRequested = false;
    boolean cacheReady;
    /**
     * When null, download and delete requests go to AudioCacheService as startService intents
     * instead of direct calls.
     */
    AudioCacheService cacheService;
    /**
     * The screen's own playlist. It can differ from the service's playlist and is replaced when
     * the playlist manager reports a load or expansion.
     */
    Playlist playlist;
    /**
     * Switches that gate the context menu entries. They start true and no code in this class
     * changes them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareActionEnabled = true;
    /**
     * When set, the next refreshList may restart playback at track 0. onCreate clears it and
     * refreshList clears it after one check.
     */
    boolean needsSync;
    boolean blinkVisible = false;
    /**
     * Null whenever the options menu has no refresh item. The spinner is drawn as this item's
     * action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Created with the activity, so posted track info steps run on the thread that created the
     * activity.
     */
    private final Handler uiHandler = new Handler();

    /**
     * True when the track resources allow building the playlist by expanding. The playlist then
     * goes through the manager and is saved on stop, instead of being built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefreshAction;

    /**
     * Last text passed to setStatusText. It is saved across recreation, and the receivers compare
     * it with the no-track string.
     */
    String statusText;

    /**
     * List scroll state taken from the bundle in onRestoreInstanceState and applied once in
     * onResume.
     */
    private Parcelable listState;
    /**
     * Added to list positions to get playlist indices. This class never assigns it, so it stays 0
     * and positions equal indices.
     */
    private int listOffset;

    /**
     * Cached status view. It is nulled after starting a track and in onStop, and a null value also
     * makes updateSeekBar rewrite the status from the service.
     */
    private TextView trackTitleView;
    TextView currentTimeView;
    private TextView totalTimeView;
    SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Records a spinner request made before the refresh menu item exists. onCreateOptionsMenu
     * shows the spinner when it finds the flag set.
     */
    private boolean progressPending;

    /**
     * Each receiver is non-null exactly while registered: created and registered in onStart,
     * unregistered and nulled in onStop.
     */
    private Audio103506$PlaylistManagerReceiver playlistReceiver;
    private Audio103506$AudioServiceReceiver audioReceiver;
    private Audio103506$SetRingtoneReceiver ringtoneReceiver;

    /**
     * Content view of the track info dialog. It is inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Texts for the track info dialog sections. A null or empty text hides its heading, line and
     * text.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * Its blinking starts when the service pauses and stops on prepare, play or stop.
     */
    ProgressIndicator progressIndicator = new ProgressIndicator(new ProgressTickerCallback(this));
    /**
     * Posted on the seek bar 1000 ms after updateSeekBar runs while the service is playing.
     */
    Runnable seekUpdater = new ProgressUpdater2(this);

    /**
     * One toast is reused, so quick mode changes replace the shown text instead of queuing new
     * toasts.
     */
    private Toast toast = null;

    /**
     * Item whose info is being fetched. It is saved in the bundle so the fetch can be resumed
     * after recreation.
     */
    AudioItem pendingItem;
    /**
     * onPrepareDialog fills the info dialog only while this is set.
     */
    boolean showingTrackInfo;
    /**
     * Running info task; onDestroy cancels it.
     */
    TrackInfoTask currentTask;
    TrackInfoLoader loadTask;
    /**
     * Stream URL for which no metadata fetch is made: its info dialog opens at once with empty
     * metadata.
     */
    volatile String lastBadHtml;

    /**
     * -1 until onCreate reads the theme style.
     */
    int themeId = -1;
    private static HomeUpHelper homeUpHelper = new HomeUpHelper();
    static boolean changingPlayer = true;
    /**
     * Read from preferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private ServiceConnection playerConnection = new Audio103506PlayerServiceConnection(this);
    private ServiceConnection cacheConnection = new Audio103506CacheServiceConnection(this);

    /**
     * Set in onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    private ImageView backgroundImage;

    /**
     * Display rotation read at the end of onCreate; it stays -1 if no display is returned.
     */
    private int rotation = -1;

    /**
     * A null URL gives false, so it is not fetched. With lastBadHtml "a", the URL "a" gives false
     * and "b" gives true.
     */
    boolean isNotLastBadHtml(String uri) {
        boolean differs;
        if (uri != null && !uri.equals(lastBadHtml))
            differs = true;
        else
            differs = false;
        return differs;
    }

    /**
     * Moves the playlist to the chosen track, hands the playlist to the service and starts
     * playback by intent. If the item or the service is missing, only the current index changes.
     */
    void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.applyPlaylist();
            audioService.setChangingPlayer(false);
            // Uses the bound service instance's own class and play action, so the intent reaches
            // that exact service class.
            Intent i = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            i.putExtra("com.mivoro.soundeffect.extra.TRACK_INDEX", index);
            startService(i);
            // A null title view makes the next updateSeekBar rewrite the status text from the
            // service.
            trackTitleView = null;
            // Before the connection exists, the same intent is used to bind. bindRequested keeps
            // onStart from binding a second time, and the seek bar waits for the connection.
            if (!serviceConnected) {
                bindRequested = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else
                updateSeekBar();
        }
    }

    /**
     * Builds "title (artist, album, year) url" and wraps it in the listening_to string. For
     * example, title T, artist A, no album, year Y and a public URL U give "T (A, Y) U". With no
     * title the URL alone is used, and a null item gives an empty description.
     */
    private String getTrackDescription(AudioItem item) {
        String description;
        if (item == null)
            description = "";
        else {
            description = item.getTitle();
            if (description != null && description.length() > 0) {
                StringBuilder sb = new StringBuilder(description);
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    sb.append(" (");
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum)
                            sb.append(", ").append(album);
                        if (hasYear)
                            sb.append(", ").append(year);
                    } else if (hasAlbum) {
                        sb.append(album);
                        if (hasYear)
                            sb.append(", ").append(year);
                    } else if (hasYear)
                        sb.append(year);
                    sb.append(")");
                }
                if (item.hasPublicUrl()) {
                    if (sb.length() > 0)
                        sb.append(" ");
                    sb.append(item.getUrl());
                }
                description = sb.toString();
            } else {
                String src = item.getUrl();
                if (src != null && src.length() > 0)
                    description = item.getUrl();
                else
                    description = "";
            }
        }
        return getString(R.string.listening_to, new Object[] { description });
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showMessage(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. It then
     * restores the list position that savePosition stored. A null list view skips all of it.
     */
    void refreshList(ListView lv) {
        if (lv != null) {
            if (getListAdapter() == null)
                setListAdapter(new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_audio103506));
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            // Both keys default to 0, which puts the list at its top when nothing was saved.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt("listIndex", 0);
                int top = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
            // The playlist restarts at track 0 when the service is stopped, or when it is paused on a
            // different playlist.
            if (needsSync && playlist != null && audioService != null) {
                boolean playlistMatches = playlist.containsItemsOf(audioService
                        .getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistMatches))
                    playTrack(0);
                // Cleared however the check ends, so the restart to track 0 happens at most once
                // per setting of needsSync.
                needsSync = false;
            }
        }
    }

    /**
     * Fills the info dialog texts from the item. When stream metadata is present it also adds the
     * song title below the item title and builds a status block of online flag, listener counts
     * and bitrate. Artist, album and year are set to empty, so those sections stay hidden.
     */
    void applyTrackInfo(AudioItem item, StreamMetadata metadata) {
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // The song title goes two line separators below the item title; an empty song title
            // leaves the item title alone.
            if (metadata.getSongTitle().length() > 0)
                infoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
            else
                infoTitle = item.getTitle();
            // Any non-zero stream status counts as online.
            infoShoutcast = new StringBuilder()
                    .append(metadata.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.getCurrentListeners()),
                            Integer.valueOf(metadata.getUniqueListeners()))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.getPeakListeners()))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.getMaxListeners()))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
                    .toString();
        } else {
            infoTitle = item.getTitle();
            infoShoutcast = "";
        }
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.getDescription();
    }

    /**
     * True only when a cache service is bound, the URI is non-empty, and a file exists at the path
     * the service maps the URI to.
     */
    boolean isCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    // Hands the new playlist to the service, carrying over the service's current track and state.
    void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is sent while unbound or for a null playlist. If the service has no playlist
        // yet, the new one is handed over as is.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.verifyState();
                // When the service playlist differs from the activity's playlist, it must share
                // items with the new one. Otherwise the method returns without touching the
                // service.
                if (!current.isEqualTo(playlist)) {
                    if (!current.containsItemsOf(newPlaylist))
                        return;
                    // The service playlist's index is used only if its item is the one the service
                    // is playing. Otherwise the playing item is searched in the new playlist,
                    // first as an item and then by URL, giving -1 if absent.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(current.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUrl(item.getUrl());
                        } else
                            index = -1;
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's player state is copied whenever the service had a playlist, so the
                // new playlist reports the same playing, paused or stopped state.
                newPlaylist.setPlayerState(audioService.getPlayerState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.applyPlaylist();
        }
    }

    /**
     * Any type other than ringtone, alarm or notification throws IllegalArgumentException. Callers
     * pass only those three RingtoneManager constants.
     */
    private String ringtoneTypeLabel(int type) {
        String label;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE: {
            label = getString(R.string.ringtone);
            break;
        }
        case RingtoneManager.TYPE_ALARM: {
            label = getString(R.string.alarm_sound);
            break;
        }
        case RingtoneManager.TYPE_NOTIFICATION: {
            label = getString(R.string.notification_sound);
            break;
        }
        default: {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        }
        return label;
    }

    private void setAsTone(int index, int type) {
        // Checks run in this order, and each failure shows a long toast and stops: storage not
        // mounted, no playlist, index out of range, a live stream, or a ringtone on a device whose
        // phone type is none. Only when all pass does SetRingtoneService get the item, its folder
        // and the type.
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem selected = playlist.isValidIndex(index) ? playlist
                        .getItem(index) : null;
                if (selected != null) {
                    if (selected.getUrlType().isStream())
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    else if (!hasPhoneService()
                            && type == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    else {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_ITEM",
                                selected);
                        i.putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                        i.putExtra("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    }
                } else
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing a maximum age for the
     * saved copy. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate and
     * onRestart pass one day (86400000 ms), while onCreate passes 0 when track info is being
     * restored.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent getPlaylist = new Intent(
                "com.mivoro.soundeffect.Audio103506.PlaylistManager.action.LOAD",
                null, this, Audio103506_PlaylistManager.class);
        getPlaylist.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME",
                "Audio103506_playlist.json");
        getPlaylist.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(getPlaylist);
    }

    /**
     * Finds the view on first use and ignores the call when the layout has none.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * Finds the view on first use and ignores the call when the layout has none. Receivers call
     * this for every position broadcast.
     */
    final void setCurrentTime(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * Ends the fetch by clearing the task and the pending item, then posts the display step
     * through the handler instead of running it in place.
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        currentTask = null;
        pendingItem = null;
        if (uiHandler != null)
            uiHandler.post(new Audio103506TrackInfoRunnable(this, item, metadata));
    }

    /**
     * Forgets the item whose info is being fetched.
     */
    void clearTrackInfo() {
        pendingItem = null;
    }

    /**
     * Drops the finished or cancelled info task.
     */
    void releaseInfoTask() {
        currentTask = null;
    }

    /**
     * Freshly filled info opens at the top, not at the scroll position saved for an earlier one.
     */
    void prepareTrackInfoDialog() {
        scrollY = 0;
    }

    /**
     * Builds a playlist without tracks, carrying the folder, stored modes and class name, and asks
     * the manager to fill it from the four track resource arrays and save it. The spinner runs
     * until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    final void expandPlaylist() {
        Intent expand = new Intent(
                "com.mivoro.soundeffect.Audio103506.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio103506_PlaylistManager.class);
        Playlist expanded = new PlaylistBuilder(this)
                .setFolder("Audio103506/playlist_551595_495624_103506")
                .setFetchMode(PlaylistType.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setClassName(getClass().getName()).build();
        // If the builder returns null, a toast is shown and the list is redrawn with the existing
        // playlist.
        if (expanded != null) {
            // The playlist travels through the manager's static slot, not the intent, so it has to
            // be set before startService.
            Audio103506_PlaylistManager.setCurrentPlaylist(expanded);
            expand.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio103506_track_files);
            expand.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio103506_track_titles);
            expand.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio103506_track_descriptions);
            expand.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio103506_track_types);
            expand.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME",
                    "Audio103506_playlist.json");
            expand.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expand);
            showRefreshSpinner();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * Any mode other than SHUFFLE shows the shuffle-off icon, and a missing view is skipped.
     */
    private void updateShuffleIndicator(PlaylistMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            switch (mode) {
            case SEQUENTIAL: {
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_off));
                break;
            }
            case SHUFFLE: {
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_on));
                break;
            }
            default: {
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_off));
                break;
            }
            }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, stores it, and shows
     * the message if one is given. Switching to SHUFFLE reshuffles the local playlist each time.
     */
    private void setPlaylistMode(PlaylistMode playlistMode, String message) {
        Playlist servicePlaylist;
        if (playlist != null) {
            playlist.setPlaylistMode(playlistMode);
            if (playlistMode == PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(playlistMode);
            // The service playlist is reshuffled only when hasSameShuffle reports that it differs
            // from the local playlist, or when there is no local playlist.
            if (playlistMode == PlaylistMode.SHUFFLE) {
                boolean shuffle;
                if (playlist != null)
                    shuffle = !servicePlaylist.hasSameShuffle(playlist);
                else
                    shuffle = true;
                if (shuffle)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playlistMode);
        // The mode is stored by enum name and read back with valueOf, so renaming a constant makes
        // the stored value throw on the next read.
        SharedPreferences prefs = getSharedPreferences(
                "com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showMessage(message);
    }

    /**
     * Unknown modes show the repeat-off icon, and a missing view is skipped.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            switch (repeatMode) {
            case OFF: {
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_off));
                break;
            }
            case ONE_TRACK: {
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_one));
                break;
            }
            case ALL_TRACKS: {
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_all));
                break;
            }
            default: {
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_off));
                break;
            }
            }
    }

    /**
     * Draws both icons from the modes stored in preferences, not from either playlist.
     */
    void updateIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Unlike setPlaylistMode, the mode goes to the service itself rather than to its playlist, and
     * the local playlist is updated as well.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.setRepeatMode(repeatMode);
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences(
                "com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showMessage(message);
    }

    /**
     * Publishes the activity's playlist through the manager's static slot and asks the manager to
     * write it to the JSON file. The PLAYLIST_SAVED answer changes nothing on screen.
     */
    final void savePlaylistFile() {
        Intent save = new Intent(
                "com.mivoro.soundeffect.Audio103506.PlaylistManager.action.SAVE",
                null, this, Audio103506_PlaylistManager.class);
        save.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME",
                "Audio103506_playlist.json");
        Audio103506_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Stores the first visible row and its pixel offset so refreshList can come back to the same
     * spot. For example, row 12 scrolled 30 pixels above the top saves listIndex 12 and listTop
     * -30. The playlist's state and current index are stored too.
     */
    private void savePosition() {
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = v == null ? 0 : v.getTop();
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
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
     * Assumes a phone when the telephony service is missing; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                hasPhone = false;
        }
        return hasPhone;
    }

    /**
     * True when the service's playlist shares this screen's items, as decided by containsItemsOf.
     * It is false while unbound or before a playlist exists.
     */
    final boolean isPlayingPlaylist() {
        boolean playingPlaylist;
        if (audioService != null && playlist != null)
            playingPlaylist = playlist.containsItemsOf(audioService.getPlaylist());
        else
            playingPlaylist = false;
        return playingPlaylist;
    }

    /**
     * Does nothing unless the current time view has been found. The view is made visible again
     * when the blinking stops.
     */
    void stopTimeBlinking() {
        if (progressIndicator != null && currentTimeView != null) {
            progressIndicator.stopBlinking();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Started by the paused-state broadcast and after a playlist reload while paused.
     */
    void startTimeBlinking() {
        if (progressIndicator != null)
            progressIndicator.startBlinking();
    }

    /**
     * Looks the seek bar up again, because onStop nulls the field.
     */
    void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Picks the share text in this order: the service's now-playing text plus public URL when
     * prepared, then the playlist's current track description, then listening_to with the theme
     * name. The no-track text is not used as a title.
     */
    private Intent buildShareIntent() {
        String shareSubject = "";
        Intent intent;
        if (audioService != null && audioService.isPrepared()) {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0
                    && !trackTitle.equals(getString(R.string.no_track)))
                shareSubject = getString(R.string.listening_to, new Object[] { trackTitle });
            AudioItem current = audioService.getCurrentItem();
            if (current != null && current.hasPublicUrl()) {
                if (shareSubject.length() > 0)
                    shareSubject += " ";
                shareSubject += current.getUrl();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1)
            shareSubject = getTrackDescription(playlist.getCurrentItem());
        if (shareSubject.length() == 0)
            shareSubject = getString(R.string.listening_to,
                    ActionBarHelper.getThemeName(this, themeId));
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareSubject);
        return intent;
    }

    /**
     * The stored name defaults to OFF. valueOf throws for a stored name that is not a RepeatMode
     * constant.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            repeatMode = RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE",
                    RepeatMode.OFF.name()));
        if (repeatMode == null)
            if (playlist != null)
                repeatMode = playlist.getRepeatMode();
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        return repeatMode;
    }

    /**
     * The stored name defaults to SEQUENTIAL. valueOf throws for a stored name that is not a
     * PlaylistMode constant.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            playlistMode = PlaylistMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    PlaylistMode.SEQUENTIAL.name()));
        if (playlistMode == null)
            if (playlist != null)
                playlistMode = playlist.getPlaylistMode();
            else if (audioService != null)
                playlistMode = audioService.getPlaylistMode();
            else
                playlistMode = PlaylistMode.SEQUENTIAL;
        return playlistMode;
    }

    /**
     * Before the options menu exists there is no item to animate, so the request is kept in
     * progressPending and replayed by onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem
                    .setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else
            progressPending = true;
    }

    /**
     * Clears progressPending too, so a later menu creation does not bring the spinner back.
     */
    final void hideRefreshSpinner() {
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        progressPending = false;
    }

    /**
     * Refreshes bar, clock, total time and buttons from the service, and enables seeking only
     * while the service plays this screen's playlist. The bar's maximum is the service duration,
     * and a position or duration of -1 shows as 0:00.
     */
    final void updateSeekBar() {
        // Looked up on every call, because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                        setStatusText(audioService.getNowPlayingText());
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");
                    // seekUpdater is posted once per call, and only while the service is playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekUpdater, 1000L);
                } else
                    seekBar.setProgress(0);
                seekBar
                        .setOnSeekBarChangeListener(new Audio103506SeekListener(
                                this));
                // With no service, or a service playing another playlist, the bar is only disabled
                // and the buttons are left as they are.
                updatePlayButtons(audioService.isPlaying());
            } else
                seekBar.setEnabled(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Each action that talks to the service does
     * nothing while unbound.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this screen's playlist to the service first, so it plays these tracks
                // from the playlist's current index, or from 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.applyPlaylist();
                    Intent playTrack = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex()
                            : 0;
                    playTrack.putExtra(
                            "com.mivoro.soundeffect.extra.TRACK_INDEX", index);
                    // PLAYER_TYPE 0 is the same value onStart sends with its bind.
                    playTrack.putExtra(
                            "com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
                    startService(playTrack);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent whether or not the service is playing this playlist.
                    Intent i = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this playlist. Otherwise
                // they just move the local current index and redraw the rows, without sound.
                if (isPlayingPlaylist()) {
                    Intent previousIntent = new Intent(
                            audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(previousIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle_box) {
                // Toggles between the two modes as read from preferences, with a toast for each.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
                    setPlaylistMode(
                            PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast each time.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF: {
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default: break;
                }
            }
        }
    }

    /**
     * The item id carries the list position and the group id the action, as added in
     * onCreateContextMenu. Position plus listOffset gives the playlist index, and an item id of -1
     * or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean isHandled = false;
        if (item.getItemId() != -1) {
            int index = item.getItemId() + listOffset;
            AudioItem selectedItem;
            switch (item.getGroupId()) {
            case 1: // set ringtone
                if (ringtoneAllowed)
                    setAsTone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2: // set notification sound
                if (notificationAllowed)
                    setAsTone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3: // set alarm sound
                if (alarmAllowed)
                    setAsTone(index, RingtoneManager.TYPE_ALARM);
                break;
            case 4: // share
                if (shareAllowed) {
                    // The description comes wrapped in listening_to; the theme-name text is the
                    // fallback only for an empty result.
                    Intent shareItem = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String trackDescription = getTrackDescription(audioItem);
                            if (trackDescription.length() == 0)
                                trackDescription = getString(
                                        R.string.listening_to,
                                        ActionBarHelper.getThemeName(this,
                                                themeId));
                            shareItem = new Intent(Intent.ACTION_SEND);
                            shareItem.setType("text/plain");
                            shareItem.putExtra(Intent.EXTRA_TEXT,
                                    trackDescription);
                        } else
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    if (shareItem != null)
                        startActivity(shareItem);
                }
                break;
            case 6: // show track info
                if (playlist != null) {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        selectedItem.getUrlType().isStream();
                        // Storing the item before showDialog(3) lets onPrepareDialog start the
                        // info fetch for it.
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: // download and play
                if (playlist != null) {
                    selectedItem = playlist.getItem(index);
                    // Only cacheable, non-stream items are downloaded. Without a bound cache
                    // service the request goes as a DOWNLOAD intent, and the two download cases
                    // differ only in the autoplay flag (true here, false below).
                    if (selectedItem != null && selectedItem.isCacheable()
                            && !selectedItem.getUrlType().isStream()) {
                        if (cacheService != null)
                            cacheService.download(selectedItem.getUrl(), false,
                                    true);
                        else {
                            Intent i = new Intent(
                                    "com.mivoro.soundeffect.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            i.putExtra("com.mivoro.soundeffect.extra.FROM_URI",
                                    selectedItem.getUrl());
                            i.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY",
                                    true);
                            startService(i);
                        }
                    }
                }
                break;
            case 12: // download only
                if (playlist != null) {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isCacheable()
                            && !selectedItem.getUrlType().isStream()) {
                        if (cacheService != null)
                            cacheService.download(selectedItem.getUrl(), false,
                                    false);
                        else {
                            Intent i = new Intent(
                                    "com.mivoro.soundeffect.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            i.putExtra("com.mivoro.soundeffect.extra.FROM_URI",
                                    selectedItem.getUrl());
                            i.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY",
                                    false);
                            startService(i);
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs a bound cache service; without one nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.getUrl());
                }
                break;
            case 14: // play track
                playTrack(index);
                break;
            case 15: // play track
                playTrack(index);
                break;
            case 16: // pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service plays this playlist and the row is
                    // selectable. They call applyPlaylist and setChangingPlayer(false) before the
                    // intent, as playTrack does.
                    boolean shouldPause = playlist.containsItemsOf(audioService
                            .getPlaylist())
                            && playlist.isSelectable(index);
                    if (shouldPause) {
                        audioService.applyPlaylist();
                        audioService.setChangingPlayer(false);
                        Intent stopIntent = new Intent(
                                audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null) {
                    boolean shouldStop = playlist.containsItemsOf(audioService
                            .getPlaylist())
                            && playlist.isSelectable(index);
                    if (shouldStop) {
                        audioService.applyPlaylist();
                        audioService.setChangingPlayer(false);
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18: // clear progress
                if (audioService != null && playlist != null) {
                    boolean clearedProgress = false;
                    // When the service plays this playlist, the player seeks to 0 and the cached
                    // progress for the item is zeroed. Otherwise only the cache service's stored
                    // progress is zeroed. Rows are redrawn only when something was cleared.
                    if (playlist.containsItemsOf(audioService.getPlaylist())
                            && playlist.isSelectable(index)) {
                        audioService.applyPlaylist();
                        audioService.setChangingPlayer(false);
                        audioService.seekTo(0);
                        clearedProgress = true;
                        if (cacheService != null)
                            cacheService.setProgress(
                                    playlist.getItemName(index), 0);
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemName(index), 0);
                        clearedProgress = true;
                    }
                    if (clearedProgress) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19: // delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletion goes straight to the bound cache service, otherwise as a DELETE
                        // intent with the item's URL.
                        if (cacheService != null)
                            cacheService.deleteCachedFile(audioItem.getUrl());
                        else {
                            Intent i = new Intent(
                                    "com.mivoro.soundeffect.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            i.putExtra("com.mivoro.soundeffect.extra.FROM_URI",
                                    audioItem.getUrl());
                            startService(i);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            // Every case that breaks counts as handled, even when its guard skipped the action.
            isHandled = true;
        } else
            isHandled = super.onContextItemSelected(item);
        return isHandled;
    }

    /**
     * Inflates the controls into their stub and wires the buttons to onClick, then applies theme
     * and background and restores the saved track info state. Last, it either asks the playlist
     * manager for the playlist or builds the playlist from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id from its own layout.
            musicStub.setInflatedId(View.NO_ID);
            View musicControls = musicStub.inflate();
            if (musicControls != null) {
                TextView titleView = (TextView) musicControls
                        .findViewById(R.id.track_title);
                if (titleView != null)
                    try {
                        // parseColor throws IllegalArgumentException for a bad string; the title
                        // then keeps its default color.
                        titleView
                                .setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
            } else
                musicStub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null)
            shuffleBox.setOnClickListener(this);
        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null)
            repeatBox.setOnClickListener(this);
        // Read once per instance; -1 means not yet read.
        if (themeId == -1)
            themeId = ActionBarHelper.getThemeStyle(this);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ActionBarHelper.setHomeUpEnabled(ab, false,
                    homeUpHelper.shouldUseHomeAsUp(this, "list"));
            ActionBarHelper.applyActivityTheme(this, ab, themeId);
        }
        ListView lv = getListView();
        registerForContextMenu(lv);
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null)
            ImageLoader.load(backgroundImage, getResources(),
                    R.drawable.audio103506_background_image);
        View tintView = findViewById(R.id.background_frosting);
        if (tintView != null)
            tintView.setBackgroundColor(0x7F333333);
        boolean restoreInfo = false;
        // Reads back the fields onSaveInstanceState wrote. A saved pendingItem means an info fetch
        // was in progress when the activity went away.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState
                    .getString("LastBad7Html");
            String status = "got mLastBad7Html: " + lastBadHtml;
            pendingItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoreInfo = true;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        needsSync = false;
        // A fresh start, with no info dialog shown or pending, loads with a one-day maximum age;
        // restoring track info passes 0.
        boolean freshPlaylist = !showingTrackInfo && !restoreInfo;
        // When the manager is already loading or expanding, no new request is sent. The playlist
        // receiver handles the result when it arrives, and only the refresh state and spinner are
        // set up here.
        if (!Audio103506_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio103506_track_types,
                    R.array.Audio103506_track_files);
            // An expandable playlist goes through the manager and keeps the refresh item.
            // Otherwise the playlist is built at once from the four resource arrays and shown.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(freshPlaylist ? 86400000L : 0L);
            } else {
                playlist = new PlaylistBuilder(this)
                        .setFolder("Audio103506/playlist_551595_495624_103506")
                        .setTracks(this,
                                R.array.Audio103506_track_files,
                                R.array.Audio103506_track_titles,
                                R.array.Audio103506_track_descriptions,
                                R.array.Audio103506_track_types)
                        .setFetchMode(PlaylistType.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setClassName(getClass().getName()).build();
                refreshList(lv);
            }
        } else {
            // After recreation, the flags restored from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio103506_track_types,
                R.array.Audio103506_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion in progress shows the spinner; a load in progress does not.
            if (Audio103506_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }
        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleTracker.attachContent(this,
                (LinearLayout) findViewById(R.id.contentLayout));
        ScreenHelper.apply(this);
        Display display = ((WindowManager) getSystemService("window"))
                .getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
    }

    /**
     * Each entry's item id is the list position, and the group id picks the action. No entries are
     * added for an index outside the playlist, and the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneAllowed && hasPhoneService())
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Id 0 builds the about dialog, 2 the track info dialog and 3 the progress dialog shown while
     * info loads; other ids go to the superclass. Managed dialogs are built once and then reused,
     * with onPrepareDialog refreshing them on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 0: {
            dialog = AboutDialogBuilder.createAboutDialog(this);
            break;
        }
        case 2: {
            // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its text
            // and scroll views.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog trackInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new ClickCancelListener(this))
                    .setOnCancelListener(new DismissFlagCancelListener(this)).create();
            dialog = trackInfoDialog;
            break;
        }
        case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new CancelTaskListener2(this));
            break;
            }
        default: {
            dialog = super.onCreateDialog(id);
            break;
            }
        }
        return dialog;
    }

    /**
     * Inflates the list menu and the default menu. The share provider gets an intent built now, so
     * its text reflects the track at menu creation. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested earlier appears once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider sap = (ShareActionProvider) shareItem.getActionProvider();
                if (sap != null) {
                    sap.setShareHistoryFileName("share_history.xml");
                    sap.setShareIntent(buildShareIntent());
                }
            }
        } else
            menu.removeItem(R.id.share);
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels the info task and drops the service reference and both drawables of the background
     * image.
     */
    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        AudioService audioService = this.audioService;
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        this.audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * A tap plays the tapped row; negative indices are ignored.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int index = position + listOffset;
        if (index >= 0)
            playTrack(index);
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Items not handled here go to ActionBarHelper and then to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
        case R.id.stop: {
            if (audioService != null) {
                Intent stopService = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopService);
            }
            isHandled = true;
            break;
        }
        case R.id.refresh: {
            // The scroll position is saved before expanding, so refreshList can restore it when
            // the expanded playlist arrives.
            savePosition();
            expandPlaylist();
            isHandled = true;
            break;
        }
        case R.id.share: {
            startActivity(buildShareIntent());
            isHandled = true;
            break;
        }
        // The shuffle items change the mode but are not marked handled, so they are also offered
        // to ActionBarHelper and the superclass. The repeat items count as handled only when a
        // playlist exists.
        case R.id.shuffle_mode_on: {
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
            break;
        }
        case R.id.shuffle_mode_off: {
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            break;
        }
        case R.id.repeat_mode_off: {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                isHandled = true;
            }
            break;
        }
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                isHandled = true;
            }
            break;
        }
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                isHandled = true;
            }
            break;
        }
        // This item shows the no-current-track toast in every case.
        case R.id.goto_current_track: {
            if (playlist != null) {
                AudioService audioService = this.audioService;
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
            isHandled = true;
            break;
        }
        }
        if (isHandled
                || ActionBarHelper.handleMenuItem(this, item)
                || super.onOptionsItemSelected(item))
            isHandled = true;
        return isHandled;
    }

    /**
     * Saves the list position and playlist state on each pause and clears the flag set before a
     * configuration change.
     */
    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        savePosition();
        retainingConfig = false;
    }

    /**
     * For id 2 it fills each info section and hides the heading, line and text of any empty one.
     * For id 3 it starts the fetch whose result later fills dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2: {
            if (showingTrackInfo && trackInfoView != null) {
                // A missing title shows the track_has_no_title text instead of hiding the section.
                TextView titleText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null) {
                    if (infoTitle != null && infoTitle.length() > 0)
                        titleText.setText(infoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                TextView itemTV = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (itemTV != null) {
                        itemTV.setText(infoArtist);
                        itemTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (itemTV != null)
                        itemTV.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                itemTV = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (itemTV != null) {
                        itemTV.setText(infoAlbum);
                        itemTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (itemTV != null)
                        itemTV.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                itemTV = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (itemTV != null) {
                        itemTV.setText(infoYear);
                        itemTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (itemTV != null)
                        itemTV.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                itemTV = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (itemTV != null) {
                        itemTV.setText(infoShoutcast);
                        itemTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (itemTV != null)
                        itemTV.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                itemTV = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (itemTV != null) {
                        itemTV.setText(infoDescription);
                        itemTV.setVisibility(View.VISIBLE);
                        ScrollView scroller = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        // The scroll is posted, so it runs after the current layout pass instead
                        // of immediately.
                        if (scroller != null)
                            scroller.post(new ScrollToRunnable2(this, scroller));
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (itemTV != null)
                        itemTV.setVisibility(View.GONE);
                }
            }
            break;
        }
        case 3: {
            // Streams fetch stream metadata unless their URL is lastBadHtml, which shows the info
            // at once with empty metadata. Assets are read from the playlist folder in the app's
            // assets, and other items are fetched by URL. With no pending item an error step is
            // posted instead.
            if (pendingItem != null) {
                AudioItem theItem = pendingItem;
                if (theItem.getUrlType().isStream()) {
                    if (isNotLastBadHtml(theItem.getUrl())) {
                        pendingItem = theItem;
                        AudioLoadListener theCallback = new AudioLoadListener(
                                this, theItem);
                        StreamInfoTask infoTask = new StreamInfoTask(
                                theCallback);
                        currentTask = infoTask;
                        infoTask.execute(new String[] { theItem.getUrl() });
                    } else
                        showTrackInfo(theItem, StreamMetadata.empty());
                } else {
                    pendingItem = theItem;
                    TrackInfoCallback2 theCallback = new TrackInfoCallback2(
                            this, theItem);
                    if (theItem.isAsset()) {
                        MetadataLoadTask infoTask = new MetadataLoadTask(
                                theCallback);
                        currentTask = infoTask;
                        try {
                            String uri = theItem.getUrl();
                            // The asset path is folder/url. For example, folder F and url s.mp3
                            // give F/s.mp3, and an empty folder leaves the url alone.
                            String folder = playlist != null ? playlist.getFolder() : "Audio103506/playlist_551595_495624_103506";
                            if (folder != null && !"".equals(folder))
                                uri = folder + "/" + uri;
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            infoTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is dropped and the info is
                            // shown from the item alone.
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (uiHandler != null)
                                uiHandler.post(new ShowTrackInfoRunnable(
                                        this, theItem));
                        }
                    } else {
                        RemoteInfoTask infoTask = new RemoteInfoTask(
                                theCallback);
                        currentTask = infoTask;
                        infoTask.execute(new String[] { theItem.getUrl() });
                    }
                }
            } else if (uiHandler != null)
                uiHandler.post(new TrackInfoErrorRunnable2(this));
            break;
        }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                PlaylistMode playlistMode = getPlaylistMode();
                int checkId = playlistMode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem checkItem = shuffleSubmenu.findItem(checkId);
                if (checkItem != null)
                    checkItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int checkId;
                switch (repeatMode) {
                case OFF: {
                    checkId = R.id.repeat_mode_off;
                    break;
                }
                case ONE_TRACK: {
                    checkId = R.id.repeat_mode_single;
                    break;
                }
                case ALL_TRACKS: {
                    checkId = R.id.repeat_mode_all;
                    break;
                }
                default:
                    checkId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem checkItem = repeatSubmenu.findItem(checkId);
                if (checkItem != null)
                    checkItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For an expandable playlist, reads the manager's last status. An expanded playlist is
     * expanded again and a saved one is loaded with a one-day maximum age; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            LifecycleTracker.onRestart();
            PlaylistStatus pm = Audio103506_PlaylistManager.readStatus(this);
            if (pm == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (pm == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * Keeps the list state until onResume, when the list view applies it.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied once and then dropped, so a later resume without new saved state leaves the
        // scroll alone.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleTracker.onResume(this);
    }

    /**
     * Called before recreation for a configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate and onRestoreInstanceState read back, plus the info dialog's
     * scroll offset while that dialog is filled.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem );
        // The key names must match the ones read in onCreate, including this one.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                scrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService once per start and registers the three receivers, each only if not
     * already registered, then refreshes the seek bar. BIND_AUTO_CREATE creates the service if it
     * is not running.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        ActionBarHelper.applyThemeStyle(getSupportActionBar(), themeId);
        playerMode = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first is still pending, including one
        // started by playTrack.
        if (!serviceConnected && !bindRequested) {
            bindRequested = true;
            Intent startService = new Intent("com.mivoro.soundeffect.audio.action.START",
                    null, this, AudioService.class);
            startService.putExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
            bindService(startService, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivoro.soundeffect.broadcast.STATE_CHANGED");
            filter.addAction("com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivoro.soundeffect.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivoro.soundeffect.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivoro.soundeffect.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Audio103506$AudioServiceReceiver(this);
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivoro.soundeffect.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivoro.soundeffect.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio103506$SetRingtoneReceiver(
                    this);
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivoro.soundeffect.Audio103506.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivoro.soundeffect.Audio103506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivoro.soundeffect.Audio103506.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivoro.soundeffect.Audio103506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivoro.soundeffect.Audio103506.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio103506$PlaylistManagerReceiver(this);
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }
        // With no service reference yet, this only disables the seek bar.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels metadata work, unbinds the player, unregisters the three receivers and drops cached
     * views so the next start finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio103506_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        if (serviceConnected) {
            // Unbinds only when the connection was made. Both flags are reset so the next onStart
            // binds again.
            unbindService(playerConnection);
            serviceConnected = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
        LifecycleTracker.onStop(this);
    }

    /**
     * Stores the text even when the view is missing, so it can be saved and compared by the
     * receivers.
     */
    final void setStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(statusText);
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * plays this playlist, so a service playing another screen's playlist still shows play here.
     */
    void updatePlayButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService audioService = this.audioService;
    }
}
