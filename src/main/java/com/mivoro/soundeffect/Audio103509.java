/*
 * Shows a fixed set of sounds as a list screen with play, pause, stop, previous and next buttons,
 * a seek bar, shuffle and repeat toggles, and a per-track context menu for ringtones, sharing,
 * cache actions and track info. The list is built in one of two ways: straight from the R.array
 * resources, or, when Playlist.isExpandable says so, through Audio103509_PlaylistManager, which is
 * started by intent and reports back by broadcasts that PlaylistManagerReceiver turns into calls
 * on this activity. Playback runs in AudioService, which is bound in onStart and unbound in
 * onStop. Its state broadcasts reach AudioServiceReceiver, which redraws the seek bar, buttons and
 * title. Shuffle and repeat modes are stored in shared preferences and copied to both the local
 * playlist and the service's playlist.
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
 * Implements View.OnClickListener so that a single onClick handles every transport button and both
 * indicator boxes, telling them apart by view id.
 */
public class Audio103509 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Shared by every instance and created once in the static block below; onCreate asks it
	 * whether the action bar home icon should act as up for the "list" screen.
	 */
	private static HomeUpHelper homeUpHelper;

	static boolean changingPlayer = true;

	private ImageView backgroundImage;
	
	/**
	 * Track whose info is being fetched. The Track info context item sets it before showDialog(3),
	 * and onPrepareDialog reads it. It is saved as GettingTrackInfo so that onCreate knows a
	 * lookup was under way, and it is cleared on completion or in onDestroy.
	 */
	AudioItem pendingItem;
	/**
	 * A stream URL is queried again only if it differs from this value (see isNewBadHtml); it is
	 * saved under LastBad7Html. Being volatile, a write from any thread is visible to the main
	 * thread that reads it.
	 */
	volatile String lastBadHtml;
	/**
	 * Cancelled with interruption and dropped in onStop.
	 */
	private CacheSyncTask2 trackInfoTask;
	private View trackInfoView;
	/**
	 * Running info lookup started by onPrepareDialog for dialog 3. describeTrack(track, metadata)
	 * and releaseInfoTask clear it, and onDestroy cancels it if it is still set.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Whether the info dialog (id 2) is meant to be up. onPrepareDialog fills that dialog only
	 * while this is true, and onCreate uses it to load the saved playlist without an age
	 * allowance.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Playlist the list shows. It can be null until the manager delivers a loaded or expanded
	 * list, so almost every use checks it first.
	 */
	Playlist playlist;

	private ImageButton playButton, pauseButton;
	
	/**
	 * Bound playback service. It is null until the service connection supplies it and again after
	 * onDestroy; most actions quietly do nothing while it is null.
	 */
	AudioService audioService;
	
	/**
	 * When this is null, the cache actions in the context menu send intents to AudioCacheService
	 * instead of calling it directly.
	 */
	AudioCacheService audioCacheService;

	boolean cacheServiceConnected;
	
	/**
	 * Reused by showToast, so each new message updates the same toast instead of creating another
	 * one.
	 */
	private Toast toast = null;
	
	/**
	 * Scroll offset of the info dialog. It is saved in onSaveInstanceState, restored in onCreate,
	 * and reset to 0 by prepareTrackInfoDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for the info dialog sections. A null or empty value hides that section's heading,
	 * divider and text in onPrepareDialog.
	 */
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
		trackInfoDescription;

	/**
	 * When true, the next updateListAdapter call may start track 0 and then clears the flag;
	 * onCreate sets it to false.
	 */
	boolean needsSync;

	/**
	 * True when the list comes from the playlist manager rather than directly from resources. It
	 * decides whether onStop saves the list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Refresh action item found in onCreateOptionsMenu, or null if that item was removed or the
	 * menu has not been built yet.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request that showRefreshProgress received before the refresh item existed;
	 * onCreateOptionsMenu honours it later.
	 */
	private boolean refreshPending;
	
	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	
	TrackInfoLoader pendingPlaylistTask;
	
	static
	{
		homeUpHelper = new HomeUpHelper();
	}
	
	/**
	 * Whether the refresh menu item is kept. It becomes true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	
	/**
	 * Added to list positions to get playlist indices. It is private and never assigned, so it
	 * stays 0 and positions equal indices.
	 */
	private int listOffset;
	
	/**
	 * List scroll state taken in onRestoreInstanceState, applied once in onResume and then
	 * dropped.
	 */
	private Parcelable listState;
	/**
	 * True while bound to the playback service. Together with serviceBinding it stops onStart and
	 * playTrack from binding a second time.
	 */
	boolean serviceConnected = false;

	boolean blinkVisible = false;
	
	private PlayerType playlistMode = PlayerType.STREAM;

	/**
	 * These flags gate both the context menu entries and their handlers. They are private and
	 * start true, and nothing in this class clears them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * Theme style from ActionBarHelper.getThemeStyle. The value -1 means it has not been looked up
	 * yet; it is also passed to getThemeName for the fallback share text.
	 */
	int lastVisibleDisplay = -1;
	
	/**
	 * Each receiver is created and registered in onStart only while it is null, then unregistered
	 * and nulled in onStop, so it is registered at most once per started period.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Builds the share sentence: the title, then whichever of artist, album and year are
	 * non-empty, in parentheses and joined by commas, then the URL if it is public. Example: title
	 * A, no artist, album B and year Y gives "A (B, Y)". A track with an empty title falls back to
	 * its URL alone. The text is finally wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem track)
	{
		String str = "";
		
		if (track != null)
		{
			String title = track.getTitle();
			
			if ((title != null) && (title.length() > 0))
			{
				String artist = track.getArtist();
				String album = track.getAlbum();
				// Despite the variable name, this holds the track's year.
				String genre = track.getYear();

				boolean artistSet = (artist != null) && (artist.length() > 0);
				boolean albumSet = (album != null) && (album.length() > 0);
				boolean genreSet = (genre != null) && (genre.length() > 0);

				str = title;

				if (artistSet || albumSet || genreSet)
				{
					str += " (";

					if (artistSet)
					{
						str += artist;

						if (albumSet)
						{
							str += ", " + album;
						}

						if (genreSet)
						{
							str += ", " + genre;
						}
					}
					else if (albumSet)
					{
						str += album;

						if (genreSet)
						{
							str += ", " + genre;
						}
					}
					else if (genreSet)
					{
						str += genre;
					}

					str += ")";
				} // if
			
				// The URL is added only for tracks that report a public URL.
				if (track.hasPublicUrl())
				{
					if (str.length() > 0)
					{
						str += " ";
					}
					
					str += track.getUrl();
				}
			} // if
			else
			{
				String uri = track.getUrl();
				
				if ((uri != null) && (uri.length() > 0))
				{
					str = track.getUrl();
				} // if
			} // else
		} // if
		
		return (getString(R.string.listening_to, str));
	}

	
	/**
	 * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and, for the ringtone type only, the device has telephony. Any
	 * failed check shows a long toast. Otherwise the item, the playlist folder and the type are
	 * sent to SetRingtoneService.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = ((playlist != null) && playlist.isValidIndex(trackIndex))?
					playlist.getItem(trackIndex): null;
			
				if (item != null)
				{
					if (item.getUrlType().isStream())
					{
						String msg = getString(R.string.unable_to_set_live_stream,
							ringtoneTypeName(ringtoneType));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} // if
					else
					{
						// Notification and alarm sounds may be set on any device; only the phone
						// ringtone needs a phone radio.
						if (isPhoneCapable() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} // if
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						} // else
					} // else
				} // if
				else
				{
					String msg = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				} // else
			} // if
			else
			{
				String msg = getString(R.string.error_no_playlist);
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			} // else
		} // if
		else
		{
			String msg = getString(R.string.unable_to_set_no_external_storage,
				ringtoneTypeName(ringtoneType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		} // else
	}

	/**
	 * Maps the three RingtoneManager types to display names. Any other value throws
	 * IllegalArgumentException, so callers must pass one of those three.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		String name;
		
		switch (ringtoneType)
		{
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		} // switch
		
		return (name);
	}
	
	/**
	 * Asks Audio103509_PlaylistManager to load the saved JSON playlist and passes maxAge in
	 * milliseconds: 86400000 is one day, and 0 is used when the info dialog was involved. The
	 * receiver registered in onStart handles the LOADED or NOT_LOADED reply.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivoro.soundeffect.Audio103509.PlaylistManager.action.LOAD", null, this,
			Audio103509_PlaylistManager.class);
		intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103509_playlist.json");
		intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * Creates the adapter on first use and afterwards hands it the current playlist, then scrolls
	 * to the position savePlaybackPosition stored. If needsSync is set, it starts track 0 when the
	 * service is stopped, or when it is paused and this playlist does not contain the service's
	 * items. needsSync is cleared after that check.
	 */
	void updateListAdapter(ListView listView)
	{
		if (listView != null)
		{
			if (getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio103509));
			} // if
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				} // if
			} // else

			// Restore our position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			// listIndex and listTop are written by savePlaybackPosition; both default to 0, which
			// shows the top of the list on a first run.
			if (prefs != null)
			{
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
		
				getListView().setSelectionFromTop(index, top);
			} // if
			
			if (needsSync && (playlist != null) && (audioService != null))
			{
				boolean trackSynced = playlist.containsItemsOf(audioService.getPlaylist());
				
				if (audioService.isStopped()
					|| ((audioService.isPaused()) && !trackSynced))
				{
					playTrack(0);
				} // if
				
				needsSync = false;
			} // if
		} // if
	}

	
	/**
	 * Applies the mode to the local and the service playlist and shuffles each one for SHUFFLE.
	 * The service list is reshuffled only when its order differs from the local one, or when there
	 * is no local list. The mode is then stored under PLAYLIST_MODE, which getPlaylistMode reads
	 * back, and a toast is shown if text was given.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.setPlaylistMode(mode);
			
			if (mode == PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
			} // if
		} // if
		
		Playlist servicePlaylist = ((audioService != null))?
			audioService.getPlaylist(): null;
	
		if (servicePlaylist != null)
		{
			servicePlaylist.setPlaylistMode(mode);

			if (mode == PlaylistMode.SHUFFLE)
			{
				if ((playlist != null)? !servicePlaylist.hasSameShuffle(playlist): true)
				{
					servicePlaylist.shuffle();
				} // if
			} // if
		} // if
		
		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getSharedPreferences("com.mivoro.soundeffect.AudioActivity",
			Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			} // if
		} // if

		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		} // if
	}

	/**
	 * Any mode other than SHUFFLE shows the off icon.
	 */
	void updateShuffleIndicator(PlaylistMode mode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		
		if (indicator != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
					break;
					
				case SHUFFLE:
					indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
					break;
					
				default:
					indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
					break;
			} // switch
		} // if
	}
	
	/**
	 * OFF and any unlisted mode share the off icon.
	 */
	void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		
		if (indicator != null)
		{
			switch (mode)
			{
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
					break;
					
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
					break;
					
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
					break;
					
				default:
					indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
					break;
			} // switch
		} // if
	}
	
	/**
	 * Follows the same pattern as setPlaylistMode: it pushes the mode to the service and the
	 * playlist, updates the icon, stores REPEAT_MODE and shows a toast only for non-empty text.
	 * The menu callers pass null, so they get no toast.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		} // if
		
		if (playlist != null)
		{
			playlist.setRepeatMode(mode);
		} // if
		
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getSharedPreferences("com.mivoro.soundeffect.AudioActivity",
			Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			} // if
		} // if
		
		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		} // if
	}
	

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller says the service
	 * is playing and the service holds this playlist's items; otherwise play shows. Each button is
	 * looked up the first time it is needed.
	 */
	void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playing = isPlaying && isPlayingPlaylist();
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		} // if
		
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			} // if
			else
			{
				playButton.setVisibility(View.VISIBLE);
			} // else
		} // if
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		} // if
		
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			} // if
			else
			{
				pauseButton.setVisibility(View.GONE);
			} // if
		} // if
	}
	
	/**
	 * True for any non-null URL other than the one last remembered; a null URL gives false.
	 */
	boolean isNewBadHtml(String html)
	{
		return ((html != null) && !html.equals(lastBadHtml));
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * path the cache gives for it.
	 */
	boolean isCached(String uri)
	{
		return ((audioCacheService != null) && (uri != null) && (uri.length() > 0)
			&& new File(audioCacheService.getPath(uri)).exists());
	}

	/**
	 * Called when an info lookup finishes. It clears the pending task and item first, so onDestroy
	 * will not cancel the finished task and a save will not record a lookup in progress. It then
	 * posts TrackLoadRunnable2 to the handler so the follow-up runs on the UI thread.
	 */
	void describeTrack(AudioItem track, StreamMetadata metadata)
	{
		pendingTask = null;
		pendingItem = null;
		
		if (handler != null)
		{
			handler.post(new TrackLoadRunnable2(this, track, metadata));
		} // if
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
		pendingTask = null;
	}

	/**
	 * Freshly filled info opens at the top, not at the scroll position saved for an earlier one.
	 */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Fills the dialog texts. With metadata that is non-null and is not the object
	 * StreamMetadata.empty() returns, the current song is added two line breaks below the track
	 * title. The stream text then lists online status (a non-zero status counts as online),
	 * current and unique listeners, peak, maximum and bitrate, one per line. Otherwise the stream
	 * text is empty and that section is hidden. Artist, album and year are always emptied.
	 */
	void setTrackInfo(AudioItem track, StreamMetadata metadata)
	{
		if ((metadata != null) && (metadata != StreamMetadata.empty()))
		{
			String lineSeparator = System.getProperty("line.separator");
			
			if (metadata.getSongTitle().length() > 0)
			{
				trackInfoTitle = track.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			} // if
			else
			{
				trackInfoTitle = track.getTitle();
			} // else
			
			trackInfoShoutcast = new StringBuilder()
				.append((metadata.getStreamStatus() != 0)? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline))
				.append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.getCurrentListeners()),
					Integer.valueOf(metadata.getUniqueListeners())))
				.append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(metadata.getPeakListeners())))
				.append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(metadata.getMaxListeners())))
				.append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
				.toString();
		} // if
		else
		{
			trackInfoTitle = track.getTitle();
			trackInfoShoutcast = "";
		} // else
		
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.getDescription();
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping its place. If the service's list
	 * differs and does not contain the new list's items, the method returns without touching the
	 * service. Otherwise, when the service's index is -1 or does not point at its current item,
	 * that item is looked up in the new list, first by item and then by URL. Example: the service
	 * index is -1, its current item has URL u, and item 3 of the new list has URL u, so the new
	 * list's current index becomes 3. The player state is then copied across.
	 */
	void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist audioPlaylist = audioService.getPlaylist();

			if (audioPlaylist != null)
			{
				Playlist.verifyState();
				
				if (!audioPlaylist.isEqualTo(playlist))
				{
					// Leave the service alone if it plays another playlist
					if (!audioPlaylist.containsItemsOf(newPlaylist))
					{
						return;
					} // if
					
					int trackIndex = audioPlaylist.getCurrentIndex();
					
					if ((trackIndex == -1) ||
						!AudioItem.isSame(audioPlaylist.getItem(trackIndex),
						audioService.getCurrentItem()))
					{
						// Find the service's current track in the new playlist
						AudioItem lastItem = audioService.getCurrentItem();
						
						if (lastItem != null)
						{
							trackIndex = newPlaylist.indexOf(lastItem);
							
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUrl(lastItem.getUrl());
							} // if
						} // if
						else
						{
							trackIndex = -1;
						} // else
					} // if
					
					// An index of -1 (no match) leaves the new list's current index as it was.
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					} // if
				} // if
				
				newPlaylist.setPlayerState(audioService.getPlayerState());
			} // if

			// This also runs when the service had no playlist, and then nothing is copied across
			// first.
			audioService.setPlaylist(newPlaylist);
			audioService.applyPlaylist();
		} // if
	}

	/**
	 * Makes the index current, pushes the playlist to the service and sends the play action with
	 * TRACK_INDEX. The item is read from the list adapter, so an adapter must already be set. If
	 * the service is not bound yet, it binds with the same intent; otherwise it redraws the seek
	 * bar at once.
	 */
	private void playTrack(int startingTrackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(startingTrackIndex);
		} // if

		AudioItem item = (AudioItem)getListAdapter().getItem(startingTrackIndex);

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				
				audioService.applyPlaylist();
				audioService.setChangingPlayer(false);
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivoro.soundeffect.extra.TRACK_INDEX", startingTrackIndex);
				startService(intent);
				
				// Nulling the cached view makes the next updateSeekBar call set the title from the
				// service's now-playing text.
				trackTitleView = null;
				
				if (!serviceConnected)
				{
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} // if
				else
				{
					updateSeekBar();
				} // else
			} // if
		} // if
	}
	
	/**
	 * Ignores null or empty text.
	 */
	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			} // if

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			} // if
		} // if
	}

	@Override
	public void onBackPressed()
	{
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}


	/**
	 * Play pushes the playlist to the service and starts at its current index, or at 0 without a
	 * playlist. Previous and next go through the service only while it holds this playlist;
	 * otherwise they just move the local current index and redraw the rows. The shuffle box
	 * toggles between two modes, and the repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to
	 * OFF.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int resId = v.getId();
			
			if (resId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);

					audioService.applyPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivoro.soundeffect.extra.TRACK_INDEX",
						(playlist != null)? playlist.getCurrentIndex(): 0);
					intent.putExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
					startService(intent);
				} // if
			} // if
			else if (resId == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
				} // if
			} // else if
			else if (resId == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
				} // if
			} // else if
			else if (resId == R.id.prev)
			{
				// isPlayingPlaylist is true only when audioService is non-null, so the service can
				// be used in this branch.
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass()));
				} // if
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						} // if
					} // if
					else
					{
						String msg = getString(R.string.error_no_playlist);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} // else
				} // else
			} // else if
			else if (resId == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this,
						audioService.getClass()));
				} // if
				else
				{
					if (playlist != null)
					{
						playlist.next(AdvanceReason.MANUAL);
						
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						} // if
					} // if
					else
					{
						String msg = getString(R.string.error_no_playlist);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} // else
				} // else
			} // else if
			
			else if (resId == R.id.indicator_shuffle_box)
			{
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
				{
					setPlaylistMode(PlaylistMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} // if
				else
				{
					setPlaylistMode(PlaylistMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				} // else
			} // else if
			else if (resId == R.id.indicator_repeat_box)
			{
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
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					
					default:
						break;
				} // switch
			} // else if
		} // if
	}
	
	/**
	 * Each item carries the list position as its item id and the action as its group id (see
	 * onCreateContextMenu); listOffset turns the position into a playlist index. An item id of -1
	 * and any unknown group are passed to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled = true;
		
		int position = item.getItemId();

		if (position != -1)
		{
			position += listOffset;
			
			handled = true;

			switch (item.getGroupId())
			{
				case 1: // Set as ringtone
					if (ringtoneEnabled)
					{
						setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					} // if
					break;
					
				case 2: // Set as notification sound
					if (notificationEnabled)
					{
						setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					} // if
					break;
					
				case 3: // Set as alarm sound
					if (alarmEnabled)
					{
						setRingtone(position, RingtoneManager.TYPE_ALARM);
					} // if
					break;

				case 4: // Share
					if (shareEnabled)
					{
						Intent intent = null;
						
						if (playlist != null)
						{
							AudioItem track = (playlist != null)? playlist.getItem(position): null;
							
							if (track != null)
							{
								String text = describeTrack(track);
								
								// This falls back to a sentence naming the theme when the
								// description text is empty.
								if (text.length() == 0)
								{
									text = getString(R.string.listening_to,
										ActionBarHelper.getThemeName(Audio103509.this, lastVisibleDisplay));
								} // if
								
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
							} // if
							else
							{
								String msg = getString(R.string.error_could_not_get_selected_item);
								Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
							} // else
						} // if
						else
						{
							String msg = getString(R.string.error_no_playlist);
							Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						} // else
						
						if (intent != null)
						{
							startActivity(intent);
						} // if
					} // if
					break;
					
				case 6: // Track info
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(position);
						
						if (track != null)
						{
							if (track.getUrlType().isStream())
							{
								// Live stream
								
							} // if
							
							// The lookup itself starts in onPrepareDialog for dialog 3, which
							// reads this field.
							pendingItem = track;
							showDialog(3);
						} // if
					} // if
					break;

				case 14: // Play
					playTrack(position);
					break;

				case 15: // Play
					playTrack(position);
					break;

				case 16: // Pause
					if (audioService != null)
					{
						if (playlist != null)
						{
							// Acts only when this playlist holds the service's items and the row
							// is selectable, so it cannot pause or stop playback of a different
							// list.
							if ((playlist.containsItemsOf(audioService.getPlaylist())) && playlist.isSelectable(position))
							{
								audioService.applyPlaylist();
								audioService.setChangingPlayer(false);
								
								startService(new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass()));
							} // if
						} // if
					} // if
					break;

				case 17: // Stop
					if (audioService != null)
					{
						if (playlist != null)
						{
							if ((playlist.containsItemsOf(audioService.getPlaylist())) && playlist.isSelectable(position))
							{
								audioService.applyPlaylist();
								audioService.setChangingPlayer(false);
								
								startService(new Intent(audioService.getStopAction(), null, this,
									audioService.getClass()));
							} // if
						} // if
					} // if
					break;

				case 19: // Delete from cache
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(position);
						
						if (track != null)
						{
							// With the cache service bound the file is deleted directly; otherwise
							// the same request is sent to AudioCacheService as a DELETE intent.
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(track.getUrl());
							} // if
							else
							{
								Intent intent = new Intent("com.mivoro.soundeffect.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", track.getUrl());
								
								startService(intent);
							} // else
						} // if
					} // if
					break;
					
				case 12: // Download
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(position);
						
						// Live streams and tracks that cannot be cached are skipped. The third
						// download argument, and the AUTOPLAY extra when the service is unbound,
						// are false here and true for "Download and play".
						if ((track != null) && (track.isCacheable() && !track.getUrlType().isStream()))
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(track.getUrl(), false, false);
							} // if
							else
							{
								Intent intent = new Intent("com.mivoro.soundeffect.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", track.getUrl());
								intent.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY", false);
								
								startService(intent);
							} // else
						} // if
					} // if
					break;
					
				case 11: // Download and play
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(position);
						
						if ((track != null) && (track.isCacheable() && !track.getUrlType().isStream()))
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(track.getUrl(), false, true);
							} // if
							else
							{
								Intent intent = new Intent("com.mivoro.soundeffect.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", track.getUrl());
								intent.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY", true);
								
								startService(intent);
							} // else
						} // if
					} // if
					break;
					
				case 18: // Back to the start
					if (audioService != null)
					{
						if (playlist != null)
						{
							boolean started = false;
							
							// When the service holds this list, the track is sought to 0 and its
							// stored progress is reset. Otherwise only the cache's stored
							// progress, keyed by item name, is reset. The rows are redrawn only if
							// one of the two paths ran.
							if ((playlist.containsItemsOf(audioService.getPlaylist())) && playlist.isSelectable(position))
							{
								audioService.applyPlaylist();
								audioService.setChangingPlayer(false);
								audioService.seekTo(0);

								if (audioCacheService != null)
								{
									audioCacheService.setProgress(playlist.getItemName(position), 0);
								} // if
								
								started = true;
							} // if
							else if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getItemName(position), 0);
										
								started = true;
							} // else if
							
							if (started)
							{
								BaseAdapter adapter = (BaseAdapter)getListAdapter();
						
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								} // if
							} // if
						} // if
					} // if
					break;
					
				case 13: // Cancel download
					if ((playlist != null) && (audioCacheService != null))
					{
						AudioItem track = playlist.getItem(position);
						
						if (track != null)
						{
							audioCacheService.cancelDownload(track.getUrl());
						} // if
					} // if
					break;
				
				default:
					handled = super.onContextItemSelected(item);
					break;
			} // switch
		} // if
		else
		{
			handled = super.onContextItemSelected(item);
		} // else
			
		return (handled);
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The controls are inflated and wired before the playlist is built. The saved fields are
		// restored before the playlist branch because showingTrackInfo and pendingItem decide the
		// maxAge passed to loadPlaylist.
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
		
		// Inflate the music controls view stub
		ViewStub stubView = (ViewStub)findViewById(R.id.music_controls);
		
		if (stubView != null)
		{
			stubView.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id that the music_controls layout gives its root instead of
			// replacing it.
			stubView.setInflatedId(View.NO_ID);
			View musicControls = stubView.inflate();
			
			if (musicControls == null)
			{
				stubView.setVisibility(View.GONE);
			} // if
			else
			{
				TextView trackTitleView = (TextView)musicControls.findViewById(R.id.track_title);
				
				if (trackTitleView != null)
				{
					// parseColor throws IllegalArgumentException for a malformed string; in that
					// case the title keeps its default color.
					try
					{
						int color = Color.parseColor("#bebebe");
						trackTitleView.setTextColor(color);
					} // try
					catch (IllegalArgumentException e)
					{
					} // catch
				} // if
			} // else
		} // if
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		} // if
		
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		} // if
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		} // if
		
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		} // if
		
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		
		if (button != null)
		{
			button.setOnClickListener(this);
		} // if
		
		button = (ImageButton)findViewById(R.id.next);
		
		if (button != null)
		{
			button.setOnClickListener(this);
		} // if
		
		View buttonBox = findViewById(R.id.indicator_shuffle_box);
		
		if (buttonBox != null)
		{
			buttonBox.setOnClickListener(this);
		} // if
		
		buttonBox = findViewById(R.id.indicator_repeat_box);
		
		if (buttonBox != null)
		{
			buttonBox.setOnClickListener(this);
		} // if
		
		if (lastVisibleDisplay == -1)
		{
			lastVisibleDisplay = ActionBarHelper.getThemeStyle(this);
		} // if

		// Set up the ActionBar
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null)
		{
			ActionBarHelper.setHomeUpEnabled(actionBar, false,
				homeUpHelper.shouldUseHomeAsUp(this, "list"));
			ActionBarHelper.applyActivityTheme(this, actionBar, lastVisibleDisplay);
		} // if
		
		ListView listView = getListView();
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		
		if (backgroundImage != null)
		{
			ImageLoader.load(backgroundImage, getResources(),
				R.drawable.audio103509_background_image);
		} // if
		
		View v = findViewById(R.id.background_frosting);

		if (v != null)
		{
			v.setBackgroundColor(0x7f333333);
		} // if

		// Set when an info lookup was under way before recreation.
		boolean waitingTrackInfo = false;
		
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			String tag = "got mLastBad7Html: " + lastBadHtml;
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				waitingTrackInfo = true;
			} // if
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			
			// Restores the title line that was shown before recreation.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			} // if
			
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// needsSync is false on every path through onCreate, so the updateListAdapter call below
		// never starts playback by itself.
		needsSync = false;

		// While the manager is still loading or expanding, no new request is sent and its
		// broadcast will deliver the list. A fresh start has no saved expandability, so it is
		// worked out here. The refresh spinner is shown only for an expansion.
		if (Audio103509_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio103509_track_types,
					R.array.Audio103509_track_files);
				needRefreshAction = playlistExpandable;
			} // if
			
			if (Audio103509_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio103509_track_types,
				R.array.Audio103509_track_files);
			// An expandable list is loaded from the saved JSON with an age allowance of one day
			// (86400000 ms), or with 0 when the info dialog was showing or loading.
			if (playlistExpandable)
			{
				needRefreshAction = true;
				
				loadPlaylist(((!showingTrackInfo && !waitingTrackInfo))?
					86400000L: 0L);
			} // if
			else
			{
				// A non-expandable list is built at once from the four resource arrays, using the
				// stored shuffle and repeat modes.
				PlaylistBuilder builder = new PlaylistBuilder(this);

				playlist = builder
					.setFolder("Audio103509/playlist_551595_495624_103509")
					.setTracks(this, R.array.Audio103509_track_files,
					R.array.Audio103509_track_titles, R.array.Audio103509_track_descriptions,
					R.array.Audio103509_track_types)
					.setFetchMode(PlaylistType.AUTOMATIC)
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(getRepeatMode())
					.setClassName(getClass().getName())
					.build();
				
				updateListAdapter(listView);
			} // else
		} // else
		
		// The hardware volume keys then adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleTracker.attachContent(this, (LinearLayout)findViewById(R.id.contentLayout));

		ScreenHelper.apply(this);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			
		if (display != null)
		{
			lastRotation = display.getRotation();
		} // if
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Each entry uses its action as group id and the raw list position as item id, and
		// onContextItemSelected adds listOffset back. Track info is offered only for a non-null
		// item, and the ringtone entry only on phone-capable devices. An invalid index adds no
		// entries and no header.
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info =
			(AdapterView.AdapterContextMenuInfo)menuInfo;
		
		int position = info.position + listOffset;
		
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem trackItem = playlist.getItem(position);
			
			if (trackItem != null)
			{
				menu.setHeaderTitle(trackItem.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} // if
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			} // else
			
			if (ringtoneEnabled && isPhoneCapable())
			{
				menu.add(1, info.position, 0,
					R.string.audio_context_menu_ringtone);
			} // if
			
			if (notificationEnabled)
			{
				menu.add(2, info.position, 0,
					R.string.audio_context_menu_notification_sound);
			} // if
			
			if (alarmEnabled)
			{
				menu.add(3, info.position, 0,
					R.string.audio_context_menu_alarm_sound);
			} // if
			
			if (shareEnabled)
			{
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			} // if
		} // if
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 3 is the indeterminate spinner shown while info loads, and cancelling it goes to
		// LoadTaskCancelListener. Dialog 2 shows the info; its view is kept in trackInfoView so
		// that onPrepareDialog and onSaveInstanceState can reach its fields and scroll position.
		// Dialog 0 is the about box.
		Dialog dialog = null;
		
		switch (id)
		{
			case 0: // About
				dialog = AboutDialogBuilder.createAboutDialog(this);
				break;

			case 3: // Loading track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new LoadTaskCancelListener(this));
				break;

			case 2: // Track info
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new LoadingDismissClickListener(this))
					.setOnCancelListener(new LoadingCancelListener(this))
					.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		} // switch
		
		return (dialog);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share provider gets its intent from createShareIntent once, when the menu is built.
		// The refresh item is kept only when needRefreshAction is true, and a spinner requested
		// earlier through refreshPending is shown now that the item exists.
		MenuInflater menuInflater = getSupportMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null)
			{
				ShareActionProvider shareActionProvider =
					(ShareActionProvider)shareMenuItem.getActionProvider();

				if (shareActionProvider != null)
				{
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(createShareIntent());
				} // if
			} //  if
		} // if
		else
		{
			menu.removeItem(R.id.share);
		} // else
		
		menuInflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (refreshPending)
			{
				showRefreshProgress();
			} // if
		} // if
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		} // else

		return (super.onCreateOptionsMenu(menu));
	}
	
	@Override
	protected void onDestroy()
	{
		// Cancels a running info lookup with interruption, then drops the references to the
		// service, the pending item and the background image's drawables.
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
		
		AudioService tmpService = audioService;
		
		if (pendingTask != null)
		{
			pendingTask.cancel(true /*mayInterruptIfRunning*/);
			pendingTask = null;
		} // if
		
		pendingItem = null;
		audioService = null;
		
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		} // if
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// A tap on a row starts that track; a negative index is ignored.
		int trackIndex = position + listOffset;
		
		if (trackIndex >= 0)
		{
			playTrack(trackIndex);
		}
		
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Refresh saves the list position and then rebuilds the playlist through expandPlaylist.
		// The shuffle items leave handled false, so they also reach ActionBarHelper and the
		// superclass. The repeat items count as handled only when a playlist exists.
		boolean handled = false;
		
		switch (item.getItemId())
		{
			case R.id.stop:
				handled = true;
				
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
				} // if
				break;
			
			
			case R.id.refresh:
				handled = true;
				savePlaybackPosition();
				expandPlaylist();
				break;
				
			case R.id.share:
				handled = true;
				startActivity(createShareIntent());
				break;
				
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;


			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				} // if
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				} // if
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				} // if
				break;

			case R.id.goto_current_track:
				// This item only reports that there is no current track.
				String msg = getString(R.string.no_current_track);
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		} // switch
		
		if (!handled)
		{
			handled = ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
		} // if
		
		return (handled);
	}
	
	@Override
	protected void onPause()
	{
		// Stores the list scroll and the playback index each time the screen leaves the
		// foreground, so updateListAdapter can restore them.
		LifecycleTracker.onPause(this);
		super.onPause();
		
		savePlaybackPosition();
		
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Dialog 2 is refilled from the trackInfo fields each time it is shown, but only while
		// showingTrackInfo is true. Each section shows its heading, divider and text when its
		// value is non-empty and hides all three otherwise. Dialog 3 starts the lookup for
		// pendingItem.
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2: // Track info
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

						if (textView != null)
						{
							if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
							{
								textView.setText(trackInfoTitle);
							} // if
							else
							{
								textView.setText(getString(R.string.track_has_no_title));
							} // else
						} // if
						
						View v = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						
						if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
						{
							if (v != null)
							{
								v.setVisibility(View.VISIBLE);
							} // if
							
							if (line != null)
							{
								line.setVisibility(View.VISIBLE);
							} // if
							
							if (textView != null)
							{
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							} // if
						} // if
						else
						{
							if (v != null)
							{
								v.setVisibility(View.GONE);
							} // if
							
							if (line != null)
							{
								line.setVisibility(View.GONE);
							} // if
							
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							} // if
						} // else
						
						v = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView)trackInfoView.findViewById(R.id.album_text);
						
						if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
						{
							if (v != null)
							{
								v.setVisibility(View.VISIBLE);
							} // if
							
							if (line != null)
							{
								line.setVisibility(View.VISIBLE);
							} // if
							
							if (textView != null)
							{
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							} // if
						} // if
						else
						{
							if (v != null)
							{
								v.setVisibility(View.GONE);
							} // if
							
							if (line != null)
							{
								line.setVisibility(View.GONE);
							} // if
							
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							} // if
						} // else
						
						v = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView)trackInfoView.findViewById(R.id.year_text);
						
						if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
						{
							if (v != null)
							{
								v.setVisibility(View.VISIBLE);
							} // if
							
							if (line != null)
							{
								line.setVisibility(View.VISIBLE);
							} // if
							
							if (textView != null)
							{
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							} // if
						} // if
						else
						{
							if (v != null)
							{
								v.setVisibility(View.GONE);
							} // if
							
							if (line != null)
							{
								line.setVisibility(View.GONE);
							} // if
							
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							} // if
						} // else
						
						v = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						
						if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
						{
							if (v != null)
							{
								v.setVisibility(View.VISIBLE);
							} // if
							
							if (line != null)
							{
								line.setVisibility(View.VISIBLE);
							} // if
							
							if (textView != null)
							{
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							} // if
						} // if
						else
						{
							if (v != null)
							{
								v.setVisibility(View.GONE);
							} // if
							
							if (line != null)
							{
								line.setVisibility(View.GONE);
							} // if
							
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							} // if
						} // else

						v = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView)trackInfoView.findViewById(R.id.description_text);
						
						if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
						{
							if (v != null)
							{
								v.setVisibility(View.VISIBLE);
							} // if
							
							if (line != null)
							{
								line.setVisibility(View.VISIBLE);
							} // if
							
							if (textView != null)
							{
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);
								
								ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								
								if (scrollView != null)
								{
									// Posted so that the scroll runs after the newly set
									// description has been laid out.
									scrollView.post(new ScrollToPositionRunnable(this, scrollView));
								}
							} // if
						} // if
						else
						{
							if (v != null)
							{
								v.setVisibility(View.GONE);
							} // if
							
							if (line != null)
							{
								line.setVisibility(View.GONE);
							} // if
							
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							} // if
						} // else
					} // if
				} // if
				break;

			case 3: // Loading track info
				AudioItem track = pendingItem;
				
				if (track != null)
				{
					// A stream is queried with StreamInfoTask only when its URL differs from
					// lastBadHtml; otherwise empty metadata is reported at once. Other tracks use
					// MetadataLoadTask on an asset descriptor or RemoteInfoTask on the URL. Each
					// task is kept in pendingTask so onDestroy can cancel it.
					if (track.getUrlType().isStream())
					{
						if (isNewBadHtml(track.getUrl()))
						{
							pendingItem = track;
							
							TrackLoadListener2 listener = new TrackLoadListener2(this, track);
							
							StreamInfoTask task = new StreamInfoTask(listener);
							pendingTask = task;
							task.execute(track.getUrl());
						} // if
						else
						{
							StreamMetadata info = StreamMetadata.empty();
							describeTrack(track, info);
						} // else
					} // if
					else
					{
						pendingItem = track;
					
						TrackInfoCallback4 callback = new TrackInfoCallback4(this, track);
					
						if (track.isAsset())
						{
							MetadataLoadTask task = new MetadataLoadTask(callback);
							pendingTask = task;

							try
							{
								String fileName = track.getUrl();
								String path = (playlist != null)? playlist.getFolder(): null;
												
								// The asset path is prefixed with the playlist folder when there
								// is one; for example folder F and file x.mp3 open "F/x.mp3".
								if ((path != null) && !"".equals(path))
								{
									fileName = path + "/" + fileName;
								} // if
				
								AssetFileDescriptor afd = getAssets().openFd(fileName);
							
								task.execute(afd);
							} // try
							catch (IOException e)
							{
								// The lookup is abandoned when the asset cannot be opened. The
								// pending state is cleared and ShowTrackDialogRunnable is posted
								// with the track instead.
								e.printStackTrace();

								pendingTask = null;
								pendingItem = null;
								
								if (handler != null)
								{
									handler.post(new ShowTrackDialogRunnable(this, track));
								} // if
							} // catch
						} // if
						else
						{
							RemoteInfoTask task = new RemoteInfoTask(callback);
							pendingTask = task;
							task.execute(track.getUrl());
						} // else
					} // else
				} // if
				else
				{
					if (handler != null)
					{
						// With no pending item, UnableToGetInfoRunnable is posted.
						handler.post(new UnableToGetInfoRunnable(this));
					} // if
				} // else
				break;
		} // switch
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Each time the menu opens, ticks the submenu entries that match the stored shuffle and
		// repeat modes; an unlisted repeat mode ticks "off".
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			
			if (subMenu != null)
			{
				item = subMenu.findItem(
					(getPlaylistMode() == PlaylistMode.SEQUENTIAL)?
					R.id.shuffle_mode_off: R.id.shuffle_mode_on);
				
				if (item != null)
				{
					item.setChecked(true);
				} // if
			} // if
		} // if
		
		item = menu.findItem(R.id.repeat_mode);
		
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			
			if (subMenu != null)
			{
				RepeatMode repeatMode = getRepeatMode();
				
				int resId = R.id.repeat_mode_off;
				
				switch (repeatMode)
				{
					case OFF:
						resId = R.id.repeat_mode_off;
						break;
						
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
						
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
						
					default:
						resId = R.id.repeat_mode_off;
				} // switch
				
				item = subMenu.findItem(resId);
				
				if (item != null)
				{
					item.setChecked(true);
				} // if
			} // if
		} // if
		
		return (super.onPrepareOptionsMenu(menu));
	}
	
	@Override
	protected void onRestart()
	{
		// For expandable lists, picks up work the manager finished while the screen was stopped.
		// An EXPANDED status runs expandPlaylist and SAVED reloads the saved file with a one-day
		// allowance; any other status does nothing.
		super.onRestart();
		
		if (playlistExpandable)
		{
			LifecycleTracker.onRestart();
			
			PlaylistStatus playlistStatus = Audio103509_PlaylistManager.getStatus(this);
			
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			} // if
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			} // else if
		} // if
	}
		
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Only the list's scroll state is taken here, because onCreate has already restored the
		// other fields.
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
		} // if
		
		LifecycleTracker.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Marks a configuration change; onPause clears the mark.
		configChanging = true;
		return(super.onRetainNonConfigurationInstance());
	}

	@Override
	public void onSaveInstanceState(Bundle b)
	{
		// These keys are the ones onCreate and onRestoreInstanceState read back. The dialog scroll
		// offset is written only while the info dialog is showing and its view exists; otherwise
		// the key is absent and onCreate falls back to 0.
		super.onSaveInstanceState(b);
		
		listState = getListView().onSaveInstanceState();
		b.putParcelable("listState", listState);
				
		if (pendingItem != null)
		{
			b.putParcelable("GettingTrackInfo", pendingItem);
		} // if
		
		b.putString("LastBad7Html", lastBadHtml);
		
		b.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View v = trackInfoView.findViewById(R.id.scrollview);
				
				if (v != null)
				{
					trackInfoScrollY = v.getScrollY();
					b.putInt("TrackInfoScrollY", trackInfoScrollY);
				} // if
			} // if
		} // if
		
		b.putString("TrackInfoTitle", trackInfoTitle);
		b.putString("TrackInfoArtist", trackInfoArtist);
		b.putString("TrackInfoAlbum", trackInfoAlbum);
		b.putString("TrackInfoYear", trackInfoYear);
		b.putString("TrackInfoShoutcast", trackInfoShoutcast);
		b.putString("TrackInfoDescription", trackInfoDescription);
		b.putBoolean("StartProgressWhenActionReady", refreshPending);
		b.putBoolean("NeedRefreshAction", needRefreshAction);
		b.putBoolean("PlaylistIsExpandable", playlistExpandable);
		b.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart()
	{
		// Binds to AudioService with a START intent unless it is already bound or binding, then
		// registers the three receivers. Because registration happens here and removal in onStop,
		// broadcasts reach the activity only while it is started. updateSeekBar then redraws the
		// controls from the bound service, if there is one.
		super.onStart();
		
		LifecycleTracker.onStart(this);
		
		ActionBarHelper.applyThemeStyle(getSupportActionBar(), lastVisibleDisplay);
		
		playlistMode = PodcastPreferences.getPlayerType(this);
		
		if (!serviceConnected && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.mivoro.soundeffect.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} // if
		
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivoro.soundeffect.broadcast.STATE_CHANGED");
			filter.addAction("com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivoro.soundeffect.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivoro.soundeffect.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivoro.soundeffect.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			} // if
		} // if
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivoro.soundeffect.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver(this);
			
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			} // if
		} // if
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivoro.soundeffect.Audio103509.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivoro.soundeffect.Audio103509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivoro.soundeffect.Audio103509.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivoro.soundeffect.Audio103509.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivoro.soundeffect.Audio103509.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);

			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			} // if
		} // if
		
		updateSeekBar();
	}
	
	@Override
	protected void onStop()
	{
		// Saves an expandable playlist unless the manager is already saving or expanding. It then
		// cancels trackInfoTask, unbinds, unregisters the receivers and forgets the cached title
		// and seek bar views so they are looked up again later.
		super.onStop();
				
		if (playlistExpandable && !Audio103509_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		} // if
		
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true /*mayInterruptIfRunning*/);
			trackInfoTask = null;
		} // if
		
		if (serviceConnected)
		{
			unbindService(audioConnection);
			serviceConnected = false;
			serviceBinding = false;
		} // if
		
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		} // if
		
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		} // if
		
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		} // if
		
		trackTitleView = null;
		seekBar = null;
		
		// This also clears any spinner request still pending for the menu.
		hideRefreshProgress();
		
		LifecycleTracker.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
		AudioService tmpService = audioService;
	}
	
	/**
	 * updateSeekBar posts it one second later whenever the service is playing.
	 */
	Runnable progressUpdater = new ProgressUpdateRunnable2(this);
	
	final void updateSeekBar()
	{
		// Looks the seek bar up again on every call. The bar is enabled only while the service
		// holds this playlist. Once the service is prepared, max is the duration, progress and the
		// time label follow the position, and -1 from the service is shown as 0:00. A new
		// SeekBarListener22 is attached and the play and pause buttons are synced.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					} // if
					
					int position = audioService.getCurrentPosition();
					
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} // if
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");

					} // else
					
					int duration = audioService.getDuration();

					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					} // if
					else
					{
						setTotalTime("0:00");
					} // else
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					} // if
				} // if
				else
				{
					seekBar.setProgress(0);
				} // else
				
				seekBar.setOnSeekBarChangeListener(new SeekBarListener22(this));
				
				updatePlayPauseButtons(audioService.isPlaying());
			} // if
			else
			{
				seekBar.setEnabled(false);
			} // else
		} // if
	}
	

	/**
	 * bindService and unbindService must both be given this same connection object.
	 */
	private ServiceConnection audioConnection = new PlaybackServiceConnection(this);
	
	private ServiceConnection playlistConnection = new CacheServiceConnection4(this);
	
	/**
	 * Set before bindService so that a second bind is not started while one is pending; onStop
	 * clears it along with serviceConnected.
	 */
	private boolean serviceBinding = false;
	
	/**
	 * AudioServiceReceiver starts it when playback pauses and stops it on play, stop or prepare,
	 * making the time view visible again.
	 */
	ProgressIndicator progressIndicator = new ProgressIndicator(new VisibilityBlinkRunnable(this));
	
	/**
	 * Package-visible so that AudioServiceReceiver can update the seek bar and time view directly.
	 */
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	
	/**
	 * Looks the view up on first use and does nothing if the layout has no such view.
	 */
	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		} // if
		
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		} // if
	}
	
	final void setCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		} // if
		
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		} // if
	}
	
	private int lastRotation = -1;
	
	final void expandPlaylist()
	{
		// Builds a playlist with the folder and stored modes but no tracks, publishes it through
		// setCurrentPlaylist, and asks the manager to fill it from the four resource arrays and
		// save it to the JSON file. The spinner stays until the EXPANDED broadcast or an
		// ERROR_EXPANDING error. If the builder returns null, the current list is only redrawn.
		Intent intent = new Intent("com.mivoro.soundeffect.Audio103509.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio103509_PlaylistManager.class);

		PlaylistBuilder builder = new PlaylistBuilder(this);
		
		Playlist newPlaylist = builder
			.setFolder("Audio103509/playlist_551595_495624_103509")
			.setFetchMode(PlaylistType.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(getRepeatMode())
			.setClassName(getClass().getName())
			.build();

		if (newPlaylist != null)
		{
			Audio103509_PlaylistManager.setCurrentPlaylist(newPlaylist);
			
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio103509_track_files);
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio103509_track_titles);
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio103509_track_descriptions);
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio103509_track_types);
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103509_playlist.json");
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);

			showRefreshProgress();
		} // if
		else
		{
			String msg = getString(R.string.unable_to_expand_playlist);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			
			ListView listView = getListView();
			updateListAdapter(listView);
		} // else
	}
	
	/**
	 * Last text put on the title line. It is saved as StatusText and compared with the no_track
	 * string by AudioServiceReceiver.
	 */
	String statusText;

	final void setTrackTitle(String text)
	{
		// Stored even when the view is missing, so the text survives recreation.
		statusText = text;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		} // if
		
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		} // if
	}
	
	final RepeatMode getRepeatMode()
	{
		// The stored preference wins and defaults to OFF. RepeatMode.valueOf either returns a
		// constant or throws, so the fallbacks to the playlist and the service run only when no
		// preferences object is returned.
		RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getSharedPreferences("com.mivoro.soundeffect.AudioActivity",
			Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			repeatMode = RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		} // if
		
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.getRepeatMode();
			} // if
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			} // else if
			else
			{
				repeatMode = RepeatMode.OFF;
			} // else
		} // if
		
		return (repeatMode);
	}
	
	final PlaylistMode getPlaylistMode()
	{
		// Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
		PlaylistMode playlistMode = null;
		
		SharedPreferences prefs = getSharedPreferences("com.mivoro.soundeffect.AudioActivity",
			Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			playlistMode = PlaylistMode.valueOf(
				prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		} // if
		
		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.getPlaylistMode();
			} // if
			else if (audioService != null)
			{
				playlistMode = audioService.getPlaylistMode();
			} // else if
			else
			{
				playlistMode = PlaylistMode.SEQUENTIAL;
			} // else
		} // if
		
		return (playlistMode);
	}

	private void savePlaybackPosition()
	{
		// Stores the first visible row and its pixel offset so that setSelectionFromTop can
		// restore the exact scroll. For example, row 5 scrolled up by 20 px stores listIndex 5 and
		// listTop -20. The player state and current index are stored too when a playlist exists.
		int index = getListView().getFirstVisiblePosition();
		
		View view = getListView().getChildAt(0);
		int top = (view == null)? 0: view.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				if (playlist != null)
				{
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				} // if
				
				editor.commit();
			} // if
		} // if
	}
	
	
	final boolean isPlayingPlaylist()
	{
		// True when both the service and the playlist exist and this playlist contains the items
		// of the service's playlist; the player state is not checked.
		boolean result = false;
		
		if ((audioService != null) && (playlist != null))
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();

			result = playlist.containsItemsOf(audioServicePlaylist);
		} // if
	
		return (result);
	}
	
	
	private boolean isPhoneCapable()
	{
		// A device with no TelephonyManager counts as a phone; otherwise any phone type except
		// PHONE_TYPE_NONE counts.
		boolean result = true;
		
		TelephonyManager telephonyManager =
			(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		
		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			
			result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		} // if
		
		return (result);
	}
	
	private Intent createShareIntent()
	{
		// Prefers the service's now-playing text, unless it is the no_track placeholder, plus the
		// current item's public URL. Without a prepared service it describes the playlist's
		// current item instead. If both give nothing, it shares listening_to with the theme name.
		// The method always returns a text/plain ACTION_SEND intent.
		Intent intent = null;

		String text = "";
		
		if ((audioService != null) && audioService.isPrepared())
		{
			String npText = audioService.getNowPlayingText();
			
			if ((npText != null) && (npText.length() > 0) &&
				!npText.equals(getString(R.string.no_track)))
			{
				text = getString(R.string.listening_to, npText);
			} // if

			AudioItem npTrackItem = audioService.getCurrentItem();
			
			if ((npTrackItem != null) && npTrackItem.hasPublicUrl())
			{
				if (text.length() > 0)
				{
					text += " ";
				} // if
				
				text += npTrackItem.getUrl();
			} // if
		} // if
		else if (playlist != null)
		{
			if (playlist.getCurrentIndex() != -1)
			{
				text = describeTrack(playlist.getCurrentItem());
			} // if
		} // else if
		
		if (text.length() == 0)
		{
			text = getString(R.string.listening_to,
				ActionBarHelper.getThemeName(this, lastVisibleDisplay));
		} // if
		
		intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		
		return (intent);
	}

	private void showRefreshProgress()
	{
		// Shows the spinner as the refresh item's action view when the menu exists; otherwise it
		// records the request in refreshPending for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} // if
		else
		{
			refreshPending = true;
		} // else
	}
	
	/**
	 * Clears both the visible spinner and any pending request for one.
	 */
	final void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		} // if
		
		refreshPending = false;
	}
	
	final void savePlaylist()
	{
		Intent intent = new Intent("com.mivoro.soundeffect.Audio103509.PlaylistManager.action.SAVE", null, this,
			Audio103509_PlaylistManager.class);
		intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103509_playlist.json");
		
		// The list is published before the intent is sent because the intent carries only the file
		// name, not the list.
		Audio103509_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
	}
}
