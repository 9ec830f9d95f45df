/*
 * Shows one bundled audio playlist as a list with play, pause, skip, shuffle and repeat controls,
 * driving a separately running audio service through start intents while reading its state through
 * a binding. onStart binds the service and registers three broadcast receivers that push state,
 * position and playlist changes back into the views; onStop unbinds, unregisters them and saves
 * the playlist. The playlist is either built straight from resource arrays or, when expandable,
 * loaded or expanded by a playlist manager service that hands the result back through its static
 * current-playlist slot. Shuffle and repeat modes persist in shared preferences and are re-applied
 * to each new playlist.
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
import android.graphics.drawable.Drawable;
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

public class Audio103507 extends SherlockListActivity implements View.OnClickListener
{
    static boolean changingPlayer = true;

    /**
     * Shared by all instances; its shouldUseHomeAsUp answer for "list" sets the action bar's
     * home-up state in onCreate.
     */
    static private HomeUpHelper homeUpHelper = new HomeUpHelper();
    /**
     * -1 means not yet resolved; onCreate fills it from ActionBarHelper, and it then feeds the
     * action bar theming and the share text fallback.
     */
    int themeId = -1;

    /**
     * When false, onCreateOptionsMenu removes the share action from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound and serviceBindRequested keep binds from stacking: onStart binds only when
     * neither is set, playTrack only when not bound, and onStop clears both after unbinding.
     */
    boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Null until the service connection supplies it and again after onDestroy; nearly every method
     * checks it before use.
     */
    AudioService audioService;
    /**
     * Each connection gets a back-reference to this activity; unbindService must receive the same
     * instance that bindService got.
     */
    private ServiceConnection audioConnection = new PlayerServiceConnection(this);
    AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new CacheServiceConnection2(this);
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheStateTask backgroundTask;
    private Audio103507$AudioServiceReceiver audioServiceReceiver;
    private Audio103507$SetRingtoneReceiver setRingtoneReceiver;
    private Audio103507$PlaylistManagerReceiver playlistManagerReceiver;
    boolean cacheBound;

    /**
     * Feature switches: each gates one context-menu entry both when the menu is built and when its
     * choice is handled; the ringtone entry also needs a phone radio when the menu is built.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;

    private ImageView backgroundImage;
    SeekBar seekBar;
    private TextView trackTitleView;
    TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created lazily by showToast and reused, so successive messages go through a single Toast.
     */
    private Toast toast = null;
    /**
     * The playlist shown in the list; replaced wholesale by the playlist manager receiver, and
     * compared with the service's playlist through containsItemsOf to decide whether the service
     * is playing this screen's tracks.
     */
    Playlist playlist;
    /**
     * Carries track-info results and errors back to the main thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * needRefreshAction keeps the refresh item in the menu; progressPending remembers a spinner
     * request made before the menu existed, replayed when onCreateOptionsMenu finds the item.
     */
    private boolean needRefreshAction;
    /**
     * Non-null only while the refresh item is in the menu.
     */
    private MenuItem refreshItem;
    private boolean progressPending;

    boolean blinkVisible = false;

    /**
     * Asks refreshList to start track 0 once both the list and the service are ready; refreshList
     * clears it after checking.
     */
    boolean needsSelectionRestore;

    /**
     * The last text passed to setTrackTitle; saved across recreation and compared with the
     * no-track string by the receivers.
     */
    String statusText;

    TrackInfoLoader pendingRequest;

    /**
     * Started when the service pauses and stopped on other states; stopIndicatorBlink also makes
     * the elapsed-time view visible again.
     */
    ProgressIndicator progressIndicator = new ProgressIndicator(new BlinkRunnable2(this));

    /**
     * Builds share text from an item: its title, then in parentheses a comma-separated list of
     * whichever of year, album and artist are non-empty, then its URL when public. For example
     * title "Rain", no year, album "Storms" and artist "Nature" give "Rain (Storms, Nature)". An
     * item without a title shares only its URL; a null item, or one with neither title nor URL,
     * gives an empty string. The result is always wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item)
    {
        String listeningText = null;
        String trackText;
        if (item != null)
        {
            trackText = item.getTitle();
            if (trackText != null && trackText.length() > 0)
            {
                // trackTitle holds the item's year here, and trackTitleSpecified tests that year.
                String trackTitle = item.getYear();
                String albumTitle = item.getAlbum();
                String trackArtist = item.getArtist();
                boolean trackTitleSpecified = (trackTitle != null && trackTitle.length() > 0);
                boolean albumTitleSpecified = (albumTitle != null && albumTitle.length() > 0);
                boolean trackArtistSpecified = (trackArtist != null && trackArtist.length() > 0);

                // Without any of the three extras the title stands alone, with no empty
                // parentheses.
                if (trackTitleSpecified || albumTitleSpecified || trackArtistSpecified)
                {
                    listeningText = trackText + " (";
                    if (trackTitleSpecified)
                    {
                        listeningText += trackTitle;
                        if (albumTitleSpecified)
                        {
                            listeningText += ", " + albumTitle;
                        }
                        if (trackArtistSpecified)
                        {
                            listeningText += ", " + trackArtist;
                        }
                    }
                    else if (albumTitleSpecified)
                    {
                        listeningText += albumTitle;
                        if (trackArtistSpecified)
                        {
                            listeningText += ", " + trackArtist;
                        }
                    }
                    else if (trackArtistSpecified)
                    {
                        listeningText += trackArtist;
                    }
                    listeningText += ")";
                }
                else
                {
                    listeningText = trackText;
                }

                // The URL follows after a space; listeningText is non-empty at this point because
                // the title is.
                if (item.hasPublicUrl())
                {
                    if (listeningText.length() > 0)
                    {
                        listeningText += " ";
                    }
                    listeningText += item.getUrl();
                }
            }
            else
            {
                trackText = item.getUrl();
                if (trackText != null && trackText.length() > 0)
                {
                    listeningText = item.getUrl();
                }
                else
                {
                    listeningText = "";
                }
            }
        }
        else
        {
            listeningText = "";
        }
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Checks a ringtone request and passes it to SetRingtoneService, which reports back by
     * broadcast. The checks run in order: external storage mounted, a playlist present, a valid
     * index, the item not a live stream, and a phone radio when the type is TYPE_RINGTONE. Each
     * failure shows a long toast instead of starting the service.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType)
    {
        // ringtoneType must be one of the three RingtoneManager types; getRingtoneTypeName throws
        // for anything else while building the error toasts.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex))
                {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null)
                {
                    // Live streams are refused for every sound type.
                    if (item.getUrlType().isStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service receives the item, the folder of the playlist it belongs to,
                        // and the requested type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMilliseconds as
     * MAX_AGE_MILLISECS; callers pass 86400000 (one day in milliseconds) or 0. The outcome arrives
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistIfStale(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.mivoro.soundeffect.Audio103507.PlaylistManager.action.LOAD", null, this, Audio103507_PlaylistManager.class);
        intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103507_playlist.json");
        intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Puts the current playlist into the list adapter, creating a PlaylistAdapter on first use,
     * then restores the scroll position that saveListPosition stored. A null listView makes it do
     * nothing.
     */
    void refreshList(ListView listView)
    {
        if (listView != null)
        {
            if (getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio103507));
            }
            else
            {
                // The cast relies on the adapter having been set by this method.
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                // Defaults of 0 leave the list at the top when nothing was saved.
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            if (needsSelectionRestore && playlist != null && audioService != null)
            {
                boolean playlistIsAudioPlaylist = playlist.containsItemsOf(audioService.getPlaylist());
                // Track 0 starts only when the service is idle, or when it is paused on a
                // different playlist. The flag is cleared either way, so this runs at most once
                // per request.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsAudioPlaylist))
                {
                    playTrack(0);
                }
                needsSelectionRestore = false;
            }
        }
    }

    /**
     * The item whose info was requested; survives recreation under the GettingTrackInfo key and is
     * cleared when a fetch finishes or fails.
     */
    AudioItem pendingItem;
    /**
     * True while the info dialog is on screen; saved and restored so onPrepareDialog refills it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The running info fetch, cancelled in onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * isDifferentFromLast compares a stream URL with it, and a match skips the network fetch in
     * favour of empty metadata. Volatile, so a write from another thread is seen here.
     */
    volatile String lastBadHtml;

    // The remaining variables are used to restore info to the track info
    // dialog after an orientation change.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog text: saved in onSaveInstanceState, reset to 0 by
     * prepareTrackInfoDialog and applied by a runnable posted in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Completion path of a stream metadata fetch: clears the task and pending item first, so a
     * later save no longer records a fetch to resume, then shows the result on the main thread.
     */
    void postMetadata(final AudioItem item, final StreamMetadata metadata) {
        currentTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new ShowTrackRunnable(this, item, metadata));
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
        currentTask = null;
    }

    /**
     * Freshly filled info opens at the top, not at the scroll position saved for an earlier one.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Returns false for null, so a null URL counts as already seen and skips the fetch; with
     * lastBadHtml null, any non-null URL returns true.
     */
    boolean isDifferentFromLast(String newText) {
        boolean different = false;
        if (newText != null) {
            different = !newText.equals(lastBadHtml);
        }
        return different;
    }

    /**
     * Starts the track at a position: marks it current, pushes the playlist to the service and
     * sends the play action with TRACK_INDEX. Without a service nothing is sent; when not yet
     * bound it also binds with the same intent, otherwise it refreshes the controls at once. The
     * position indexes both the playlist and the adapter, so both must hold the same items in the
     * same order.
     */
    void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(position);

        if (item != null)
        {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.applyPlaylist();
                audioService.setChangingPlayer(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivoro.soundeffect.extra.TRACK_INDEX", position);

                startService(intent);

                // Dropping the cached view makes updatePlayerControls reload the now-playing
                // title, which it does only when this field is null.
                trackTitleView = null;

                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlayerControls();
                }
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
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
    }

    /**
     * The view is looked up on first use and kept.
     */
    private void setTimeTotal(String timeText)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null)
        {
            timeTotalView.setText(timeText);
        }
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

    /**
     * Handles taps on the transport buttons and mode indicators. Play, pause and stop go to the
     * service as start intents and are dropped when no service is bound. Previous and next go to
     * the service only when it is playing this playlist; otherwise they only move the playlist's
     * current index and redraw the list, with no intent sent.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.applyPlaylist();

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at the playlist's current index, or 0 without a playlist.
                    intent.putExtra("com.mivoro.soundeffect.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(AdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle_box)
            {
                // The shuffle indicator flips between SEQUENTIAL and SHUFFLE.
                if (getShuffleMode() == PlaylistMode.SEQUENTIAL)
                {
                    setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat_box)
            {
                // Each tap cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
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
     * Dispatches a context-menu choice by group id, with the item id holding the tapped list
     * position. Groups 1 to 4 and 6 match the entries onCreateContextMenu adds; groups 11 to 19
     * are handled here as well. Unknown groups go to the superclass, and an item id of -1 skips
     * the switch entirely.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean handled = false;
        int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1)
        {
            // Item ids are list positions, so listOffset converts them to playlist indexes, as
            // onListItemClick does.
            int itemIndex = listOffset + menuItemIndex;
            int groupId = item.getGroupId();
            AudioItem audioItem;
            switch (groupId)
            {
                case 6: // track info
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            audioItem.getUrlType().isStream();
                            pendingItem = audioItem;
                            // Dialog 3 is the wait dialog; onPrepareDialog then starts the fetch
                            // for pendingItem.
                            showDialog(3);
                        }
                    }
                    break;
                case 1: // ringtone
                    if (allowRingtone)
                    {
                        setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2: // notification sound
                    if (allowNotificationSound)
                    {
                        setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3: // alarm sound
                    if (allowAlarmSound)
                    {
                        setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4: // share
                    if (allowShare)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null)
                            {
                                String listeningText = buildListeningText(audioItem);
                                // Falls back to the theme name when there is nothing to describe.
                                if (listeningText.length() == 0)
                                {
                                    listeningText = getString(R.string.listening_to, ActionBarHelper.getThemeName(this, themeId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 11: // download to cache and play
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(itemIndex);
                        // Only cacheable, non-stream items are downloaded. A bound cache service
                        // is called directly; otherwise a DOWNLOAD intent starts it with AUTOPLAY
                        // true.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getUrlType().isStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.getUrl(), false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivoro.soundeffect.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", audioItem.getUrl());
                                intent.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Same as group 11, but the download does not start playback.
                case 12: // download to cache
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getUrlType().isStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.getUrl(), false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivoro.soundeffect.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", audioItem.getUrl());
                                intent.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // remove from cache
                    // Acts only when the cache service is bound; cancelDownload receives the
                    // item's URL.
                    if (playlist != null && audioCacheService != null)
                    {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.getUrl());
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                    playTrack(itemIndex);
                    break;
                case 15:
                    playTrack(itemIndex);
                    break;
                case 16: // pause
                {
                    // Pause and stop act only when the service is on this playlist and the index
                    // is selectable.
                    boolean isAudioPlaylist = false;
                    if (audioService != null && playlist != null)
                    {
                        isAudioPlaylist = playlist.containsItemsOf(audioService.getPlaylist());
                        if (isAudioPlaylist && playlist.isSelectable(itemIndex))
                        {
                            audioService.applyPlaylist();
                            audioService.setChangingPlayer(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: // stop
                {
                    boolean isAudioPlaylist = false;
                    if (audioService != null && playlist != null)
                    {
                        isAudioPlaylist = playlist.containsItemsOf(audioService.getPlaylist());
                        if (isAudioPlaylist && playlist.isSelectable(itemIndex))
                        {
                            audioService.applyPlaylist();
                            audioService.setChangingPlayer(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 18: // reset position
                {
                    // The service seeks to 0 when it is on this playlist and the index is
                    // selectable; in that case or otherwise, a bound cache service has the
                    // progress stored under the item's name zeroed. The list is redrawn only when
                    // something changed.
                    boolean needsUpdate = false;
                    if (audioService != null && playlist != null)
                    {
                        boolean isAudioPlaylist = playlist.containsItemsOf(audioService.getPlaylist());
                        if (isAudioPlaylist && playlist.isSelectable(itemIndex))
                        {
                            audioService.applyPlaylist();
                            audioService.setChangingPlayer(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getItemName(itemIndex), 0);
                            }
                            needsUpdate = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItemName(itemIndex), 0);
                            needsUpdate = true;
                        }

                        if (needsUpdate)
                        {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: // delete downloaded file
                    if (playlist != null)
                    {
                        AudioItem itemToDelete = playlist.getItem(itemIndex);
                        if (itemToDelete != null)
                        {
                            // Deletes directly through a bound cache service, otherwise through a
                            // DELETE intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(itemToDelete.getUrl());
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivoro.soundeffect.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", itemToDelete.getUrl());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Any matched group counts as handled, even when its checks stopped it from doing
            // anything.
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the screen: inflates the controls, wires click listeners, applies the theme and
     * obtains the playlist. Saved state is read first because the dialog flags decide the load
     * age. If the playlist manager is idle, an expandable playlist is requested from it, while a
     * fixed one is built from resource arrays and shown at once; if the manager is busy, its
     * broadcast delivers the playlist later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so the controls are found by their own
            // ids.
            stub.setInflatedId(View.NO_ID);
            // Inflate ViewStub before get view
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView tv = (TextView) inflated.findViewById(R.id.track_title);
                if (tv != null) {
                    try {
                        tv.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // if color is bogus,
                        // ignore it
                    }
                }
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        View repeatIndicator = findViewById(R.id.indicator_repeat_box);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        if (themeId == -1)
        {
            themeId = ActionBarHelper.getThemeStyle(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            ActionBarHelper.setHomeUpEnabled(actionBar, false, homeUpHelper.shouldUseHomeAsUp(this, "list"));
            ActionBarHelper.applyActivityTheme(this, actionBar, themeId);
        }
        ListView listView = getListView();
        registerForContextMenu(listView);
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.load(backgroundImage, getResources(), R.drawable.audio103507_background_image);
        }

        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            frostingView.setBackgroundColor(2134061875);
        }

        boolean restoringTrackInfo = false;

        if (savedInstanceState != null) {
            // Handle any required restoration of the track information dialog.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            String badStatus = "got mLastBad7Html: " + lastBadHtml;
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An unfinished fetch or an open dialog both count as restoring, which forces a max
            // age of 0 below.
            restoringTrackInfo = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on each create, so this path never asks refreshList to start track 0.
        needsSelectionRestore = false;

        // While a load or expansion from an earlier instance is still running, no new request is
        // sent; the receivers registered in onStart pick up its broadcast.
        if (!Audio103507_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio103507_track_types, R.array.Audio103507_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day; the age drops to 0 when the info dialog is being
                // restored.
                loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // Non-expandable: the playlist is assembled synchronously from the four resource
                // arrays, with the saved modes and this class's name.
                playlist = new PlaylistBuilder(this).setFolder("Audio103507/playlist_551595_495624_103507").setTracks(this, R.array.Audio103507_track_files, R.array.Audio103507_track_titles, R.array.Audio103507_track_descriptions, R.array.Audio103507_track_types).setFetchMode(PlaylistType.AUTOMATIC).setPlaylistMode(getShuffleMode()).setRepeatMode(getRepeatMode()).setClassName(getClass().getName()).build();

                refreshList(listView);
            }
        }
        else {
            // While the manager is busy, only a fresh start recomputes expandability; recreation
            // keeps the restored flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio103507_track_types, R.array.Audio103507_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio103507_PlaylistManager.isExpanding(this)) {
                // Before the menu exists, this only records the request in progressPending.
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleTracker.attachContent(this, (LinearLayout) findViewById(R.id.contentLayout));
        ScreenHelper.apply(this);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Builds the long-press menu for a row. Each entry's item id is the row position and its group
     * id picks the action in onContextItemSelected; track info needs a non-null item and the
     * ringtone entry needs a phone radio. Rows outside the playlist get no entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // List views supply AdapterContextMenuInfo for their context menus, which this cast relies
        // on.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int adjustedPosition = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(adjustedPosition))
        {

            AudioItem item = playlist.getItem(adjustedPosition);
            if (item != null)
            {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (allowRingtone && hasTelephony())
            {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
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
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates dialog 0 (about), dialog 2 (track info, whose view is kept in trackInfoView for
     * onPrepareDialog) and dialog 3 (an indeterminate wait dialog whose cancel goes to
     * CancelTaskListener22); other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 0: // about
                dialog = AboutDialogBuilder.createAboutDialog(this);
                break;
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new ClickCancelListener2(this)).setOnCancelListener(new DismissFlagCancelListener2(this)).create();
                break;
            case 3: // waiting for track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelTaskListener22(this));
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the list menu and then the default menu. The share provider gets an intent built
     * from the state at this moment. The refresh item is kept only when needRefreshAction is set,
     * and a spinner request recorded before the menu existed is replayed once the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem shareItem = null;

        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (shareActionProvider != null)
                {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels an unfinished info fetch and drops the pending item, the service reference and the
     * background image's drawables.
     */
    @Override
    protected void onDestroy()
    {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();

        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;

        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    // Implemented to play the item selected by the user.
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        int adjustedPosition = listOffset + position;
        if (adjustedPosition >= 0)
        {
            playTrack(adjustedPosition);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Handles this screen's menu items, then offers unhandled ones to ActionBarHelper and finally
     * to the superclass. Refresh saves the scroll position before re-expanding, so refreshList can
     * restore it afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                handled = true;
                startActivity(createShareIntent());
                break;
            // The shuffle choices leave handled false, so they also pass on to ActionBarHelper and
            // the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices take effect and count as handled only when a playlist exists.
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
                // Always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled)
        {
            if (!ActionBarHelper.handleMenuItem(this, item))
            {
                handled = super.onOptionsItemSelected(item);
            }
            else
            {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Saves the list position on every pause and clears configChanging, which
     * onRetainNonConfigurationInstance sets.
     */
    @Override
    protected void onPause()
    {
        LifecycleTracker.onPause(this);

        super.onPause();
        saveListPosition();

        configChanging = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, and for dialog 3 starts the fetch that will fill
     * them. Each section of dialog 2 (artist, album, year, stream status, description) shows its
     * heading, line and text only when its field is non-empty and hides all three otherwise; an
     * empty title shows the no-title string.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Filled only while showingTrackInfo is set; otherwise the dialog keeps its previous
            // contents.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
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

                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View separatorView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null)
                    {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (separatorView != null)
                    {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                separatorView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null)
                    {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (separatorView != null)
                    {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                separatorView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null)
                    {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (separatorView != null)
                    {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null)
                    {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (separatorView != null)
                    {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                separatorView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null)
                    {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Scrolling is posted to the view so it runs after the text is set;
                            // prepareTrackInfoDialog resets the offset to 0 for newly fetched
                            // info.
                            scrollView.post(new ScrollToRunnable22(this, scrollView));
                        }
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (separatorView != null)
                    {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Streams fetch stream metadata unless the URL matches lastBadHtml, which shows empty
            // metadata at once; assets are read through a file descriptor from the app's assets;
            // other items are fetched remotely. Each path stores its task in currentTask so
            // onDestroy can cancel it.
            AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.getUrlType().isStream())
                {
                    if (isDifferentFromLast(item.getUrl()))
                    {
                        pendingItem = item;
                        AudioLoadListener2 listener = new AudioLoadListener2(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        currentTask = streamTask;
                        streamTask.execute(item.getUrl());
                    }
                    else
                    {
                        postMetadata(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    TrackInfoCallback22 trackInfoListener = new TrackInfoCallback22(this, item);
                    if (item.isAsset())
                    {
                        MetadataLoadTask metadataTask = new MetadataLoadTask(trackInfoListener);
                        currentTask = metadataTask;
                        try
                        {
                            String filename = item.getUrl();
                            String playlistFolder = playlist != null ? playlist.getFolder() : "Audio103507/playlist_551595_495624_103507";
                            // Assets live under the playlist folder: folder "a/b" and file "x.mp3"
                            // give "a/b/x.mp3"; a null or empty folder uses the file name alone.
                            String fullPath = (playlistFolder == null || "".equals(playlistFolder)) ? filename : playlistFolder + "/" + filename;
                            metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new ShowTrackInfoRunnable2(this, item));
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoListener);
                        currentTask = remoteTask;
                        remoteTask.execute(item.getUrl());
                    }
                }
            }
            else
            {
                // Without a pending item there is nothing to fetch, so an error runnable is
                // posted.
                if (uiHandler != null)
                {
                    uiHandler.post(new TrackInfoErrorRunnable22(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; both come from
     * preferences, as the indicators' do, so menu and indicators agree.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem modeModeItem = menu.findItem(R.id.shuffle_mode);
        if (modeModeItem != null)
        {
            SubMenu modeSubMenu = modeModeItem.getSubMenu();
            if (modeSubMenu != null)
            {
                PlaylistMode shuffleMode = getShuffleMode();

                MenuItem shuffleItem = modeSubMenu.findItem((shuffleMode == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null)
                {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                RepeatMode repeatMode = getRepeatMode();

                int menuId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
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
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(menuId);
                if (repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For expandable playlists, picks up work the manager finished while this screen was stopped:
     * an EXPANDED status re-runs expansion, and a SAVED one reloads the file with a one-day max
     * age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            LifecycleTracker.onRestart();

            PlaylistStatus status = Audio103507_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    /**
     * Held until onResume, which applies it to the list and clears it.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleTracker.onResume(this);
    }

    /**
     * configChanging is set here and cleared by the next onPause.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        configChanging = true;

        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        // Squirrel away any required info to restore the dialog for this activity after an
        // orientation change.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // These keys are the ones onCreate reads back; renaming one on only one side loses that
        // value.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // The offset is refreshed only while the dialog is showing; otherwise this key is
                // not written and onCreate falls back to 0.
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

    /**
     * Binds the audio service, registers the three receivers and refreshes the controls. Each
     * registration is skipped while its receiver still exists, and onStop nulls them, so every
     * start and stop pair registers and unregisters each receiver once.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        LifecycleTracker.onStart(this);

        ActionBar actionBar = getSupportActionBar();
        ActionBarHelper.applyThemeStyle(actionBar, themeId);

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // PLAYER_TYPE 0 travel in the bind intent.
            Intent intent = new Intent("com.mivoro.soundeffect.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivoro.soundeffect.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivoro.soundeffect.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivoro.soundeffect.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivoro.soundeffect.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio103507$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivoro.soundeffect.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio103507$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivoro.soundeffect.Audio103507.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivoro.soundeffect.Audio103507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivoro.soundeffect.Audio103507.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivoro.soundeffect.Audio103507.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivoro.soundeffect.Audio103507.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio103507$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // Runs even before the binding completes; with no service the seek bar is simply disabled.
        updatePlayerControls();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the background task, unbinds, unregisters the receivers, drops cached
     * views and stops the refresh spinner. Clearing serviceBindRequested after unbinding lets the
     * next onStart bind again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio103507_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();

        LifecycleTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. A playlist with only folder, fetch mode, modes and class name set goes into the
     * manager's static slot before the service starts, and the result returns as
     * PLAYLIST_EXPANDED. The spinner shows while waiting; when no playlist could be built, a toast
     * shows and the existing list is refreshed.
     */
    final void expandPlaylist()
    {
        boolean expansionRequested = false;

        Intent intent = new Intent("com.mivoro.soundeffect.Audio103507.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio103507_PlaylistManager.class);
        Playlist expandablePlaylist = new PlaylistBuilder(this)
                .setFolder("Audio103507/playlist_551595_495624_103507").setFetchMode(PlaylistType.AUTOMATIC)
                .setPlaylistMode(getShuffleMode()).setRepeatMode(getRepeatMode()).setClassName(getClass().getName()).build();
        if (expandablePlaylist != null)
        {

            Audio103507_PlaylistManager.setCurrentPlaylist(expandablePlaylist);
            intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILES_RES_ID", R.array.Audio103507_track_files);
            intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio103507_track_titles);
            intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio103507_track_descriptions);
            intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio103507_track_types);
            intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103507_playlist.json");
            intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            expansionRequested = true;
        }
        else
        {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
        }

        if (expansionRequested) {
            showRefreshProgress();
        } else {
            refreshList(getListView());
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it survives recreation.
     */
    final void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    final void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private int lastRotation = -1;
    /**
     * List scroll state from onSaveInstanceState, applied once in onResume.
     */
    private Parcelable listState;

    private boolean configChanging;

    /**
     * Added to list positions to get playlist indexes in the click and context-menu handlers.
     */
    private int listOffset;

    /**
     * Reads the mode that setShuffleMode stores in shared preferences, defaulting to SEQUENTIAL.
     * valueOf throws on a stored name that is not a constant and never returns null, so the
     * playlist, service and SEQUENTIAL fallbacks below apply only when no preferences object is
     * returned.
     */
    final PlaylistMode getShuffleMode()
    {
        PlaylistMode playlistMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            String playlistModeName = preferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
            playlistMode = PlaylistMode.valueOf(playlistModeName);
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

    /**
     * Same scheme as getShuffleMode, with the REPEAT_MODE key and OFF as default.
     */
    final RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            String repeatModeName = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeName);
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
     * Applies a shuffle mode to the activity's and the service's playlists, updates the indicator,
     * persists the mode and shows the optional toast. Switching to SHUFFLE always reshuffles the
     * activity's playlist; the service's playlist is reshuffled only when there is no activity
     * playlist or hasSameShuffle reports a different order.
     */
    private void setShuffleMode(PlaylistMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null)
        {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null)
        {
            audioPlaylist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE && ((playlist != null) ? !audioPlaylist.hasSameShuffle(playlist) : true))
            {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences preferences = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the change before returning, so a later getShuffleMode reads the
                // new mode.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's playlist, updates the indicator,
     * then persists it for getRepeatMode.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIndicator(PlaylistMode mode)
    {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null)
        {
            Drawable indicatorDrawable;
            switch (mode)
            {
                // default shares SEQUENTIAL's branch, so any other mode shows shuffle off.
                default:
                case SEQUENTIAL:
                    indicatorDrawable = getResources().getDrawable(R.drawable.ic_indicator_shuffle_off);
                    break;
                case SHUFFLE:
                    indicatorDrawable = getResources().getDrawable(R.drawable.ic_indicator_shuffle_on);
                    break;
            }
            indicatorView.setImageDrawable(indicatorDrawable);
        }
    }

    private void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null)
        {
            Drawable indicatorDrawable = null;
            switch (mode)
            {
                // default shares OFF's branch, so any other mode shows repeat off.
                default:
                case OFF:
                    indicatorDrawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_off);
                    break;
                case ONE_TRACK:
                    indicatorDrawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_one);
                    break;
                case ALL_TRACKS:
                    indicatorDrawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_all);
                    break;
            }
            indicatorView.setImageDrawable(indicatorDrawable);
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than the three handled.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String ringtoneTypeName = null;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Set when the resource arrays describe a playlist the manager must expand; chooses between
     * manager loading and building from resources, and whether onStop and onRestart involve the
     * manager.
     */
    private boolean playlistExpandable;

    /**
     * Without the refresh item, only progressPending is set; onCreateOptionsMenu calls back here
     * once the item exists.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Also clears the pending flag, so an earlier request is not replayed when the menu is built.
     */
    final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Reports a phone when the telephony service is unavailable; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasTelephony() {
        boolean telephonyPresent = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            telephonyPresent = false;
        }
        return telephonyPresent;
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service. The bar is enabled
     * only when the service is playing this playlist. For a prepared track the bar's maximum and
     * progress come from getDuration and getCurrentPosition, where -1 shows as 0:00, and while
     * playing progressUpdater is posted once with a 1000 ms delay.
     */
    final void updatePlayerControls() {
        // Looked up on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            AudioService service = audioService;
            boolean enable = false;

            if (service != null) {
                enable = isPlayingPlaylist();
            }

            if (enable) {
                seekBar.setEnabled(true);
                if (service.isPrepared()) {
                    seekBar.setMax(service.getDuration());

                    if (trackTitleView == null) {
                        // The title is reloaded only after playTrack or onStop has cleared the
                        // cached view.
                        setTrackTitle(service.getNowPlayingText());
                    }

                    int seekPosition = service.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    int trackDuration = service.getDuration();
                    if (trackDuration != -1) {
                        setTimeTotal(TimeFormatter.format(trackDuration));
                    } else {
                        setTimeTotal("0:00");
                    }

                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is attached on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener2(this));

                updatePlayPauseButtons(service.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True when both exist and this activity's playlist holds the items of the service's playlist;
     * the receivers and handlers use it to decide whether service events belong to this screen.
     */
    final boolean isPlayingPlaylist() {
        boolean isPlaylist = (audioService != null && playlist != null);
        if (isPlaylist) {
            isPlaylist = playlist.containsItemsOf(audioService.getPlaylist());
        }
        return isPlaylist;
    }

    /**
     * Posted from updatePlayerControls while a prepared track is playing.
     */
    Runnable progressUpdater = new ProgressTicker(this);

    // Updates the play/pause buttons to indicate the state of the service.
    void updatePlayPauseButtons(boolean audioPlaying) {
        // A service playing another playlist still shows the play button here, so tapping play
        // hands it this playlist.
        if (audioPlaying && isPlayingPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Share text comes from the service's now-playing text and public URL when a track is
     * prepared, otherwise from the playlist's current item through buildListeningText, and finally
     * from the theme name when both give nothing.
     */
    private Intent createShareIntent() {

        String listeningText = "";

        if (audioService != null && audioService.isPrepared()) {
            String trackTitle = audioService.getNowPlayingText();
            // The no-track placeholder is never shared as a title.
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                listeningText = getString(R.string.listening_to, trackTitle);
            }

            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.hasPublicUrl()) {
                if (listeningText.length() > 0) {
                    listeningText += " ";
                }
                listeningText += currentItem.getUrl();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            listeningText = buildListeningText(playlist.getCurrentItem());
        }

        if (listeningText.length() == 0) {
            listeningText = getString(R.string.listening_to, ActionBarHelper.getThemeName(this, themeId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
        return shareIntent;
    }

    /**
     * The playlist travels through the manager's static slot, set before the service starts,
     * rather than in the intent.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.mivoro.soundeffect.Audio103507.PlaylistManager.action.SAVE", null, this, Audio103507_PlaylistManager.class);
        intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103507_playlist.json");
        Audio103507_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Remembers the list scroll position and the playlist's state.
    private void saveListPosition()
    {
        int firstVisiblePosition = getListView().getFirstVisiblePosition();
        View firstChild = getListView().getChildAt(0);
        // top is the first row's pixel offset, negative when the row is partly scrolled off, and 0
        // for an empty list.
        int top = (firstChild == null) ? 0 : firstChild.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", firstVisiblePosition);
                editor.putInt("listTop", top);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Fills the info-dialog fields for a stream; item must be non-null. Real metadata appends the
     * current song to the item title after a blank line and builds a five-line status block:
     * online or offline, current and unique listeners, peak, maximum and bitrate, where a non-zero
     * stream status counts as online. Empty metadata keeps only the title and a blank status;
     * artist, album and year are always blanked and the description comes from the item.
     */
    void setTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.getTitle();
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.getMaxListeners())).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.getBitrate()))
                    .toString();
        }
        else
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
     * True only when the cache service is bound, the URI is non-empty and a file exists at its
     * cache path.
     */
    boolean isCached(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track.
    void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.verifyState();
                // When the service's playlist differs from the activity's, the new playlist
                // replaces it only if the service's playlist holds its items. The new playlist
                // then takes the service's current index, unless that index is -1 or points at a
                // different item than the one playing, in which case the playing item is looked up
                // by identity and then by URL. Example: index 3 holds another item and the playing
                // item sits at 5 in the new playlist, so the current index becomes 5.
                if (!currentPlaylist.isEqualTo(playlist))
                {
                    if (!currentPlaylist.containsItemsOf(newPlaylist))
                    {
                        // Returns before touching the service, so a service on unrelated tracks
                        // keeps its playlist.
                        return;
                    }
                    int nextIndex = currentPlaylist.getCurrentIndex();
                    if (nextIndex == -1 || !AudioItem.isSame(currentPlaylist.getItem(nextIndex), audioService.getCurrentItem()))
                    {
                        AudioItem itemFromPlayer = audioService.getCurrentItem();
                        if (itemFromPlayer != null)
                        {
                            nextIndex = newPlaylist.indexOf(itemFromPlayer);
                            if (nextIndex == -1)
                            {
                                nextIndex = newPlaylist.indexOfUrl(itemFromPlayer.getUrl());
                            }
                        }
                        else
                        {
                            nextIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(nextIndex))
                    {
                        newPlaylist.setCurrentIndex(nextIndex);
                    }
                }
                // The player state is copied whenever the service had a playlist, equal to the
                // activity's or not.
                newPlaylist.setPlayerState(audioService.getPlayerState());
            }
            // Also reached when the service had no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.applyPlaylist();
        }
    }

    /**
     * Does nothing until timeCurrentView has been looked up; ends with the time visible so a
     * stopped blink never leaves it hidden.
     */
    void stopIndicatorBlink()
    {
        if (progressIndicator != null && timeCurrentView != null)
        {
            progressIndicator.stopBlinking();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also resets the elapsed-time text to 0:00 even when no seek bar is found.
     */
    void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    void startIndicatorBlink()
    {
        if (progressIndicator != null)
        {
            progressIndicator.startBlinking();
        }
    }

    /**
     * Redraws both indicators from the stored preferences rather than from the playlist.
     */
    void updateIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
}
