/*
 * List activity that shows a fixed set of tracks as a playlist, drives playback through a bound
 * AudioService, and offers per-track context actions: setting ringtones, sharing, showing track
 * info, and downloading or deleting cached copies. onCreate either asks
 * Audio103520_PlaylistManager to load or expand the playlist, with results arriving through
 * PlaylistManagerReceiver, or builds the playlist directly from resource arrays. onStart binds the
 * service, registers three receivers and refreshes the playback views; onStop undoes the binding
 * and registrations and saves an expandable playlist. Playback commands reach the service as
 * intents, and its broadcasts drive the seek bar, title and buttons. Shuffle and repeat modes live
 * in shared preferences and are copied into both the activity's playlist and the service's.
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

public class Audio103520 extends SherlockListActivity implements View.OnClickListener {
	
	static boolean changingPlayer = true;
	static private HomeUpHelper homeUpHelper = new HomeUpHelper();	
	/**
	 * -1 means the theme has not been read yet; onCreate fills it from ActionBarHelper only in
	 * that case.
	 */
	int colorTheme = -1;
	
	/**
	 * Refreshed from preferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
    /**
     * Created with the activity, so it posts to the thread that created it; it is used to deliver
     * track-info results and errors to the dialog code.
     */
    private final Handler handler = new Handler();        	
    /* For keeping list position during rotation */
    private Parcelable listState;
    	
	/** Service for playing streams and local files */
	AudioService audioService;
	/** Current audio playlist */
	Playlist playlist;

	private android.os.AsyncTask<?, ?, ?> metadataTask;
	
	/** Service for cached media files */
	AudioCacheService cacheService;
	boolean cacheServiceBound;
		
	/** Did we bind to AudioService? */
	boolean serviceBound = false;
	/** Was binding to AudioService requested? */
	private boolean bindRequested = false;
	
	/**
	 * Mirrors the text last set with setTrackTitle. The receivers compare it with no_track, and it
	 * is saved and restored across recreation.
	 */
	String statusText;
	private TextView trackTitleView;
	private Toast toast = null;
	
	/**
	 * Compared with a stream's URL by isDifferentHtml; a stream whose URL equals it skips the
	 * network fetch. It is saved and restored under "LastBad7Html".
	 */
	volatile String lastHtml;	
	
	/** Menu item for spinner */
	private MenuItem refreshItem;

	/** Enabled items on the context menu */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	boolean blinkVisible = false;

	/** Track info in progress */
	AudioItem pendingItem;
	/**
	 * The running info fetch. postTrackInfo and releaseInfoTask clear it, and onDestroy cancels
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Restored from saved state. While it is true, onPrepareDialog fills the info dialog,
	 * onSaveInstanceState records its scroll, and onCreate loads the playlist with a maximum age
	 * of 0.
	 */
	boolean showingTrackInfo;
	
	/* Track info retrieved to display in dialog (or for redisplay) */
	private View trackInfoView;
	/**
	 * Track info strings filled by setTrackInfo, shown by onPrepareDialog(2) only when non-empty,
	 * and kept across recreation through onSaveInstanceState.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;    	
	/**
	 * Saved scroll offset of the info dialog. prepareTrackInfoDialog resets it to 0 for newly
	 * fetched info.
	 */
	int infoScrollY;
		
	/**
	 * True when the track resources need expanding by the playlist manager. It decides between
	 * loading and building in onCreate, and whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/** Playlist needs populating */
	boolean listNeedsRefresh;

	/** Whether spinner should be displayed once the menu is initialized:
	 *  Saved on rotation and process death */
	private boolean progressPending;
	/** If true, show refresh action */
	private boolean needRefreshAction;

	/** Offset added to list positions */
	private int listOffset;
	

	/** References to main layout parts */
	SeekBar seekBar;
	/**
	 * Looked up lazily by setTimeCurrent and nulled nowhere else in this class. stopTimeBlinking
	 * needs it to be non-null.
	 */
	TextView timeCurrent;
    private TextView timeTotal;
	private ImageView backgroundImage;	
	/**
	 * The blink runnable receives the activity, so blinking toggles this activity's time view.
	 */
	ProgressIndicator progressIndicator = new ProgressIndicator(new AudioPlaylistBlinkRunnable(this));
	private ImageButton playButton;
	private ImageButton pauseButton;
		
	private int displayRotation = -1;
	
	/**
	 * Used both for the bind in onStart and for the one in playTrack, and unbound in onStop. Its
	 * callbacks run in AudioPlaylistServiceConnection.
	 */
	private ServiceConnection playbackConnection = new AudioPlaylistServiceConnection(this);
    private ServiceConnection playlistConnection = new AudioPlaylistCacheConnection(this);

	/**
	 * Posted on the seek bar one second after refreshPlaybackUi finds the service playing.
	 */
	Runnable progressUpdater = new AudioPlaylistProgressRunnable(this);
	
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and onStop
	 * unregisters it and nulls the field, so each is registered once per start/stop cycle.
	 */
	private Audio103520$AudioServiceReceiver audioServiceReceiver;
	
    private Audio103520$SetRingtoneReceiver ringtoneReceiver; 
    /** Refresh playlist when received */
    private Audio103520$PlaylistManagerReceiver playlistManagerReceiver; 
		
	/** Set a ringtone, notification or alarm sound from a list item 
	 * @param position index of the item in the playlist 
	 * @param ringtoneType
	 */
	private void setRingtoneFromList(int position, int ringtoneType) {
	    // Checks run in order: external storage mounted, a playlist present, a valid item, not a
	    // live stream, and a radio present when setting a ringtone. Each failure shows a toast and
	    // stops. Only when all pass is SetRingtoneService started with the item, the playlist
	    // folder and the type; its result broadcast goes to SetRingtoneReceiver.
	    boolean externalStorageReady = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!externalStorageReady) {
			// getRingtoneTypeName throws IllegalArgumentException for any type other than
			// ringtone, notification or alarm.
			String typeStr = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeStr), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else {
				if (item.getUrlType().isStream()) {
					String typeStr = getRingtoneTypeName(ringtoneType);
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeStr), Toast.LENGTH_LONG).show();
				} else {
					boolean mayHaveCellularRadio = hasCellularRadio();
					// Notification and alarm sounds are allowed on devices without a radio; only
					// ringtones are refused.
					if (!mayHaveCellularRadio && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						serviceIntent.putExtra("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(serviceIntent);
					}
				}
			}
		}
	}
	    	
	/** Ask the playlist manager to load the saved playlist */
	private void loadPlaylist(long maxAge) {
		// maxAge travels as the MAX_AGE_MILLISECS extra; onCreate passes one day (86400000) or 0,
		// and onRestart passes one day. The answer arrives as a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent("com.mivoro.soundeffect.Audio103520.PlaylistManager.action.LOAD", null, this, Audio103520_PlaylistManager.class); 
		intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103520_playlist.json");
		intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
				
	/* Build the "listening to" text for an item */
	private String buildNowPlayingText(AudioItem item) {		
		// With a title, the text becomes the title plus a parenthesised, comma-separated list of
		// whichever of artist, album and year are non-empty, then a space and the URL when the
		// item has a public URL. Without a title it is the URL or "". A null item gives "". The
		// result is always passed through the listening_to format. Example: title "Bell", artist
		// "A", no album, year "1999" gives "Bell (A, 1999)".
		String text;
		if (item != null) {
			text = item.getTitle();
			if (text != null && text.length() > 0) {
				boolean hasArtist = (item.getArtist() != null && item.getArtist().length() > 0);
				boolean hasAlbum = (item.getAlbum() != null && item.getAlbum().length() > 0);
				// Despite its name, hasGenre tests the year field.
				boolean hasGenre = (item.getYear() != null && item.getYear().length() > 0);
				if (hasArtist || hasAlbum || hasGenre) {
					text += " (";
					if (hasArtist) {
						text += item.getArtist();
						if (hasAlbum) {
							text += ", " + item.getAlbum();
						}
						if (hasGenre) {
							text += ", " + item.getYear();
						}
					} else if (hasAlbum) {
						text += item.getAlbum();
						if (hasGenre) {
							text += ", " + item.getYear();
						}
					} else if (hasGenre) {
						text += item.getYear();
					}
					text += ")";
				}
				if (item.hasPublicUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.getUrl();
				}				
			} else {
				text = item.getUrl();
				if (text == null || text.length() <= 0) {
					text = "";
				} else {
					text = item.getUrl();
				}
			}
		} else {
			text = "";
		}
		text = getString(R.string.listening_to, text);
		return text;
	}

	/* Populate the list view from the playlist */
	void populateList(ListView listView) {
    	// The adapter is created on the first call; later calls only swap the playlist into it, so
    	// the list view keeps the same adapter.
    	if (listView == null) {
    		return;
    	}
		if (getListAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio103520);
	        setListAdapter(adapter);
	    } else {
	    	PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
	    	if (adapter != null) {
	    		adapter.setPlaylist(playlist);
	    	}
	    }
		/* Keep list position */
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null) {
			final int position = sharedPreferences.getInt("listIndex", 0);
			final int top = sharedPreferences.getInt("listTop", 0);
			getListView().setSelectionFromTop(position, top);
		}
		// Runs once per set flag: it starts track 0 when the service is stopped, or paused on a
		// different playlist, and then clears the flag.
		if (listNeedsRefresh && playlist != null && audioService != null) {
			boolean hasCurrentPlaylist = playlist.containsItemsOf(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !hasCurrentPlaylist)) {
				playTrack(0);
			}				
			listNeedsRefresh = false;
		}
    }

	/* Fill the track info fields from the item and its stream metadata */
	void setTrackInfo(AudioItem item, StreamMetadata trackMetadata) {
		// StreamMetadata.empty() is compared by identity, so only that shared instance counts as
		// no metadata. With a song title, the track title becomes the item title, a blank line,
		// and the song, for example "Radio X", newline, newline, "Song Y". The item must not be
		// null.
		if (trackMetadata != null && trackMetadata != StreamMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			if (trackMetadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + newline + newline + trackMetadata.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			trackInfoShoutcast = new StringBuilder()
					.append(trackMetadata.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(trackMetadata.getCurrentListeners()),
							Integer.valueOf(trackMetadata.getUniqueListeners()))).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(trackMetadata.getPeakListeners()))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(trackMetadata.getMaxListeners()))).append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(trackMetadata.getBitrate())))
					.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared, so the dialog hides those sections for every
		// item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}
	
	/* Update Track Info results */
	void postTrackInfo(AudioItem itemPending, StreamMetadata trackMetadata) {
		// Task and pending item are cleared before posting, so a state save that happens before
		// the runnable runs does not restart the fetch. The dialog update runs later on the
		// handler's thread.
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new AudioPlaylistPlayRunnable(this, itemPending, trackMetadata));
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
		trackInfoTask = null;
	}

	/**
	 * Freshly filled info opens at the top, not at the scroll position saved for an earlier one.
	 */
	void prepareTrackInfoDialog() {
		infoScrollY = 0;
	}

	/* Update shuffle indicator image */
	private void updateShuffleIndicator(PlaylistMode playlistMode) {

		ImageView view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {				
			// Any mode other than SHUFFLE shows the off image.
			switch (playlistMode) {
			case SEQUENTIAL:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/** Set shuffle state in this activity and the service */
	private void setShuffleMode(final PlaylistMode playlistMode, String msg) {
		// The activity's list is reshuffled every time SHUFFLE is chosen. The service's list is
		// reshuffled only when its shuffle differs from the activity's list, or when there is no
		// activity list, so a shared order is not scrambled twice.
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
			if (playlistMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();					
			}
		}
		Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (currentPlaylist != null) {
			currentPlaylist.setPlaylistMode(playlistMode);
			boolean newPlaylist = playlist != null ? !currentPlaylist.hasSameShuffle(playlist) : true;
			if (playlistMode == PlaylistMode.SHUFFLE && newPlaylist) {
				currentPlaylist.shuffle();					
			}				
		}
		updateShuffleIndicator(playlistMode);
		// Stored under PLAYLIST_MODE, the key that getPlaylistMode reads first. commit writes
		// synchronously, so an immediate read sees the new mode.
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {				
			switch (repeatMode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}
	
	/** Set repeat mode in this activity and the service */
	private void setRepeatMode(RepeatMode newRepeatMode, String msg) {
		// The service and the activity's list get the same mode, and it is persisted under
		// REPEAT_MODE for getRepeatMode.
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);					
		}
		if (playlist != null) {
			playlist.setRepeatMode(newRepeatMode);
		}
		updateRepeatIndicator(newRepeatMode);
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}
	
	void updatePlayPauseButtons(boolean playing) {
		// The pause button appears only when playing and the service is on this activity's list;
		// exactly one of play and pause is visible. The buttons are looked up lazily in case
		// onCreate did not find them.
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
	    	playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
	    }
    	if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
    		pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	    }		
	}

	/** Whether the given URI has a cached file */
	boolean isCached(String uri) {
		// False without a bound cache service or for a null or empty URI; otherwise it checks
		// whether the cache path for the URI exists on disk.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	boolean isDifferentHtml(String html) {
		return html != null && !html.equals(lastHtml);
	}
		
	/**
	 * Play the playlist starting at the given position.
	 */
	void playTrack(int position) {
        // The index is set and the playlist handed to the service before the play intent, so that
        // TRACK_INDEX refers to this list. getListAdapter must be non-null here, which
        // populateList ensures.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.applyPlaylist();
			audioService.setChangingPlayer(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					Audio103520.this, audioService.getClass());
			// zero-based
			intent.putExtra("com.mivoro.soundeffect.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes refreshPlaybackUi take the title from the
			// service again.
			trackTitleView = null;
			// If not yet bound, the play intent is also used to bind, and the view refresh is left
			// to the connection callback; otherwise the views are refreshed now.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);					
			} else {
				refreshPlaybackUi();
			}			
		}
	}

	/** Reuses one toast for all messages */
	private void showToast(final String text) {
		// A single Toast is reused, so a new message replaces the one showing instead of queueing.
		// Null or empty text is ignored.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio103520.this, "", Toast.LENGTH_SHORT);
			} 
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	private String getRingtoneTypeName(final int ringtoneType) {
		String typeStr;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeStr = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeStr = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeStr = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeStr;
	}

	/** Update seek bar, times, title and play/pause buttons from the service: called in onStart() */
	final void refreshPlaybackUi() { 
		// The seek bar is looked up on every call because onStop nulls it. Without a service
		// playing this list, the bar is only disabled.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					// A position of -1 means unknown and is shown as 0:00, and the same goes for a
					// duration of -1.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int duration2 = audioService.getDuration();
					if (duration2 != -1) {
						setTimeTotal(TimeFormatter.format(duration2));
					} else {
						setTimeTotal("0:00");
					}
					// Progress polling is started only while playing; paused or prepared-but-idle
					// states leave the bar static.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new AudioPlaylistSeekListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/** Stop the time blinking and show the current time */
	void stopTimeBlinking() {
		// Does nothing until setTimeCurrent has looked up timeCurrent. Afterwards the label is
		// forced visible, because blinking may have left it hidden.
		if (progressIndicator != null && timeCurrent != null) {
			progressIndicator.stopBlinking();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	void startTimeBlinking() {
		if (progressIndicator != null) {
			progressIndicator.startBlinking();
		}
	}

	/** Move the seek bar and current time back to zero */
	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

	void updateIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	final void setTrackTitle(String trackTitle) {
		// Sets statusText even when the view is missing, so receivers and saved state still see
		// the text.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void setTimeTotal(String timeString) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(timeString);
		}
	}
	
	/** Set the current playtime */
	final void setTimeCurrent(final String timeString) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(timeString);
		}
	}
	
	/** Ask the playlist manager to expand the playlist */ 
	final void expandPlaylist() {
		// The manager receives a placeholder playlist carrying the folder and current modes
		// through its static current playlist, along with the resource-array IDs of files, titles,
		// descriptions and types. PLAYLIST_EXPANDED later reads the result from the same static.
		// The spinner shown here is hidden by PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		Intent intent = new Intent("com.mivoro.soundeffect.Audio103520.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio103520_PlaylistManager.class);
		Playlist dummyPlaylist = new PlaylistBuilder(this)
		.setFolder("Audio103520/playlist_551595_495624_103520")
		.setFetchMode(PlaylistType.AUTOMATIC)
		.setPlaylistMode(getPlaylistMode())
		.setRepeatMode(getRepeatMode())
		.setClassName(getClass().getName())
		.build();
		if (dummyPlaylist != null) {
			Audio103520_PlaylistManager.setCurrentPlaylist(dummyPlaylist);
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio103520_track_files);
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio103520_track_titles);
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio103520_track_descriptions);
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio103520_track_types);
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103520_playlist.json");
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showProgressIndicator();
		} else {
			// If the builder returned null, the existing playlist stays and is shown again.
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			populateList(getListView());
		}
	}	
	
	final RepeatMode getRepeatMode() {
		// Preferences win and default to OFF when the key is missing; valueOf throws for a stored
		// name that is not a RepeatMode. The playlist, then the service, then OFF are consulted
		// only when the preferences object is null. Example: stored "ALL_TRACKS" returns
		// ALL_TRACKS regardless of the playlist.
		RepeatMode repeatMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			String repeatModeName = sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	final PlaylistMode getPlaylistMode() {
		// Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
		PlaylistMode playlistMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			String modeName = sharedPreferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
			playlistMode = PlaylistMode.valueOf(modeName);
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

	/* Store list position and last track playing */
	private void saveListPosition() {
		// Saves the first visible row and its top pixel offset for populateList. The playlist's
		// state and index go to the activity's private preferences file, not to the
		// "AudioActivity" file that holds the modes.
		int index = getListView().getFirstVisiblePosition();
		View item = getListView().getChildAt(0);
		int top = item == null ? 0 : item.getTop();
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
				    editor.putInt("currentTrack", playlist.getCurrentIndex());
				} 
				editor.commit();
			}
		}
	}

	final boolean isPlayingPlaylist() {   
        // True only when the service's playlist holds this activity's items, which gates the
        // receivers, the seek bar and the prev/next routing.
        return audioService != null && playlist != null && playlist.containsItemsOf(audioService.getPlaylist());
    } 
	
	/* Does this device have a radio? (not fool-proof) */
	private boolean hasCellularRadio() {
		// A missing TelephonyManager also counts as having a radio; only PHONE_TYPE_NONE reports
		// false.
		boolean mayHaveCellularRadio = true;
	    TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
	    if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
	    	mayHaveCellularRadio = false;
	    }
		return mayHaveCellularRadio;
	}

	/* Share text, not the audio file itself */
	private Intent createShareIntent() {
		// Text comes first from a prepared service (its now-playing text unless it is no_track,
		// plus a public URL), then from the playlist's current item, then from the theme name.
		String nowPlayingStr = "";
		if (audioService != null && audioService.isPrepared()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				nowPlayingStr = getString(R.string.listening_to, title);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.hasPublicUrl()) {
				if (nowPlayingStr.length() > 0) {
					nowPlayingStr += " ";
				}
				nowPlayingStr += audioItem.getUrl();					
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			nowPlayingStr = buildNowPlayingText(playlist.getCurrentItem());
		}
		if (nowPlayingStr.length() == 0) {
			nowPlayingStr = getString(R.string.listening_to, ActionBarHelper.getThemeName(this, colorTheme));
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingStr);
		return shareIntent;
	}
	
	/** Show the spinner in the refresh action, or remember to show it once the menu exists */
	private void showProgressIndicator() {
		// refreshItem exists only after onCreateOptionsMenu; until then progressPending is set so
		// that the menu shows the spinner when it is built.
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	/**
	 * Clears progressPending even without a menu, so a later menu build does not show a stale
	 * spinner.
	 */
	final void hideProgressIndicator() {
		if (refreshItem != null) {
    		refreshItem.setActionView(null);
    	}
    	progressPending = false;
	}

	/** Ask the playlist manager to save the playlist */
	final void savePlaylist() {
		// The manager reads the playlist from its static current playlist, so it is set before the
		// service starts.
		Intent intent = new Intent("com.mivoro.soundeffect.Audio103520.PlaylistManager.action.SAVE", null, this, Audio103520_PlaylistManager.class);
		intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103520_playlist.json");
		Audio103520_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
    }
    
    @Override 
    public void onBackPressed() {
    	LifecycleTracker.onBackPressed(this);
    	super.onBackPressed();
    }
    
    @Override
    public void onClick(View v) {
    	if (v == null) {
    		return;
    	}
    	final int id = v.getId();
    	// Play hands the list to the service and resumes at the playlist's current index, or 0
    	// without a playlist.
    	if (id == R.id.play) {
    		if (audioService != null) {
    			audioService.setPlaylist(playlist);
    			audioService.applyPlaylist();
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivoro.soundeffect.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
                startService(intent);
    		}
    	} else if (id == R.id.pause) {
            if (audioService != null) {
            	String action = audioService.getPauseAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
    	} else if (id == R.id.stop) {
            if (audioService != null) {
            	String action = audioService.getStopAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
    	} else if (id == R.id.prev) {
    		// When the service is on this list, prev and next go to it. Otherwise only the local
    		// selection moves, and the list is redrawn to show it.
    		if (isPlayingPlaylist()) {
    			String action = audioService.getPreviousAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
    		} else if (playlist != null) {
    			playlist.previous();
    			// Just select the new item
    			BaseAdapter adapter = (BaseAdapter) getListAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
    		} else {
    			Toast.makeText(Audio103520.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    	} else if (id == R.id.next) {
    		if (isPlayingPlaylist()) {
    			String action = audioService.getNextAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
    		} else if (playlist != null) {
    			playlist.next(AdvanceReason.MANUAL);
    			BaseAdapter adapter = (BaseAdapter) getListAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
    		} else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    	} else if (id == R.id.indicator_shuffle_box) {
    		if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
				setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    		} else { 
    			setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    		}
    	} else if (id == R.id.indicator_repeat_box) {
			// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// naming the new mode.
			switch (getRepeatMode()) {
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
	
	/* Process context menu item and return true, or return super */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The menu item id is the adapter position set in onCreateContextMenu, and the group id
		// selects the action; id -1 goes to the superclass. The handled groups return true even
		// when their action was disabled or found no item.
		boolean handled = false;
        final int index = item.getItemId();
		if (index == -1) {
			handled = super.onContextItemSelected(item);
		} else {
			AudioItem playlistItem = null;
			// listOffset maps the adapter row to a playlist index; with offset 0, row 4 is item 4.
			int position = index + listOffset;
	        switch (item.getGroupId()) {
			case 1: // ringtone
				if (ringtoneEnabled) {
					setRingtoneFromList(position, RingtoneManager.TYPE_RINGTONE);
				}
				handled = true;
				break;
			case 2: // notification sound
				if (notificationEnabled) {
					setRingtoneFromList(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				handled = true;
				break;
			case 3: // alarm sound
				if (alarmEnabled) {
					setRingtoneFromList(position, RingtoneManager.TYPE_ALARM);
				}
				handled = true;
				break;
			case 4: // share
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						playlistItem = playlist.getItem(position);
						if (playlistItem != null) {
							String nowPlayingStr = buildNowPlayingText(playlistItem);
							if (nowPlayingStr.length() == 0) {
								nowPlayingStr = getString(R.string.listening_to, 
                                     ActionBarHelper.getThemeName(this, colorTheme)); 
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingStr);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				handled = true;
				break;
	        case 6: // track info
	        	if (playlist != null) {
	            	playlistItem = playlist.getItem(position);
	            	if (playlistItem != null) {
	            		playlistItem.getUrlType().isStream();
	            		// The pending item is read by onPrepareDialog(3), which starts the fetch
	            		// when the progress dialog is shown.
	            		pendingItem = playlistItem;
	            		showDialog(3);
	            	}
	        	}
	        	handled = true;
	        	break;
	        case 11: // download and play
	        	if (playlist != null) {
	            	playlistItem = playlist.getItem(position);
	            	if (playlistItem != null) {
	            		// Only cacheable, non-stream items are downloaded. The cache service is
	            		// called directly when bound, otherwise it is started with an intent
	            		// carrying the URI. Groups 11 and 12 differ only in the autoplay flag.
	            		if (playlistItem.isCacheable() && !playlistItem.getUrlType().isStream()) {
	            			if (cacheService != null) {
	            				cacheService.download(playlistItem.getUrl(), false, true);
	            			} else {
	            				Intent intent = new Intent("com.mivoro.soundeffect.AudioCache.action.DOWNLOAD", null,
	            						getApplicationContext(), AudioCacheService.class);
	            				intent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", playlistItem.getUrl());
	            				intent.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY", true);
	            				startService(intent);
	            			}
		            	}
		        	}
	        	}
	        	handled = true;
	        	break;
	        case 12: // download
	        	if (playlist != null) {
	            	playlistItem = playlist.getItem(position);
	            	if (playlistItem != null) {
	            		if (playlistItem.isCacheable() && !playlistItem.getUrlType().isStream()) {
	            			if (cacheService != null) {
	            				cacheService.download(playlistItem.getUrl(), false, false);
	            			} else {
	            				Intent intent = new Intent("com.mivoro.soundeffect.AudioCache.action.DOWNLOAD", null,
	            						getApplicationContext(), AudioCacheService.class);
	            				intent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", playlistItem.getUrl());
	            				intent.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY", false);
	            				startService(intent);
	            			}
	            		}
	            	}
	        	}
	            handled = true;
	            break;
	        case 13: // cancel download
	        	// Cancelling needs a bound cache service; there is no intent fallback.
	        	if (playlist != null && cacheService != null) {
        			playlistItem = playlist.getItem(position);
        			if (playlistItem != null) {
        				cacheService.cancelDownload(playlistItem.getUrl());
        			}
	        	}
                handled = true;
	        	break;
	        case 14: // play
	        	playTrack(position);
	        	handled = true;
	        	break;
	        case 15:
	        	playTrack(position);
	        	handled = true;
	        	break;
	        case 16: // pause
	            // Pause and stop act only when the service is on this list and the row is
	            // selectable; the action still goes to whatever the service is playing.
	            if (audioService != null && playlist != null && playlist.containsItemsOf(audioService.getPlaylist()) && playlist.isSelectable(position)) {
	            	audioService.applyPlaylist();
	            	audioService.setChangingPlayer(false);
	    			String action = audioService.getPauseAction();
	                Intent intent = new Intent(action, null, this, audioService.getClass());
	                startService(intent);
	            }
	            handled = true;
	            break;
	        case 17: // stop
	            if (audioService != null && playlist != null && playlist.containsItemsOf(audioService.getPlaylist()) && playlist.isSelectable(position)) {
	            	audioService.applyPlaylist();
	            	audioService.setChangingPlayer(false);
	    			String action = audioService.getStopAction();
	                Intent intent = new Intent(action, null, this, audioService.getClass());
	                startService(intent);
	            }
	            handled = true;
	            break;
	        case 18: // reset position
	            if (audioService != null && playlist != null) {
            		boolean updateList = false;
		        	// When the service is on this list, the player also seeks to 0. Either way the
		        	// cached progress for the item is reset, and the list is redrawn only if
		        	// something changed.
		        	if (playlist.containsItemsOf(audioService.getPlaylist()) && playlist.isSelectable(position)) {
		            	audioService.applyPlaylist();
		            	audioService.setChangingPlayer(false);
		            	audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemName(position), 0); 
                        }		            	
		            	updateList = true;
		        	} else {
		        		if (cacheService != null) {
		        			cacheService.setProgress(playlist.getItemName(position), 0);
		        			updateList = true;
		        		}		        		
		        	}
		        	if (updateList) {
		        		BaseAdapter adapter = (BaseAdapter) getListAdapter();
		        		if (adapter != null) {
		        			adapter.notifyDataSetChanged();
		        		}	        		
	            	}
	            }
	            handled = true;
	            break;
	        case 19: // delete cached file
	        	if (playlist != null) {
	            	playlistItem = playlist.getItem(position);
	            	if (playlistItem != null) {
	            		if (cacheService != null) {
		            		cacheService.deleteCachedFile(playlistItem.getUrl());
		            	} else {
		            		Intent intent = new Intent("com.mivoro.soundeffect.AudioCache.action.DELETE", null,
		            				getApplicationContext(), AudioCacheService.class);
		            		intent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", playlistItem.getUrl());
		            		startService(intent);
		            	}
	            	}
	        	}
	        	handled = true;
	        	break;
	        default:
	        	return super.onContextItemSelected(item);
	        }
	    }
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// The music controls are inflated from a stub; if inflation yields nothing, the stub is
		// hidden and the control lookups below find no views.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView text = (TextView) inflated.findViewById(R.id.track_title);
				if (text != null) {
					try {
						// parseColor throws IllegalArgumentException for malformed input, in which
						// case the default color stays.
						int color = Color.parseColor("#bebebe");
						text.setTextColor(color);
					} catch (IllegalArgumentException e) {
						// keep the default color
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
		ImageButton view = (ImageButton) findViewById(R.id.prev);
		if (view != null) {
			view.setOnClickListener(this);
		}
		view = (ImageButton) findViewById(R.id.next);
		if (view != null) {
			view.setOnClickListener(this);
		}
		View indicatorBox = findViewById(R.id.indicator_shuffle_box);
		if (indicatorBox != null) {
			indicatorBox.setOnClickListener(this);
		}
		indicatorBox = findViewById(R.id.indicator_repeat_box);
		if (indicatorBox != null) {
			indicatorBox.setOnClickListener(this);
		}
		if (colorTheme == -1) {
			colorTheme = ActionBarHelper.getThemeStyle(this);
		}		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setHomeUpEnabled(actionBar, false, 
					homeUpHelper.shouldUseHomeAsUp(this, "list"));
			ActionBarHelper.applyActivityTheme(this, actionBar, colorTheme);
        }
        ListView listView = getListView();
        registerForContextMenu(listView);
    	backgroundImage = (ImageView) findViewById(R.id.background_image);
    	if (backgroundImage != null) {
    		ImageLoader.load(backgroundImage, getResources(), R.drawable.audio103520_background_image);
    	}
    	View frosting = findViewById(R.id.background_frosting);
    	if (frosting != null) {
    		frosting.setBackgroundColor(0x7f333333);
    	}
    	// showing or fetching track info when the state was saved
    	boolean trackInfoPending;
		// Restores the info dialog, title and spinner state saved by onSaveInstanceState, using
		// the same keys. trackInfoPending is true when a fetch was in progress or the dialog was
		// open.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			String infoStr = "got mLastBad7Html: " + lastHtml;
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = pendingItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        statusText = savedInstanceState.getString("StatusText");
	        if (statusText != null) {
				setTrackTitle(statusText);
			}				
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
		    playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		listNeedsRefresh = false;
    	// If the manager is already loading or expanding, its broadcast will arrive later through
    	// the receiver registered in onStart, so no new request is made.
    	if (!Audio103520_PlaylistManager.isLoadingOrExpanding(this)) {
    		playlistExpandable = Playlist.isExpandable(this, R.array.Audio103520_track_types, R.array.Audio103520_track_files);    			
    		if (playlistExpandable) {
    			needRefreshAction = true; 
    			// one day, or no caching while track info is involved
    			long maxAge = !showingTrackInfo && !trackInfoPending 
    					? 86400000L : 0L;
    			loadPlaylist(maxAge);
    		} else {
    			// Non-expandable tracks are built directly from the resource arrays with the
    			// stored modes and shown at once.
    			playlist = new PlaylistBuilder(this)
    			.setFolder("Audio103520/playlist_551595_495624_103520")
				.setTracks(
						this,
						R.array.Audio103520_track_files,
						R.array.Audio103520_track_titles,
						R.array.Audio103520_track_descriptions,
						R.array.Audio103520_track_types)
				.setFetchMode(PlaylistType.AUTOMATIC).setPlaylistMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode()).setClassName(getClass().getName()).build();
    			populateList(listView);
    		}
    	} else {
    		// Expandability is recomputed only on a fresh start; after recreation the saved values
    		// are kept. The spinner is shown again if an expansion is still running.
    		if (savedInstanceState == null) {
    			playlistExpandable = Playlist.isExpandable(this, R.array.Audio103520_track_types, R.array.Audio103520_track_files);
    	    	needRefreshAction = playlistExpandable;
    		}
    	    if (Audio103520_PlaylistManager.isExpanding(this)) {
	    		showProgressIndicator();
    	    }
    	}
    	/* Hardware volume controls adjust the media stream */
    	this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleTracker.attachContent(this, (LinearLayout)findViewById(R.id.contentLayout)); 
        ScreenHelper.apply(this);
    	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	if (display != null) {
    		displayRotation = display.getRotation();
    	}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	// The adjusted position is used for the lookup, but the raw adapter position becomes each
    	// item id, and onContextItemSelected adds the offset itself.
    	int position = info.position + listOffset; 
    	if (playlist != null && playlist.isValidIndex(position)) {
	    	AudioItem item = playlist.getItem(position);
	        if (item != null) { 
	        	menu.setHeaderTitle(item.getTitle());
	        	menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
	        } else {
	        	menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
	        // The ringtone entry is offered only on devices that may have a radio.
	        if (ringtoneEnabled && hasCellularRadio()) {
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
		Dialog dialog;
    	switch (id) {
        // Dialog id 0 is the about dialog, 2 the track info and 3 the fetch progress. The inflated
        // info view is kept so onPrepareDialog and onSaveInstanceState can reach it.
        case 0: // about
        	dialog = AboutDialogBuilder.createAboutDialog(this);
        	break;
        case 2: // track info
			trackInfoView = LayoutInflater.from(this)
			        .inflate(R.layout.audio_track_info, null);
        	dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new AudioPlaylistClickListener(this))
				.setOnCancelListener(new AudioPlaylistCancelListener(this)).create();
        	break;
        case 3: // getting track info
        	ProgressDialog progressDialog = new ProgressDialog(this);
        	dialog = progressDialog;
    		progressDialog.setMessage(getString(R.string.getting_track_info));
    		progressDialog.setIndeterminate(true);
    		progressDialog.setOnCancelListener(new AudioPlaylistTaskCancelListener(this));
    		break;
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
		// The share provider receives an intent built now, so it reflects the playback state at
		// the time the menu is created.
		if (shareMenuEnabled) {
            MenuItem shareItem = menu
                    .findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    actionProvider.setShareIntent(createShareIntent());
                }
            }
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh action exists only for expandable playlists, and a spinner requested before
		// the menu existed is shown here.
		if (needRefreshAction) {
		    refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showProgressIndicator();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
    	super.onDestroy();
    	AudioService player = audioService;
        // Cancels any running info fetch and drops the pending item and service reference.
        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
    	pendingItem = null;
		audioService = null;
		// Releases the background drawables so the image is not held after destruction.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id) {
		int index = position + listOffset;
		// Negative indexes, possible with a negative offset, are ignored.
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(listView, v, position, id);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
            if (audioService != null) {
            	String action = audioService.getStopAction();
                Intent intent = new Intent(action, null, Audio103520.this, 
                		audioService.getClass());
                startService(intent);
            }
			handled = true;
			break;
		case R.id.refresh :
			// The scroll position is saved before expanding, so populateList can restore it when
			// the expanded list arrives.
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			// Shuffle items report not handled, so the call also passes to ActionBarHelper and the
			// superclass.
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;
    	case R.id.repeat_mode_off:		
    		// Without a playlist the repeat items are not applied and fall through to the other
    		// handlers.
    		if (playlist != null) {
    			setRepeatMode(RepeatMode.OFF, null);
				handled = true;			
    		}
			break;
    	case R.id.repeat_mode_single:
    		if (playlist != null) {
    			setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;			
    		}
    		break;
    	case R.id.repeat_mode_all:
    		if (playlist != null) {
    			setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;			
    		}
    		break;
    	case R.id.goto_current_track:
    		if (playlist != null) {
    			AudioService player = audioService;
    		}
            // This item always shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;			
    		break;
		default:
			handled = false;
			break;
		}
		// Items not handled here are offered to ActionBarHelper, then to the superclass.
		return handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }
	
	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
    	// Saves the list position on every pause, so a refresh or a later populateList can restore
    	// it.
    	saveListPosition();
		retainingConfig = false;
	}	
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each info section (artist, album, year, stream status, description) is shown with its
		// heading and separator only when its text is non-empty, and otherwise all three are
		// hidden. Nothing is filled unless showingTrackInfo is set and the view exists.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}	
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					} 
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					} 
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll to infoScrollY is posted so it runs after the dialog has
						// measured its text.
						ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
			                /* Scroll after the dialog has laid out everything */
							scrollview.post(new AudioPlaylistScrollRunnable(this, scrollview));
						}
					} 
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					} 
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					} 
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}					
				}
			}
		} else if (id == 3) {
			// Fetch choice: a stream with a new URL uses StreamInfoTask; a stream whose URL equals
			// lastHtml posts empty metadata at once; an asset file uses MetadataLoadTask on its
			// descriptor; any other file uses RemoteInfoTask. Each task reports back through a
			// callback bound to the pending item.
			AudioItem itemPending = pendingItem;
			if (itemPending != null) {
				if (itemPending.getUrlType().isStream()) {
					String currentHtml = itemPending.getUrl();
					if (isDifferentHtml(currentHtml)) {
						pendingItem = itemPending;
						AudioPlaylistItemListener callback = new AudioPlaylistItemListener(this, itemPending);
						StreamInfoTask infoTask = new StreamInfoTask(callback);
						trackInfoTask = infoTask;
						infoTask.execute(currentHtml);
					} else {
						postTrackInfo(itemPending, StreamMetadata.empty());
					}
				} else {
					pendingItem = itemPending;
					AudioPlaylistInfoCallback callback = new AudioPlaylistInfoCallback(this, itemPending);
					if (itemPending.isAsset()) { //asset file
						MetadataLoadTask metadataLoadTask = new MetadataLoadTask(callback);
						trackInfoTask = metadataLoadTask;
						try {
							// asset path, relative to the playlist folder
							String trackFileName = itemPending.getUrl();
							// Without a playlist the builders' folder is used. Folder "sounds" and URI
							// "bell.mp3" give "sounds/bell.mp3"; a null or empty folder leaves the URI
							// unchanged.
							String appFolder = playlist != null ? playlist.getFolder()
									: "Audio103520/playlist_551595_495624_103520";
	       					if (appFolder != null && !"".equals(appFolder)) {
	       						trackFileName = appFolder + "/" + trackFileName;
	       					}
							AssetFileDescriptor descriptor = getAssets().openFd(trackFileName);
							metadataLoadTask.execute(descriptor);
						} catch (IOException e) {
							e.printStackTrace();
	    					trackInfoTask = null;
	    					pendingItem = null;
	    					if (handler != null) {
	    						handler.post(new AudioPlaylistTrackRunnable(this, itemPending));
	    					}	    						
						}
					} else { //remote audio file
						RemoteInfoTask task = new RemoteInfoTask(callback);
			        	trackInfoTask = task;
			    		task.execute(itemPending.getUrl());
					}
				}
			} else if (handler != null) {
				// With no pending item, for example after the fetch was cancelled, the error
				// runnable is posted instead.
				handler.post(new AudioPlaylistInfoErrorRunnable(this));
			}
		}
	}
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The checked submenu entries are recomputed from the preferences each time the menu
		// opens, so they follow changes made with the indicator buttons.
		MenuItem playlistMode = menu.findItem(R.id.shuffle_mode);	
		if (playlistMode != null) {
			SubMenu shuffleModeMenu = playlistMode.getSubMenu();
			if (shuffleModeMenu != null) {
				int checkedId = getPlaylistMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;		
				MenuItem modeItem = shuffleModeMenu.findItem(checkedId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);	
		if (repeatMode != null) {
			SubMenu repeatModeMenu = repeatMode.getSubMenu();
			if (repeatModeMenu != null) {
				int checkedId;
				switch (getRepeatMode()) {
				case OFF:
					checkedId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					checkedId = R.id.repeat_mode_off;
					break;
				}
				MenuItem modeItem = repeatModeMenu.findItem(checkedId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);			
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists reload after restart: an EXPANDED status expands again, SAVED
		// loads with a one-day maximum age, and any other status does nothing.
		if (playlistExpandable) {
			LifecycleTracker.onRestart(); 
			PlaylistStatus status = Audio103520_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        // Held until onResume, which applies it to the list view once and clears it.
        listState = savedState.getParcelable("listState");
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
	
	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
    	// Every key written here is read back in onCreate or onRestoreInstanceState. The dialog's
    	// scroll is saved only while the info dialog is showing.
    	listState = getListView().onSaveInstanceState();
    	savedState.putParcelable("listState", listState);        	
		if (pendingItem != null) {
			savedState.putParcelable("GettingTrackInfo", pendingItem);	
		}
		savedState.putString("LastBad7Html", lastHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", infoScrollY);				
			}
		}
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		savedState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);
	    savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
        LifecycleTracker.onStart(this);
        ActionBarHelper.applyThemeStyle(getSupportActionBar(), colorTheme);
		playerType = PodcastPreferences.getPlayerType(this);
		// Both flags are checked so that a bind already requested by playTrack is not repeated
		// before the connection completes.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivoro.soundeffect.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		//register for callbacks from audioService
		if (audioServiceReceiver == null) {			
			IntentFilter filter = new IntentFilter("com.mivoro.soundeffect.broadcast.STATE_CHANGED");
	        filter.addAction("com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.mivoro.soundeffect.broadcast.POSITION_CHANGED");
	        filter.addAction("com.mivoro.soundeffect.broadcast.TRACK_CHANGED");
	        filter.addAction("com.mivoro.soundeffect.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new Audio103520$AudioServiceReceiver(this);
	        if (audioServiceReceiver != null) {
	        	registerReceiver(audioServiceReceiver, filter);
	        }
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.mivoro.soundeffect.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new Audio103520$SetRingtoneReceiver(this);
	        if (ringtoneReceiver != null) {
	        	registerReceiver(ringtoneReceiver, filter);
	        }
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivoro.soundeffect.Audio103520.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.mivoro.soundeffect.Audio103520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.mivoro.soundeffect.Audio103520.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.mivoro.soundeffect.Audio103520.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.mivoro.soundeffect.Audio103520.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new Audio103520$PlaylistManagerReceiver(this);
	        if (playlistManagerReceiver != null) {
	        	registerReceiver(playlistManagerReceiver, filter);
	        }
		}		
		// Runs on every start, so the views match the service even before any broadcast arrives.
		refreshPlaybackUi();
	}
	
    @Override
    protected void onStop() {	
    	super.onStop();
    	// The playlist is saved unless the manager is already saving or expanding.
    	if (playlistExpandable && !Audio103520_PlaylistManager.isSavingOrExpanding(this)) {
    		savePlaylist();
    	}
    	if (metadataTask != null) {
    		metadataTask.cancel(true);
    		metadataTask = null;
    	}
		// Resetting both flags lets the next onStart bind again.
		if (serviceBound) {
	    	unbindService(playbackConnection);
	    	serviceBound = false;
	    	bindRequested = false;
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
		// The cached views are dropped so that setTrackTitle and refreshPlaybackUi look them up
		// again after the next start.
		trackTitleView = null;
		seekBar = null;
        hideProgressIndicator();
        LifecycleTracker.onStop(this);
    }    
    
    @Override
    protected void onUserLeaveHint() {
        AudioService player = audioService;
    }	
}
