/*
 * Lists the tracks of one playlist and drives playback by sending intents to a bound audio
 * service. The playlist is either built on the spot from resource arrays, or, when those arrays
 * make it expandable, loaded, expanded and saved by Audio103514_PlaylistManager, which answers
 * through broadcasts handled by PlaylistManagerReceiver. The shared fields playlist and
 * audioService tie the pieces together: list clicks, buttons, context-menu and options-menu
 * actions change the playlist, hand it to the service and start play, pause, stop, previous or
 * next. Shuffle and repeat modes are persisted in named shared preferences and pushed to both
 * playlists. onStart binds the service and registers three receivers, and onStop unbinds and
 * unregisters them, so service broadcasts reach this activity only while it is started. Track info
 * is fetched by asynchronous tasks started from managed dialog 3 and shown in dialog 2.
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
 * Activity that lists the tracks of the audio playlist and controls playback
 * through the audio service.
 */
public class Audio103514 extends SherlockListActivity implements View.OnClickListener {

	static boolean changingPlayer = true;

	/**
	 * Static, so one helper serves every instance; onCreate asks it, under the key "list", whether
	 * the action bar's home button should act as up.
	 */
	private static HomeUpHelper homeUpHelper = new HomeUpHelper();

	/**
	 * Registered in onStart only while null and unregistered and nulled in onStop, so a non-null
	 * value means the receiver is currently registered.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * onStop cancels this task, interrupting it if running, and clears the reference.
	 */
	private CacheRefreshTask6 infoTask;

	/** The track info view */
	private View trackInfoView;

	/** The track info scroll position */
	int trackInfoScrollY;
	/** The track info title */
	String trackInfoTitle;
	/** The track info album */
	String trackInfoAlbum;
	/** The track info artist */
	String trackInfoArtist;
	/** The track info year */
	String trackInfoYear;
	/**
	 * Holds the stream-status lines built by showTrackMetadata (online or offline state, listener
	 * counts, bitrate) or an empty string; onPrepareDialog hides the whole section when it is
	 * empty.
	 */
	String trackInfoShoutcast;
	/** The track info description */
	String trackInfoDescription;

	/** The item whose track info is being fetched */
	AudioItem pendingItem;

	/** Current loader that obtains the track info */
	TrackInfoTask infoLoader;

	/** The last value checked by isNewMetadata() */
	volatile String lastHtml;

	/**
	 * True when the resource track arrays make the playlist expandable by the playlist manager;
	 * restored from the saved bundle and checked in onRestart and onStop to reload or save the
	 * playlist.
	 */
	private boolean playlistExpandable;

	/**
	 * One-shot request for bindListAdapter to start track 0; onCreate sets it false and
	 * bindListAdapter clears it after acting on it.
	 */
	boolean playOnLoad;

	/**
	 * Set true by onRetainNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * List view state taken from the restored bundle; onResume applies it once and then clears it.
	 */
	private Parcelable listState;

	/**
	 * The refresh item exists only when showRefresh is true; if progress is requested before the
	 * options menu is built, refreshPending remembers it and onCreateOptionsMenu applies it later.
	 * Both flags are saved and restored with the instance state.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshPending;
	private boolean showRefresh;

	/**
	 * Saved and restored with the instance state; onPrepareDialog fills dialog 2 only while this
	 * is true, and onCreate uses it to choose the maximum age of the saved playlist to load.
	 */
	boolean showingTrackInfo;

	/** Offset added to list positions to get playlist indexes */
	private int listOffset;

	/** The audio playlist */
	Playlist playlist;

	TrackInfoLoader trackOperation;

	/** The seekbar accessor */
	SeekBar seekBar;

	/** The current time text view */
	TextView currentTimeView;

	/** The total time text view */
	private TextView totalTimeView;

	/** The track currently being played */
	private TextView trackTitleView;

	/**
	 * onDestroy removes both drawables from this view and drops the reference.
	 */
	private ImageView backgroundImage;

	// The default on-screen player controls
	private ImageButton playButton;
	/**
	 * Play and pause share one position: updatePlayPauseButtons always gives them opposite
	 * visibility.
	 */
	private ImageButton pauseButton;

	/** The current status text. */
	String statusText;

	/** The audio player */
	AudioService audioService;

	/**
	 * Registered in onStart when null and unregistered and nulled in onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	boolean cacheBound;

	/**
	 * When null, the cache actions of the context menu fall back to starting AudioCacheService
	 * with an intent, and isCached returns false.
	 */
	AudioCacheService audioCacheService;

	/**
	 * Same registration lifecycle as the other receivers: created in onStart, removed in onStop.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Theme style id, with -1 meaning not yet chosen; onCreate computes it once, and it is used
	 * for the action bar theme and for the theme name in share texts.
	 */
	int activity = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * A Toast instance - use the same toast over and over so as to
	 * avoid lengthy lags if you stack up toasts.
	 */
	private Toast toast = null;

	/** True if the audio service is bound. */
	boolean bound = false;

	/** True if we are binding to audio service. */
	private boolean binding = false;

	/**
	 * Feature switches for the context menu; each gates both adding its entry in
	 * onCreateContextMenu and acting on it in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareItemEnabled = true;
	private boolean shareMenuEnabled = true;

	boolean blinkVisible = false;

	/**
	 * Created with the no-argument constructor while the activity is built, so posted runnables
	 * run on that thread's looper, which lets loader results be shown from the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Captured in onCreate from the default display; stays -1 if no display is returned.
	 */
	private int displayRotation = -1;

	/** ServiceConnection for the audio service. */
	private ServiceConnection serviceConnection = new PlaybackServiceConnection3(this);

	/** ServiceConnection for the cache service. */
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection8(this);

	/**
	 * Blinks the time display while paused: the audio receiver starts it on Paused and stops it on
	 * Playing, Stopped and Preparing.
	 */
	ProgressIndicator progressIndicator = new ProgressIndicator(new BlinkRunnable6(this));

	/** Repeatedly updates the track time while playing */
	Runnable progressRunnable = new ProgressUpdateRunnable5(this);

	/** Number of milliseconds to wait between calls to update track time on UI */
	private static final int PROGRESS_UPDATE_MILLISECS = 1000;

	/**
	 * Build the "listening to" text for an item.
	 *
	 * param item the item to describe
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Example: title T, artist A, no album, year Y gives "T (A, Y)"; if the item also has a
		// public URL U the text becomes "T (A, Y) U". Empty strings count as missing, so only
		// non-empty parts and their commas appear.
		String popupText;
		if (item != null) {
			String title = item.getTitle();
			if (title != null && title.length() > 0) {

				popupText = title;

				String author = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();

				boolean hasAuthor = (author != null && author.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// The parenthesised part is added only when at least one of artist, album or year
				// is present; the branches below place commas only between parts that exist.
				if (hasAuthor || hasAlbum || hasYear) {
					popupText += " (";
					if (hasAuthor) {
						popupText += author;
						if (hasAlbum) {
							popupText += ", " + album;
						}
						if (hasYear) {
							popupText += ", " + year;
						}
					}
					else if (hasAlbum) {
						popupText += album;
						if (hasYear) {
							popupText += ", " + year;
						}
					}
					else if (hasYear) {
						popupText += year;
					}
					popupText += ")";
				}
				// A public URL is appended after the title and details, separated by one space.
				if (item.hasPublicUrl()) {
					if (popupText.length() > 0) {
						popupText += " ";
					}
					popupText += item.getUrl();
				}
			}
			else {
				// Without a title the item's URL alone is used, public or not, and an empty string
				// when there is none.
				String uri = item.getUrl();
				if (uri != null && uri.length() > 0) {
					popupText = item.getUrl();
				}
				else {
					popupText = "";
				}
			}
		}
		else {
			popupText = "";
		}

		// The text is always wrapped in the listening_to resource string, so a null item still
		// yields that template with an empty argument.
		return getString(R.string.listening_to, popupText);
	}

	/**
	 * Ask the SetRingtoneService to use a track as ringtone, notification or alarm sound.
	 *
	 * param index the playlist index of the track
	 * param type the ringtone type (1, 2 or 4)
	 */
	private void setRingtone(int index, int type) {
		// Writing a ringtone needs mounted external storage; the checks run in order storage,
		// playlist, index, stream, and each failure shows its own long toast instead of starting
		// the service.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				// An out-of-range index yields a null item, reported as "could not get selected
				// item" rather than throwing.
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				else {
					item = null;
				}
				if (item != null) {
					// Live streams cannot become ringtones, notification or alarm sounds, whatever
					// the type.
					if (item.getUrlType().isStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else if (!isGsmPhone() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// The item, the playlist folder and the type go to SetRingtoneService as
						// extras; its outcome comes back as a RINGTONE_SET or ERROR broadcast to
						// SetRingtoneReceiver.
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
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
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Ask the playlist manager to load the saved playlist.
	 *
	 * param maxAgeMillisecs the maximum age of the saved playlist
	 */
	private void requestPlaylistLoad(long maxAgeMillisecs) {
		// Sends a LOAD request for the playlist file to the playlist manager; the answer arrives
		// as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the second one
		// leads to expandPlaylist.
		Intent serviceIntent = new Intent(
				"com.mivoro.soundeffect.Audio103514.PlaylistManager.action.LOAD",
				null, this, Audio103514_PlaylistManager.class);
		serviceIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103514_playlist.json");
		serviceIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(serviceIntent);
	}

	/**
	 * Show the playlist in the list view and restore the list position.
	 *
	 * param listView the list view
	 */
	void bindListAdapter(ListView listView) {
		// A null list view skips everything, including the autoplay check. The adapter is created
		// only once; later calls swap the playlist into the existing adapter so the list keeps its
		// state.
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio103514));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restores the first visible row and its pixel offset written by savePositionState; on
			// first run both default to 0, the top of the list. The list is fetched from the
			// activity rather than from the argument.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// Because && binds tighter than ||, track 0 starts when the service is stopped, or
			// when it is paused on a different playlist. Example: paused on this playlist plays
			// nothing. The flag is cleared only when both playlist and service exist, so a call
			// made before the service is bound leaves the request pending for a later call.
			if (playOnLoad && playlist != null && audioService != null) {
				boolean playingThis = playlist.containsItemsOf(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
					playTrack(0);
				}
				playOnLoad = false;
			}
		}
	}

	/**
	 * Fill in the track info fields from an item and its stream metadata.
	 *
	 * param item the item
	 * param metadata the stream metadata (may be null)
	 */
	void showTrackMetadata(AudioItem item, StreamMetadata metadata) {
		// The empty sentinel is compared by identity with StreamMetadata.empty(), so metadata from
		// the cache-hit path in onPrepareDialog takes the else branch.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				// Example: item title "Radio" and song title "Song" give "Radio", a blank line,
				// then "Song"; an empty song title keeps the item title alone.
				trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
			}
			else {
				trackInfoTitle = item.getTitle();
			}
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStreamStatus() != 0
							? getString(R.string.metadata_status_online)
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
		}
		else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared here, so onPrepareDialog hides those sections
		// for any item shown through this method.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * Post the fetched metadata for display on the UI thread.
	 *
	 * param item the caller's AudioItem object
	 * param metadata the stream metadata
	 */
	void postTrackMetadata(final AudioItem item, final StreamMetadata metadata) {
		// Clears the loader and the pending item before posting, so onSaveInstanceState no longer
		// records a fetch in progress; the display work runs later on the handler's thread.
		infoLoader = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new PlayTrackRunnable3(this, item, metadata));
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
		infoLoader = null;
	}

	/**
	 * Freshly filled info opens at the top, not at the scroll position saved for an earlier one.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Update the appearance of the shuffle mode indicator.
	 *
	 * param mode the playlist mode
	 */
	void updateShuffleIndicator(final PlaylistMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			// Any mode other than SHUFFLE, including the default branch, shows the shuffle-off
			// icon.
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
	 * Set the shuffle mode.
	 *
	 * @param mode the PlaylistMode to set
	 * @param message a message to display to the user (may be empty)
	 */
	private void setShuffleMode(final PlaylistMode mode, final String message) {
		// The local playlist is updated first so that hasSameShuffle below can compare the service
		// playlist against the freshly shuffled order.
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// sync the audio service playlist with the new mode

		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.setPlaylistMode(mode);
			// Skipping a second shuffle when the orders already match keeps the service and the
			// list showing tracks in the same sequence.
			if (mode == PlaylistMode.SHUFFLE) {
				// only shuffle if it is not already in the same order as ours
				boolean diff = true;
				if (playlist != null) {
					diff = !audioServicePlaylist.hasSameShuffle(playlist);
				}
				if (diff) {
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Written to the same named preferences that getShuffleMode reads; commit is synchronous,
		// so the next read sees the new mode. A null or empty message, as passed from the options
		// menu, shows no toast.
		SharedPreferences audioPreferences = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
		if (audioPreferences != null) {
			SharedPreferences.Editor editor = audioPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Update the appearance of the repeat mode indicator.
	 *
	 * param mode the repeat mode
	 */
	void updateRepeatIndicator(final RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_indicator_repeat_off
				));
				break;

			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_indicator_repeat_one
				));
				break;

			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_indicator_repeat_all
				));
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_indicator_repeat_off
				));
				break;
			}
		}
	}

	/**
	 * Set the repeat mode.
	 *
	 * param mode the RepeatMode to set
	 * param message a message to display to the user (may be empty)
	 */
	private void setRepeatMode(final RepeatMode mode, final String message) {
		// The service and the local playlist both receive the mode, and it is persisted under
		// REPEAT_MODE for getRepeatMode; a null or empty message suppresses the toast.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		updateRepeatIndicator(mode);

		SharedPreferences audioPreferences = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
		if (audioPreferences != null) {
			SharedPreferences.Editor editor = audioPreferences.edit();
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
	 * Update the Play/Pause buttons state.
	 *
	 * param isPlaying true if a track is playing
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		// Pause is shown only when the caller says a track is playing and the service is playing
		// this activity's playlist; playback of another playlist leaves the play button visible.
		boolean isPlayingFromPlaylist = false;
		if (isPlaying) {
			isPlayingFromPlaylist = isPlayingPlaylist();
		}

		// Buttons are looked up lazily and cached, so this also works before onCreate's own lookup
		// has stored them.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingFromPlaylist) {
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
			if (isPlayingFromPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Check whether a cached copy of the given URI exists.
	 *
	 * param uri the track URI
	 */
	boolean isCached(String uri) {
		// False without a bound cache service or for a null or empty URI; otherwise it asks the
		// service for the cache path and checks that the file exists.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Has this value not been seen before?
	 *
	 * param html the value to check
	 * return true if it is not null and differs from the last one
	 */
	boolean isNewMetadata(final String html) {
		// Example: with lastHtml equal to a stream URL, passing that same URL returns false and
		// onPrepareDialog posts empty metadata instead of starting a fetch; null always returns
		// false.
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * Play the specified track.
	 *
	 * param index the index of the track to play
	 */
	private void playTrack(final int index) {
		// The current index is set even when playback cannot start. Requires the list adapter to
		// be set, because the item is looked up through it at the same index as the playlist.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		if ((AudioItem) getListAdapter().getItem(index) != null && audioService != null) {
			// Hands this playlist to the service before the play intent so that TRACK_INDEX refers
			// to these tracks.
			audioService.setPlaylist(playlist);
			audioService.applyPlaylist();
			audioService.setChangingPlayer(false);

			Intent serviceIntent = new Intent(
					audioService.getPlayAction(),
					null, this, audioService.getClass());
			serviceIntent.putExtra(
					"com.mivoro.soundeffect.extra.TRACK_INDEX", index
			);
			startService(serviceIntent);

			// Clearing the cached title view makes updateSeekBar look it up again and write the
			// service's now-playing text, because it sets the title only when this field is null.
			trackTitleView = null;
			// Binding with the same play intent when not yet bound; the binding flag stops onStart
			// from starting a second bind.
			if (!bound) {
				binding = true;
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	/** Show the specified message as a toast. */
	private void showToast(String message) {

		// A single Toast is reused and only its text replaced, so rapid messages replace each
		// other instead of queueing; null or empty messages are ignored.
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
	 * Get the display name of a ringtone type.
	 *
	 * param type the ringtone type (1, 2 or 4)
	 */
	private String getRingtoneTypeName(int type) {
		// Maps the ringtone types used in this class: 1 is the ringtone, 2 the notification sound
		// and 4 the alarm sound; any other value throws IllegalArgumentException.
		String name;
		switch (type) {
		case 1:
			name = getString(R.string.ringtone);
			break;

		case 2:
			name = getString(R.string.notification_sound);
			break;

		case 4:
			name = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/** Set the total time string */
	private void setTotalTime(String text) {
		// The view is found once and cached; if the layout lacks it the text is dropped.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/** Set the current time string */
	final void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Ask the playlist manager to expand the playlist from the track resources.
	 */
	final void expandPlaylist() {
		// Builds a playlist with folder, fetch mode and the persisted modes, stores it as the
		// manager's current playlist, and asks the manager to fill it from the resource arrays and
		// save it. Completion arrives as PLAYLIST_EXPANDED, which hides the progress wheel shown
		// here.
		Intent serviceIntent = new Intent(
			"com.mivoro.soundeffect.Audio103514.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio103514_PlaylistManager.class
		);

		Playlist newPlaylist = new PlaylistBuilder(this)
				.setFolder("Audio103514/playlist_551595_495624_103514")
				.setFetchMode(PlaylistType.AUTOMATIC)
				.setPlaylistMode(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setClassName(getClass().getName())
				.build();

		if (newPlaylist != null) {

			// Must happen before startService so the manager finds this playlist when it handles
			// EXPAND.
			Audio103514_PlaylistManager.setCurrentPlaylist(newPlaylist);

			serviceIntent.putExtra(
					"com.mivoro.soundeffect.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio103514_track_files);
			serviceIntent.putExtra(
					"com.mivoro.soundeffect.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio103514_track_titles);
			serviceIntent.putExtra(
					"com.mivoro.soundeffect.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio103514_track_descriptions);
			serviceIntent.putExtra(
					"com.mivoro.soundeffect.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio103514_track_types);
			serviceIntent.putExtra(
					"com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103514_playlist.json");
			serviceIntent.putExtra(
					"com.mivoro.soundeffect.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(serviceIntent);

			showRefreshProgress();
		}
		else {
			// On failure the list is bound with whatever playlist the activity already holds.
			Toast.makeText(
					this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

			// if our expansion didn't work for some reason, try to list what we have
			bindListAdapter(getListView());
		}
	}

	/**
	 * Set the status text displayed to the user.
	 *
	 * param text the text to set as the title
	 */
	final void setTrackTitle(final String text) {
		// Kept in statusText so it survives recreation through the saved bundle and can be
		// compared with the no_track text by AudioServiceReceiver.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Get the playlist repeat mode from the settings.
	 *
	 * return the current RepeatMode
	 */
	final RepeatMode getRepeatMode() {
		// The stored name defaults to OFF; a stored name that matches no constant makes valueOf
		// throw IllegalArgumentException. The fallback to the playlist's or the service's mode is
		// reached only when no preferences object is returned.
		RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = RepeatMode.valueOf(
					prefs.getString(
							"REPEAT_MODE",
							RepeatMode.OFF.name()));
		}

		if (mode == null) {
			mode = RepeatMode.OFF;
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
		}

		return mode;
	}

	/**
	 * Get the shuffle mode from the settings.
	 *
	 * return the current PlaylistMode
	 */
	final PlaylistMode getShuffleMode() {
		// Same scheme as getRepeatMode: PLAYLIST_MODE defaults to SEQUENTIAL, and the playlist or
		// service mode is consulted only when preferences are unavailable.
		PlaylistMode mode = null;

		SharedPreferences prefs = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = PlaylistMode.valueOf(
					prefs.getString(
							"PLAYLIST_MODE",
							PlaylistMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			mode = PlaylistMode.SEQUENTIAL;
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			}
			else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			}
		}

		return mode;
	}

	/**
	 * Save the list position and the playlist state.
	 */
	private void savePositionState() {
		// Records the first visible position and its top pixel offset (0 when no row is laid out),
		// which bindListAdapter passes to setSelectionFromTop.
		int listIndex = getListView().getFirstVisiblePosition();
		View listTop = getListView().getChildAt(0);
		int listTopIndex = listTop == null ? 0 : listTop.getTop();

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTopIndex);
				// Player state and current index are saved only when a playlist exists; all values
				// are written in one synchronous commit.
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/** True if the audio service is playing this activity's playlist. */
	final boolean isPlayingPlaylist() {
		// True only when the service is bound, this activity has a playlist, and that playlist
		// contains the items of the service's playlist.
		return audioService != null && playlist != null && playlist.containsItemsOf(audioService.getPlaylist());
	}

	/**
	 * Sync the audio service with the playlist that is passed in.
	 *
	 * Keeps the current track and player state of the audio service playlist.
	 *
	 * param newPlaylist the playlist to sync up to the existing one
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		// Gives newPlaylist to the service while keeping the service's current track and player
		// state. If the service's playlist does not share items with newPlaylist, the method
		// returns without changing the service.
		if (audioService != null && newPlaylist != null) {
			Playlist p = audioService.getPlaylist();
			if (p != null) {
				Playlist.verifyState();
				// When the service playlist already equals this activity's playlist, only the
				// player state is copied over before handing newPlaylist to the service.
				if (!p.isEqualTo(playlist)) {
					if (!p.containsItemsOf(newPlaylist)) {
						return;
					}
					int currentTrackIndex = p.getCurrentIndex();
					// Trusts the service playlist's index only when it points at the item the
					// service is actually on. Example: index 3 holds a different item, so the
					// service's item is searched in newPlaylist, first as an object and then by
					// URL; found at 5, index 5 becomes current.
					if (currentTrackIndex == -1
							|| !AudioItem.isSame(p.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem oldItem = audioService.getCurrentItem();
						if (oldItem != null) {
							currentTrackIndex = newPlaylist.indexOf(oldItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUrl(oldItem.getUrl());
							}
						}
						else {
							currentTrackIndex = -1;
						}
					}
					// An index of -1 or out of range leaves newPlaylist's own current index
					// untouched.
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			// Without an existing service playlist the new one is applied as is.
			audioService.setPlaylist(newPlaylist);
			audioService.applyPlaylist();
		}
	}

	/**
	 * Reports true unless the telephony service says the phone type is NONE, so any phone radio
	 * counts; it also defaults to true when no TelephonyManager is returned.
	 */
	private boolean isGsmPhone() {
		boolean gsm = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			gsm = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return gsm;
	}

	/**
	 * Prefers the service's now-playing text when a track is prepared, ignoring the no_track
	 * placeholder, and appends the current item's public URL. Otherwise it describes the
	 * playlist's current item, and when the text is still empty it falls back to the theme name.
	 */
	private Intent buildShareIntent() {
		String nowPlayingText = "";
		if (audioService != null && audioService.isPrepared()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 &&
					!trackTitle.equals(getString(R.string.no_track))) {
				nowPlayingText = getString(R.string.listening_to, trackTitle);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.hasPublicUrl()) {
				if (nowPlayingText.length() > 0) {
					nowPlayingText += " ";
				}
				nowPlayingText += item.getUrl();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
		}

		String shareText = nowPlayingText.length() == 0
				? getString(R.string.listening_to, ActionBarHelper.getThemeName(this, activity))
				: nowPlayingText;

		// create the share intent
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

		return shareIntent;
	}

	/** Show the refresh button as a progress wheel. */
	private void showRefreshProgress() {
		// Without a refresh item yet, the request is remembered in refreshPending and applied by
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		}
		else {
			refreshPending = true;
		}
	}

	/** Hide the progress wheel and restore the refresh button. */
	final void hideRefreshProgress() {
		// Clearing the action view restores the normal refresh icon; the pending flag is cleared
		// in either case.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshPending = false;
	}

	/**
	 * Update the seek bar to make its properties
	 * match the player state.
	 */
	final void updateSeekBar() {
		// The seek bar is found again on every call because onStop clears the field. It is enabled
		// only while the service plays this activity's playlist.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				// Before the track is prepared, duration and position are unknown, so only the
				// progress is reset to 0.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					// A position or duration of -1 is shown as "0:00".
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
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
					// Schedules the first progress tick one second later; progressRunnable keeps
					// the display moving while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, PROGRESS_UPDATE_MILLISECS);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// A new listener is attached on every call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Stores the current playlist in the manager before starting SAVE, so the manager writes this
	 * playlist to the playlist file; the result comes back as PLAYLIST_SAVED.
	 */
	final void savePlaylist() {
		Intent serviceIntent = new Intent(
				"com.mivoro.soundeffect.Audio103514.PlaylistManager.action.SAVE",
				null, this, Audio103514_PlaylistManager.class);
		serviceIntent.putExtra(
				"com.mivoro.soundeffect.PlaylistManager.extra.FILENAME",
				"Audio103514_playlist.json");
		Audio103514_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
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
			int id = view.getId();
			// Play hands this playlist to the service and starts the current index, or 0 without a
			// playlist, with player type 0.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.applyPlaylist();
					Intent serviceIntent = new Intent(
							audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.mivoro.soundeffect.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// When the service plays this playlist the service skips; otherwise only the
				// playlist cursor moves and the rows are redrawn, without starting playback.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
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
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				// Toggles between the two shuffle modes, reading the persisted mode rather than
				// the playlist's.
				if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting each new
				// mode.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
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
		// The item id holds the clicked list position (onCreateContextMenu adds entries with
		// info.position as the id), so adding listOffset gives the playlist index; the group id
		// selects the action, and -1 ids go to the superclass.
		int itemId = item.getItemId();
		boolean handled;
		if (itemId != -1) {
			int index = listOffset + itemId;
			switch (item.getGroupId()) {
			// Groups 1, 2 and 3 map to ringtone types 1, 2 and 4 respectively, each only when its
			// feature switch is on.
			case 1:
				if (ringtoneEnabled) {
					setRingtone(index, 1);
				}
				break;

			case 2:
				if (notificationEnabled) {
					setRingtone(index, 2);
				}
				break;

			case 3:
				if (alarmEnabled) {
					setRingtone(index, 4);
				}
				break;

			case 4:
				if (shareItemEnabled) {
					Intent shareIntent;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String nowPlayingText = buildNowPlayingText(audioItem);
							// Same fallback as buildShareIntent: an empty description is replaced
							// by the theme name.
							String shareText = nowPlayingText.length() == 0
									? getString(R.string.listening_to,
											ActionBarHelper.getThemeName(this, this.activity))
									: nowPlayingText;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						shareIntent = null;
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.getUrlType().isStream();
						// The item is stored before showDialog so that onPrepareDialog for dialog
						// 3 finds it and starts the matching info loader.
						pendingItem = audioItem;
						// dialog 3: getting track info
						showDialog(3);
					}
				}
				break;

			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// Only cacheable, non-stream items are downloaded; a bound cache service is
					// called directly and break skips the intent fallback. This group asks for
					// autoplay after download, group 12 does not.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getUrlType().isStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUrl(), false, true);
							break;
						}
						Intent serviceIntent = new Intent("com.mivoro.soundeffect.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", audioItem.getUrl());
						serviceIntent.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY", true);
						startService(serviceIntent);
					}
				}
				break;

			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getUrlType().isStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUrl(), false, false);
							break;
						}
						Intent serviceIntent = new Intent("com.mivoro.soundeffect.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", audioItem.getUrl());
						serviceIntent.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY", false);
						startService(serviceIntent);
					}
				}
				break;

			case 13:
				// Cancelling needs the bound cache service; there is no intent fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUrl());
					}
				}
				break;

			case 14:
				playTrack(index);
				break;

			case 15:
				playTrack(index);
				break;

			case 16:
				// Pause and stop act only when the service is playing this playlist and the index
				// is selectable, and the playlist is applied to the service first.
				if (audioService != null && playlist != null
						&& playlist.containsItemsOf(audioService.getPlaylist()) && playlist.isSelectable(index)) {
					audioService.applyPlaylist();
					audioService.setChangingPlayer(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17:
				if (audioService != null && playlist != null
						&& playlist.containsItemsOf(audioService.getPlaylist()) && playlist.isSelectable(index)) {
					audioService.applyPlaylist();
					audioService.setChangingPlayer(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			// Restarts from position 0 when this playlist is playing, and resets the item's stored
			// progress in the cache service whenever that service is bound; rows are redrawn only
			// if something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed;
					if (playlist.containsItemsOf(audioService.getPlaylist()) && playlist.isSelectable(index)) {
						audioService.applyPlaylist();
						audioService.setChangingPlayer(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemName(index), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemName(index), 0);
						changed = true;
					}
					else {
						changed = false;
					}
					if (changed) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.getUrl());
							break;
						}
						Intent serviceIntent = new Intent("com.mivoro.soundeffect.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", audioItem.getUrl());
						startService(serviceIntent);
					}
				}
				break;

			default:
				// Unknown groups return the superclass result directly instead of reporting
				// handled.
				return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The controls are inflated into the stub; NO_ID keeps the inflated view's own id, so
		// lookups by R.id.play and similar still work.
		setContentView(R.layout.audio_list);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
			else {
				TextView titleView = (TextView) controls.findViewById(R.id.track_title);
				if (titleView != null) {
					// parseColor throws IllegalArgumentException for a string it cannot parse, in
					// which case the default color stays.
					try {
						titleView.setTextColor(Color.parseColor("#bebebe"));
					}
					catch (IllegalArgumentException e) {
						// keep the default text color
					}
				}
			}
		}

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

		// The theme style is chosen only while the field still holds the -1 sentinel.
		if (this.activity == -1) {
			this.activity = ActionBarHelper.getThemeStyle(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setHomeUpEnabled(actionBar, false, homeUpHelper.shouldUseHomeAsUp(this, "list"));
			ActionBarHelper.applyActivityTheme(this, actionBar, this.activity);
		}

		ListView listView = getListView();
		// The list's long-press menu is built by onCreateContextMenu and handled by
		// onContextItemSelected.
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.load(backgroundImage, getResources(), R.drawable.audio103514_background_image);
		}
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(2134061875);
		}

		boolean restoringTrackInfo;
		// Restores the track info texts, the status line and the refresh flags. restoringTrackInfo
		// is true when a fetch was pending or the info dialog was showing.
		if (savedInstanceState != null) {
			boolean wasShowing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			String msg = "got mLastBad7Html: " + lastHtml;
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = pendingItem != null ? true : wasShowing;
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
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			showRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		playOnLoad = false;
		// When the manager is idle, an expandable playlist is loaded by the manager, passing
		// 86400000 ms (24 hours) as the maximum age, or 0 when track info is being restored;
		// otherwise the playlist is built directly from the resource arrays and bound at once.
		if (!Audio103514_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio103514_track_types,
					R.array.Audio103514_track_files);
			if (playlistExpandable) {
				showRefresh = true;
				// reload a saved playlist up to one day old, unless restoring track info
				requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				playlist = new PlaylistBuilder(this)
						.setFolder("Audio103514/playlist_551595_495624_103514")
						.setTracks(this, R.array.Audio103514_track_files,
								R.array.Audio103514_track_titles,
								R.array.Audio103514_track_descriptions,
								R.array.Audio103514_track_types)
						.setFetchMode(PlaylistType.AUTOMATIC)
						.setPlaylistMode(getShuffleMode())
						.setRepeatMode(getRepeatMode())
						.setClassName(getClass().getName())
						.build();
				bindListAdapter(listView);
			}
		}
		else {
			// While the manager is busy, expandability is computed only on a fresh start because a
			// restored bundle already holds it; an expansion in progress shows the progress wheel.
			if (savedInstanceState == null) {
				showRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio103514_track_types, R.array.Audio103514_track_files);
			}
			if (Audio103514_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleTracker.attachContent(this, (LinearLayout) findViewById(R.id.contentLayout));
		ScreenHelper.apply(this);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// Positions are converted with listOffset; the menu stays empty when the index is invalid.
		// Entries use info.position as their id, which onContextItemSelected converts back.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with a phone radio, matching the check in
			// setRingtone.
			if (ringtoneEnabled && isGsmPhone()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareItemEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Managed dialogs: 0 is the about box, 2 the track info view and 3 the indeterminate
		// progress shown while info loads. Creation happens once per id, and onPrepareDialog
		// refreshes contents each time one is shown.
		switch (id) {
		case 0:
			dialog = AboutDialogBuilder.createAboutDialog(this);
			break;

		case 2:
			// track info
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its fields and scroll position.
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogClickListener2(this))
					.setOnCancelListener(new DialogCancelListener3(this))
					.create();
			break;

		case 3: {
			// getting track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			// Cancelling this dialog is handled by CancelLoadListener.
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new CancelLoadListener(this));
			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {

			// Locate MenuItem with ShareActionProvider
			MenuItem item = menu.findItem(R.id.share);

			// Fetch and set up the ShareActionProvider
			if (item != null) {
				// The share history file keeps the provider's ranking of share targets; the intent
				// is built once here, when the menu is created.
				ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(buildShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item is kept only when needed, and any progress requested before the menu
		// existed is applied now.
		if (showRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Cancels a running info loader and drops the pending item and the service reference, then
		// releases the background drawables.
		LifecycleTracker.onDestroy(this);

		super.onDestroy();

		AudioService oldService = audioService;

		if (infoLoader != null) {
			infoLoader.cancel(true);
			infoLoader = null;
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
	 * Play the clicked track.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Negative playlist indexes are ignored; the superclass is still notified.
		if (position + listOffset >= 0) {
			playTrack(position + listOffset);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean performed = false;

		// The shuffle cases leave performed false, so those items also pass on to ActionBarHelper
		// and the superclass; the repeat cases count as handled only when a playlist exists.
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(
						audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(serviceIntent);
			}
			performed = true;
			break;

		case R.id.refresh:
			// Saving the position first lets bindListAdapter restore the same scroll position
			// after expansion rebinds the list.
			savePositionState();
			expandPlaylist();
			performed = true;
			break;

		case R.id.share:
			startActivity(buildShareIntent());
			performed = true;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(
					PlaylistMode.SHUFFLE,
					null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(
					PlaylistMode.SEQUENTIAL,
					null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(
						RepeatMode.OFF,
						null);
				performed = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(
						RepeatMode.ONE_TRACK,
						null);
				performed = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(
						RepeatMode.ALL_TRACKS,
						null);
				performed = true;
			}
			break;

		// Always shows the no_current_track toast, whether or not a playlist exists.
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
			}
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			performed = true;
			break;
		}

		if (!performed) {
			performed = ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
		}

		return performed;
	}

	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();

		// List position and playlist state are stored on every pause, so bindListAdapter can
		// restore them later.
		savePositionState();

		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled only while showingTrackInfo is set. Each section (artist, album,
		// year, stream status, description) has its heading, divider and text shown together when
		// its value is non-empty and hidden together otherwise.
		if (id == 2) {
			// track info
			if (showingTrackInfo && trackInfoView != null) {

				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A missing or empty title shows the track_has_no_title text instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
				else {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}
				else {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}
				else {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}
				else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
				else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// restore the remembered scroll position
						final ScrollView trackInfoScroller =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (trackInfoScroller != null) {
							// Posted to the scroll view so the saved offset is applied after the
							// new text has been laid out.
							trackInfoScroller.post(new ScrollToPositionRunnable2(this, trackInfoScroller));
						}
					}
				}
			}
		}
		else if (id == 3) {
			// getting track info: start the task that loads it
			AudioItem item = pendingItem;
			// Picks the loader: streams use StreamInfoTask unless isNewMetadata reports the URL as
			// already seen, assets use MetadataLoadTask on a file descriptor, and other items use
			// RemoteInfoTask. With no pending item an error runnable is posted.
			if (item != null) {
				if (item.getUrlType().isStream()) {
					if (isNewMetadata(item.getUrl())) {
						pendingItem = item;
						TrackLoadListener4 loadListener = new TrackLoadListener4(this, item);
						StreamInfoTask shoutcastTask = new StreamInfoTask(loadListener);
						infoLoader = shoutcastTask;
						shoutcastTask.execute(new String[] { item.getUrl() });
					}
					else {
						postTrackMetadata(item, StreamMetadata.empty());
					}
				}
				else {
					pendingItem = item;
					TrackInfoListener infoListener = new TrackInfoListener(this, item);
					if (item.isAsset()) {
						MetadataLoadTask assetTask = new MetadataLoadTask(infoListener);
						infoLoader = assetTask;
						try {
							String uri = item.getUrl();
							// Example: folder "F" and item URL "a.ogg" open the asset "F/a.ogg";
							// an empty or null folder uses the URL alone.
							String folder = playlist != null ? playlist.getFolder() : "Audio103514/playlist_551595_495624_103514";
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException e) {
							e.printStackTrace();
							infoLoader = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable4(this, item));
							}
						}
					}
					else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
						infoLoader = remoteTask;
						remoteTask.execute(new String[] { item.getUrl() });
					}
				}
			}
			else if (handler != null) {
				handler.post(new TrackInfoErrorRunnable4(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the persisted shuffle and repeat modes each time
		// the menu is shown; any other repeat mode checks the off entry.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == PlaylistMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = getRepeatMode();
				int itemId;
				switch (mode) {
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
					break;
				}
				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on restart: an expanded status expands again, a
		// saved status reloads the file with a 24-hour maximum age.
		if (playlistExpandable) {
			LifecycleTracker.onRestart();
			PlaylistStatus status = Audio103514_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		// Kept until onResume, when the list view exists to receive it.
		listState = inState.getParcelable("listState");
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
		// Marks that a configuration change is in progress; onPause resets the flag.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// save the state of the list view

		listState = getListView().onSaveInstanceState();
		// The same list state is also kept in the field, which the next onResume applies.
		outState.putParcelable("listState", listState);

		// A pending item is saved only when a fetch is in progress, so onCreate can restart it
		// after recreation.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastHtml);

		// save the state of any track info dialog

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is not written.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View sview = trackInfoView.findViewById(R.id.scrollview);
				if (sview != null) {
					trackInfoScrollY = sview.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", showRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// save the current status text
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		LifecycleTracker.onStart(this);

		// Applies the chosen theme style on every start, since the action bar may have been
		// recreated.
		ActionBarHelper.applyThemeStyle(getSupportActionBar(), activity);

		streamMode = PodcastPreferences.getPlayerType(this);

		// Binds only when neither bound nor already binding, so onStart and playTrack never bind
		// twice; the binding flag is reset in onStop.
		if (!bound && !binding) {
			binding = true;
			Intent bindIntent = new Intent(
				"com.mivoro.soundeffect.audio.action.START",
				null,
				this,
				AudioService.class
			);
			bindIntent.putExtra(
					"com.mivoro.soundeffect.extra.PLAYER_TYPE",
					0);
			bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// The first action creates the filter and the rest are added to it; the default
			// category is added as well. The receiver is registered here and unregistered in
			// onStop.
			String[] actions = new String[] {
					"com.mivoro.soundeffect.broadcast.STATE_CHANGED",
					"com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED",
					"com.mivoro.soundeffect.broadcast.POSITION_CHANGED",
					"com.mivoro.soundeffect.broadcast.TRACK_CHANGED",
					"com.mivoro.soundeffect.broadcast.ERROR",
					};
			IntentFilter filter = null;
			for (String action : actions) {
				if (filter == null) {
					filter = new IntentFilter(action);
				}
				else if (action != null) {
					filter.addAction(action);
				}
			}
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			String[] actions = new String[] {
					"com.mivoro.soundeffect.SetRingtoneService.RINGTONE_SET",
					"com.mivoro.soundeffect.SetRingtoneService.ERROR",
					};
			IntentFilter filter = null;
			for (String action : actions) {
				if (filter == null) {
					filter = new IntentFilter(action);
				}
				else if (action != null) {
					filter.addAction(action);
				}
			}
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		// internal playlist broadcast messages
		if (playlistManagerReceiver == null) {
			// Broadcasts from the playlist manager answering LOAD, SAVE and EXPAND requests.
			String[] actions = new String[] {
					"com.mivoro.soundeffect.Audio103514.PlaylistManager.broadcast.PLAYLIST_LOADED",
					"com.mivoro.soundeffect.Audio103514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
					"com.mivoro.soundeffect.Audio103514.PlaylistManager.broadcast.PLAYLIST_SAVED",
					"com.mivoro.soundeffect.Audio103514.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
					"com.mivoro.soundeffect.Audio103514.PlaylistManager.broadcast.ERROR",
					};
			IntentFilter filter = null;
			for (String action : actions) {
				if (filter == null) {
					filter = new IntentFilter(action);
				}
				else if (action != null) {
					filter.addAction(action);
				}
			}
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// this might not take effect immediately if we are just binding now
		updateSeekBar();

	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable && !Audio103514_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		// unbind service, if bound

		if (bound) {
			unbindService(serviceConnection);
			bound = false;
			binding = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up fresh after the next start; the progress
		// wheel is also removed.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();

		LifecycleTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

	//---------------------------------------------------------------------------
	// Audio Service Receiver

	/**
	 * Receive intents from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * The activity whose fields and views this receiver updates.
		 */
		final Audio103514 activity;

		/**
		 * Constructor.
		 *
		 * param act the activity instance
		 */
		public AudioServiceReceiver(Audio103514 act) {
			activity = act;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's playlist.
			if (activity.isPlayingPlaylist()) {
				if ("com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String trackTitle = intent.getStringExtra(
							"com.mivoro.soundeffect.extra.NOW_PLAYING_TEXT"
					);
					// An empty title shows the no_track text; while stopped, any other existing
					// status line is blanked instead of showing the new title.
					if (trackTitle == null || trackTitle.length() == 0) {
						trackTitle = activity.getString(R.string.no_track);
					}
					else if (activity.audioService != null) {
						PlayerState playerState = activity.audioService.getPlayerState();
						if (playerState == PlayerState.Stopped) {
							if (activity.statusText != null &&
									!activity.statusText.equals(
											activity.getString(R.string.no_track))) {
								trackTitle = "";
							}
						}
					}
					activity.setTrackTitle(trackTitle);
				}
				else if ("com.mivoro.soundeffect.broadcast.TRACK_CHANGED".equals(action)) {
					// nothing to do
				}
				else if ("com.mivoro.soundeffect.broadcast.POSITION_CHANGED".equals(action)) {
					// Position updates are applied only when the seek bar has been found.
					if (activity.seekBar != null) {
						int position = intent.getIntExtra(
								"com.mivoro.soundeffect.extra.SEEK_POSITION",
								0);
						activity.seekBar.setProgress(position);
						activity.setCurrentTime(TimeFormatter.format(position));
					}
				}
				else if ("com.mivoro.soundeffect.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra(
							"com.mivoro.soundeffect.extra.STATE");
					intent.getIntExtra(
							"com.mivoro.soundeffect.extra.PLAYER_TYPE",
							0);
					// The state name must match a PlayerState constant; the player type extra is
					// read but not used.
					PlayerState playerState = PlayerState.valueOf(stateName);
					switch (playerState) {
					case Playing:

						// initialize the progress bar first
						activity.updateSeekBar();

						// Playing refreshes the seek bar first, then shows pause, stops blinking
						// and makes the time visible again.
						activity.updatePlayPauseButtons(true);

						if (activity.progressIndicator != null &&
								activity.currentTimeView != null) {
							activity.progressIndicator.stopBlinking();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}

						break;

					case Paused:
						// Paused shows the play button and starts the time blink.
						activity.updatePlayPauseButtons(false);
						if (activity.progressIndicator != null) {
							activity.progressIndicator.startBlinking();
						}
						break;

					case Stopped:

						// Stopped resets the bar and time to zero, shows play and stops blinking.
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}

						activity.setCurrentTime("0:00");

						activity.updatePlayPauseButtons(false);
						if (activity.progressIndicator != null &&
								activity.currentTimeView != null) {
							activity.progressIndicator.stopBlinking();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}

						// if stopped, hide any title that does
						// not equal the "no track" message
						if (activity.statusText != null &&
								!activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;

					case Preparing:
						if (activity.audioService != null) {
							// Preparing shows the new now-playing text and resets progress, since
							// the new track starts at position zero.
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);
						if (activity.progressIndicator != null &&
								activity.currentTimeView != null) {
							activity.progressIndicator.stopBlinking();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}

						// the new track will be at position zero
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}

						activity.setCurrentTime("0:00");
						break;

					default:
						break;
					}

					// the state changed, so redisplay the playlist rows
					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					// Any state change redraws the rows so they reflect the current track and
					// state.
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivoro.soundeffect.broadcast.ERROR".equals(action)) {
					String errorMsg = intent.getStringExtra(
							"com.mivoro.soundeffect.extra.ERROR_MESSAGE");
					// An error message replaces the status line; a missing message leaves it
					// unchanged.
					if (errorMsg != null) {
						activity.setTrackTitle(errorMsg);
					}
				}
			}
		}
	}

	//---------------------------------------------------------------------------
	// SetRingtoneService Receiver

	/**
	 * Receive intents from the SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		/**
		 * Both actions are received but neither changes anything in the activity.
		 */
		final Audio103514 activity;

		/**
		 * Constructor.
		 *
		 * param act the activity instance
		 */
		public SetRingtoneReceiver(Audio103514 act) {
			activity = act;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to do
			}
			else if ("com.mivoro.soundeffect.SetRingtoneService.ERROR".equals(action)) {
				// nothing to do
			}
		}
	}

	//---------------------------------------------------------------------------
	// Playlist Manager Receiver

	/**
	 * Receive intents from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * The activity whose playlist, list and indicators this receiver replaces and refreshes.
		 */
		final Audio103514 activity;

		public PlaylistManagerReceiver(Audio103514 act) {
			activity = act;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isPlaying is true when the service has no playlist yet, or when its playlist
			// contains the loaded one's items; only then is the new playlist pushed to the service
			// afterwards.
			if ("com.mivoro.soundeffect.Audio103514.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isPlaying = false;
				if (activity.audioService != null) {
					if (activity.audioService.getPlaylist() != null) {
						if (activity.audioService.getPlaylist().containsItemsOf(activity.playlist)) {
							isPlaying = true;
						}
					}
					else {
						isPlaying = true;
					}
				}

				// keep the current repeat and shuffle modes for the loaded playlist
				RepeatMode rptMode = activity.getRepeatMode();
				// The persisted modes are read before the playlist is replaced, so the loaded
				// playlist gets the user's current shuffle and repeat settings.
				PlaylistMode shfMode = activity.getShuffleMode();

				Playlist newPlaylist = Audio103514_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(rptMode);
					activity.playlist.setPlaylistMode(shfMode);
					// Syncing first keeps the service's current track and state, then the list is
					// rebound, indicators refreshed and the playlist saved again.
					activity.syncPlaylist(activity.playlist);
					activity.bindListAdapter(activity.getListView());
					activity.updateShuffleIndicator(activity.getShuffleMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					activity.savePlaylist();
					if (isPlaying) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.applyPlaylist();
					}
					activity.updateSeekBar();
					if (activity.audioService != null) {
						// A paused service starts the time blink immediately, since no
						// STATE_CHANGED broadcast comes after a load.
						if (activity.isPlayingPlaylist()) {
							PlayerState playerState = activity.audioService.getPlayerState();
							if (playerState == PlayerState.Paused) {
								if (activity.progressIndicator != null) {
									activity.progressIndicator.startBlinking();
								}
							}
						}
					}
				}
			}
			else if ("com.mivoro.soundeffect.Audio103514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// no saved playlist, so expand it
				activity.expandPlaylist();
			}
			else if ("com.mivoro.soundeffect.Audio103514.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same handling as a load, except that no save is started here because the expand
				// request already set SAVE_AFTER_EXPANDING.
				boolean isPlaying = false;
				if (activity.audioService != null) {
					if (activity.audioService.getPlaylist() != null) {
						if (activity.audioService.getPlaylist().containsItemsOf(activity.playlist)) {
							isPlaying = true;
						}
					}
					else {
						isPlaying = true;
					}
				}

				// keep the current repeat and shuffle modes for the loaded playlist
				RepeatMode rptMode = activity.getRepeatMode();
				PlaylistMode shfMode = activity.getShuffleMode();

				Playlist newPlaylist = Audio103514_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(rptMode);
					activity.playlist.setPlaylistMode(shfMode);
					activity.syncPlaylist(activity.playlist);
					activity.bindListAdapter(activity.getListView());
					activity.updateShuffleIndicator(activity.getShuffleMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					if (isPlaying) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.applyPlaylist();
					}
				}
				// Hidden even when no playlist is available, so the progress wheel never stays on
				// after expansion ends.
				activity.hideRefreshProgress();
			}
			else if ("com.mivoro.soundeffect.Audio103514.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			}
			else if ("com.mivoro.soundeffect.Audio103514.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status must name a PlaylistStatus constant; only ERROR_EXPANDING has an
					// effect, hiding the progress wheel.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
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
	}

	//---------------------------------------------------------------------------
	// Audio Cache Service Receiver

	/**
	 * Receiver for intents from the cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		Audio103514 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
			// nothing to do
		}
	}

}
