/*
 * Runs the list screen for one sound set: it builds or loads a playlist, shows it with play,
 * pause, seek, shuffle and repeat controls, and drives a bound AudioService by starting it with
 * action intents. Loading, expansion and saving go through Audio103521_PlaylistManager: requests
 * are service intents, the playlist travels through the manager's static current-playlist slot,
 * and results come back as broadcasts to the PlaylistManagerReceiver, which adopts the playlist
 * and syncs the service. Player state, position and title changes arrive as broadcasts to the
 * AudioServiceReceiver, which calls the view helpers here. Shuffle and repeat modes live in a
 * shared preferences store and are pushed to both the activity's and the service's playlists,
 * while the list scroll position is saved in onPause and restored by updateList. The service
 * binding and all receivers are set up in onStart and released in onStop, so broadcasts only reach
 * this screen between those two calls.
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

public class Audio103521 extends SherlockListActivity implements View.OnClickListener {

    static boolean changingPlayer = true;
    /**
     * -1 means no theme chosen yet; onCreate replaces it with ActionBarHelper's theme style, and
     * the action bar styling and share fallback text read it.
     */
    int themeId = -1;
    private static HomeUpHelper homeUpHelper = new HomeUpHelper();

    private Audio103521$PlaylistManagerReceiver playlistManagerReceiver;
    private android.os.AsyncTask<?, ?, ?> metadataTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the texts shown by dialog 2; each is saved in onSaveInstanceState
     * and read back in onCreate so an open dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info dialog 3 is fetching; saved as "GettingTrackInfo" while set, and cleared by
     * postTrackInfo or a failed asset open.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL compared by isNewHtml: a stream whose URL equals it skips the network fetch.
     * volatile makes a write from another thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When set, the next updateList with a bound service starts track 0 if the service is stopped,
     * or paused on a playlist sharing no items with this one, and then clears the flag.
     */
    boolean pendingListUpdate;
    private boolean retainingInstance;
    private Parcelable listState;
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner is requested before the options menu exists; onCreateOptionsMenu shows
     * it once refreshMenuItem is found.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it only for expandable playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Added to adapter positions to get playlist indexes in the click and context menu paths.
     */
    private int listOffset;
    Playlist playlist;
    TrackInfoLoader activeMetadata;
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Copy of the title last passed to setTrackTitle; the service receiver compares it with the
     * no-track string and it is saved across recreation.
     */
    String statusText;
    AudioService audioService;
    private Audio103521$AudioServiceReceiver audioServiceReceiver;
    boolean serviceReady;
    AudioCacheService audioCacheService;
    private Audio103521$SetRingtoneReceiver setRingtoneReceiver;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    boolean serviceBound = false;
    /**
     * Keeps onStart from calling bindService again while a bind is outstanding; onStop clears it
     * together with serviceBound after unbinding.
     */
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    boolean blinkVisible = false;
    /**
     * Created with the activity on the UI thread, so runnables posted from task callbacks run on
     * that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private ServiceConnection audioServiceConnection = new Audio103521AudioServiceConnection(this);
    private ServiceConnection cacheServiceConnection = new Audio103521CacheServiceConnection(this);
    ProgressIndicator progressIndicator = new ProgressIndicator(new IndicatorListener(this));
    /**
     * Posted by refreshControls one second ahead while the service is playing.
     */
    Runnable progressUpdater = new Audio103521ProgressUpdateRunnable(this);

    /**
     * Builds the share text for one track: the title, then whichever of year, artist and album are
     * present, comma-separated in parentheses, then the public URL after a space. Example: title
     * "Rain", year "1999", no artist, album "Storms" and public URL u give "Rain (1999, Storms)
     * u". With no title the URL alone is used, and the label always goes through the listening_to
     * format, so a null track yields that format with an empty label.
     */
    private String buildTrackLabel(AudioItem track) {
        String trackLabel = "";
        if (track != null) {
            String mainTitle = track.getTitle();
            if (mainTitle != null && mainTitle.length() > 0) {
                String titleAdditional = track.getYear();
                String artistAdditional = track.getArtist();
                String albumAdditional = track.getAlbum();

                boolean gotTitleAdditional = titleAdditional != null && titleAdditional.length() > 0;
                boolean gotArtistAdditional = artistAdditional != null && artistAdditional.length() > 0;
                boolean gotAlbumAdditional = albumAdditional != null && albumAdditional.length() > 0;
                if (gotTitleAdditional || gotArtistAdditional || gotAlbumAdditional) {
                    trackLabel = mainTitle + " ("; //NON-NLS
                    if (gotTitleAdditional) {
                        trackLabel += titleAdditional;
                        if (gotArtistAdditional) {
                            trackLabel += ", " + artistAdditional; //NON-NLS
                        }
                        if (gotAlbumAdditional) {
                            trackLabel += ", " + albumAdditional; //NON-NLS
                        }
                    } else if (gotArtistAdditional) {
                        trackLabel += artistAdditional;
                        if (gotAlbumAdditional) {
                            trackLabel += ", " + albumAdditional; //NON-NLS
                        }
                    } else if (gotAlbumAdditional) {
                        trackLabel += albumAdditional;
                    }
                    trackLabel += ")"; //NON-NLS
                } else {
                    trackLabel = mainTitle;
                }
                if (track.hasPublicUrl()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += track.getUrl();
                }
            } else {
                mainTitle = track.getUrl();
                if (mainTitle != null && mainTitle.length() > 0) {
                    trackLabel = track.getUrl();
                }
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid index, a non-stream item
     * and, for type 1 (TYPE_RINGTONE), a phone radio; the first failure shows a long toast and
     * stops. When all pass, SetRingtoneService is started with the item, the playlist folder and
     * the type, and it answers with RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(position)) {
                    track = playlist.getItem(position);
                }
                if (track != null) {
                    AudioItem selectedTrack = track;
                    if (selectedTrack.getUrlType().isStream()) {
                        // getRingtoneTypeName throws for anything but the ringtone, notification
                        // and alarm types, so only those three may reach these toasts.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasTelephony = hasTelephony();
                        if (!hasTelephony && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_ITEM", selectedTrack);
                            ringtoneIntent.putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            ringtoneIntent.putExtra("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist, passing maxAge in milliseconds;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at the PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivoro.soundeffect.Audio103521.PlaylistManager.action.LOAD", null, this,
                Audio103521_PlaylistManager.class);
        loadIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103521_playlist.json");
        loadIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the scroll position savePreferences stored as listIndex and listTop, with 0 and 0 meaning
     * the top. A null listView does nothing.
     */
    void updateList(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio103521));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                int listTop = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            // Starting track 0 happens at most once per request, because the flag is cleared
            // whether or not playback was started.
            if (pendingListUpdate && playlist != null && audioService != null) {
                boolean isShared = playlist.containsItemsOf(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isShared)) {
                    playTrack(0);
                }
                pendingListUpdate = false;
            }
        }
    }

    // Fills the track info fields shown by the track info dialog.
    void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Null metadata, or the object StreamMetadata.empty() returns, takes the else branch with
        // the plain title and no stream section. Example: item "Radio X" with song "Song Y" gives
        // "Radio X", a blank line, then "Song Y".
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String property = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + property + property + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            // The stream section shows online or offline from a non-zero status, then current and
            // unique listeners, peak, maximum and bitrate, one per line.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.getPeakListeners()))).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.getMaxListeners()))).append(property)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
                    .toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked, so onPrepareDialog hides those rows and only
        // title, stream section and description can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Called when a fetch finishes; clearing the task and pending item first means a later
     * onSaveInstanceState no longer stores "GettingTrackInfo", and the dialog switch is posted to
     * the UI thread.
     */
    void postTrackInfo(AudioItem audioItem, StreamMetadata streamMetadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Audio103521ShowTrackInfoRunnable(this, audioItem, streamMetadata));
        }
    }

    private void updateShuffleIndicator(PlaylistMode playlistMode) {
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's copy, redraws the
     * indicator, stores the mode and shows the toast. The activity's playlist is reshuffled on
     * each switch to SHUFFLE; the service's is reshuffled only when hasSameShuffle reports a
     * mismatch or the activity has no playlist, so a matching order is kept.
     */
    private void setPlaylistMode(PlaylistMode playlistMode, String toastMessage) {
        if (playlist != null) {
            playlist.setPlaylistMode(playlistMode);
            if (playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(playlistMode);
            if (playlistMode == PlaylistMode.SHUFFLE
                    && ((playlist != null) ? !(servicePlaylist.hasSameShuffle(playlist))
                    : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playlistMode);
        // Modes are kept in the fixed "com.mivoro.soundeffect.AudioActivity" store, apart from the
        // activity-private store that holds the list position. commit() writes synchronously.
        SharedPreferences preferences = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        // Menu paths pass null and change the mode silently; the indicator taps pass a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the playlist, redraws the indicator and stores the
     * name under REPEAT_MODE, the key getRepeatMode reads.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * When both views exist exactly one is visible: pause only when the argument is true and the
     * service plays this playlist, play otherwise. Each view is looked up on first use and cached.
     */
    void updatePlayPauseButtons(boolean buttonsClickable) {
        boolean isPlaying = buttonsClickable && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True when the cache service holds a local copy for the given uri.
    boolean isCached(String uri) {
        // A missing cache service or a null or empty uri gives false without checking the file
        // system.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Null counts as not new; any other string is new unless it equals lastBadHtml.
     */
    boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The index is set on the playlist before the service gets it, so applyPlaylist and the
     * TRACK_INDEX extra point at the same track. Without a service nothing starts.
     */
    void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem audioItem = (AudioItem) getListAdapter().getItem(position);
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.applyPlaylist();
                audioService.setChangingPlayer(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivoro.soundeffect.extra.TRACK_INDEX", position);
                startService(serviceIntent);
                // Dropping the cached title view makes refreshControls set the title from the
                // service again, since it only does so while trackTitleView is null.
                trackTitleView = null;
                // When unbound, binding is requested with the same intent and the controls refresh
                // later; when bound, they refresh now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    // Hands the loaded playlist to the audio service, keeping its current position.
    void syncServicePlaylist(Playlist loadedPlaylist) {
        // When the service's playlist differs from the activity's and shares no items with the
        // loaded one, nothing is handed over; with no service playlist the loaded one is handed
        // over unchanged.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verifyState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.containsItemsOf(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is kept while its item still matches the service's
                    // current item; otherwise the current item is looked up in the loaded
                    // playlist, first as an item, then by URL. Example: service index 2 no longer
                    // matching and the current item at 5 in the loaded list gives 5; not found
                    // gives -1, which isValidIndex rejects, leaving the loaded index as it was.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUrl(currentItem.getUrl());
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded playlist takes the service's player state so the list shows what is
                // playing.
                loadedPlaylist.setPlayerState(audioService.getPlayerState());
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.applyPlaylist();
        }
    }

    /**
     * One Toast is reused: each call replaces its text and shows it again. Null or empty text
     * shows nothing.
     */
    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(str);
                toast.show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name = "";
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type); //NON-NLS
        }
        return name;
    }

    /**
     * The view is looked up on first use and cached; a layout without it makes the call a no-op.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    final void setCurrentTime(String str) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager. A new
     * playlist holding only folder, fetch mode and the stored modes goes into the manager's static
     * slot, the same slot the receiver later reads the finished playlist from; the resource ids
     * name the arrays to read, and SAVE_AFTER_EXPANDING has the result written to the JSON file
     * that loadPlaylist reads.
     */
    final void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivoro.soundeffect.Audio103521.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio103521_PlaylistManager.class);
        Playlist newPlaylist = new PlaylistBuilder(this).setFolder("Audio103521/playlist_551595_495624_103521")
                .setFetchMode(PlaylistType.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
                .setClassName(getClass().getName()).build();
        if (newPlaylist != null) {
            Audio103521_PlaylistManager.setCurrentPlaylist(newPlaylist);
            expandIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILES_RES_ID", R.array.Audio103521_track_files);
            expandIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio103521_track_titles);
            expandIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio103521_track_descriptions);
            expandIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio103521_track_types);
            expandIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103521_playlist.json");
            expandIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expandIntent);
            // The spinner stays until PLAYLIST_EXPANDED, or an ERROR broadcast with
            // ERROR_EXPANDING, reaches the receiver.
            showProgressIndicator();
        } else {
            // With nothing built, the list is shown with whatever playlist is already held.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateList(getListView());
        }
    }

    final void setTrackTitle(String str) {
        // statusText is updated even when the view is missing, so the text still reaches
        // onSaveInstanceState.
        statusText = str;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(str);
        }
    }

    /**
     * Reads the name stored by setRepeatMode, defaulting to OFF; valueOf throws
     * IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads the name stored by setPlaylistMode, defaulting to SEQUENTIAL; valueOf throws
     * IllegalArgumentException for a name that is not a PlaylistMode constant.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaylistMode();
            } else {
                shuffleMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the list position as the first visible row and its top offset in pixels, 0 when no
     * rows are laid out; updateList passes both to setSelectionFromTop. Example: row 12 scrolled
     * up by 30 px saves 12 and -30. The playlist's player state and current index are stored too
     * when a playlist exists.
     */
    private void savePreferences() {
        int listIndex = getListView().getFirstVisiblePosition();
        View listView = getListView().getChildAt(0);
        int listTop = listView == null ? 0 : listView.getTop();
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Means the service holds a playlist sharing items with this one, whatever its player state;
     * receivers and controls use it to tell this screen's playback from another's.
     */
    final boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.containsItemsOf(audioService.getPlaylist());
    }

    /**
     * Visibility is set back to VISIBLE after blinking stops so the time is not left hidden;
     * before currentTimeView is looked up this does nothing.
     */
    void stopTimeBlinking() {
        if (progressIndicator != null && currentTimeView != null) {
            progressIndicator.stopBlinking();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Text is chosen in order: a prepared service's now-playing text, unless it is the no-track
     * string, plus a public URL; else the label of the playlist's current item; else the theme
     * name. Example: now-playing "Song" with public URL u gives listening_to("Song") followed by a
     * space and u.
     */
    private Intent buildShareIntent() {
        String shareMessage = "";
        if (audioService != null && audioService.isPrepared()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                shareMessage = getString(R.string.listening_to, title);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.hasPublicUrl()) {
                if (shareMessage.length() > 0) {
                    shareMessage = shareMessage + " ";
                }
                shareMessage = shareMessage + currentItem.getUrl();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            shareMessage = buildTrackLabel(playlist.getCurrentItem());
        }
        if (shareMessage.length() == 0) {
            shareMessage = getString(R.string.listening_to, ActionBarHelper.getThemeName(this, themeId));
        }
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain"); //NON-NLS
        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
        return intent;
    }

    /**
     * Replaces the refresh action with a spinner; before the menu exists it sets progressPending,
     * which onCreateOptionsMenu honours and onSaveInstanceState keeps across recreation.
     */
    private void showProgressIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Moves the bar and the time text back to zero; the bar is looked up again when onStop has
     * dropped it.
     */
    void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * progressPending is cleared even with no menu, so a later onCreateOptionsMenu does not show a
     * spinner that is no longer wanted.
     */
    final void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    final void refreshControls() {
        // Looked up on each call, since onStop nulls the cached bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is disabled unless the service plays this playlist, so seeking cannot act on
            // another screen's playback.
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 from the service means no position or duration is known, shown as "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00"); //NON-NLS
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00"); //NON-NLS
                    }
                    // progressUpdater keeps the bar moving; it is only posted while the service is
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each refresh and the buttons follow the service's
                // isPlaying.
                seekBar.setOnSeekBarChangeListener(new Audio103521SeekBarListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist goes into the manager's static slot before SAVE starts, and the save targets
     * the file loadPlaylist reads.
     */
    final void savePlaylist() {
        Intent saveIntent = new Intent("com.mivoro.soundeffect.Audio103521.PlaylistManager.action.SAVE", null, this,
                Audio103521_PlaylistManager.class);
        saveIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103521_playlist.json");
        Audio103521_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    void startTimeBlinking() {
        if (progressIndicator != null) {
            progressIndicator.startBlinking();
        }
    }

    /**
     * Both indicators follow the stored modes, not the playlist's own fields.
     */
    void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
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

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // The service gets the playlist before the play intent; TRACK_INDEX is the current
                // index, or 0 with no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.applyPlaylist();
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivoro.soundeffect.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this playlist it moves the track; otherwise only the
                // local cursor moves and the list is redrawn, without starting playback.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                // Shuffle toggles between its two modes, each with a toast.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a
                // toast.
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Item ids are adapter positions, as onCreateContextMenu adds them, and the group id picks
        // the action; an id of -1 and unknown groups go to the superclass, and each handled group
        // returns true.
        boolean result = false;
        int itemId = item.getItemId();
        if (itemId != -1) {
            int itemPosition = listOffset + itemId;
            // The group id tells which context menu action was picked.
            switch (item.getGroupId()) {
                // Groups 1 to 3 set the item as ringtone, notification or alarm sound, each
                // guarded by its enable flag.
                case 1:
                    if (ringtoneEnabled) {
                        setAsRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        setAsRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        setAsRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                // Share sends the item's label as plain text; a missing playlist or item shows a
                // toast instead.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemPosition);
                            if (track != null) {
                                String shareMessage = buildTrackLabel(track);
                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to, ActionBarHelper.getThemeName(this, themeId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain"); //NON-NLS
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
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
                // Groups 14 and 15 both start the item.
                case 14:
                    playTrack(itemPosition);
                    break;
                case 15:
                    playTrack(itemPosition);
                    break;
                // Groups 16 and 17 pause or stop only when the service plays this playlist and the
                // item is selectable; applyPlaylist and setChangingPlayer(false) run before the
                // intent.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.containsItemsOf(audioService.getPlaylist());
                        if (isPlaying && playlist.isSelectable(itemPosition)) {
                            audioService.applyPlaylist();
                            audioService.setChangingPlayer(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.containsItemsOf(audioService.getPlaylist());
                        if (isPlaying && playlist.isSelectable(itemPosition)) {
                            audioService.applyPlaylist();
                            audioService.setChangingPlayer(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // Rewinds the item: when this playlist plays and the item is selectable the player
                // seeks to 0 and the stored cache progress is reset; otherwise only the progress
                // is reset, and only with a bound cache service. The list is redrawn when either
                // happened.
                case 18:
                    boolean gotUpdate = false;
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.containsItemsOf(audioService.getPlaylist());
                        if (isPlaying && playlist.isSelectable(itemPosition)) {
                            audioService.applyPlaylist();
                            audioService.setChangingPlayer(false);
                            audioService.seekTo(0);
                            gotUpdate = true;
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemName(itemPosition), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemName(itemPosition), 0);
                            gotUpdate = true;
                        }
                        if (gotUpdate) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Stores the item and opens dialog 3, whose onPrepareDialog starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemPosition);
                        if (track != null) {
                            track.getUrlType().isStream();
                            pendingTrackItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a cacheable, non-stream item with autoplay on and off;
                // a bound cache service is called directly, otherwise a DOWNLOAD intent starts it.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemPosition);
                        if (track != null && track.isCacheable() && !track.getUrlType().isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.getUrl(), false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.mivoro.soundeffect.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", track.getUrl());
                                downloadIntent.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemPosition);
                        if (track != null && track.isCacheable() && !track.getUrlType().isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.getUrl(), false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivoro.soundeffect.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", track.getUrl());
                                downloadIntent.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling works only through a bound cache service.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(itemPosition);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.getUrl());
                        }
                    }
                    break;
                // Deleting the cached copy goes through a bound cache service, or a DELETE intent
                // when none is bound.
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemPosition);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(track.getUrl());
                            } else {
                                Intent deleteIntent = new Intent("com.mivoro.soundeffect.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", track.getUrl());
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // setInflatedId(View.NO_ID) leaves the inflated root with the id from its own layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView) inflated.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        // parseColor throws IllegalArgumentException for a malformed string; the
                        // catch keeps the title's default colour.
                        int textColor = Color.parseColor("#bebebe");
                        trackTitle.setTextColor(textColor);
                    } catch (IllegalArgumentException e) {
                        // ignore
                    }
                }
            }
        }

        // Each transport control and both mode indicators send clicks to onClick.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }

        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }

        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeStyle(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setHomeUpEnabled(actionBar, false, homeUpHelper.shouldUseHomeAsUp(this, "list"));
            ActionBarHelper.applyActivityTheme(this, actionBar, themeId);
        }

        ListView listView = getListView();
        // Long presses on rows open the menu built by onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.load(backgroundImage, getResources(), R.drawable.audio103521_background_image);
        }

        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            int frostingColor = 0x7f333333;
            frostingView.setBackgroundColor(frostingColor);
        }

        // True when the info dialog was showing or a fetch was pending; it sets loadPlaylist's max
        // age to 0 below.
        boolean showingFromSaved = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            String debugMessage = "got mLastBad7Html: " + lastBadHtml; //NON-NLS
            showingFromSaved = showingTrackInfo;
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingFromSaved = true;
            }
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
        pendingListUpdate = false;
        // If the manager is not already loading or expanding, an expandable playlist is loaded
        // from its saved file, with max age 0 when restoring the dialog and otherwise
        // 24*60*60*1000 = 86,400,000 ms, one day; a fixed one is built straight from the resource
        // arrays and shown. While the manager is busy its broadcast delivers the playlist, so only
        // the flags are recomputed on a fresh start and a running expansion shows the spinner.
        if (!Audio103521_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio103521_track_types, R.array.Audio103521_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = showingFromSaved ? 0L : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            } else {
                playlist = new PlaylistBuilder(this).setFolder("Audio103521/playlist_551595_495624_103521")
                        .setTracks(this, R.array.Audio103521_track_files, R.array.Audio103521_track_titles, R.array.Audio103521_track_descriptions,
                                R.array.Audio103521_track_types).setFetchMode(PlaylistType.AUTOMATIC).setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode()).setClassName(getClass().getName()).build();
                updateList(listView);
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio103521_track_types, R.array.Audio103521_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio103521_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleTracker.attachContent(this, (LinearLayout) findViewById(R.id.contentLayout));
        ScreenHelper.apply(this);
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Items use the adapter position as id and the action as group, which
        // onContextItemSelected turns back into a playlist index; nothing is added for an invalid
        // index, and the ringtone entry needs a phone radio.
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int menuPosition = adapterMenuInfo.position + listOffset;
        if (playlist != null && playlist.isValidIndex(menuPosition)) {
            AudioItem track = playlist.getItem(menuPosition);
            if (track != null) {
                menu.setHeaderTitle(track.getTitle());
                menu.add(6, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, adapterMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, adapterMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, adapterMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 0:
                dialog = AboutDialogBuilder.createAboutDialog(this);
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new Audio103521ProgressCancelListener(this));
                dialog = progressDialog;
                break;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new Audio103521TrackInfoOkListener(this));
                builder.setOnCancelListener(new Audio103521TrackInfoCancelListener(this));
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share intent is built now, so it reflects the playback state at menu creation.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml"); //NON-NLS
                    Intent shareIntent = buildShareIntent();
                    provider.setShareIntent(shareIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        menuInflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item stays only with needRefreshAction; a spinner requested before the menu
        // existed is shown now that the item is found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgressIndicator();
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
        AudioService service = audioService;
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        int itemPosition = listOffset + position;
        // Negative positions are ignored.
        if (itemPosition >= 0) {
            playTrack(itemPosition);
        }
        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first so updateList restores it after the expansion.
                savePreferences();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                Intent shareIntent = buildShareIntent();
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
                    AudioService service = audioService;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled && !ActionBarHelper.handleMenuItem(this, item) && !super.onOptionsItemSelected(item)) {
            handled = false;
        } else {
            handled = true;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        // The list position is saved each time the screen leaves the foreground.
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section's heading, divider and text are shown only when its text is non-empty
            // and hidden otherwise; nothing is filled until showingTrackInfo is set.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description has
                                // been laid out.
                                scrollView.post(new ScrollToEndRunnable(this, scrollView));
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = pendingTrackItem;
            if (item != null) {
                // Streams use StreamInfoTask unless their URL equals lastBadHtml, in which case
                // empty metadata is posted at once.
                if (item.getUrlType().isStream()) {
                    if (isNewHtml(item.getUrl())) {
                        pendingTrackItem = item;
                        Audio103521StreamInfoCallback streamInfoCallback = new Audio103521StreamInfoCallback(this, item);
                        StreamInfoTask task = new StreamInfoTask(streamInfoCallback);
                        trackInfoTask = task;
                        task.execute(item.getUrl());
                    } else {
                        postTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    Audio103521TrackInfoCallback trackInfoCallback = new Audio103521TrackInfoCallback(this, item);
                    // Asset items open an AssetFileDescriptor for MetadataLoadTask; other items
                    // hand their URL to RemoteInfoTask. The running task is kept so onDestroy can
                    // cancel it.
                    if (item.isAsset()) {
                        MetadataLoadTask task = new MetadataLoadTask(trackInfoCallback);
                        trackInfoTask = task;
                        try {
                            String urlString = item.getUrl();
                            String folder = playlist != null ? playlist.getFolder() : "Audio103521/playlist_551595_495624_103521";
                            // Assets live under the playlist folder when it has one: folder
                            // "sounds" and uri "a.mp3" give "sounds/a.mp3". While the playlist
                            // is still loading, the folder the builders use is taken.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + urlString : urlString; //NON-NLS
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(afd);
                        } catch (IOException e) {
                            // On an open failure the fetch state is cleared and an error runnable
                            // is posted through the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                Runnable r = new MetadataErrorRunnable(this, item);
                                handler.post(r);
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(trackInfoCallback);
                        trackInfoTask = task;
                        task.execute(item.getUrl());
                    }
                }
            } else if (handler != null) {
                // With no pending item a runnable for that case is posted instead of a fetch.
                Runnable r = new NullItemRunnable(this);
                handler.post(r);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes; a repeat mode outside the three
        // known ones checks the off entry.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                PlaylistMode mode = getPlaylistMode();
                MenuItem menuItem = modeMenu.findItem((mode == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(repeatId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the manager's stored status is read again: EXPANDED expands
        // again, SAVED reloads with a one-day max age, and other statuses leave the playlist as it
        // is.
        if (playlistExpandable) {
            LifecycleTracker.onRestart();
            PlaylistStatus status = Audio103521_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The list state is held until onResume, which applies it once and clears it.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being recreated; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each key written here is read back in onCreate, except listState, which
        // onRestoreInstanceState reads; the dialog's scroll offset is written only while it is
        // showing.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        ActionBar actionBar = getSupportActionBar();
        ActionBarHelper.applyThemeStyle(actionBar, themeId);
        // The player type is read from preferences on each start.
        streamType = PodcastPreferences.getPlayerType(this);
        // Binding happens at most once per start: bindRequested stays set until onStop clears it.
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivoro.soundeffect.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so the next onStart registers a fresh one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivoro.soundeffect.broadcast.STATE_CHANGED");
            filter.addAction("com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivoro.soundeffect.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivoro.soundeffect.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivoro.soundeffect.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio103521$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivoro.soundeffect.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio103521$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("com.mivoro.soundeffect.Audio103521.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.mivoro.soundeffect.Audio103521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.mivoro.soundeffect.Audio103521.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.mivoro.soundeffect.Audio103521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.mivoro.soundeffect.Audio103521.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio103521$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }
        // Runs last so the controls match the service as soon as the screen is visible.
        refreshControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && (!Audio103521_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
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
        // Dropping the cached views makes refreshControls and setTrackTitle look them up again
        // after a restart.
        trackTitleView = null;
        seekBar = null;
        hideProgressIndicator();
        LifecycleTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }
}
