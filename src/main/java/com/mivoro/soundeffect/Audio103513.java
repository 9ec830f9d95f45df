/*
 * Shows one fixed sound playlist as a list and drives AudioService from it. Buttons, list clicks
 * and context-menu actions become startService intents whose action strings come from the service
 * itself. The receivers feed state, position and playlist-manager broadcasts back into the
 * package-visible fields and methods here. The playlist is either built at once from four resource
 * arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * Audio103513_PlaylistManager, which gets and returns the Playlist through its static
 * current-playlist slot rather than the intent. playlist, audioService and cacheService are the
 * shared state that receivers, service connections and dialog callbacks read and replace. onCreate
 * chooses how the playlist is obtained, onStart binds and registers, and onStop unregisters,
 * unbinds and drops cached views, which is why UI updates look their views up lazily.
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
 * Playlist screen with transport controls. Between onStart and onStop it is bound to AudioService
 * and keeps three broadcast receivers registered. Shuffle and repeat modes live in the shared
 * preferences "com.mivoro.soundeffect.AudioActivity"; the list scroll position lives in
 * getPreferences.
 */
public class Audio103513 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Static, so every instance shares one helper. onCreate asks it whether the home button should
     * act as up.
     */
    private static HomeUpHelper homeUpHelper = new HomeUpHelper();
    static boolean changingPlayer = true;
    /**
     * -1 means not yet resolved. onCreate fills it once from ActionBarHelper.getThemeStyle, and
     * the theme name derived from it is the fallback share text.
     */
    int themeId = -1;
    /**
     * Refreshed from PodcastPreferences.getPlayerType on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Guards binding: playTrackAt binds only while this is false, and onStop unbinds only while it
     * is true, then clears it.
     */
    boolean serviceConnected = false;
    /**
     * Set before each bindService call so onStart does not bind a second time while a connection
     * is pending. onStop resets it together with serviceConnected.
     */
    private boolean bindRequested = false;
    boolean rotation;
    /**
     * The refresh action item, non-null only when onCreateOptionsMenu kept it. The spinner is
     * shown by swapping this item's action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists and is
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    private Toast toast = null;
    /**
     * These five flags gate the context menu entries, the share menu and their handlers. This
     * class does not change them after construction.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decided in onCreate by Playlist.isExpandable. When true, playlist work goes through
     * Audio103513_PlaylistManager, and onRestart and onStop reload and save the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a spinner request made before the refresh item existed, so onCreateOptionsMenu can
     * show it later. It is saved as StartProgressWhenActionReady.
     */
    private boolean progressWhenReady;
    /**
     * Bound to the thread that constructed the activity, so runnables posted by postTrackInfo and
     * onPrepareDialog run there.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Added to list positions to get playlist indices. Nothing in this class assigns it, so it
     * stays 0 and the two numbers match.
     */
    private int listOffset;
    /**
     * List view state taken in onSaveInstanceState or onRestoreInstanceState and applied once in
     * onResume.
     */
    private Parcelable listState;
    /**
     * Holds display.getRotation() recorded at the end of onCreate, or -1 when no display was
     * found.
     */
    private int ringtoneTypeRotation = -1;
    /**
     * The playlist being shown. The playlist manager receiver replaces it, and
     * syncServicePlaylist, playTrackAt and the play button may hand this same object to the
     * service.
     */
    Playlist playlist;
    TrackInfoLoader playlistLoader;
    /**
     * Null before binding and after onDestroy. Almost every path checks it before sending an
     * intent to the service.
     */
    AudioService audioService;
    private Audio103513$AudioServiceReceiver audioServiceReceiver;
    private Audio103513$SetRingtoneReceiver ringtoneReceiver;
    private Audio103513$PlaylistManagerReceiver playlistReceiver;
    /**
     * Both connections receive this activity at construction. audioConnection is the one bound in
     * onStart and playTrackAt and unbound in onStop.
     */
    private ServiceConnection audioConnection = new PlayerServiceConnection2(this);
    private ServiceConnection idleConnection = new CacheServiceConnection7(this);
    /**
     * While it is bound, cache actions call it directly. While it is null, they fall back to
     * AudioCacheService intents.
     */
    AudioCacheService cacheService;
    boolean cacheServiceBound;
    /**
     * Consumed once by updateListAdapter, which starts track 0 when the service is stopped or
     * paused on another playlist.
     */
    boolean autoPlayPending;
    private ImageView backgroundImage;
    boolean showingTrackInfo;
    private CacheSyncTask3 trackInfoTask;
    /**
     * Inflated once in onCreateDialog(2) and kept, so onPrepareDialog and onSaveInstanceState can
     * reach its child views.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. It is saved only while the dialog shows and restored in
     * onCreate with a default of 0.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog sections, filled by setTrackInfo and saved across recreation. A
     * null or empty value hides its section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Looked up lazily and cached. onCreate and updatePlayPauseButtons both fill them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * onStop drops it and updateSeekBar finds it again, so other methods check it for null.
     */
    SeekBar seekBar;
    TextView timeCurrent;
    /**
     * Last text passed to setTrackTitle. The receivers compare it with R.string.no_track, and it
     * survives recreation as StatusText.
     */
    String statusText;
    private TextView timeTotal;
    /**
     * Cached title view. playTrackAt and onStop null it, and updateSeekBar sets the title from the
     * service only while it is null.
     */
    private TextView trackTitleView;
    boolean blinkVisible = false;
    /**
     * Makes the current-time label blink through BlinkRunnable5, started when a Paused state
     * arrives.
     */
    ProgressIndicator progressIndicator = new ProgressIndicator(new BlinkRunnable5(this));
    /**
     * Posted on the seek bar one second ahead by updateSeekBar, only while the service's isPlaying() is
     * true.
     */
    Runnable positionUpdater = new ProgressTickerB(this);
    /**
     * Item whose info dialog is being prepared. Group 6 of the context menu sets it before
     * showDialog(3), and it is saved as GettingTrackInfo while set.
     */
    AudioItem pendingItem;
    /**
     * The info task started by onPrepareDialog(3). onDestroy cancels it.
     */
    TrackInfoTask loadTask;
    /**
     * A stream url compared by isDifferentFromLast; a stream whose url equals it gets no info
     * task. It is saved as LastBad7Html, and volatile makes writes from other threads visible
     * here.
     */
    volatile String lastErrorHtml;

    /**
     * Text for sharing one item, formatted into R.string.listening_to. With getTitle() non-empty, it
     * reads getTitle() followed by whichever of getAlbum(), getArtist() and getYear() are non-empty, joined by ", " inside
     * parentheses. After a space, getUrl() is appended when hasPublicUrl() is true. Example: getTitle() "Rain", getAlbum()
     * "Storm", getArtist() empty, getYear() "Field" gives "Rain (Storm, Field)". With getTitle() empty, only getUrl() is
     * used and hasPublicUrl() is not checked. A null item gives an empty name.
     */
    private String describeTrack(AudioItem item) {
        String name = "";
        if (item != null) {
            name = item.getTitle();
            if (name != null && name.length() > 0) {
                // The local names are shifted: title holds getAlbum(), album holds getArtist() and
                // artist holds getYear().
                String title = item.getAlbum();
                String album = item.getArtist();
                String artist = item.getYear();
                boolean gotTitle = title != null && title.length() > 0;
                boolean gotAlbum = album != null && album.length() > 0;
                boolean gotArtist = artist != null && artist.length() > 0;
                if (gotTitle || gotAlbum || gotArtist) {
                    name += " (";
                    if (gotTitle) {
                        name += title;
                        if (gotAlbum) {
                            name += ", " + album;
                        }
                        if (gotArtist) {
                            name += ", " + artist;
                        }
                    } else if (gotAlbum) {
                        name += album;
                        if (gotArtist) {
                            name += ", " + artist;
                        }
                    } else if (gotArtist) {
                        name += artist;
                    }
                    name += ")";
                }
                // Example: getTitle() "Rain" with no album, artist or year, hasPublicUrl() true
                // and getUrl() "u" gives "Rain u".
                if (item.hasPublicUrl()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.getUrl();
                }
            } else {
                // Without a title, the url alone becomes the name. A null or empty url leaves the
                // name empty.
                String path = item.getUrl();
                name = path != null && path.length() > 0 ? item.getUrl() : "";
            }
        }
        // The name is always wrapped in listening_to, so even a null item yields that text with an
        // empty name.
        return getString(R.string.listening_to, name);
    }

    /**
     * trackNumber is a playlist index. Checks run in this order: external storage mounted,
     * playlist present, index valid via isValidIndex(), item not one where getUrlType().isStream() is true, and, for type 1
     * (RingtoneManager.TYPE_RINGTONE), a phone device. Each failure shows a long toast. Success
     * hands the work to SetRingtoneService, whose result comes back as a broadcast to
     * ringtoneReceiver.
     */
    private void setRingtone(int trackNumber, int type) {
        // Checked first, so no other toast appears while external storage is not mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Playlist p = playlist;
            AudioItem item = null;
            if (p != null) {
                // An invalid index leaves item null, which leads to
                // error_could_not_get_selected_item.
                if (p.isValidIndex(trackNumber)) {
                    item = p.getItem(trackNumber);
                }
                if (item != null) {
                    if (!item.getUrlType().isStream()) {
                        // Only type 1 is blocked on devices without telephony; notification and
                        // alarm types still go to the service.
                        if (!isPhoneDevice() && type == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_ITEM", item);
                            // The folder from playlist.getFolder() travels with the item, since the
                            // service receives no playlist.
                            intent.putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        // ringtoneTypeName throws IllegalArgumentException for any type other than
                        // the three RingtoneManager types, so such a type fails here instead of
                        // showing a toast.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The outcome is handled by the playlist manager receiver's PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED branches; the latter starts expandPlaylist. maxAgeMillis travels as
     * MAX_AGE_MILLISECS. onRestart passes DAY_IN_MILLIS, and onCreate passes the same value unless
     * track info is showing or being restored, in which case it passes 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivoro.soundeffect.Audio103513.PlaylistManager.action.LOAD",
                null, this, Audio103513_PlaylistManager.class);
        intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103513_playlist.json");
        intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Does nothing for a null list view. The first call creates the adapter. Later calls pass the
     * current playlist to the existing adapter's setPlaylist() instead of replacing the adapter.
     */
    void updateListAdapter(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio103513));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restores the position stored by saveListPosition. With nothing stored, 0 and 0 put
            // the list at its top.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                int listTop = settings.getInt("listTop", 0);
                // Uses getListView(), not the listView argument, which only decides whether
                // anything happens at all.
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            // Needs both a playlist and a bound service. Otherwise the flag stays set for a later
            // call.
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean playlistPlaying = playlist.containsItemsOf(audioService.getPlaylist());
                // Starts from track 0 when isStopped() is true, or when isPaused() is true and the service holds
                // a playlist other than this one.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                    playTrackAt(0);
                }
                // Cleared even when nothing was started, so a later call does not try again.
                autoPlayPending = false;
            }
        }
    }

    // Fills the track info fields from the item and any stream metadata.
    void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        // StreamMetadata.empty() is compared by identity and treated like null, giving a title without
        // stream details. item must be non-null, since its getTitle() is read on every path.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            // Two separators put a blank line between getTitle() and the metadata's getSongTitle() text.
            String newline = System.getProperty("line.separator");
            // Example: getTitle() "Radio" with song title "Tune" gives "Radio", two line
            // separators, then "Tune". An empty song title leaves just "Radio".
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            // A non-zero getStreamStatus() counts as online. The five lines are joined by the
            // platform line separator.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())).append(newline)
                    .append(getString(R.string.metadata_max_listeners, metadata.getMaxListeners())).append(newline)
                    .append(getString(R.string.metadata_bitrate, metadata.getBitrate()))
                    .toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked, so onPrepareDialog hides those three sections
        // for info set here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Clears loadTask and pendingItem before posting, so once results exist onSaveInstanceState no
     * longer writes GettingTrackInfo. TrackLoadRunnable3 then runs on mainHandler's thread.
     */
    void postTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        loadTask = null;
        pendingItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new TrackLoadRunnable3(this, item, metadata));
        }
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
        loadTask = null;
    }

    /**
     * Freshly filled info opens at the top, not at the scroll position saved for an earlier one.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Any mode other than SHUFFLE shows the off icon.
     */
    private void updateShuffleIndicator(PlaylistMode playlistMode) {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
            }
        }
    }

    /**
     * Keeps four places in step: the local playlist, the service's playlist, the indicator, and
     * the PLAYLIST_MODE preference that getPlaylistMode reads back. A null or empty message skips
     * the toast, as the options-menu path does.
     */
    private void setPlaylistMode(PlaylistMode playlistMode, String message) {
        if (playlist != null) {
            playlist.setPlaylistMode(playlistMode);
            // shuffle() runs only when switching to SHUFFLE, not when leaving it.
            if (playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist sp = audioService != null ? audioService.getPlaylist() : null;
        if (sp != null) {
            sp.setPlaylistMode(playlistMode);
            if (playlistMode == PlaylistMode.SHUFFLE) {
                // The service's playlist gets shuffle() only when there is no local playlist or
                // sp.hasSameShuffle(playlist) is false.
                if (playlist == null || !sp.hasSameShuffle(playlist)) {
                    sp.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);
        // commit() writes synchronously, so a getPlaylistMode call right after this sees the new
        // value.
        SharedPreferences prefs = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
            }
        }
    }

    /**
     * Same pattern as setPlaylistMode, without shuffling: service, local playlist, indicator, then
     * the REPEAT_MODE preference.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * With resetState true, pause shows and play hides only when the service holds this playlist.
     * With false, play always shows. Example: a Playing broadcast for this playlist passes true,
     * so pause appears; a Paused broadcast passes false.
     */
    void updatePlayPauseButtons(boolean resetState) {
        boolean playlistActive = resetState && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playlistActive) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playlistActive) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Whether the file for the given uri is already in the audio cache.
    boolean isCached(String uri) {
        // False without a bound cache service or for a null or empty uri. Otherwise checks the
        // file at the path cacheService.getPath(uri) gives.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Example: with lastErrorHtml "a", html "b" gives true, while html "a" or null gives false.
     */
    boolean isDifferentFromLast(String html) {
        return html != null && !html.equals(this.lastErrorHtml);
    }

    /**
     * position is a playlist index and must also be a valid adapter position; with no adapter,
     * getItem throws NullPointerException. Selects the track, hands the playlist to the service
     * and starts it with action getPlayAction() and the index. startService keeps the service running after an
     * unbind.
     */
    void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null && audioService != null) {
            // The service gets this playlist and applies it before the start intent, so
            // TRACK_INDEX refers to this playlist's order.
            audioService.setPlaylist(playlist);
            audioService.applyPlaylist();
            audioService.setChangingPlayer(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivoro.soundeffect.extra.TRACK_INDEX", position);
            startService(intent);
            // updateSeekBar writes the title only while trackTitleView is null, so clearing it
            // makes the next call refresh the title from getNowPlayingText().
            trackTitleView = null;
            // Without a connection, it binds with the same intent, and bindRequested keeps onStart
            // from binding again. The seek bar is refreshed at once only when a connection already
            // exists.
            if (!serviceConnected) {
                bindRequested = true;
                bindService(intent, audioConnection,
                        BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    // Passes the playlist to the audio service, keeping its current track where possible.
    void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist sp = audioService.getPlaylist();
            if (sp != null) {
                Playlist.verifyState();
                // When the service already holds this activity's playlist (sp.isEqualTo(playlist)), the
                // selection is left alone and only the state is copied.
                if (!sp.isEqualTo(playlist)) {
                    // If containsItemsOf(newPlaylist) is false, the service keeps its playlist and nothing is
                    // handed over.
                    if (!sp.containsItemsOf(newPlaylist)) {
                        return;
                    }
                    // Example: the service's playlist selects index 3, but getCurrentItem() is
                    // another item. That item is looked up in newPlaylist, found at 5, and index 5
                    // is selected. If neither indexOf nor indexOfUrl finds it, index stays -1 and
                    // newPlaylist keeps its own selection.
                    int index = sp.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.isSame(sp.getItem(index), audioService.getCurrentItem())) {
                        // If the selected track is not the one being played,
                        // look for the one being played.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            // Failing that, look for a URI.
                            if (index == -1) {
                                String uri = currentItem.getUrl();
                                index = newPlaylist.indexOfUrl(uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the service's player state over to the new playlist before it replaces the
                // old one in the service. With no service playlist, this step is skipped.
                newPlaylist.setPlayerState(audioService.getPlayerState());
            }
            // With no service playlist, newPlaylist is handed over without any selection or state
            // changes.
            audioService.setPlaylist(newPlaylist);
            audioService.applyPlaylist();
        }
    }

    /**
     * One Toast is created lazily with empty text and reused, changing only its text before each
     * show(). Null or empty messages are ignored.
     */
    private void showToast(String statusMessage) {
        if (statusMessage != null && statusMessage.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(statusMessage);
                this.toast.show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to the display name used in the ringtone toasts.
     */
    private String ringtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Looked up on first use and cached.
     */
    private void setTimeTotal(String totalTime) {
        if (this.timeTotal == null) {
            this.timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotal != null) {
            this.timeTotal.setText(totalTime);
        }
    }

    /**
     * Set the current time
     */
    final void setTimeCurrent(String currentTime) {
        if (this.timeCurrent == null) {
            this.timeCurrent = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrent != null) {
            this.timeCurrent.setText(currentTime);
        }
    }

    /**
     * Hands the manager a playlist built like the one in onCreate but without the track arrays,
     * through the static setPlaylist(). Then asks the service to fill it from the four resource arrays and
     * save it to "Audio103513_playlist.json". The spinner shown here stays until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING broadcast hides it.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.mivoro.soundeffect.Audio103513.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio103513_PlaylistManager.class);
        // Modes come from the preferences, so the expanded playlist keeps the user's shuffle and
        // repeat choice.
        Playlist p = new PlaylistBuilder(this).setFolder("Audio103513/playlist_551595_495624_103513")
                .setFetchMode(PlaylistType.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setClassName(getClass().getName()).build();
        if (p != null) {
            Audio103513_PlaylistManager.setCurrentPlaylist(p);
            intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILES_RES_ID", R.array.Audio103513_track_files);
            intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio103513_track_titles);
            intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio103513_track_descriptions);
            intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio103513_track_types);
            intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103513_playlist.json");
            intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showProgressIndicator();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * Set the name of the track in progress
     */
    final void setTrackTitle(String s) {
        // statusText is updated even when the view is missing, so later comparisons and the saved
        // state still see the text.
        statusText = s;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(s);
        }
    }

    /**
     * Gets the current repeat mode
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // RepeatMode.valueOf throws IllegalArgumentException if the stored name is not a
            // constant, so the fallbacks below run only when prefs is null. Example: with nothing
            // stored, "OFF" is read and OFF is returned.
            repeatMode = RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Gets the current playlist mode
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // Same scheme as getRepeatMode, with SEQUENTIAL as the stored default.
            playlistMode = PlaylistMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Stores the first visible index and the pixel offset of its top edge, which
     * setSelectionFromTop in updateListAdapter takes back. With no visible rows, the offset is 0.
     * When a playlist exists, its getPlayerState().name() and getCurrentIndex() are stored too.
     */
    private void saveListPosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        View c = getListView().getChildAt(0);
        int listTop = c == null ? 0 : c.getTop();
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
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
     * True only with a bound service, a local playlist, and playlist.containsItemsOf(audioService.getPlaylist()). The
     * receivers drop every broadcast when this is false.
     */
    final boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.containsItemsOf(audioService.getPlaylist());
    }

    // Stops the blinking of the current time and shows it again.
    void stopBlinking() {
        // Needs timeCurrent to have been looked up already; until then the indicator is not
        // stopped either.
        if (this.progressIndicator != null && this.timeCurrent != null) {
            this.progressIndicator.stopBlinking();
            this.timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPhoneDevice() {
        // A null TelephonyManager counts as a phone. Only PHONE_TYPE_NONE marks a device without
        // telephony.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Text priority when the service's isPrepared() is true: its getNowPlayingText() text (unless it equals
     * R.string.no_track), plus getUrl() of the current item when hasPublicUrl() holds. Otherwise, describeTrack of
     * the selected playlist item. If that leaves nothing, listening_to with
     * ActionBarHelper.getThemeName(this, themeId). Never returns null.
     */
    private Intent createShareIntent() {
        String shareMessage = "", name = "";
        // A prepared service wins over the local selection, even if the service is playing another
        // playlist.
        if (audioService != null && audioService.isPrepared()) {
            name = audioService.getNowPlayingText();
            if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                shareMessage += getString(R.string.listening_to, name);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasPublicUrl()) {
                if (shareMessage.length() > 0) {
                    shareMessage += " ";
                }
                shareMessage += item.getUrl();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem item = playlist.getCurrentItem();
            shareMessage += describeTrack(item);
        }
        // Example: with no service and no selection the message is still empty here, so it becomes
        // listening_to with the theme name.
        if (shareMessage.length() == 0) {
            shareMessage += getString(R.string.listening_to,
                    ActionBarHelper.getThemeName(this, this.themeId));
        }
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        return sharingIntent;
    }

    /**
     * Before the menu item exists, only progressWhenReady is set, and onCreateOptionsMenu calls
     * this again once the item is there.
     */
    private void showProgressIndicator() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    // Resets the seek bar and the current time to the start.
    void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeCurrent("0:00");
    }

    /**
     * Also clears the deferred request, so a menu built later starts without a spinner.
     */
    final void hideProgressIndicator() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.progressWhenReady = false;
    }

    /**
     * Always looks the seek bar up again, because onStop drops it. The bar is enabled only while
     * the service holds this playlist. A getCurrentPosition() or getDuration() of -1 is shown as 0:00.
     */
    final void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && this.isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                boolean isPrepared = audioService.isPrepared();
                if (isPrepared) {
                    // The duration is the bar's maximum, so the bar spans the whole track.
                    this.seekBar.setMax(audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        this.setTimeCurrent(TimeFormatter.format(currentPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setTimeCurrent("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        this.setTimeTotal(TimeFormatter.format(totalTime));
                    } else {
                        this.setTimeTotal("0:00");
                    }
                    // Keeps the position ticking: positionUpdater is posted one second ahead only
                    // while isPlaying() is true.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new SeekBarListener4 replaces the previous one on each call.
                this.seekBar.setOnSeekBarChangeListener(new SeekBarListener4(this));
                // Passing isPlaying() shows pause while playing and play while paused or stopped.
                this.updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // For another playlist or with no service, the bar is disabled but its progress is
                // left as it is.
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist reaches the manager through the static setPlaylist(), not through the intent, so it is
     * set before startService.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.mivoro.soundeffect.Audio103513.PlaylistManager.action.SAVE",
                null, this, Audio103513_PlaylistManager.class);
        intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103513_playlist.json");
        Audio103513_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // Starts the blinking of the current time.
    void startBlinking() {
        if (this.progressIndicator != null) {
            this.progressIndicator.startBlinking();
        }
    }

    /**
     * Reads both modes from the preferences, so the indicators follow the stored choice rather
     * than the playlist object.
     */
    void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // LifecycleTracker is told before the default back handling runs.
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent = null;
            int id = v.getId();
            // Play hands the local playlist, which may be null, to the service first. The index
            // extra then falls back to 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.applyPlaylist();
                    intent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    // The selected index getCurrentIndex(), or 0 when there is no local playlist.
                    intent.putExtra("com.mivoro.soundeffect.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, the service moves to the other track.
                // Otherwise only the local selection changes and nothing plays.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Moves the selection with previous() without touching the service;
                    // notifyDataSetChanged redraws the rows.
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Toggles on the stored mode: SEQUENTIAL becomes SHUFFLE, and anything else
                // becomes SEQUENTIAL.
                if (this.getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each new
                // mode.
                RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = false;
        // The item id carries the list position that onCreateContextMenu passed to menu.add. An id
        // of -1 goes to the default handling.
        int position = item.getItemId();
        if (position != -1) {
            // listOffset turns the adapter position back into a playlist index; it is 0 here, so
            // the two are equal.
            position += this.listOffset;
            // The group id picks the action. onCreateContextMenu adds groups 1 to 4 and 6.
            switch (item.getGroupId()) {
                case 1:
                    // A disabled entry does nothing but still ends with result true.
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
                    // Builds a plain-text ACTION_SEND for this item, with the same theme-name
                    // fallback as createShareIntent.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem aItem = playlist.getItem(position);
                            if (aItem != null) {
                                String shareMessage = describeTrack(aItem);
                                if (shareMessage.length() == 0) {
                                    shareMessage += getString(R.string.listening_to,
                                            ActionBarHelper.getThemeName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem aItem = playlist.getItem(position);
                        if (aItem != null) {
                            aItem.getUrlType().isStream();
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog(3) reads it to choose the info source.
                            this.pendingItem = aItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 differ only in the autoplay flag. Only items with isCacheable() true and
                // getUrlType().isStream() false are downloaded, through the bound cache service or else a DOWNLOAD
                // intent.
                case 11:
                    if (playlist != null) {
                        AudioItem aItem = playlist.getItem(position);
                        if (aItem != null && aItem.isCacheable() && !aItem.getUrlType().isStream()) {
                            if (cacheService != null) {
                                // The third argument matches the AUTOPLAY extra of the intent
                                // path: true here and false in group 12.
                                cacheService.download(aItem.getUrl(), false, true);
                            } else {
                                Intent intent = new Intent("com.mivoro.soundeffect.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", aItem.getUrl());
                                intent.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem aItem = playlist.getItem(position);
                        if (aItem != null && aItem.isCacheable() && !aItem.getUrlType().isStream()) {
                            if (cacheService != null) {
                                cacheService.download(aItem.getUrl(), false, false);
                            } else {
                                Intent intent = new Intent("com.mivoro.soundeffect.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", aItem.getUrl());
                                intent.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; there is no intent fallback, unlike
                    // download and delete.
                    if (playlist != null && cacheService != null) {
                        AudioItem aItem = playlist.getItem(position);
                        if (aItem != null) {
                            cacheService.cancelDownload(aItem.getUrl());
                        }
                    }
                    break;
                // Groups 14 and 15 both simply start the track at this position.
                case 14:
                    this.playTrackAt(position);
                    break;
                case 15:
                    this.playTrackAt(position);
                    break;
                case 16:
                    boolean playlistPlaying = false;
                    if (audioService != null && playlist != null) {
                        playlistPlaying = playlist.containsItemsOf(audioService.getPlaylist())
                                && playlist.isSelectable(position);
                    }
                    // Acts only when the service holds this playlist and isSelectable(position) is true, and
                    // sends the same pause action as the pause button.
                    if (playlistPlaying) {
                        audioService.applyPlaylist();
                        audioService.setChangingPlayer(false);
                        Intent startIntent = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                    break;
                case 17:
                    playlistPlaying = false;
                    if (audioService != null && playlist != null) {
                        playlistPlaying = playlist.containsItemsOf(audioService.getPlaylist())
                                && playlist.isSelectable(position);
                    }
                    // Sends the same stop action as the stop button, under the same condition.
                    if (playlistPlaying) {
                        audioService.applyPlaylist();
                        audioService.setChangingPlayer(false);
                        Intent startIntent = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                    break;
                // Passes 0 to the service's seekTo() when the item is the one playing, and passes the
                // item's uri with 0 to the cache service in either case. The list redraws only if
                // something was called.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        playlistPlaying = playlist.containsItemsOf(audioService.getPlaylist())
                                && playlist.isSelectable(position);
                        if (playlistPlaying) {
                            audioService.applyPlaylist();
                            audioService.setChangingPlayer(false);
                            audioService.seekTo(0);
                            updated = true;
                            if (this.cacheService != null) {
                                cacheService.setProgress(playlist.getItemName(position), 0);
                            }
                        } else if (this.cacheService != null) {
                            cacheService.setProgress(playlist.getItemName(position), 0);
                            updated = true;
                        }
                        if (updated) {
                            BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Removes the cached copy directly when the cache service is bound, or else
                // through a DELETE intent to AudioCacheService.
                case 19:
                    if (playlist != null) {
                        AudioItem aItem = playlist.getItem(position);
                        if (aItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(aItem.getUrl());
                            } else {
                                Intent intent = new Intent("com.mivoro.soundeffect.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", aItem.getUrl());
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Unknown groups return the superclass result directly and skip result = true.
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
        // The transport controls come from a ViewStub. An inflatedId of NO_ID keeps the ids
        // declared in music_controls, which the lookups below rely on.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View musicControls = viewStub.inflate();
            if (musicControls == null) {
                viewStub.setVisibility(View.GONE);
            } else {
                TextView trackNameView = (TextView) musicControls.findViewById(R.id.track_title);
                if (trackNameView != null) {
                    // If Color.parseColor rejects the color, the default text color stays.
                    try {
                        trackNameView.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        }
        // Each control is wired to onClick, which dispatches on the view id.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        View repeatIndicator = findViewById(R.id.indicator_repeat_box);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // Resolved only once per instance.
        if (this.themeId == -1) {
            this.themeId = ActionBarHelper.getThemeStyle(this);
        }
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ActionBarHelper.setHomeUpEnabled(ab, false, homeUpHelper.shouldUseHomeAsUp(this, "list"));
            ActionBarHelper.applyActivityTheme(this, ab, themeId);
        }
        boolean restoringTrackInfo = false;
        ListView listView = getListView();
        // Long presses on list rows now reach onCreateContextMenu and onContextItemSelected.
        this.registerForContextMenu(listView);
        this.backgroundImage = (ImageView) this.findViewById(R.id.background_image);
        if (this.backgroundImage != null) {
            ImageLoader.load(this.backgroundImage, this.getResources(),
                    R.drawable.audio103513_background_image);
        }
        final View bgFrosting = this.findViewById(R.id.background_frosting);
        if (bgFrosting != null) {
            bgFrosting.setBackgroundColor(0x7f333333);
        }
        // Restores the track-info and status state saved by onSaveInstanceState under the same
        // keys.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            String logMsg = "got mLastBad7Html: " + this.lastErrorHtml;
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch or an open dialog counts as restoring track info, which changes the
            // maxAge passed to loadPlaylist below.
            restoringTrackInfo = this.pendingItem != null || this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The saved flags matter mainly while the manager is still loading: that branch below
            // keeps them without recomputing, while the other branch recomputes
            // playlistExpandable.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Starts false on each creation; updateListAdapter acts on it only when it is true.
        autoPlayPending = false;
        // When Audio103513_PlaylistManager.isLoading(this) is false, the playlist is set up here.
        // Expandable playlists load from the JSON file in the background; the rest are built at
        // once from the four resource arrays.
        if (!Audio103513_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio103513_track_types, R.array.Audio103513_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a normal start passes DateUtils.DAY_IN_MILLIS, while an open or
                // restored info dialog makes it 0.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0;
                this.loadPlaylist(maxAge);
            } else {
                // For a non-expandable playlist, it is complete at once and shown immediately,
                // with modes taken from the preferences.
                playlist = new PlaylistBuilder(this)
                        .setFolder("Audio103513/playlist_551595_495624_103513")
                        .setTracks(this, R.array.Audio103513_track_files, R.array.Audio103513_track_titles,
                                R.array.Audio103513_track_descriptions, R.array.Audio103513_track_types)
                        .setFetchMode(PlaylistType.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
                        .setClassName(getClass().getName()).build();
                this.updateListAdapter(listView);
            }
        } else {
            // The manager is already working for this screen, so no new request is sent. The
            // outcome is left to the playlist manager receiver registered in onStart.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio103513_track_types, R.array.Audio103513_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner when the manager's isExpanding(this) is true.
            if (Audio103513_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleTracker.attachContent(this, (LinearLayout) findViewById(R.id.contentLayout));
        ScreenHelper.apply(this);
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            ringtoneTypeRotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast assumes the menu was opened on the list view registered in onCreate.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Only a valid playlist index gets entries; otherwise the menu stays empty.
        int position = info.position + this.listOffset;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem mi = this.playlist.getItem(position);
            if (mi != null) {
                menu.setHeaderTitle(mi.getTitle());
                // Each entry's item id is the adapter position, not the playlist index.
                // onContextItemSelected adds listOffset back.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtones are only offered on phone devices.
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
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

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Ids are 0 for the about dialog, 2 for track info and 3 for fetch progress.
        // onPrepareDialog fills dialog 2 and starts the fetch for dialog 3.
        switch (id) {
            case 0:
                dialog = AboutDialogBuilder.createAboutDialog(this);
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so that later preparation and state saving can find its
                // fields.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogDismissListenerB(this))
                        .setOnCancelListener(new DialogCancelListenerB(this)).create();
                break;
            case 3:
                ProgressDialog loadDialog = new ProgressDialog(this);
                dialog = loadDialog;
                loadDialog.setMessage(getString(R.string.getting_track_info));
                loadDialog.setIndeterminate(true);
                loadDialog.setOnCancelListener(new LoadCancelDialogListenerB(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share provider gets an intent built from the current state at the time the menu is
        // created.
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The default items are inflated into the same menu after the audio items.
        inflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item is kept only with needRefreshAction, and a spinner requested earlier is
        // shown now that the item exists.
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showProgressIndicator();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        AudioService service = this.audioService;
        // Cancels a running info task, then drops pendingItem and the service reference.
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        // Drops both drawables so the view no longer holds the background image.
        if (this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position2, long id) {
        int position = this.listOffset + position2;
        // Negative positions are ignored; with listOffset at 0, none occur.
        if (position >= 0) {
            this.playTrackAt(position);
        }
        super.onListItemClick(l, v, position2, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(
                            this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.refresh:
                // Save current position in list
                this.saveListPosition();
                // The list position is saved first, so updateListAdapter can restore it when the
                // expanded playlist arrives.
                this.expandPlaylist();
                result = true;
                break;
            case R.id.share:
                Intent sharingIntent = createShareIntent();
                if (sharingIntent != null) {
                    startActivity(sharingIntent);
                }
                result = true;
                break;
            // The shuffle items leave result false, so ActionBarHelper.handleMenuItem and the
            // superclass still see them.
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            // The repeat items act only when a playlist exists; otherwise they fall through to the
            // generic handling.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                if (this.playlist != null) {
                    AudioService service = this.audioService;
                }
                // Shown in every case, whether or not a playlist exists.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }
        if (!result) {
            if (!ActionBarHelper.handleMenuItem(this, item)) {
                result = super.onOptionsItemSelected(item);
            } else {
                result = true;
            }
        }
        return result;
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        // Saved on every pause, so the scroll position survives leaving the screen.
        this.saveListPosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set and the view exists.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        // A null or empty title is replaced by track_has_no_title rather than
                        // hidden.
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section, made of heading, separator line and text, shows only for non-empty
                // text. Album, year, shoutcast and description below follow the same pattern.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View scHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Only a visible description posts a ScrollToPositionTaskB; without a
                        // description, no scroll is posted.
                        ScrollView sv = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new ScrollToPositionTaskB(this, sv));
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // There are three sources. Items where getUrlType().isStream() is true query stream info for getUrl(),
            // unless that path is null or equals lastErrorHtml. Items with isAsset() true read an asset
            // file. All others go to RemoteInfoTask with getUrl(). Every path ends in postTrackInfo or
            // a posted fallback.
            if (pendingItem != null) {
                final AudioItem num = pendingItem;
                if (num.getUrlType().isStream()) {
                    String dataSourcePath = num.getUrl();
                    // Example: a stream whose url equals lastErrorHtml posts
                    // StreamMetadata.empty(), so the dialog gets a title but no stream details. A
                    // null url takes the same path.
                    if (isDifferentFromLast(dataSourcePath)) {
                        this.pendingItem = num;
                        TrackErrorListenerB callback = new TrackErrorListenerB(this, num);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        loadTask = task;
                        task.execute(dataSourcePath);
                    } else {
                        this.postTrackInfo(num, StreamMetadata.empty());
                    }
                } else {
                    this.pendingItem = num;
                    TrackInfoCallbackB callback = new TrackInfoCallbackB(this, num);
                    if (num.isAsset()) {
                        MetadataLoadTask task = new MetadataLoadTask(callback);
                        loadTask = task;
                        try {
                            String filename = num.getUrl();
                            // Thrown here so that a missing playlist ends in the same fallback as
                            // a failed asset open.
                            if (playlist == null) {
                                throw new IOException("Playlist not loaded");
                            }
                            String folder = playlist.getFolder();
                            // Example: folder "f" and file "a.mp3" give "f/a.mp3". A null or empty
                            // folder leaves just "a.mp3".
                            String filepath = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            // AssetManager.openFd throws FileNotFoundException, an IOException,
                            // for a missing or compressed asset, which lands in the catch below.
                            task.execute(getAssets().openFd(filepath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Clears the task and the item before posting the fallback, as
                            // postTrackInfo does.
                            loadTask = null;
                            pendingItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new TrackInfoFallbackB(this, num));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        loadTask = task;
                        task.execute(num.getUrl());
                    }
                }
            } else {
                // Dialog 3 without a pending item posts TrackInfoErrorToastB instead of starting a
                // task.
                if (this.mainHandler != null) {
                    this.mainHandler.post(new TrackInfoErrorToastB(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu is shown, checks the submenu entries that match the stored shuffle
        // and repeat modes.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                MenuItem item = submenu.findItem(
                        getPlaylistMode() == PlaylistMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                int itemId;
                RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override()
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed here, based on the manager's stored status.
        // EXPANDED expands again, SAVED reloads with a one-day age, and any other status does
        // nothing.
        if (playlistExpandable) {
            LifecycleTracker.onRestart();
            PlaylistStatus status = Audio103513_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept for onResume, which runs after this and applies it to the list.
        this.listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied once, then cleared, so a later resume keeps the user's scroll.
        if (this.listState != null) {
            this.getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }
        LifecycleTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Flag that the activity is being recreated for a configuration change.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Also kept in listState, which onResume applies and clears.
        this.listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", this.listState);
        // GettingTrackInfo is written only while a fetch is pending, so onCreate reads null
        // otherwise.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", this.lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is saved only while the info dialog shows. Otherwise the key is absent
        // and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        ActionBarHelper.applyThemeStyle(this.getSupportActionBar(),
                themeId);
        this.streamType = PodcastPreferences.getPlayerType(this);
        // Binds with BIND_AUTO_CREATE, which creates the service if it is not running. The START
        // action and the PLAYER_TYPE extra go with the intent.
        if (!this.serviceConnected && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivoro.soundeffect.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
            this.bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop clears the fields,
        // so repeated starts do not register twice.
        if (this.audioServiceReceiver == null) {
            // For when the audio service changes state
            IntentFilter filter = new IntentFilter("com.mivoro.soundeffect.broadcast.STATE_CHANGED");
            filter.addAction("com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivoro.soundeffect.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivoro.soundeffect.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivoro.soundeffect.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio103513$AudioServiceReceiver(this);
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            // For when the set ringtone task finishes
            IntentFilter filter = new IntentFilter("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivoro.soundeffect.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio103513$SetRingtoneReceiver(this);
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            // For when the playlist manager reports its progress
            IntentFilter filter = new IntentFilter("com.mivoro.soundeffect.Audio103513.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivoro.soundeffect.Audio103513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivoro.soundeffect.Audio103513.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivoro.soundeffect.Audio103513.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivoro.soundeffect.Audio103513.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio103513$PlaylistManagerReceiver(this);
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, filter);
            }
        }
        // if the audio service is already running, update the UI
        updateSeekBar();
    }

    /**
     * Undoes onStart: unbinds, unregisters the receivers, and saves an expandable playlist unless
     * the manager's isSaving(this) is true.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The save request is sent before the service is unbound. While the manager is already
        // saving, no second request is sent.
        if (this.playlistExpandable && !Audio103513_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        // Cancels a running trackInfoTask and forgets it.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Unbinds only an established connection.
        if (this.serviceConnected) {
            unbindService(audioConnection);
            this.serviceConnected = false;
            this.bindRequested = false;
        }
        // Unregistering here mirrors the registration in onStart, so these receivers get no
        // broadcasts while the activity is stopped.
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached views are dropped, so the next setTrackTitle and updateSeekBar look them up
        // again.
        this.trackTitleView = null;
        this.seekBar = null;
        // Removes any spinner and also clears the deferred request.
        this.hideProgressIndicator();
        LifecycleTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = this.audioService;
    }
}
