/*
 * Keeps one playlist of bundled tracks on screen and in step with AudioService. The playlist is
 * either built at once from four resource arrays or requested from Audio103510_PlaylistManager,
 * which answers with a broadcast. The receiver then installs the list in the adapter, hands it to
 * the service through syncServicePlaylist and restores the saved scroll. Player state flows the
 * other way: the connection callback and service broadcasts update the seek bar, title, time
 * labels and play or pause buttons. Click and menu handlers send start intents whose actions come
 * from the service, and track info is fetched by background tasks whose results come back through
 * mainHandler.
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
import android.content.res.AssetManager;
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
 * Activity that lists one bundled playlist and controls playback through AudioService. It sends
 * start intents to the service and reacts to broadcasts from the audio service, the ringtone
 * service and the playlist manager. The service binding and all three receivers exist only between
 * onStart and onStop.
 */
public class Audio103510 extends SherlockListActivity implements View.OnClickListener
{
    static boolean changingPlayer = true;

    /**
     * Static, so it is shared by every instance; it is only consulted in onCreate to decide
     * whether the action bar shows the up affordance.
     */
    private static HomeUpHelper homeUpHelper = new HomeUpHelper();

	private Audio103510$PlaylistManagerReceiver playlistManagerReceiver;
	
	private CacheRefreshTask4 infoTask;

	/**
	 * Content view of dialog 2, kept from onCreateDialog so onPrepareDialog and
	 * onSaveInstanceState can reach its rows and scroll view; null until that dialog is first
	 * created.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info text. It is saved only while the dialog shows, restored
	 * from the bundle, and reset to 0 for newly filled info.
	 */
	int infoScrollY;
	/**
	 * Texts for dialog 2. onPrepareDialog shows each optional row only when its text is non-empty,
	 * and all of them travel through the saved state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoSource;
	/**
	 * Item whose metadata is being requested. It is set before showDialog(3), read by
	 * onPrepareDialog, cleared when a result is posted or fails, and saved across recreation while
	 * non-null.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The metadata task now running, kept so onDestroy can cancel it and so a result can clear it.
	 */
	TrackInfoTask currentTask;
	/**
	 * Compared in isNewHtml before a stream metadata fetch starts, and carried through
	 * onSaveInstanceState so the comparison survives recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * Result of Playlist.isExpandable for the track resource arrays. It chooses between asking the
	 * manager and building directly in onCreate, and it gates the reload in onRestart and the save
	 * in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks updateList to consider autoplay once a service is connected. onCreate sets it false
	 * after reading the bundle.
	 */
	boolean needsSync;
    private boolean retainingConfig;
    /**
     * ListView state taken from the saved bundle and held between onRestoreInstanceState and
     * onResume, when the adapter exists.
     */
    private Parcelable listState;
	/**
	 * The action bar refresh item, or null while the menu is not built or the refresh action is
	 * hidden.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. It is true for an expandable playlist, and
	 * it is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * onPrepareDialog fills dialog 2 only while this is set. It is saved so a recreated activity
	 * can refill the reopened dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * Added to list positions to turn them into playlist indices in the item-click and
	 * context-menu paths.
	 */
	private int listOffset;
    /**
     * The activity's playlist, null until it is built or delivered by the manager. It can be a
     * different object from the service's list, which is why modes are applied to both.
     */
    Playlist playlist;
    TrackInfoLoader trackInfoLoader;
    /**
     * Cached seek bar view. updateSeekBar and resetSeekBar look it up again, and onStop nulls it.
     */
    SeekBar seekBar;
    TextView currentTimeView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text given to setTrackTitle. The service receiver compares it with no_track to decide
	 * whether a stopped service blanks the title.
	 */
	String statusText;
	/**
	 * Set by the playback connection callback and used directly by most handlers. onStop only
	 * unbinds, while onDestroy drops the reference.
	 */
	AudioService audioService;
	private Audio103510$AudioServiceReceiver audioServiceReceiver;
	boolean serviceBound;
    /**
     * When non-null, the cache actions in the context menu call it directly; otherwise they fall
     * back to intents sent to AudioCacheService.
     */
    AudioCacheService audioCacheService;
	private Audio103510$SetRingtoneReceiver setRingtoneReceiver;
    /**
     * -1 means not resolved yet; onCreate reads the theme only while it is still -1.
     */
    int themeStyle = -1;
	private PlayerType playbackSource = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * serviceBinding is raised before every bindService call so onStart does not issue a second
	 * bind while one is pending; onStop clears both flags after unbinding.
	 */
	boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context-menu entries and the share action. All start true and nothing in
     * this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
	boolean blinkVisible = false;
    /**
     * Built when the activity is constructed, which happens on the main thread. Runnables posted
     * to it therefore run on the UI thread whichever thread posts them.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Stays -1 if the default display is unavailable in onCreate.
     */
    private int lastRotation = -1;
	
	/**
	 * Used by both bindService calls and by unbindService, so onStart and playTrack share a single
	 * connection object.
	 */
	private ServiceConnection playbackConnection = new PlaybackServiceConnection2(this);
	
	private ServiceConnection cacheConnection = new CacheServiceConnection5(this);
	
	/**
	 * Blinks the current-time label while paused; the Paused broadcast starts it and Preparing,
	 * Playing and Stopped stop it.
	 */
	ProgressIndicator progressIndicator = new ProgressIndicator(new VisibilityBlinkRunnable2(this));

    /**
     * Posted with a one-second delay from updateSeekBar, and only while the service reports
     * playing.
     */
    Runnable progressUpdater = new ProgressUpdateRunnable3(this);

	/**
	 * Builds the share text "title (album, artist, year) url" inside the listening_to string,
	 * skipping any empty part. Example: title "Rain", no album, artist "Mo", year "1999" gives
	 * "Rain (Mo, 1999)". An untitled item uses its url alone, and a null item formats an empty
	 * string.
	 */
	private String getNowPlayingText(AudioItem nowPlaying)
	{
		String nowPlayingText = "";
		String trackTitle = null;
		String album = null;
		String artist = null;
		String year = null;
		
		if (nowPlaying != null)
		{
			trackTitle = nowPlaying.getTitle();
			
			// An untitled item never gets the bracketed details: its url, when present, becomes
			// the whole text.
			if (trackTitle == null || trackTitle.length() <= 0)
			{
				String url = nowPlaying.getUrl();
				
				if (url != null && url.length() > 0)
				{
					nowPlayingText = nowPlaying.getUrl();
				}
			}
			else
			{
				album = nowPlaying.getAlbum();
				artist = nowPlaying.getArtist();
				year = nowPlaying.getYear();
	
				nowPlayingText = trackTitle;
				
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				// The bracket appears only when at least one part is present, and parts follow in
				// album, artist, year order, joined by ", ". Example: album "Blue" and year "1999"
				// with no artist give "Title (Blue, 1999)".
				if (hasAlbum || hasArtist || hasYear)
				{
					nowPlayingText += " (";
					
					if (hasAlbum)
					{
						nowPlayingText += album;
						
						if (hasArtist)
						{
							nowPlayingText += ", " + artist;
						}
	
						if (hasYear)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if (hasArtist)
					{
						nowPlayingText += artist;
						
						if (hasYear)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if (hasYear)
					{
						nowPlayingText += year;
					}
					
					nowPlayingText += ")";
				}
				
				// The public url comes after the metadata. Only titled items reach this, because
				// the untitled branch has already used the url as the whole text.
				if (nowPlaying.hasPublicUrl())
				{
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					
					nowPlayingText += nowPlaying.getUrl();					
				}
			}
		}

		String nowPlaying_string = getString(R.string.listening_to, nowPlayingText);

		return nowPlaying_string;
	}

	/**
	 * type must be TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, because getRingtoneTypeName
	 * throws for anything else on the stream and no-storage paths. The actual work is done by
	 * SetRingtoneService, and its outcome comes back as a broadcast to SetRingtoneReceiver.
	 */
	private void setAsRingtone(int position, int type)
	{
		// External storage must be mounted before anything else is checked. Otherwise the user
		// only gets a toast naming the sound type.
		String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

        	if (playlist != null)
	        {
		    	AudioItem currentItem = null;
	        	// An out-of-range position leaves currentItem null, which ends in the "could not
	        	// get selected item" toast instead of an exception.
	        	if (playlist.isValidIndex(position))
	        	{
	        		currentItem = playlist.getItem(position);
	        	}
		    	
		    	if (currentItem != null)
		    	{
		    		// A live stream has no finite file to use as a sound, so it is refused before
		    		// the service is involved.
		    		if (currentItem.getUrlType().isStream())
			    	{
		    			// Show a toast explaining that there is no
		    			// point in doing this...

			    		String type_string = getRingtoneTypeName(type);
			    		
			    		String msg = getString(R.string.unable_to_set_live_stream, type_string);
			    		
		    			int duration = Toast.LENGTH_LONG;
						Toast.makeText(this, msg, duration).show();
			    	}
		    		else if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE)
			    	{
	    				// Show a toast explaining that the user cannot do
	    				// this on WiFi-only devices...
	    				
		    			int errorMsg = R.string.unable_to_set_ringtone_on_wifi;
		    			int duration = Toast.LENGTH_LONG;
						Toast.makeText(this, errorMsg, duration).show();
			    	}
			    	else
		    	    {
		    			// The service is given the item, the playlist folder and the type. The
		    			// folder is the same one that onPrepareDialog puts in front of asset urls.
		    			Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

					    ringtoneIntent.putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_ITEM",
					    		currentItem);
					    
					    ringtoneIntent.putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_FOLDER",
					    		playlist.getFolder());
					    
					    ringtoneIntent.putExtra("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_TYPE",
					    		type);
					    
				        startService(ringtoneIntent);
					}
		    	}
		    	else
		    	{
	    			int errorMsg = R.string.error_could_not_get_selected_item;
	    			int duration = Toast.LENGTH_LONG;
					Toast.makeText(this, errorMsg, duration).show();
		    	}
	        }
	        else
	        {
    			int errorMsg = R.string.error_no_playlist;
    			int duration = Toast.LENGTH_LONG;
				Toast.makeText(this, errorMsg, duration).show();
	        }
        } else {
			String type_string = getRingtoneTypeName(type);
			
    		String msg = getString(R.string.unable_to_set_no_external_storage, type_string);
    		
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
	}

	/**
	 * Asks the playlist manager to load the saved json. The answer arrives as PLAYLIST_LOADED, or
	 * as PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist. onCreate and onRestart
	 * pass one day (86,400,000 ms); onCreate passes 0 while track info was being shown.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		// The intent names the manager class explicitly, so the action string only chooses which
		// operation it runs.
		Intent getPlaylistIntent = new Intent("com.mivoro.soundeffect.Audio103510.PlaylistManager.action.LOAD",
			null,
			this,
			Audio103510_PlaylistManager.class);
		
	    getPlaylistIntent.putExtra(
				"com.mivoro.soundeffect.PlaylistManager.extra.FILENAME",
				"Audio103510_playlist.json");
	    
	    getPlaylistIntent.putExtra(
				"com.mivoro.soundeffect.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);
	    
	    startService(getPlaylistIntent);
	}

	/**
	 * On first use this creates the adapter; after that it only swaps the playlist into the
	 * existing adapter, so list state is kept. It then restores the scroll position that
	 * savePlayerState wrote.
	 */
	void updateList(ListView listView) 
	{	
		if (listView != null)
		{
			if (getListAdapter() == null)
			{
				setListAdapter(
						new PlaylistAdapter(
								this, 
								playlist,
								R.layout.audio_list_row_audio103510));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			
			// getPreferences is this activity's own file. It is separate from the shared
			// "com.mivoro.soundeffect.AudioActivity" file that holds the shuffle and repeat modes.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			
			if (prefs != null)
			{
		        // Without saved values, the list opens at row 0 with no pixel offset.
		        int listIndex = prefs.getInt("listIndex", 0);
		        int listTop = prefs.getInt("listTop", 0);
	
			    getListView().setSelectionFromTop(listIndex, listTop);
			}

		    // needsSync is consumed only once the service is connected; without a service it
		    // stays set for a later call.
		    if (needsSync && playlist != null && audioService != null)
			{
		    	// The service's list is the argument here, so the check asks whether everything
		    	// the service holds belongs to this playlist.
		    	boolean serviceIsUsingThisPlaylist = playlist.containsItemsOf(audioService.getPlaylist());
		    	
				// Autoplay starts track 0 only when the service is idle, or when it is paused on
				// some other playlist, so resumable playback of this list is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !serviceIsUsingThisPlaylist))
			    {
					int defaultPlayIndex = 0;
					
			    	playTrack(defaultPlayIndex);
			    }
				
				needsSync = false;
			}

		}
	}

	/**
	 * artist, album and year are always blanked, so the track info dialog hides those rows.
	 * StreamMetadata.empty() is compared by reference, meaning only that exact instance counts as
	 * "no metadata". A non-empty song title is put under the item title after a blank line.
	 */
	void showTrackInfo(AudioItem item, StreamMetadata meta)
	{
		if (meta != null && meta != StreamMetadata.empty())
		{
			// line.separator is the platform newline. Example: item title "Radio" and song title
			// "Song" give "Radio", a blank line, then "Song".
			String lineSeparator = System.getProperty("line.separator");
			
			if (meta.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + meta.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.getTitle();
			}
			
			trackInfoShoutcast = "";
			
			// Any non-zero stream status counts as online.
			if (meta.getStreamStatus() != 0)
			{
				trackInfoShoutcast += getString(R.string.metadata_status_online);
			}
			else
			{
				trackInfoShoutcast += getString(R.string.metadata_status_offline);
			}
			
			// Five lines follow the status: current and unique listeners, then peak listeners,
			// maximum listeners and bitrate, each formatted by its own string resource.
			trackInfoShoutcast += 
					lineSeparator +  getString(R.string.metadata_current_listeners, meta.getCurrentListeners(), meta.getUniqueListeners()) +
					lineSeparator +  getString(R.string.metadata_peak_listeners, meta.getPeakListeners()) +
					lineSeparator +  getString(R.string.metadata_max_listeners, meta.getMaxListeners()) +
					lineSeparator +  getString(R.string.metadata_bitrate, meta.getBitrate());
		}
		else
		{
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		
		trackInfoSource = item.getDescription();
	}

	/**
	 * The in-flight task and item are cleared before the display is posted to mainHandler, so a
	 * new request is not mistaken for the finished one.
	 */
	void postTrackInfo(AudioItem item, StreamMetadata meta)
	{
		currentTask = null;
		gettingTrackInfoItem = null;
		
		if (mainHandler != null)
		{
			// Posting to mainHandler moves the dialog change onto the main thread, whatever thread
			// calls this.
			mainHandler.post(new ShowLoadedTrackRunnable(this, item, meta));
		}
	}

	/**
	 * Forgets the item whose info is being fetched.
	 */
	void clearTrackInfo()
	{
		gettingTrackInfoItem = null;
	}

	/**
	 * Drops the finished or cancelled info task.
	 */
	void releaseInfoTask()
	{
		currentTask = null;
	}

	/**
	 * Freshly filled info opens at the top, not at the scroll position saved for an earlier one.
	 */
	void prepareTrackInfoDialog()
	{
		infoScrollY = 0;
	}
	
	/**
	 * Every mode other than SHUFFLE shows the "off" icon.
	 */
	private void updateShuffleIndicator(PlaylistMode mode) {

		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		
		if (indicator != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
	
					break;
				}
	
				case SHUFFLE:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				}
	
				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				}
			}
		}
	}

	/**
	 * The activity list and the service list can be different objects, so the mode is applied to
	 * both. The mode name is saved under PLAYLIST_MODE, and getPlaylistMode reads it back with
	 * valueOf, so renaming a PlaylistMode constant breaks stored preferences.
	 */
	private void setShuffleMode(PlaylistMode mode, String toastMessage) {
		
		if (playlist != null)
		{
			// Only SHUFFLE triggers a reshuffle of the activity list. SEQUENTIAL just sets the
			// mode on it.
			playlist.setPlaylistMode(mode);
			
			if (mode == PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;

		if (serviceList != null)
		{
			serviceList.setPlaylistMode(mode);
			
			// The service list is reshuffled only when its order does not already match the
			// activity's shuffle, which keeps both lists in the same order when they agree.
			if (mode == PlaylistMode.SHUFFLE &&
				(playlist == null || serviceList.hasSameShuffle(playlist) == false))
			{
				serviceList.shuffle();
			}
		}
		
		// The icon shows the mode just chosen, and the saved preference below is what later reads
		// return.
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(
				"com.mivoro.soundeffect.AudioActivity", 
				Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				String key = "PLAYLIST_MODE";
				
				editor.putString(
						key, 
						mode.name());

				// commit writes synchronously, so a later getPlaylistMode in the same click
				// already sees the new value.
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Shows one of three repeat icons; any mode not listed shows the off icon.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (indicator != null)
		{
			switch (mode)
			{
				case OFF:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;	
				}
				
				case ONE_TRACK:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));				
					break;	
				}
				
				case ALL_TRACKS:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));								
					break;	
				}
				
				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));								
				}
			}
		}
	}

	/**
	 * The service is updated before the local playlist. The mode is persisted under REPEAT_MODE
	 * with the same valueOf round-trip rule as the shuffle mode.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		
		if (audioService != null)
		{
			// The service gets the mode through its own setter as well, so the change reaches it
			// even when its list is a different object from the activity's.
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null)
		{
			playlist.setRepeatMode(mode);
		}
		
		updateRepeatIndicator(mode);

    	SharedPreferences prefs = getSharedPreferences(
    			"com.mivoro.soundeffect.AudioActivity", 
    			Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				String key = "REPEAT_MODE";
				
				editor.putString(
						key, 
						mode.name());

				// commit writes synchronously, so the next getRepeatMode, for example the next tap
				// on the repeat box, reads the new value.
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the service is playing and
	 * is using this activity's playlist; playback of another list shows play. The buttons are
	 * looked up lazily.
	 */
	void updatePlayPauseButtons(boolean fromServiceIsPlaying)
	{		 
		boolean serviceIsPlayingAndUsingPlaylist = fromServiceIsPlaying && isPlayingPlaylist();
		
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			if (serviceIsPlayingAndUsingPlaylist)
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			if (serviceIsPlayingAndUsingPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}		
	}

	// True if the track at this uri has a file in the audio cache.
	boolean isCachedLocally(String uri) {
		// Returns false while the cache service is unbound or the uri is empty, even when the file
		// itself exists.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Returns true only for a non-null value that differs from lastBadHtml. A null value always
	 * gives false.
	 */
	boolean isNewHtml(String mCurrentBad7Html) {
		boolean result = mCurrentBad7Html != null;
		result = result && !mCurrentBad7Html.equals(this.lastBadHtml);
		return result;
	}

	/**
	 * The adapter must already be set, and index goes to it without a range check. The playlist
	 * index is set even when the service is not connected, but nothing is sent to the service
	 * then.
	 */
	void playTrack(int index) {

		if (playlist != null)
		{
			// The current index is stored before the adapter lookup, so the playlist's selection
			// moves even if no service is bound.
			playlist.setCurrentIndex(index);
		}

		AudioItem nowPlaying = (AudioItem) getListAdapter().getItem(index);
		
		if (nowPlaying != null)
		{
			if (audioService != null)
			{
				// The service takes the whole playlist before the play intent, so TRACK_INDEX is
				// read against this playlist's order.
				audioService.setPlaylist(playlist);
				
				audioService.applyPlaylist();
				
				boolean pausing = false;
				
				audioService.setChangingPlayer(pausing);

	    		// The action comes from the service so the intent matches what it handles, and the
	    		// explicit class keeps the intent inside the app.
	    		String action = audioService.getPlayAction();

	    		Intent service = new Intent(
	    				action,
	    				null,
	    				Audio103510.this, 
	    				audioService.getClass());				

	    		service.putExtra(
	    				"com.mivoro.soundeffect.extra.TRACK_INDEX", 
	    				index);
	    		
	    		startService(service);											
	    		
	    		// Dropping the cached view makes the next updateSeekBar refill the title from the
	    		// service once it is prepared.
	    		trackTitleView = null;
	    		
	    		// startService alone gives no reference to the service, so an unbound activity
	    		// binds here. An already bound one refreshes the seek bar immediately.
	    		if (serviceConnected == false)
	    		{
	    			serviceBinding = true;
	    			
	        		bindService(
	        				service, 
	        				this.playbackConnection, 
	        				Context.BIND_AUTO_CREATE);
				}
	    		else
	    		{
	    			updateSeekBar();
				}
			}			
		}
	}

	// Moves the service to the given playlist, keeping its current track selected in it.
	void syncServicePlaylist(Playlist newList) {

		if (audioService != null && newList != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			
			if (serviceList != null)
			{
				// Playlist state is checked before comparing lists.
				Playlist.verifyState();
				
				// When the service list differs from the activity's field playlist but holds none
				// of newList's items, the method returns without changing the service at all.
				if (!serviceList.isEqualTo(playlist))
				{
					if (!serviceList.containsItemsOf(newList))
					{
						return;
					}
					
					// Example: if the service's index 3 still points at its current item, 3 is
					// kept and set in newList when it is in range. If the current item instead
					// sits at index 5 of newList, 5 is used.
					int index = serviceList.getCurrentIndex();
					
					// The service's own index is reused only while it still points at the item the
					// service reports as current. Otherwise the item is searched for in newList,
					// first as the same item and then by url; -1 leaves newList's index unchanged.
					if (index == -1 || !AudioItem.isSame(serviceList.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						
						if (currentItem != null)
						{
							index = newList.indexOf(currentItem);
							
							if (index == -1)
							{
								index = newList.indexOfUrl(currentItem.getUrl());
							}
						}
						else
						{
							index = -1;
						}
					}
					
					// The two lists may differ in length, so an index taken from the service list
					// is applied only if newList has it.
					if (newList.isValidIndex(index))
					{
						newList.setCurrentIndex(index);
					}
				}
				
				// newList inherits the service's player state so its rows show the real playback
				// state.
				newList.setPlayerState(audioService.getPlayerState());
			}
			
			// This is also reached when the service has no playlist yet; newList is then handed
			// over unchanged.
			audioService.setPlaylist(newList);
			audioService.applyPlaylist();
		}
	}

	/**
	 * One Toast is reused, so rapid mode toggles replace the text instead of queuing a toast for
	 * each tap.
	 */
	private void showToast(String toastMessage) {

		if (toastMessage != null && toastMessage.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(
						Audio103510.this, 
						"", 
						Toast.LENGTH_SHORT);				
			}

			if (toast != null)
			{
				toast.setText(toastMessage);					
				toast.show();
			}
		}

	}

	/**
	 * Finds the total-time label lazily and ignores a missing view, the same way setCurrentTime
	 * does.
	 */
	private void setTotalTime(String timeText)
	{
		if (timeTotalView == null) 
		{
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		
		if (timeTotalView != null) {
			timeTotalView.setText(timeText);
		}
	}

	/**
	 * Throws IllegalArgumentException for anything other than the three RingtoneManager types.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		
		String result = "";
		
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				result = getString(R.string.ringtone);
				
				break;
			}
			
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				result = getString(R.string.notification_sound);
				
				break;
			}
			
			case RingtoneManager.TYPE_ALARM:
			{
				result = getString(R.string.alarm_sound);
				
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		
		return result;
	}

	/**
	 * The time view is looked up lazily. onStop clears only trackTitleView and seekBar, so this
	 * cached view survives a restart.
	 */
	final void setCurrentTime(String timeText) {
		
		if (currentTimeView == null) 
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Builds a track-less playlist with the same folder and current modes and hands it to the
	 * manager through its static setter. The manager fills it from the four resource arrays and
	 * saves it to the json. The refresh spinner stays up until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING broadcast arrives.
	 */
	final void expandPlaylist()
	{
		Intent expandPlaylistIntent = new Intent("com.mivoro.soundeffect.Audio103510.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio103510_PlaylistManager.class);
		
		// Same folder as onCreate's builder; onPrepareDialog prefixes asset track paths with it.
		Playlist currentList = new PlaylistBuilder(Audio103510.this) 
		  		.setFolder("Audio103510/playlist_551595_495624_103510")
		  		.setFetchMode(PlaylistType.AUTOMATIC)
		  		.setPlaylistMode(getPlaylistMode())
		  		.setRepeatMode(getRepeatMode())
		  		.setClassName(getClass().getName()) 
	  		.build();

		if (currentList != null)
		{
			// The empty list is put in the manager's static holder before startService, so it is
			// already there when the EXPAND request is handled.
			Audio103510_PlaylistManager.setCurrentPlaylist(currentList);
			
			final int fileListResId = R.array.Audio103510_track_files;
			expandPlaylistIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILES_RES_ID", fileListResId);
			
			final int titleListResId = R.array.Audio103510_track_titles;
			expandPlaylistIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.TITLES_RES_ID", titleListResId);
			
			final int descriptionListResId = R.array.Audio103510_track_descriptions;
			expandPlaylistIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionListResId);
			
			final int contentTypeListResId = R.array.Audio103510_track_types;
			expandPlaylistIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.TRACK_TYPES_RES_ID", contentTypeListResId);
			
		    expandPlaylistIntent.putExtra(
					"com.mivoro.soundeffect.PlaylistManager.extra.FILENAME",
					"Audio103510_playlist.json");
		    
		    // The expanded list is written to the same json file that loadPlaylist reads, which is
		    // why the EXPANDED handler does not save it again.
		    final boolean saveAfterExpanding = true;
		    expandPlaylistIntent.putExtra(
				"com.mivoro.soundeffect.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				saveAfterExpanding);
		    
		    startService(expandPlaylistIntent);
	
			showRefreshProgress();
		}
		else // currentList == null
		{
			int msgId = R.string.unable_to_expand_playlist;
			int duration = Toast.LENGTH_LONG;
			Toast.makeText(this, msgId, duration).show();
			// If no playlist could be built, the current list is redrawn as it is.
			updateList(getListView());
		}
	}

	/**
	 * statusText is stored even when the view is missing, so onSaveInstanceState can carry the
	 * text across recreation.
	 */
	final void setTrackTitle(String message)
	{
		statusText = message;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null)
		{
			trackTitleView.setText(message);
		}
	}

	/**
	 * Uses the stored name, with OFF as the default when the key is absent. A stored name that
	 * matches no RepeatMode makes valueOf throw. Because valueOf never returns null, the playlist
	 * and service fallbacks run only when getSharedPreferences gives null.
	 */
	final RepeatMode getRepeatMode() {

		RepeatMode result = null;
		
		SharedPreferences prefs = getSharedPreferences(
				"com.mivoro.soundeffect.AudioActivity", 
				Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			String key = "REPEAT_MODE";
 			
			String defaultModeName = RepeatMode.OFF.name();
	
			String modeName = prefs.getString(
					key, 
					defaultModeName);
			
			result = RepeatMode.valueOf(modeName);
		}
		
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.getRepeatMode();
			}
			else if (audioService != null)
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

	/**
	 * Same rules as getRepeatMode, with SEQUENTIAL as the default. An unknown stored name throws,
	 * and the fallbacks run only when no preferences object is returned.
	 */
	final PlaylistMode getPlaylistMode() {

		PlaylistMode result = null;
		
		SharedPreferences prefs = getSharedPreferences(
				"com.mivoro.soundeffect.AudioActivity", 
				Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			String key = "PLAYLIST_MODE";

			String defaultModeName = PlaylistMode.SEQUENTIAL.name();
	
			String modeName = prefs.getString(
					key, 
					defaultModeName);
			
			result = PlaylistMode.valueOf(modeName);
		}
		
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.getPlaylistMode();
			}
			else if (audioService != null) {
				result = audioService.getPlaylistMode();
			} else {				
				result = PlaylistMode.SEQUENTIAL;
			}
		}

		return result;
	}
	
	/**
	 * Saves the first visible row and its pixel offset so updateList can restore the same view
	 * with setSelectionFromTop. Example: row 12 scrolled 30 px above the top saves listIndex 12
	 * and listTop -30. An empty list saves top 0.
	 */
	private void savePlayerState() {
		
        //save index and top position
	    int listIndex = getListView().getFirstVisiblePosition();
	    
		View v = getListView().getChildAt(0);
	    
		// An empty list has no child view, so listTop falls back to 0.
		int listTop = (v == null) ? 0 : v.getTop();

    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
					
				// commit writes synchronously, so the saved rows are stored before onPause
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * True whenever the service's playlist items are all in this activity's playlist, whether or
	 * not anything is actually playing. This gates prev and next and every audio service
	 * broadcast.
	 */
	final boolean isPlayingPlaylist() {
		
		return audioService != null && playlist != null && playlist.containsItemsOf(audioService.getPlaylist());
	}

	/**
	 * The label is forced visible after the blink stops, so it never stays hidden.
	 */
	void stopTimeBlinking() {
		
		// Without a time view, the blink is not stopped at all and the indicator keeps running.
		if (progressIndicator != null && currentTimeView != null)
		{
			progressIndicator.stopBlinking();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE turns the
	 * ringtone option off.
	 */
	private boolean hasTelephony() {

    	TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    	return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Uses the service's text once it is prepared, skipping the no_track placeholder, and adds the
	 * item's public url. Otherwise it describes the playlist's current item. When everything is
	 * empty it falls back to the theme name.
	 */
	private Intent createShareIntent() {
		
		Intent shareIntent = null;
		
		String nowPlaying_string = "";
		
		// The service text is used only after isPrepared. Before the first track is ready, the
		// playlist's current item is described instead.
		if (audioService != null && audioService.isPrepared())
		{
			String nowPlayingText = audioService.getNowPlayingText();
			
			if (nowPlayingText != null && 
				nowPlayingText.length() > 0 &&
				!nowPlayingText.equals(getString(R.string.no_track)))
			{
				nowPlaying_string = getString(R.string.listening_to, nowPlayingText);
			}

			AudioItem item = audioService.getCurrentItem();
			
			if (item != null && item.hasPublicUrl())
			{
				if (nowPlaying_string.length() > 0) {
					nowPlaying_string += " ";
				}
				
				nowPlaying_string += item.getUrl();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{			
			// A current index of -1 means nothing is selected, and the theme-name fallback below
			// is used.
			nowPlaying_string = getNowPlayingText(playlist.getCurrentItem());
		}

		if (nowPlaying_string.length() == 0)
		{
			nowPlaying_string = getString(R.string.listening_to, ActionBarHelper.getThemeName(this, themeStyle));
		}

		shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying_string);
		
		return shareIntent;
	}

	/**
	 * The menu can be created after this is called, so the request is remembered in
	 * startProgressWhenReady. onCreateOptionsMenu then replays it and the flag is saved across
	 * recreation.
	 */
	private void showRefreshProgress() {

		if (refreshMenuItem != null)
		{
    		int refreshIndeterminateProgressLayout = R.layout.actionbar_indeterminate_progress;
    		refreshMenuItem.setActionView(refreshIndeterminateProgressLayout);
    		
    		startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Rewinds the bar and the time label to the start without touching the bar's max or enabled
	 * state. If the bar cannot be found, the label is still reset.
	 */
	void resetSeekBar() {
		
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * The pending flag is cleared too, so building the menu later does not bring back a spinner
	 * that was already dismissed.
	 */
	final void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		
		startProgressWhenReady = false;
	}

	/**
	 * The seek bar is looked up again on every call because onStop clears it. It stays disabled
	 * unless the service is playing this playlist. A duration or position of -1 from the service
	 * shows "0:00". The listener is reinstalled on each call.
	 */
	final void updateSeekBar() {
		
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				
				seekBar.setEnabled(true);
				
				if (audioService.isPrepared()) {

					// The duration becomes the bar's max, so setProgress calls from the updater
					// and broadcasts use the same units.
					int duration = audioService.getDuration();
					
					seekBar.setMax(duration);

					// The title is refilled only after the cached view was dropped (by playTrack
					// or onStop), so titles set by broadcasts are not overwritten on every tick.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int currentPosition = audioService.getCurrentPosition(); 
					
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						
						String currentText = TimeFormatter.format(currentPosition);
						setCurrentTime(currentText);
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");							
					}

			        // The duration is read again for the label; a -1 prints "0:00" just as a
			        // missing position does.
			        duration = audioService.getDuration();
			        
			        if (duration != -1)
			        {
			        	String durationText = TimeFormatter.format(duration);
			            setTotalTime(durationText);
			        }
			        else
			        {
						String defaultDurationText = "0:00";

						setTotalTime(defaultDurationText);
			        }
			        
					// Only a playing service starts the progress updater. A paused or prepared
					// service leaves the bar still.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new ActivitySeekBarListener(this));

				boolean serviceIsPlaying = audioService.isPlaying();
				
				updatePlayPauseButtons(serviceIsPlaying);
				
			} else {
				// When this playlist is not playing, the bar is only disabled; the listener and
				// the play and pause buttons are left as they were.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Asks the manager to write the activity's playlist to the json file. The PLAYLIST_SAVED
	 * broadcast that follows is ignored by the receiver.
	 */
	final void savePlaylist()
	{
		Intent savePlaylistIntent = new Intent("com.mivoro.soundeffect.Audio103510.PlaylistManager.action.SAVE",
				null,
				Audio103510.this,
				Audio103510_PlaylistManager.class);

		savePlaylistIntent.putExtra(
				"com.mivoro.soundeffect.PlaylistManager.extra.FILENAME",
				"Audio103510_playlist.json");
		
		// The manager receives the playlist through its static setter before the service starts,
		// and it may be null.
		Audio103510_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(savePlaylistIntent);
	}

	/**
	 * Called for a paused service: from the Paused broadcast and after a loaded playlist finds
	 * this list paused.
	 */
	void startTimeBlinking() {
		
		if (progressIndicator != null)
		{
			progressIndicator.startBlinking();
		}
	}

	/**
	 * Both modes are read from preferences first, so the icons show the stored choice rather than
	 * the fields of either playlist.
	 */
	void updateIndicators() {
		
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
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

	/**
	 * Play resumes the current playlist index, or index 0 without a playlist, with PLAYER_TYPE 0.
	 * Prev and next go through the service only when it is using this playlist; otherwise they
	 * just move the local selection and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		
		if (view != null)
		{
			int id = view.getId(); 
			
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play always makes this activity's playlist the service's list before
					// starting, even if the service was playing another list.
					audioService.setPlaylist(playlist);
					
					audioService.applyPlaylist();
		
		    		String action = audioService.getPlayAction();
		
		    		Intent service = new Intent(
		    				action,
		    				null,
		    				Audio103510.this, 
		    				audioService.getClass());										
		    		
		    		// Example: with current index 4, the service is asked to play track 4. A
		    		// playlist with nothing selected reports -1, which is sent as it is.
		    		int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					service.putExtra(
		    				"com.mivoro.soundeffect.extra.TRACK_INDEX", 
		    				trackIndex);
					
					service.putExtra(
		    				"com.mivoro.soundeffect.extra.PLAYER_TYPE",
		    				0);
		    		
		    		startService(service);
				}			
			}		
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
		    		// Pause and stop act on whatever the service is playing. Unlike prev and next,
		    		// they skip the playlist check.
		    		String action = audioService.getPauseAction();
		
		    		Intent service = new Intent(
		    				action,
		    				null,
		    				Audio103510.this, 
		    				audioService.getClass());										
		    		
		    		startService(service);
				}			
			}		
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
		    		String action = audioService.getStopAction();
		
		    		Intent service = new Intent(
		    				action,
		    				null,
		    				Audio103510.this, 
		    				audioService.getClass());										
		    		
		    		startService(service);
				}			
			}		
			else if (id == R.id.prev)
			{
				if (isPlayingPlaylist())
				{
		    		String action = audioService.getPreviousAction();
		
		    		Intent service = new Intent(
		    				action,
		    				null,
		    				Audio103510.this, 
		    				audioService.getClass());										
		    		
		    		startService(service);
				}
				else if (playlist != null)
				{
					playlist.previous();
										
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else // playlist == null
				{
					int msgId = R.string.error_no_playlist;
					int duration = Toast.LENGTH_LONG;
					Toast.makeText(this, msgId, duration).show();
				}
			}		
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
		    		String action = audioService.getNextAction();
		
		    		Intent service = new Intent(
		    				action,
		    				null,
		    				Audio103510.this, 
		    				audioService.getClass());										
		    		
		    		startService(service);
				}
				else if (playlist != null)
				{
					playlist.next(AdvanceReason.MANUAL);
					
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else // playlist == null
				{
					int msgId = R.string.error_no_playlist;
					int duration = Toast.LENGTH_LONG;
					Toast.makeText(this, msgId, duration).show();
				}
			}		
			else if (id == R.id.indicator_shuffle_box)
			{
				// Any mode other than SEQUENTIAL counts as shuffle on, so the tap switches it off.
				PlaylistMode shuffleMode = getPlaylistMode();
				
				if (shuffleMode == PlaylistMode.SEQUENTIAL)
				{
					String toastMsg = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(PlaylistMode.SHUFFLE, toastMsg);
				}
				else
				{
					String toastMsg1 = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(PlaylistMode.SEQUENTIAL, toastMsg1);
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				// Each tap cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				RepeatMode mode = getRepeatMode();
				
				switch (mode)
				{
					case OFF:
					{
						String toastMessage = getString(R.string.repeating_current_song);
						
						setRepeatMode(RepeatMode.ONE_TRACK, toastMessage);
						
						break;
					}
					
					case ONE_TRACK:
					{
						String toastMessage = getString(R.string.repeating_all_songs);

						setRepeatMode(RepeatMode.ALL_TRACKS, toastMessage);
						
						break;
					}
					
					case ALL_TRACKS:
					{
						String toastMessage = getString(R.string.repeat_is_off);
						setRepeatMode(RepeatMode.OFF, toastMessage);
						
						break;
					}

					default:
					{
						break;
					}
				}
			}		
		}
	}

	/**
	 * The item id is the raw list position from onCreateContextMenu, and listOffset is added here;
	 * the group id selects the action. An item id of -1, or an unknown group, goes to super.
	 * Groups 1 to 4 and 6 are the ones onCreateContextMenu adds.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		
		boolean result = false;
		
		int index = item.getItemId();
		
		if (index != -1) {
			result = true;
			
			// Example: a menu item with id 2 and a listOffset of 1 addresses playlist index 3.
			index += listOffset;
			
			switch (item.getGroupId()) {

				// Groups 1 to 3 differ only in the RingtoneManager type passed on, and each is
				// checked against its own enabled flag.
				case 1: {
					if (ringtoneEnabled) {
						setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				}
					
				case 2: {	
					if (notificationEnabled) {
						setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				}

				case 3: {
					if (alarmEnabled) {
						setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					}
					break;
				}
				
				case 4: {
					if (shareEnabled) {
						Intent shareIntent = null;
						
				    	if (playlist != null)
				    	{
				    		AudioItem track = playlist.getItem(index);
				    		
				    		if (track != null)
				    		{
				    			String nowPlaying_string = getNowPlayingText(track);
				    			
				    			if (nowPlaying_string.length() == 0)
					    		{
					    			nowPlaying_string = 
					    				getString(R.string.listening_to, 
					    						ActionBarHelper.getThemeName(
					    								this, 
					    								Audio103510.this.themeStyle));
					    		}

						    	// The share text describes the long-pressed item, not the
						    	// service's current track as the action bar share does.
						    	shareIntent = new Intent(Intent.ACTION_SEND);
						    	shareIntent.setType("text/plain");
						    	shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying_string);
				    		}
				    		else
				    		{
				    			int errorMsg = R.string.error_could_not_get_selected_item;
				    			int duration = Toast.LENGTH_LONG;
								Toast.makeText(this, errorMsg, duration).show();
				    		}
				    	}
				    	else // playlist == null
				    	{
			    			int errorMsg = R.string.error_no_playlist;
			    			int duration = Toast.LENGTH_LONG;
							Toast.makeText(this, errorMsg, duration).show();
				    	}
				    	
				    	if (shareIntent != null)
				    	{   				    	
        					startActivity(shareIntent);
				    	}
					}
						
					break;
				}
					
				case 6: {
					
					if (playlist != null) {
    					AudioItem currentItem = playlist.getItem(index);
    					
    					if (currentItem != null)
    					{
    						currentItem.getUrlType().isStream();
    						
				    		gettingTrackInfoItem = currentItem;
				    		
	    					// Dialog 3 is the progress dialog. Its onPrepareDialog starts the
	    					// fetch for gettingTrackInfoItem, so the field must be set before
	    					// showDialog.
	    					showDialog(3);
    					}	    					
					}
					
					break;
				}

				// Download for later use: only a cacheable, non-stream item, through the bound
				// cache service or else through a DOWNLOAD intent.
				case 11: {
    				
					if (playlist != null) {
    					AudioItem currentItem = playlist.getItem(index);
						
				    	// Only cacheable, non-stream items are downloaded. A bound cache service
				    	// is called directly; otherwise a DOWNLOAD intent is started with AUTOPLAY
				    	// true. Group 12 differs only in retainIfFound false and AUTOPLAY false.
				    	if (currentItem != null && currentItem.isCacheable() && !currentItem.getUrlType().isStream())
			    	    {
				    		if (audioCacheService != null) 
				    		{
    							String url = currentItem.getUrl();
				    			
				    			boolean cancelCurrent = false;
				    			boolean retainIfFound = true;
								audioCacheService.download(url, cancelCurrent, retainIfFound);    									    			
				    		}
				    		else
				    		{
				    			Intent downloadIntent = new Intent(
	    		    					"com.mivoro.soundeffect.AudioCache.action.DOWNLOAD", 
	    		    					null,
	    		    					getApplicationContext(), 
	    		    					AudioCacheService.class);
			    			
				    			String fromUri = currentItem.getUrl();
				    			downloadIntent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", fromUri);
				    			
				    			boolean autoPlay = true;
								downloadIntent.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY", autoPlay);
	
				            	startService(downloadIntent);
				    		}
				    	}
					}
    				
					break;
				}
    				
				case 12: {
				
					if (playlist != null) {
    					AudioItem currentItem = playlist.getItem(index);
						
				    	if (currentItem != null && currentItem.isCacheable() && !currentItem.getUrlType().isStream())
			    	    {
				    		if (audioCacheService != null) 
				    		{
    							String url = currentItem.getUrl();
				    			
				    			boolean cancelCurrent = false;
				    			boolean retainIfFound = false;
								audioCacheService.download(url, cancelCurrent, retainIfFound);	
				    		}
				    		else
				    		{
				    			Intent downloadIntent = new Intent(
	    		    					"com.mivoro.soundeffect.AudioCache.action.DOWNLOAD", 
	    		    					null,
	    		    					getApplicationContext(), 
	    		    					AudioCacheService.class);
			    			
				    			String fromUri = currentItem.getUrl();
				    			downloadIntent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", fromUri);
				    			
				    			boolean autoPlay = false;
								downloadIntent.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY", autoPlay);
	
				            	startService(downloadIntent);
				    		}
				    	}
					}
    				
					break;
				}
    				
				case 13: {
				
					// Cancelling needs a bound cache service; there is no intent fallback.
					if (playlist != null && audioCacheService != null) {
    					AudioItem currentItem = playlist.getItem(index);
						
    					if (currentItem != null) 
    					{
    						String fromUri = currentItem.getUrl();

    						audioCacheService.cancelDownload(fromUri);    						
    					}
					}
    				
					break;
				}
				
				// Groups 14 and 15 both start the chosen track through playTrack.
				case 14: {
					
					playTrack(index);
					
					break;
				}
				
				case 15: {

					playTrack(index);
					
					break;
				}
					
				case 16: {
					
					// Acts only on a selectable item of the playlist the service is using.
					if (audioService != null && 
						playlist != null && 
    				    (playlist.containsItemsOf(audioService.getPlaylist()) && 
						 playlist.isSelectable(index)))
    				{
						boolean changePlayer = false;
						audioService.applyPlaylist();
						audioService.setChangingPlayer(changePlayer);
						
    		    		String action = audioService.getPauseAction();

						Intent service = new Intent(action,	null, Audio103510.this, audioService.getClass());
						
						startService(service);
    				}
					
					break;
				}

				// Same checks as group 16, but it sends the stop action instead of pause.
				case 17: {
					
					if (audioService != null && 
						playlist != null && 
    				    (playlist.containsItemsOf(audioService.getPlaylist()) && 
						 playlist.isSelectable(index)))
    				{
						boolean changePlayer = false;
						audioService.applyPlaylist();
						audioService.setChangingPlayer(changePlayer);
						
    		    		String action = audioService.getStopAction();

						Intent service = new Intent(action,	null, Audio103510.this, audioService.getClass());

	    				startService(service);
    				}
					
					break;
				}

				// Always resets the item's stored progress to 0 when the cache service is bound.
				// The player seeks to the start only when the service is using this playlist.
				case 18: {
					
					if (audioService != null && playlist != null)
					{
						boolean updated = false;
						
						if (playlist.containsItemsOf(audioService.getPlaylist()) && 
							playlist.isSelectable(index))
	    				{
							audioService.applyPlaylist();
							boolean changePlayer = false;
							audioService.setChangingPlayer(changePlayer);
							audioService.seekTo(0);
							
							if (audioCacheService != null)
							{
								// Stored progress is keyed by the playlist's item name, not by the
								// url.
								audioCacheService.setProgress(playlist.getItemName(index), 0);
							}
							
							updated = true;
	    				} 
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getItemName(index), 0);
								
							updated = true;
						}
						
						if (updated) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					
					break;
				}

				case 19: {
					
					// Deleting follows the download pattern: a direct call when the cache service
					// is bound, and a DELETE intent otherwise.
					if (playlist != null) {
    					AudioItem currentItem = playlist.getItem(index);
    					
    					if (currentItem != null) 
    					{
    						if (audioCacheService != null)
    						{
					    		String fromUri = currentItem.getUrl();

								audioCacheService.deleteCachedFile(fromUri);    						
    						}
    						else
    						{
    					        Intent deleteIntent = new Intent(
										"com.mivoro.soundeffect.AudioCache.action.DELETE",
		                				null, 
		                				getApplicationContext(), 
		                				AudioCacheService.class);
    					        
								String fromUri = currentItem.getUrl();
								deleteIntent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", fromUri);
					        	
								startService(deleteIntent);
    						}
    					}
					}
					
					break;
				}
				
				// An unknown group is passed on, and super's answer replaces the true set above.
				default: {
					result = super.onContextItemSelected(item);
				}
			}
		}
		else
		{
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * onCreate decides between three playlist paths (load the saved json, build from resources, or
	 * keep the manager's playlist) and restores the track info dialog state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
        
        // The control bar is inflated from a stub, so the play, pause, prev and next buttons can
        // only be found after this inflate.
        ViewStub bottomBarStub = (ViewStub) findViewById(R.id.music_controls);
        	
        if (bottomBarStub != null)
        {
        	bottomBarStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id of the inflated layout's root instead of replacing it with the
            // stub's id.
            bottomBarStub.setInflatedId(View.NO_ID);
            
            View view = bottomBarStub.inflate();
            
            if (view == null)
        	{
        		bottomBarStub.setVisibility(View.GONE);
        	}
            else
        	{
        		TextView trackTitle = (TextView) view.findViewById(R.id.track_title);
        		
        		if (trackTitle != null)
        		{        			
        			// If the colour cannot be parsed, the label keeps its layout colour.
        			try
        			{
        				String css_color = "#bebebe";
        				trackTitle.setTextColor(Color.parseColor(css_color));
        			}
        			catch (IllegalArgumentException iae)
        			{
    					// NOTE: Leave track label unchanged.    				
        			}
        		}
            }        
        }

    	// These lookups share the lazy pattern of updatePlayPauseButtons, so that method finds the
    	// same cached buttons.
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
        
        ImageButton button;
        
        button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        View view = findViewById(R.id.indicator_shuffle_box);
        if (view != null) {
        	view.setOnClickListener(this);
        }
        
        view = findViewById(R.id.indicator_repeat_box);
        if (view != null) {
        	view.setOnClickListener(this);
        }

        if (themeStyle == -1) 
        {
        	themeStyle = ActionBarHelper.getThemeStyle(this);
        }
        
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
        	boolean showHomeAsUp = false;
        	boolean showUp = homeUpHelper.shouldUseHomeAsUp(this, "list");
        	ActionBarHelper.setHomeUpEnabled(actionBar, showHomeAsUp, showUp);
        	ActionBarHelper.applyActivityTheme(this, actionBar, themeStyle);
        }

        final ListView listView = getListView();

        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
	        ImageLoader.load(
	        		backgroundImage,
	        		getResources(), R.drawable.audio103510_background_image);
        }
        
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
        	// 0x7F000000 | 0x333333 gives 0x7F333333, which is grey #333333 at alpha 127, about
        	// half opacity.
        	int alpha = 0x7F000000;
        	frosting.setBackgroundColor(alpha | 0x333333);
        }

        boolean startedShowingTrackInfo = false;
        
        if (savedInstanceState != null)
        {
    		// Each key read here must match the key that onSaveInstanceState writes.
    		this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    		
    		this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
    		
    		this.gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
    		
    		// A fetch that was in flight also counts as showing track info, which later makes the
    		// playlist load pass a max age of 0.
    		startedShowingTrackInfo = gettingTrackInfoItem != null ? true : showingTrackInfo;
    		
    		this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
    		this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    		this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
    		this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		this.trackInfoSource = savedInstanceState.getString("TrackInfoDescription");
    		this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
    		
    		this.statusText = savedInstanceState.getString("StatusText");
    		
    		// The saved title is shown at once. The seek bar and buttons wait until the service
    		// connects.
    		if (statusText != null)
    		{
    			setTrackTitle(statusText);
    		}
    		
    		startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		
    		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
    		
    		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        needsSync = false;
        
	    // While the manager reports a load or expansion under way, no new request is made here.
	    // The spinner is shown only for an expansion, and the later broadcast delivers the list.
	    boolean gotPlaylist = Audio103510_PlaylistManager.isLoadingOrExpanding(this);
	    
        // If the manager holds no playlist, an expandable one is loaded from the saved json and a
        // fixed one is built directly from the resource arrays.
        if (gotPlaylist == false)
        {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio103510_track_types, R.array.Audio103510_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, unless track info was showing or
				// starting.
				long maxAgeMillisecs = (!showingTrackInfo && !startedShowingTrackInfo) ? (1000L * 60 * 60 * 24) : 0L;

				loadPlaylist(maxAgeMillisecs);
			}
			else
			{
	        	// A fixed playlist needs no manager. It is built synchronously and shown at once,
	        	// with the stored shuffle and repeat modes.
	        	playlist = new PlaylistBuilder(Audio103510.this) 
        		.setFolder("Audio103510/playlist_551595_495624_103510")
        		.setTracks(this, R.array.Audio103510_track_files, R.array.Audio103510_track_titles, R.array.Audio103510_track_descriptions, R.array.Audio103510_track_types) 
        		.setFetchMode(PlaylistType.AUTOMATIC)
        		.setPlaylistMode(getPlaylistMode())
        		.setRepeatMode(getRepeatMode())
        		.setClassName(getClass().getName()) 
        		.build();
	        	
	            updateList(listView);
			}
		}
        else
        {
			// On recreation, playlistExpandable and needRefreshAction come from the bundle instead
			// of being recomputed.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio103510_track_types, R.array.Audio103510_track_files);
			
				needRefreshAction = playlistExpandable;
			}

	        if (Audio103510_PlaylistManager.isExpanding(this))
	        {
	        	showRefreshProgress();
			}
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
    	LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
    	
    	LifecycleTracker.attachContent(this, contentLayout);

		ScreenHelper.apply(this);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
    }

	/**
	 * Menu item ids hold the raw list position, and onContextItemSelected adds listOffset to it.
	 * The track info entry appears only for an existing item, and the ringtone entry only on
	 * devices with telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        // The cast holds because the menu is registered only on the list view in onCreate.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int index = info.position + listOffset;
    	
      	if (playlist != null && playlist.isValidIndex(index))
      	{
      		AudioItem currentItem = playlist.getItem(index);
      		
      		if (currentItem != null)
      		{
	    		menu.setHeaderTitle(currentItem.getTitle());
				// The group ids added here must match the cases in onContextItemSelected.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
      		}
      		else
      		{
	    		int msgId = R.string.audio_context_menu_title;
	    		menu.setHeaderTitle(msgId);
      		}

			if (ringtoneEnabled && hasTelephony()) {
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

	/**
	 * Managed dialogs are created once and reused by showDialog, so their contents are filled in
	 * onPrepareDialog. Dialog 2 keeps trackInfoView for that purpose.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id)
		{
			case 0:
			{
		        // Dialog 0 is the about dialog, built by AboutDialogBuilder.
		        dialog = AboutDialogBuilder.createAboutDialog(this); 
				
				break;
			}
			
			case 2: 
			{				
				LayoutInflater inflater = LayoutInflater.from(Audio103510.this);
				// The view is inflated without a parent because the AlertDialog provides the
				// container.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
		    	dialog = 
		    			new AlertDialog.Builder(Audio103510.this)
		    			.setTitle(R.string.track_info_dialog_title)
                 		.setView(trackInfoView)
		    			.setPositiveButton(android.R.string.ok, new ResetFlagOnClick(this))
		    			.setOnCancelListener(new ResetFlagOnCancel(this))
		    			.create();

		    	break;
			}
			
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				
	            progressDialog.setMessage(getString(R.string.getting_track_info));
	            progressDialog.setIndeterminate(true);
	            progressDialog.setOnCancelListener(new CancelTrackLoadOnCancel(this));
				
	            break;
			}
			
			default:
			{
				dialog = super.onCreateDialog(id);
			}
		}
		
		return dialog;
	}

	/**
	 * Two menu resources are inflated into one menu. The refresh item is kept only when
	 * needRefreshAction is set, and a spinner requested earlier is shown as soon as that item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
        MenuInflater inflater = getSupportMenuInflater();
		
        inflater.inflate(
        		R.menu.audio_list_options_menu, 
        		menu);
        
        if (shareMenuEnabled) {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null)
	        {
	        	ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();      	
	        	
	        	if (actionProvider != null)
				{
	        		// Share history goes to its own file, separate from this activity's
	        		// preferences.
	        		String sharedPrefsFileName = "share_history.xml";
	        		actionProvider.setShareHistoryFileName(sharedPrefsFileName);
	        		
	        		// The share intent is built only when the menu is created, so it describes the
	        		// track playing at that moment.
	        		Intent shareIntent = createShareIntent();
	            	actionProvider.setShareIntent(shareIntent);
				}
	        }
        } else {
        	menu.removeItem(R.id.share);
        }
        
        inflater.inflate(
        		R.menu.default_options_menu, 
        		menu);

        if (needRefreshAction)
		{
			// The refresh item is cached so showRefreshProgress and hideRefreshProgress can swap
			// its action view later.
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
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
	 * The metadata task is cancelled with interruption, and the background image drops its
	 * drawables.
	 */
	@Override
	protected void onDestroy() {
		
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
        
        // Only the tracked metadata task is cancelled here; infoTask is handled in onStop.
        if (currentTask != null)
        {
        	currentTask.cancel(true /* mayInterruptIfRunning */);
        	
        	currentTask = null;
        }
		
        gettingTrackInfoItem = null;
        
        audioService = null;
	
        if (backgroundImage != null)
        {
        	// Clearing both the image and background drawables drops the view's references to the
        	// loaded images.
        	backgroundImage.setImageDrawable(null);
        	backgroundImage.setBackgroundDrawable(null);
        	backgroundImage = null;
        }
	}

	@Override
	protected void onListItemClick(ListView lv, View v, int _position, long id) {

		// The position is shifted by listOffset, and negative results are ignored.
		int position = listOffset + _position;

		if (position >= 0)
		{
			playTrack(position);
		}
		
        super.onListItemClick(lv, v, _position, id);
	}

	/**
	 * The shuffle items apply the mode and then return false, which lets ActionBarHelper and super
	 * also see them. The repeat items are handled only when a playlist exists; otherwise they fall
	 * through without changing anything.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = true;
		
		switch (item.getItemId()) {

			case R.id.stop: {
				
				if (audioService != null) {
		    		String action = audioService.getStopAction();

		    		Intent service = new Intent(
		    				action,
		    				null,
		    				Audio103510.this, 
		    				audioService.getClass());										
		    		
		    		startService(service);
				}
				
				break;
			}
			
			case R.id.refresh: {
				
	            // The scroll position is saved first, so updateList can restore it once the
	            // expanded list arrives.
	            savePlayerState();

	            expandPlaylist();

	            break;
			}

			case R.id.share: {
				
				Intent shareIntent = createShareIntent();
            	startActivity(shareIntent);
            	
				break;
			}

			case R.id.shuffle_mode_on: {

				setShuffleMode(PlaylistMode.SHUFFLE, null);
				
				result = false;
				
				break;
			}

			case R.id.shuffle_mode_off: {
			
				setShuffleMode(PlaylistMode.SEQUENTIAL, null);
				
				result = false;
				
				break;
			}
			
			case R.id.repeat_mode_off: {
				
				if (playlist != null) {
					
					setRepeatMode(RepeatMode.OFF, null);

					// A handled repeat item returns true, so neither ActionBarHelper nor super
					// sees it.
					break;
				}
				
		    	result = false;

				break;
			}

			case R.id.repeat_mode_single: {
				
				if (playlist != null) {

					setRepeatMode(RepeatMode.ONE_TRACK, null);
					
					break;
				}
				
		    	result = false;
		        	
				break;
			}
			
			case R.id.repeat_mode_all: {
				
				if (playlist != null) {
					
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					
					break;
				}
				
		    	result = false;
		        	
				break;
			}

			case R.id.goto_current_track: {
				
				// This action always answers with the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        	
				break;
			}
			
			default: {
		        result = false;
			}
		}
		
		// Unhandled items, and the shuffle items passed on on purpose, go to ActionBarHelper first
		// and then to super.
		if (!result)
		{
			result = ActionBarHelper.handleMenuItem(this, item);
		}
		
		if (!result)
		{
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onPause() {
		
		LifecycleTracker.onPause(this);	
		
		super.onPause();
		
		// The scroll and player state are saved on every pause, so updateList can restore them
		// after any return.
		savePlayerState();
        
        retainingConfig = false;
	}

	/**
	 * Dialog 2 shows each optional row (heading, line and text) only when its text is non-empty,
	 * and shows a placeholder for a missing title. Dialog 3 starts the metadata fetch that matches
	 * the item's kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			// Without showingTrackInfo, the reused dialog keeps whatever it showed last time.
			if (showingTrackInfo && trackInfoView != null) {

				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) 
					{
						titleView.setText(trackInfoTitle);
					}
					else
					{
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Each optional section has a heading, a line and a text view, and all three are
				// shown or hidden together, so no empty heading is left.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) 
				{
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistView != null) 
					{
						artistView.setVisibility(View.GONE);
					}
				}
						
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) 
				{
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumView != null) 
					{
						albumView.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) 
				{
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearView != null) 
					{
						yearView.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) 
				{
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					
					if (shoutcastView != null) 
					{
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoSource != null && trackInfoSource.length() > 0)
				{
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					
					if (descriptionView != null) {
						descriptionView.setText(trackInfoSource);
						descriptionView.setVisibility(View.VISIBLE);

						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						
						if (scrollView != null) 
						{
							// Posted so it runs after the dialog has been laid out.
							scrollView.post(
									new ScrollToTrackRunnable(this, scrollView));
						}
					}
				}
				else
				{
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			
			AudioItem item = gettingTrackInfoItem;
			
			if (item != null) {
				
				// Streams use StreamInfoTask on the url, assets use MetadataLoadTask on an asset
				// file descriptor, and other files use RemoteInfoTask on the url.
				if (item.getUrlType().isStream()) {

					String stationUrl = item.getUrl();					
					// When the url matches lastBadHtml, no request is made and the dialog gets
					// empty metadata at once.
					boolean startedNewHtml = isNewHtml(stationUrl);
					
					if (startedNewHtml) {						
						
						gettingTrackInfoItem = item;
                        
                        TrackLoadListener3 listener = new TrackLoadListener3(this, item);
 		               
                        StreamInfoTask task = new StreamInfoTask(listener);
                        currentTask = task;
						task.execute(new String[] { item.getUrl() });
					}
					else
					{
						postTrackInfo(item, StreamMetadata.empty());
					}
				}
				else
				{
					gettingTrackInfoItem = item;

					TrackInfoCallback5 callback = new TrackInfoCallback5(this, item);

					if (item.isAsset())
					{
						MetadataLoadTask task = new MetadataLoadTask(callback);
						currentTask = task;
						
						try
						{
							String localFile = item.getUrl();
							
							// Before the playlist arrives, the builders' folder is used. A non-empty folder is
							// prefixed, so folder "a/b" and url "x.mp3" open "a/b/x.mp3".
							String folder = playlist != null ? playlist.getFolder() : "Audio103510/playlist_551595_495624_103510";
							
							if (folder != null && !"".equals(folder))
							{
								localFile = folder + "/" + localFile;
							}
							
							final AssetManager assets = getAssets();							
							
							// openFd throws for a missing asset, and also for an asset that is
							// stored compressed.
							AssetFileDescriptor afd =
									assets.openFd(localFile);
							
							task.execute(new AssetFileDescriptor[] { afd });
						} 
						catch (IOException e) 
						{
							// On failure the fetch state is cleared, and ShowTrackDialogRunnable2
							// is posted with only the item so the dialog change still happens on
							// the main thread.
							e.printStackTrace();
							
							currentTask = null;
							gettingTrackInfoItem = null;
							
							if (mainHandler != null)
	            		    {								
	            		    	mainHandler.post(new ShowTrackDialogRunnable2(Audio103510.this, item));
	            		    }
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(callback);
						currentTask = task;
						
						task.execute(new String[] { item.getUrl() });
					}
				}
			}
			else if (mainHandler != null)
			{
				// With no item to fetch, TrackInfoErrorRunnable3 is posted and no task is started.
				mainHandler.post(new TrackInfoErrorRunnable3(this));
			}
		}
	}

	/**
	 * The submenu item that matches the stored mode is checked; every mode other than SEQUENTIAL
	 * checks "shuffle on".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		
		if (shuffleMode != null)
		{
			SubMenu subMenu = shuffleMode.getSubMenu();
			
			if (subMenu != null)
			{
				PlaylistMode mode = getPlaylistMode();
				
				int itemId = mode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on; 
				
				MenuItem checkedItem = subMenu.findItem(itemId);
				
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		
		if (repeatMode != null)
		{
			SubMenu subMenu = repeatMode.getSubMenu();
			
			if (subMenu != null)
			{
				RepeatMode mode = getRepeatMode();
				
				int itemId = R.id.repeat_mode_off;
				
				switch (mode)
				{
					case ALL_TRACKS:
					{
						itemId = R.id.repeat_mode_all;
						break;
					}
					
					case ONE_TRACK:
					{
						itemId = R.id.repeat_mode_single;
						break;
					}
					
					case OFF:
					{
						itemId = R.id.repeat_mode_off;
						break;
					}

					default:
					{
						itemId = R.id.repeat_mode_off;
						break;
					}
				}
				
				MenuItem checkedItem = subMenu.findItem(itemId);
				
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		
		super.onRestart();
		
		// With an expandable playlist, EXPANDED re-runs the expansion and SAVED reloads with a
		// one-day max age. Any other status does nothing.
		if (playlistExpandable)
		{
			LifecycleTracker.onRestart();
			
			PlaylistStatus status = Audio103510_PlaylistManager.getStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				
				long maxAgeMillisecs = (1000L * 60 * 60 * 24); // one day 

				loadPlaylist(maxAgeMillisecs);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {

		super.onRestoreInstanceState(state);
    	
		// Applied in onResume, after the adapter exists.
		listState = state.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		
		super.onResume();

        if (listState != null)
    	{
            // The saved state restores the list's scroll and selection. It is applied once and
            // then dropped.
            getListView().onRestoreInstanceState(listState);
            listState = null;                
    	}

		LifecycleTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		
		retainingConfig = true;

		Object config = super.onRetainNonConfigurationInstance();
		
		return config;
	}

	/**
	 * The scroll offset is captured only while the dialog is showing; otherwise the key is omitted
	 * and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {

		super.onSaveInstanceState(state);

		// listState is also kept in the field, so a resume without recreation applies it again.
		listState = getListView().onSaveInstanceState();
		state.putParcelable("listState", listState);
		
		// The item being fetched is saved so onCreate treats a recreated activity as still
		// fetching info.
		if (gettingTrackInfoItem != null)
		{
			state.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
        
        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollView != null)
			{
				infoScrollY = scrollView.getScrollY();
				
		    	state.putInt("TrackInfoScrollY", infoScrollY);
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoSource);

		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        state.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {

		super.onStart();
		
		LifecycleTracker.onStart(this);

		ActionBarHelper.applyThemeStyle(
				getSupportActionBar(), themeStyle);

		playbackSource = PodcastPreferences.getPlayerType(this);

		// Binding happens only when neither bound nor binding, so repeated starts do not stack
		// connections.
		if (serviceConnected == false && serviceBinding == false)
		{
			serviceBinding = true;
			
    		// The START action and player type travel with the bind intent. A bind hands this
    		// intent to the service's onBind, not to onStartCommand.
    		String action = "com.mivoro.soundeffect.audio.action.START";
    		
    		Intent service = new Intent(
    				action,
    				null,
    				Audio103510.this, 
    				AudioService.class);																			

    		service.putExtra(
					"com.mivoro.soundeffect.extra.PLAYER_TYPE", 
					0);					

			bindService(
					service, 
					this.playbackConnection, 
					Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only while its field is null. onStop unregisters it and
		// nulls the field, which keeps register and unregister paired.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.mivoro.soundeffect.broadcast.STATE_CHANGED");
			
			filter.addAction(
					"com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED");

			filter.addAction(
					"com.mivoro.soundeffect.broadcast.POSITION_CHANGED");

			filter.addAction(
					"com.mivoro.soundeffect.broadcast.TRACK_CHANGED");

			filter.addAction(
					"com.mivoro.soundeffect.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
		
			audioServiceReceiver = new Audio103510$AudioServiceReceiver(this);

			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.mivoro.soundeffect.SetRingtoneService.RINGTONE_SET");
			
			filter.addAction(
					"com.mivoro.soundeffect.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new Audio103510$SetRingtoneReceiver(this);

			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.mivoro.soundeffect.Audio103510.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			filter.addAction(
					"com.mivoro.soundeffect.Audio103510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			
			filter.addAction(
					"com.mivoro.soundeffect.Audio103510.PlaylistManager.broadcast.PLAYLIST_SAVED");
			
			filter.addAction(
					"com.mivoro.soundeffect.Audio103510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			
			filter.addAction(
					"com.mivoro.soundeffect.Audio103510.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Audio103510$PlaylistManagerReceiver(this);

			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// The service may not be connected yet, so the bar can stay disabled until the connection
		// callback refreshes it.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		
		super.onStop();

		// An expandable playlist that has not been saved yet is written out before the activity
		// goes invisible.
		if (playlistExpandable && !Audio103510_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		 
		// infoTask is cancelled here, while the metadata task in currentTask lives until
		// onDestroy.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		
		// Only a completed connection is unbound. If a bind is still pending, neither flag is
		// cleared and the pending connection remains.
		if (serviceConnected)
		{
			unbindService(playbackConnection);
			serviceConnected = false;
			serviceBinding = false;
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
		
		// These views are looked up again later. Nulling trackTitleView also makes the next
		// updateSeekBar refill the title from the service.
		trackTitleView = null;
		seekBar = null;
				
		// The spinner is cleared when the activity is hidden. An expansion that finishes while
		// stopped is not reported here, because the receivers are already unregistered.
		hideRefreshProgress();
		
		LifecycleTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
