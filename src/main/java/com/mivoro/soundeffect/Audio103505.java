/*
 * Shows one playlist of sound tracks as a list and drives playback through a bound AudioService.
 * Buttons, seek bar, time labels and the shuffle and repeat indicators follow the service's
 * broadcasts. Audio103505_PlaylistManager loads, expands and saves the list: it is started by
 * intents and hands lists back through a static current-playlist slot plus PLAYLIST_* broadcasts.
 * onCreate builds the views and starts loading, onStart binds the service and registers three
 * receivers, and onStop saves, unbinds and unregisters. Package-private fields let helper classes
 * such as the receivers, connections and callbacks share the playlist, service and track-info
 * state.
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
import android.text.format.DateUtils;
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
 * Audio activity: lists the tracks of the playlist and controls their playback.
 */
public class Audio103505 extends SherlockListActivity implements View.OnClickListener {

    static boolean changingPlayer = true;
    /**
     * Static, so one helper serves every instance of this activity; onCreate asks it whether the
     * action bar's home icon should act as up for the "list" screen.
     */
    private static HomeUpHelper homeUpHelper = new HomeUpHelper();
    /**
     * -1 means not yet looked up; onCreate fills it from ActionBarHelper.
     */
    int themeId = -1;
    /**
     * Overwritten from PodcastPreferences on every onStart, so STREAM only holds until the first
     * start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the
     * visible toast instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * Looked up lazily by setTimeCurrent; stopTimeBlinking does nothing until this lookup has
     * happened.
     */
    TextView currentTimeView;
    /**
     * Track whose details dialog 3 is fetching. It is set before showDialog(3) and cleared by
     * postTrackInfo or an asset I/O error. It is saved in the bundle under "GettingTrackInfo" so a
     * restarted activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    private TextView totalTimeView;
    /**
     * Background task started by onPrepareDialog for dialog 3; kept so onDestroy can cancel it,
     * and cleared once its result is posted.
     */
    TrackInfoTask pendingLoadTask;
    /**
     * Found again on every updateSeekBar and set to null in onStop; the service receiver checks
     * for null before moving it.
     */
    SeekBar seekBar;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private View trackInfoView;
    private TextView trackTitleView;
    /**
     * Cancelled with interruption and dropped in onStop.
     */
    private android.os.AsyncTask<?, ?, ?> backgroundTask;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBound says the connection is live. bindRequested says bindService has been called and
     * not undone, so onStart and playTrack do not bind twice while a bind is still pending. onStop
     * clears both after unbinding.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The same connection object is passed to every bindService and to the unbindService in
     * onStop, as Android requires for unbinding.
     */
    private ServiceConnection audioConnection = new AudioConnection(this);
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Feature switches, all on here. The first three gate the ringtone, notification and alarm
     * context entries and their handling. shareEnabled gates per-track sharing, and
     * shareMenuEnabled decides whether the action bar keeps its share provider.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Null until the service connection supplies it and again after onDestroy; uses here check for
     * null first, directly or through isPlayingPlaylist.
     */
    AudioService audioService;
    /**
     * When present, downloads, cancels, deletions and progress resets call it directly; when null,
     * downloads and deletions fall back to starting AudioCacheService with an intent.
     */
    AudioCacheService audioCacheService;
    boolean cacheServiceBound;
    private ServiceConnection cacheConnection = new Audio103505CacheConnection(this);
    /**
     * Volatile, so a value written on another thread is seen by the main thread.
     * differsFromLastHtml compares stream URLs with it, and it round-trips through the bundle
     * under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Text for the track-info dialog. showTrackInfo fills these, onPrepareDialog copies them into
     * the dialog, and onSaveInstanceState keeps them so the dialog can be rebuilt after a restart.
     * A null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Read by onPrepareDialog and onSaveInstanceState to decide whether the info dialog's views
     * should be touched; restored in onCreate.
     */
    boolean showingTrackInfo;
    boolean blinkVisible = false;

    /**
     * A Handler built with no Looper argument binds to the thread that creates the activity, which
     * is the main thread, so runnables posted to it may touch views.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Holds list scroll state from onRestoreInstanceState until onResume applies it once and
     * clears it.
     */
    private Parcelable listState;
    Playlist playlist;
    TrackInfoLoader metadataFetcher;
    /**
     * True when the playlist manager can expand the track list. The list is then loaded from and
     * saved to the JSON file, onRestart refreshes it, and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Refresh item from the options menu; null before the menu exists or when no refresh action is
     * wanted. progressPending remembers a request to show progress that arrived before the item
     * existed.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and saved
     * across restarts.
     */
    private boolean needRefreshAction;
    boolean needsRefresh;
    /**
     * Offset added to every list position to get a playlist index; it keeps its default of 0 here,
     * so positions and indexes match.
     */
    private int listOffset;
    /**
     * Set when the activity hands over a non-configuration instance, and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Display rotation seen at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Last text put in the title view by setTrackTitle. The receivers compare it with the no-track
     * string, and it is saved so onCreate can show it again.
     */
    String statusText;
    /**
     * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and restored
     * in onCreate.
     */
    int trackInfoScrollY;

    /**
     * Drives the blinking of the current-time label, calling back into this activity through the
     * ticker callback; startTimeBlinking and stopTimeBlinking switch it.
     */
    ProgressIndicator progressIndicator = new ProgressIndicator(new Audio103505TickerCallback(this));
    /**
     * Posted on the seek bar with a one-second delay by updateSeekBar while the service is
     * playing.
     */
    Runnable progressUpdater = new Audio103505ProgressUpdater(this);


    // Private
    private String formatNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.getTitle();
            if (text != null && text.length() > 0) {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // Only the titled path reaches this check; an untitled track uses its URL whether
                // or not it is public.
                if (item.hasPublicUrl()) {
                    if (text.length() > 0) text += " ";
                    text += item.getUrl();
                }
            } else {
                String uri = item.getUrl();
                if (uri != null && uri.length() > 0) {
                    text = item.getUrl();
                } else {
                    text = "";
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    // Private
    private void setTrackAsSound(int index, int ringtoneType) {
        // Verify that there is external storage available
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) item = playlist.getItem(index);
                if (item != null) {
                    // Validate that this isn't a live stream
                    if (item.getUrlType().isStream()) {
                        // getSoundTypeName accepts only the three RingtoneManager types the
                        // context menu passes; any other type would throw here.
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    // Validate that the ringtone option is available
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // No external storage available, display message
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    // Private
    private void loadPlaylist(long maxAgeMsecs) {
        Intent intent = new Intent("com.mivoro.soundeffect.Audio103505.PlaylistManager.action.LOAD", null, this, Audio103505_PlaylistManager.class);
        intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103505_playlist.json");
        intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
        startService(intent);
    }

    // Private
    void refreshList(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio103505));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }

            // Restore the previous listview position from persistent storage
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // setSelectionFromTop scrolls to row listIndex with that row's top listTop pixels
                // below the list's top; with nothing saved both default to 0, the top of the list.
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            // needsRefresh restarts track 0 when the service is stopped, or paused on a track from
            // another list; the flag is then cleared so this happens only once.
            if (needsRefresh && playlist != null && audioService != null) {
                // containsItemsOf tells whether the service is already on this playlist; a service
                // paused on this playlist is left alone.
                boolean isPlaylistPlaying = playlist.containsItemsOf(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(0);
                }
                needsRefresh = false;
            }
        }
    }

    // Private
    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        // The empty metadata is compared by reference, so only the instance StreamMetadata.empty()
        // returns counts as empty here.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + lineSep + lineSep + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            trackInfoShoutcast = (metadata.getStreamStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSep +
                    getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + lineSep +
                    getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + lineSep +
                    getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + lineSep +
                    getString(R.string.metadata_bitrate, metadata.getBitrate());
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    // Private
    // Clears the pending request and shows the track info on the main thread
    void postTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Clearing both fields first means onDestroy has no finished task to cancel and
        // onSaveInstanceState stops saving the item.
        pendingLoadTask = null;
        pendingItem = null;
        if (mainHandler != null) mainHandler.post(new Audio103505ShowTrackInfoRunnable(this, item, metadata));
    }

    // Private
    private void updateShuffleIndicator(PlaylistMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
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

    // Private
    private void setPlaylistMode(PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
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
            servicePlaylist.setPlaylistMode(mode);
            // Shuffle the service's playlist too, unless it is the same list as this one
            if (mode == PlaylistMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameShuffle(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Modes are stored in the shared "com.mivoro.soundeffect.AudioActivity" file, apart from
        // the per-activity preferences that hold the list position.
        SharedPreferences prefs = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored so getPlaylistMode can turn it back with valueOf; a
                // stored name that no longer matches a constant would make valueOf throw.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Private
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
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

    // Private
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Private
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Private
    // Whether the cache service holds a downloaded file for the given URI
    boolean isCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    // Private
    // Called if the user opens the dialog and the previous item is still loading or has the same URI
    private boolean differsFromLastHtml(String uri) {
        // False for a null URI, so no fetch is started for a stream without a URL; any other URI
        // counts unless it equals the last one whose HTML failed.
        return uri != null && !uri.equals(lastBadHtml);
    }

    // Private
    private void playTrack(int index) {
        // Capture the playlist in its current state, with the appropriate track index
        if (playlist != null) playlist.setCurrentIndex(index);

        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item == null || audioService == null) {
            return;
        }

        // Replace the audio service's playlist with the one in the UI.
        audioService.setPlaylist(playlist);
        audioService.applyPlaylist();
        audioService.setChangingPlayer(false);

        // Start the playback service
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivoro.soundeffect.extra.TRACK_INDEX", index);
        startService(intent);

        // Dropping the cached title view makes the next updateSeekBar look it up again and write
        // the new now-playing text.
        trackTitleView = null;

        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    // Private
    // Makes the service's playlist follow the given one, keeping the track it is on
    private void syncPlaylist(Playlist newList) {
        // Nothing happens without a service or a new list. When the service's list equals this
        // playlist, the index search is skipped. A service list that does not contain the new
        // list's items is left untouched. Otherwise the service list's current index is kept if it
        // still names the service's current item; else the item is looked up in the new list by
        // item, then by URL. Example: service on item X at old index 3, X at 5 in the new list,
        // gives current index 5.
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.verifyState();
                // Compares against the activity's playlist field, not newList;
                // PlaylistManagerReceiver assigns the field before calling, so there both are the
                // same list.
                if (!oldList.isEqualTo(playlist)) {
                    if (!oldList.containsItemsOf(newList)) {
                        return;
                    }
                    int index = oldList.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(oldList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newList.indexOf(item);
                            if (index == -1) index = newList.indexOfUrl(item.getUrl());
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newList.isValidIndex(index)) newList.setCurrentIndex(index);
                }
                // The new list takes over the service's player state whether or not a matching
                // index was found.
                newList.setPlayerState(audioService.getPlayerState());
            }
            audioService.setPlaylist(newList);
            audioService.applyPlaylist();
        }
    }

    // Private
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Private
    private String getSoundTypeName(int resource) {
        String name = null;
        switch (resource) {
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
                throw new IllegalArgumentException("Invalid type: " + resource);
        }
        return name;
    }

    // Private
    private void setTimeTotal(String text) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    final void setTimeCurrent(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * Starts the playlist manager's expand action. The new list is built without setTracks, from
     * the folder, fetch mode and saved modes. It is handed over through the static
     * setCurrentPlaylist, since the intent carries only resource IDs for the file, title,
     * description and type arrays. The manager is asked to save the result itself, and
     * PlaylistManagerReceiver swaps it in on PLAYLIST_EXPANDED. If building fails, a toast is
     * shown and the current list is redrawn.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.mivoro.soundeffect.Audio103505.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio103505_PlaylistManager.class);
        Playlist newPlaylist = new PlaylistBuilder(this)
                .setFolder("Audio103505/playlist_551595_495624_103505")
                .setFetchMode(PlaylistType.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setClassName(getClass().getName())
                .build();
        if (newPlaylist != null) {
            // Set before startService so the list is already in place when the service runs.
            Audio103505_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILES_RES_ID", R.array.Audio103505_track_files);
            intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio103505_track_titles);
            intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio103505_track_descriptions);
            intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio103505_track_types);
            intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103505_playlist.json");
            intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The refresh item shows indeterminate progress until PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status hides it; onStop also hides it.
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so it is saved and can still be
     * compared by the receivers.
     */
    final void setTrackTitle(String title) {
        statusText = title;
        // Update the title
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Reads the mode from the shared preferences, defaulting to OFF when the key is missing; a
     * stored name that matches no constant makes valueOf throw. The playlist, then the service,
     * then OFF are used only if the preferences object is null. Example: tapping the repeat box
     * twice from OFF stores "ALL_TRACKS", and that constant is returned.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String text = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(text);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getRepeatMode();
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL when the key is
     * missing.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String text = prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
            mode = PlaylistMode.valueOf(text);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // Private
    private void saveListPosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        View topView = getListView().getChildAt(0);
        int listTop = (topView == null ? 0 : topView.getTop());
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when a service is bound, a playlist exists and this playlist contains the items of
     * the service's playlist. The buttons, receivers and seek bar use it to decide whether the
     * service's state belongs to this screen.
     */
    final boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.containsItemsOf(audioService.getPlaylist()));
    }

    // Private
    private void stopTimeBlinking() {
        if (progressIndicator != null && currentTimeView != null) {
            progressIndicator.stopBlinking();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Private
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        // devices with only wi-fi and no telephony return PHONE_TYPE_NONE
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Private
    private Intent createShareIntent() {
        String message = "";
        if (audioService != null && audioService.isPrepared()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                message = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasPublicUrl()) {
                if (message.length() > 0) message += " ";
                message += item.getUrl();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            message = formatNowPlaying(playlist.getCurrentItem());
        }
        if (message.length() == 0) {
            message = getString(R.string.listening_to, ActionBarHelper.getThemeName(this, themeId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        return intent;
    }

    // Private
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    // Private
    private void resetSeekBar() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setTimeCurrent("0:00");
    }

    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Rebuilds the seek bar from the service; it is disabled unless the service is playing this
     * playlist. For a prepared service the maximum is the duration and the progress the position,
     * and -1 from either shows as 0:00. While playing, progressUpdater is posted for one second
     * later. An unprepared service shows zero progress. The change listener and the play/pause
     * buttons are refreshed in every enabled case.
     */
    final void updateSeekBar() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                // Set the seek bar to the playing track position, using the parameters of the current audioService
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // playTrack clears trackTitleView, so the title is rewritten only after a
                    // track change or on the first lookup.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekChangeListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the playlist manager to write the current list to the JSON file, putting the list in
     * the static slot before starting the service.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.mivoro.soundeffect.Audio103505.PlaylistManager.action.SAVE", null, this, Audio103505_PlaylistManager.class);
        intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103505_playlist.json");
        Audio103505_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Private
    void startTimeBlinking() {
        if (progressIndicator != null) {
            progressIndicator.startBlinking();
        }
    }

    // Private
    void updateIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Overrides

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        // Save listview position in persistent storage
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restore previous instance state, if saved
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleTracker.onResume(this);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: //DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Artist, album, year, stream and description each follow the same rule:
                    // heading, divider and text are shown together when the value is non-empty,
                    // and all hidden otherwise.
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                // Posted to run on a later pass of the main loop, after the
                                // description text has been set.
                                scroller.post(new ScrollRestoreRunnable(this, scroller));
                            }
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: //DIALOG_GETTING_TRACK_INFO:
                AudioItem item = pendingItem;
                if (item != null) {
                    // Streams get their metadata from the stream URL; other tracks are read from
                    // the packaged asset file or from the remote URL.
                    if (item.getUrlType().isStream()) {
                        if (differsFromLastHtml(item.getUrl())) {
                            // Get the Shoutcast metadata
                            pendingItem = item;
                            InfoCallback callback = new InfoCallback(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingLoadTask = task;
                            task.execute(new String[]{item.getUrl()});
                        } else {
                            // Don't repeat a request whose HTML already failed
                            postTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        Audio103505TrackInfoCallback callback = new Audio103505TrackInfoCallback(this, item);

                        // Asset URLs are relative to the playlist folder, or to the fixed default
                        // folder when there is no playlist. Example: "a.mp3" in folder "F" opens
                        // "F/a.mp3"; an empty folder leaves the name alone.
                        if (item.isAsset()) {
                            MetadataLoadTask task = new MetadataLoadTask(callback);
                            pendingLoadTask = task;
                            try {
                                String fileName = item.getUrl();
                                String folder = playlist != null ? playlist.getFolder() : "Audio103505/playlist_551595_495624_103505";
                                if (folder != null && !"".equals(folder)) fileName = folder + "/" + fileName;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingLoadTask = null;
                                pendingItem = null;
                                if (mainHandler != null) mainHandler.post(new Audio103505IoErrorRunnable(this, item));
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            pendingLoadTask = task;
                            task.execute(new String[]{item.getUrl()});
                        }
                    }
                } else {
                    // Without a pending item, a runnable built with this activity is posted to the
                    // main thread.
                    if (mainHandler != null) mainHandler.post(new NoItemRunnable(this));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reload the playlist to reflect any new items
        if (playlistExpandable) {
            LifecycleTracker.onRestart();
            PlaylistStatus status = Audio103505_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist(); // activate refresh progress
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS); // refresh only if over a day old
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);

        // Apply the current theme to the action bar
        ActionBarHelper.applyThemeStyle(getSupportActionBar(), themeId);

        // Get the desired audio player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Start the playback service (if not already started) and bind to it
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed. Binding alone starts no track; this
            // activity starts playback through playTrack or the play button.
            Intent intent = new Intent("com.mivoro.soundeffect.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and nulls all three, so repeated starts never register a receiver twice.
        if (audioServiceReceiver == null) {
            // Create the service broadcast receiver and register it
            IntentFilter filter = new IntentFilter("com.mivoro.soundeffect.broadcast.STATE_CHANGED");
            filter.addAction("com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivoro.soundeffect.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivoro.soundeffect.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivoro.soundeffect.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Create the ringtone service broadcast receiver and register it
            IntentFilter filter = new IntentFilter("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivoro.soundeffect.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Create the playlist manager service broadcast receiver and register it
            IntentFilter filter = new IntentFilter("com.mivoro.soundeffect.Audio103505.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivoro.soundeffect.Audio103505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivoro.soundeffect.Audio103505.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivoro.soundeffect.Audio103505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivoro.soundeffect.Audio103505.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // With no service connected yet this only disables the seek bar.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio103505_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancel the background task, if any
        if (backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }
        // Unbinding only when bound avoids the IllegalArgumentException unbindService throws for
        // an unregistered connection; clearing bindRequested lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clean up references to views
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        LifecycleTracker.onStop(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the layout and configure the activity
        setContentView(R.layout.audio_list);

        // Initialize the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the ID given in the music_controls layout.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView textView = (TextView) controls.findViewById(R.id.track_title);
                if (textView != null) {
                    try {
                        textView.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Keep the default text color
                    }
                }
            }
        }

        // These must be set up AFTER the music controls are set up
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) imageButton.setOnClickListener(this);
        View view = findViewById(R.id.indicator_shuffle_box);
        if (view != null) view.setOnClickListener(this);
        view = findViewById(R.id.indicator_repeat_box);
        if (view != null) view.setOnClickListener(this);

        // Populate the action bar
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeStyle(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setHomeUpEnabled(actionBar, false, homeUpHelper.shouldUseHomeAsUp(this, "list"));
            ActionBarHelper.applyActivityTheme(this, actionBar, themeId);
        }

        ListView listView = getListView();
        // Registering the list is what makes a long press call onCreateContextMenu.
        registerForContextMenu(listView);

        // Load the background image
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.load(backgroundImage, getResources(), R.drawable.audio103505_background_image);
        }
        // Set up the background frosted overlay
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7f333333);
        }

        // Initialize the instance state, if it exists
        boolean showingInfo = false;
        // Restores the fields onSaveInstanceState wrote, under the same keys. showingInfo records
        // that a track-info fetch was under way when the state was saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            String message = "got mLastBad7Html: " + lastBadHtml;
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showingInfo = (pendingItem != null);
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
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every creation; refreshList's restart of track 0 runs only once the flag is
        // set again.
        needsRefresh = false;

        // Manage playlist loading
        if (!Audio103505_PlaylistManager.isLoadingOrExpanding(this)) {
            // Load the saved playlist if it is expandable; otherwise build it from resources
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio103505_track_types, R.array.Audio103505_track_files);
            if (playlistExpandable) {
                // The list appears only when PLAYLIST_LOADED arrives; if nothing can be loaded,
                // PLAYLIST_NOT_LOADED starts an expansion instead.
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !showingInfo) ? DateUtils.DAY_IN_MILLIS : 0); // refresh only if over a day old
            } else {
                // Lists that cannot be expanded come straight from the four resource arrays with
                // the saved modes, so no manager broadcast is needed and the list is shown at
                // once.
                playlist = new PlaylistBuilder(this)
                        .setFolder("Audio103505/playlist_551595_495624_103505")
                        .setTracks(this, R.array.Audio103505_track_files, R.array.Audio103505_track_titles, R.array.Audio103505_track_descriptions, R.array.Audio103505_track_types)
                        .setFetchMode(PlaylistType.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setClassName(getClass().getName())
                        .build();
                refreshList(listView);
            }
        } else {
            // Refresh service is active
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio103505_track_types, R.array.Audio103505_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio103505_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the lifecycle tracker
        LifecycleTracker.attachContent(this, (LinearLayout) findViewById(R.id.contentLayout));

        ScreenHelper.apply(this);

        // Remember the current rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create the options menu from audio_list_options_menu.xml
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    actionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        // Update the refresh progress
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();

        AudioService svc = audioService;
        if (pendingLoadTask != null) {
            pendingLoadTask.cancel(true);
            pendingLoadTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info); // MENU_GET_TRACK_INFO
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone); // MENU_SET_AS_RINGTONE
            }
            if (notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound); // MENU_SET_AS_NOTIFICATION
            }
            if (alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound); // MENU_SET_AS_ALARM
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share); // MENU_SHARE
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 0: //ABOUT_DIALOG
                dialog = AboutDialogBuilder.createAboutDialog(this);
                break;
            case 2: //DIALOG_TRACK_INFO
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new Audio103505InfoOkListener(this)).setOnCancelListener(new Audio103505InfoCancelListener(this)).create();
                break;
            case 3: //DIALOG_GETTING_TRACK_INFO
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new Audio103505ProgressCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;
        if (item.getItemId() != -1) {
            int index = item.getItemId() + listOffset;
            // The group ID tells which action was chosen
            switch (item.getGroupId()) {
                case 1: //MENU_SET_AS_RINGTONE:
                    if (ringtoneEnabled) setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: //MENU_SET_AS_NOTIFICATION:
                    if (notificationEnabled) setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: //MENU_SET_AS_ALARM:
                    if (alarmEnabled) setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                case 4: //MENU_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String message = formatNowPlaying(track);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, ActionBarHelper.getThemeName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6: //MENU_GET_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            track.getUrlType().isStream();
                            pendingItem = track;
                            // Showing dialog 3 makes onPrepareDialog start the fetch for
                            // pendingItem.
                            showDialog(3); //DIALOG_GETTING_TRACK_INFO
                        }
                    }
                    break;
                case 11: //MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        // Downloads are offered only for cacheable tracks that are not streams. A
                        // bound cache service is called directly; otherwise AudioCacheService is
                        // started with the URL, and the AUTOPLAY extra is true here and false for
                        // download-only.
                        if (track != null && track.isCacheable() && !track.getUrlType().isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.getUrl(), false, true);
                            } else {
                                Intent intent = new Intent("com.mivoro.soundeffect.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", track.getUrl());
                                intent.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12: //MENU_DOWNLOAD_ONLY:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isCacheable() && !track.getUrlType().isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.getUrl(), false, false);
                            } else {
                                Intent intent = new Intent("com.mivoro.soundeffect.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", track.getUrl());
                                intent.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: //MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.getUrl());
                        }
                    }
                    break;
                case 18: //MENU_RESET_TO_START:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // The service seeks to the start only when it is on this playlist and the
                        // index is selectable. When the cache service is present, the track's
                        // saved progress is reset either way. The rows are redrawn if anything
                        // changed.
                        boolean isCurrentIndex = playlist.containsItemsOf(audioService.getPlaylist()) && playlist.isSelectable(index);
                        if (isCurrentIndex) {
                            audioService.applyPlaylist();
                            audioService.setChangingPlayer(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemName(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemName(index), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 16: //MENU_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Pause and stop are sent only when the service is on this playlist at a
                        // selectable index, so they cannot interrupt another list.
                        boolean isCurrentIndex = playlist.containsItemsOf(audioService.getPlaylist()) && playlist.isSelectable(index);
                        if (isCurrentIndex) {
                            audioService.applyPlaylist();
                            audioService.setChangingPlayer(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: //MENU_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentIndex = playlist.containsItemsOf(audioService.getPlaylist()) && playlist.isSelectable(index);
                        if (isCurrentIndex) {
                            audioService.applyPlaylist();
                            audioService.setChangingPlayer(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 14: //MENU_SHOW_CURRENT_TRACK:
                    // Both entries start the chosen track through playTrack.
                    playTrack(index);
                    break;
                case 15: //MENU_PLAY_TRACK:
                    playTrack(index);
                    break;
                case 19: //MENU_DELETE_DOWNLOAD
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(track.getUrl());
                            } else {
                                Intent intent = new Intent("com.mivoro.soundeffect.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", track.getUrl());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Converts the row to a playlist index and plays it; negative indexes are ignored.
        int index = position + this.listOffset;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Save the list position and refresh the playlist
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // Turn shuffle mode on
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                // Turn shuffle mode off
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Turn repeat mode off
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                // Turn single-track repeat mode on
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                // Turn all-track repeat mode on
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService svc = audioService;
                }
                // The toast is shown whatever the playlist state.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        // ActionBarHelper and the superclass see the item only if nothing above handled it.
        handled = handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only stores the list state; onResume applies it once the list is ready.
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the listview state
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        // Save task properties
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        // Save dialog properties
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the info dialog is showing; otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.applyPlaylist();
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivoro.soundeffect.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // Move the playlist to the previous track
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // Advance the playlist to the next track
                        playlist.next(AdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle_box:
                    // The shuffle box toggles between SEQUENTIAL and SHUFFLE based on the stored
                    // mode, with a toast for the new state.
                    if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                        setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat_box:
                    // Each tap on the repeat box moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS
                    // and ALL_TRACKS back to OFF, showing a toast for the new mode.
                    RepeatMode repeatMode = getRepeatMode();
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
                    break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                PlaylistMode shuffleMode = getPlaylistMode();
                int menuId = (shuffleMode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem selected = subMenu.findItem(menuId);
                if (selected != null) selected.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(menuId);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService svc = audioService;
    }

    /*
    Audio Cache Service Receiver
     */
    public static class AudioCacheServiceReceiver extends BroadcastReceiver {

        Audio103505 owner;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*
    Service Receiver
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {

        final Audio103505 owner;

        public AudioServiceReceiver(Audio103505 owner) {
            this.owner = owner;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (owner.isPlayingPlaylist()) {
                if ("com.mivoro.soundeffect.broadcast.STATE_CHANGED".equals(action)) {
                    String stateMsg = intent.getStringExtra("com.mivoro.soundeffect.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
                    switch (PlayerState.valueOf(stateMsg)) {
                        case Preparing:
                            if (owner.audioService != null) {
                                owner.setTrackTitle(owner.audioService.getNowPlayingText());
                            }
                            owner.updatePlayPauseButtons(true);
                            owner.stopTimeBlinking();
                            if (owner.seekBar != null) owner.seekBar.setProgress(0);
                            owner.setTimeCurrent("0:00");
                            break;
                        case Stopped:
                            // Stopped restores the player to the starting position
                            owner.resetSeekBar();
                            owner.updatePlayPauseButtons(false);
                            // The blinking stops on Stopped as well as on Preparing and
                            // Playing; only Paused starts it.
                            owner.stopTimeBlinking();
                            if (owner.statusText != null && !owner.statusText.equals(owner.getString(R.string.no_track))) {
                                owner.setTrackTitle(""); //will be reset with next NOW_PLAYING_TEXT_CHANGED
                            }
                            break;
                        case Playing:
                            owner.updateSeekBar();
                            owner.updatePlayPauseButtons(true);
                            owner.stopTimeBlinking();
                            break;
                        case Paused:
                            owner.updatePlayPauseButtons(false);
                            owner.startTimeBlinking();
                            break;
                        default:
                            break;
                    }

                    BaseAdapter adapter = (BaseAdapter) owner.getListAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();

                } else if ("com.mivoro.soundeffect.broadcast.POSITION_CHANGED".equals(action)) {
                    if (owner.seekBar != null) {
                        int position = intent.getIntExtra("com.mivoro.soundeffect.extra.SEEK_POSITION", 0);
                        owner.seekBar.setProgress(position);
                        owner.setTimeCurrent(TimeFormatter.format(position));
                    }
                } else if ("com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.mivoro.soundeffect.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows the no-track string. While stopped, any
                    // title other than no-track is blanked so an old track name does not stay on
                    // screen.
                    if (title == null || title.length() == 0) {
                        title = owner.getString(R.string.no_track);
                    } else if (owner.audioService != null && owner.audioService.getPlayerState() == PlayerState.Stopped) {
                        if (owner.statusText != null && !owner.statusText.equals(owner.getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                    owner.setTrackTitle(title);
                } else if ("com.mivoro.soundeffect.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to update when the track changes
                } else if ("com.mivoro.soundeffect.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivoro.soundeffect.extra.ERROR_MESSAGE");
                    if (message != null) owner.setTrackTitle(message);
                }
            }
        }
    }

    /*
    Ringtone Receiver
     */
    public static class SetRingtoneReceiver extends BroadcastReceiver {

        final Audio103505 owner;

        public SetRingtoneReceiver(Audio103505 owner) {
            this.owner = owner;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the sound is set
            } else if ("com.mivoro.soundeffect.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here
            }
        }
    }

    /*
    Playlist Manager Receiver
     */
    public static class PlaylistManagerReceiver extends BroadcastReceiver {

        final Audio103505 owner;

        public PlaylistManagerReceiver(Audio103505 owner) {
            this.owner = owner;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivoro.soundeffect.Audio103505.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Switch in the new playlist and track the player in case it is using this playlist
                boolean isPlaying = (owner.audioService != null && (owner.audioService.getPlaylist() == null || owner.audioService.getPlaylist().containsItemsOf(owner.playlist)));
                RepeatMode repeat = owner.getRepeatMode();
                PlaylistMode shuffle = owner.getPlaylistMode();
                Playlist theList = Audio103505_PlaylistManager.getCurrentPlaylist();
                if (theList != null) {
                    owner.playlist = theList;
                    // The loaded list's own modes are replaced by the stored preferences, the
                    // user's last choice.
                    owner.playlist.setRepeatMode(repeat);
                    owner.playlist.setPlaylistMode(shuffle);
                    owner.syncPlaylist(owner.playlist);
                    owner.refreshList(owner.getListView());
                    owner.updateIndicators();
                    owner.savePlaylist();
                    // Only reset the audio service if playing the current track
                    if (isPlaying) {
                        // isPlaying is true only with a service, so audioService is non-null here.
                        owner.audioService.setPlaylist(owner.playlist);
                        owner.audioService.applyPlaylist();
                    }
                    owner.updateSeekBar();
                    // A paused service gets the time blinking again, because updateSeekBar above
                    // may have left progress updates running.
                    if (owner.audioService != null && owner.isPlayingPlaylist() && owner.audioService.getPlayerState() == PlayerState.Paused) {
                        owner.startTimeBlinking();
                    }
                }
            } else if ("com.mivoro.soundeffect.Audio103505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                owner.expandPlaylist();
            } else if ("com.mivoro.soundeffect.Audio103505.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = (owner.audioService != null && (owner.audioService.getPlaylist() == null || owner.audioService.getPlaylist().containsItemsOf(owner.playlist)));
                RepeatMode repeat = owner.getRepeatMode();
                PlaylistMode shuffle = owner.getPlaylistMode();
                Playlist theList = Audio103505_PlaylistManager.getCurrentPlaylist();
                if (theList != null) {
                    owner.playlist = theList;
                    owner.playlist.setRepeatMode(repeat);
                    owner.playlist.setPlaylistMode(shuffle);
                    owner.syncPlaylist(owner.playlist);
                    owner.refreshList(owner.getListView());
                    owner.updateIndicators();
                    // Only reset the audio service if playing the current track
                    if (isPlaying) {
                        owner.audioService.setPlaylist(owner.playlist);
                        owner.audioService.applyPlaylist();
                    }
                }
                // Turn off the refresh progress meter
                owner.hideRefreshProgress();
            } else if (!"com.mivoro.soundeffect.Audio103505.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivoro.soundeffect.Audio103505.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusDetail = intent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.STATUS");
                if (statusDetail != null) {
                    // valueOf throws on a status name that matches no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusDetail);
                    switch (status) {
                        case ERROR_EXPANDING:
                            owner.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
