/*
 * A list screen of sound tracks with playback controls that drives an AudioService through start
 * intents and follows its state through broadcasts, handled by three receivers registered in
 * onStart and unregistered in onStop. The playlist either comes straight from resource arrays or,
 * when expandable, from the playlist manager service, which loads a saved file or expands the
 * resources and broadcasts the result. Shuffle and repeat modes are kept in shared preferences and
 * copied into this playlist, the service's playlist and the indicator icons. Context actions set
 * ringtones, share, fetch track info behind a progress dialog, and manage a download cache. Scroll
 * position, player state and dialog contents survive pauses and recreation.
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

public class Audio103516 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * One file name for load, expand and save requests, so the manager reads back what it wrote.
	 */
	private static final String PLAYLIST_FILENAME = "Audio103516_playlist.json";
	/**
	 * Keys in the activity's own preferences written by savePlaybackState; refreshList reads the
	 * two list keys to restore the scroll.
	 */
	private static final String PREF_PLAYERSTATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	/**
	 * Mode keys live in the separate shared preferences file named by PACKAGE_NAME and hold enum
	 * constant names parsed with valueOf.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_LIST_TOP = "listTop";
	/**
	 * Used only as the name of the shared preferences file for the modes.
	 */
	private static final String PACKAGE_NAME = "com.mivoro.soundeffect.AudioActivity";
	
	/**
	 * Ids for showDialog and onCreateDialog; showing DIALOG_PROGRESS starts the info fetch in
	 * onPrepareDialog.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	
	/**
	 * 24 * 60 * 60 * 1000 ms, passed as the maximum age of a saved playlist when loading.
	 */
	private static final long ONE_DAY = 86400000;
		
	private static final boolean DEFAULT_CHANGING_PLAYER = true;
	
	private static HomeUpHelper homeUpHelper = new HomeUpHelper();
	
	/**
	 * -1 means no accent chosen yet; onCreate fills it from the theme style.
	 */
	int accentColor = -1;
	
	static boolean changingPlayer = DEFAULT_CHANGING_PLAYER;
	
	private PlayerType playerType = PlayerType.STREAM;
	
	private Toast toast = null;
	
	/**
	 * Package-visible so the receivers can reach it; null before binding and after onDestroy, and
	 * every use is null-checked.
	 */
	AudioService audioService;

	/**
	 * The same connection object must be passed to bindService and unbindService.
	 */
	private ServiceConnection audioConnection =
		new AudioServiceConnection4(this);
	
	AudioCacheService audioCacheService;

	private ServiceConnection cacheConnection =
		new CacheServiceConnection9(this);
	
	/**
	 * Guards unbindService in onStop, which must run only while bound.
	 */
	boolean serviceBound = false;
	
	/**
	 * Set when a bind is started, so onStart does not bind twice while one is pending; onStop
	 * clears it after unbinding.
	 */
	private boolean bindRequested = false;

	/* Context menu features */
	private boolean ringtoneEnabled = true;
	/**
	 * Decide which context menu entries are added and acted on; shareMenuEnabled decides whether
	 * the options menu keeps its share item.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	/* Internal player state */
	boolean blinkVisible = false;
	
	/* Playlist shown in the list; may differ from the service's playlist */
	Playlist playlist;
	
	
	/**
	 * Created with the activity, so posted tasks run on the main thread where views may be
	 * touched.
	 */
	private final Handler handler = new Handler();
	
	/* Blinking of the current time and periodic position updates */
	ProgressIndicator progressIndicator = new ProgressIndicator(new BlinkTask2(this));
	/**
	 * Posted on the seek bar 1000 ms ahead by updateSeekBar while the service is playing.
	 */
	Runnable positionUpdater = new ProgressUpdateTask(this);

	/* User interface elements */
	private ImageView backgroundImage;
	private ImageButton playButton, pauseButton;
	/**
	 * Looked up lazily; onStop nulls seekBar, and updateSeekBar and the Stopped broadcast find it
	 * again.
	 */
	SeekBar seekBar;
	TextView timeCurrent;
	private TextView timeTotal;
	private TextView trackTitleView;
	private View trackInfoView;
	
	/* Dialog data */
	AudioItem pendingItem;
	
	/**
	 * Track info dialog contents, filled by showTrackInfo and kept in the saved-state bundle;
	 * statusText is the last text given to setTrackTitle.
	 */
	String
			trackTitle,
			trackAlbum,
			trackArtist,
			trackYear,
			trackShoutcast,
			trackDescription,
			statusText;

	/**
	 * True while the info dialog is up; makes onSaveInstanceState record its scroll and onCreate
	 * load with a zero max age.
	 */
	boolean
			showingTrackInfo;

	/**
	 * If still set, it is cancelled with interruption in onStop.
	 */
	private android.os.AsyncTask<?, ?, ?> metadataTask;
	/**
	 * Vertical scroll of the info dialog, saved across recreation and zeroed by
	 * prepareTrackInfoDialog.
	 */
	int trackInfoScrollY;
	
	/* Start playback once the list has been refreshed */
	boolean pendingSync;

	/* List state restored in onResume */
	private Parcelable listState;

	/* Deferred playlist expansion */
	private boolean startProgressWhenReady;
	/**
	 * Null until the options menu exists or when refresh is not offered; showRefreshProgress
	 * defers through startProgressWhenReady while null.
	 */
	private MenuItem refreshItem;
	/**
	 * needRefresh keeps the refresh item in the menu; playlistExpandable selects the manager path
	 * in onCreate, onRestart and onStop.
	 */
	private boolean needRefresh;
	private boolean playlistExpandable;

	boolean connected;
	
	/* Running track info task */
	TrackInfoTask infoTask;
	
	/* Last fetched html, compared before fetching stream info again */
	volatile String lastFetchedHtml;
	
	/* Offset added to list positions */
	private int listOffset;

	/* Set when the instance is retained across a configuration change */
	private boolean retainingInstance;
	
	/**
	 * Display rotation read in onCreate; -1 until read.
	 */
	private int displayRotation = -1;
	
	/**
	 * Each receiver is non-null exactly while it is registered, between onStart and onStop.
	 */
	private Audio103516$AudioServiceReceiver audioServiceReceiver;
	
	private Audio103516$SetRingtoneReceiver setRingtoneReceiver;
	
	private Audio103516$PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Builds share text as "title (album, artist, year) url", skipping empty parts, and wraps it
	 * in listening_to. Example: title "Rain", no album, artist "A", year "Y" gives "Rain (A, Y)".
	 * Without a title only the URL is used, and the URL is appended only to a titled item with a
	 * public URL.
	 */
	private String describeItem(AudioItem item)
	{
		String description = "";
		if (item != null)
		{
			description = item.getTitle();
			if ((description != null) && (description.length() > 0))
			{
				final String album = item.getAlbum();
				final String artist = item.getArtist();
				final String year = item.getYear();

				final boolean haveAlbum = (album != null) && (album.length() > 0);
				final boolean haveArtist = (artist != null) && (artist.length() > 0);
				final boolean haveYear = (year != null) && (year.length() > 0);
				
				// Parentheses are added only when at least one of album, artist or year is
				// non-empty, so a bare title gets no "()".
				if (haveAlbum || haveArtist || haveYear)
				{
					description += " (";
					if (haveAlbum)
					{
						description += album;
						if (haveArtist)
						{
							description += ", " + artist;
						}
						if (haveYear)
						{
							description += ", " + year;
						}
					}
					else if (haveArtist)
					{
						description += artist;
						if (haveYear)
						{
							description += ", " + year;
						}
					}
					else if (haveYear)
					{
						description += year;
					}
					description += ")";
				}
				if (item.hasPublicUrl())
				{
					if (description.length() > 0)
					{
						description += " ";
					}
					description += item.getUrl();
				}
			}
			else
			{
				String uri = item.getUrl();
				if ((uri != null) && (uri.length() > 0))
				{
					description = item.getUrl();
				}
				else
				{
					description = "";
				}
			}
		}
		
		return getString(R.string.listening_to, description);
	}
	
	/**
	 * menuItemId is a playlist index that already includes listOffset. External storage must be
	 * mounted; streams, and ringtones on a device without telephony, are refused with a toast.
	 * Otherwise SetRingtoneService gets the item, the playlist folder and the type, and answers
	 * with broadcasts to SetRingtoneReceiver.
	 */
	private void setRingtone(int menuItemId, int type)
	{
		Intent intent;
		
		if (
				Environment.MEDIA_MOUNTED.equals(
						Environment.getExternalStorageState()))
		{
			// We can read and write the media
			AudioItem item = null;
			// An out-of-range index leaves item null and reaches the could-not-get-item toast.
			if (playlist != null)
			{
				if (playlist.isValidIndex(menuItemId))
				{
					item = playlist.getItem(menuItemId);
				}
				
				if (item != null)
				{
					// A live stream cannot be stored as a sound, so no service request is made.
					if (item.getUrlType().isStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// The media is not available
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks the manager to load the saved file no older than maxAgeMillisecs; the answer comes as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to the playlist manager receiver.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent intent = new Intent(
				"com.mivoro.soundeffect.Audio103516.PlaylistManager.action.LOAD",
				null, this,
				Audio103516_PlaylistManager.class);
		
		intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}
	
	/**
	 * Shows the current playlist, restores the saved scroll, then carries out a pending start
	 * request once.
	 */
	void refreshList(ListView listView)
	{
		if (listView != null)
		{
			// The first call installs the adapter; later calls only swap its playlist, so the
			// ListView keeps its adapter.
			if (getListAdapter() == null)
			{
				setListAdapter(
						new PlaylistAdapter(this,
								playlist,
								R.layout.audio_list_row_audio103516));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			
			// Restores the row and pixel offset stored by savePlaybackState; with nothing stored
			// both default to 0, the top of the list.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			int selectedItemIndex, selectedItemTop;
			if (prefs != null)
			{
				selectedItemIndex = prefs.getInt(PREF_LIST_INDEX, 0);
				selectedItemTop = prefs.getInt(PREF_LIST_TOP, 0);
				getListView().setSelectionFromTop(selectedItemIndex, selectedItemTop);
			}
			
			// pendingSync is cleared after one attempt, so the auto-start happens at most once per
			// request.
			if (pendingSync && (playlist != null) && (audioService != null))
			{				
				// True when this list holds the items of the service's playlist.
				boolean syncingPlaylist =
					playlist.containsItemsOf(audioService.getPlaylist());
				
				// Starts track 0 when the service is stopped, or paused on another list; a pause
				// on this list is left alone so its position is kept.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !syncingPlaylist))
				{
					playTrack(0);
				}
				
				pendingSync = false;
			}
		}
	}

	/**
	 * Fills the info dialog fields for an item. With no stream metadata only the item title is
	 * used and the stream section is empty. Otherwise the song title is appended after a blank
	 * line, as in "Station" + LF + LF + "Song", and the stream section lists status, listeners,
	 * peak, maximum and bitrate, one per line.
	 */
	void showTrackInfo(AudioItem item,
			StreamMetadata metadata)
	{
		String LF = System.getProperty("line.separator");
		
		// Null and StreamMetadata.empty() both mean no stream data.
		if ((metadata == null) ||
				(metadata == StreamMetadata.empty()))
		{
			// Use default info
			trackTitle = item.getTitle();
			trackShoutcast = "";
		}
		else if (metadata != null)
		{
			// An empty song title leaves the item title alone, with no trailing blank lines.
			if (metadata.getSongTitle().length() > 0)
			{
				trackTitle = item.getTitle() + LF + LF +
					metadata.getSongTitle();
			}
			else
			{
				trackTitle = item.getTitle();
			}
			
			String status = "";
			// Any non-zero stream status shows as online; 0 shows as offline.
			if (metadata.getStreamStatus() != 0)
			{
				status =
					getString(R.string.metadata_status_online);
			}
			else
			{
				status =
					getString(R.string.metadata_status_offline);
			}
			status += LF;
			
			String currentListeners =
				getString(R.string.metadata_current_listeners,
						metadata.getCurrentListeners(), metadata.getUniqueListeners());
			currentListeners += LF;
			
			String peakListeners =
				getString(R.string.metadata_peak_listeners,
						metadata.getPeakListeners());
			peakListeners += LF;
			
			String maxListeners =
				getString(R.string.metadata_max_listeners,
						metadata.getMaxListeners());
			maxListeners += LF;
			
			String bitRate =
				getString(R.string.metadata_bitrate,
						metadata.getBitrate());
			
			trackShoutcast =
				status +
				currentListeners +
				peakListeners +
				maxListeners +
				bitRate;
		}
		// Album, artist and year are always blanked here, so onPrepareDialog hides those sections.
		trackAlbum = "";
		trackArtist = "";
		trackYear = "";
		trackDescription = item.getDescription();
	}

	/**
	 * Called when a fetch ends: clearing infoTask and pendingItem stops onSaveInstanceState from
	 * recording a fetch in progress, and the result is handed to PlayTrackTask2 through the
	 * main-thread handler.
	 */
	void postTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		infoTask = null;
		pendingItem = null;
		
		if (handler != null)
		{
			handler.post(
					new PlayTrackTask2(this,
							item, metadata));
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

	void updateShuffleIndicator(
			PlaylistMode shuffleMode)
	{
		ImageView box = (ImageView) findViewById(R.id.indicator_shuffle);
		if (box != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					box.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_indicator_shuffle_off));
				}
					break;
					
				case SHUFFLE:
				{
					box.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_indicator_shuffle_on));
				}
					break;
											
				default:
				{
					box.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_indicator_shuffle_off));
				}
					break;
			}
		}
	}
	
	/**
	 * Sets the mode on this playlist and the service's, shuffling each for SHUFFLE, updates the
	 * icon and commits the mode name synchronously to preferences. A null or empty toastMessage,
	 * as from the options menu, shows no toast.
	 */
	private void setShuffleMode(PlaylistMode shuffleMode,
			String toastMessage)
	{
		if (playlist != null)
		{
			playlist.setPlaylistMode(shuffleMode);
			if (shuffleMode == PlaylistMode.SHUFFLE)
			{
				// Every call with SHUFFLE reshuffles, even when the list was already shuffled.
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null)
		{
			servicePlaylist.setPlaylistMode(shuffleMode);
			
			// The service's list is not reshuffled when hasSameShuffle reports that it matches
			// this list.
			if ((shuffleMode == PlaylistMode.SHUFFLE) &&
					((playlist == null) || !servicePlaylist.hasSameShuffle(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences pref =
			this.getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
		
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				// Stored by name so getShuffleMode can parse it back with valueOf.
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		
		// No toast for first time initialization
		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}
	
	void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView box = (ImageView) findViewById(R.id.indicator_repeat);
		if (box != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					box.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_indicator_repeat_off));
				}
					break;
									
				case ONE_TRACK:
				{
					box.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_indicator_repeat_one));
				}
					break;
									
				case ALL_TRACKS:
				{
					box.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_indicator_repeat_all));
				}
					break;
											
				default:
				{
					box.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_indicator_repeat_off));
				}
					break;
			}
		}
	}
	
	/**
	 * Sets the repeat mode on the service and this playlist, updates the icon and commits the mode
	 * name to preferences; toast only for a non-empty message.
	 */
	private void setRepeatMode(RepeatMode repeatMode,
			String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null)
		{
			playlist.setRepeatMode(repeatMode);
		}
		
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences pref =
			this.getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
		
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		
		// No toast for first time initialization
		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}
	
	/**
	 * Exactly one of play and pause is visible when both exist. Example: playing true while the
	 * service plays another screen's list makes isPlaying false and shows play.
	 */
	void updatePlayPauseButtons(boolean playing)
	{
		boolean isPlaying = false;
		
		// The requested state counts only while the service plays this screen's playlist.
		isPlaying = playing && isPlayingPlaylist();

		// Hide play if showing, show play if hidden
		if (playButton == null)
		{
			playButton =
				(ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		// Hide pause if hidden, show pause if showing
		if (pauseButton == null)
		{
			pauseButton =
				(ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{			
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/* Whether a cached copy of the item exists */
	boolean isCachedFile(String uri)
	{
		// False while the cache service is unbound or the URI is empty; otherwise checks whether a
		// file exists at the cache service's path for the URI.
		return (audioCacheService != null) &&
			(uri != null) &&
			(uri.length() > 0) &&
			new File(audioCacheService.getPath(uri)).exists();
	}
	
	/**
	 * True only for non-null text that differs from lastFetchedHtml; null is never new.
	 */
	boolean isNewHtml(String html)
	{
		boolean isNew = false;
		if ((html != null) &&
				!html.equals(lastFetchedHtml))
		{
			isNew = true;
		}
		
		return isNew;
	}

	/**
	 * Plays the item at index: sets the current index, gives the playlist to the service and
	 * starts its play action with TRACK_INDEX. The list adapter must be installed, since its item
	 * is fetched without a null check on the adapter.
	 */
	void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		
		// A null item at index means nothing is sent to the service, though the playlist's current
		// index has already moved.
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.applyPlaylist();
				audioService.setChangingPlayer(false);
				
				Intent intent =
					new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
				intent.putExtra("com.mivoro.soundeffect.extra.TRACK_INDEX", index);
				startService(intent);
				
				// Nulling the view makes the next updateSeekBar set the title from the service's
				// now-playing text.
				this.trackTitleView = null;
				
				// When not bound yet the same intent is used to bind; otherwise the seek bar is
				// refreshed at once.
				if (!serviceBound)
				{
					bindRequested = true;
					bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}
	
	/* Hands the given playlist to the audio service, keeping its current track */
	void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new list. With a service playlist in place, the
		// current track is carried over; the new list then gets the service's player state and is
		// handed over.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.verifyState();
				// The index is only reworked when the service's list differs from the screen's
				// current playlist.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// Returns before handing over when the service's list lacks the new list's
					// items, so the service keeps its own list.
					if (!servicePlaylist.containsItemsOf(newPlaylist))
					{
						return;
					}
					
					// The service's index is kept when it still points at the current item;
					// otherwise the item is found in the new list by equality, then by URL, else
					// -1. Example: index -1 and the current URL at position 5 gives 5.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) ||
							!AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUrl(currentItem.getUrl());
							}
						}
						else
						{
							index = -1;
						}
					}
					
					// An index of -1 or out of range leaves the new list's own current index.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Player state is copied from the service so the new list shows the same playing
				// or paused state.
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.applyPlaylist();
		}
	}

	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			// One Toast is kept and its text reset, so a quick run of clicks replaces the message
			// instead of queueing toasts.
			if (toast == null)
			{
				toast = Toast.makeText(this, "",
							Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				// Reuse the same toast for each message
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		String typeName = "";
		
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				typeName =
					getString(R.string.ringtone);
			}
			break;
			
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				typeName =
					getString(R.string.notification_sound);
			}
			break;
			
			case RingtoneManager.TYPE_ALARM:
			{
				typeName =
					getString(R.string.alarm_sound);
			}
			break;
			
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		
		return typeName;
	}
	
	/**
	 * The view is looked up once and cached; if the layout has no such view the call does nothing.
	 */
	private void setTimeTotal(String duration)
	{
		if (timeTotal == null)
		{
			timeTotal = (TextView)
				findViewById(R.id.time_total);
		}
		if (timeTotal != null)
		{
			timeTotal.setText(duration);
		}
	}
	
	final void setTimeCurrent(String duration)
	{
		if (this.timeCurrent == null)
		{
			this.timeCurrent = (TextView)
				findViewById(R.id.time_current);
		}
		if (timeCurrent != null)
		{
			timeCurrent.setText(duration);
		}
	}
	
	/**
	 * Starts a rebuild of the playlist from the resource arrays. An empty playlist with the
	 * current modes is put in the manager's static slot first, as the manager's working playlist;
	 * the EXPAND request carries the array ids and asks for a save afterwards. The spinner stays
	 * until the EXPANDED or ERROR broadcast.
	 */
	final void expandPlaylist()
	{
			Intent intent =
				new Intent
				(
						"com.mivoro.soundeffect.Audio103516.PlaylistManager.action.EXPAND",
						null,
						 getApplicationContext(),
						Audio103516_PlaylistManager.class
				);

		Playlist emptyPlaylist = new PlaylistBuilder(this)
			.setFolder("Audio103516/playlist_551595_495624_103516")
			.setFetchMode(PlaylistType.AUTOMATIC)
			.setPlaylistMode(getShuffleMode())
			.setRepeatMode(getRepeatMode())
			.setClassName(this.getClass().getName())
			.build();
		
		if (emptyPlaylist != null)
		{
			// Must come before startService, since the manager works on the static current
			// playlist.
			Audio103516_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
			
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio103516_track_files);
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio103516_track_titles);
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio103516_track_descriptions);
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio103516_track_types);
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME",
					PLAYLIST_FILENAME);
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			
			startService(intent);
			
			showRefreshProgress();
		}
		else
		{
			// If the builder gives nothing, the existing list is redrawn as is.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}
	
	final void setTrackTitle(String title)
	{
		// Kept even when the view is missing, so the text survives in the bundle and the receivers
		// can compare it with no_track.
		statusText = title;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)
				findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * The preference value wins, OFF when the key is absent; a stored name that is not a
	 * RepeatMode constant makes valueOf throw. The fallback to the playlist, then the service,
	 * then OFF runs only when no preferences object is returned.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;
		
		SharedPreferences pref =
			getSharedPreferences(
					PACKAGE_NAME,
					MODE_PRIVATE);
		
		if (pref != null)
		{
			repeatMode =
				RepeatMode.valueOf(
					pref.getString(PREF_REPEAT_MODE,
							RepeatMode.OFF.name()));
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

	final PlaylistMode getShuffleMode()
	{
		PlaylistMode shuffleMode = null;
		
		SharedPreferences pref =
			getSharedPreferences(
					PACKAGE_NAME,
					MODE_PRIVATE);
		
		if (pref != null)
		{
			shuffleMode =
				PlaylistMode.valueOf(
					pref.getString(PREF_PLAYLIST_MODE,
							PlaylistMode.SEQUENTIAL.name()));
		}
		
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.getPlaylistMode();
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getPlaylistMode();
			}
			else
			{
				shuffleMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first visible row and its top offset, plus the playlist's player state and
	 * current index. Example: row 7 scrolled up 20 px stores index 7 and top -20, which
	 * setSelectionFromTop in refreshList restores.
	 */
	private void savePlaybackState()
	{
		// Save the scroll position and player state
		int viewIndex = getListView().getFirstVisiblePosition();
		View child = getListView().getChildAt(0);
		// An empty list has no child; offset 0 is stored.
		int viewTop = (child == null) ? 0 : child.getTop();
		
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putInt(PREF_LIST_INDEX, viewIndex);
				editor.putInt(PREF_LIST_TOP, viewTop);

				if (playlist != null)
				{
					editor.putString(PREF_PLAYERSTATE,
							playlist.getPlayerState().name());
					editor.putInt(PREF_CURRENT_TRACK,
							playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}
	
	/**
	 * Central guard for acting on the service: true only when both exist and this playlist
	 * containsItemsOf the service's playlist.
	 */
	final boolean isPlayingPlaylist()
	{
		return (audioService != null) &&
			(playlist != null) &&
			playlist.containsItemsOf(audioService.getPlaylist());
	}
	
	private boolean hasTelephony()
	{
		final TelephonyManager manager =
			(TelephonyManager)
			getSystemService(Context.TELEPHONY_SERVICE);
		
		// A missing TelephonyManager counts as telephony present, so only a reported
		// PHONE_TYPE_NONE disables ringtone entries.
		return (manager == null) ||
				(manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Share text priority: the service's now-playing text when prepared, plus any public URL; else
	 * the playlist's current item via describeItem; else listening_to with the theme name.
	 */
	private Intent createShareIntent()
	{
		String shareComment = "";
		// The no_track placeholder is never shared as a title.
		if ((audioService != null) && audioService.isPrepared())
		{
			String nowPlayingText = audioService.getNowPlayingText();
			if ((nowPlayingText != null) &&
					(nowPlayingText.length() > 0) &&
					!nowPlayingText.equals(getString(R.string.no_track)))
			{
				shareComment =
					getString(R.string.listening_to,
							nowPlayingText);
			}
			AudioItem nowPlayingItem = audioService.getCurrentItem();
			if ((nowPlayingItem != null) && nowPlayingItem.hasPublicUrl())
			{
				if (shareComment.length() > 0)
				{
					shareComment += " ";
				}
				shareComment += nowPlayingItem.getUrl();
			}
		}
		else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
		{
			AudioItem item = playlist.getCurrentItem();
			shareComment = describeItem(item);
		}
		
		// Falls back to the theme name when neither source gave any text.
		if (shareComment.length() == 0)
		{
			shareComment =
				getString(R.string.listening_to,
						ActionBarHelper.getThemeName(this, accentColor));
		}
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareComment);
		
		return intent;
	}
    
    /**
     * Before the options menu exists the request is remembered, and onCreateOptionsMenu starts the
     * spinner once the refresh item is known.
     */
    private void showRefreshProgress()
    {
    	if (refreshItem != null)
		{
			refreshItem.setActionView(
					R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
    }
    
	/**
	 * Also clears any deferred start, so a later menu build shows no spinner.
	 */
	final void hideRefreshProgress()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(
					null);
		}
		startProgressWhenReady = false;
	}
		
	/**
	 * Rebuilds the seek bar state from the service. It is enabled only while the service plays
	 * this list; when prepared, its maximum, position and both time labels come from the service,
	 * with -1 read as "0:00". A new change listener is set on each call.
	 */
	final void updateSeekBar()
	{
		// Looked up on every call because onStop nulls the field.
		this.seekBar =
			(SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null)
		{
			if ((audioService != null) &&
					this.isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					if (this.trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					// Example: position 65000 goes to the seek bar as is and to the label through
					// TimeFormatter.
					int seek = audioService.getCurrentPosition();
					if (seek != -1)
					{
						seekBar.setProgress(seek);
						setTimeCurrent(TimeFormatter.format(seek));
					}
					else
					{
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int total = audioService.getDuration();
					if (total != -1)
					{
						setTimeTotal(TimeFormatter.format(total));
					}
					else
					{
						setTimeTotal("0:00");
					}
					
					// Schedules the next update in one second only while playing, so a paused
					// player gets no timer.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(
								this.positionUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
						new SeekBarListener5(this));
				this.updatePlayPauseButtons(
						audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The manager saves its static current playlist, so this playlist is placed there before the
	 * SAVE request starts.
	 */
	final void savePlaylist()
	{
		Intent intent =
			new Intent(
					"com.mivoro.soundeffect.Audio103516.PlaylistManager.action.SAVE",
					null,
					this,
					Audio103516_PlaylistManager.class);
		intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		
		Audio103516_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	@Override
    protected void onActivityResult(int requestCode,
    		int resultCode, Intent data)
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
	 * Transport buttons talk to the service through start intents; prev and next only move this
	 * list's own index when the service is not on this list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			// Hands this list to the service before playing so it plays what is shown, starting at
			// the current index or 0 without a playlist.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(this.playlist);
			
					audioService.applyPlaylist();
		
					Intent intent =
						new Intent(audioService.getPlayAction(),
								null,
								this,
								audioService.getClass());
		
					intent.putExtra("com.mivoro.soundeffect.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					
					intent.putExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE",
							0);
		
					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent =
						new Intent(audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent =
						new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// With the service on another list the highlight moves locally and the adapter
				// redraws; nothing plays.
				if (isPlayingPlaylist())
				{
					Intent intent =
						new Intent(
								audioService.getPreviousAction(),
								null,
								this,
								audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						BaseAdapter adapter =
							(BaseAdapter) getListAdapter();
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
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent intent =
						new Intent(
								audioService.getNextAction(),
								null,
								this,
								audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(AdvanceReason.MANUAL);

						BaseAdapter adapter =
							(BaseAdapter) getListAdapter();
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
			else if (id == R.id.indicator_shuffle_box)
			{
				// Shuffle toggles between the two modes, with a toast naming the new state.
				PlaylistMode shuffleMode = getShuffleMode();
				
				if (shuffleMode == PlaylistMode.SEQUENTIAL)
				{
					setShuffleMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
				RepeatMode repeatMode = getRepeatMode();
				
				switch (repeatMode)
				{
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

	/**
	 * Context menu actions. The item id is the row's adapter position, to which listOffset is
	 * added to get the playlist index; the group id picks the action, matching the groups added in
	 * onCreateContextMenu. Ids of -1 and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled = false;

		int itemId = item.getItemId();
		
		// A -1 item id is not a row, so the superclass gets it.
		if (itemId != -1)
		{
			handled = true;
			
			itemId += listOffset;
			switch (item.getGroupId())
			{
				case 1: // Ringtone
				{
					if (ringtoneEnabled)
					{
						setRingtone(itemId,
							RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
				
				case 2: // Notification
				{
					if (notificationEnabled)
					{
						setRingtone(itemId,
							RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
				
				case 3: // Alarm
				{
					if (alarmEnabled)
					{
						setRingtone(itemId,
							RingtoneManager.TYPE_ALARM);
					}
				}
				break;
				
				case 4: // Share
				{
					Intent intent = null;
					if (shareEnabled)
					{
						if (playlist != null)
						{
							AudioItem audioItem =
								playlist.getItem(itemId);
							if (audioItem != null)
							{
								String shareComment =
									describeItem(audioItem);
								if (shareComment.length() == 0)
								{
									shareComment =
										getString(R.string.listening_to,
												ActionBarHelper.getThemeName(this, accentColor));
								}
								
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareComment);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
								
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (intent != null)
						{
							startActivity(intent);
						}
					}
				}
				break;
				
				case 6: // Track Info
				{
					if (playlist != null)
					{
						AudioItem audioItem =
							playlist.getItem(itemId);
						if (audioItem != null)
						{
							audioItem.getUrlType().isStream();
							// pendingItem is set before showDialog because onPrepareDialog for
							// DIALOG_PROGRESS reads it to start the fetch.
							pendingItem = audioItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
				}
				break;

				case 11: // Download and play
				{
					if (playlist != null)
					{
						AudioItem audioItem =
							playlist.getItem(itemId);
						if (audioItem != null)
						{
							if (audioItem.isCacheable() && !audioItem.getUrlType().isStream())
							{
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent with the URL and AUTOPLAY true starts it. Cacheable
								// non-stream items only.
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.getUrl(), false, true);
								}
								else
								{
									Intent intent =
										new Intent(
											"com.mivoro.soundeffect.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.mivoro.soundeffect.extra.FROM_URI",
											audioItem.getUrl());
									intent.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY",
											true);
									startService(intent);
								}
							}
						}
					}
				}
				break;
				case 12: // Download to cache
				{
					if (playlist != null)
					{
						AudioItem audioItem =
							playlist.getItem(itemId);
						if (audioItem != null)
						{
							if (audioItem.isCacheable() && !audioItem.getUrlType().isStream())
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.getUrl(), false, false);
								}
								else
								{
									Intent intent =
										new Intent(
											"com.mivoro.soundeffect.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.mivoro.soundeffect.extra.FROM_URI",
											audioItem.getUrl());
									intent.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY",
											false);
									startService(intent);
								}
							}
						}
					}
				}
				break;
				case 13: // Clear cache
				{
					// Acts only while the cache service is bound; nothing is sent otherwise.
					if (playlist != null)
					{
						if (audioCacheService != null)
						{
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null)
							{
								audioCacheService.cancelDownload(audioItem.getUrl());
							}
						}
					}
				}
				break;
				
				// Groups 14 and 15 both play the chosen row.
				case 14: // Play track
				{
					playTrack(itemId);
				}
				break;
				
				case 15: // Play track
				{
					playTrack(itemId);
				}
				break;
				
				case 16: // Pause
				{
					// Pause and stop act only when the service plays this list and the row is
					// selectable.
					if ((audioService != null) && (playlist != null))
					{
						if (playlist.containsItemsOf(audioService.getPlaylist()) &&
								playlist.isSelectable(itemId))
						{
							audioService.applyPlaylist();
							audioService.setChangingPlayer(false);
							
							Intent intent =
								new Intent(audioService.getPauseAction(),
										null,
										this,
										audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
				
				case 17: // Stop
				{
					if ((audioService != null) && (playlist != null))
					{
						if (playlist.containsItemsOf(audioService.getPlaylist()) &&
								playlist.isSelectable(itemId))
						{
							audioService.applyPlaylist();
							audioService.setChangingPlayer(false);
							
							Intent intent =
								new Intent(audioService.getStopAction(),
										null,
										this,
										audioService.getClass());
							startService(intent);
						}
					}
				}
				break;

				case 18: // Cancel download
				{
					if ((audioService != null) && (playlist != null))
					{
						if (playlist.containsItemsOf(audioService.getPlaylist()) &&
								playlist.isSelectable(itemId))
						{
							audioService.applyPlaylist();
							audioService.setChangingPlayer(false);
							// The service is rewound to 0 and the item's cache progress reset
							// before the rows are redrawn.
							audioService.seekTo(0);
							
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getItemName(itemId), 0);
							}
							
							BaseAdapter adapter =
								(BaseAdapter) getListAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else if (audioCacheService != null)
						{
							// With the service elsewhere only the cache progress is reset.
							audioCacheService.setProgress(playlist.getItemName(itemId), 0);
							
							BaseAdapter adapter =
								(BaseAdapter) getListAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
				
				case 19: // Delete cached file
				{
					if (playlist != null)
					{
						AudioItem audioItem =
							playlist.getItem(itemId);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(audioItem.getUrl());
							}
							else
							{
								Intent intent =
									new Intent(
										"com.mivoro.soundeffect.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
									"com.mivoro.soundeffect.extra.FROM_URI",
									audioItem.getUrl());
								startService(intent);
							}
						}
					}
				}
				break;
				
				default: // Unhandled event
				{
					handled = false;
				}
				break;
			}
		}
		
		if (!handled)
		{
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * Builds the screen: inflates the controls, wires click listeners, applies the theme, restores
	 * saved dialog and title state, then picks the playlist source. When the manager is idle, an
	 * expandable playlist is loaded through it and any other is built from resources and shown at
	 * once. When the manager is busy, its broadcast will deliver the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		final String TRACK_TITLE_COLOR = "#bebebe";
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		ViewStub stub =
			(ViewStub) findViewById(R.id.music_controls);
		
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id given in the inflated layout instead of replacing it.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
			else
			{
				TextView trackTitle =
						(TextView)
						inflated.findViewById(R.id.track_title);
				if (trackTitle != null)
				{
					// parseColor throws IllegalArgumentException for a bad colour string; the
					// default colour stays.
					try
					{
						trackTitle.setTextColor(
									Color.parseColor(TRACK_TITLE_COLOR));
					}
					catch (IllegalArgumentException exception)
					{
						// Keep the default color
					}
				}
			}
		}

		if (playButton == null)
		{
			playButton =
				(ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton =
				(ImageButton) findViewById(R.id.pause);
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
		
		View shuffleBox =
			findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null)
		{
			shuffleBox.setOnClickListener(this);
		}
		
		View repeatBox =
			findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null)
		{
			repeatBox.setOnClickListener(this);
		}
		
		// -1 is the unset marker, so a colour already chosen is kept.
		if (accentColor == -1)
		{
			accentColor = ActionBarHelper.getThemeStyle(
					this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
        	ActionBarHelper.setHomeUpEnabled(
        			actionBar,
        			false,
        			homeUpHelper.shouldUseHomeAsUp(this, "list"));
			ActionBarHelper.applyActivityTheme(
					this, actionBar, accentColor);
		}

		ListView listView = getListView();

		// The context menu is attached to the list, so onCreateContextMenu receives
		// AdapterContextMenuInfo for the pressed row.
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView)
			findViewById(R.id.background_image);
		
		if (backgroundImage != null)
		{
			int backgroundImageId =
				R.drawable.audio103516_background_image;
			
			ImageLoader.load(
					(ImageView) backgroundImage,
					this.getResources(),
					backgroundImageId);
		}
		
		View backgroundFrosting =
			this.findViewById(R.id.background_frosting);
		if (backgroundFrosting != null)
		{
			backgroundFrosting.setBackgroundColor(
					0x7F333333);
		}
		
		boolean gettingTrackInfo;

		// Keys must match those written in onSaveInstanceState.
		if (savedInstanceState != null)
		{
			showingTrackInfo =
				savedInstanceState.getBoolean("ShowingTrackInfo");
			
			lastFetchedHtml =
				savedInstanceState.getString("LastBad7Html");
			
			String htmlMessage = "got mLastBad7Html: " + lastFetchedHtml;
			
			/* If we were getting info when recreated,
			 * show progress again.
			 */
			pendingItem =
				(AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress or a visible info dialog both count, and either makes the load
			// below use a zero max age.
			gettingTrackInfo = (pendingItem != null) || showingTrackInfo;
			
			trackTitle = savedInstanceState
				.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState
				.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState
				.getString("TrackInfoArtist");
			trackYear = savedInstanceState
				.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState
				.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState
				.getString("TrackInfoDescription");
			
			trackInfoScrollY = savedInstanceState
				.getInt("TrackInfoScrollY", 0);
			
			statusText =
				savedInstanceState.getString("StatusText");
			
			if (this.statusText != null)
			{
				setTrackTitle(this.statusText);
			}
			
			startProgressWhenReady =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh =
				savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}
		
		// Cleared on each creation, so no auto-start is carried over.
		pendingSync = false;
		
		// Only starts loading when the manager is neither loading nor expanding, so requests are
		// not doubled.
		if (!Audio103516_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio103516_track_types,
				R.array.Audio103516_track_files);
			
			if (playlistExpandable)
			{
				needRefresh = true;
				
				// Example: a fresh start passes ONE_DAY (86400000 ms); recreation with the info
				// dialog open or a fetch pending passes 0.
				long maxAge =
					(!showingTrackInfo && !gettingTrackInfo) ?
							ONE_DAY : 0;
				
				loadPlaylist(maxAge);
			}
			// Use static resource files
			else
			{
				this.playlist =
					new PlaylistBuilder(this)
					.setFolder("Audio103516/playlist_551595_495624_103516")
					.setTracks(this,
						R.array.Audio103516_track_files,
						R.array.Audio103516_track_titles,
						R.array.Audio103516_track_descriptions,
						R.array.Audio103516_track_types)
					.setFetchMode(PlaylistType.AUTOMATIC)
					.setPlaylistMode(getShuffleMode())
					.setRepeatMode(getRepeatMode())
					.setClassName(this.getClass().getName())
					.build();
				
				refreshList(listView);
			}
		}
		else
		{
			// After recreation the bundle already restored the flags; on a fresh start they are
			// computed, and the spinner is shown if an expansion is running.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio103516_track_types,
					R.array.Audio103516_track_files);
				
				needRefresh = playlistExpandable;
			}
			if (Audio103516_PlaylistManager.isExpanding(this))
			{	
				showRefreshProgress();
			}
		}
		
		// Volume keys on this screen change the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		/* Track application lifecycle */
		LinearLayout layout = (LinearLayout)
			this.findViewById(R.id.contentLayout);
    	LifecycleTracker.attachContent(this, layout);
    	
    	ScreenHelper.apply(this);
    	
    	WindowManager windowManager =
    		(WindowManager) getSystemService(WINDOW_SERVICE);
    	
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}
	
	/**
	 * Adds the actions for a valid row, with the item title as header. Each item id is the adapter
	 * position and the group id names the action, as onContextItemSelected expects; rows outside
	 * the playlist get no menu entries.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		int listIndex = info.position + listOffset;
		if (playlist != null)
		{
			if (playlist.isValidIndex(listIndex))
			{
				AudioItem item = playlist.getItem(listIndex);
				if (item != null)
				{
					menu.setHeaderTitle(item.getTitle());
					// Track info is offered only when the row has an item.
					menu.add(6, info.position, 0,
							R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
					
				// Ringtone needs telephony as well as the flag.
				if (ringtoneEnabled && hasTelephony())
				{
					menu.add(1, info.position, 0,
							R.string.audio_context_menu_ringtone);
				}
				
				if (notificationEnabled)
				{
					menu.add(2, info.position, 0,
							R.string.audio_context_menu_notification_sound);
				}
				
				if (alarmEnabled)
				{
					menu.add(3, info.position, 0,
							R.string.audio_context_menu_alarm_sound);
				}
				
				if (shareEnabled)
				{
					menu.add(4, info.position, 0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_ABOUT:
			{
				dialog = AboutDialogBuilder.createAboutDialog(this);
			}
			break;

			case DIALOG_TRACK_INFO:
			{
		    	LayoutInflater factory = LayoutInflater.from(this);
	           	// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
	           	// its children.
	           	trackInfoView = factory.inflate(R.layout.audio_track_info, null);
	            dialog = new AlertDialog.Builder(this)
	            	.setTitle(R.string.track_info_dialog_title)
	            	.setView(trackInfoView)
	            	.setPositiveButton(
	                	android.R.string.ok,
	                	new Audio103516DialogClickListener(this))
	               .setOnCancelListener(new Audio103516DialogCancelListener(this))
	               .create();
			}
			break;

			case DIALOG_PROGRESS:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// The cancel listener gets this activity, so cancelling the progress dialog can
				// stop the running fetch.
				progressDialog.setOnCancelListener(new Audio103516TaskCancelListener(this));
			}
			break;

			default:
			{
				dialog = super.onCreateDialog(id);
			}
			break;
		}

		return dialog;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuInflater inflater = getSupportMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);

    	if (shareMenuEnabled)
    	{
			MenuItem shareItem =
				menu.findItem(R.id.share);
			
			if (shareItem != null)
			{
				ShareActionProvider provider =
						(ShareActionProvider)
						shareItem.getActionProvider();
				
				if (provider != null)
				{
					provider.setShareHistoryFileName("share_history.xml");
					// The share intent is built once here, reflecting playback at the time the
					// menu is created.
					provider.setShareIntent(createShareIntent());
				}
			}
    	}
    	else
		{
    		menu.removeItem(R.id.share);
		}
    	
    	inflater.inflate(R.menu.default_options_menu, menu);
    	
    	// The refresh item is kept only when needed; a spinner requested before the menu existed
    	// starts now.
    	if (needRefresh)
		{
    		refreshItem = menu.findItem(R.id.refresh);
    		
			if (startProgressWhenReady)
			{
				showRefreshProgress();
			}
		}
		else
    	{
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
    	
        return super.onCreateOptionsMenu(menu);
    }
	
	/**
	 * Cancels any info task with interruption, drops the service reference and clears the
	 * background drawables from the image view.
	 */
	@Override
	protected void onDestroy()
	{
		/* Untrack application lifecycle */
    	LifecycleTracker.onDestroy(this);
		
		super.onDestroy();

		AudioService audioService = this.audioService;
		
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		
		pendingItem = null;
		
		this.audioService = null;
		
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Clicking a row plays the matching playlist index; negative results are ignored.
	 */
	@Override
	protected void onListItemClick(ListView listView, View selectedItemView, int position, long id)
	{
		int index = position + listOffset;
		if (index >= 0)
		{
			playTrack(index);
		}
		
		super.onListItemClick(listView, selectedItemView, position, id);
	}
	
	/**
	 * Menu handling; items not marked handled go to ActionBarHelper, then to the superclass.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId)
        {
	        case R.id.stop:
	        {
	        	if (this.audioService != null)
	        	{
					Intent intent =
						new Intent(this.audioService.getStopAction(),
							null,
							this,
							this.audioService.getClass());
					startService(intent);
	        	}
	        	handled = true;
	        }
	        	break;
	        	
	        case R.id.refresh:
	        {
	        	// Scroll is saved first, so refreshList can restore it once the expanded playlist
	        	// arrives.
	        	savePlaybackState();
	        	expandPlaylist();
	        	handled = true;
	        }
	        	break;
	        	
        	case R.id.share:
        	{
			    startActivity(createShareIntent());
			    handled = true;
        	}
        		break;
        		
	        case R.id.shuffle_mode_on:
	        {
				setShuffleMode(PlaylistMode.SHUFFLE,
						null);
	        }
	        	break;
	        	
	        case R.id.shuffle_mode_off:
	        {
				setShuffleMode(PlaylistMode.SEQUENTIAL,
						null);
	        }
	        	break;
	
	        case R.id.repeat_mode_off:
	        {
	        	if (playlist != null)
	        	{
	        		setRepeatMode(RepeatMode.OFF, null);
	        		handled = true;
	        	}
	        }
	        	break;
	        	
	        case R.id.repeat_mode_single:
	        {
	        	if (playlist != null)
	        	{
	        		setRepeatMode(RepeatMode.ONE_TRACK, null);
	        		handled = true;
	        	}
	        }
	        	break;
	        	
	        case R.id.repeat_mode_all:
	        {
	        	if (playlist != null)
	        	{
	        		setRepeatMode(RepeatMode.ALL_TRACKS, null);
	        		handled = true;
	        	}
	        }
	        	break;
	        	
        	case R.id.goto_current_track:
	        {
	        	if (playlist != null)
	        	{
	        		AudioService localService = this.audioService;
	        	}
	        	
	        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        	
	        	handled = true;
	        }
	        	break;
	        	
	        default:
	        {
	        }
	        	break;
        }

        if (!handled)
        {
        	handled = ActionBarHelper.handleMenuItem(this, item);
        	if (!handled)
        	{
	            handled = super.onOptionsItemSelected(item);
        	}
        }

        return handled;
    }
	
	/**
	 * State is saved on every pause, so it is current if the process is killed while the screen is
	 * hidden.
	 */
	@Override
	protected void onPause()
	{
		LifecycleTracker.onPause(this);
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}
	
	/**
	 * For DIALOG_TRACK_INFO, fills each section from the stored fields and hides every section
	 * whose text is empty. For DIALOG_PROGRESS, starts the fetch for pendingItem: stream info,
	 * embedded metadata of an asset, or remote info. Results come back through the handlers and
	 * postTrackInfo.
	 */
	@Override
	protected void onPrepareDialog (int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO)
		{
			// Sections are filled only while the dialog is meant to be showing and its view
			// exists.
			if (showingTrackInfo && (trackInfoView != null))
			{
				/* Title */
				TextView title = (TextView)
					trackInfoView.findViewById(
						R.id.title_text);
				if (title != null)
				{
					if ((trackTitle != null) && (trackTitle.length() > 0))
					{
						title.setText(trackTitle);
					}
					else
					{
						title.setText(
								getString(R.string.track_has_no_title));
					}
				}

				/* Artist */
				View artistHeading =
					trackInfoView.findViewById(
							R.id.artist_heading);
				View artistLine =
					trackInfoView.findViewById(
							R.id.artist_line);
				TextView artistText = (TextView)
					trackInfoView.findViewById(
							R.id.artist_text);
				
				// Heading, divider and text are shown or hidden together; the same rule holds for
				// album, year, stream info and description.
				if ((trackArtist != null) && (trackArtist.length() > 0))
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
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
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
				
				/* Album */
				View albumHeading =
					trackInfoView.findViewById(
							R.id.album_heading);
				View albumLine =
					trackInfoView.findViewById(
							R.id.album_line);
				TextView albumText = (TextView)
					trackInfoView.findViewById(
							R.id.album_text);
				
				if ((trackAlbum != null) && (trackAlbum.length() > 0))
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
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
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
				
				/* Year */
				View yearHeading =
					trackInfoView.findViewById(
							R.id.year_heading);
				View yearLine =
					trackInfoView.findViewById(
							R.id.year_line);
				TextView yearText = (TextView)
					trackInfoView.findViewById(
							R.id.year_text);
				
				if ((trackYear != null) && (trackYear.length() > 0))
				{
					if  (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if  (yearHeading != null)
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
				
				/* Shoutcast */
				View shoutcastHeading =
					trackInfoView.findViewById(
						R.id.shoutcast_heading);
				View shoutcastLine =
					trackInfoView.findViewById(
							R.id.shoutcast_line);
				TextView shoutcastText = (TextView)
					trackInfoView.findViewById(
						R.id.shoutcast_text);

				if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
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
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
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
				
				/* Description */
				View descriptionHeading =
					trackInfoView.findViewById(
							R.id.description_heading);
				View descriptionLine =
					trackInfoView.findViewById(
							R.id.description_line);
				TextView descriptionText = (TextView)
					trackInfoView.findViewById(
							R.id.description_text);

				if ((trackDescription != null)
						&& (trackDescription.length() > 0)
						)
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
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						ScrollView scrollView =
							(ScrollView)
									trackInfoView.findViewById(
										R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the saved scroll is applied after the dialog has been laid
							// out.
							scrollView.post(
									new Audio103516ScrollToPositionTask(this,
											scrollView));
						}
					}
				}
				else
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
		}
		else if (id == DIALOG_PROGRESS)
		{
			// Without a pending item the failure task is posted instead of a fetch.
			AudioItem item = pendingItem;
			if (item != null)
			{
				// Streams are fetched only when their URL differs from lastFetchedHtml; otherwise
				// the dialog gets StreamMetadata.empty() and shows the item's own title.
				if (item.getUrlType().isStream())
				{
					if (this.isNewHtml(item.getUrl()))
					{
						pendingItem = item;
						
						Audio103516TrackLoadHandler loadHandler = new Audio103516TrackLoadHandler(this,
								pendingItem);
						StreamInfoTask streamTask = new StreamInfoTask(loadHandler);
						infoTask = streamTask;
						streamTask.execute(new String[] { pendingItem.getUrl() });
					}
					else
					{
						// Already fetched; show the default info
						postTrackInfo(item, StreamMetadata.empty());
					}
				}
				else
				{
					// Non-stream items read embedded metadata: assets locally through a file
					// descriptor, others through RemoteInfoTask.
					pendingItem = item;
					
					Audio103516TrackInfoHandler infoHandler = new Audio103516TrackInfoHandler(this, pendingItem);

					if (item.isAsset())
					{
						final MetadataLoadTask loadTask = new MetadataLoadTask(infoHandler);
						
						infoTask = loadTask;
						
						try
						{
							String fileName = item.getUrl();
							// The asset path is the playlist folder plus the URL; for example, a
							// URL "a.mp3" becomes "folder/a.mp3". An empty folder leaves the URL
							// as it is.
							String audioFolder = (playlist != null) ? playlist.getFolder()
									: "Audio103516/playlist_551595_495624_103516";
							if ((audioFolder != null) && !"".equals(audioFolder))
							{
								fileName = audioFolder + "/" + fileName;
							}
							AssetFileDescriptor descriptor = 
									getAssets().openFd(fileName);
							
							loadTask.execute(descriptor);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							
							// An asset that cannot be opened clears the fetch state and posts
							// Audio103516ShowTrackInfoTask for the item instead.
							infoTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Audio103516ShowTrackInfoTask(this, item));
							}
						}
					}
					else
					{
						// infoTask is kept so onDestroy can cancel it.
						RemoteInfoTask remoteTask =
								new RemoteInfoTask(infoHandler);
						infoTask = remoteTask;
						remoteTask.execute(item.getUrl());
					}
				}
			}
			else
			{
				// Posted through the handler so failure handling runs after this dialog setup
				// returns.
				if (handler != null)
				{
					handler.post(new Audio103516TrackInfoFailureTask(this));
				}
			}
		}
	}
	
	/**
	 * Checks the submenu items that match the modes stored in preferences, so the radio choice
	 * shown is always the saved one.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
		MenuItem shuffleItem =
				menu.findItem(R.id.shuffle_mode);
		
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				PlaylistMode shuffleMode =
					getShuffleMode();

				// Any mode other than SEQUENTIAL checks "on".
				int shuffleModeMenuId =
					(shuffleMode == PlaylistMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off :					
						R.id.shuffle_mode_on;
							
				MenuItem typeItem =
					subMenu.findItem(shuffleModeMenuId);
				if (typeItem != null)
				{
					typeItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatItem =
				menu.findItem(R.id.repeat_mode);
		
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				RepeatMode repeatMode = this.getRepeatMode();
				
				int repeatModeMenuId = 0;
				
				// OFF and any unknown mode both check "off".
				switch (repeatMode)
				{
					case OFF:
					default:
					{						
						repeatModeMenuId =
								R.id.repeat_mode_off;
					}
					break;
					
					case ONE_TRACK:
					{
						repeatModeMenuId =
								R.id.repeat_mode_single;
					}
					break;
					
					case ALL_TRACKS:
					{
						repeatModeMenuId =
								R.id.repeat_mode_all;
					}
					break;
				}
				
				MenuItem typeItem =
					subMenu.findItem(repeatModeMenuId);
				if (typeItem != null)
				{
					typeItem.setChecked(true);
				}
			}
		}
		
    	return super.onPrepareOptionsMenu(menu);
    }
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable playlists go through the manager. An EXPANDED status rebuilds from
		// resources again, and a SAVED one reloads the file no older than one day.
		if (playlistExpandable)
		{
			LifecycleTracker.onRestart();
			PlaylistStatus status = Audio103516_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(ONE_DAY);
			}
		}
	}
	
	@Override
    protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
		// Held until onResume so the list state is applied after the adapter is set up in
		// onCreate.
		listState = bundle.getParcelable("listState");
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Applied once, then dropped so later resumes keep the current scroll.
		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		/* Track application lifecycle */
		LifecycleTracker.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Set when the instance is handed over across a configuration change; onPause clears it.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Saves the list state, the fetch in progress, the info dialog contents and scroll, the
	 * refresh flags and the title text under the keys that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		
		// Update of state of ListView
		listState = getListView().onSaveInstanceState();
		// Written to the field as well, so onResume can reapply it.
		bundle.putParcelable("listState", listState);
		
		/* Update state of track info dialog, if *showing* or 
		 * getting track info
		 */
		if (pendingItem != null)
		{
			// A fetch still running is recorded, so the recreated activity shows progress again.
			bundle.putParcelable("GettingTrackInfo",
					pendingItem);
		}
		bundle.putString(
				"LastBad7Html",
				lastFetchedHtml);
		
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll is read only while it is showing; otherwise the last value in
		// trackInfoScrollY is kept.
		if (showingTrackInfo &&
				(trackInfoView != null))
		{
			View scrollView =
					trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackTitle);
		bundle.putString("TrackInfoAlbum", trackAlbum);
		bundle.putString("TrackInfoArtist", trackArtist);
		bundle.putString("TrackInfoYear", trackYear);
		bundle.putString("TrackInfoShoutcast", trackShoutcast);
		bundle.putString("TrackInfoDescription", trackDescription);
		
		// Keeps a spinner request that was waiting for the menu, so the recreated menu can start
		// it.
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		bundle.putString("StatusText", statusText);
	}
	
	/**
	 * Binds to the audio service once per start, registers the three receivers and refreshes the
	 * seek bar. onStop undoes each step and resets the flags, so the next onStart repeats them.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		/* Track application lifecycle */
		LifecycleTracker.onStart(this);
		
		final ActionBar actionBar =	getSupportActionBar();

		ActionBarHelper.applyThemeStyle(actionBar, accentColor);
		
		/* Handle new player type preference */
		playerType = PodcastPreferences.getPlayerType(this);
		
		// bindRequested prevents a second bind while the first is still connecting.
		if (!serviceBound)
		{
			if (!bindRequested)
			{
				bindRequested = true;
				
				Intent intent =
					new Intent("com.mivoro.soundeffect.audio.action.START",
							null,
							this,
							AudioService.class);
				
				intent.putExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE",
						0);
				
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
		
		// Registered only when not already registered, so onStart without an onStop in between
		// does not register twice.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter =
				new IntentFilter("com.mivoro.soundeffect.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivoro.soundeffect.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivoro.soundeffect.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivoro.soundeffect.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio103516$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter =
				new IntentFilter("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivoro.soundeffect.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio103516$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter =
				new IntentFilter("com.mivoro.soundeffect.Audio103516.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivoro.soundeffect.Audio103516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivoro.soundeffect.Audio103516.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivoro.soundeffect.Audio103516.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivoro.soundeffect.Audio103516.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio103516$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
			{			
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		
		// Brings the seek bar up to date for a service that is already playing.
		updateSeekBar();
	}
	
	/**
	 * Saves the playlist if allowed, cancels the metadata task, unbinds, unregisters the receivers
	 * and drops the cached views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// The playlist is saved only when expandable and the manager is not already saving or
		// expanding.
		if (playlistExpandable)
		{
			if (!Audio103516_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}

		// unbindService throws for a connection that is not bound, so it runs only while bound.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		// Fields are nulled after unregistering so onStart registers new receivers and a second
		// unregister cannot happen.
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
		
		// Cleared views are looked up again on next use, so no view reference from a stopped
		// screen is reused.
		trackTitleView = null;
		
		seekBar = null;
		
		hideRefreshProgress();
		
		/* Stop tracking application lifecycle */
		LifecycleTracker.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint ()
	{
		AudioService audioService = this.audioService;
	}
}
