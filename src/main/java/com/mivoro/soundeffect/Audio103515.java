/*
 * Shows a fixed set of bundled sound tracks as a list with playback controls, a seek bar, shuffle
 * and repeat indicators, and per-track context actions such as setting a ringtone, sharing or
 * showing track info. The playlist is either built straight from resource arrays or loaded and
 * expanded by Audio103515_PlaylistManager, which answers with broadcasts that
 * Audio103515$PlaylistManagerReceiver applies back to the playlist field. Playback runs in
 * AudioService: the activity binds to it, hands it the playlist and sends commands as startService
 * intents built from the service's action names. Audio103515$AudioServiceReceiver turns the
 * service's broadcasts into control updates. Repeat and shuffle modes live in shared preferences
 * and are reread on demand, and list scroll is saved on pause and restored when the adapter is
 * set. onStart binds and registers the three receivers, and onStop unbinds and unregisters them.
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
 * onCreate sets this activity as click listener on the control buttons, the shuffle box and the
 * repeat box, so onClick dispatches on view id.
 */
public class Audio103515 extends SherlockListActivity implements View.OnClickListener 
{
   
	public Audio103515() 
	{
		super();

	}

	static boolean changingPlayer = true;

	/**
	 * Shared by all instances; onCreate uses it to decide whether the action bar home button acts
	 * as up.
	 */
	private static HomeUpHelper homeUpHelper = new HomeUpHelper();
	
	/**
	 * -1 means not yet resolved; onCreate then asks ActionBarHelper for the theme style, and the
	 * value also names the theme in the fallback share text.
	 */
	int themeId = -1;

	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Each flag gates both adding a context-menu entry and handling it; all start enabled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Decides whether the options menu keeps its share action provider or removes the share item.
	 */
	private boolean shareMenuEnabled = true;
	 
	boolean blinkVisible = false;

	/**
	 * Bound to the thread that constructs the activity; track-info results are posted through it.
	 */
	final private Handler uiHandler = new Handler();

	private int rotation = -1;

	/**
	 * Null whenever no playback service is attached, including after onDestroy; code here checks
	 * it, directly or through isPlayingPlaylist, before use.
	 */
	AudioService audioService = null;
	AudioCacheService audioCacheService = null;
	boolean cacheServiceBound;

	private ImageView backgroundImage;
	private View trackInfoView;
	/**
	 * Scroll state captured in onSaveInstanceState and applied once in onResume, then cleared so
	 * later resumes do not jump back.
	 */
	private Parcelable listState;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation and compared with the no-track string by the receiver.
	 */
	String statusText;
	private boolean retainingConfig;
	
	/**
	 * Added to list positions to get playlist indices; nothing assigns it, so it stays 0 and a row
	 * position is the playlist index.
	 */
	private int listOffset;
	
	/**
	 * Whether the options menu keeps the refresh item; set for playlists the manager can expand.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the track-type and file resource arrays describe a playlist that the manager loads
	 * or expands rather than one built directly.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner requested while refreshMenuItem was missing, so onCreateOptionsMenu can
	 * start it once the item exists.
	 */
	private boolean refreshSpinning;
	
	/**
	 * One Toast reused by showToast, so a new message replaces the shown text instead of queueing
	 * another toast.
	 */
	private Toast toast = null;
	
	boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared in onStop together with serviceBound, so onStart
	 * does not bind twice while a connection is pending.
	 */
	private boolean serviceBindRequested = false;

	private Audio103515$AudioServiceReceiver audioServiceReceiver;
	private Audio103515$SetRingtoneReceiver setRingtoneReceiver;
	private Audio103515$PlaylistManagerReceiver playlistReceiver;

	
	private ServiceConnection serviceConnection = new AltPlaybackServiceConnection(this);
	private ServiceConnection audioConnection = new AltCacheServiceConnection(this);

	private CacheRefreshTask7 metadataLoader;
	
	/**
	 * Blinks the current-time label while playback is paused; started and stopped through
	 * startTimeBlinking and stopTimeBlinking.
	 */
	ProgressIndicator progressIndicator = new ProgressIndicator(new AltBlinkRunnable(this));
	
	/**
	 * Posted on the seek bar one second after updateSeekBar while the service is playing.
	 */
	Runnable progressRunnable = new AltProgressUpdateRunnable(this);
	
	SeekBar seekBar;

	
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_ABOUT = 0;

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Builds the share text for an item. It takes the title, followed by album, artist and year in
	 * parentheses, joined by commas with empty ones skipped, then a space and the URL when the
	 * item has a public one; with no title the URL alone is used. For title Rain, album Waves and
	 * year 1999 the inner text is Rain (Waves, 1999). The result is always wrapped in the
	 * listening_to string, so even a null item yields that string formatted with an empty text.
	 */
	private String buildNowPlayingText(AudioItem currentItem) 
	{
		String text = "";
		
		if (currentItem != null)
		{
			text = currentItem.getTitle();
		
			if (text != null && text.length() > 0)
			{
				String album = currentItem.getAlbum();
				
				String artist = currentItem.getArtist();

				String year = currentItem.getYear();

				boolean hasAlbum = album != null && album.length() > 0;
				
				boolean hasArtist = artist != null && artist.length() > 0;

				boolean hasYear = year != null && year.length() > 0;
				
				if (hasAlbum || hasArtist || hasYear)
				{
					text += " (";
					
					if (hasAlbum)
					{
						text += album;
						
						if (hasArtist)
						{
							text += ", " + artist;
						}
						
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					
					else if (hasArtist)
					{
						text += artist;

						if (hasYear)
						{
							text += ", " + year;
						}
					}
					
					else if (hasYear)
					{
						text += year;
					}
					
					text += ")";
				}
				
				if (currentItem.hasPublicUrl())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					
					text += currentItem.getUrl(); 
				}
			}
		
			else
			{
				String itemUrl = currentItem.getUrl();
				
				if (itemUrl != null && itemUrl.length() > 0)
				{
					text = currentItem.getUrl(); 
				}

				else
				{
					text = "";
				}
			}
		}
	
		
		String result = getString(R.string.listening_to, text);
	
		return result;
	}

	/**
	 * Maps a RingtoneManager type to its label; only the ringtone, alarm and notification types
	 * are accepted, and anything else throws IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		String typeLabel = "";
		
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeLabel = getString(R.string.ringtone);
				break;
				
			case RingtoneManager.TYPE_ALARM:
				typeLabel = getString(R.string.alarm_sound);
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				typeLabel = getString(R.string.notification_sound);
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return typeLabel;
	}

	/**
	 * Returns false only when a TelephonyManager is available and reports PHONE_TYPE_NONE, meaning
	 * there is no voice radio; with no manager it returns true. A false result hides the ringtone
	 * menu entry and refuses ringtone setting.
	 */
	private boolean isNonGsmPhone() {
		boolean nonGsmPhone = true;
		
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		if (telephonyManager != null)
		{
			nonGsmPhone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		
		return nonGsmPhone;
	}

	
	/**
	 * Hands the item at position to SetRingtoneService. The checks run in order: external storage
	 * must be mounted, a playlist must exist, the index must be valid and the item must not be a
	 * stream. A plain ringtone also needs a voice radio, while notification and alarm sounds do
	 * not. Each failed check shows its own toast instead.
	 */
	private void setRingtone(int position, int type) 
	{
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
			
				if (playlist.isValidIndex(position))
				{
					audioItem = playlist.getItem(position);
				}
				
				if (audioItem != null)
				{
					if (audioItem.getUrlType().isStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();  
					}

					else if (isNonGsmPhone() || type != RingtoneManager.TYPE_RINGTONE)
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
							
						intent.putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_ITEM", audioItem);
						
						intent.putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						
						intent.putExtra("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_TYPE", type);
						
						startService(intent);
					}
					
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();  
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();  
		}
	}

	
	
	/**
	 * The activity's playlist. The playlist-manager receiver replaces it after a load or
	 * expansion, and playTrack and onClick hand it to the service.
	 */
	Playlist playlist;
	/**
	 * When set, updateListAdapter may start track 0 once a service is attached, then clears it;
	 * onCreate resets it to false.
	 */
	boolean playlistNeedsRestore;

	
	
	/**
	 * Asks the playlist manager service to load the saved playlist file, passing
	 * maxAgeMilliseconds as the age limit; the playlist receiver's loaded and not-loaded branches
	 * handle the outcome.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.mivoro.soundeffect.Audio103515.PlaylistManager.action.LOAD", null, this, Audio103515_PlaylistManager.class);
	
		intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103515_playlist.json");

		intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		
		startService(intent);
	}

	
	/**
	 * Installs the playlist in the list: the first call creates a PlaylistAdapter, and later calls
	 * swap the playlist into the existing adapter. The scroll position saved by savePosition is
	 * then restored, and a pending restore may start playback.
	 */
	void updateListAdapter(ListView listView) 
	{
		if (listView != null)
		{
			if (getListAdapter() == null) 
			{
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio103515));
			}
			
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			
			if (preferences != null)
			{
				int index = preferences.getInt("listIndex", 0);
				int top = preferences.getInt("listTop", 0);
				
				ListView lv = getListView();
			
				lv.setSelectionFromTop(index, top);
			}

			
			// Precedence groups the test as stopped, or paused on a different playlist: a stopped
			// service always starts track 0, a paused one only if its playlist differs from the
			// activity's.
			if (playlistNeedsRestore && playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.containsItemsOf(audioService.getPlaylist());
				
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
				
				// The restore runs once: the flag is cleared whether or not playback started.
				playlistNeedsRestore = false;
			}
		}
	}
	


	
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Fills the fields shown by the track-info dialog; currentItem must not be null. With metadata
	 * whose song title is non-empty, the title becomes the item title, two line separators and the
	 * song title. The stream block lists online or offline (status 0 means offline), listener
	 * counts and bitrate, one per line. Artist, album and year are always cleared, so
	 * onPrepareDialog hides those sections.
	 */
	void setTrackInfo(AudioItem currentItem, StreamMetadata metadata) {
		// Compared by reference: only the shared empty instance counts as no metadata.
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
				
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = currentItem.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			}

			else {
				trackInfoTitle = currentItem.getTitle();
			}
			
			trackInfoShoutcast = (metadata.getStreamStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
					+
					lineSeparator
					+
					getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())) 
					+
					lineSeparator
					+
					getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.getPeakListeners())) 
					+
					lineSeparator
					+
					getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners())) 
					+
					lineSeparator
					+
					getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate()));
		}
		
		else {
			trackInfoTitle = currentItem.getTitle();

			trackInfoShoutcast = "";
		}
		
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		
		trackInfoDescription = currentItem.getDescription();
	}

	/**
	 * Called when an info fetch finishes. Clearing the pending task and item first keeps
	 * onSaveInstanceState from storing the item, so a recreated activity does not fetch it again.
	 * The dialog is then shown through a runnable posted to the UI handler.
	 */
	void postTrackInfo(AudioItem currentItem, StreamMetadata metadata) {
		pendingTask = null;

		pendingItem = null;

		if (uiHandler != null)
		{
			uiHandler.post(new AltPlayTrackRunnable(this, currentItem, metadata));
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
		pendingTask = null;
	}

	/**
	 * Freshly filled info opens at the top, not at the scroll position saved for an earlier one.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}
	
	/**
	 * Item whose info is being fetched. It is saved in instance state so the fetch survives
	 * recreation, and while it is set onCreate loads the playlist with age 0.
	 */
	AudioItem pendingItem;
	
	/**
	 * Running info task; onDestroy cancels it with interruption.
	 */
	TrackInfoTask pendingTask;

	/**
	 * Vertical scroll of the track-info description, saved only while the dialog shows and reset
	 * by prepareTrackInfoDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Compared by hasNewHtml; volatile, so a write on one thread is seen by others.
	 */
	volatile String lastBadHtml;

	/**
	 * Gates filling of the track-info dialog and is saved across recreation.
	 */
	boolean showingTrackInfo;

	
	/**
	 * Shows the on icon only for SHUFFLE; SEQUENTIAL and any other mode show the off icon.
	 */
	private void updateShuffleIndicator(PlaylistMode mode) {
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
	
		if (shuffleIndicator != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}


    /**
     * Applies a shuffle mode everywhere it is kept: the activity's playlist, the service's
     * playlist, the indicator icon and preferences. Choosing SHUFFLE reshuffles even when the
     * playlist is already shuffled. A null or empty message makes the change silent, as the
     * options menu uses it.
     */
    private void setPlaylistMode(PlaylistMode mode, String message) {
	
		if (playlist != null)
		{
			playlist.setPlaylistMode(mode);
			
			if (mode == PlaylistMode.SHUFFLE) 
			{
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
			servicePlaylist.setPlaylistMode(mode);
			
			// only shuffle the service's playlist separately if it isn't the same list as ours
			if (mode == PlaylistMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameShuffle(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}
	
		updateShuffleIndicator(mode);
	
		// Stored under the name getPlaylistMode reads back; commit writes synchronously, so a read
		// right after sees the new value.
		SharedPreferences preferences = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
	
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
	
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
	
				editor.commit();
			}
		}
	
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateRepeatIndicator(RepeatMode mode) {

		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
	
		if (repeatIndicator != null)
		{
			switch (mode)
			{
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
					break;
			}
		}
	}

	/**
	 * Sets the repeat mode on the service and the playlist, updates the icon, persists it for
	 * getRepeatMode and toasts a non-empty message.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null)
		{
			playlist.setRepeatMode(mode);
		}
		
		updateRepeatIndicator(mode);
		
		SharedPreferences preferences = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
		
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
		
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
		
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	
	/**
	 * When both buttons are found, exactly one is visible. Pause shows only when isPlaying is true
	 * and the service is playing this activity's playlist, so another playlist's playback shows
	 * play.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			if (isPlayingPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
		
			else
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
			if (isPlayingPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
		
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	
	/**
	 * True only with a cache service, a non-empty URL and an existing file at the cache path for
	 * that URL.
	 */
	boolean isCached(String url) {
		return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getPath(url)).exists();
	}
	
	/**
	 * A null value, or one equal to lastBadHtml, counts as not new; onPrepareDialog passes a
	 * stream URL here to decide whether to fetch its metadata.
	 */
	boolean hasNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	
	private void showToast(String message) {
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
	 * Starts the track at index on the service with this activity's playlist. getListAdapter()
	 * must already be set, since the item is read from it. A null item or a missing service leaves
	 * only the playlist's current index changed.
	 */
	void playTrack(int index) {
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		
		AudioItem currentItem = (AudioItem)getListAdapter().getItem(index);
	
		if (currentItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			
			audioService.applyPlaylist();
			
			audioService.setChangingPlayer(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.mivoro.soundeffect.extra.TRACK_INDEX", index);
			
			startService(intent);

			// Dropping the cached title view makes the next updateSeekBar look it up again and
			// rewrite the title from the service.
			trackTitleView = null;
			
			// Binds when no connection is up; otherwise the seek bar is refreshed right away.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			}
			
			else
			{
				updateSeekBar();
			}
		}
	}

	// keeps the service's current track selected when its playlist is replaced by a reloaded one
	void restoreServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			
			// A service without a playlist just receives the new one below.
			if (currentPlaylist != null)
			{
				Playlist.verifyState();
				
				// When the service already holds the activity's playlist, no index matching is
				// needed and only its player state is copied.
				if (!currentPlaylist.isEqualTo(playlist))
				{
					// A service playing a playlist unrelated to the new one is left untouched.
					if (!currentPlaylist.containsItemsOf(newPlaylist))
					{
						return;
					}
					
					int currentIndex = currentPlaylist.getCurrentIndex();
					
					// The service's stored index is trusted only while it still points at the item
					// being played; otherwise the item is looked up in the new playlist with
					// indexOf, then by URL. Example: the service plays index 3 but the reloaded
					// list moved that item to 5, so the lookup yields 5.
					if (currentIndex == -1 || !AudioItem.isSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
					
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUrl(currentItem.getUrl());
							}
						}
						
						else
						{
							currentIndex = -1;
						}
					}
					
					// An index of -1 or one out of range leaves the new playlist's current index
					// as it was.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			
			audioService.setPlaylist(newPlaylist);
			
			audioService.applyPlaylist();
		}
	}

	
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
	
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}
	
	
	
	/**
	 * Package-visible for the receivers, which write the position label during playback.
	 */
	final void setCurrentTime(String currentTime) {
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
	
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}
	
	/**
	 * Starts a rebuild of the playlist by the manager service. An empty playlist with folder,
	 * modes and class name is registered as the manager's current one. The intent carries the
	 * resource ids of the track files, titles, descriptions and types, plus the file name to save
	 * to afterwards. The refresh spinner runs until the receiver sees the expanded broadcast or an
	 * expansion error.
	 */
	final void expandPlaylist() 
	{
		Intent intent = new Intent("com.mivoro.soundeffect.Audio103515.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio103515_PlaylistManager.class);
		
		Playlist currentPlaylist = new PlaylistBuilder(this).setFolder("Audio103515/playlist_551595_495624_103515").setFetchMode(PlaylistType.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setClassName(getClass().getName()).build();

		if (currentPlaylist != null)
		{
			Audio103515_PlaylistManager.setCurrentPlaylist(currentPlaylist);
			
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILES_RES_ID", R.array.Audio103515_track_files);
		
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio103515_track_titles);
		
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio103515_track_descriptions);
			
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio103515_track_types);
			
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103515_playlist.json");
			
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
			startService(intent);
			
			showRefreshProgress();
		}
		
		else
		{
			// When the builder yields nothing, the list is refreshed with the existing playlist
			// instead.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

			updateListAdapter(getListView());
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found, so the text survives into
	 * saved state.
	 */
	final void setTrackTitle(String text) {
		statusText = text;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
	
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Preferences win. The fallback chain through playlist, service and OFF runs only when no
	 * preferences object is returned, since the lookup supplies a default name. A stored name that
	 * is not a RepeatMode constant makes valueOf throw.
	 */
	final RepeatMode getRepeatMode() 
	{
		RepeatMode repeatMode = null;
		
		SharedPreferences preferences = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
		
		if (preferences != null)
		{
			repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
	 * Same lookup as getRepeatMode, for the shuffle setting, defaulting to SEQUENTIAL.
	 */
	final PlaylistMode getPlaylistMode() 
	{
		PlaylistMode playlistMode = null;
		
		SharedPreferences preferences = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
		
		if (preferences != null)
		{
			playlistMode = PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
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
	 * Stores the first visible row and its top offset in pixels, which updateListAdapter passes to
	 * setSelectionFromTop. Example: row 12 scrolled 30 pixels off the top saves listIndex 12 and
	 * listTop -30. The playlist's player state and current index are stored alongside.
	 */
	private void savePosition() 
	{
		int index = getListView().getFirstVisiblePosition();
		
		View view = getListView().getChildAt(0);
		
		int top = (view == null ? 0 : view.getTop());

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
		
			if (editor != null)
			{
				editor.putInt("listIndex", index);
				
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
	 * True only when a service exists and the activity's playlist reports, through
	 * containsItemsOf, that it covers the service's playlist; the receivers and controls use it to
	 * tell their own playback from another playlist's.
	 */
	final boolean isPlayingPlaylist() {
		boolean result = (audioService != null && playlist != null && playlist.containsItemsOf(audioService.getPlaylist()));
		
		return result;
	}

	/**
	 * Does nothing, not even stopping the blink, until setCurrentTime has looked up
	 * currentTimeView; after that the label is forced visible.
	 */
	void stopTimeBlinking() {
		if (progressIndicator != null && currentTimeView != null)
		{
			progressIndicator.stopBlinking();
			
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	
	/**
	 * Builds the share intent from, in order: the service's now-playing text and public URL when a
	 * track is prepared, then the activity's current item, then the theme name when both give
	 * nothing. The no-track placeholder is never shared as a title.
	 */
	private Intent createShareIntent() 
	{
		String shareMessage = "";
	
		if (audioService != null && audioService.isPrepared()) 
		{
			String title = audioService.getNowPlayingText(); 
	
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
			{
				shareMessage = getString(R.string.listening_to, title);
			}				
		
			AudioItem currentItem = audioService.getCurrentItem(); 
			
			if (currentItem != null && currentItem.hasPublicUrl())
			{
				if (shareMessage.length() > 0)
				{
					shareMessage += " ";
				}
				
				shareMessage += currentItem.getUrl(); 
			}
		}
	
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			shareMessage = buildNowPlayingText(playlist.getCurrentItem());
		}
	
		if (shareMessage.length() == 0)
		{
			shareMessage = getString(R.string.listening_to, ActionBarHelper.getThemeName(this, themeId));
		}
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		
		intent.setType("text/plain");
		
		intent.putExtra(Intent.EXTRA_TEXT, shareMessage);

		return intent;
	}
	
	/**
	 * Before the options menu exists there is no item to animate, so the request is kept in
	 * refreshSpinning for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() 
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			
			refreshSpinning = false;
		}
		
		else
		{
			refreshSpinning = true;
		}
	}

	/**
	 * Moves the seek bar and time label back to the start after a stop.
	 */
	void resetSeekBar() {
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}
	
	/**
	 * Clears refreshSpinning even without a menu item, so a deferred spinner is not started later.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
	
		refreshSpinning = false;
	}

	
	/**
	 * Looks the seek bar up on every call because onStop drops it. The bar is enabled only while
	 * the service plays this activity's playlist. Once the track is prepared, the bar gets the
	 * duration as maximum and the current position, and -1 for either shows 0:00. While playing,
	 * progressRunnable is scheduled one second later.
	 */
	final void updateSeekBar() {
		
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
	
				if (audioService.isPrepared())
				{	
					seekBar.setMax(audioService.getDuration());
	
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
	
					int currentPosition = audioService.getCurrentPosition();
	
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					
					else
					{
						seekBar.setProgress(0);
					
						setCurrentTime("0:00");
					}
					
					int totalTime = audioService.getDuration();
					
					if (totalTime != -1)
					{
						setTotalTime(TimeFormatter.format(totalTime));
					}
					
					else
					{
						setTotalTime("0:00");
					}
				
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
	
				else
				{
					seekBar.setProgress(0);
				}
				
				// A fresh listener is installed on each call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new AltProgressSeekListener(this));
	
				updatePlayPauseButtons(audioService.isPlaying());
			}
			
			else
			{
				seekBar.setEnabled(false);
			}
		}		
	}

	
	/**
	 * The save intent carries only the file name, so the playlist to save is handed over through
	 * the manager's static current playlist before the service starts.
	 */
	final void savePlaylist() {
		
		Intent intent = new Intent("com.mivoro.soundeffect.Audio103515.PlaylistManager.action.SAVE", null, this, Audio103515_PlaylistManager.class);

		intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103515_playlist.json");

		Audio103515_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}

	void startTimeBlinking() {
		if (progressIndicator != null)
		{
			progressIndicator.startBlinking();
		}
	}

	/**
	 * Refreshes both icons from the persisted modes rather than from the playlist.
	 */
	void updateIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		
		updateRepeatIndicator(getRepeatMode());
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		
		super.onBackPressed();
	}
	
	/**
	 * Dispatches control clicks by view id. Prev and next go to the service only when it plays
	 * this playlist; otherwise they just move the playlist's selection and redraw the rows. The
	 * repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and the shuffle box toggles
	 * between SEQUENTIAL and SHUFFLE.
	 */
	@Override
	public void onClick(final View v) 
	{
		if (v != null)
		{
			int id = v.getId();
			
			if (id == R.id.play) 
			{
				if (audioService != null)
				{				
					// Play hands the playlist to the service again and starts its current index,
					// or 0 without a playlist.
					audioService.setPlaylist(playlist);
					
					audioService.applyPlaylist();
	
					Intent source = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					
					source.putExtra("com.mivoro.soundeffect.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					
					source.putExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
					
					startService(source);
				}
			}
			
			else if (id == R.id.pause) 
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			
			else if (id == R.id.stop) 
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			
			
			else if (id == R.id.prev) 
			{
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
	
				else if (playlist != null)
				{
					playlist.previous();
			
					BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
	
					if (listAdapter != null)
					{
						listAdapter.notifyDataSetChanged();
					}
				}
			
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();  
				}
			}
			
			else if (id == R.id.next) 
			{
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
	
				else if (playlist != null)
				{
					playlist.next(AdvanceReason.MANUAL);
			
					BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
	
					if (listAdapter != null)
					{
						listAdapter.notifyDataSetChanged();
					}
				}
			
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();  
				}
			}
	
			else if (id == R.id.indicator_shuffle_box) 
			{
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
				{
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				
				else
				{
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			
			else if (id == R.id.indicator_repeat_box) 
			{
				RepeatMode mode = getRepeatMode();
			
				switch (mode)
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
	 * Menu items carry the list position as item id and the action as group id, as set in
	 * onCreateContextMenu; adding listOffset gives the playlist index. Unknown groups and id -1 go
	 * to the superclass, and each handled group reports true.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) 
	{
		boolean result = false;
		
		int itemId = item.getItemId();
		
		if (itemId != -1) 
		{
			int index = listOffset + (int)itemId;

			AudioItem audioItem = null;
			
			int groupId = item.getGroupId();
			
			switch (groupId)
			{
				case 1: // set ringtone
					if (ringtoneEnabled)
					{
						setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					}
					
					break;
					
				case 2:  // set notification sound
					if (notificationEnabled)
					{
						setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					
					break;
					
				case 3:  // set alarm sound
					if (alarmEnabled)
					{
						setRingtone(index, RingtoneManager.TYPE_ALARM);
					}
					
					break;
					
				case 4:  // share
					if (shareEnabled)
					{
						Intent intent = null;
						
						if (playlist != null)
						{
							audioItem = playlist.getItem(index);  
	
							if (audioItem != null)
							{
								String shareMessage = buildNowPlayingText(audioItem);
								
								if (shareMessage.length() == 0)
								{
									shareMessage = getString(R.string.listening_to, ActionBarHelper.getThemeName(this, themeId));
								}
								
								intent = new Intent(Intent.ACTION_SEND);
								
								intent.setType("text/plain");
								
								intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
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
						
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					
					break;
				
				case 6: // track info
				{
					if (playlist != null)
					{
						audioItem = playlist.getItem(index);  
					
						if (audioItem != null)
						{
							audioItem.getUrlType().isStream();
							
							// The fetch itself starts in onPrepareDialog for the progress dialog,
							// which reads pendingItem.
							pendingItem = audioItem;
							
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					
					break;
				}
				
				case 11:  // download and play episode
					if (playlist != null)
					{
						audioItem = playlist.getItem(index);  
					
						if (audioItem != null)
						{
							// Only cacheable non-stream items are downloaded. The bound cache
							// service is called directly; otherwise a download intent starts the
							// service with the autoplay flag, true here and false in group 12.
							if (audioItem.isCacheable() && !audioItem.getUrlType().isStream())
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
					}
		
					break;
				
				case 12:  // download episode
					if (playlist != null)
					{
						audioItem = playlist.getItem(index);  
						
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
									Intent intent = new Intent("com.mivoro.soundeffect.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									
									intent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", audioItem.getUrl());
									
									intent.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY", false);
									
									startService(intent);
								}
							}
						}
					}
		
					break;
				
				case 13:  // cancel download
					if (playlist != null)
					{
						// Cancelling needs the bound cache service; without it nothing happens.
						if (audioCacheService != null)
						{
							audioItem = playlist.getItem(index);  
		
							if (audioItem != null)
							{
								audioCacheService.cancelDownload(audioItem.getUrl());
							}
						}
					}
		
					break;
				
				case 14:  // play episode
					playTrack(index);
					
					break;
					
				case 15:  // play episode now
					playTrack(index);
					
					break;
					
				case 16:  // pause episode
					if (audioService != null && playlist != null)
					{
						boolean samePlaylist = playlist.containsItemsOf(audioService.getPlaylist());
						
						// Pause and stop act only when the service plays this playlist and the row
						// is selectable.
						if (samePlaylist && playlist.isSelectable(index))
						{
							audioService.applyPlaylist();
							
							audioService.setChangingPlayer(false);
							
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							
							startService(intent);
						}
					}
					
					break;
					
				case 17:  // stop episode
					if (audioService != null && playlist != null)
					{
						boolean samePlaylist = playlist.containsItemsOf(audioService.getPlaylist());
						
						if (samePlaylist && playlist.isSelectable(index))
						{
							audioService.applyPlaylist();
							
							audioService.setChangingPlayer(false);
							
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							
							startService(intent);
						}
					}
					
					break;
					
				case 18:  // reset episode to beginning
				{
					boolean changed = false;
	
					if (audioService != null && playlist != null)
					{						
						boolean samePlaylist = playlist.containsItemsOf(audioService.getPlaylist());
						
						if (samePlaylist && playlist.isSelectable(index))   // track is loaded in the service: seek back to start and reset progress
						{
							audioService.applyPlaylist();
							
							audioService.setChangingPlayer(false);
							
							audioService.seekTo(0);
							
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getItemName(index), 0);
							}
							
							changed = true;
						}
						
						else if (audioCacheService != null) // track isn't loaded; just reset progress
						{
							audioCacheService.setProgress(playlist.getItemName(index), 0);
							
							changed = true;
						}
					}
					
					if (changed)
					{
						BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
						
						if (listAdapter != null)
						{
							listAdapter.notifyDataSetChanged();
						}
					}
				}    
					
					break;
		
				case 19:  // delete episode from cache
					if (playlist != null)
					{
						audioItem = playlist.getItem(index);  
						
						if (audioItem != null)
						{
							// Deletion goes through the bound cache service when available,
							// otherwise through a delete intent.
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(audioItem.getUrl());
							}
							
							else
							{
								Intent intent = new Intent("com.mivoro.soundeffect.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							
								intent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", audioItem.getUrl());
								
								startService(intent);
							}
						}
					}
					
					break;
				
				default:
					return super.onContextItemSelected(item);
			}

			result = true;
		}

		else
		{
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}

	/**
	 * Builds the controls and list, restores saved fields, then chooses how the playlist is
	 * obtained.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

	
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id the inflated layout already has, so its views are found by their
			// own ids.
			viewStub.setInflatedId(View.NO_ID);
			
			View inflatedLayout = viewStub.inflate();

			if (inflatedLayout == null)
			{
				viewStub.setVisibility(View.GONE);
			}
			
			else
			{
				TextView titleText = (TextView)inflatedLayout.findViewById(R.id.track_title);
			
				if (titleText != null)
				{
					try
					{
						titleText.setTextColor(Color.parseColor("#bebebe"));
					}
					
					catch (IllegalArgumentException e)
					{
					}
				}
			}
		}
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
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

		ActionBar actionBar = getSupportActionBar();
	
		if (actionBar != null)
		{
			ActionBarHelper.setHomeUpEnabled(actionBar, false, homeUpHelper.shouldUseHomeAsUp(this, "list"));
			
			ActionBarHelper.applyActivityTheme(this, actionBar, themeId);
		}

		
		ListView listView = getListView();
						
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		
		if (backgroundImage != null)
		{
			ImageLoader.load(backgroundImage, getResources(), R.drawable.audio103515_background_image);
		}
		
		View glass = findViewById(R.id.background_frosting);
		
		if (glass != null)
		{
			// Half-transparent dark grey, alpha 0x7F, over the background image.
			glass.setBackgroundColor(0x7F333333);
		}
		
		// Restores the fields onSaveInstanceState wrote, under the same keys.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			String message = "got mLastBad7Html: " + lastBadHtml;
		
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
		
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
			
			// A spinner that was running before recreation restarts once onCreateOptionsMenu finds
			// the refresh item.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		playlistNeedsRestore = false;

		// While the manager is still loading or expanding, no new request is made and its
		// broadcast delivers the playlist. Only a fresh start recomputes the expandable flag,
		// since saved state already holds it.
		if (Audio103515_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio103515_track_types, R.array.Audio103515_track_files);
				
				needRefreshAction = playlistExpandable;
			}
			
			if (Audio103515_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}
		
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio103515_track_types, R.array.Audio103515_track_files);
		
			if (playlistExpandable)
			{
				needRefreshAction = true;
				
				// Age 0 when track info is shown or pending, otherwise 1000*60*60*24 = 86,400,000
				// ms, one day.
				loadPlaylist(showingTrackInfo || pendingItem != null ? 0 : 1000 * 60 * 60 * 24);
			}
				
			else
			{
				// A playlist that is not expandable is built directly from the resource arrays and
				// shown at once.
				playlist = new PlaylistBuilder(this).setFolder("Audio103515/playlist_551595_495624_103515").setTracks(this, R.array.Audio103515_track_files, R.array.Audio103515_track_titles, R.array.Audio103515_track_descriptions, R.array.Audio103515_track_types).setFetchMode(PlaylistType.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setClassName(getClass().getName()).build();
					
				updateListAdapter(listView);
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LifecycleTracker.attachContent(this, (LinearLayout)findViewById(R.id.contentLayout));
		
		ScreenHelper.apply(this);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	
		if (display != null)
		{
			rotation = display.getRotation();
		}
	}


	/**
	 * Offers actions for the long-pressed row. Items use the row position as id and the action as
	 * group: 6 track info (only when an item exists), 1 ringtone (only with a voice radio), 2
	 * notification, 3 alarm and 4 share. A row outside the playlist gets no entries.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
	
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
	
		int index = info.position + listOffset;
	
		if (playlist != null && playlist.isValidIndex(index)) 
		{
			AudioItem audioItem = playlist.getItem(index);
	
			if (audioItem != null) 
			{
				menu.setHeaderTitle(audioItem.getTitle());
				
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
		
			else 
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && isNonGsmPhone())
			{
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
		
			if (shareEnabled)
			{
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * The track-info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
	 * reach its fields.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		
		switch (id) 
		{
			case DIALOG_ABOUT:
				return AboutDialogBuilder.createAboutDialog(this);
			
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
		            .setTitle(R.string.track_info_dialog_title)
		            .setView(trackInfoView)
		   			.setPositiveButton(android.R.string.ok, new DialogClickListener3(this))
		            .setOnCancelListener(new DialogCancelListener4(this))
		            .create();
		        
				return dialog;
				
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog  = new ProgressDialog(this);
	
				dialog = progressDialog;
				
				progressDialog.setMessage(getString(R.string.getting_track_info));
	
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new TaskCancelListener(this));
				
				return dialog;
		}
		
		dialog = super.onCreateDialog(id);
		
		return dialog;	
	}
	
	/**
	 * The share provider receives an intent built when the menu is created. The refresh item is
	 * kept only when needRefreshAction is set, and a deferred spinner is started on it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater menuInflater = getSupportMenuInflater();
		
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
				
			if (shareItem != null)
			{			
				ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();

				if (provider != null) 
				{
					provider.setShareHistoryFileName("share_history.xml");
	
					provider.setShareIntent(createShareIntent());
				}
			}
		}	
	
		else
		{
			menu.removeItem(R.id.share);
		}
		
		menuInflater.inflate(R.menu.default_options_menu, menu);
		
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
						
			if (refreshSpinning) 
			{
				showRefreshProgress();
			}
		}
		
		else
		{
			refreshMenuItem = null;
			
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a running info task with interruption and drops the service and the pending item;
	 * the background image's drawables are released.
	 */
	@Override
	protected void onDestroy() 
	{
		LifecycleTracker.onDestroy(this);
	
		super.onDestroy();
	
		AudioService currentService = audioService;
	
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
		
			pendingTask = null;
		}
	
		pendingItem = null;
		
		audioService = null;
		
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			
			backgroundImage = null;
		}
	}

	
	/**
	 * A row click plays the track at listOffset + position.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		int index = listOffset + position;
	
		if (index >= 0)
		{
			playTrack(index);
		}
	
		super.onListItemClick(l, v, position, id);
	}



	/**
	 * Handled items return true without consulting the helper or the superclass. The shuffle items
	 * set result to false, so they still pass on to ActionBarHelper and the superclass. Repeat
	 * items count as handled only when a playlist exists. goto_current_track always shows the
	 * no-current-track toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean result = false;
		
		switch (item.getItemId()) 
		{
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				
				result = true;
				
				break;
				
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				
				result = true;
				
				break;
	
				
			case R.id.share:
				startActivity(createShareIntent());
				
				result = true;
				
				break;
	
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				
				result = false;
				
				break;
					
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				
				result = false;
				
				break;
					
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					
					result = true;
				}
				
				break;
					
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					
					result = true;
				}
				
				break;
					
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					
					result = true;
				}
				break;
	
			case R.id.goto_current_track:
				if (playlist != null)
				{
					AudioService currentService = audioService;
				}
	
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();  
				
				result = true;
				
				break;
		}

		return result != false || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves list scroll and player state on every pause, for updateListAdapter to restore.
	 */
	@Override
	protected void onPause() 
	{
		LifecycleTracker.onPause(this);
	
		super.onPause();
	
		savePosition();
	
		retainingConfig = false;
	}

	
	/**
	 * For the track-info dialog, each section (artist, album, year, stream, description) is shown
	 * with its text when non-empty and hidden with its heading and divider otherwise, and the
	 * title falls back to track_has_no_title. For the progress dialog, the info fetch for
	 * pendingItem starts here.
	 */
	@Override
	protected void onPrepareDialog (int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null) 
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					
					if (titleText != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleText.setText(trackInfoTitle);
						}
			
						else
						{
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					
					// these views may be missing on some devices, so each is null-checked before use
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
					}
					
					else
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
							
							// Posted so the scroll is applied after this method returns, once the
							// new text is in the view.
							ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							
							if (scrollView != null)
							{
								scrollView.post(new ScrollToPositionTask2(this, scrollView));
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
		}
		
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			if (pendingItem != null)
			{
				AudioItem currentItem = pendingItem;
				
				boolean isLiveStream = currentItem.getUrlType().isStream();
				
				// A stream is fetched by StreamInfoTask unless its URL matches lastBadHtml, in
				// which case empty metadata is shown at once.
				if (isLiveStream)
				{
					if (hasNewHtml(currentItem.getUrl()))
					{
						pendingItem = currentItem;
				
						TrackLoadHandler handler = new TrackLoadHandler(this, currentItem);
						
						StreamInfoTask task = new StreamInfoTask(handler);
						
						pendingTask = task;
					
						task.execute(currentItem.getUrl());
					}
					
					else
					{
						postTrackInfo(currentItem, StreamMetadata.empty());
					}
				}
				
				else
				{
					pendingItem = currentItem;
	
					TrackInfoHandler handler = new TrackInfoHandler(this, currentItem);
					
					if (currentItem.isAsset())
					{
						MetadataLoadTask task = new MetadataLoadTask(handler);
						
						pendingTask = task;
						
						try
						{
							String url = currentItem.getUrl();
							
							// Asset paths are relative to the playlist folder. Example: folder
							// Audio103515/playlist_551595_495624_103515 and url a.ogg open
							// Audio103515/playlist_551595_495624_103515/a.ogg, while an empty
							// folder leaves url as it is.
							String folder = playlist != null ? playlist.getFolder() : "Audio103515/playlist_551595_495624_103515";
							
							if (folder != null && !"".equals(folder))
							{
								url = folder + "/" + url;
							}
							
							task.execute(getAssets().openFd(url));
						}
						
						catch (IOException e)
						{
							// When opening fails, the pending state is cleared and
							// ShowTrackInfoTask is posted with the item alone.
							e.printStackTrace();
							
							pendingTask = null;
							
							pendingItem = null;
					
							if (uiHandler != null)
							{
								uiHandler.post(new ShowTrackInfoTask(this, currentItem));
							}
						}
					}
					
					else
					{
						// Any other non-asset item is read from its URL by RemoteInfoTask.
						RemoteInfoTask task = new RemoteInfoTask(handler);
						
						pendingTask = task;
						
						task.execute(currentItem.getUrl());
					}
				}
			}
			
			else
			{
				// Without a pending item, TrackInfoFailureTask is posted instead.
				if (uiHandler != null)
				{
					uiHandler.post(new TrackInfoFailureTask(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the persisted shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleMenuItem != null)
		{
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
		
			if (shuffleMenu != null)
			{
				MenuItem item = shuffleMenu.findItem(getPlaylistMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
			
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
	
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

		if (repeatMenuItem != null)
		{
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
		
			if (repeatMenu != null)
			{
				RepeatMode repeatMode = getRepeatMode();
			
				int id = R.id.repeat_mode_off;
				
				switch (repeatMode)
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
				}
				
				MenuItem item = repeatMenu.findItem(id);
				
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only expandable playlists react here. The manager's stored status decides whether to expand
	 * again (EXPANDED) or reload the saved file with a one-day age (SAVED).
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			LifecycleTracker.onRestart();
			
			PlaylistStatus status = Audio103515_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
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
	 * Marks a restart for a configuration change; onPause clears the mark.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() 
	{ 
		retainingConfig = true; 
		
		return super.onRetainNonConfigurationInstance(); 
	}

	/**
	 * Saved under the keys onCreate reads. The description scroll is saved only while the info
	 * dialog shows, and pendingItem only while a fetch is in progress.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
		
		outState.putParcelable("listState", listState);
	
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
	
		outState.putString("LastBad7Html", lastBadHtml);
	
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
		
			if (scrollView != null)
			{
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
		
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the playback service once unless a bind is pending, registers the three receivers
	 * that onStop unregisters, then syncs the seek bar.
	 */
	@Override
	protected void onStart() 
	{
		super.onStart();

		LifecycleTracker.onStart(this);
		
		ActionBarHelper.applyThemeStyle(getSupportActionBar(), themeId);

		streamType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceBindRequested) 
		{
			serviceBindRequested = true;
		
			Intent intent = new Intent("com.mivoro.soundeffect.audio.action.START", null, this, AudioService.class);
		
			intent.putExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
			
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		
		// Receivers are created only when null, and onStop nulls them after unregistering, so
		// start and stop stay paired.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivoro.soundeffect.broadcast.STATE_CHANGED");
			
			filter.addAction("com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED");
			
			filter.addAction("com.mivoro.soundeffect.broadcast.POSITION_CHANGED");
			
			filter.addAction("com.mivoro.soundeffect.broadcast.TRACK_CHANGED");
		
			filter.addAction("com.mivoro.soundeffect.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new Audio103515$AudioServiceReceiver(this);
		
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_SET");
			
			filter.addAction("com.mivoro.soundeffect.SetRingtoneService.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new Audio103515$SetRingtoneReceiver(this);
			
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivoro.soundeffect.Audio103515.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			filter.addAction("com.mivoro.soundeffect.Audio103515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			
			filter.addAction("com.mivoro.soundeffect.Audio103515.PlaylistManager.broadcast.PLAYLIST_SAVED");
			
			filter.addAction("com.mivoro.soundeffect.Audio103515.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			
			filter.addAction("com.mivoro.soundeffect.Audio103515.PlaylistManager.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
		
			playlistReceiver = new Audio103515$PlaylistManagerReceiver(this);
			
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}
		
		
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then tears
	 * down what onStart set up. The cached title and seek bar views are dropped so the next
	 * updateSeekBar looks them up.
	 */
	@Override
	protected void onStop() 
	{	
		super.onStop();
		
		if (playlistExpandable && !Audio103515_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		if (metadataLoader != null)
		{
			metadataLoader.cancel(true); 
			
			metadataLoader = null;
		}
	
		if (serviceBound) 
		{
			unbindService(serviceConnection);
			
			serviceBound = false;
			serviceBindRequested = false;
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
		
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			
			playlistReceiver = null;
		}
		
		trackTitleView = null;
		
		seekBar = null;
		
		hideRefreshProgress();
	
		LifecycleTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() 
	{
		AudioService currentService = audioService;
	}
}
