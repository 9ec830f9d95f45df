/*
 * Shows a playlist of sound tracks with play, pause, previous, next, shuffle and repeat controls,
 * and drives a bound AudioService through intents. onCreate builds the list straight from resource
 * arrays, or for an expandable playlist asks Audio103512_PlaylistManager to load or expand it; the
 * result returns through PlaylistManagerReceiver, which stores it in playlist and syncs it to the
 * service. onStart binds the service and registers three receivers, onStop undoes both and saves
 * the list, and in between service broadcasts update the seek bar, buttons and title. Shuffle and
 * repeat modes live in shared preferences, which getShuffleMode and getRepeatMode read first.
 * Context-menu items set tracks as ringtone, notification or alarm sounds, share them, manage
 * cached copies, or open a track-info dialog filled by background tasks.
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

public class Audio103512 extends SherlockListActivity
    implements View.OnClickListener
{
    /**
     * -1 until onCreate resolves it through ActionBarHelper.getThemeStyle; any other value is kept as
     * set.
     */
    int themeId;
    /**
     * Starts as STREAM in the constructor and is read again from PodcastPreferences on each
     * onStart.
     */
    private PlayerType playerType;
    /**
     * The list this activity shows; PlaylistManagerReceiver replaces it when a saved or expanded
     * list arrives, and isPlayingPlaylist compares it with the service's list.
     */
    Playlist playlist;
    /**
     * Null until the player connection supplies it and set back to null in onDestroy, so almost
     * every use checks it first.
     */
    AudioService audioService;
    /**
     * When non-null, cache checks, downloads and deletes call it directly; otherwise the same
     * requests go out as intents to AudioCacheService.
     */
    AudioCacheService audioCacheService;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    SeekBar seekBar;
    TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private Toast toast = null;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and kept null when that menu drops
     * the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu shows it then,
     * and the flag is saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Added to each list position to get a playlist index. It is private and never assigned, so it
     * stays 0 and positions equal indexes.
     */
    private int listOffset;
    /**
     * Decides whether the options menu keeps the refresh item; set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Cleared in onStop after unbinding; together with bindRequested it keeps onStart and
     * playTrack from binding a second time.
     */
    boolean serviceConnected = false;
    /**
     * Set when a bind is started and cleared in onStop, so a bind still in progress is not
     * requested again.
     */
    private boolean bindRequested = false;
    /**
     * True when the track arrays describe a playlist the manager must expand; it decides whether
     * onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * When true, the next updateListAdapter with a service may start track 0 and then clears it;
     * onCreate sets it false.
     */
    boolean needsRefresh;
    /**
     * These flags start true and nothing in this class changes them; they decide which
     * context-menu entries and share actions exist.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * List scroll state from onRestoreInstanceState, applied once in onResume and then dropped.
     */
    private Parcelable listState;
    /**
     * Saved across recreation; onPrepareDialog fills the info dialog only while it is true.
     */
    boolean showingTrackInfo = false;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and reset to 0 by
     * prepareTrackInfoDialog.
     */
    int trackInfoScrollY;
    /**
     * The last text passed to setTrackTitle, saved in the bundle so the title survives recreation;
     * receivers compare it with the no-track string.
     */
    String statusText;
    /**
     * This and the following info fields feed the info dialog; an empty or null field hides its
     * heading, line and text there.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * isNewMetadata returns false for this URL, so a stream with this URL gets empty metadata
     * instead of a new fetch; saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched; set by the track-info menu entry and saved in the
     * bundle so a recreated activity still knows it.
     */
    AudioItem pendingItem;
    boolean serviceReady;
    boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it is tied to that thread's looper and posted
     * results run there.
     */
    private final Handler handler = new Handler();
    private static HomeUpHelper homeUpHelper;
    static boolean changingPlayer;
    /**
     * Both connections are created in the constructor, so the same objects reach bindService and
     * unbindService.
     */
    private ServiceConnection playerConnection = null;
    private ServiceConnection audioCacheConnection = null;
    private Audio103512$AudioServiceReceiver audioServiceReceiver;
    private Audio103512$PlaylistManagerReceiver playlistManagerReceiver;
    private Audio103512$SetRingtoneReceiver setRingtoneReceiver;
    TrackInfoLoader metadata;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheRefreshTask5 metadataTask;
    /**
     * The running info fetch; cancelled in onDestroy and cleared once its result is posted.
     */
    TrackInfoTask infoTask;
    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int displayRotation;

    static
    {
        // Created once for the class and shared by every instance; onCreate asks it whether
        // home-as-up applies.
        homeUpHelper = new HomeUpHelper();
        changingPlayer = true;
    }

    /**
     * Runs before onCreate, so no views exist yet; it only sets defaults and builds the helpers
     * that keep a reference to this activity.
     */
    public Audio103512()
    {
        playerType = PlayerType.STREAM;
        themeId = -1;
        needsRefresh = false;
        displayRotation = -1;
        playerConnection = new AudioServiceBinding(this);
        audioCacheConnection = new CacheServiceBinding(this);
        progressIndicator = new ProgressIndicator(new BlinkTask(this));
        seekUpdater = new ProgressTicker2(this);
    }

    /**
     * Builds "title (artist, album, year)" with missing parts left out, adds the item's URL when
     * it is public, and wraps the result in the listening_to string. Example: title Rain, no
     * artist, album Storms, no year gives "Rain (Storms)". An item without a title uses its URL
     * alone, and a null item gives an empty argument.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            text = item.getTitle();
            if (text != null && text.length() > 0)
            {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                if (artist != null && artist.length() > 0)
                {
                    hasArtist = true;
                } else
                {
                    hasArtist = false;
                }
                if (album != null && album.length() > 0)
                {
                    hasAlbum = true;
                } else
                {
                    hasAlbum = false;
                }
                if (year != null && year.length() > 0)
                {
                    hasYear = true;
                } else
                {
                    hasYear = false;
                }
                // The parentheses are added only when at least one part is present, so a bare
                // title never ends in "()".
                if (hasArtist || hasAlbum || hasYear)
                {
                    text = (new StringBuilder()).append(text).append(" (").toString();
                    if (hasArtist)
                    {
                        text = (new StringBuilder()).append(text).append(artist).toString();
                        // Only the first present part goes in unprefixed; each later one is joined
                        // with ", ".
                        if (hasAlbum)
                        {
                            text = (new StringBuilder()).append(text).append(", ").append(album).toString();
                        }
                        if (hasYear)
                        {
                            text = (new StringBuilder()).append(text).append(", ").append(year).toString();
                        }
                    } else
                    if (hasAlbum)
                    {
                        text = (new StringBuilder()).append(text).append(album).toString();
                        if (hasYear)
                        {
                            text = (new StringBuilder()).append(text).append(", ").append(year).toString();
                        }
                    } else
                    if (hasYear)
                    {
                        text = (new StringBuilder()).append(text).append(year).toString();
                    }
                    text = (new StringBuilder()).append(text).append(")").toString();
                }
                // The public URL is appended only in the titled branch, after one space; an
                // untitled item already shows its URL.
                if (item.hasPublicUrl())
                {
                    if (text.length() > 0)
                    {
                        text = (new StringBuilder()).append(text).append(" ").toString();
                    }
                    text = (new StringBuilder()).append(text).append(item.getUrl()).toString();
                }
            } else
            {
                String url = item.getUrl();
                if (url != null && url.length() > 0)
                {
                    text = item.getUrl();
                } else
                {
                    text = "";
                }
            }
        }
        // The text is always formatted through listening_to, even when it is empty, so the
        // returned string is never empty itself.
        return getString(R.string.listening_to, new Object[] {
            text
        });
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as able to ring; only a phone type of NONE returns
        // false.
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * trackIndex is a playlist index and ringtoneType a RingtoneManager type: 1 ringtone,
     * 2 notification, 4 alarm.
     * Checks run in order: storage mounted, playlist present, index valid, not a live stream,
     * device able to ring. The first one that fails shows a long toast and stops.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType)
    {
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                } else
                {
                    item = null;
                }
                if (item != null)
                {
                    // Streams are refused with a toast that names the sound type through
                    // getRingtoneTypeLabel.
                    if (item.getUrlType().isStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                            getRingtoneTypeLabel(ringtoneType)
                        }), Toast.LENGTH_LONG).show();
                    } else
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else
                    {
                        // SetRingtoneService does the work from the item, the playlist folder and
                        // the type; it reports back with RINGTONE_SET or ERROR.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getRingtoneTypeLabel(ringtoneType)
            }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist; maxAgeMillis is the maximum age in
     * milliseconds. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // The explicit component makes the manager service receive the intent; the file name has
        // to match the one savePlaylist and expandPlaylist use.
        Intent intent = new Intent("com.mivoro.soundeffect.Audio103512.PlaylistManager.action.LOAD", null, this, Audio103512_PlaylistManager.class);
        intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103512_playlist.json");
        intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the PlaylistAdapter on the first call and afterwards swaps in the current playlist,
     * then restores the scroll position saved by saveListPosition. A null listview makes the whole
     * call do nothing.
     */
    void updateListAdapter(ListView listview)
    {
        if (listview != null)
        {
            if (getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio103512));
            } else
            {
                PlaylistAdapter playlistadapter = (PlaylistAdapter)getListAdapter();
                if (playlistadapter != null)
                {
                    playlistadapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
            if (sharedpreferences != null)
            {
                // Defaults of 0 put a first run at the top of the list.
                int listIndex = sharedpreferences.getInt("listIndex", 0);
                int listTop = sharedpreferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            // needsRefresh is used up here: track 0 starts when the service is stopped, or paused
            // on a different playlist, and the flag clears either way.
            if (needsRefresh && playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.containsItemsOf(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * Fills the info-dialog fields for item. A null or empty StreamMetadata leaves only the item
     * title and description. Artist, album and year are always blanked here, so the dialog shows
     * at most title, stream status and description.
     */
    void applyTrackInfo(AudioItem item, StreamMetadata info)
    {
        if (info != null && info != StreamMetadata.empty())
        {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
            {
                // The song title goes under the item title after a blank line, since two
                // separators sit between them.
                trackInfoTitle = item.getTitle() + separator + separator + info.getSongTitle();
            } else
            {
                trackInfoTitle = item.getTitle();
            }
            // One line each for online status, current and unique listeners, peak listeners,
            // maximum listeners and bitrate, joined by the platform line separator.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners()))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.getPeakListeners()))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.getMaxListeners()))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.getBitrate())))
                    .toString();
        } else
        {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Clears the running task and pending item, then posts PlayTrackTask with the item and
     * metadata so it runs on the handler's thread.
     */
    void postTrackInfo(AudioItem currentItem, StreamMetadata info)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new PlayTrackTask(this, currentItem, info));
        }
    }

    /**
     * Forgets the item whose info is being fetched.
     */
    void clearTrackInfo()
    {
        pendingItem = null;
    }

    /**
     * Drops the finished or cancelled info task.
     */
    void releaseInfoTask()
    {
        infoTask = null;
    }

    /**
     * Freshly filled info opens at the top, not at the scroll position saved for an earlier one.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Modes other than SHUFFLE show the off icon; a missing indicator view skips the update.
     */
    private void updateShuffleIcon(PlaylistMode playlistmode)
    {
        ImageView imageview = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageview != null)
        {
            switch (playlistmode)
            {
            case SEQUENTIAL:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;

            case SHUFFLE:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;

            default:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's. It then updates
     * the icon, stores the mode, and toasts message when message is not empty.
     */
    private void setShuffleMode(PlaylistMode playlistmode, String message)
    {
        // Choosing SHUFFLE reorders the activity's list every time, even if it was already
        // shuffled.
        if (playlist != null)
        {
            playlist.setPlaylistMode(playlistmode);
            if (playlistmode == PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        } else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.setPlaylistMode(playlistmode);
            // The service list is reshuffled only when there is no activity list or hasSameShuffle
            // returns false for it.
            if (playlistmode == PlaylistMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameShuffle(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(playlistmode);
        // Stored under PLAYLIST_MODE in the shared AudioActivity preferences, where getShuffleMode
        // reads it first; commit writes before returning.
        SharedPreferences sharedpreferences = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistmode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void updateRepeatIcon(RepeatMode repeatmode)
    {
        ImageView imageview = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageview != null)
        {
            switch (repeatmode)
            {
            case OFF:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;

            case ONE_TRACK:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                break;

            case ALL_TRACKS:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                break;

            default:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }

    /**
     * Sets the mode on the service and the playlist when each exists, updates the icon, stores it
     * under REPEAT_MODE, and toasts a non-empty message.
     */
    private void setRepeatMode(RepeatMode repeatmode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null)
        {
            playlist.setRepeatMode(repeatmode);
        }
        updateRepeatIcon(repeatmode);
        SharedPreferences sharedpreferences = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only if playing is true and the service
     * plays this activity's playlist, so playback of another playlist still shows play here.
     */
    void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only when playing is true and isPlayingPlaylist confirms this playlist is in
        // the service.
        boolean showPause;
        if (playing && isPlayingPlaylist())
        {
            showPause = true;
        } else
        {
            showPause = false;
        }
        if (playButton == null)
        {
            // Looked up once and cached; onCreate may already have filled it.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    boolean isCached(String url)
    {
        // True only with a bound cache service, a non-empty url and an existing file at the path
        // the service gives for it; any other case gives false.
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    boolean isNewMetadata(String url)
    {
        // False for a null url or the one stored in lastBadHtml; onPrepareDialog then shows empty
        // metadata instead of fetching.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Order matters: the index is set and the playlist handed to the service before the play
     * intent, so the service starts track trackIndex of this playlist.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item is taken through the list adapter, so the adapter must already show this
        // playlist.
        AudioItem audioitem = (AudioItem)getListAdapter().getItem(trackIndex);
        if (audioitem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.applyPlaylist();
            audioService.setChangingPlayer(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivoro.soundeffect.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar set the title from the
            // service again.
            trackTitleView = null;
            if (!serviceConnected)
            {
                bindRequested = true;
                // The play intent doubles as the bind intent.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                // Already bound, so the seek bar is refreshed at once.
                updateSeekBar();
            }
        }
    }

    // Hands the loaded playlist to the audio service, keeping the track the service is on.
    void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // A service without a list skips the checks below and simply takes newPlaylist.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.verifyState();
                // Compared with the playlist field, which PlaylistManagerReceiver sets to
                // newPlaylist before calling, so an equal list skips the index search.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A service list with other items is left in place: the method returns before
                    // setPlaylist.
                    if (!servicePlaylist.containsItemsOf(newPlaylist))
                    {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // If the service's index is -1 or no longer points at its current item, the
                    // track is found in newPlaylist by item, then by URL, and stays -1 if neither
                    // matches.
                    if (trackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUrl(currentTrack.getUrl());
                            }
                        } else
                        {
                            trackIndex = -1;
                        }
                    }
                    // An invalid index such as -1 leaves newPlaylist's own current index.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's player state, so its rows show the real play
                // state.
                newPlaylist.setPlayerState(audioService.getPlayerState());
            }
            // Reached whenever the service is present and newPlaylist is non-null, unless the
            // early return above fired.
            audioService.setPlaylist(newPlaylist);
            audioService.applyPlaylist();
        }
    }

    private void showToast(String text)
    {
        // Reuses one Toast, so quick repeated messages replace the text instead of queueing
        // separate toasts; null or empty text shows nothing.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                Toast newToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                toast = newToast;
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTimeTotal(String time)
    {
        if (timeTotalView == null)
        {
            TextView textview = (TextView)findViewById(R.id.time_total);
            timeTotalView = textview;
        }
        if (timeTotalView != null)
        {
            timeTotalView.setText(time);
        }
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException, so callers pass 1, 2 or 4.
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        String label;
        switch (ringtoneType)
        {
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
            throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(ringtoneType).toString());
        }
        return label;
    }

    /**
     * Looks the view up once and caches it; stopTimeBlink relies on that cache being filled.
     */
    final void setTimeCurrent(String time)
    {
        if (timeCurrentView == null)
        {
            TextView textview = (TextView)findViewById(R.id.time_current);
            timeCurrentView = textview;
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }

    /**
     * progressIndicator is started in the Paused state and stopped in the others; updateSeekBar
     * posts seekUpdater while playing.
     */
    ProgressIndicator progressIndicator;
    /**
     * Posted by updateSeekBar one second ahead while the service is playing.
     */
    Runnable seekUpdater;

    /**
     * Builds a playlist with the current modes but no tracks set, publishes it through the
     * manager, and asks the manager to fill it from the four track arrays and save it to the JSON
     * file. The result comes back as PLAYLIST_EXPANDED or ERROR. The spinner starts at once; if
     * the builder returns null, a toast shows and the list adapter is refreshed with the current
     * playlist.
     */
    final void expandPlaylist()
    {
        Intent intent = new Intent("com.mivoro.soundeffect.Audio103512.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio103512_PlaylistManager.class);
        Playlist newPlaylist = new PlaylistBuilder(this).setFolder("Audio103512/playlist_551595_495624_103512").setFetchMode(PlaylistType.AUTOMATIC)
                .setPlaylistMode(getShuffleMode()).setRepeatMode(getRepeatMode()).setClassName(getClass().getName()).build();
        if (newPlaylist != null)
        {
            // The manager works on the playlist set here, so it must be set before startService.
            Audio103512_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILES_RES_ID", R.array.Audio103512_track_files);
            intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio103512_track_titles);
            intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio103512_track_descriptions);
            intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio103512_track_types);
            intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103512_playlist.json");
            intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else
        {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text is still saved and
     * restored with the activity.
     */
    final void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            TextView textview = (TextView)findViewById(R.id.track_title);
            trackTitleView = textview;
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * The stored preference wins and defaults to OFF when absent. The playlist, service and OFF
     * fallbacks apply only if no preferences object comes back. valueOf throws on a stored name
     * that is not a RepeatMode.
     */
    final RepeatMode getRepeatMode()
    {
        RepeatMode repeatmode = null;
        SharedPreferences sharedpreferences = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            repeatmode = RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatmode == null)
        {
            if (playlist != null)
            {
                repeatmode = playlist.getRepeatMode();
            } else
            if (audioService != null)
            {
                repeatmode = audioService.getRepeatMode();
            } else
            {
                repeatmode = RepeatMode.OFF;
            }
        }
        return repeatmode;
    }

    /**
     * Same lookup order as getRepeatMode: the stored PLAYLIST_MODE value, defaulting to
     * SEQUENTIAL, with the playlist and service consulted only when there are no preferences.
     */
    final PlaylistMode getShuffleMode()
    {
        PlaylistMode playlistmode = null;
        SharedPreferences sharedpreferences = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            playlistmode = PlaylistMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }
        if (playlistmode == null)
        {
            if (playlist != null)
            {
                playlistmode = playlist.getPlaylistMode();
            } else
            if (audioService != null)
            {
                playlistmode = audioService.getPlaylistMode();
            } else
            {
                playlistmode = PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistmode;
    }

    /**
     * Stores the first visible row and its pixel offset for updateListAdapter's
     * setSelectionFromTop. Example: row 5 scrolled 12 px off the top stores listIndex 5 and
     * listTop -12. An empty list stores an offset of 0.
     */
    private void saveListPosition()
    {
        int listIndex = getListView().getFirstVisiblePosition();
        View firstRow = getListView().getChildAt(0);
        int listTop;
        if (firstRow == null)
        {
            listTop = 0;
        } else
        {
            listTop = firstRow.getTop();
        }
        SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (playlist != null)
                {
                    // The player state and current index are stored next to the scroll position
                    // when a playlist exists.
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when both exist and containsItemsOf matches the service's list with this one; it does
     * not tell whether audio is playing.
     */
    final boolean isPlayingPlaylist()
    {
        boolean playing;
        if (audioService != null && playlist != null && playlist.containsItemsOf(audioService.getPlaylist()))
        {
            playing = true;
        } else
        {
            playing = false;
        }
        return playing;
    }

    void stopTimeBlink()
    {
        // Makes the time visible again after stopping the blink; nothing happens until
        // setTimeCurrent has looked the view up.
        if (progressIndicator != null && timeCurrentView != null)
        {
            progressIndicator.stopBlinking();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasTelephonyService()
    {
        return hasTelephony();
    }

    /**
     * Prefers the service's now-playing text when a track is prepared, then appends the current
     * item's public URL. Without a prepared track it builds the text from the playlist's current
     * item. If the result is still empty, the theme name from ActionBarHelper fills the
     * listening_to string.
     */
    private Intent createShareIntent()
    {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        String shareText = "";
        if (audioService != null && audioService.isPrepared())
        {
            String nowPlayingText = audioService.getNowPlayingText();
            // The no-track text is not shared.
            if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
            {
                shareText = getString(R.string.listening_to, new Object[] {
                    nowPlayingText
                });
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.hasPublicUrl())
            {
                if (shareText.length() > 0)
                {
                    shareText = (new StringBuilder()).append(shareText).append(" ").toString();
                }
                shareText = (new StringBuilder()).append(shareText).append(currentItem.getUrl()).toString();
            }
        } else
        if (playlist != null && playlist.getCurrentIndex() != -1)
        {
            shareText = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (shareText.length() == 0)
        {
            Object formatArgs[] = new Object[1];
            formatArgs[0] = ActionBarHelper.getThemeName(this, themeId);
            shareText = getString(R.string.listening_to, formatArgs);
        }
        intent.putExtra("android.intent.extra.TEXT", shareText);
        return intent;
    }

    private void showRefreshProgress()
    {
        // With the menu item present the spinner shows now and the pending flag clears; without
        // it, refreshInProgress keeps the request for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else
        {
            refreshInProgress = true;
        }
    }

    void resetSeekBar()
    {
        // Looks the bar up only when onStop has cleared it; the time text resets as well.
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
     * Clears the pending flag too, so a later onCreateOptionsMenu does not restart the spinner.
     */
    final void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    /**
     * Looks the bar up again on each call. While the service plays this playlist, it sets the
     * maximum to the duration, fills progress and both time texts, and schedules seekUpdater one
     * second later if audio is playing. A value of -1 from the service shows 0:00. Otherwise the
     * bar is disabled.
     */
    final void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                int duration;
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // Only an uncached title view, as after playTrack or onStop, takes the
                    // service's now-playing text here.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else
                    {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else
                {
                    // Not prepared yet: the bar is enabled at zero and the time texts stay as they
                    // are.
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on every call.
                seekBar.setOnSeekBarChangeListener(new PlaybackSeekBarListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist reaches the manager through its static current playlist, not the intent, so it
     * is set before startService.
     */
    final void savePlaylist()
    {
        Intent intent = new Intent("com.mivoro.soundeffect.Audio103512.PlaylistManager.action.SAVE", null, this, Audio103512_PlaylistManager.class);
        intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103512_playlist.json");
        Audio103512_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    void startTimeBlink()
    {
        if (progressIndicator != null)
        {
            progressIndicator.startBlinking();
        }
    }

    void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        // LifecycleTracker sees the back press before the superclass finishes the activity.
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Play hands the activity's playlist to the service and asks for its current index, or 0
     * without a playlist. Prev and next go to the service only while it plays this playlist;
     * otherwise they move this list's position and redraw the rows. Shuffle toggles between two
     * modes and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, each with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service takes this playlist before the play intent, so the index sent
                    // below refers to it.
                    audioService.setPlaylist(playlist);
                    audioService.applyPlaylist();
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex;
                    if (playlist != null)
                    {
                        trackIndex = playlist.getCurrentIndex();
                    } else
                    {
                        trackIndex = 0;
                    }
                    playIntent.putExtra("com.mivoro.soundeffect.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else
            if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else
            if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else
            if (id == R.id.prev)
            {
                if (isPlayingPlaylist())
                {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else
                if (playlist != null)
                {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else
                if (playlist != null)
                {
                    playlist.next(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (id == R.id.indicator_shuffle_box)
            {
                if (getShuffleMode() == PlaylistMode.SEQUENTIAL)
                {
                    setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else
                {
                    setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else
            if (id == R.id.indicator_repeat_box)
            {
                RepeatMode repeatmode = getRepeatMode();
                switch (repeatmode)
                {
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
     * The item id holds the list position set when the menu was built and the group id holds the
     * action; an id of -1 and unknown groups go to the superclass. Each known group returns true,
     * even when its guard skips the work.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuitem)
    {
        int position = menuitem.getItemId();
        boolean handled;
        if (position != -1)
        {
            // Example: position 3 with listOffset 0 picks playlist index 3.
            int trackIndex = listOffset + position;
            switch (menuitem.getGroupId())
            {
            case 1:
                if (ringtoneEnabled)
                {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (notificationEnabled)
                {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (alarmEnabled)
                {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            case 4:
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            String shareText = buildNowPlayingText(item);
                            if (shareText.length() == 0)
                            {
                                Object formatArgs[] = new Object[1];
                                formatArgs[0] = ActionBarHelper.getThemeName(this, themeId);
                                shareText = getString(R.string.listening_to, formatArgs);
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Stores the item and opens dialog 3; onPrepareDialog for that dialog starts the info
            // fetch.
            case 6:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        item.getUrlType().isStream();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    // Only cacheable items that are not streams are downloaded; any other item is
                    // ignored without a message.
                    if (item != null && item.isCacheable() && !item.getUrlType().isStream())
                    {
                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent with AUTOPLAY true.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(item.getUrl(), false, true);
                        } else
                        {
                            Intent downloadIntent = new Intent("com.mivoro.soundeffect.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", item.getUrl());
                            downloadIntent.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isCacheable() && !item.getUrlType().isStream())
                    {
                        if (audioCacheService != null)
                        {
                            // Same as the group above, but AUTOPLAY is false.
                            audioCacheService.download(item.getUrl(), false, false);
                        } else
                        {
                            Intent downloadIntent = new Intent("com.mivoro.soundeffect.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", item.getUrl());
                            downloadIntent.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs a bound cache service; without one nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.getUrl());
                    }
                }
                break;

            case 14:
                // Groups 14 and 15 both start the chosen track.
                playTrack(trackIndex);
                break;

            case 15:
                playTrack(trackIndex);
                break;

            case 16:
                // Pause and stop act only while the service plays this playlist and the index is
                // selectable; the index itself is not sent.
                if (audioService != null && playlist != null && playlist.containsItemsOf(audioService.getPlaylist()) && playlist.isSelectable(trackIndex))
                {
                    audioService.applyPlaylist();
                    audioService.setChangingPlayer(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.containsItemsOf(audioService.getPlaylist()) && playlist.isSelectable(trackIndex))
                {
                    audioService.applyPlaylist();
                    audioService.setChangingPlayer(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean restarted;
                    // With this playlist playing, the service seeks to 0 and the item's cache
                    // progress resets; otherwise only the cache progress resets. Rows redraw only
                    // when something was reset.
                    if (playlist.containsItemsOf(audioService.getPlaylist()) && playlist.isSelectable(trackIndex))
                    {
                        audioService.applyPlaylist();
                        audioService.setChangingPlayer(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItemName(trackIndex), 0);
                        }
                        restarted = true;
                    } else
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getItemName(trackIndex), 0);
                        restarted = true;
                    } else
                    {
                        restarted = false;
                    }
                    if (restarted)
                    {
                        BaseAdapter baseadapter = (BaseAdapter)getListAdapter();
                        if (baseadapter != null)
                        {
                            baseadapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        // A bound cache service deletes directly; otherwise a DELETE intent
                        // carries the item's URL.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(item.getUrl());
                        } else
                        {
                            Intent deleteIntent = new Intent("com.mivoro.soundeffect.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", item.getUrl());
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuitem);
            }
            handled = true;
        } else
        {
            handled = super.onContextItemSelected(menuitem);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.audio_list);
        // The music controls are inflated into the stub; a null result hides the stub.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View view = controlsStub.inflate();
            if (view == null)
            {
                controlsStub.setVisibility(View.GONE);
            } else
            {
                TextView textview = (TextView)view.findViewById(R.id.track_title);
                if (textview != null)
                {
                    // Catching IllegalArgumentException keeps the default colour if parsing fails.
                    try
                    {
                        textview.setTextColor(Color.parseColor("#bebebe"));
                    }
                    catch (IllegalArgumentException illegalargumentexception) { }
                }
            }
        }
        // Buttons are looked up once and cached; updatePlayPauseButtons reuses them.
        if (playButton == null)
        {
            ImageButton playImageButton = (ImageButton)findViewById(R.id.play);
            playButton = playImageButton;
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            ImageButton pauseImageButton = (ImageButton)findViewById(R.id.pause);
            pauseButton = pauseImageButton;
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null)
        {
            shuffleBox.setOnClickListener(this);
        }
        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null)
        {
            repeatBox.setOnClickListener(this);
        }
        if (themeId == -1)
        {
            themeId = ActionBarHelper.getThemeStyle(this);
        }
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null)
        {
            ActionBarHelper.setHomeUpEnabled(actionbar, false, homeUpHelper.shouldUseHomeAsUp(this, "list"));
            ActionBarHelper.applyActivityTheme(this, actionbar, themeId);
        }
        ListView listview = getListView();
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listview);
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null)
        {
            ImageLoader.load(backgroundImage, getResources(), R.drawable.audio103512_background_image);
        }
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null)
        {
            frosting.setBackgroundColor(0x7f333333);
        }
        boolean trackInfoActive;
        // Restores track-info, title and menu state saved by onSaveInstanceState; a saved pending
        // item marks an info fetch that was under way.
        if (bundle != null)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            String logMessage = (new StringBuilder()).append("got mLastBad7Html: ").append(lastBadHtml).toString();
            pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                trackInfoActive = true;
            } else
            {
                trackInfoActive = showingTrackInfo;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            trackInfoActive = false;
        }
        // Cleared on every create, so updateListAdapter starts no track from here.
        needsRefresh = false;
        // If the manager is not loading, an expandable playlist is loaded from the saved JSON and
        // any other playlist is built straight from the track arrays. While track info is shown or
        // being fetched the maximum age is 0, otherwise 86400000 ms, one day.
        if (!Audio103512_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio103512_track_types, R.array.Audio103512_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                long maxAgeMillis;
                if (showingTrackInfo || trackInfoActive)
                {
                    maxAgeMillis = 0L;
                } else
                {
                    maxAgeMillis = 86400000L;
                }
                loadPlaylist(maxAgeMillis);
            } else
            {
                playlist = new PlaylistBuilder(this).setFolder("Audio103512/playlist_551595_495624_103512")
                        .setTracks(this, R.array.Audio103512_track_files, R.array.Audio103512_track_titles,
                        R.array.Audio103512_track_descriptions, R.array.Audio103512_track_types)
                        .setFetchMode(PlaylistType.AUTOMATIC).setPlaylistMode(getShuffleMode()).setRepeatMode(getRepeatMode())
                        .setClassName(getClass().getName()).build();
                updateListAdapter(listview);
            }
        } else
        {
            // A load is already under way, so the playlist is left to the manager's broadcast; a
            // fresh start only works out the refresh flags, and a running expansion shows the
            // spinner.
            if (bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio103512_track_types, R.array.Audio103512_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio103512_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }
        // Volume keys then change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout linearlayout = (LinearLayout)findViewById(R.id.contentLayout);
        LifecycleTracker.attachContent(this, linearlayout);
        ScreenHelper.apply(this);
        // The window service gives the default display, whose rotation is kept in displayRotation.
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Each entry's item id is the row position, which onContextItemSelected adds to listOffset;
     * group ids 6, 1, 2, 3 and 4 mean info, ringtone, notification, alarm and share. Info appears
     * only for a non-null item and ringtone only with telephony. An invalid index adds no entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextmenu, View view, ContextMenu.ContextMenuInfo contextmenuinfo)
    {
        super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)contextmenuinfo;
        int trackIndex = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem audioitem = playlist.getItem(trackIndex);
            if (audioitem != null)
            {
                contextmenu.setHeaderTitle(audioitem.getTitle());
                contextmenu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
            {
                contextmenu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                contextmenu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                contextmenu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                contextmenu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 0 is the about dialog, 2 is track info built on the inflated trackInfoView, and 3 is
     * an indeterminate progress shown while info loads; onPrepareDialog fills 2 and starts the
     * fetch for 3.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case 0:
            dialog = AboutDialogBuilder.createAboutDialog(this);
            break;

        case 2:
            // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its views
            // later.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogDismissListener(this))
                    .setOnCancelListener(new DialogCancelListener2(this)).create();
            break;

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            dialog = progressdialog;
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new LoadCancelDialogListener(this));
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share provider gets its intent once, when the menu is created.
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                ShareActionProvider shareactionprovider = (ShareActionProvider)shareItem.getActionProvider();
                if (shareactionprovider != null)
                {
                    shareactionprovider.setShareHistoryFileName("share_history.xml");
                    Intent intent = createShareIntent();
                    shareactionprovider.setShareIntent(intent);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        // An expandable playlist keeps the refresh item, and a spinner requested earlier is shown
        // now that the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
            {
                showRefreshProgress();
            }
        } else
        {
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
        AudioService audioservice = audioService;
        if (infoTask != null)
        {
            // Cancels any info fetch so it does not post into the destroyed activity.
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (backgroundImage != null)
        {
            // Releases the background drawables before dropping the view reference.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listview, View view, int position, long id)
    {
        // Tapping a row plays it; negative indexes are ignored.
        int trackIndex = listOffset + position;
        if (trackIndex >= 0)
        {
            playTrack(trackIndex);
        }
        super.onListItemClick(listview, view, position, id);
    }

    /**
     * Items that set handled stop here; the rest go on to ActionBarHelper and then the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled = false;
        switch (menuitem.getItemId())
        {
        case R.id.stop:
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;

        case R.id.refresh:
            // The scroll position is saved before expanding, so the rebuilt list reopens at the
            // same row.
            saveListPosition();
            expandPlaylist();
            handled = true;
            break;

        case R.id.share:
            startActivity(createShareIntent());
            handled = true;
            break;

        // The shuffle items leave handled false, so ActionBarHelper and the superclass also see
        // them.
        case R.id.shuffle_mode_on:
            setShuffleMode(PlaylistMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(PlaylistMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
            // Repeat items count as handled only when a playlist exists.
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
            if (playlist != null)
            {
                AudioService audioservice = audioService;
            }
            // The no-current-track toast shows in every case, and the item counts as handled.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        default:
            break;
        }
        return handled || ActionBarHelper.handleMenuItem(this, menuitem) || super.onOptionsItemSelected(menuitem);
    }

    @Override
    protected void onPause()
    {
        LifecycleTracker.onPause(this);
        super.onPause();
        // Saves the list position on every pause so updateListAdapter can restore it.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * For dialog 2, each section (artist, album, year, stream status, description) shows its
     * heading, line and text only when its field is non-empty, and the title falls back to
     * track_has_no_title. For dialog 3 it starts the fetch for pendingItem: streams through
     * StreamInfoTask unless isNewMetadata is false, assets through MetadataLoadTask on an opened
     * asset descriptor, and others through RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    } else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so it runs after the current layout work, once the scroll
                            // view holds the new text.
                            scrollView.post(new ScrollToPositionTask(this, scrollView));
                        }
                    }
                } else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else
        if (id == 3)
        {
            AudioItem currentItem = pendingItem;
            if (currentItem != null)
            {
                if (currentItem.getUrlType().isStream())
                {
                    if (isNewMetadata(currentItem.getUrl()))
                    {
                        pendingItem = currentItem;
                        TrackErrorListener streaminfocallback = new TrackErrorListener(this, currentItem);
                        StreamInfoTask streaminfotask = new StreamInfoTask(streaminfocallback);
                        infoTask = streaminfotask;
                        streaminfotask.execute(new String[] {
                            currentItem.getUrl()
                        });
                    } else
                    {
                        // A URL already marked in lastBadHtml gets empty metadata at once.
                        postTrackInfo(currentItem, StreamMetadata.empty());
                    }
                } else
                {
                    pendingItem = currentItem;
                    TrackInfoCallback7 infoCallback = new TrackInfoCallback7(this, currentItem);
                    if (currentItem.isAsset())
                    {
                        MetadataLoadTask assetTask = new MetadataLoadTask(infoCallback);
                        infoTask = assetTask;
                        try
                        {
                            String url = currentItem.getUrl();
                            String folder = playlist != null ? playlist.getFolder() : null;
                            // The path is folder/url when the playlist has a non-empty folder,
                            // else url alone; folder "a" and url "b.mp3" open "a/b.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(assetPath)
                            });
                        }
                        catch (IOException exception)
                        {
                            // An asset that cannot be opened clears the fetch state and posts
                            // TrackInfoFallback for the item.
                            exception.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new TrackInfoFallback(this, currentItem));
                            }
                        }
                    } else
                    {
                        RemoteInfoTask urlinfotask = new RemoteInfoTask(infoCallback);
                        infoTask = urlinfotask;
                        urlinfotask.execute(new String[] {
                            currentItem.getUrl()
                        });
                    }
                }
            } else
            if (handler != null)
            {
                // With no pending item an error toast is posted.
                handler.post(new TrackInfoErrorToast(this));
            }
        }
    }

    /**
     * Checks the submenu entry that matches the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                MenuItem currentShuffleItem = shuffleMenu.findItem(getShuffleMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (currentShuffleItem != null)
                {
                    currentShuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                RepeatMode repeatmode = getRepeatMode();
                int id;
                switch (repeatmode)
                {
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
                    break;
                }
                MenuItem currentRepeatItem = repeatMenu.findItem(id);
                if (currentRepeatItem != null)
                {
                    currentRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // For expandable lists the manager's saved status decides: EXPANDED runs expandPlaylist
        // again and SAVED reloads with a one-day maximum age; other statuses do nothing.
        if (playlistExpandable)
        {
            LifecycleTracker.onRestart();
            PlaylistStatus playliststatus = Audio103512_PlaylistManager.readStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else
            if (playliststatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
        // Held until onResume, when the list view can take it.
        listState = bundle.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (listState != null)
        {
            // Applied once and cleared, so a later resume keeps the user's current scroll.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Marks a configuration change; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        // Key names must match the ones onCreate reads back from the bundle.
        super.onSaveInstanceState(bundle);
        listState = getListView().onSaveInstanceState();
        bundle.putParcelable("listState", listState);
        if (pendingItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing; otherwise the earlier
        // value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds once per start, guarded by serviceConnected and bindRequested, and registers each
     * receiver only if it is not registered yet; onStop reverses both. updateSeekBar runs last to
     * show the current progress.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        LifecycleTracker.onStart(this);
        ActionBarHelper.applyThemeStyle(getSupportActionBar(), themeId);
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceConnected && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.mivoro.soundeffect.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            // The filter covers the actions AudioServiceReceiver tests, plus the DEFAULT category.
            IntentFilter audioServiceFilter = new IntentFilter("com.mivoro.soundeffect.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivoro.soundeffect.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivoro.soundeffect.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivoro.soundeffect.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            Audio103512$AudioServiceReceiver receiver = new Audio103512$AudioServiceReceiver(this);
            audioServiceReceiver = receiver;
            if (receiver != null)
            {
                registerReceiver(receiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivoro.soundeffect.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            Audio103512$SetRingtoneReceiver receiver = new Audio103512$SetRingtoneReceiver(this);
            setRingtoneReceiver = receiver;
            if (receiver != null)
            {
                registerReceiver(receiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            // Lists all five manager broadcasts, including PLAYLIST_SAVED, which the receiver
            // takes without acting on it.
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivoro.soundeffect.Audio103512.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivoro.soundeffect.Audio103512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivoro.soundeffect.Audio103512.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivoro.soundeffect.Audio103512.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivoro.soundeffect.Audio103512.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            Audio103512$PlaylistManagerReceiver receiver = new Audio103512$PlaylistManagerReceiver(this);
            playlistManagerReceiver = receiver;
            if (receiver != null)
            {
                registerReceiver(receiver, playlistManagerFilter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving it.
        if (playlistExpandable && !Audio103512_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // Unbinds only when connected, then clears both flags so the next onStart binds again.
        if (serviceConnected)
        {
            unbindService(playerConnection);
            serviceConnected = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again, and the spinner is
        // hidden.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        LifecycleTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint()
    {
        AudioService audioservice = audioService;
    }
}
