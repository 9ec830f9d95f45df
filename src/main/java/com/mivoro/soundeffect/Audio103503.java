/*
 * Shows one fixed set of sound tracks as a list with play controls and keeps it in step with
 * AudioService, a separate playback service. The playlist is built directly from four resource
 * arrays or, when expandable, loaded and expanded by Audio103503_PlaylistManager, whose answers
 * return as broadcasts to Audio103503$PlaylistManagerReceiver. Player state arrives through
 * Audio103503$AudioServiceReceiver, and user commands go out as intents started on the service.
 * Shuffle and repeat modes are read from shared preferences and reapplied to each playlist that is
 * built, loaded or expanded. List scroll position, title text and track-info dialog fields are
 * saved across pauses and recreation.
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
 * Playlist screen for the Audio103503 tracks. It binds to AudioService between onStart and onStop,
 * and registers its three broadcast receivers in onStart and unregisters them in onStop. Shuffle
 * and repeat modes live in the shared preferences file "com.mivoro.soundeffect.AudioActivity".
 */
public class Audio103503 extends SherlockListActivity implements View.OnClickListener {
	static boolean changingPlayer = true;
	/**
	 * Static, so one helper serves every instance; onCreate asks it whether the home icon should
	 * act as up for "list".
	 */
	private static HomeUpHelper homeUpHelper = new HomeUpHelper();
	/**
	 * -1 means not yet read; onCreate fills it from ActionBarHelper.getThemeStyle, and the share
	 * text falls back to that theme's name.
	 */
	int currentTheme = -1;

	/**
	 * Keys in the activity's own preferences for the first visible row and that row's pixel
	 * offset, written by saveListPosition and read back by refreshListAdapter.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_LIST_TOP = "listTop";

	private android.os.AsyncTask<?, ?, ?> backgroundTask = null;
	/**
	 * ListView state from onRestoreInstanceState, held until onResume applies it once and clears
	 * it.
	 */
	private Parcelable listState;
	/**
	 * Added to adapter positions to turn them into playlist indexes, e.g. row 3 with offset 0 is
	 * index 3. onCreateContextMenu stores the raw row so that onContextItemSelected can add this.
	 */
	private int listOffset;

	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean configChanging;

	/**
	 * Set when showRefreshProgress runs before the refresh menu item exists, so that
	 * onCreateOptionsMenu can show the spinner later; saved as StartProgressWhenActionReady.
	 */
	private boolean refreshInProgress;
	private MenuItem refreshMenuItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * True when the track arrays describe a playlist the manager must expand. In that case onStop
	 * saves it and onRestart may reload or expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * One-shot request consumed by refreshListAdapter, which may start track 0 and then clears it;
	 * onCreate starts it at false.
	 */
	boolean needsPlaylistSync;
	/**
	 * Null before a service is set and again after onDestroy; callers check it, or
	 * isPlayingPlaylist(), before use.
	 */
	AudioService audioService;
	/**
	 * When non-null, downloads, cancels and deletes call it directly. Otherwise downloads and
	 * deletes go out as intents to AudioCacheService, and cancels are skipped.
	 */
	AudioCacheService audioCacheService;
	/**
	 * The list's playlist. The playlist manager receiver replaces it, and syncServicePlaylist and
	 * playTrackAt push it to the service.
	 */
	Playlist playlist;
	TrackInfoLoader pendingPlaylist;

	private Audio103503$AudioServiceReceiver audioServiceReceiver;
	private Audio103503$SetRingtoneReceiver setRingtoneReceiver;
	private Audio103503$PlaylistManagerReceiver playlistManagerReceiver;
	boolean wasPlaying;

	boolean serviceBound = false;
	/**
	 * Set when bindService is called. onStart binds only while both this and serviceBound are
	 * false, and onStop clears both after unbinding.
	 */
	private boolean serviceBindRequested = false;

	/**
	 * Gate the context-menu entries; each is checked when the menu is built and again when its
	 * choice is handled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * When false, onCreateOptionsMenu removes the share item.
	 */
	private boolean showShareAction = true;

	/**
	 * Created with TRACK_INFO_DIALOG in onCreateDialog and filled in onPrepareDialog;
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Track-info dialog state; this flag and the strings below are saved in onSaveInstanceState
	 * and restored in onCreate.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the dialog's scroll view, captured on save and reset to 0 by
	 * prepareTrackInfoDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Dialog ids for showDialog; id 0 is the about dialog in onCreateDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO = 3;
	/**
	 * Item whose info the GETTING_TRACK_INFO dialog fetches. Context group 6 sets it;
	 * showTrackInfo, clearTrackInfo and a failed asset open clear it; it is saved as
	 * GettingTrackInfo.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running info task, cancelled in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by hasNewHtml before a StreamInfoTask starts, and kept across recreation under
	 * "LastBad7Html".
	 */
	volatile String lastBad7Html;
	boolean blinkVisible = false;

	/**
	 * Created on the thread that constructs the activity, so its posts run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType sourceType = PlayerType.STREAM;

	/**
	 * A single toast reused by showMessage, which only changes its text.
	 */
	private Toast toast = null;

	private ServiceConnection audioConnection = new AudioServiceConnection(this);
	private ServiceConnection playlistConnection = new CacheServiceConnection(this);

	private TextView trackTitleView;
	SeekBar seekBar;
	TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageView backgroundImage;
	/**
	 * Started when the service pauses and stopped when it plays, prepares or stops; those stop
	 * paths also make timeCurrentView visible again.
	 */
	ProgressIndicator progressIndicator = new ProgressIndicator(new BlinkRunnable(this));
	/**
	 * Posted 1000 ms ahead by updateSeekBar while the service is playing.
	 */
	Runnable seekUpdater = new ProgressUpdateRunnable(this);

	/**
	 * The last text given to setTrackTitle. The service receiver compares it with the no_track
	 * string, and it is saved as StatusText.
	 */
	String statusText;
	/**
	 * Rotation of the default display when onCreate ran, or -1 if no display was returned.
	 */
	private int displayRotation = -1;

	/**
	 * Builds the "listening to" text for an item. With getTitle()="Song", getAlbum()="Album", getArtist()="" and
	 * getYear()="1999", the inner text is "Song (Album, 1999)"; when hasPublicUrl() is true, a space and getUrl()
	 * follow. An empty getTitle() falls back to getUrl(), and a null item yields the format with an empty
	 * argument.
	 */
	private String buildTrackLabel(AudioItem aItem) {
		String playingText = "";
		if (aItem != null) {
			playingText = aItem.getTitle();
			if (playingText != null && playingText.length() > 0) {
				String album = aItem.getAlbum();
				String artist = aItem.getArtist();
				String year = aItem.getYear();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Only non-empty parts are listed, comma-separated, in the order getAlbum(), getArtist(), getYear().
				if (hasAlbum || hasArtist || hasYear) {
					// With only a year the result is "Song (1999)"; with album and artist it is
					// "Song (Album, Artist)".
					playingText = playingText + " (";
					if (hasAlbum) {
						playingText = playingText + album;
						if (hasArtist)
							playingText = playingText + ", " + artist;
						if (hasYear)
							playingText = playingText + ", " + year;
					} else if (hasArtist) {
						playingText = playingText + artist;
						if (hasYear)
							playingText = playingText + ", " + year;
					} else {
						playingText = playingText + year;
					}
					playingText = playingText + ")";
				}
				if (aItem.hasPublicUrl()) {
					if (playingText.length() > 0)
						playingText = playingText + " ";
					playingText = playingText + aItem.getUrl();
				}
			} else {
				// Untitled items show only the url and skip the public-url step; a null or empty
				// url leaves the argument empty.
				playingText = aItem.getUrl();
				if (playingText != null && playingText.length() > 0)
					playingText = aItem.getUrl();
				else
					playingText = "";
			}
		}

		return getString(R.string.listening_to, playingText);
	}

	/**
	 * Checks, in order, for mounted external storage, a playlist, a valid index, a non-stream item
	 * and, for TYPE_RINGTONE only, a phone radio. The first failure shows a long toast and stops.
	 * When all checks pass, SetRingtoneService receives the item, the playlist folder and the
	 * type.
	 */
	private void setAsRingtone(int position, int type) {
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!mounted) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
			return;
		}
		if (playlist != null) {
			// isValidIndex guards getItem, so an out-of-range position ends in the
			// could-not-get-item toast.
			AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (selectedItem != null) {
				if (selectedItem.getUrlType().isStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
				} else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
					intent.putExtra("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load Audio103503_playlist.json. Callers pass 0 when track info
	 * is involved, otherwise 24 * 60 * 60000 = 86,400,000 ms, one day.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.mivoro.soundeffect.Audio103503.PlaylistManager.action.LOAD", null, this,
				Audio103503_PlaylistManager.class);
		intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103503_playlist.json");
		intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Creates the adapter on the first call, or else swaps in the current playlist, then restores
	 * the saved scroll position. A null listView returns before any of this.
	 */
	void refreshListAdapter(ListView listView) {
		if (listView == null)
			return;

		if (getListAdapter() == null) {
			setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio103503));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// With nothing saved, both defaults are 0, so the list starts at row 0 with no offset.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(PREF_LIST_INDEX, 0);
			int top = prefs.getInt(PREF_LIST_TOP, 0);
			getListView().setSelectionFromTop(index, top);
		}

		if (needsPlaylistSync && playlist != null && audioService != null) {
			boolean isPlayingPlaylist = playlist.containsItemsOf(audioService.getPlaylist());

			// Starts track 0 when audioService.isStopped() is true, or when isPaused() is true and the service is
			// not playing this playlist.
			if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
				playTrackAt(0);
			}
			// Cleared whether or not a track started, so the sync runs at most once per request.
			// Without a playlist or service, the flag stays set for a later call.
			needsPlaylistSync = false;
		}
	}

	/**
	 * Fills the dialog fields. Artist, album and year are always blanked, so onPrepareDialog hides
	 * those sections for items shown through here.
	 */
	void setTrackInfo(AudioItem aItem, StreamMetadata metadata) {
		// Compared by reference: only the exact StreamMetadata.empty() instance counts as no metadata.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// With a song title, the text is the item title, a blank line, then the song title:
			// "Radio" + separator + separator + "Song".
			if (metadata.getSongTitle().length() > 0)
				trackInfoTitle = aItem.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			else
				trackInfoTitle = aItem.getTitle();
			// A nonzero getStreamStatus() reads as online. The text has five lines: status,
			// current and unique listeners, peak, maximum and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.getCurrentListeners()),
							Integer.valueOf(metadata.getUniqueListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.getPeakListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate()))).toString();
		} else {
			trackInfoTitle = aItem.getTitle();
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = aItem.getDescription();
	}

	/**
	 * Clears the running task and pending item first, then posts PlayTrackRunnable with the
	 * results so the dialog work runs later on the UI thread.
	 */
	void showTrackInfo(AudioItem aItem, StreamMetadata metadata) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new PlayTrackRunnable(this, aItem, metadata));
		}
	}

	/**
	 * Forgets the item whose info is being fetched.
	 */
	void clearTrackInfo() {
		gettingTrackInfoItem = null;
	}

	/**
	 * Drops the finished or cancelled info task.
	 */
	void releaseInfoTask() {
		trackInfoTask = null;
	}

	/**
	 * Freshly filled info opens at the top, not at the scroll position saved for an earlier one.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * False when the cache service is not bound or the uri is null or empty. Otherwise it is true
	 * only if a file exists at the path audioCacheService.getPath returns.
	 */
	boolean isTrackCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * A null input is never new; while lastBad7Html is null, any non-null input is new.
	 */
	boolean hasNewHtml(String newHtml) {
		return newHtml != null && !newHtml.equals(lastBad7Html);
	}

	/**
	 * Selects position in the local playlist, hands that playlist to the service and starts the
	 * service's play action for that index. The item is read from getListAdapter(), so the adapter
	 * must already be set. Without an item or a service, only the selection changes.
	 */
	void playTrackAt(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);

		AudioItem audioItem = (AudioItem) getListAdapter().getItem(position);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.applyPlaylist();
			audioService.setChangingPlayer(false);
			// The action comes from audioService.getPlayAction() and the intent carries the track index. The
			// same intent is reused for bindService below.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivoro.soundeffect.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes the next setTrackTitle look it up again, and
			// lets updateSeekBar refill the title from the service.
			trackTitleView = null;

			// If not yet bound, it binds with the same play intent; if bound, it refreshes the
			// seek bar now.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected in it.
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.verifyState();
				// isEqualTo compares with the field playlist, not newPlaylist; the receiver passes
				// activity.playlist, so the two match there.
				if (!audioPlaylist.isEqualTo(playlist)) {
					// Leaves the service's playlist in place when audioPlaylist.containsItemsOf(newPlaylist) is
					// false.
					if (!audioPlaylist.containsItemsOf(newPlaylist))
						return;
					int playingPosition = audioPlaylist.getCurrentIndex();
					// Keeps the service's own index when it still points at the service's current
					// item getCurrentItem(). Otherwise that item is looked up in the new playlist, first as an item
					// and then by its url; -1 means it was not found.
					if (playingPosition == -1
							|| !AudioItem.isSame(audioPlaylist.getItem(playingPosition), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							playingPosition = newPlaylist.indexOf(currentItem);
							if (playingPosition == -1)
								playingPosition = newPlaylist.indexOfUrl(currentItem.getUrl());
						} else {
							playingPosition = -1;
						}
					}
					// -1, or any index rejected by isValidIndex(), leaves the new playlist's selection
					// unchanged.
					if (newPlaylist.isValidIndex(playingPosition))
						newPlaylist.setCurrentIndex(playingPosition);
				}
				// Copies the service's player state into the new playlist before it replaces the
				// service's one.
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			// Also reached when the service had no playlist; only the containsItemsOf return above
			// skips it.
			audioService.setPlaylist(newPlaylist);
			audioService.applyPlaylist();
		}
	}

	/**
	 * SEQUENTIAL and any unlisted mode show the off icon.
	 */
	void updateShuffleIcon(PlaylistMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (mode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Sets the mode on the local and the service playlists, shuffling them for SHUFFLE. Then it
	 * updates the icon, stores PLAYLIST_MODE and shows message if non-empty. The local playlist is
	 * shuffled first, so hasSameShuffle below compares against its new order.
	 */
	private void applyPlaylistMode(PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				// Shuffles the service's copy only when there is no local playlist or
				// audioPlaylist.hasSameShuffle(playlist) is false.
				boolean shouldShuffle = playlist != null ? !audioPlaylist.hasSameShuffle(playlist) : true;
				if (shouldShuffle)
					audioPlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit() writes before returning, so getPlaylistMode reads the new value right
				// away.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showMessage(message);
	}

	/**
	 * OFF and any unlisted mode show the off icon.
	 */
	void updateRepeatIcon(RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Unlike shuffle, the mode goes to the service itself and to the local playlist, not to the
	 * service's playlist. The icon, REPEAT_MODE preference and message follow as in
	 * applyPlaylistMode.
	 */
	private void applyRepeatMode(RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.setRepeatMode(mode);

		updateRepeatIcon(mode);

		SharedPreferences prefs = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showMessage(message);
	}

	/**
	 * Exactly one of the two buttons is visible. Pause shows only when isPlaying is true and the
	 * service holds this playlist, so a service playing another playlist leaves play showing here.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Null or empty messages are ignored; otherwise the one toast is created on first use and its
	 * text replaced.
	 */
	private void showMessage(String message) {
		if (message == null || message.length() <= 0)
			return;
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * The view is found once and cached; if the layout lacks it, the call does nothing.
	 */
	private void setTotalTimeText(String timeText) {
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(timeText);
	}

	/**
	 * Names the three RingtoneManager types for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName = null;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Same cached lookup as setTotalTimeText; the service receiver calls it with "0:00" on prepare
	 * and stop.
	 */
	final void setCurrentTimeText(String timeText) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(timeText);
	}

	/**
	 * Builds a playlist with the folder and stored modes but no tracks set, and publishes it as
	 * the manager's current playlist. It then asks the manager to fill that playlist from the four
	 * resource arrays and save it to Audio103503_playlist.json. The refresh spinner runs until the
	 * receiver sees PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.mivoro.soundeffect.Audio103503.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio103503_PlaylistManager.class);
		Playlist playlist = new PlaylistBuilder(this).setFolder("Audio103503/playlist_551595_495624_103503")
				.setFetchMode(PlaylistType.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setClassName(getClass().getName()).build();

		if (playlist != null) {
			Audio103503_PlaylistManager.setCurrentPlaylist(playlist);

			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio103503_track_files);
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio103503_track_titles);
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio103503_track_descriptions);
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio103503_track_types);
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103503_playlist.json");

			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);

			showRefreshProgress();
		} else {
			// If the builder returns null, the list is redrawn with the existing playlist.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshListAdapter(getListView());
		}
	}

	/**
	 * statusText is updated even when no title view exists, so the text still reaches
	 * onSaveInstanceState.
	 */
	final void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Reads REPEAT_MODE, using OFF when it is absent; a stored name that is not a RepeatMode
	 * constant throws. valueOf returns a constant or throws, so the fallback chain (playlist, then
	 * service, then OFF) applies only when prefs is null.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
			repeatMode = playlist != null ? playlist.getRepeatMode() : audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF;
		return repeatMode;
	}

	/**
	 * Same lookup for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same fallback rule.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		if (mode == null)
			mode = playlist != null ? playlist.getPlaylistMode() : audioService != null ? audioService.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
		return mode;
	}

	/**
	 * Stores the first visible row and its top edge in pixels, e.g. row 7 scrolled 12 px under the
	 * top gives 7 and -12. When a playlist exists, it also stores the player state and current
	 * index.
	 */
	private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int top = (view == null ? 0 : view.getTop());
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(PREF_LIST_INDEX, index);
				editor.putInt(PREF_LIST_TOP, top);

				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * True only when both exist and the local playlist contains the service playlist's items; the
	 * service receiver ignores broadcasts while this is false.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.containsItemsOf(audioService.getPlaylist());
	}

	/**
	 * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE reports false, which
	 * hides the ringtone menu entry and blocks TYPE_RINGTONE.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Text priority: first the service's current title, unless it is the "no track" text, plus getUrl()
	 * when hasPublicUrl() is true. Next comes the playlist's selected item, and last the text from
	 * ActionBarHelper.getThemeName(this, currentTheme).
	 */
	private Intent createShareIntent() {
		String playingText = "";
		// The service's title is only used while audioService.isPrepared() is true.
		if (audioService != null && audioService.isPrepared()) {
			String audioTitle = audioService.getNowPlayingText();
			if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
				playingText = getString(R.string.listening_to, audioTitle);
			}
			AudioItem aItem = audioService.getCurrentItem();
			if (aItem != null && aItem.hasPublicUrl()) {
				if (playingText.length() > 0)
					playingText = playingText + " ";
				playingText = playingText + aItem.getUrl();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			playingText = buildTrackLabel(playlist.getCurrentItem());
		}
		// If the text is still empty, it falls back to the theme name.
		if (playingText.length() == 0) {
			playingText = getString(R.string.listening_to, ActionBarHelper.getThemeName(this, currentTheme));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, playingText);
		return intent;
	}

	/**
	 * If the refresh menu item exists, the spinner replaces it at once; otherwise
	 * refreshInProgress keeps the request for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * Clears both the visible spinner and any pending request.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		refreshInProgress = false;
	}

	/**
	 * Looks the seek bar up on each call and enables it only while the service plays this
	 * playlist. For a prepared track it sets the maximum to the duration and shows position and
	 * total time; -1 for either shows 0:00 text. While playing, it schedules seekUpdater. An
	 * unprepared track shows 0.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared() == true) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1)
						setTotalTimeText(TimeFormatter.format(totalTime));
					else
						setTotalTimeText("0:00");
					// While isPlaying() is true, seekUpdater is posted again after 1000 ms.
					if (audioService.isPlaying() == true)
						seekBar.postDelayed(seekUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}
				// Attaches a new SeekBarListener and syncs the play and pause buttons on each
				// enabled refresh.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Publishes the field playlist as the manager's current playlist before the SAVE request,
	 * because the intent carries only the filename.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.mivoro.soundeffect.Audio103503.PlaylistManager.action.SAVE", null, this,
				Audio103503_PlaylistManager.class);
		intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103503_playlist.json");
		Audio103503_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		return;
	}

	/**
	 * LifecycleTracker is told before the superclass handles the press.
	 */
	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Handles the music-control buttons and the shuffle and repeat boxes; a null view is ignored.
	 */
	@Override
	public void onClick(View buttonView) {
		if (buttonView == null)
			return;
		int buttonId = buttonView.getId();
		// Play pushes the local playlist to the service and asks it to play the current index, or
		// index 0 without a playlist.
		if (buttonId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.applyPlaylist();
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivoro.soundeffect.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		} else if (buttonId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (buttonId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (buttonId == R.id.prev) {
			// Previous and next reach the service only while it plays this playlist. Otherwise
			// they move the local selection and redraw the rows without starting playback.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (buttonId == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(AdvanceReason.MANUAL);
				BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (buttonId == R.id.indicator_shuffle_box) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE from the stored mode. Repeat cycles
			// OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each change shows a toast.
			PlaylistMode mode = getPlaylistMode();
			if (mode == PlaylistMode.SEQUENTIAL)
				applyPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				applyPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (buttonId == R.id.indicator_repeat_box) {
			RepeatMode mode = getRepeatMode();
			switch (mode) {
			case OFF:
				applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Dispatches context-menu choices by group id. The item id is the row position set in
	 * onCreateContextMenu, shifted here by listOffset to a playlist index. Any listed group
	 * returns true even if its checks stop it; other groups and id -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean onItemSelected = false;
		int itemId = menuItem.getItemId();
		if (itemId != -1) {
			itemId += listOffset;
			switch (menuItem.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationEnabled) {
					setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmEnabled) {
					setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				// Shares the chosen item's label as plain text. Without a playlist or an item, a
				// toast shows and no activity starts.
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem aItem = playlist.getItem(itemId);
						if (aItem != null) {
							String shareText = buildTrackLabel(aItem);
							if (shareText.length() == 0)
								shareText = getString(R.string.listening_to,
										ActionBarHelper.getThemeName(this, currentTheme));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem aItem = playlist.getItem(itemId);
					if (aItem != null) {
						aItem.getUrlType().isStream();
						// Only remembers the item and opens the progress dialog; onPrepareDialog
						// starts the fetch.
						gettingTrackInfoItem = aItem;
						showDialog(GETTING_TRACK_INFO);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem aItem = playlist.getItem(itemId);
					// A download applies only when aItem.isCacheable() is true and aItem.getUrlType().isStream() is false. A
					// bound cache service is called directly; otherwise it is started with a
					// DOWNLOAD intent. Group 11 asks for autoplay, group 12 does not.
					if (aItem != null && aItem.isCacheable() && !aItem.getUrlType().isStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(aItem.getUrl(), false, true);
						} else {
							Intent intent = new Intent("com.mivoro.soundeffect.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", aItem.getUrl());
							intent.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem aItem = playlist.getItem(itemId);
					if (aItem != null && aItem.isCacheable() && !aItem.getUrlType().isStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(aItem.getUrl(), false, false);
						} else {
							Intent intent = new Intent("com.mivoro.soundeffect.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", aItem.getUrl());
							intent.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs a bound cache service; unlike download and delete, there is no
				// intent fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem aItem = playlist.getItem(itemId);
					if (aItem != null)
						audioCacheService.cancelDownload(aItem.getUrl());
				}
				break;
			// Groups 14 and 15 both play the chosen index.
			case 14:
				playTrackAt(itemId);
				break;
			case 15:
				playTrackAt(itemId);
				break;
			case 16:
				if (audioService != null && playlist != null) {
					// Acts only when the service is playing this playlist and playlist.isSelectable(itemId)
					// is true, and sends the same pause action as the pause button. Group 17 sends
					// the stop action instead.
					boolean isPlaying = playlist.containsItemsOf(audioService.getPlaylist()) && playlist.isSelectable(itemId);
					if (isPlaying) {
						audioService.applyPlaylist();
						audioService.setChangingPlayer(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean isPlaying = playlist.containsItemsOf(audioService.getPlaylist()) && playlist.isSelectable(itemId);
					if (isPlaying) {
						audioService.applyPlaylist();
						audioService.setChangingPlayer(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 18:
				// Restarts the item. It seeks to 0 when the service plays this playlist, and
				// resets the cache progress for the item's name when the cache service is bound.
				// The rows are redrawn only if either happened.
				if (audioService != null && playlist != null) {
					boolean isPlaying = playlist.containsItemsOf(audioService.getPlaylist()) && playlist.isSelectable(itemId);
					boolean trackRefreshed;
					if (isPlaying) {
						audioService.applyPlaylist();
						audioService.setChangingPlayer(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getItemName(itemId), 0);
						trackRefreshed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemName(itemId), 0);
						trackRefreshed = true;
					} else {
						trackRefreshed = false;
					}
					if (trackRefreshed) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem aItem = playlist.getItem(itemId);
					// Deletes directly through a bound cache service, or else through a DELETE
					// intent.
					if (aItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(aItem.getUrl());
						} else {
							Intent intent = new Intent("com.mivoro.soundeffect.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", aItem.getUrl());
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
			}
			onItemSelected = true;
		} else {
			onItemSelected = super.onContextItemSelected(menuItem);
		}
		return onItemSelected;
	}

	/**
	 * Builds the screen, restores saved state and starts getting a playlist. If the manager is
	 * busy, its result arrives later through the receiver registered in onStart. Otherwise the
	 * playlist is either requested from the manager or built right here and shown.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.audio_list);
		// setInflatedId(NO_ID) keeps the id that the controls layout gives its own root.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null)
				viewStub.setVisibility(View.GONE);
			else {
				TextView trackTitle = (TextView) inflatedView.findViewById(R.id.track_title);
				if (trackTitle != null) {
					// The catch keeps a color parse failure from ending onCreate.
					try {
						trackTitle.setTextColor(Color.parseColor("#bebebe"));
					} catch (final IllegalArgumentException ignore) {
					}
				}
			}
		}
		// This activity listens for clicks on play, pause, previous, next and the shuffle and
		// repeat boxes; missing views are skipped.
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

		View shuffleButton = findViewById(R.id.indicator_shuffle_box);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		View repeatButton = findViewById(R.id.indicator_repeat_box);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);


		if (currentTheme == -1)
			currentTheme = ActionBarHelper.getThemeStyle(this);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setHomeUpEnabled(actionBar, false, homeUpHelper.shouldUseHomeAsUp(this, "list"));
			ActionBarHelper.applyActivityTheme(this, actionBar, currentTheme);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
			ImageLoader.load(backgroundImage, getResources(), R.drawable.audio103503_background_image);
		View frosting = findViewById(R.id.background_frosting);
		// 0x7F333333 is ARGB: alpha 0x7F, about half opaque, over grey 0x333333.
		if (frosting != null)
			frosting.setBackgroundColor(0x7F333333);

		boolean isTrackInfoRequested = false;
		// A saved GettingTrackInfo item or a showing dialog counts as a track-info request, which
		// forces a fresh load below.
		if (icicle != null) {
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			lastBad7Html = icicle.getString("LastBad7Html");
			String message = "got mLastBad7Html: " + lastBad7Html;
			gettingTrackInfoItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
			isTrackInfoRequested = gettingTrackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			statusText = icicle.getString("StatusText");
			// The saved title is shown again at once.
			if (statusText != null)
				setTrackTitle(statusText);

			refreshInProgress = icicle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}

		needsPlaylistSync = false;
		// When Audio103503_PlaylistManager.isLoadingOrExpanding(this) is false, the playlist is either loaded from
		// the saved file (expandable) or built straight from the resource arrays and shown at
		// once.
		if (!Audio103503_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio103503_track_types, R.array.Audio103503_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age is 0 when track info was showing or requested, otherwise one day
				// (86,400,000 ms); the receiver applies the result.
				startPlaylistLoad(showingTrackInfo || isTrackInfoRequested ? 0 : 24 * 60 * 60000);
			} else {
				playlist = new PlaylistBuilder(this).setFolder("Audio103503/playlist_551595_495624_103503")
						.setTracks(this, R.array.Audio103503_track_files, R.array.Audio103503_track_titles,
								R.array.Audio103503_track_descriptions, R.array.Audio103503_track_types)
						.setFetchMode(PlaylistType.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
						.setClassName(getClass().getName()).build();
				// Not expandable: the playlist is complete from the arrays, so the list is filled
				// now.
				refreshListAdapter(listView);
			}
		} else {
			// The manager is already busy. On a cold start the refresh flags are worked out here,
			// and the spinner shows while it expands.
			if (icicle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio103503_track_types, R.array.Audio103503_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio103503_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleTracker.attachContent(this, (LinearLayout) findViewById(R.id.contentLayout));
		
		ScreenHelper.apply(this);

		// Records the current display rotation; -1 stays if no display is returned.
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
	}

	/**
	 * Items carry the raw row position as their id, and onContextItemSelected adds listOffset.
	 * Nothing is added for an invalid index. The track-info entry needs a non-null item, and the
	 * ringtone entry also needs isPhoneAvailable().
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem aItem = playlist.getItem(position);
			if (aItem != null) {
				menu.setHeaderTitle(aItem.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneAvailable())
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Id 0 is the about dialog. TRACK_INFO_DIALOG keeps its inflated view in trackInfoView for
	 * onPrepareDialog to fill. GETTING_TRACK_INFO is an indeterminate progress dialog whose cancel
	 * goes to CancelTaskListenerAlt.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 0:
			dialog = AboutDialogBuilder.createAboutDialog(this);
			break;
		case TRACK_INFO_DIALOG: {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DismissClickListenerAlt(this))
					.setOnCancelListener(new DismissCancelListenerAlt(this)).create();
			break;
		}
		case GETTING_TRACK_INFO: {
			ProgressDialog prog = new ProgressDialog(this);
			prog.setMessage(getString(R.string.getting_track_info));
			prog.setIndeterminate(true);
			prog.setOnCancelListener(new CancelTaskListenerAlt(this));
			dialog = prog;
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}
	
	/**
	 * The share provider gets its intent only here, so the shared text is the one current when the
	 * menu was built.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item stays only when needRefreshAction is set, and any spinner request made
		// before the menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
				showRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * After the superclass call, cancels a running info task and drops the service and background
	 * image references.
	 */
	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
		AudioService audioServiceToClose = audioService;
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;

		audioService = null;
		// Both drawables are cleared so the view no longer holds the loaded image.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Plays the tapped row's index; a negative index, possible only with a negative listOffset, is
	 * ignored.
	 */
	@Override
	protected void onListItemClick(ListView listView, View itemView, int position, long id) {
		int trackPosition = position + listOffset;
		if (trackPosition >= 0) {
			playTrackAt(trackPosition);
		}
		super.onListItemClick(listView, itemView, position, id);
	}

	/**
	 * Handled items set the flag; anything left false goes to ActionBarHelper.handleMenuItem and
	 * then to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean onOptionsItemSelected = false;
		int itemId = item.getItemId();

		switch (itemId) {
		case R.id.refresh:
			// Saves the scroll position before expansion rebuilds the list.
			saveListPosition();
			expandPlaylist();
			onOptionsItemSelected = true;
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			onOptionsItemSelected = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			onOptionsItemSelected = true;
			break;
		case R.id.repeat_mode_off:
			// Repeat items need a playlist; without one they fall through to the helpers below.
			if (playlist != null) {
				applyRepeatMode(RepeatMode.OFF, null);
				onOptionsItemSelected = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				applyRepeatMode(RepeatMode.ONE_TRACK, null);
				onOptionsItemSelected = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				applyRepeatMode(RepeatMode.ALL_TRACKS, null);
				onOptionsItemSelected = true;
			}
			break;
		case R.id.shuffle_mode_on:
			applyPlaylistMode(PlaylistMode.SHUFFLE, null);
			// Shuffle items apply the mode but still report false, so ActionBarHelper and the
			// superclass see them too.
			onOptionsItemSelected = false;
			break;
		case R.id.shuffle_mode_off:
			applyPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			onOptionsItemSelected = false;
			break;
		case R.id.share:
			Intent sendIntent = createShareIntent();
			startActivity(sendIntent);
			onOptionsItemSelected = true;
			break;
		default:
			onOptionsItemSelected = false;
		}
		if (!onOptionsItemSelected)
			onOptionsItemSelected = ActionBarHelper.handleMenuItem(this, item);
		if (!onOptionsItemSelected)
			onOptionsItemSelected = super.onOptionsItemSelected(item);
		return onOptionsItemSelected;
	}
	
	/**
	 * Saves the list position each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
		saveListPosition();
		configChanging = false;
	}


	/**
	 * For TRACK_INFO_DIALOG, each section's heading, divider and text are shown only for a
	 * non-empty field, and an empty title shows track_has_no_title. For GETTING_TRACK_INFO, it
	 * starts the fetch that fits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new ScrollToRunnableAlt(this, scrollView));
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == GETTING_TRACK_INFO) {
			if (gettingTrackInfoItem != null) {
				AudioItem aItem = gettingTrackInfoItem;

				// Three paths: live streams go to StreamInfoTask with the url as input,
				// asset items (isAsset() true) go to MetadataLoadTask, and others go to RemoteInfoTask.
				if (aItem.getUrlType().isStream()) {
					String newHtml = aItem.getUrl();
					if (hasNewHtml(newHtml)) {
						gettingTrackInfoItem = aItem;
						AudioItemCallbackAlt callback = new AudioItemCallbackAlt(this, aItem);
						StreamInfoTask infoTask = new StreamInfoTask(callback);
						trackInfoTask = infoTask;
						infoTask.execute(newHtml);
					} else {
						// Input equal to lastBad7Html shows the info with the empty
						// StreamMetadata.empty() instead of starting a task.
						showTrackInfo(aItem, StreamMetadata.empty());
					}
				} else {
					gettingTrackInfoItem = aItem;
					TrackInfoCallbackAlt callback = new TrackInfoCallbackAlt(this, aItem);
					if (aItem.isAsset()) {
						MetadataLoadTask metadataTask = new MetadataLoadTask(callback);
						trackInfoTask = metadataTask;
						try {
							String audioFile = aItem.getUrl();
							// The asset path is folder + "/" + url: folder
							// Audio103503/playlist_551595_495624_103503 with url a.ogg gives
							// Audio103503/playlist_551595_495624_103503/a.ogg. An empty or null
							// folder leaves the url alone.
							String audioFolder = playlist != null ? playlist.getFolder() : "Audio103503/playlist_551595_495624_103503";
							if (audioFolder != null && !"".equals(audioFolder))
								audioFile = audioFolder + "/" + audioFile;
							metadataTask.execute(getAssets().openFd(audioFile));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null)
								handler.post(new TrackInfoRunnableAlt(this, aItem));
						}
					} else {
						RemoteInfoTask streamTask = new RemoteInfoTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(aItem.getUrl());
					}
				}
			} else {
				// With no pending item, TrackInfoErrorRunnableAlt is posted instead.
				if (handler != null)
					handler.post(new TrackInfoErrorRunnableAlt(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null) {
			SubMenu submenu = modeItem.getSubMenu();
			if (submenu != null) {
				int modeId = getPlaylistMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				modeItem = submenu.findItem(modeId);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null) {
			SubMenu submenu = modeItem.getSubMenu();
			if (submenu != null) {
				RepeatMode mode = getRepeatMode();
				int modeId;
				switch (mode) {
				case OFF:
					modeId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					modeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					modeId = R.id.repeat_mode_all;
					break;
				default:
					modeId = R.id.repeat_mode_off;
					break;
				}
				modeItem = submenu.findItem(modeId);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Acts for expandable playlists only. EXPANDED status starts a new expansion, SAVED reloads
	 * with a one-day max age, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			LifecycleTracker.onRestart();
			PlaylistStatus status = Audio103503_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				startPlaylistLoad(24 * 60 * 60000);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
		super.onRestoreInstanceState(icicle);

		// Kept for onResume to apply to the list view.
		listState = icicle.getParcelable("listState");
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
		// Stays true until the next onPause.
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list state and every track-info field. The dialog's scroll offset is read only
	 * while the dialog shows and its view exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (gettingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		// The pending spinner request and the refresh flags come back in onCreate.
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to AudioService with a START intent unless already bound or a bind is pending. It then
	 * registers each receiver that onStop cleared, and refreshes the seek bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		LifecycleTracker.onStart(this);

		ActionBarHelper.applyThemeStyle(getSupportActionBar(), currentTheme);

		sourceType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivoro.soundeffect.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivoro.soundeffect.broadcast.STATE_CHANGED");
			filter.addAction("com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivoro.soundeffect.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivoro.soundeffect.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivoro.soundeffect.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio103503$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivoro.soundeffect.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio103503$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivoro.soundeffect.Audio103503.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivoro.soundeffect.Audio103503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivoro.soundeffect.Audio103503.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivoro.soundeffect.Audio103503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivoro.soundeffect.Audio103503.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio103503$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}

		// Until a service is present, this only disables the bar.
		updateSeekBar();

	}
	
	/**
	 * Saves an expandable playlist unless the manager is busy saving or expanding, then cancels
	 * the background task, unbinds and unregisters the receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Saves only expandable playlists, and only when Audio103503_PlaylistManager.isSavingOrExpanding(this) is
		// false.
		if (playlistExpandable && !Audio103503_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (backgroundTask != null) {
			backgroundTask.cancel(true);
			backgroundTask = null;
		}

		// Clearing serviceBindRequested lets the next onStart bind again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// Each receiver is nulled after unregistering, so onStart builds and registers a new one.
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

		// Cached views are dropped so they are looked up again after a restart;
		// hideRefreshProgress also drops any pending spinner request.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
		LifecycleTracker.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}
}
