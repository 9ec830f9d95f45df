/*
 * A list screen for one fixed set of tracks that plays them through the bound AudioService and
 * shows position, state and shuffle/repeat modes. The playlist arrives in one of two ways: it is
 * built in onCreate from resource arrays, or, when it can be expanded, it is requested from
 * Audio103499_PlaylistManager, whose PLAYLIST_LOADED/EXPANDED broadcasts replace the playlist
 * field through a receiver. Playback commands go out as startService intents built from the
 * service's own action names, and state comes back as broadcasts that the receivers registered in
 * onStart turn into calls to updateSeekBar, updatePlayPauseButtons, setTrackTitle and the blinking
 * methods. The context menu offers per-track info, ringtone/notification/alarm, sharing, caching
 * and playback actions. Track info is fetched by a background task started in onPrepareDialog and
 * shown in a dialog whose field values survive recreation through the saved-instance bundle.
 */
package com.mivoro.soundeffect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
 * List screen for one fixed set of tracks. Playback goes through the bound AudioService, caching
 * through AudioCacheService, and loading, expanding and saving the playlist through
 * Audio103499_PlaylistManager, which answers with broadcasts. Shuffle and repeat modes are kept in
 * the shared preferences file "com.mivoro.soundeffect.AudioActivity". The list scroll position is
 * kept in this activity's own preferences.
 */
public class Audio103499 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Shared by all instances; only asked whether home-as-up applies to the "list" screen.
	 */
	private static HomeUpHelper homeUpHelper = new HomeUpHelper();
	/**
	 * -1 means the theme has not been resolved yet; onCreate looks it up only in that case.
	 */
	int themeIndex = -1;

	/**
	 * Overwritten from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * The playlist shown in the list. PlaylistManagerReceiver replaces it after a load or
	 * expansion, and isPlayingPlaylist compares it with the service's playlist by content.
	 */
	Playlist playlist;			// Keeps track of the tracks in the current
									// playlist.
	boolean playlistLoadPending;

	/**
	 * Decides whether onStop saves the playlist and onRestart reloads it. It is carried across
	 * recreation in the bundle, because a recreated activity whose manager is busy does not
	 * recompute it.
	 */
	private boolean playlistExpandable; 

	/**
	 * Null until assigned from outside the lifecycle code shown here, and set back to null in
	 * onDestroy, so callers test it before use.
	 */
	AudioService audioService;	// Connection to service.
	private Toast statusToast = null;
	/**
	 * serviceBound and bindRequested together stop onStart from issuing a second bindService
	 * before the first connects. onStop resets both only when the service was actually bound.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false; // True once bindService has been requested.
	/**
	 * These flags decide which context menu items are added and whether the chosen action runs.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	boolean blinkVisible = false;
	/**
	 * Created with the activity, so its posts run on the thread that created the activity. It
	 * defers the track info dialog steps.
	 */
	private final Handler handler = new Handler();
	static boolean changingPlayer = true;
	private int lastRotation = -1;

	// Views cached for quick access.
	TextView currentTimeView;
	/**
	 * View fields are looked up lazily on first use and may be reset to null by onStop or
	 * playTrack to force a fresh lookup.
	 */
	private TextView totalTimeView;
	private TextView trackTitleView;
	SeekBar seekBar;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Non-null only while the options menu keeps the refresh item; the progress spinner is shown
	 * as its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * A pending request to show the spinner once refreshMenuItem exists. It is saved as
	 * "StartProgressWhenActionReady" so a recreated activity still shows it.
	 */
	private boolean progressShowing;
	/**
	 * Whether the refresh item stays in the options menu; it is set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True between onRetainNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;

	// Receivers.
	private Audio103499$AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver is created and registered in onStart only when null, and unregistered and
	 * nulled in onStop, which keeps registration to one at a time.
	 */
	private Audio103499$SetRingtoneReceiver setRingtoneReceiver;
	private Audio103499$PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * The list view state from the bundle. It is applied once in onResume and then dropped so
	 * later resumes keep the live scroll position.
	 */
	private Parcelable listState;
	/**
	 * Attaches the playlist to the list: the first call creates the adapter, later calls only swap
	 * its playlist. It then scrolls to the position saved by saveListPosition and, if a load was
	 * pending, may start playback. Callers include onCreate, the receiver after a load or
	 * expansion, and expandPlaylist's failure path.
	 */
	void updateListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio103499));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restore saved scroll position.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				// Both keys default to 0, so a first run opens at the top of the list.
				int index = preferences.getInt(PREFKEY_LIST_INDEX, 0);
				int top = preferences.getInt(PREFKEY_LIST_TOP, 0);
				getListView().setSelectionFromTop(index, top);
			}

			// If a load was pending, start playing from the beginning when
			// the service isn't busy with this playlist.
			if (playlistLoadPending && playlist != null && audioService != null) {
				// "different" is true when the service's playlist does not hold this playlist's
				// items.
				boolean different = 
					!playlist.containsItemsOf(audioService.getPlaylist());
				// A stopped service starts track 0. A service paused on another playlist also
				// starts track 0. A service paused on this playlist, or playing, is left alone so
				// its position is not lost.
				if (audioService.isStopped() || 
						(audioService.isPaused() && different)) {
					playTrack(0);
				}
				// Cleared so later adapter refreshes do not restart playback.
				playlistLoadPending = false;
			}
		}
	}

	TrackInfoLoader trackInfoPayload;

	/**
	 * Saved and restored under "LastBad7Html". isDifferentHtml compares a stream's URL with it,
	 * and an equal URL skips the metadata fetch. It is volatile so reads see writes from other
	 * threads.
	 */
	volatile String lastHtml;

	/**
	 * The item whose info is wanted. It is set before showDialog(DIALOG_GET_TRACK_INFO) so
	 * onPrepareDialog knows what to fetch, and it is saved in the bundle so a recreated activity
	 * can fetch it again.
	 */
	AudioItem trackInfoItem;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheRefreshTask2 trackInfoTask;

	/**
	 * The values shown in the track info dialog. setTrackInfo fills them, the bundle preserves
	 * them, and onPrepareDialog hides any row whose value is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The dialog's scroll offset, saved only while the info is showing. prepareTrackInfoDialog
	 * resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * The running metadata task, if any. onDestroy cancels it, and showTrackInfo and
	 * releaseInfoTask drop it.
	 */
	TrackInfoTask trackInfoLoader;

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	private View trackInfoView;

	boolean showingTrackInfo;

	// Context menu groups.
	private static final int CONTEXT_MENUITEM_SET_AS_RINGTONE = 1;
	/**
	 * Context menu group ids. onContextItemSelected dispatches on the group, and each item's id is
	 * its list position. onCreateContextMenu only adds the info, ringtone, notification, alarm and
	 * share groups.
	 */
	private static final int CONTEXT_MENUITEM_SET_AS_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENUITEM_SET_AS_ALARM_SOUND = 3;
	private static final int CONTEXT_MENUITEM_SHARE = 4;
	private static final int CONTEXT_MENUITEM_TRACK_INFO = 6;
	private static final int CONTEXT_MENUITEM_CACHE_TRACK = 11;
	private static final int CONTEXT_MENUITEM_DOWNLOAD_TRACK = 12;
	private static final int CONTEXT_MENUITEM_DELETE_CACHE = 13;
	private static final int CONTEXT_MENUITEM_PLAY_TRACK = 14;
	private static final int CONTEXT_MENUITEM_RESUME_TRACK = 15;
	private static final int CONTEXT_MENUITEM_PAUSE_TRACK = 16;
	private static final int CONTEXT_MENUITEM_STOP_TRACK = 17;
	private static final int CONTEXT_MENUITEM_BUFFER_TRACK = 18;
	private static final int CONTEXT_MENUITEM_DELETE_TRACK = 19;

	/**
	 * Keys in this activity's own preferences, written by saveListPosition and read by
	 * updateListAdapter.
	 */
	private static final String PREFKEY_LIST_INDEX = "listIndex";

	private static final String PREFKEY_LIST_TOP = "listTop";

	/**
	 * Lets the share action provider keep its ranking of recent targets in this file.
	 */
	private static final String SHARE_HISTORY_FILE = "share_history.xml";

	/**
	 * Added to list positions to give playlist indexes. It is never assigned, so it stays 0 and a
	 * list position equals a playlist index.
	 */
	private int positionOffset;
	// Connection to background audio.
	private ServiceConnection audioConnection =
		new Audio103499PlaybackServiceConnection(this);

	// Connection to background audio caching.
	AudioCacheService audioCacheService;
	boolean cacheBound;
	private ServiceConnection cacheConnection =
		new Audio103499CacheServiceConnection(this);

	// Handlers and runners for updating the playback position.
	ProgressIndicator progressIndicator =
		new ProgressIndicator(new Audio103499BlinkRunnable(this));
	/**
	 * Posted 1000 ms ahead by updateSeekBar while the service is playing.
	 */
	Runnable seekUpdater = new Audio103499ProgressUpdater(this);

	/**
	 * Builds the share text for one item. Artist, album and year are joined with ", " inside
	 * parentheses after the title, and the URL is appended for items with a public URL. For
	 * example, title "Rain", no artist, album "B", year "2001" gives "Rain (B, 2001)". The result
	 * is always passed through the listening_to format.
	 */
	private String describeNowPlaying(AudioItem audioItem) {
		// Describe the track title, artist/album/year and radio station, if
		// any.
		String nowPlaying = "";
		if (audioItem != null) {
			String songTitle = audioItem.getTitle();
			if (songTitle != null && songTitle.length() > 0) {
				String artist = audioItem.getArtist();
				String album = audioItem.getAlbum();
				String year = audioItem.getYear();
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				nowPlaying = songTitle;
				if (haveArtist || haveAlbum || haveYear) {
					nowPlaying = songTitle + " (";
					if (haveArtist) {
						nowPlaying += artist;
						if (haveAlbum) {
							nowPlaying += (", " + album);
						}
						if (haveYear) {
							nowPlaying += (", " + year);
						}
					}
					else if (haveAlbum) {
						nowPlaying += album;
						if (haveYear) {
							nowPlaying += (", " + year);
						}
					}
					else if (haveYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				// Only reached when a title exists; untitled items take the branch below.
				if (audioItem.hasPublicUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					String radioStationName = audioItem.getUrl();
					nowPlaying += radioStationName;
				}
			}
			else {
				// No title found. If playing a radio station, show that.
				songTitle = "";
				// An untitled item with no URL leaves the text empty.
				String radioStationName = audioItem.getUrl();
				if (radioStationName != null && radioStationName.length() > 0) {
					songTitle = audioItem.getUrl();
					nowPlaying = songTitle;
				}
			}
		}
		// Runs even when nowPlaying is empty, so the result is the format with an empty argument.
		nowPlaying =
			getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}

	/**
	 * Checks in order: external storage mounted, playlist present, index valid, not a live stream,
	 * and a phone radio present for the ringtone type only. Each failure shows a long toast;
	 * otherwise the work is handed to SetRingtoneService. typeLabel throws for types other than
	 * the three RingtoneManager ones.
	 */
	private void setAsRingtone(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				// Get the selected track.
				AudioItem audioItem =
					playlist.isValidIndex(position)
					? playlist.getItem(position)
					: null;
				if (audioItem != null) {
					// A stream has no fixed file to use as a sound.
					if (audioItem.getUrlType().isStream()) {
						// The user tried to set a live stream as the
						// ringtone.
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										typeLabel(type)),
										Toast.LENGTH_LONG)
										.show();
					}
					else if (!hasPhoneService()
							&& type == RingtoneManager.TYPE_RINGTONE) {
						// Notification and alarm sounds are still allowed without a phone radio.
						Toast
						.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
								.show();
					}
					else {
						Intent intent = new Intent(
								this,
								SetRingtoneService.class);
						intent
						.putExtra(
								"com.mivoro.soundeffect.SetRingtoneService.AUDIO_ITEM",
								(Parcelable) audioItem);
						intent
						.putExtra(
								"com.mivoro.soundeffect.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						intent
						.putExtra(
								"com.mivoro.soundeffect.SetRingtoneService.RINGTONE_TYPE",
								type);
						// The outcome returns as a RINGTONE_SET or ERROR broadcast to
						// SetRingtoneReceiver, which takes no action on either.
						startService(intent);
					}
				}
				else {
					Toast
					.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							.show();
				}
			}
			else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			// The external storage is unavailable.
			Toast.makeText(this,
					getString(
							R.string.unable_to_set_no_external_storage,
							typeLabel(type)),
							Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, after which the
	 * receiver calls expandPlaylist. onCreate passes 0 while track info is involved and 86,400,000
	 * ms (24 hours) otherwise; onRestart also passes 24 hours.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Ask the playlist manager service to load the playlist.
		Intent playlistIntent = new Intent(
				"com.mivoro.soundeffect.Audio103499.PlaylistManager.action.LOAD", null, this,
				Audio103499_PlaylistManager.class);
		playlistIntent.putExtra(
				"com.mivoro.soundeffect.PlaylistManager.extra.FILENAME",
		"Audio103499_playlist.json");
		playlistIntent
		.putExtra(
				"com.mivoro.soundeffect.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		
		startService(playlistIntent);
	}

	/**
	 * Fills the dialog fields. With metadata, the song title follows the item title after two line
	 * separators, and five lines of stream statistics are built. Without metadata, the title is
	 * used alone and the stream block is empty, which hides that row. Artist, album and year are
	 * always cleared here, so their rows are hidden.
	 */
	void setTrackInfo(AudioItem theAudioItem,
			StreamMetadata theStreamMetadata) {
		// The empty metadata is recognised by reference, the same object onPrepareDialog passes
		// when it skips a fetch.
		if (theStreamMetadata != null && theStreamMetadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (theStreamMetadata.getSongTitle().length() > 0) {
				trackInfoTitle = theAudioItem.getTitle() + lineSeparator + lineSeparator
						+ theStreamMetadata.getSongTitle();
			}
			else {
				trackInfoTitle = theAudioItem.getTitle();
			}
			// A status of 0 gives the offline string; any other value gives online.
			trackInfoShoutcast = new StringBuilder()
					.append(theStreamMetadata.getStreamStatus() != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(theStreamMetadata.getCurrentListeners()),
							Integer.valueOf(theStreamMetadata.getUniqueListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(theStreamMetadata.getPeakListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(theStreamMetadata.getMaxListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(theStreamMetadata.getBitrate())))
					.toString();
		}
		else {
			trackInfoTitle = theAudioItem.getTitle();
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = theAudioItem.getDescription();
	}

	/**
	 * Clearing the loader and item first marks the fetch as finished before the posted runnable
	 * shows the result on a later pass of the handler's queue.
	 */
	void showTrackInfo(AudioItem theAudioItem,
			StreamMetadata theStreamMetadata) {
		trackInfoLoader = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Audio103499TrackLoadRunnable(this, theAudioItem,
					theStreamMetadata));
		}
	}

	/**
	 * Forgets the item whose info is being fetched.
	 */
	void clearTrackInfo() {
		trackInfoItem = null;
	}

	/**
	 * Drops the finished or cancelled info task.
	 */
	void releaseInfoTask() {
		trackInfoLoader = null;
	}

	/**
	 * Freshly filled info opens at the top, not at the scroll position saved for an earlier one.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * False when the cache service is not available or the URI is null or empty; otherwise true if
	 * the cache path for the URI exists on disk.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	// Hands the given playlist to the service, keeping the service's current
	// track and state if it plays an equivalent playlist.
	void connectServicePlaylist(Playlist currentPlaylist) {
		// Without a service or a playlist nothing happens. When the service has no playlist, this
		// one is handed over directly.
		if (audioService != null && currentPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.verifyState();
				// Compared with the playlist field; the receiver passes that same object as the
				// argument.
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.containsItemsOf(currentPlaylist)) {
						// The service is playing unrelated content, so its playlist is left
						// untouched and nothing is handed over.
						return;
					}
					// The service's index is kept if it still points at the service's current
					// item. Otherwise the current item is looked up in the new playlist by
					// identity, then by URL, and -1 means not found.
					int currentPosition = serviceList.getCurrentIndex();
					if (currentPosition == -1 || !AudioItem.isSame(
							serviceList.getItem(currentPosition), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// See if the current item appears in the
							// current playlist.
							currentPosition = currentPlaylist.indexOf(currentItem);
							if (currentPosition == -1) {
								currentPosition = currentPlaylist.indexOfUrl(currentItem.getUrl());
							}
						}
						else {
							currentPosition = -1;
						}
					}
					// An index that is not found (-1) leaves the new playlist's own index as it
					// is.
					if (currentPlaylist.isValidIndex(currentPosition)) {
						currentPlaylist.setCurrentIndex(currentPosition);
					}
				}
				// The service's state is copied even when the playlists are equal, so the list
				// shows the real state.
				currentPlaylist.setPlayerState(audioService.getPlayerState());
			}
			// applyPlaylist follows setPlaylist in every call site in this class.
			audioService.setPlaylist(currentPlaylist);
			audioService.applyPlaylist();
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the "off" icon.
	 */
	private void updateShuffleIcon(PlaylistMode mode) {
		ImageView shuffleView =
			(ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies a shuffle mode everywhere it lives: the UI playlist, the service's playlist, the
	 * icon and the shared preferences that getShuffleMode reads back. A null or empty toastMessage
	 * shows nothing, which is how the options menu path stays silent.
	 */
	private void setShuffleMode(PlaylistMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist =
			(audioService != null)
			? audioService.getPlaylist()
			: null;
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				// If the service's playlist is different than the UI
				// playlist, shuffle the service's playlist separately.
				if (playlist == null || !servicePlaylist.hasSameShuffle(playlist)) {
					// Reshuffled only when the two shuffle orders differ, so an identical playlist
					// keeps one order.
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);

		// Save it in preferences.
		SharedPreferences prefs = getSharedPreferences("com.mivoro.soundeffect.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						mode.name());
				// commit writes synchronously, so a getShuffleMode call right after sees the new
				// value.
				editor.commit();
			}
		}

		if (toastMessage != null) {
			if (toastMessage.length() > 0) {
				showToast(toastMessage);
			}
		}
	}

	/**
	 * Unknown modes fall back to the "off" icon.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView repeatView =
			(ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (repeatMode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Reads both modes from preferences, not from the playlist, so the icons match what the
	 * toggles will flip.
	 */
	void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * The service is updated before the UI playlist, and the preference is committed so
	 * getRepeatMode returns it immediately.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// Update the UI playlist repeat mode.
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		updateRepeatIcon(repeatMode);

		// Save it in preferences.
		SharedPreferences prefs = getSharedPreferences("com.mivoro.soundeffect.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null) {
			if (toastMessage.length() > 0) {
				showToast(toastMessage);
			}
		}
	}

	/**
	 * Passing false forces the play button visible. With true, the pause button shows only if the
	 * service holds this playlist. When both buttons exist, exactly one is visible.
	 */
	void updatePlayPauseButtons(boolean update) {
		boolean weArePlaying = update && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (weArePlaying) {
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
			if (weArePlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null argument counts as not different, which skips the metadata fetch.
	 */
	boolean isDifferentHtml(String html) {
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * The list adapter must already be set, because the item is read from it. The playlist is
	 * handed to the service before the play intent so TRACK_INDEX refers to the same list.
	 */
	void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		@SuppressWarnings("unchecked")
		AudioItem audioItem =
			(AudioItem)getListAdapter().getItem(position);

		if (audioItem != null && audioService != null) {
			// Start service to play the chosen track.
			audioService.setPlaylist(playlist);
			audioService.applyPlaylist();
			audioService.setChangingPlayer(false);
			Intent intent =
				new Intent(audioService.getPlayAction(), null,
						Audio103499.this, audioService.getClass());
			intent.putExtra("com.mivoro.soundeffect.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes updateSeekBar see null and refetch the
			// now-playing title from the service.
			trackTitleView = null;
			// If not yet bound, the bind uses the same play intent. Otherwise the seek bar is
			// refreshed at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	/**
	 * One Toast object is reused, so quick repeated toggles replace the text instead of queueing
	 * toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (statusToast == null) {
				statusToast =
					Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}

	/**
	 * Maps the RingtoneManager sound type to its label for messages; other values throw
	 * IllegalArgumentException.
	 */
	private String typeLabel(int type) {
		String label;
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

	private void setTotalTime(String totalTimeString) {
		if (totalTimeView == null) {
			totalTimeView =
				(TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeString);
		}
	}

	final void setCurrentTime(String currentTimeString) {
		if (currentTimeView == null) {
			currentTimeView =
				(TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeString);
		}
	}

	// Starts a background task to expand the playlist.
	final void expandPlaylist() {
		Intent playlistIntent =
			new Intent(
				"com.mivoro.soundeffect.Audio103499.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Audio103499_PlaylistManager.class);
		Playlist playlist =
			new PlaylistBuilder(
					this)
					.setFolder("Audio103499/playlist_551595_495624_103499")
					.setFetchMode(PlaylistType.AUTOMATIC)
					.setPlaylistMode(getShuffleMode())
					.setRepeatMode(getRepeatMode())
					.setClassName(getClass().getName())
					.build();

		if (playlist != null) {
			Audio103499_PlaylistManager.setCurrentPlaylist(playlist);

			playlistIntent.putExtra(
					"com.mivoro.soundeffect.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio103499_track_files);

			playlistIntent.putExtra(
					"com.mivoro.soundeffect.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio103499_track_titles);

			playlistIntent.putExtra(
					"com.mivoro.soundeffect.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio103499_track_descriptions);

			playlistIntent.putExtra(
					"com.mivoro.soundeffect.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio103499_track_types);

			playlistIntent.putExtra(
					"com.mivoro.soundeffect.PlaylistManager.extra.FILENAME",
			"Audio103499_playlist.json");

			playlistIntent.putExtra(
					"com.mivoro.soundeffect.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);

			startService(playlistIntent);

			// Show the progress indicator in the action bar.
			showProgressIndicator();
		}
		else {
			// The playlist couldn't be built, so show the current one.
			Toast
			.makeText(
					this,
					R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG)
					.show();
			// On failure the existing playlist is shown again through the adapter.
			updateListAdapter(getListView());
		}
	}

	/**
	 * The last title text set. It is saved in the bundle and compared with the "no track" string
	 * by the receivers.
	 */
	String statusText;

	final void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * The preference getString always returns the stored name or "OFF", so the mode is non-null
	 * whenever preferences are available, and the fallbacks only apply without them. A stored name
	 * that is not a constant makes valueOf throw.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivoro.soundeffect.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			mode =
				RepeatMode.valueOf(prefs
						.getString("REPEAT_MODE",
						RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			}
			else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				}
				else {
					mode = RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode. A fresh install yields SEQUENTIAL.
	 */
	final PlaylistMode getShuffleMode() {
		PlaylistMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivoro.soundeffect.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			mode =
				PlaylistMode.valueOf(prefs.getString(
						"PLAYLIST_MODE",
						PlaylistMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			}
			else {
				if (audioService != null) {
					mode = audioService.getPlaylistMode();
				}
				else {
					mode = PlaylistMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * Saves the first visible row and its top edge offset in pixels. For example, row 5 scrolled
	 * 12 px above the list top stores index 5 and top -12, and setSelectionFromTop later restores
	 * exactly that. Player state and current track are stored too, but this class does not read
	 * them back.
	 */
	private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int top = (view == null) ? 0 : view.getTop();
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt(PREFKEY_LIST_INDEX, index);
				editor.putInt(PREFKEY_LIST_TOP, top);
				if (playlist != null) {
					editor.putString("playerState", 
							playlist.getPlayerState().name());
					editor.putInt("currentTrack", 
							playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}


	/**
	 * Means the service holds this playlist's items, not that audio is sounding; a paused or
	 * stopped service still counts.
	 */
	final boolean isPlayingPlaylist() {
		return (audioService != null) && playlist != null &&
			playlist.containsItemsOf(audioService.getPlaylist());
	}

	// Stops the blinking of the current time and shows it.
	void stopBlinking() {
		// Nothing happens until the current time view has been looked up by setCurrentTime.
		if (progressIndicator != null && currentTimeView != null) {
			progressIndicator.stopBlinking();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean hasPhoneService() {
		TelephonyManager manager =
			(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager is treated as having a phone.
		return manager == null ||
		manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Share text comes from the first source available: the service's now-playing text plus the
	 * public URL while prepared, then the playlist's current item, then the app theme name.
	 */
	private Intent createShareIntent() {
		// Describe the current track, if possible. If none, share the name
		// of this app.
		String nowPlaying = "";
		if (audioService != null && audioService.isPrepared()) {
			String songTitle = audioService.getNowPlayingText();
			if (songTitle != null && songTitle.length() > 0 &&
				!songTitle.equals(getString(R.string.no_track))) {
				nowPlaying = getString(R.string.listening_to, songTitle);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.hasPublicUrl()) {
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				String radioStationName = audioItem.getUrl();
				nowPlaying += radioStationName;
			}
		}
		else if (playlist != null &&
			playlist.getCurrentIndex() != -1) {
			AudioItem playlistItem = playlist.getCurrentItem();
			nowPlaying = describeNowPlaying(playlistItem);
		}
		if (nowPlaying.length() == 0) {
			nowPlaying =
				getString(R.string.listening_to, ActionBarHelper.getThemeName(this,
						themeIndex));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		return intent;
	}

	/**
	 * Sets the spinner at once if the menu item exists. Otherwise it records the request for
	 * onCreateOptionsMenu, which calls back here once the item is found.
	 */
	private void showProgressIndicator() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressShowing = false;
		}
		else {
			// Show it once the menu item exists.
			progressShowing = true;
		}
	}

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
	 * Also cancels any deferred request, so a spinner requested before the menu existed will not
	 * appear later.
	 */
	final void hideProgressIndicator() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressShowing = false;
	}

	/**
	 * Always looks the seek bar up again, since onStop nulls it. The bar is enabled only while the
	 * service holds this playlist. Before preparation, progress is 0 and max is left as is. A
	 * position or duration of -1 shows "0:00".
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Only one update is scheduled here.
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on every call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new Audio103499ProgressSeekListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist is registered with the manager before the intent starts, so the manager saves
	 * this object. The PLAYLIST_SAVED reply is ignored by the receiver.
	 */
	final void savePlaylist() {
		Intent playlistIntent = new Intent(
				"com.mivoro.soundeffect.Audio103499.PlaylistManager.action.SAVE", null, this,
				Audio103499_PlaylistManager.class);
		playlistIntent.putExtra(
				"com.mivoro.soundeffect.PlaylistManager.extra.FILENAME",
		"Audio103499_playlist.json");
		Audio103499_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	// Starts blinking the current time.
	void startBlinking() {
		if (progressIndicator != null) {
			progressIndicator.startBlinking();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent theIntent) {
		super.onActivityResult(requestCode, resultCode, theIntent);
	}

	@Override
	public void onBackPressed() {
		// The tracker is told before the default handling may finish the activity.
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play resends the UI playlist and starts from its current index, or 0 without a
			// playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.applyPlaylist();
					Intent intent =
						new Intent(audioService.getPlayAction(), 
								null, this, audioService.getClass());
					intent.putExtra("com.mivoro.soundeffect.extra.TRACK_INDEX", 
							(playlist != null)
							? playlist.getCurrentIndex()
									: 0);
					intent.putExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
			}
			else if (viewId == R.id.prev) {
				// Prev and next go to the service only while it holds this playlist. Otherwise
				// they just move the UI playlist's current index and redraw the list, without
				// starting playback.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter =
							(BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						BaseAdapter adapter =
							(BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle_box) {
				String message;
				PlaylistMode shuffleMode = getShuffleMode();
				// A toggle between the two modes; any non-sequential mode turns shuffle off.
				if (shuffleMode == PlaylistMode.SEQUENTIAL) {
					shuffleMode = PlaylistMode.SHUFFLE;
					message =
						getString(R.string.audio_shuffle_is_on);
				}
				else {
					shuffleMode = PlaylistMode.SEQUENTIAL;
					message =
						getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(shuffleMode, message);
			}
			else if (viewId == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = getRepeatMode();
				String message;
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; any other value leaves the mode
				// unchanged.
				switch (repeatMode) {
				case OFF:
					repeatMode = RepeatMode.ONE_TRACK;
					message =
						getString(R.string.repeating_current_song);
					break;
				case ONE_TRACK:
					repeatMode = RepeatMode.ALL_TRACKS;
					message =
						getString(R.string.repeating_all_songs);
					break;
				case ALL_TRACKS:
					repeatMode = RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					break;
				default:
					return;
				}
				setRepeatMode(repeatMode, message);
			}
		}
	}

	/**
	 * The item id is the list position set in onCreateContextMenu, and the offset turns it into a
	 * playlist index. An id of -1, or an unknown group, goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			index = positionOffset + index;
			switch (groupId) {
			case CONTEXT_MENUITEM_TRACK_INFO:
				if (playlist != null) {
					// No index check here; the menu only exists for indexes that passed
					// isValidIndex when it was built.
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.getUrlType().isStream();
						trackInfoItem = audioItem;
						// showDialog leads to onPrepareDialog, which starts the fetch for
						// trackInfoItem.
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				handled = true;
				break;
			case CONTEXT_MENUITEM_SET_AS_RINGTONE:
				if (ringtoneEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				handled = true;
				break;
			case CONTEXT_MENUITEM_SET_AS_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				handled = true;
				break;
			case CONTEXT_MENUITEM_SET_AS_ALARM_SOUND:
				if (alarmEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				handled = true;
				break;
			// Shares the chosen row's item, not the currently playing one, through the system
			// chooser.
			case CONTEXT_MENUITEM_SHARE:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(index);
						if (playlistItem != null) {
							String nowPlaying =
								describeNowPlaying(playlistItem);
							if (nowPlaying.length() == 0) {
								// Share this app.
								nowPlaying =
									getString(
											R.string.listening_to, 
											ActionBarHelper
											.getThemeName(this,
													themeIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else {
							Toast
							.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG)
									.show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				handled = true;
				break;
			// Play and resume both restart the track at the given index through playTrack.
			case CONTEXT_MENUITEM_PLAY_TRACK:
				playTrack(index);
				handled = true;
				break;
			case CONTEXT_MENUITEM_RESUME_TRACK:
				playTrack(index);
				handled = true;
				break;
			case CONTEXT_MENUITEM_PAUSE_TRACK:
				if (audioService != null && playlist != null) {
					boolean weArePlaying =
						playlist.containsItemsOf(audioService.getPlaylist());
					// Pause and stop apply only while the service holds this playlist and the row
					// is selectable.
					if (weArePlaying && playlist.isSelectable(index)) {
						// Pause the music.
						audioService.applyPlaylist();
						audioService.setChangingPlayer(false);
						startService(new Intent(audioService
								.getPauseAction(), null, this, audioService
								.getClass()));
					}
				}
				handled = true;
				break;
			case CONTEXT_MENUITEM_STOP_TRACK:
				if (audioService != null && playlist != null) {
					boolean weArePlaying =
						playlist.containsItemsOf(audioService.getPlaylist());
					if (weArePlaying && playlist.isSelectable(index)) {
						// Stop playing music.
						audioService.applyPlaylist();
						audioService.setChangingPlayer(false);
						startService(new Intent(audioService
								.getStopAction(), null, this, audioService
								.getClass()));
					}
				}
				handled = true;
				break;
			// For the playing playlist, the track seeks to 0 and its cache progress is reset.
			// Otherwise only the cache progress is reset. Either way the list is redrawn to show
			// the change.
			case CONTEXT_MENUITEM_BUFFER_TRACK:
				if (audioService != null && playlist != null) {
					boolean weArePlaying =
						playlist.containsItemsOf(audioService.getPlaylist());
					boolean refreshRequired = false;
					if (weArePlaying && playlist.isSelectable(index)) {
						// Stop playing music.
						audioService.applyPlaylist();
						audioService.setChangingPlayer(false);
						audioService.seekTo(0);
						if (audioCacheService != null ) {
							audioCacheService.setProgress(
									playlist.getItemName(index), 0);
						}
						refreshRequired = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getItemName(index), 0);
						refreshRequired = true;
					}
					if (refreshRequired) {
						BaseAdapter adapter =
							(BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
			// Differs from the download branch below only in passing true, not false, as the last
			// argument and as AUTOPLAY in the fallback intent. Live streams and non-cacheable
			// items are ignored.
			case CONTEXT_MENUITEM_CACHE_TRACK:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() &&
							!audioItem.getUrlType().isStream()) {
						// Cache in background. 
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUrl(),
									false, true);
						}
						else {
							// Without a bound cache service, the request is sent by intent
							// instead.
							Intent intent = new Intent(
									"com.mivoro.soundeffect.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivoro.soundeffect.extra.FROM_URI",
									audioItem.getUrl());
							intent.putExtra(
									"com.mivoro.soundeffect.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			case CONTEXT_MENUITEM_DOWNLOAD_TRACK:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() &&
							!audioItem.getUrlType().isStream()) {
						// Download in background.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUrl(),
									false, false);
						}
						else {
							Intent intent = new Intent(
									"com.mivoro.soundeffect.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivoro.soundeffect.extra.FROM_URI",
									audioItem.getUrl());
							intent.putExtra(
									"com.mivoro.soundeffect.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			case CONTEXT_MENUITEM_DELETE_CACHE:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Only possible with a bound cache service; otherwise the item is ignored.
						audioCacheService.cancelDownload(audioItem.getUrl());
					}
				}
				handled = true;
				break;
			case CONTEXT_MENUITEM_DELETE_TRACK:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Deletes directly when the cache service is bound, otherwise by a DELETE
						// intent.
						if (audioCacheService != null) {
							// Delete cached track.
							audioCacheService.deleteCachedFile(audioItem.getUrl());
						}
						else {
							// Ask the cache service to delete it.
							Intent intent = new Intent(
									"com.mivoro.soundeffect.AudioCache.action.DELETE", null, 
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivoro.soundeffect.extra.FROM_URI", 
									audioItem.getUrl());
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Order matters: views and listeners are set first, then saved state is restored, because the
	 * playlist setup reads showingTrackInfo and autoExpand.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// Replace the music control placeholder with the player controls.
		ViewStub musicControlsViewStub =
			(ViewStub) findViewById(R.id.music_controls);
		if (musicControlsViewStub != null) {
			musicControlsViewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated controls keep the ids from their own layout, which the
			// findViewById calls below rely on.
			musicControlsViewStub
			.setInflatedId(View.NO_ID);
			View layout = musicControlsViewStub.inflate();
			if (layout == null) {
				musicControlsViewStub.setVisibility(View.GONE);
			}
			else {
				TextView trackTitle =
					(TextView) layout
						.findViewById(R.id.track_title);
				if (trackTitle != null) {
					// If the colour cannot be parsed, the exception is swallowed and the layout's
					// colour stays.
					try {
						trackTitle.setTextColor(Color
								.parseColor(
										"#bebebe"));
					}
					catch (IllegalArgumentException e) {
					}
				}
			}
		}

		// Set onClick event handler for custom playlist control buttons.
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

		ImageButton nextButton =
			(ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		View shuffleButton =
			findViewById(R.id.indicator_shuffle_box);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		View repeatButton =
			findViewById(R.id.indicator_repeat_box);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Set up the action bar title and theme.
		if (themeIndex == -1) {
			themeIndex = ActionBarHelper.getThemeStyle(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setHomeUpEnabled(actionBar, false,
					homeUpHelper.shouldUseHomeAsUp(this, "list"));
			ActionBarHelper.applyActivityTheme(this, actionBar, themeIndex);
		}

		ListView listView = getListView();

		// Register the track list for context menus.
		registerForContextMenu(listView);

		// Set background photo and scrim. The scrim darkens the background 
		// image so the detail text is readable.
		backgroundImage =
			(ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.load(backgroundImage, getResources(),
				R.drawable.audio103499_background_image);
		}
		View frostingView =
			findViewById(R.id.background_frosting);
		if (frostingView != null) {
			frostingView.setBackgroundColor(0x7F333333);
		}

		// Restore state saved before the activity was recreated.
		boolean autoExpand = false;
		if (savedInstanceState != null) {
			// See if the user is viewing track info.
			showingTrackInfo = 
				savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			String message = "got mLastBad7Html: " + lastHtml;

			// See if the user is getting track info.
			trackInfoItem =
				savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress or an open info dialog forces a fresh load (max age 0) below.
			autoExpand = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
				savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
				savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
				savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore now-playing track title.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Start the progress indicator once the action is ready.
			progressShowing = savedInstanceState.getBoolean(
				"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean(
				"NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
				"PlaylistIsExpandable");
		}
		playlistLoadPending = false;
		// When the manager is idle, the playlist is set up here. When it is busy, its broadcast
		// supplies the playlist later.
		if(!Audio103499_PlaylistManager.isLoadingOrExpanding(this)) {
			// The playlist manager isn't busy, so set up the playlist here.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio103499_track_types, R.array.Audio103499_track_files);
			if (!playlistExpandable) {
				// Not expandable. Create the playlist and update the list
				// adapter.
				playlist =
					new PlaylistBuilder(this)
					.setFolder("Audio103499/playlist_551595_495624_103499")
					.setTracks(
						this,
						R.array.Audio103499_track_files,
						R.array.Audio103499_track_titles,
						R.array.Audio103499_track_descriptions,
						R.array.Audio103499_track_types)
						.setFetchMode(PlaylistType.AUTOMATIC)
						.setPlaylistMode(getShuffleMode())
						.setRepeatMode(getRepeatMode())
						.setClassName(getClass().getName())
						.build();
						// A playlist built here needs no manager, so it is shown immediately.
						updateListAdapter(listView);
			}
			else {
				needRefreshAction = true;
				// Load the playlist in the background, using a cached version
				// if it's less than a day old.
				loadPlaylist((showingTrackInfo || autoExpand)
						? 0 : 86400000L);
			}
		}
		else {
			// Only a fresh start computes expandability; a recreated activity keeps the bundle
			// value.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio103499_track_types, R.array.Audio103499_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio103499_PlaylistManager.isExpanding(this)) {
				showProgressIndicator();
			}
		}

		// Volume keys on this screen change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout =
			(LinearLayout) findViewById(R.id.contentLayout);
		LifecycleTracker.attachContent(this, layout);

		ScreenHelper.apply(this);
		Display display =
			((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info =
			(AdapterView.AdapterContextMenuInfo) menuInfo;
		// The menu is built only for valid playlist indexes. Each item carries info.position as
		// its id, and onContextItemSelected adds the offset again.
		int index = positionOffset + info.position;

		// No context menu for positions outside the playlist.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				String title = audioItem.getTitle();
				menu.setHeaderTitle(title);
				menu.add(CONTEXT_MENUITEM_TRACK_INFO, info.position, 0,
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs a phone radio as well as the flag.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(CONTEXT_MENUITEM_SET_AS_RINGTONE, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(CONTEXT_MENUITEM_SET_AS_NOTIFICATION_SOUND,
						info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(CONTEXT_MENUITEM_SET_AS_ALARM_SOUND, 
						info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(CONTEXT_MENUITEM_SHARE, 
						info.position, 0, 
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Builds a dialog the first time an id is shown; onPrepareDialog fills it on every show.
	 * Unknown ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		Activity activity = this;
		switch (id) {
		case DIALOG_ABOUT:
			dialog = AboutDialogBuilder.createAboutDialog(activity);
			break;

		case DIALOG_TRACK_INFO:
			LayoutInflater trackInfoInflater =
				LayoutInflater.from(activity);
			trackInfoView =
				trackInfoInflater.inflate(R.layout.audio_track_info, null);
			dialog =
				new AlertDialog.Builder(
						activity)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DismissClickListener(this))
								.setOnCancelListener(new DismissCancelListener(this))
								.create();
			break;

		case DIALOG_GET_TRACK_INFO:
			// Create a progress dialog.
			ProgressDialog progressDialog =
				new ProgressDialog(activity);
	
			dialog = progressDialog;
			progressDialog.setMessage(
					getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
					new CancelTaskListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share intent is built from the state at menu creation time. The refresh item is kept
	 * only when needRefreshAction is set, and a deferred spinner request is carried out once it
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Populate the selected playlist track options menu.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				ShareActionProvider provider =
					(ShareActionProvider) shareMenuItem.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName(SHARE_HISTORY_FILE);

					// Set the share intent.
					Intent shareIntent = createShareIntent();
					provider.setShareIntent(shareIntent);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		if (!needRefreshAction) {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		else {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressShowing) {
				showProgressIndicator();
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// The tracker is notified before the default teardown.
		LifecycleTracker.onDestroy(this);
		super.onDestroy();

		AudioService theAudioService = audioService;
		// The info task is cancelled so its callback does not reach this destroyed activity.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		trackInfoItem = null;

		// The service reference is dropped; unbinding already happened in onStop.
		this.audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position,
			long id) {

		// Pass the selection to the playlist.
		int index = positionOffset + position;

		// A negative index is ignored; the click still reaches the superclass.
		if (index >= 0) {
			playTrack(index);
		}

		super.onListItemClick(listView, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		RepeatMode repeatMode;
		PlaylistMode shuffleMode;
		Intent intent;
		int id = item.getItemId();
		if (id == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent =
					new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
		}
		else if (id == R.id.refresh) {
			// The scroll position is saved first so updateListAdapter restores it after the
			// expanded list arrives.
			saveListPosition();
			expandPlaylist();
			handled = true;
		}
		else if (id == R.id.share) {
			intent = createShareIntent();
			startActivity(intent);
			handled = true;
		}
		else if (id == R.id.shuffle_mode_on) {
			// The shuffle items set handled to false, so the item still reaches ActionBarHelper
			// and the superclass.
			shuffleMode = PlaylistMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
		}
		else if (id == R.id.shuffle_mode_off) {
			shuffleMode = PlaylistMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
		}
		else if (id == R.id.repeat_mode_off) {
			// Repeat items act and count as handled only when a playlist exists.
			if (playlist != null) {
				repeatMode = RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				repeatMode = RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				repeatMode = RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
		}
		else if (id == R.id.goto_current_track) {
			if (playlist != null) {
				AudioService service = audioService;
			}
			// This item always shows the "no current track" toast.
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
		}
		// Items not handled here go to ActionBarHelper first, then the superclass.
		return handled || ActionBarHelper.handleMenuItem(this, item) ||
			super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();

		// Save the position of the top item.
		saveListPosition();

		// The flag is reset each time the activity pauses.
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id ==
			DIALOG_TRACK_INFO) {
			// Fills the info dialog from the trackInfo fields. Each of artist, album, year, stream
			// and description hides its heading, divider and text when the value is null or empty,
			// and shows them with the text otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				// Show or hide the fields and lines.
				TextView titleText;
				View fieldHeading;
				View fieldLine;
				TextView fieldText;

				// Set title.
				titleText =
					(TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title shows the "no title" string instead of a blank line.
					if (trackInfoTitle != null &&
						trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(
								R.string.track_has_no_title));
					}
				}

				// Show artist if the track has one.
				fieldHeading =
					trackInfoView
						.findViewById(R.id.artist_heading);
				fieldLine =
					trackInfoView
						.findViewById(R.id.artist_line);
				fieldText =
					(TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if (fieldHeading != null) {
						fieldHeading.setVisibility(View.GONE);
					}
					if (fieldLine != null) {
						fieldLine.setVisibility(View.GONE);
					}
					if (fieldText != null) {
						fieldText.setVisibility(View.GONE);
					}
				}
				else {
					if (fieldHeading != null) {
						fieldHeading.setVisibility(
							View.VISIBLE);
					}
					if (fieldLine != null) {
						fieldLine.setVisibility(View.VISIBLE);
					}
					if (fieldText != null) {
						fieldText.setText(trackInfoArtist);
						fieldText.setVisibility(View.VISIBLE);
					}
				}

				// Show album if the track has one.
				fieldHeading =
					trackInfoView
						.findViewById(R.id.album_heading);
				fieldLine = trackInfoView.findViewById(R.id.album_line);
				fieldText =
					(TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (fieldHeading != null) {
						fieldHeading.setVisibility(View.GONE);
					}
					if (fieldLine != null) {
						fieldLine.setVisibility(View.GONE);
					}
					if (fieldText != null) {
						fieldText.setVisibility(View.GONE);
					}
				}
				else {
					if (fieldHeading != null) {
						fieldHeading.setVisibility(View.VISIBLE);
					}
					if (fieldLine != null) {
						fieldLine.setVisibility(View.VISIBLE);
					}
					if (fieldText != null) {
						fieldText.setText(trackInfoAlbum);
						fieldText.setVisibility(View.VISIBLE);
					}
				}

				// Show year if the track has one.
				fieldHeading =
					trackInfoView.findViewById(R.id.year_heading);
				fieldLine =
					trackInfoView.findViewById(R.id.year_line);
				fieldText =
					(TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					if (fieldHeading != null) {
						fieldHeading.setVisibility(View.GONE);
					}
					if (fieldLine != null) {
						fieldLine.setVisibility(View.GONE);
					}
					if (fieldText != null) {
						fieldText.setVisibility(View.GONE);
					}
				}
				else {
					if (fieldHeading != null) {
						fieldHeading.setVisibility(View.VISIBLE);
					}
					if (fieldLine != null) {
						fieldLine.setVisibility(View.VISIBLE);
					}
					if (fieldText != null) {
						fieldText.setText(trackInfoYear);
						fieldText.setVisibility(View.VISIBLE);
					}
				}

				// Show Shoutcast if the track has one.
				fieldHeading =
					trackInfoView
						.findViewById(R.id.shoutcast_heading);
				fieldLine =
					trackInfoView
						.findViewById(R.id.shoutcast_line);
				fieldText =
					(TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null ||
					trackInfoShoutcast.length() == 0) {
					if (fieldHeading != null) {
						fieldHeading.setVisibility(View.GONE);
					}
					if (fieldLine != null) {
						fieldLine.setVisibility(View.GONE);
					}
					if (fieldText != null) {
						fieldText.setVisibility(View.GONE);
					}
				}
				else {
					if (fieldHeading != null) {
						fieldHeading.setVisibility(
							View.VISIBLE);
					}
					if (fieldLine != null) {
						fieldLine.setVisibility(View.VISIBLE);
					}
					if (fieldText != null) {
						fieldText.setText(
							trackInfoShoutcast);
						fieldText.setVisibility(View.VISIBLE);
					}
				}

				// Show description if the track has one.
				fieldHeading =
					trackInfoView
						.findViewById(R.id.description_heading);
				fieldLine =
					trackInfoView
						.findViewById(R.id.description_line);
				fieldText =
					(TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription == null ||
					trackInfoDescription.length() == 0) {
					if (fieldHeading != null) {
						fieldHeading.setVisibility(View.GONE);
					}
					if (fieldLine != null) {
						fieldLine.setVisibility(View.GONE);
					}
					if (fieldText != null) {
						fieldText.setVisibility(View.GONE);
					}
				}
				else {
					if (fieldHeading != null) {
						fieldHeading.setVisibility(
								View.VISIBLE);
					}
					if (fieldLine != null) {
						fieldLine.setVisibility(View.VISIBLE);
					}
					if (fieldText != null) {
						fieldText.setText(
							trackInfoDescription);
						fieldText.setVisibility(View.VISIBLE);
						ScrollView scrollView =
							(ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the dialog has been laid out.
							scrollView.post(
									new ScrollToRunnable(this, scrollView));
						}
					}
				}
			}
		}
		else if (id == DIALOG_GET_TRACK_INFO) {
			// Chooses how to fetch the info. Streams use StreamInfoTask unless the URL equals
			// lastHtml, bundled assets use MetadataLoadTask on an asset file descriptor, and other
			// URLs use RemoteInfoTask. The task is stored in trackInfoLoader so it can be
			// cancelled.
			AudioItem trackItem = trackInfoItem;
			if (trackItem != null) {
				if (trackItem.getUrlType().isStream()) {
					if (isDifferentHtml(trackItem.getUrl())) {
						// Get the stream's metadata.
						trackInfoItem = trackItem;
						AudioItemCallback callback = new AudioItemCallback(this, 
								trackItem);
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						trackInfoLoader = streamInfoTask;
						streamInfoTask.execute(trackItem.getUrl());
					}
					else {
						// Show the track info without stream metadata.
						showTrackInfo(trackItem, StreamMetadata.empty());
					}
				}
				else {
					trackInfoItem = trackItem;
					TrackInfoCallback callback = new TrackInfoCallback(this, trackItem);
					if (trackItem.isAsset()) {
						// It's an audio track embedded in this APK.
						MetadataLoadTask metadataLoadTask = new MetadataLoadTask(callback);
						trackInfoLoader = metadataLoadTask;
						try {
							String trackFilename = trackItem.getUrl();
							String path = (playlist != null)
									? playlist.getFolder()
									: "Audio103499/playlist_551595_495624_103499";
							// Asset paths are the playlist folder plus "/" plus the file name. The
							// built-in folder is used when there is no playlist, and the bare name
							// when the folder is empty.
							if (path != null && !"".equals(path)) {
								trackFilename = path + "/" + trackFilename;
							}
							metadataLoadTask.execute(getAssets().openFd(
										trackFilename));
						}
						catch (IOException e) {
							// If the asset cannot be opened, the fetch is marked finished and the
							// posted runnable deals with the item.
							e.printStackTrace();
							trackInfoLoader = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new TrackInfoRunnable(this, 
											trackItem));
							}
						}
					}
					else {
						// It's an audio track on another server. 
						// Request metadata from it.
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
						trackInfoLoader = remoteInfoTask;
						remoteInfoTask.execute(trackItem.getUrl());
					}
				}
			}
			else if (handler != null) {
				// Without an item there is nothing to fetch, so the error runnable is posted.
				handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the modes stored in preferences. Unknown shuffle modes
	 * check "on"; unknown repeat modes check "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem submenuItem =
			menu.findItem(R.id.shuffle_mode);
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				PlaylistMode mode = getShuffleMode();
				int menuItemId;
				switch (mode) {
				case SEQUENTIAL:
					menuItemId = R.id.shuffle_mode_off;
					break;
				case SHUFFLE:
					menuItemId = R.id.shuffle_mode_on;
					break;
				default:
					menuItemId = R.id.shuffle_mode_on;
					break;
				}
				MenuItem menuItem = submenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		submenuItem = menu.findItem(R.id.repeat_mode);
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				int menuItemId;
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					menuItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				default:
					menuItemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem menuItem = submenu.findItem(menuItemId);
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
		// Only expandable playlists refresh. EXPANDED re-expands, SAVED reloads a copy up to 24
		// hours old, and any other status does nothing.
		if (playlistExpandable) {
			// Refresh the playlist depending on the manager's status.
			LifecycleTracker.onRestart();
			PlaylistStatus status = Audio103499_PlaylistManager
				.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// Load the saved playlist.
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// Restore the previous list view position.
		listState =
			state.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Restore the previous list view position.
		if (listState != null) {
			// Applied after onCreate has set the adapter, so the position refers to the filled
			// list.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * The keys written here must match those read in onCreate and onRestoreInstanceState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save the list view position.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		// Save the track whose metadata the user is getting.
		if (trackInfoItem != null) {
			outState.putParcelable(
					"GettingTrackInfo",
					(Parcelable) trackInfoItem);
		}

		outState.putString("LastBad7Html", lastHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			// Save track info state.
			if (trackInfoView != null) {
				View scrollView =
					trackInfoView
						.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// The scroll offset is recorded only while the info dialog is showing.
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY",
							trackInfoScrollY);
				}
			}
		}

		// Save the field values for the track
		// information dialog.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save the indeterminate state of the progress
		// indicator in the ActionBar.
		outState.putBoolean(
				"StartProgressWhenActionReady",
				progressShowing);

		// Save whether to show a refresh button.
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		// Save whether the playlist should be expanded.
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// The title text is restored through setTrackTitle in onCreate.
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		LifecycleTracker.onStart(this);

		// Set the theme.
		ActionBarHelper.applyThemeStyle(getSupportActionBar(), themeIndex);

		// Get the stream mode preference.
		streamMode = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service.
		if (!serviceBound && !bindRequested) {
			// Binding uses a START intent. The flag prevents a second bind before the connection
			// reports.
			bindRequested = true;
			Intent intent = new Intent(
					"com.mivoro.soundeffect.audio.action.START", 
					null, this, AudioService.class);
			intent.putExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, 
					BIND_AUTO_CREATE);
		}

		// Register a receiver of state change messages from
		// the service.
		if (audioServiceReceiver == null) {
			// Set up an intent filter.
			IntentFilter filter =
				new IntentFilter("com.mivoro.soundeffect.broadcast.STATE_CHANGED");
			filter
			.addAction("com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter
			.addAction("com.mivoro.soundeffect.broadcast.POSITION_CHANGED");
			filter
			.addAction("com.mivoro.soundeffect.broadcast.TRACK_CHANGED");
			filter
			.addAction("com.mivoro.soundeffect.broadcast.ERROR");
			// Each filter adds CATEGORY_DEFAULT, so only broadcasts that carry it will match.
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver =
				new Audio103499$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			// Set up an intent filter.
			IntentFilter filter =
				new IntentFilter("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivoro.soundeffect.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver =
				new Audio103499$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			// Set up an intent filter.
			IntentFilter filter =
				new IntentFilter(
						"com.mivoro.soundeffect.Audio103499.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			filter
			.addAction("com.mivoro.soundeffect.Audio103499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter
			.addAction("com.mivoro.soundeffect.Audio103499.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter
			.addAction("com.mivoro.soundeffect.Audio103499.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter
			.addAction("com.mivoro.soundeffect.Audio103499.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// This receiver reports loads, expansions, saves and errors from the playlist manager.
			playlistManagerReceiver = new Audio103499$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver,
						filter);
			}
		}

		// Update UI.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist unless the manager is busy with it.
		if (playlistExpandable) {
			// A save is skipped while the manager is saving or expanding, so a half-built playlist
			// is not written.
			if (!Audio103499_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Stop the pending task.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		// Disconnect from the service, and don't ask it to stop playing
		// music.
		if (serviceBound) {
			// Unbinding leaves playback running; the service is not told to stop.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Unregister the receiver of state change messages.
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister the receiver of ringtone-changed messages.
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister the receiver of playlist load/expand messages.
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear component references.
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
