/*
 * Ties one sound set's playlist to the shared player service and keeps the list, seek bar, title
 * and play buttons in step with it. The playlist is either built directly from resource arrays or,
 * when expandable, obtained through the playlist manager, which exchanges lists through a static
 * current-playlist slot plus broadcasts. User actions from rows, control buttons, context menu and
 * options menu become intents for the player, ringtone or cache services, while syncPlaylist and
 * updateSeekBar pull state back from the bound service. The title view and seek bar are looked up
 * lazily and cleared in onStop, so the helpers that use them tolerate null. Shuffle and repeat
 * modes are read from preferences on every call rather than cached.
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
 * Playlist screen for this sound set. It lists the tracks and drives the shared AudioService
 * through start intents and a bound connection. It follows the player, ringtone and playlist
 * manager services through broadcast receivers registered between onStart and onStop. Shuffle and
 * repeat modes live in the "com.mivoro.soundeffect.AudioActivity" preferences; the list scroll
 * position lives in this activity's own preferences.
 */
public class Audio103517 extends SherlockListActivity implements View.OnClickListener 
{
	// Decides whether the action bar's "up" navigation is shown
	private static HomeUpHelper homeUpHelper = new HomeUpHelper();
	static boolean changingPlayer = true;
	private View trackInfoView;
	private ImageView backgroundImage;
	/**
	 * Last text passed to setTrackTitle, recorded even when the title view is absent; the
	 * receivers compare it with the no-track string and it survives recreation through instance
	 * state.
	 */
	String statusText;
	private TextView trackTitleView, totalTimeView;
	TextView currentTimeView;
	private ImageButton pauseButton, playButton;

    // Context menu options
    private boolean ringtoneEnabled = true;
    /**
     * These flags, with ringtoneEnabled above, are checked both when the context menu is built and
     * again when one of its entries is selected.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action instead of wiring its provider.
     */
    private boolean showShareAction = true;
    /**
     * Set in onCreate from the track resource arrays; chooses between going through the playlist
     * manager and building the list directly, and decides whether onRestart refreshes and onStop
     * saves.
     */
    private boolean playlistIsExpandable = false;
    
    /**
     * -1 means not yet resolved; onCreate fills it from the theme style once and keeps it.
     */
    int themeId = -1;
    private PlayerType sourceType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of the
     * same toast.
     */
    private Toast toast = null;
    
    /**
     * Bound to the thread that constructs the activity; track-info results and error reports are
     * posted through it.
     */
    private final Handler handler = new Handler();
    private ServiceConnection playerConnection = new Audio103517PlayerServiceConnection(this);
    private ServiceConnection cacheConnection = new Audio103517CacheServiceConnection(this);
    /**
     * Set when a bind is requested and cleared in onStop only after an actual unbind, so onStart
     * does not issue a second bind while one is pending.
     */
    private boolean bindRequested = false;

	boolean showingTrackInfo;
	/**
	 * Track-info dialog fields, filled by fillTrackInfo and saved across recreation; an empty one
	 * hides its row in onPrepareDialog.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner requested before the refresh menu item exists; onCreateOptionsMenu
	 * starts it then.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu; set from playlist expandability in
	 * onCreate or restored from saved state.
	 */
	private boolean needRefreshAction;
	        
	private Audio103517$SetRingtoneReceiver setRingtoneReceiver;

	private Audio103517$PlaylistManagerReceiver playlistManagerReceiver;

	SeekBar seekBar;

	private int lastRotation = -1;
	int trackInfoScrollY;
	/**
	 * When true, the next updateListAdapter may start track 0; it is cleared there after one check
	 * and reset to false in onCreate.
	 */
	boolean needsScrollRestore;
	/**
	 * Compared by isNewHtml against a live item's URL to decide whether stream info is fetched
	 * again; survives recreation through instance state.
	 */
	volatile String lastHtml;
	/**
	 * Item whose info the progress dialog is fetching; cleared by showTrackInfo or on asset
	 * errors, and saved in instance state so onCreate can tell a fetch was pending.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info task; onDestroy cancels it.
	 */
	TrackInfoTask trackInfoTask;
	TrackInfoLoader pendingPlaylistTask;
    private Audio103517$AudioServiceReceiver audioServiceReceiver;
	boolean bound;
	/**
	 * True while connected to the player service; checked by playTrackAt, onStart and onStop.
	 */
	boolean serviceBound = false;
	AudioCacheService audioCacheService;
	AudioService audioService;
	/**
	 * Drives the blinking of the current-time view while paused, calling back into this activity
	 * through the ticker callback.
	 */
	ProgressIndicator progressIndicator = new ProgressIndicator(new Audio103517TickerCallback(this));
	/**
	 * Posted on the seek bar by updateSeekBar one second ahead while the service is playing.
	 */
	Runnable seekUpdater = new Audio103517SeekUpdateRunnable(this);

	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean isRetaining;
	boolean blinkVisible = false;
	
	/**
	 * List view state captured in onSaveInstanceState or onRestoreInstanceState and applied once
	 * by the next onResume.
	 */
	private Parcelable listState;
	Playlist playlist;
	/**
	 * Cancelled with interruption allowed and cleared in onStop.
	 */
	private android.os.AsyncTask<?, ?, ?> pendingTask;
	
	/**
	 * Added to each list position before indexing the playlist, in row clicks and in both
	 * context-menu methods.
	 */
	private int listOffset;
	
	/**
	 * Builds share text for one item: the title, then any of artist, album and year in
	 * parentheses, then the URL when it is public. Title "Rain", artist "X", year "1999" gives
	 * "Rain (X, 1999)"; album and year alone give "Rain (Album, 1999)". With no title only the URL
	 * is used, without metadata, and a null item puts an empty track part into the listening_to
	 * format.
	 */
	private String describeTrack(AudioItem item)
	{
		String result = "";
		
		if ((item != null))
		{
			String title = item.getTitle();
			if ((title == null) || (title.length() == 0))
			{
				// No title
				String uri = item.getUrl();
				if ((uri != null) && (uri.length() > 0))
				{
					title = item.getUrl();
				}
				else
				{
					title = "";
				}
			}
			else
			{
				// Has title

				// Metadata
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));
				if (haveArtist || haveAlbum || haveYear)
				{
					title += " (";
					if (haveArtist)
					{
						title += artist;
						if (haveAlbum)
						{
							title += ", " + album;
						}
						if (haveYear)
						{
							title += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						title += album;
						if (haveYear)
						{
							title += ", " + year;
						}
					}
					else if (haveYear)
					{
						title += year;
					}
					title += ")";
				}
				
				// Is uri visible
				if (item.hasPublicUrl())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.getUrl();
				}
			}
			result = title;
		}
		
		return this.getString(R.string.listening_to, result);
	}

	/**
	 * Sets the specified playlist item as the specified ringtone type.
	 */
	private void setAsSound(int index, int type)
	{
		// "mounted" is the value of Environment.MEDIA_MOUNTED; without mounted external storage
		// only the no-storage toast is shown.
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				// An out-of-range index becomes null and ends in the could-not-get-item toast
				// rather than an exception.
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					// Handle live stream
                    if (item.getUrlType().isStream()) 
                    {
                    	// Streams are refused for every sound type before the telephony check.
                    	String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
                    	Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else 
                    {
                    	// Not live
                    	if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                    	{
                    		// No telephony
                    		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    	}
                    	else
                    	{
                    		// The work happens in SetRingtoneService, which receives the item, the
                    		// playlist folder and the sound type; its outcome comes back as a
                    		// broadcast to SetRingtoneReceiver.
                    		Intent intent = new Intent(this, SetRingtoneService.class);
                    		intent.putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_ITEM", item);
                    		intent.putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                    		intent.putExtra("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_TYPE", type);
                    		startService(intent);
						}
					}
				}
				else
				{
					String msg = this.getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				String msg = this.getString(R.string.error_no_playlist);
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// type must be one of the three RingtoneManager types handled by ringtoneTypeName, or
			// building this message throws.
			String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing the maximum age it should
	 * accept; the answer arrives as a loaded or not-loaded broadcast handled by
	 * PlaylistManagerReceiver. onCreate passes 24 hours, or 0 when a track-info dialog was showing
	 * or pending.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivoro.soundeffect.Audio103517.PlaylistManager.action.LOAD", null, this, Audio103517_PlaylistManager.class);
        intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103517_playlist.json");
        intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
	}

	/**
	 * Creates the playlist adapter on the first call and afterwards only swaps its playlist, then
	 * restores the scroll position saved by saveListPosition. The listView argument only gates the
	 * work; the list scrolled is the activity's own list view.
	 */
	void updateListAdapter(ListView listView)
	{
		if (listView != null)
		{
			if (getListAdapter() == null)
			{
				// Create Adapter
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio103517);
				setListAdapter(adapter);
			}
			else
			{
				// Update Adapter
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// If we saved the scroll position in onPause, restore it:
			SharedPreferences settings = this.getPreferences(0);
			// Absent keys default to 0, so with nothing saved the list starts at the top row.
			if (settings != null)
			{
				int listIndex = settings.getInt("listIndex", 0);
				int listTop = settings.getInt("listTop", 0);
				ListView list = getListView();
				list.setSelectionFromTop(listIndex, listTop);
			}

			// Start the first track if the service is started, or loaded with another playlist
			if (needsScrollRestore && (playlist != null) && (audioService != null))
			{
				// Track 0 starts when the service is stopped, or paused on a different list; a
				// list paused in the service stays paused. Paused on these same items gives
				// isServicePlaylist true and playThis false.
				boolean isServicePlaylist = playlist.containsItemsOf(audioService.getPlaylist()); 

				boolean playThis = false;
				if (audioService.isStopped())
				{
					playThis = true;
				}
				else if (audioService.isPaused() && ! isServicePlaylist)
				{
					playThis = true;
				}

				if (playThis)
				{
					playTrackAt(0);
				}

				// Cleared after one check so later adapter refreshes do not repeat the autoplay
				// decision.
				needsScrollRestore = false;
			}
		}
	}

	/**
	 * Fills the track info fields from the item and its stream metadata.
	 */
	void fillTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		// The comparison is by reference, so only the very object returned by
		// StreamMetadata.empty() counts as no metadata.
		if ((metadata != null) && (metadata != StreamMetadata.empty()))
		{
			String newline = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
			{
				// A known song title follows after a blank line: item "Station" with song "Tune"
				// gives "Station", an empty line, then "Tune".
				trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.getTitle();
			}
			// A non-zero stream status reads as online; the block then lists current and unique
			// listeners, peak, maximum and bitrate, one per line.
			trackInfoShoutcast = new StringBuilder()
				.append(metadata.getStreamStatus() != 0 
					? getString(R.string.metadata_status_online) 
					: getString(R.string.metadata_status_offline))
				.append(newline)
				.append(getString(R.string.metadata_current_listeners, 
					Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())))
				.append(newline)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.getPeakListeners())))
				.append(newline)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners())))
				.append(newline)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
				.toString();
		}
		else
		{
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are blanked here, so onPrepareDialog hides those rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

    void showTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		// Cleared before posting so the fetch no longer counts as pending in saved state.
		pendingTrackItem = null;
		trackInfoTask = null;

		// Show info for OK response
		if (handler != null)
		{
			// Posted rather than run directly, so the dialog update happens on the handler's
			// thread whichever thread delivers the fetch result.
			handler.post(new Audio103517TrackInfoPoster(this, item, metadata));
		}
	}

	void updateShuffleIndicator(PlaylistMode mode)
	{
		ImageView indicator = (ImageView)this.findViewById(R.id.indicator_shuffle);

		if (indicator != null)
		{
			// Switching on a null mode throws; every mode other than SHUFFLE shows the off icon.
			switch (mode)
			{
			default:
				// Show off
				indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;

			case SEQUENTIAL:
				// Show off
				indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;

			case SHUFFLE:
				// Show on
				indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			}
		}
	}

	private void setPlaylistMode(PlaylistMode mode, String message)
	{
		if (playlist != null)
		{
			// Shuffling the local list first means the check below compares the service list with
			// the new order.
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
			if (mode == PlaylistMode.SHUFFLE)
			{
				// Without a local list the service list is always reshuffled; with one, only when
				// the two orders differ.
				if ((playlist != null) ? ! servicePlaylist.hasSameShuffle(playlist) : true)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);

		// Persisted in the preferences file that getPlaylistMode reads, so the choice outlives
		// this activity.
		SharedPreferences settings = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor edit = settings.edit();
			if (edit != null)
			{
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}

		// Menu callers pass null to skip the toast.
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);

		if (indicator != null)
		{
			// A null mode throws here; OFF and any other value both show the off icon.
			switch (mode)
			{
			default:
				// Show off
				indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case OFF:
				// Show off
				indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;

			case ONE_TRACK:
				// Show repeat one
				indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;

			case ALL_TRACKS:
				// Show repeat all
				indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			}
		}
	}

	private void setRepeatMode(RepeatMode mode, String message)
	{
		// The mode goes to the service, then the local list, the indicator, the preferences and
		// the optional toast, in that order.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.setRepeatMode(mode);
		}
		
		updateRepeatIndicator(mode);

		SharedPreferences settings = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor edit = settings.edit();
			if (edit != null)
			{
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only when playing and the service holds this screen's list; playback of
		// another list leaves this screen offering play.
		boolean show =  isPlaying && isPlayingPlaylist();
		
	    // Each button is looked up on first use and kept.
	    if (playButton == null)
	    {
	    	playButton = (ImageButton)this.findViewById(R.id.play);
	    }
	    if (playButton != null)
	    {
	    	if (show)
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
	    	pauseButton = (ImageButton)this.findViewById(R.id.pause);
	    }
	    if (pauseButton != null)
	    {
	    	if (show)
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
	 * Checks whether the given uri has already been downloaded to the cache.
	 */
	boolean isCachedFile(String uri)
	{
		// False without a bound cache service or with a null or empty uri; otherwise true only if
		// a file exists at the path the cache service gives for the uri.
		return (audioCacheService != null) 
			&& (uri != null) 
			&& (uri.length() > 0) 
			&& new File(audioCacheService.getPath(uri)).exists();
	}

	boolean isNewHtml(String html)
	{
		// Null is never new; a string is new when it differs from lastHtml, which this method does
		// not update.
		boolean result = false;
		
		if (html != null)
		{
			if (! html.equals(lastHtml))
			{
				result = true;
			}
		}
		
		return result;
	}

	void playTrackAt(int index)
	{
		if (playlist != null)
		{
			// The current index is set before the list is passed to the service below.
			playlist.setCurrentIndex(index);
		}

		// Requires the adapter to be set; the adapter row, not the playlist, decides whether
		// playback starts.
		AudioItem adapterItem = (AudioItem)getListAdapter().getItem(index);
		
		if ((adapterItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
	    	audioService.applyPlaylist();
	    	audioService.setChangingPlayer(false);

	    	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    	intent.putExtra("com.mivoro.soundeffect.extra.TRACK_INDEX", index);
	    	startService(intent);
	    	// Dropping the title view makes the next updateSeekBar look it up again and replace
	    	// the title with the service's now-playing text.
	    	this.trackTitleView = null;
	    	// Binds if not yet connected; only an existing connection refreshes the seek bar right
	    	// away.
	    	if (! this.serviceBound)
	    	{
	    		bindRequested = true;
	    		bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	    	}
	    	else
	    	{
	    		updateSeekBar();
	    	}
		}
	}

	/**
	 * Reconciles a newly shown local list with what the service holds, then makes the local list
	 * the service's. If the service list differs from the activity's and lacks the local list's
	 * items, it returns early and the service keeps its own list. Otherwise the local current
	 * index follows the service's current item, found first by the service list's index, then by
	 * the item, then by its URL.
	 */
	static void syncPlaylist(Audio103517 activity, Playlist localPlaylist)
	{
		if ((activity.audioService != null) && (localPlaylist != null))
		{
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			
			if (servicePlaylist != null)
			{
				// Sync service playlist with activity
				Playlist.verifyState();
				
                if (! servicePlaylist.isEqualTo(activity.playlist)) {
 					if (! servicePlaylist.containsItemsOf(localPlaylist)) {
 						// Not same track list
 						return;
 					}
 	
					// Same track list:
 					int localIndex = servicePlaylist.getCurrentIndex();
 					// When the service list's item at its current index is the service's current
 					// item, that index is applied to the local list as it is.
 					AudioItem localItem = (localIndex != -1) ? servicePlaylist.getItem(localIndex): null;
 					if ((localIndex == -1) || (! AudioItem.isSame(localItem, activity.audioService.getCurrentItem())))
 					{
 						// Different current item
 						localItem = activity.audioService.getCurrentItem();
 						if (localItem != null)
 						{
 	 	    				localIndex = localPlaylist.indexOf(localItem);
 	 	    				// Identity lookup gave -1, so the URL is tried; -1 from both leaves
 	 	    				// the local index unchanged.
 	 	    				if (localIndex == -1)
 	 	    				{
 	 	    					// Try again, with uri
 	 	    					localIndex = localPlaylist.indexOfUrl(localItem.getUrl());
 	 	    				}
 						}
 						else
 						{
 							localIndex = -1;
 						}
 					}
 					if  (localPlaylist.isValidIndex(localIndex))
 					{
 						// Set current index in local activity
 						localPlaylist.setCurrentIndex(localIndex);
 					}
				}
				
				// Copy playback state
				localPlaylist.setPlayerState(activity.audioService.getPlayerState());
			}

			// Reached with or without a service list, after the play state has been copied
			// whenever one exists; the early return above is the only path that skips it.
			activity.audioService.setPlaylist(localPlaylist);
	    	activity.audioService.applyPlaylist();
		}
	}

	private void showToast(String text)
	{
		// Null or empty text shows nothing.
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			 }
			if (toast != null)
			{
				toast.setText(text);	    	
				toast.show();
			}
		}
	}

	private String ringtoneTypeName(int type)
	{
		String result = "";
		
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			result = this.getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			result = this.getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			result= this.getString(R.string.alarm_sound);
			break;

		// Any other type throws, which also aborts the message building in setAsSound.
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return result;
	}

    /*
     * Updates the total time field
     */
    private void setTotalTime(String totalTime)
    {
    	if (totalTimeView == null)
    	{
    		totalTimeView = (TextView)this.findViewById(R.id.time_total);
    	}
        if (totalTimeView != null)
        {
        	totalTimeView.setText(totalTime);
        }
    }

    /*
     * Updates the current time field
     */
    final void setCurrentTime(String currentTime)
    {
    	// Looked up on first use. stopTimeBlinking does nothing until this has found the view.
    	if (currentTimeView == null)
    	{
    		currentTimeView = (TextView)this.findViewById(R.id.time_current);
    	}
        if (currentTimeView != null)
        {
        	currentTimeView.setText(currentTime);
        }
    }

    final void expandPlaylist()
    {
    	// EXPAND request to the playlist manager, carrying the resource arrays and file name
    	// below.
    	Intent intent = new Intent("com.mivoro.soundeffect.Audio103517.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio103517_PlaylistManager.class);
    	// Builds a list with folder, fetch mode and modes but no tracks set here; the manager
    	// receives the track resource arrays through the intent.
    	Playlist theList = new PlaylistBuilder(this)
    		.setFolder(PLAYLIST_ID)
    		.setFetchMode(PlaylistType.AUTOMATIC)
    		.setPlaylistMode(getPlaylistMode())
    		.setRepeatMode(getRepeatMode())
    		.setClassName(this.getClass().getName())
    		.build();
		if (theList != null)
		{
			// Handed over through the manager's static current-playlist slot before the request
			// starts; PlaylistManagerReceiver later reads the expanded list from the same slot.
			Audio103517_PlaylistManager.setCurrentPlaylist(theList);
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILES_RES_ID", R.array.Audio103517_track_files);
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio103517_track_titles);
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio103517_track_descriptions);
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio103517_track_types);
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103517_playlist.json");
			// Asks the manager to save the expanded list as well; the expanded-broadcast handler
			// does not call savePlaylist itself.
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
	        showRefreshProgress();
		}
		else
		{
			// Without a list the adapter is refreshed with whatever playlist is already set.
			String msg = getString(R.string.unable_to_expand_playlist);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

    /**
     * Folder for this screen's playlist, also the default prefix of asset paths when reading track
     * metadata.
     */
    private static final String PLAYLIST_ID = "Audio103517/playlist_551595_495624_103517"; 

    /*
	* Updates the track information
	*/
	final void setTrackTitle(String title)
	{
		// Recorded before the view lookup so saved state and the receivers see the title even when
		// the view is absent.
		this.statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	final RepeatMode getRepeatMode()
    {
		RepeatMode result = null;
		SharedPreferences settings = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			// Reads the preference on every call, defaulting to OFF; a stored name that is no
			// RepeatMode constant makes valueOf throw.
			result = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		// The playlist, service and OFF fallbacks apply only if no preferences object came back.
		if (result == null)
		{
			if (this.playlist != null)
			{
				result = this.playlist.getRepeatMode();
			}
			else if (this.audioService != null)
			{
				result = audioService.getRepeatMode();
			}
			else
			{
				result = RepeatMode.OFF;
			}
		}
		return result;
    }

	final PlaylistMode getPlaylistMode()
	{
		PlaylistMode result = null;
		SharedPreferences settings = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			// Same scheme as getRepeatMode, defaulting to SEQUENTIAL; an unknown stored name makes
			// valueOf throw.
			result = PlaylistMode.valueOf(settings.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		if (result == null)
		{
			if (this.playlist != null)
			{
				result = this.playlist.getPlaylistMode();
			}
			else if (this.audioService != null)
			{
				result = audioService.getPlaylistMode();
			}
			else
			{
				result = PlaylistMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private void saveListPosition()
	{
        // Saves the first visible row and its top offset in pixels: row 5 scrolled 20 pixels past
        // the top stores 5 and -20, which updateListAdapter replays with setSelectionFromTop.
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        SharedPreferences settings = this.getPreferences(0);
        if (settings != null)
        {
        	SharedPreferences.Editor edit = settings.edit();
        	if (edit != null)
        	{
        		edit.putInt("listIndex", index);
        		edit.putInt("listTop", top);
        		// Player state and current track are stored only when a playlist exists.
        		if (playlist != null)
        		{
        			edit.putString("playerState", playlist.getPlayerState().name());
        			edit.putInt("currentTrack", playlist.getCurrentIndex());
        		}
        		edit.commit();
        	}
        }
	}

	/**
	 * Checks whether the currently-playing playlist is the one shown by this activity.
	 */
	final boolean isPlayingPlaylist()
    {
    	return (audioService != null)
    	&& playlist != null
    	&& playlist.containsItemsOf(audioService.getPlaylist());
    }

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// A null telephony manager counts as telephony present, so the ringtone entry stays
		// available.
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	private Intent createShareIntent()
	{
		String msg = "";
		// With a prepared track in the service, the text is the now-playing line, unless it is the
		// no-track message, plus the current item's public URL.
		if ((audioService != null) && audioService.isPrepared())
		{
			String investigation = audioService.getNowPlayingText();
			if ((investigation != null) && (investigation.length() > 0) && (!investigation.equals(getString(R.string.no_track))))
			{
				msg = this.getString(R.string.listening_to, investigation);
			}

			AudioItem item = audioService.getCurrentItem();
			if (item != null)
			{
				if (item.hasPublicUrl())
				{
					if (msg.length() > 0)
					{
						msg += " ";
					}
					msg += item.getUrl();
				}
			}
		}
		else
		{
			int index = -1;
			if (playlist != null)
			{
				index = playlist.getCurrentIndex();
			}
			// Otherwise the local list's current item is described; -1 means there is no current
			// track.
			if (index != -1)
			{
				msg = describeTrack(playlist.getCurrentItem());
			}
		}
		
		// Falls back to the theme name when neither branch produced text.
		if (msg.length() == 0)
		{
			msg = getString(com.mivoro.soundeffect.R.string.listening_to, ActionBarHelper.getThemeName(this, themeId));
		}
    	
    	Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    	intent.setType("text/plain");
    	intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);

		return intent;
	}

	/**
	 * Shows progress on the Refresh button
	 */
	private void showRefreshProgress()
    {
    	// Before the options menu exists the request is only remembered and replayed by
    	// onCreateOptionsMenu.
    	if (refreshMenuItem != null)
    	{
    		refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		startProgressWhenReady = false;
    	}
    	else
    	{
    		startProgressWhenReady = true;
    	}
    }

	/**
	 * Hides progress on the Refresh button
	 */
	final void hideRefreshProgress()
    {
    	if (refreshMenuItem != null)
    	{
    		refreshMenuItem.setActionView(null);
    	}
    	// Cleared even without a menu item so a deferred spinner is not started later.
    	startProgressWhenReady = false;
    }

	/**
	 * Stops the time blinking and shows the current time.
	 */
	void stopTimeBlinking()
	{
		// Forcing visibility afterwards restores the time view whatever state the blinking left it
		// in.
		if ((progressIndicator != null) && (currentTimeView != null))
		{
			progressIndicator.stopBlinking();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	void startTimeBlinking()
	{
		if (progressIndicator != null)
		{
			progressIndicator.startBlinking();
		}
	}

	/**
	 * Moves the seek bar and the current time back to zero.
	 */
	void resetSeekBar()
	{
		// Looks the bar up only if the field is empty, unlike updateSeekBar, which always looks it
		// up again.
		if (seekBar == null)
		{
			seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	final void updateSeekBar()
    {
    	// Always found again because onStop clears the field.
    	seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The bar is enabled only while the service holds this screen's list; every other case
            // disables it.
            if ((audioService != null) && isPlayingPlaylist())
            {	 
                // Have audioService 
        		seekBar.setEnabled(true);
        		if (audioService.isPrepared())
        		{
                    // Audio is loaded in the audioService--update its track title, etc.
                    seekBar.setMax(audioService.getDuration());
                    // Only after playTrackAt or onStop dropped the title view is the title
                    // replaced with the service's now-playing text.
                    if (trackTitleView == null) 
                    {
    					setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();

                    // -1 marks an unknown position or duration, shown as 0:00 with the bar at 0.
                    if (position != -1)
                    {
                        // Show position
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        // Reset position
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                    	// Show duration
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        // Reset duration
                        setTotalTime("0:00");
                    }
                    // While playing, seekUpdater is scheduled 1000 ms ahead; a new listener is
                    // also installed on every call.
                    if (audioService.isPlaying())
                    {
                        // Start playing progress bar
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
                else
                {
                    // Has no track--just clear the progress bar
                    seekBar.setProgress(0);
                }
                
                // Notify of progress change 
                seekBar.setOnSeekBarChangeListener( new SeekBarListener6(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Has no audioService  
        		seekBar.setEnabled(false);
        	}
        }
    }

    final void savePlaylist()
    {
        Intent intent = new Intent("com.mivoro.soundeffect.Audio103517.PlaylistManager.action.SAVE", 
        		null, this, Audio103517_PlaylistManager.class);
        intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103517_playlist.json");
        // The intent carries only the file name; the list itself is placed in the manager's static
        // slot before the request starts.
        Audio103517_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** 
	 * Called when the activity is to be put away.
	 */
	@Override
	public void onBackPressed() 
	{ 
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Implements the OnClickListener interface to present the audio play back controls     
	 * @param v the control that was clicked
	 */
	@Override
	public void onClick(View v) 
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
			    // Play hands the whole list to the service first, then starts at the list's
			    // current index, or 0 without a list.
			    if (audioService != null)
			    {
			    	audioService.setPlaylist(playlist);
			    	audioService.applyPlaylist();

			        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			    	intent.putExtra("com.mivoro.soundeffect.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex(): 0);
			    	intent.putExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
			    	this.startService(intent);
			    }
			}
			else if (id == R.id.pause)
			{
			    if (audioService != null)
			    {
			        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			        this.startService(intent);
			    }
			}
			else if (id == R.id.stop)
			{
			    if (audioService != null)
			    {
			        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			        this.startService(intent);
			    }
			}
			else if (id == R.id.prev)
			{
		    	// When the service holds this list, previous and next go to the service; otherwise
		    	// only the local cursor moves and the rows are redrawn, without starting playback.
		    	if (this.isPlayingPlaylist())
		    	{
		    		Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
		    		this.startService(intent);
		    	}
		    	else if (playlist != null)
		    	{
		    		playlist.previous();
		    		BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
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
			else if (id == R.id.next)
			{
		    	if (this.isPlayingPlaylist())
		    	{
		    		Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		    		this.startService(intent);
		    	}
		    	else if (playlist != null)
		    	{
		    		playlist.next(AdvanceReason.MANUAL);
		    		BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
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
			else if (id == R.id.indicator_shuffle_box)
			{
				// Shuffle toggles from the persisted mode, not from the list's own mode.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
				{
					// Shuffle on
					this.setPlaylistMode(PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					// Shuffle off
					this.setPlaylistMode(PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
			    // Set repeat mode
			    RepeatMode repeatMode = getRepeatMode();

			    // Cycle through OFF, ONE_TRACK and ALL_TRACKS
			    switch (repeatMode)
			    {
			    case OFF:
					// Set to repeat current song
					this.setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
			    	break;

			    case ONE_TRACK:
			    	// Set to repeat all songs
					this.setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
			        break;

			    case ALL_TRACKS:
			    	// Turn repeat off
					this.setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
			        break;

			    default:
			    	break;
			    }
			}
		}
	}

	/**
	 * @param item the selected menu item
	 * @return true if the item was handled here
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) 
	{
		boolean result = false;
		
		int id = item.getItemId();
		// Entries added by this screen use the row position as item id, so a -1 id goes straight
		// to the superclass.
		if (id != -1)
		{
	        // Converts the row position back to a playlist index, as onCreateContextMenu did.
	        id = listOffset + id;
			switch (item.getGroupId()) 
			{
			// Group numbers match those used in onCreateContextMenu: 1 ringtone, 2 notification, 3
			// alarm, 4 share, 6 track info.
			case 1:
				// Set ringtone
				if (ringtoneEnabled)
				{
					setAsSound(id, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
			    // Set notification sound
				if (notificationEnabled)
				{
					setAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				// Set alarm sound
				if (alarmEnabled)
				{
					setAsSound(id, RingtoneManager.TYPE_ALARM);
				}
				break;

			case 4:
				// Share
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(id);
						if (item2 != null)
						{
							String msg = describeTrack(item2);
							if (msg.length() == 0)
							{
								msg = getString(R.string.listening_to, ActionBarHelper.getThemeName(this, themeId));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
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
						this.startActivity(intent);
					}
				}
				break;

			case 6:
				// Show track info
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(id);
					if (item2 != null)
					{
                        item2.getUrlType().isStream();
                        // Must be set before showDialog, since onPrepareDialog for dialog 3 reads
                        // it to start the fetch.
                        pendingTrackItem = item2;
						this.showDialog(3);
				    }
				}
				break;
				
			// Groups 11 and 12 download the item, straight through a bound cache service or else
			// through a start intent; streams and non-cacheable items are skipped. Group 11 asks
			// for autoplay, group 12 does not.
			case 11:
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(id);
					if ((item2 != null) && item2.isCacheable() && (! item2.getUrlType().isStream()))
					{
						if ((audioCacheService != null))
						{
							audioCacheService.download(item2.getUrl(), false, true);
						}
						else
						{
							Intent intent = new Intent("com.mivoro.soundeffect.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", item2.getUrl());
							intent.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;

			case 12:
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(id);
					if ((item2 != null) && item2.isCacheable() && (! item2.getUrlType().isStream()))
					{
						if ((audioCacheService != null))
						{
							audioCacheService.download(item2.getUrl(), false, false);
						}
						else
						{
							Intent intent = new Intent("com.mivoro.soundeffect.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", item2.getUrl());
							intent.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			// Cancelling needs a bound cache service; otherwise nothing happens.
			case 13:
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem item2 = playlist.getItem(id);
					if (item2 != null)
					{
						audioCacheService.cancelDownload(item2.getUrl());
					}
				}
				break;
				
			// Groups 14 and 15 both play the row.
			case 14:
				// Play track
				this.playTrackAt(id);
				break;
				
			case 15:
				// Play track
				this.playTrackAt(id);
				break;
				
			// Pause, stop and seek act only when the service holds this list and the row is
			// selectable; the list is reapplied to the service before the command.
			case 16:
				// Pause track
			    if (audioService != null)
			    {
			    	if (playlist != null)
			    	{
			    		if (playlist.containsItemsOf(audioService.getPlaylist()) 
			    			&& playlist.isSelectable(id))
			        	{
			        		audioService.applyPlaylist();
			    	    	audioService.setChangingPlayer(false);
			        		Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			        		this.startService(intent);
			            }
			        }
			    }
				break;

			case 17:
			    // Stop track
			    if (audioService != null)
			    {
			    	if (playlist != null)
			    	{
			    		if (playlist.containsItemsOf(audioService.getPlaylist()) 
			             && playlist.isSelectable(id))
			        	{
			        		audioService.applyPlaylist();
			    	    	audioService.setChangingPlayer(false);
			    	    	Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			        		this.startService(intent);
			            }
			        }
			    }
				break;

			// Seeking to zero also resets the cache's saved progress for the item; for a list the
			// service is not playing, only that saved progress is reset, and only with a bound
			// cache service.
			case 18:
			    // Seek to zero
			    if (audioService != null)
			    {
			    	if (playlist != null)
			    	{
			            boolean updateAll =  false;
			            if (playlist.containsItemsOf(audioService.getPlaylist()) 
				    			&& playlist.isSelectable(id))
				        {
				    		audioService.applyPlaylist();
				    		audioService.setChangingPlayer(false);
				    		audioService.seekTo(0);
				            if (audioCacheService != null)
				            {
					    		String uri = playlist.getItemName(id);
				            	audioCacheService.setProgress(uri, 0);
				            }
				            updateAll = true;
				        }
			    		else if (audioCacheService != null)
				        {
				    		String uri = playlist.getItemName(id);
			            	audioCacheService.setProgress(uri, 0);
                            updateAll = true;
				        }
                		if (updateAll)
				        {
				            // Update all adapter rows
				            BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
				            if (adapter != null)
				            {
				            	adapter.notifyDataSetChanged();
				            }
				        }
			        }
			    }
				break;
				
			// Deletes the item's cached file, directly or through a start intent.
			case 19:
				// Delete local file
				if (playlist != null)
		    	{
		    		AudioItem item2 = playlist.getItem(id);
		        	if (item2 != null)
		        	{
						if ((audioCacheService != null))
						{
							audioCacheService.deleteCachedFile(item2.getUrl());
						}
						else
						{
							Intent intent = new Intent("com.mivoro.soundeffect.AudioCache.action.DELETE", 
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", item2.getUrl());
							startService(intent);
						}
		        	}
		    	}
				break;

			default:
				// Unknown groups return the superclass's answer here, skipping result = true.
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

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);

        setContentView(R.layout.audio_list);

        // Setup play control buttons
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null)
        {
        	stub.setLayoutResource(R.layout.music_controls);
        	// NO_ID lets the inflated controls keep their own layout id.
        	stub.setInflatedId(View.NO_ID);
        	View inflated = stub.inflate();
            if (inflated == null)
            {
            	stub.setVisibility(View.GONE);
            }
        	else
        	{
    			TextView trackTitle = (TextView)inflated.findViewById(R.id.track_title);
    			if (trackTitle != null)
    			{
    				try 
    				{
						// parseColor throws IllegalArgumentException on a malformed string; the
						// title then keeps its default colour.
						trackTitle.setTextColor(Color.parseColor("#bebebe"));
					} 
    				catch (IllegalArgumentException e) 
    				{
					}
    			}
        	}
        }

        if (playButton == null)
	    {
        	playButton = (ImageButton)this.findViewById(R.id.play);
	    }
        if (playButton != null)
        {
        	playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
	    {
        	pauseButton = (ImageButton)this.findViewById(R.id.pause);
	    }
        if (pauseButton != null)
        {
        	pauseButton.setOnClickListener(this);
        }

        final ImageButton prev = (ImageButton)this.findViewById(R.id.prev);
        if (prev != null)
        {
        	prev.setOnClickListener(this);
        }
        
        final ImageButton next = (ImageButton)this.findViewById(R.id.next);
        if (next != null)
        {
        	next.setOnClickListener(this);
        }
    	
    	View shuffleMode = this.findViewById(R.id.indicator_shuffle_box);
    	if (shuffleMode != null)
    	{
    		shuffleMode.setOnClickListener(this);
    	}
    	
    	View repeatMode = this.findViewById(R.id.indicator_repeat_box);
    	if (repeatMode != null)
    	{
    		repeatMode.setOnClickListener(this);
    	}
        
        // The theme style is resolved once and then kept.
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

        // Long press, this calls onContextItemSelected
        ListView listView = this.getListView();
        // Long presses on rows open the menu built by onCreateContextMenu.
        registerForContextMenu(listView);
        
        // background-image
        backgroundImage = (ImageView)findViewById(R.id.background_image); 
        if (backgroundImage != null)
        {
        	ImageLoader.load(backgroundImage, this.getResources(), R.drawable.audio103517_background_image);
        }
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null)
        {
        	// ARGB 0x7f333333: dark grey at roughly half opacity over the background image.
        	frosting.setBackgroundColor(0x7f333333);
        }

    	boolean wasPending = false;
        // Restores track-info state and the title; wasPending records that a track-info dialog was
        // open or its data being fetched.
        if (icicle != null) 
        {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
        	lastHtml = icicle.getString("LastBad7Html");
        	String logMessage = "got mLastBad7Html: " + lastHtml;
        	pendingTrackItem = (AudioItem)icicle.getParcelable("GettingTrackInfo");
        	wasPending = (pendingTrackItem != null) || showingTrackInfo;
        	trackInfoTitle = icicle.getString("TrackInfoTitle");
        	trackInfoAlbum = icicle.getString("TrackInfoAlbum");
        	trackInfoArtist = icicle.getString("TrackInfoArtist");
        	trackInfoYear = icicle.getString("TrackInfoYear");
        	trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
        	trackInfoDescription = icicle.getString("TrackInfoDescription");
        	trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
	        statusText = icicle.getString("StatusText");
	        if (statusText != null)
	        {
	        	this.setTrackTitle(statusText);
	        }
	        this.startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
	        this.needRefreshAction = icicle.getBoolean("NeedRefreshAction");
	        
	        this.playlistIsExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }
        
        // Use saved playlist if available
        needsScrollRestore = false;
    	// While the manager is loading or expanding, no new request is made here.
    	if (! Audio103517_PlaylistManager.isLoadingOrExpanding(this))
    	{
    		this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio103517_track_types, R.array.Audio103517_track_files);
    		if (this.playlistIsExpandable)
    		{
    			needRefreshAction = true;

                final long STALE_MILLISECS = 24 * 60 * 60 * 1000;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits an int; 0 is sent instead when a
                // track-info dialog is being restored.
                long maxAgeMillis = (! this.showingTrackInfo && ! wasPending) ? STALE_MILLISECS : 0;
    			this.loadPlaylistIfStale(maxAgeMillis);
    		}
    		else
    		{
    			// Non-expandable sets are built straight from the resource arrays and shown at
    			// once, with no manager round trip.
    			playlist = new PlaylistBuilder(this)
    				.setFolder(PLAYLIST_ID)
    				.setTracks(this, 
    					R.array.Audio103517_track_files, 
    					R.array.Audio103517_track_titles, 
    					R.array.Audio103517_track_descriptions, 
    					R.array.Audio103517_track_types)
    				.setFetchMode(PlaylistType.AUTOMATIC)
    				.setPlaylistMode(getPlaylistMode())
    				.setRepeatMode(getRepeatMode())
    				.setClassName(this.getClass().getName())
    				.build();
		    	this.updateListAdapter(listView);
    		}
    	}
    	else
    	{
    		// After recreation the expandable flag comes from saved state; only a fresh start
    		// recomputes it here.
    		if (icicle == null)
    		{
	    		this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio103517_track_types, R.array.Audio103517_track_files);
	    		needRefreshAction = this.playlistIsExpandable;
    		}
    		
    		if (Audio103517_PlaylistManager.isExpanding(this))
    		{
    			// Playlist manager class is still busy expanding from the last activity instance
    			showRefreshProgress();
    		}
    	}

        // Hardware volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout)this.findViewById(R.id.contentLayout);
		LifecycleTracker.attachContent(this, layout);
		
		ScreenHelper.apply(this);
		
		// Obtain rotation
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Builds the context menu for a playlist item
	 * @param menu the context menu
	 * @param view the view the context menu was activated on
	 * @param menuInfo the extra context menu info
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		// The cast relies on the menu coming from the list registered in onCreate.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

        // The item id stored below is the raw position; onContextItemSelected adds listOffset
        // again.
        int index = listOffset + info.position;
	    if ((playlist != null) && playlist.isValidIndex(index))
	    {
	    	AudioItem item = playlist.getItem(index);
	    	if (item != null)
	    	{
				// Title
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
	    	else
	    	{
				// Title
				menu.setHeaderTitle(R.string.audio_context_menu_title);
	    	}
			
			// The ringtone entry is added only when the device reports telephony.
			if (ringtoneEnabled && hasTelephony())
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
	 * Creates the dialogs and progress dialogs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog result = null;
		
		switch (id)
		{
		// 0 is the about dialog, 2 the track-info dialog, 3 the progress dialog shown while info
		// loads.
		case 0:
			// Information dialog
			result = AboutDialogBuilder.createAboutDialog(this);
			break;
			
		case 2:
			{
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
		            .setView(trackInfoView)
		            .setPositiveButton(android.R.string.ok, new Audio103517TrackInfoOkListener(this))
		            .setOnCancelListener(new Audio103517TrackInfoCancelListener(this))
		            .create();
			}
			break;

		case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				result = dialog;
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new Audio103517ProgressCancelListener(this));
			}
			break;
			
		default:
			result = super.onCreateDialog(id);
		}
		
		return result;
	}

	/**
	 * Creates the application menu
	 * @param menu menu to inflate
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
        // Setup menu
		MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
		{
			MenuItem item1 = menu.findItem(R.id.share);
			if (item1 != null)
			{
				// The share intent is built once here, so its text reflects playback when the menu
				// was created.
				ShareActionProvider provider = (ShareActionProvider)item1.getActionProvider();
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

        inflater.inflate(R.menu.default_options_menu, menu);

        // Keeps the refresh item only when needed, and replays a spinner requested before the menu
        // existed.
        if (needRefreshAction)
        {
        	// This enables refresh button
        	this.refreshMenuItem = menu.findItem(R.id.refresh);
	        if (startProgressWhenReady)
	        {
	        	this.showRefreshProgress();
	        }
        }
        else
        {
        	this.refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		LifecycleTracker.onDestroy(this);
		
		super.onDestroy();

		AudioService serviceToStop = audioService;
		
		// Stop pending AsyncTask, if it survived the pause
		if (trackInfoTask != null)
		{
			// Cancel pending task
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

        // Clear pending track info task
 		pendingTrackItem = null;
        
        // Clear audio service
 		audioService = null;
        
        // Remove background
        if (backgroundImage != null) 
        {
        	// Clears both image and background drawables before dropping the view reference.
        	backgroundImage.setImageDrawable(null);
        	backgroundImage.setBackgroundDrawable(null);
        	backgroundImage = null;
        }
	}

	/**
	 * @param listView the ListView that was clicked
	 * @param itemView the View that was clicked within the ListView
	 * @param itemPosition the position of the View that was clicked
	 * @param itemId the row id of the View that was clicked
	 */
	@Override
	protected void onListItemClick(ListView listView, View itemView, int itemPosition, long itemId) 
	{
		// The offset position becomes the playlist index; negative results are ignored.
		int index = listOffset + itemPosition;
		
		if (index >= 0)
		{
	        // Start playing from the current track at given index
        	playTrackAt(index);
		}
		
		super.onListItemClick(listView, itemView, itemPosition, itemId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean result = false;

		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.stop:
		    if (audioService != null)
		    {
		        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				this.startService(intent);
		    }
			handled = true;
			break;

		case R.id.refresh:
			// Save list index and position
			this.saveListPosition();
			
			// Expand playlist again, replacing it
			this.expandPlaylist();
			handled = true;
			break;
		case R.id.share:
	    	this.startActivity(createShareIntent());
	    	handled = true;
	    	break;
		// Shuffle items leave handled false, so after switching mode they still pass to
		// ActionBarHelper and, if unhandled there, to the superclass.
		case R.id.shuffle_mode_on:
			this.setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			this.setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
			
		// Repeat items count as handled only when a playlist exists; otherwise nothing changes and
		// they fall through.
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				this.setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
	    	break;

	    case R.id.repeat_mode_single:
			if (playlist != null)
			{
				this.setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
	        break;

	    case R.id.repeat_mode_all:
			if (playlist != null)
			{
				this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
	        break;
	        
	    case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    	handled = true;
	        break;
		}

		// Items not handled here go to ActionBarHelper, then to the superclass.
		if (!handled)
		{
			handled = ActionBarHelper.handleMenuItem(this, item); 
		}
		
		if (!handled)
		{
			result = super.onOptionsItemSelected(item);
		}
		else
		{
			result = true;
		}
		
		return result;
	}

	@Override
	protected void onPause() 
	{
		LifecycleTracker.onPause(this);

		super.onPause();

        // Save list index and position
        saveListPosition();

        isRetaining = false;
	}

	@Override
	protected void onPrepareDialog (int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// The info dialog is filled only while showingTrackInfo is set; each section's
			// heading, line and text are shown together when its value is non-empty and hidden
			// together otherwise.
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(this.getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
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
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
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
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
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
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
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
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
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
							// Scrolling is posted so it runs after the new text is laid out.
							scrollView.post(new ScrollToBottomRunnable(this, scrollView));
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
		else if (id == 3)
		{
			// Dialog 3 starts the fetch for the item chosen in the context menu.
			AudioItem item2 = pendingTrackItem;
            if (item2 != null)
            {
                boolean isLive = item2.getUrlType().isStream();
                String uri = item2.getUrl();
                if (isLive)
                {
                    // A live item fetches again only when its URL differs from lastHtml; the same
                    // URL shows info at once with empty metadata.
                    if (isNewHtml(uri))
                    {
                        // Start loading stream info
                        pendingTrackItem = item2;

                        Audio103517StreamInfoCallback callback = new Audio103517StreamInfoCallback(this, item2);
	                    StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
	                    trackInfoTask = streamInfoTask;
	                    streamInfoTask.execute(uri);
                    }
                    else
                    {
                        // Update dialog now
                        showTrackInfo(item2, StreamMetadata.empty());
                    }
                }
                else
                {
                    // Starting show info
                    pendingTrackItem = item2;

                    // Get metadata
                    TrackLoadCallback2 callback = new TrackLoadCallback2(this, item2);
                    // Bundled assets are opened from the playlist folder; other items are fetched
                    // by URL.
                    if (item2.isAsset())
                    {
	            		MetadataLoadTask httpInfoTask = new MetadataLoadTask(callback);
	                    trackInfoTask = httpInfoTask;
	                    try 
	            		{
	            			// Obtain resource path
	            			String path = item2.getUrl();

	            			// A url "a.ogg" with the default folder becomes PLAYLIST_ID +
	            			// "/a.ogg"; an empty folder leaves the path unchanged.
	            			String folder = playlist != null ? playlist.getFolder() : PLAYLIST_ID;
	            			if ((folder != null) && (! "".equals(folder)))
	            			{
	            				path = folder + "/" + path;
	            			}
	            			
	            			// Access resource
	            			AssetFileDescriptor fileDescriptor = this.getAssets().openFd(path);
	            			httpInfoTask.execute(fileDescriptor);
						} 
	            		catch (IOException e) 
	            		{
							// An unopenable asset clears the pending state and posts an error
							// report through the handler.
							e.printStackTrace();
	                		// Errored out
	            	    	trackInfoTask = null;
	                		pendingTrackItem = null;
							
							if (handler != null)
							{
								handler.post(new Audio103517IoErrorRunnable(this, item2));
							}
						}
                    }
                    else
                    {
	            		RemoteInfoTask httpInfoTask = new RemoteInfoTask(callback);
	                    trackInfoTask = httpInfoTask;
	                    httpInfoTask.execute(item2.getUrl());
	                }
                }
            }
            else
            {
            	// Without a pending item, a no-track report is posted instead of starting a fetch.
            	if (handler != null)
            	{
            		handler.post(new NoTrackRunnable(this));
            	}
            }
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Fill in shuffle level
		{
			// Checks the submenu entry matching the persisted shuffle mode; any mode but
			// SEQUENTIAL checks the on entry.
			MenuItem private_menu = menu.findItem(R.id.shuffle_mode);
			if (private_menu != null)
			{
				SubMenu sub = private_menu.getSubMenu();
				if (sub != null)
				{
					MenuItem item = sub.findItem(this.getPlaylistMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
					if (item != null)
					{
						item.setChecked(true);
					}
				}
			}
		}
		
		// Fill in repeat level
		{
			MenuItem private_menu = menu.findItem(R.id.repeat_mode);
			if (private_menu != null)
			{
				SubMenu sub = private_menu.getSubMenu();
				if (sub != null)
				{
					RepeatMode repeatMode = getRepeatMode();
					int id;
					// Any repeat mode outside the three known ones checks the off entry.
					switch (repeatMode)
					{
					default:
						id = R.id.repeat_mode_off;
						break;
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
					MenuItem item = sub.findItem(id);
					if (item != null)
					{
						item.setChecked(true);
					}
				}
			}
		}
		
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	@Override
	protected void onRestart() 
	{
		super.onRestart();
		// Only expandable lists are refreshed: an expanded status starts a new expansion, a saved
		// one a load with a 24-hour age limit.
		if (this.playlistIsExpandable)
		{
			LifecycleTracker.onRestart();
	
			PlaylistStatus playlistStatus = Audio103517_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
	            final long STALE_MILLISECS = 24 * 60 * 60 * 1000;
				loadPlaylistIfStale(STALE_MILLISECS);
	        }
		}
    }
	
	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
		
		listState = savedState.getParcelable("listState");
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Restore list view position, partially
		if (listState != null)
		{
			// Applied once and cleared, so later resumes do not jump back to this position.
			this.getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		LifecycleTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() 
	{
		isRetaining = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) 
	{
		super.onSaveInstanceState(savedState);

        // Save list view state
		listState = getListView().onSaveInstanceState();
		// Also kept in the field, so a resume without recreation restores the same position.
		savedState.putParcelable("listState", listState);
		if (pendingTrackItem != null)
		{
			savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
        savedState.putString("LastBad7Html", lastHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog scroll offset is saved only while the dialog is showing.
        if (showingTrackInfo)
        {
        	if (trackInfoView != null)
        	{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		
		LifecycleTracker.onStart(this);
		
    	ActionBarHelper.applyThemeStyle(getSupportActionBar(), themeId);

		sourceType = PodcastPreferences.getPlayerType(this);

		// Binds once per start: bindRequested blocks a second request while the first is pending.
		if (! this.serviceBound && ! bindRequested)
		{
			bindRequested = true;

			Intent intent = new Intent("com.mivoro.soundeffect.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
			
		    // Bind service to control music player
		    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only if onStop has cleared it, so registrations
		// stay paired with onStop's unregistrations.
		if (audioServiceReceiver == null)
	    {
	        // Create intent filter to ensure updates are caught only for our service
	        IntentFilter filter = new IntentFilter("com.mivoro.soundeffect.broadcast.STATE_CHANGED");
	        filter.addAction("com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.mivoro.soundeffect.broadcast.POSITION_CHANGED");
	        filter.addAction("com.mivoro.soundeffect.broadcast.TRACK_CHANGED");
	        filter.addAction("com.mivoro.soundeffect.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

	        // Create receiver to handle music service actions
	        audioServiceReceiver = new Audio103517$AudioServiceReceiver(this);
	        // Register the intent listener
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
        	// Create receiver to handle set ringtone events
        	setRingtoneReceiver = new Audio103517$SetRingtoneReceiver(this);
        	// Register the intent listener
        	if (setRingtoneReceiver != null)
        	{
        		registerReceiver(setRingtoneReceiver, filter);
        	}
        }
        
        if (playlistManagerReceiver == null) 
        {
        	IntentFilter filter = new IntentFilter("com.mivoro.soundeffect.Audio103517.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("com.mivoro.soundeffect.Audio103517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.mivoro.soundeffect.Audio103517.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.mivoro.soundeffect.Audio103517.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("com.mivoro.soundeffect.Audio103517.PlaylistManager.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	// Create receiver to handle playlist manager events
        	playlistManagerReceiver = new Audio103517$PlaylistManagerReceiver(this);
        	// Register the intent listener
        	if (playlistManagerReceiver != null)
        	{
        		registerReceiver(playlistManagerReceiver, filter);
        	}
        }
        
    	// Runs with the service as it is now; before a bind completes the bar is disabled.
    	this.updateSeekBar();
	}

	@Override
	protected void onStop() 
	{
 		super.onStop();

		// Save the playlist unless the playlist manager is still working on it
 		if (playlistIsExpandable && !Audio103517_PlaylistManager.isSavingOrExpanding(this))
 	    {
 	        savePlaylist();
 	    }
 		
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		// Unbind from player service
		if (serviceBound)
	    {
			// Only a completed bind is undone, and bindRequested is reset with it.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
	    }

		// Unregister receiver to handle music service actions
    	if (audioServiceReceiver != null)
    	{
    		unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver = null;
    	}

    	// Unregister receiver to handle set ringtone events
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
        
        // Views are dropped so updateSeekBar and setTrackTitle look them up again after the next
        // start.
        trackTitleView = null;
        seekBar = null;
        
        // Also clears any deferred spinner request.
        this.hideRefreshProgress();
        
        LifecycleTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() 
	{
		AudioService currentService = audioService;
	}
}
