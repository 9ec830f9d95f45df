/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives a bound AudioService by sending it start intents while reading its state directly. The
 * playlist is either built here from resource arrays, when Playlist.isExpandable says it is
 * static, or loaded and expanded by the Audio103511_PlaylistManager service, whose broadcasts hand
 * the result back through the playlist manager receiver. Three receivers are registered in onStart
 * and dropped in onStop, together with the service binding, and they update the views through this
 * class's package-visible fields. Shuffle and repeat choices live in a shared preferences file and
 * are pushed to both the local playlist and the service's copy, while scroll position and player
 * state go to the activity's own preferences. Context-menu actions set ringtones, share, cache or
 * show track info, the last through a progress dialog whose onPrepareDialog starts a background
 * fetch.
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
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView.AdapterContextMenuInfo;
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

public class Audio103511 extends SherlockListActivity implements OnClickListener {
    /**
     * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_ABOUT_ID = 0;
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
	/**
	 * Folder given to every Playlist built here, and the asset-path prefix for track info when
	 * there is no playlist.
	 */
	private static final String PLAYLIST_ID = "Audio103511/playlist_551595_495624_103511";
	/**
	 * File name the playlist manager is told to load from, save to, and save to after expanding.
	 */
	private static final String PLAYLIST_FILENAME = "Audio103511_playlist.json";
	/**
	 * ARGB color for the frosting view behind the list; the top byte 0x7f makes it about half
	 * transparent.
	 */
	private static final int COLOR_BACKGROUND_FROSTING = 0x7f333333;
	/**
	 * Parsed with Color.parseColor for the track title in onCreate; a bad value is caught and the
	 * default color stays.
	 */
	private static final String COLOR_TIME_TEXT = "#bebebe";
    
	/**
	 * Static, so one helper is shared by every instance; onCreate asks it whether the home button
	 * should act as up.
	 */
	private static HomeUpHelper homeUpHelper = new HomeUpHelper();
	static boolean changingPlayer = true;
	
	/**
	 * -1 means not resolved yet; onCreate fills it from ActionBarHelper, and onStart and the share
	 * fallback text reuse it.
	 */
	private int themeIndex = -1;
    /**
     * Gates the Share entry of the long-press menu and its handling in onContextItemSelected.
     */
    private boolean shareContextEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the Share action instead of wiring a
     * ShareActionProvider.
     */
    private boolean shareMenuEnabled = true;
    private ImageView backgroundImage;
    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so a new message replaces the text of the one on screen instead of
     * stacking another toast.
     */
    private Toast toast = null;
    /**
     * Found lazily; updatePlayPauseButtons keeps exactly one of play and pause visible.
     */
    private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Started blinking when playback is paused, and stopped when the player prepares, plays or
	 * stops.
	 */
	ProgressIndicator progressIndicator = new ProgressIndicator(new BlinkRunnable4(this));
	
    /**
     * The playlist shown in the list; null until the static build or the playlist manager supplies
     * one, and replaced whole when the manager reports a load or expansion.
     */
    Playlist playlist;
    private boolean playlistExpandable; // If true then the playlist is reloaded or re-expanded in onRestart.
    /**
     * Whether the options menu keeps the Refresh item; set for expandable playlists and carried
     * through saved instance state.
     */
    private boolean needRefreshAction;
	// Periodically updates the seek bar while a track is playing.
    Runnable seekUpdater = new ProgressUpdateRunnable4(this);
    /**
     * Nulled in onStop and looked up again by refreshPlaybackUi, so holders must check for null.
     */
    SeekBar seekBar;
    TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Nulled by playTrack and onStop; refreshPlaybackUi takes a null view as the cue to re-read
	 * the now-playing text.
	 */
	private TextView trackTitleView;
	/**
	 * Null until the playback connection supplies the service, and again after onDestroy; uses
	 * check for null first, directly or through isPlayingPlaylist.
	 */
	AudioService audioService;
	/**
	 * When null, cache actions fall back to start intents aimed at AudioCacheService.
	 */
	AudioCacheService cacheService;
	boolean cacheServiceBound;
	/**
	 * When set, the next bindPlaylistToList that has both a playlist and a service may restart
	 * from track 0 and then clears it; onCreate resets it to false.
	 */
	boolean needsRefresh;
	/**
	 * List scroll state captured around recreation and applied once in onResume.
	 */
	private Parcelable listState;
	/**
	 * Added to list positions to turn them into playlist indices, in item clicks and in both
	 * context-menu methods.
	 */
	private int listOffset;
	TrackInfoLoader loadTask;
	boolean blinkVisible = false;
	
	// Whether or not to show the ringtone-related context menu items.
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
    
    // Track whose info is being fetched, and the task fetching it:
    AudioItem pendingItem;
    /**
     * Cancelled in onDestroy; set to null when the fetch ends or its info is shown.
     */
    TrackInfoTask currentTask;
    
    /**
     * True while the track-info dialog should show its contents; saved across recreation and read
     * by onPrepareDialog.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    /**
     * Multi-line stream status text built by setTrackInfo; empty for items without stream
     * metadata.
     */
    String trackInfoShoutcast;
    String trackInfoYear;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * URL of a stream whose info fetch failed; hasNewHtml refuses to fetch it again. Being
     * volatile, a write from any thread is visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the info dialog, saved in onSaveInstanceState and reset to 0 by
     * prepareTrackInfoDialog.
     */
    int infoScrollY;
    private CacheRefreshAsyncTask infoTask;
	
	/**
	 * Each receiver is non-null exactly while registered, from onStart to onStop, which prevents a
	 * second registration.
	 */
	private Audio103511$PlaylistManagerReceiver playlistManagerReceiver; 
	private Audio103511$AudioServiceReceiver audioServiceReceiver;
	private Audio103511$SetRingtoneReceiver ringtoneReceiver;
    
    /**
     * Set as soon as a bind is asked for, so onStart and playTrack don't bind twice before the
     * connection reports; onStop clears both flags after unbinding.
     */
    private boolean bindRequested = false;
    boolean isBound = false;
    
    /**
     * Builds a share line for an item: the title, then a bracketed list of the non-empty year,
     * album and artist joined by commas, then the URL for items with a public one, all passed
     * through the listening_to string. For example title Rain, year 1999, no album and artist
     * Storm gives Rain (1999, Storm). With no title only the URL is used, and a null item or
     * missing URL gives an empty description that is still formatted.
     */
    private String describeItem(AudioItem item) {
    	String description = "";
    	
    	if (item != null) {
    		description = item.getTitle();
    		if (description != null && description.length() > 0) {
    			String year = item.getYear();
    			String album = item.getAlbum();
    			String genre = item.getArtist();
    			
    			boolean hasYear = (year != null && year.length() > 0);
    			boolean hasAlbum = (album != null && album.length() > 0);
    			boolean hasGenre = (genre != null && genre.length() > 0);
    			
    			// The bracket is opened only when at least one part exists, so an item with just a
    			// title gets no empty ().
    			if (hasYear || hasAlbum || hasGenre) {
    				description += " (";
    				if (hasYear) {
    					description += year;
    					
    					if (hasAlbum) {
    						description += ", " + album;
    					}
    					if (hasGenre) {
    						description += ", " + genre;
    					}
    				} else if (hasAlbum) {
    					description += album;
    					if (hasGenre) {
    						description += ", " + genre;
    					}
    				} else if (hasGenre) {
    					description += genre;
    				}
    				description += ")";
    			}
    			
    			// Also append the URI for linked items.
    			if (item.hasPublicUrl()) {
    				// The title is non-empty on this branch, so the URL always follows a space.
    				if (description.length() > 0) {
    					description += " ";
    				}
    				description += item.getUrl();
    			}
    			
    		} else {
    			// There was no title.  Try for the URI:
    			description = item.getUrl();
    			// A null or empty URL leaves the description empty rather than null, so the
    			// formatting below never receives null.
    			if (description != null && description.length() > 0) {
    				description = item.getUrl();
    			} else {
    				description = "";
    			}
    		}
    	} else {
    		description = "";
    	}
    	    	
    	return getString(R.string.listening_to, description);
    }
    
    /**
     * Sets the track at the given playlist position as a ringtone, notification or alarm sound.
     * @param position the position of the track within the playlist. 
     */
    private void setAsRingtone(int position, int ringtoneType) {
    	// Verify that external storage is available.
		String storageState = Environment.getExternalStorageState();
		// Checks run in order: mounted storage, a playlist, a valid index, a non-stream item, and
		// telephony for the ringtone type; the first failure shows a long toast and nothing is
		// started.
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
				if (playlist != null) {
					// An out-of-range position becomes null here and so reports the
					// could-not-get-item error.
					AudioItem selected = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null; 
					if (selected != null) {
						// Live streams can't be set as a sound; getRingtoneTypeName names the type
						// in the message and throws for any type other than ringtone, notification
						// or alarm.
						if (selected.getUrlType().isStream()) {
							Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						} else if (hasTelephony() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// The service gets the item, the playlist folder and the type;
							// SetRingtoneReceiver listens for its RINGTONE_SET and ERROR
							// broadcasts but does nothing with them.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_ITEM", selected);
							intent.putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							
							startService(intent);
						}
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
    } 
    
    /**
     * Asks the playlist manager service to load the saved list file, passing the maximum age; the
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
     * the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
		// Load the saved playlist:
		Intent manageIntent = new Intent("com.mivoro.soundeffect.Audio103511.PlaylistManager.action.LOAD", null, this,
				Audio103511_PlaylistManager.class);
		manageIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		manageIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(manageIntent);        		
    }
    
    /**
     * Sets the list adapter.
     */
    void bindPlaylistToList(ListView listView) {
    	// The first call creates the PlaylistAdapter; later calls only swap the playlist into it,
    	// so the list keeps one adapter across reloads. Scrolling then comes back from listIndex
    	// and listTop written by savePlaybackState, and any pending needsRefresh is handled.
    	if (listView != null) {
	    	if (getListAdapter() == null) {
	    		// Wire the playlist data to the list view:
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio103511));
				
			} else {
				// Add new data to the existing adapter:
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
	    		
			// Restore the scroll position:
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				
				// With nothing saved, both default to 0: the first row flush with the top.
				getListView().setSelectionFromTop(index, top);
			}
				
			// See if we are now supposed to resume the player as well:
			if (needsRefresh && playlist != null && audioService != null) {
				boolean sameList = playlist.containsItemsOf(audioService.getPlaylist()); 
				
				// Restarts from track 0 when the service is stopped, or paused on a different
				// playlist; otherwise, whether playing or paused on this list, it is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && sameList == false)) {
					// Start over from the beginning:
					playTrack(0);
				}
				needsRefresh = false;
			}
    	}
	}
    
    /**
     * Fills in the track info fields from the given item and its stream metadata.
     */
    void setTrackInfo(AudioItem item, StreamMetadata info) {
    	// info is compared with != to the object empty() returns, so only that instance counts as
    	// no metadata. With a song title the display title becomes the item title, a blank line
    	// and the song, e.g. Radio One then Night Song. The stream text holds five lines: online
    	// or offline (a non-zero status means online), current and unique listeners, peak, maximum
    	// and bitrate.
    	if (info != null && info != StreamMetadata.empty()) {
    		String newline = System.getProperty("line.separator");
    		if (info.getSongTitle().length() > 0) {
    			trackInfoTitle = item.getTitle() + newline + newline + info.getSongTitle();
    		} else {
    			trackInfoTitle = item.getTitle();
    		}
    		trackInfoShoutcast = new StringBuilder()
    				.append(info.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
    						: getString(R.string.metadata_status_offline)).append(newline)
    				.append(getString(R.string.metadata_current_listeners,
    						Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners()))).append(newline)
    				.append(getString(R.string.metadata_peak_listeners,
    						Integer.valueOf(info.getPeakListeners()))).append(newline)
    				.append(getString(R.string.metadata_max_listeners,
    						Integer.valueOf(info.getMaxListeners()))).append(newline)
    				.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.getBitrate())))
    				.toString();
    	} else {
    		trackInfoTitle = item.getTitle();
    		trackInfoShoutcast = "";
    	}
    	// Artist, album and year are always blanked, so onPrepareDialog hides those sections for
    	// every item filled in here.
    	trackInfoArtist = "";
    	trackInfoAlbum = "";
    	trackInfoYear = "";
    	// The description comes from the item itself with or without metadata; item must be
    	// non-null on both branches.
    	trackInfoDescription = item.getDescription();
    }
    
    /**
     * Shows information about the given item and its stream metadata.
     */
    void showTrackInfo(AudioItem item, StreamMetadata info) {
    	// Dismiss the progress dialog and show the track information:
    	currentTask = null;
    	pendingItem = null;
    	
    	// Clearing currentTask and pendingItem first means onSaveInstanceState no longer records a
    	// fetch in progress. The display step is posted through handler, so it runs later on the
    	// activity's message queue rather than inside the caller.
    	if (handler != null) {
    		handler.post(new PlayTrackRunnable2(this, item, info));    				    			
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
    	infoScrollY = 0;
    }
    
    /**
     * Only SHUFFLE shows the on icon; SEQUENTIAL and any other mode show off. Nothing happens if
     * the layout has no shuffle indicator.
     */
    void updateShuffleIndicator(PlaylistMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL:	indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off)); break;
				case SHUFFLE: 		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on)); break;
				default:			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off)); break; 
			}
		}
	}
    
    /**
     * Applies the mode to the local playlist and separately to the service's playlist, refreshes
     * the indicator, stores the mode name under PLAYLIST_MODE and toasts a non-empty message. The
     * local list is shuffled first, so the hasSameShuffle check below compares against its new
     * order.
     */
    private void setPlaylistMode(final PlaylistMode mode, final String toast) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist service = (audioService != null) ? audioService.getPlaylist() : null;
		if (service != null) {
			service.setPlaylistMode(mode);
			// The service's list is reshuffled only when its order differs from the local one's,
			// or when there is no local playlist; a service already holding the same shuffle keeps
			// it.
			if (mode == PlaylistMode.SHUFFLE && (playlist != null ? service.hasSameShuffle(playlist) == false : true)) {
				service.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// The same file getPlaylistMode and getRepeatMode read, so the choice survives restarts;
		// commit writes it synchronously.
		SharedPreferences myPrefs = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
		if (myPrefs != null) {
			Editor editor = myPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}
    
    void updateRepeatIndicator(RepeatMode mode) {
    	ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF: 			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off)); break;
				case ONE_TRACK:		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one)); break;
				case ALL_TRACKS:	indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all)); break;
				default:			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off)); break; 
			}
		}    	
    }
	
	/**
	 * Unlike shuffle, repeat goes to the service itself rather than to its playlist, and to the
	 * local playlist; then indicator, REPEAT_MODE preference and toast follow as in
	 * setPlaylistMode.
	 */
	private void setRepeatMode(final RepeatMode mode, final String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		SharedPreferences myPrefs = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
		if (myPrefs != null) {
			Editor editor = myPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}    
    
    /**
     * The flag is ANDed with isPlayingPlaylist, so while the service plays some other list the
     * play button shows even if audio is running. After each call exactly one of play and pause is
     * visible, as far as both buttons exist.
     */
    void updatePlayPauseButtons(boolean playingAudioList) {
		playingAudioList = playingAudioList && isPlayingPlaylist(); // Make sure the service is running our playlist. 
		if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
    	if (playButton != null) {
    		if (playingAudioList) {
				playButton.setVisibility(View.GONE);
    		} else {
    			playButton.setVisibility(View.VISIBLE);
    		}
    	}
    	if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
    	if (pauseButton != null) {
    		if (playingAudioList) {
    			pauseButton.setVisibility(View.VISIBLE);
    		} else {
    			pauseButton.setVisibility(View.GONE);
    		}        		
		}
    }
    
    /**
     * Tests whether or not the given URI has a cached file.
     */
    boolean isCached(String uri) {
    	// False when the cache service isn't bound or the URI is empty; otherwise checks for a
    	// file at the path the cache service maps the URI to.
    	return cacheService != null && uri != null && uri.length() > 0
    			&& new File(cacheService.getPath(uri)).exists();
    }
    
    /**
     * Tests whether or not the given String contains new information.
     * @param html the String to test.
     * @return true if the HTML is different than the last one that failed. 
     */
    boolean hasNewHtml(String html) {
    	// A null URL counts as already failed, so onPrepareDialog shows empty info instead of
    	// fetching.
    	return (html != null && html.equals(lastBadHtml) == false);
    }
    
    /**
     * Moves the local playlist to position; then, if the adapter has an item there and the service
     * is bound, hands the whole playlist to the service and starts it with the play action and
     * TRACK_INDEX. getListAdapter must already be set or the lookup throws. Without a service only
     * the local index moves.
     */
    void playTrack(int position) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(position);
    	}
    	AudioItem item = (AudioItem) getListAdapter().getItem(position);
    	if (item != null && audioService != null) {
			// The playlist is handed over before the start intent is sent, the same order onClick
			// uses for the play button.
			audioService.setPlaylist(playlist);
			audioService.applyPlaylist();
			audioService.setChangingPlayer(false);
			
			Intent startIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			startIntent.putExtra("com.mivoro.soundeffect.extra.TRACK_INDEX", position);
			startService(startIntent);
			trackTitleView = null; //  Make sure it doesn't keep the old title.
			
			// Bind to the audio service, or refresh the UI if already bound:
			if (isBound == false) {
				// The start intent doubles as the bind intent; when already bound, the controls
				// are refreshed at once instead.
				bindRequested = true; 
				bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
			
		}
    }
    
    /**
     * Keeps the service's playlist position in step with a reloaded playlist.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
    	// Hands newPlaylist to the service while keeping its position on the track the service is
    	// playing. When the service's list differs from this.playlist and does not contain
    	// newPlaylist's items, it returns without handing anything over. If the service has no
    	// list yet, newPlaylist goes over unchanged; the playlist manager receiver calls this
    	// right after replacing playlist, so this.playlist and newPlaylist are then the same
    	// object.
    	if (audioService != null && newPlaylist != null) {
    		Playlist service = audioService.getPlaylist();
    		if (service != null) {
    			Playlist.verifyState();
    			if (service.isEqualTo(playlist) == false) {
    				if (service.containsItemsOf(newPlaylist) == false) {
    					return;
    				}
    				int index = service.getCurrentIndex();
    				// The service's index is kept only if it still names the service's current
    				// item. Otherwise the playing item is looked up in newPlaylist, first as an
    				// item and then by URL; e.g. index 3 pointing at a different track than the
    				// one playing triggers the search.
    				if (index == -1 || AudioItem.isSame(service.getItem(index), audioService.getCurrentItem()) == false) {
    					AudioItem playing = audioService.getCurrentItem();
    					if (playing != null) {
    						index = newPlaylist.indexOf(playing);
    						if (index == -1) {
    							// Still not found.  Try again with the URI:
    							index = newPlaylist.indexOfUrl(playing.getUrl());
    						}
    					} else {
    						index = -1; // The service is not playing anything.
    					}
    				}
    				if (newPlaylist.isValidIndex(index)) {
    					newPlaylist.setCurrentIndex(index);
    				}
    			}
    			// The player state is copied whenever the service has a list, even when the lists
    			// were equal.
    			newPlaylist.setPlayerState(audioService.getPlayerState());
    		}
    		audioService.setPlaylist(newPlaylist);
    		audioService.applyPlaylist();
    	}
    }
    
    /**
     * Null or empty messages are ignored; otherwise the one Toast is created on first use and its
     * text replaced.
     */
    private void showToast(String message) {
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
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
    	String answer = "";
    	
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: answer = getString(R.string.ringtone); break;
			case RingtoneManager.TYPE_NOTIFICATION: answer = getString(R.string.notification_sound); break;
			case RingtoneManager.TYPE_ALARM: answer = getString(R.string.alarm_sound); break;
			
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return answer;
    }
    
    /**
     * Both time setters look their view up only while the cached one is null, and do nothing if
     * the layout lacks it.
     */
    private void setTotalTime(String text) {
    	if (totalTimeView == null) {
    		totalTimeView = (TextView) findViewById(R.id.time_total);
    	}
    	if (totalTimeView != null) {
    		totalTimeView.setText(text);
    	}
    }

    final void setCurrentTime(String text) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView) findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
    		currentTimeView.setText(text);
    	}
    }
    
    /**
     * Builds a playlist with no tracks set, carrying this folder, the stored modes and the class
     * name, makes it the manager's current playlist, then sends EXPAND with the resource-array ids
     * for files, titles, descriptions and types and asks for a save afterwards.
     */
    final void expandPlaylist() {
    	Intent manageIntent = new Intent("com.mivoro.soundeffect.Audio103511.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio103511_PlaylistManager.class);
    	
    	// Build a new playlist and set it as the
    	// current playlist in the playlist manager service.
        Playlist expandedPlaylist = new PlaylistBuilder(this)
	    	.setFolder(PLAYLIST_ID)
	    	.setFetchMode(PlaylistType.AUTOMATIC)
	    	.setPlaylistMode(getPlaylistMode())
	    	.setRepeatMode(getRepeatMode())
	    	.setClassName(getClass().getName())
	    	.build();
        if (expandedPlaylist != null) {
        	// Set before startService, so the playlist is in place before the EXPAND intent is
        	// handled.
        	Audio103511_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        	manageIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILES_RES_ID", R.array.Audio103511_track_files);
        	manageIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio103511_track_titles);
        	manageIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio103511_track_descriptions);
        	manageIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio103511_track_types);
        	manageIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        	manageIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    		// The refresh spinner shown next is hidden again when the receiver gets
    		// PLAYLIST_EXPANDED or an ERROR whose status is ERROR_EXPANDING.
    		startService(manageIntent);
    		
    		// Show the progress indicator while we wait:
        	showRefreshProgress();
    	} else {
    		// If the builder returns null there is nothing to expand; a toast explains and the
    		// existing playlist is bound without a spinner.
    		Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
    		
    		// Don't show the progress indicator.
            bindPlaylistToList(getListView());
    	}
    }
    
    /**
     * Last title passed to setTrackTitle; saved in instance state and compared with the no-track
     * text by the audio receiver.
     */
    String statusText;
    /**
     * Records the title even when the view can't be found, so it still survives recreation.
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
    
    /**
	 * Returns the user's repeat mode preference setting
	 * @return a value from the RepeatMode enum representing the user's preferred repeat setting. 
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode answer = null;
		SharedPreferences myPrefs = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
		if (myPrefs != null) {
			// The stored constant name is parsed with valueOf, which throws on a name that matches
			// no RepeatMode; with nothing stored it is OFF.
			answer = RepeatMode.valueOf(myPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		// valueOf never returns null, so this fallback to the playlist, then the service, then OFF
		// runs only if no preferences object was returned.
		if (answer == null) {
			if (playlist != null){
				answer = playlist.getRepeatMode();
			} else if (audioService != null) {
				answer = audioService.getRepeatMode();
			} else {
				answer = RepeatMode.OFF;
			}
		}
		return (answer);
	}
	
	/**
	 * Returns the user's shuffle mode preference setting
	 * @return a value from the PlaylistMode enum representing the user's preferred shuffle setting. 
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode answer = null;
		SharedPreferences myPrefs = getSharedPreferences("com.mivoro.soundeffect.AudioActivity", MODE_PRIVATE);
		if (myPrefs != null) {
			// Same scheme as getRepeatMode: the stored name or SEQUENTIAL, with the playlist and
			// service consulted only without preferences.
			answer = PlaylistMode.valueOf(myPrefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		if (answer == null) {
			if (playlist != null){
				answer = playlist.getPlaylistMode();
			} else if (audioService != null) {
				answer = audioService.getPlaylistMode();
			} else {
				answer = PlaylistMode.SEQUENTIAL;
			}
		}
		return (answer);
	}

	/**
	 * Saves the list's first visible row and that row's pixel offset to the activity's own
	 * preferences, read back by bindPlaylistToList; e.g. row 12 scrolled 30 px off the top is
	 * saved as 12 and -30. The playlist's player state and current index are added when a playlist
	 * exists. onPause and the refresh action call it.
	 */
	private void savePlaybackState() {
        // Save the scroll position:
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// An empty list has no child, so the offset is 0.
		int top = (v == null) ? 0 : v.getTop();
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			Editor editor = prefs.edit();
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

	/**
	 * True only when a service is bound, a local playlist exists and it containsItemsOf the
	 * service's playlist; most controls use it to decide between commanding the service and moving
	 * the local playlist.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.containsItemsOf(audioService.getPlaylist());
	}
	
	/**
	 * Tests whether or not the device has telephony capabilities.  Returns true if it has any telephony hardware
	 * or if that can't be determined.
	 */
    private boolean hasTelephony() {
    	TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));

    	// A null manager counts as telephony, so the ringtone option is offered when the answer is
    	// unknown.
    	return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Chooses share text in order: while the service is prepared, its now-playing text (unless
     * empty or the no-track string) plus a space and the current item's public URL; otherwise the
     * local current item through describeItem; and if nothing was found, the listening_to string
     * with the theme name. E.g. now playing Rain with public URL u gives listening_to(Rain)
     * followed by a space and u.
     */
    private Intent buildShareIntent() {
    	String shareText = "";
    	
    	if (audioService != null && audioService.isPrepared()) {
			// Report what the service is playing:
			String nowPlaying = audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null && currentItem.hasPublicUrl()) {
				if (shareText.length() > 0) {
					shareText += " ";
				}
				shareText += currentItem.getUrl();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			// Not playing so just report the current track.
			shareText = describeItem(playlist.getCurrentItem());
		}
    	if (shareText.length() == 0) {
    		shareText = getString(R.string.listening_to, ActionBarHelper.getThemeName(this, themeIndex));
    	}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

		return (shareIntent);
    }
    
    /**
     * refreshMenuItem exists only after onCreateOptionsMenu keeps the refresh action;
     * refreshInProgress remembers a spinner request made before that.
     */
    private MenuItem refreshMenuItem;
	private boolean refreshInProgress;
    /**
     * With the menu item present, the spinner is shown now and the flag cleared; otherwise the
     * flag is set and onCreateOptionsMenu calls back here once the item exists.
     */
    private void showRefreshProgress() {
    	if (refreshMenuItem != null) {
    		// The menu item is already ready. 
    		refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		refreshInProgress = false;
    	} else {
    		// Set an internal flag that indeterminate refresh is in progress.  Later
    		// when the menu shows up, the flag will be checked to see if the animation
    		// needs to be started.
    		refreshInProgress = true;
    	}
    }
    
    /**
     * Clears the flag even with no menu item, so a spinner requested earlier won't start when the
     * menu appears.
     */
    final void hideRefreshProgress() {
    	if (refreshMenuItem != null) {
    		refreshMenuItem.setActionView(null);
    	}
		refreshInProgress = false; // Even if there wasn't a menu item yet.    	
    }
    
    /**
     * Refreshes the player controls to reflect the status of the current playlist.
     */
    final void refreshPlaybackUi() {
		// The seek bar is looked up on every call because onStop nulls it. When the service plays
		// this playlist the bar is enabled and, once prepared, given the duration as maximum and
		// the current position, with -1 from the service shown as 0:00. Otherwise the bar is only
		// disabled.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				
				int seekPosition = 0;
				if (audioService.isPrepared()) {
					
					int maximum = audioService.getDuration();
					seekBar.setMax(maximum);
					
					// trackTitleView is null after playTrack or onStop, so the first refresh after
					// either re-reads the service's now-playing text.
					if (trackTitleView == null) {
						// This is the first request since the title was
						// blanked out. Refresh it now.
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					} else {
						setTotalTime("0:00");
					}
					
					// Only a playing service gets the seek updater posted, first run after 1000
					// ms.
					if (audioService.isPlaying()) {
						// Start the updater to periodically change the progress indicator: 
						seekBar.postDelayed(seekUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				// A new seek listener is attached on each refresh.
				seekBar.setOnSeekBarChangeListener(new PlaybackSeekListener(this));
				
				// Determine whether or not it's playing, so we know what buttons to show:
				updatePlayPauseButtons(audioService.isPlaying());
				
			} else {
				// Not playing our playlist, so disable the seek bar.
				seekBar.setEnabled(false);
			} 
		}    		
	}
    
    /**
     * Asks the playlist manager to write the current playlist to the list file.
     */
    final void savePlaylist() {
    	Intent manageIntent = new Intent("com.mivoro.soundeffect.Audio103511.PlaylistManager.action.SAVE", null, this, Audio103511_PlaylistManager.class);
		manageIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist is set before the intent is sent, so it is in place when the SAVE is
		// handled.
		Audio103511_PlaylistManager.setCurrentPlaylist(playlist);
		startService(manageIntent);    	
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The tracker is told before super, which may finish the activity.
	 */
	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	// Handles all music control button clicks.
	@Override
	public void onClick(View source) {
		// Play hands the playlist to the service and starts it at the local current index, or 0
		// with no playlist; pause and stop send the matching action. Previous and next go to the
		// service when it plays this list, and otherwise move the local index and redraw the
		// highlight. The two indicator boxes toggle shuffle and cycle repeat. Without a bound
		// service, play, pause and stop do nothing.
		if (source != null) {
			int id = source.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play the Playlist.  
					audioService.setPlaylist(playlist);
					audioService.applyPlaylist();
					
					Intent startIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					startIntent.putExtra("com.mivoro.soundeffect.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
					startService(startIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					// Service is playing our playlist so send the command to the service:
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				} else {
					// Not playing so manipulate the playlist here:
					if (playlist != null) {
						playlist.previous();
						
						// Update the list highlight:
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					// Service is playing our playlist so send the command to the service:
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else {
					// Not playing so manipulate the playlist here:
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						
						// Update the list highlight:
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Any mode other than SEQUENTIAL counts as on, so a click turns it off.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					// Turn shuffle on:
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					// Turn shuffle off:
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// the new mode.
				RepeatMode current = getRepeatMode();
				// Switch to the next repeat mode:
				switch (current) {
					case OFF: 		setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
					case ONE_TRACK:	setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
					case ALL_TRACKS:setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
					default: break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The group id selects the action and the item id carries the list position set in
		// onCreateContextMenu; listOffset turns it into a playlist index, e.g. position 2 with
		// offset 10 is track 12. Every listed group counts as handled whatever its checks decide;
		// an unknown group returns super's answer at once, and an item id of -1 goes straight to
		// super.
		boolean handled = false;
		
		int group = item.getGroupId();
		int index = item.getItemId();
		if (index != -1) {
			// The index works as long as nobody scrolled the playlist in between:
			index += listOffset;
			
			switch (group) {
				// Groups 1 to 3 share setAsRingtone and differ only in the RingtoneManager type,
				// each behind its own enable flag.
				case 1:	// Ringtone:
					if (ringtoneMenuEnabled == true) {
						setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2:	// Notification:
					if (notificationMenuEnabled == true) {
						setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3: // Alarm: 
					if (alarmMenuEnabled == true) {
						setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4: // Share:
					// Shares the long-pressed item rather than the playing one; the listening_to
					// fallback applies only if describeItem returned empty text.
					if (shareContextEnabled == true) {
						Intent shareIntent = null;
						// Report on the item that was long-pressed rather than what's playing: 
						if (playlist != null) {
							AudioItem item1 = playlist.getItem(index);
							if (item1 != null) {
								String shareText = describeItem(item1);

								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, ActionBarHelper.getThemeName(this, themeIndex));
								} 
								
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (shareIntent != null) {
	    					startActivity(shareIntent);
						}
					}
					break;
				// pendingItem must be set before showDialog, because onPrepareDialog reads it to
				// choose and start the fetch.
				case 6:
					// Track Info.
					if (playlist != null) {
						AudioItem selected = playlist.getItem(index);
						if (selected != null) {
							pendingItem = selected;
							showDialog(DIALOG_GETTING_TRACK_INFO_ID);
						}
					}
					break;
					
				// Only cacheable, non-stream items are downloaded. A bound cache service is called
				// directly; otherwise a DOWNLOAD intent starts it. This case and case 12 differ
				// only in the last download argument and the AUTOPLAY extra, true here.
				case 11:
					// Download and Play
					if (playlist != null) {
						AudioItem selected = playlist.getItem(index);
						if (selected != null 
								&& selected.isCacheable() 
								&& selected.getUrlType().isStream() == false) {
							if (cacheService != null) {
								cacheService.download(selected.getUrl(), false, true);
							} else {
								Intent cacheIntent = new Intent("com.mivoro.soundeffect.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", selected.getUrl());
								cacheIntent.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY", true);
								startService(cacheIntent);								
							}
						}
						
					}
					break;
					
				case 12:
					// Save for Later
					if (playlist != null) {
						AudioItem selected = playlist.getItem(index);
						if (selected != null 
								&& selected.isCacheable()
								&& selected.getUrlType().isStream() == false) {
							if (cacheService != null) {
								cacheService.download(selected.getUrl(), false, false);
							} else {
								Intent cacheIntent = new Intent("com.mivoro.soundeffect.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", selected.getUrl());
								cacheIntent.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;
					
				// Cancels the item's download only when the cache service is bound; there is no
				// intent fallback here.
				case 13:
					// Play Now.
					if (playlist != null && cacheService != null) {
						AudioItem selected = playlist.getItem(index);
						if (selected != null) {
							cacheService.cancelDownload(selected.getUrl());
						}
					}
					break;
					
				// Play and Stream both go through playTrack with the same index.
				case 14:
					// Play
					playTrack(index);
					break;
					
				case 15:
					// Stream.
					playTrack(index);
					break;
					
				// Pause, Stop and Clear act only when the service holds this playlist and
				// isSelectable accepts the index; each reapplies the playlist and clears the
				// changing-player flag before acting.
				case 16:
					// Pause
					if (audioService != null && playlist != null) {
						boolean samePlaylist = playlist.containsItemsOf(audioService.getPlaylist()); 
						if (samePlaylist && playlist.isSelectable(index)) {
							// It's the same playlist and the selected item was the current track.
							audioService.applyPlaylist();
							audioService.setChangingPlayer(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
					
				case 17:
					// Stop
					if (audioService != null && playlist != null) {
						boolean samePlaylist = playlist.containsItemsOf(audioService.getPlaylist()); 
						if (samePlaylist && playlist.isSelectable(index)) {
							// It's the same playlist and the selected item was the current track.
							audioService.applyPlaylist();
							audioService.setChangingPlayer(false);
							Intent stopIntent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				
				case 18:
					// Clear
					if (audioService != null && playlist != null) {
						boolean needUpdate = false;
						boolean samePlaylist = playlist.containsItemsOf(audioService.getPlaylist());
						// For the current track the service also rewinds to 0; for any other track
						// only its cached progress is reset, which needs the cache service. The
						// list is redrawn only if something changed.
						if (samePlaylist && playlist.isSelectable(index)) {
							// It's the same playlist and the selected item was the current track.
							audioService.applyPlaylist();
							audioService.setChangingPlayer(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getItemName(index), 0);
							}
							needUpdate = true;
						} else if (cacheService != null) {
							// Not the current track:
							cacheService.setProgress(playlist.getItemName(index), 0);
							needUpdate = true;
						}
						
						if (needUpdate) {
							// Update the list highlight:
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
					
				// Deletes the item's cached file through the bound service, or through a DELETE
				// intent when unbound.
				case 19:
					// Delete
					if (playlist != null) {
						AudioItem selected = playlist.getItem(index);
						if (selected != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(selected.getUrl());
							} else {
								Intent cacheIntent = new Intent("com.mivoro.soundeffect.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", selected.getUrl());
								startService(cacheIntent);
							}
						}
					}
					break;
				
				// Returns at once, so handled is never set for unknown groups.
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		}
		
		// Let the default handling fill in as a catch-all.
		if (handled == false) {
			handled = super.onContextItemSelected(item);
		}
		
		return(handled);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the screen in order: layout and controls, button listeners, action-bar theme,
		// context menu and background, then restores saved fields before setting up the playlist,
		// because the load age chosen below depends on the restored track-info state.
		super.onCreate(savedInstanceState);

		// Set the layout.  The main part of it is just the list. 
		setContentView(R.layout.audio_list);
		
		// The controls stub is inflated with music_controls; if inflation gives nothing, the stub
		// is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id rather than replacing it.
			stub.setInflatedId(View.NO_ID);
			View found = stub.inflate();
			if (found == null) {
				// Could not inflate.  Just hide it in case it was showing something by default:
				stub.setVisibility(View.GONE);
			} else {
				TextView status = (TextView) found.findViewById(R.id.track_title);
				if (status != null) {
					// A bad color string is caught and the title keeps its default color.
					try {
						status.setTextColor(Color.parseColor(COLOR_TIME_TEXT));
					} catch (IllegalArgumentException e) {
						// Bad color:
					}
				}
			}
		}
		
		// Wire up the playback buttons:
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
    	
    	// Wire up the buttons:
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}
		
		// Apply the theme to the action bar:
		if (themeIndex == -1) {
			themeIndex = ActionBarHelper.getThemeStyle(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Whether home acts as up is decided by the shared helper for the list screen.
			ActionBarHelper.setHomeUpEnabled(actionBar, false, homeUpHelper.shouldUseHomeAsUp(this, "list"));
			ActionBarHelper.applyActivityTheme(this, actionBar, themeIndex);
		}
		
		// Apply a context menu to the list:
		ListView listView = getListView();
		// Long presses on list rows open the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.load(backgroundImage, getResources(), R.drawable.audio103511_background_image);
		}
		View background1 = findViewById(R.id.background_frosting);
		if (background1 != null) {
			background1.setBackgroundColor(COLOR_BACKGROUND_FROSTING);
		}
		
		boolean restoringTrackInfo;
		// Keys read here must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info counts as being restored when a fetch was pending or the dialog was
			// showing.
			restoringTrackInfo = pendingItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A saved title is put back on screen and into statusText at once.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		
		// needsRefresh starts false on every creation.
		needsRefresh = false;
    	
		// Hook up the audio/Playlist:
		if (Audio103511_PlaylistManager.isLoadingOrExpanding(this) == false) {
			// Expandable playlists are loaded or expanded by the playlist manager.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio103511_track_types, R.array.Audio103511_track_files);
			// Expandable lists are loaded from the saved file by the manager; static ones are
			// built directly from the four resource arrays and bound at once.
			if (playlistExpandable) {
				// Need to show the refresh option in the ActionBar so the user
				// can fetch more later.
				needRefreshAction = true;
				
				// Load the saved list with a one day age limit, or 0 when restoring track info:
				long threshold = (!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
				// threshold is DateUtils.DAY_IN_MILLIS, 86,400,000 ms, normally, and 0 when track
				// info is showing or being restored.
				loadPlaylist(threshold);
			} else {
				// The list is static and won't change.  Just create it here.
				playlist = new PlaylistBuilder(this)
			    	.setFolder(PLAYLIST_ID)
			    	.setTracks(this, R.array.Audio103511_track_files,
					R.array.Audio103511_track_titles,
					R.array.Audio103511_track_descriptions,
					R.array.Audio103511_track_types)
			    	.setFetchMode(PlaylistType.AUTOMATIC)
			    	.setPlaylistMode(getPlaylistMode())
			    	.setRepeatMode(getRepeatMode())
			    	.setClassName(getClass().getName())
			    	.build();
		    	
				// Wire the playlist data to the list view:
		    	bindPlaylistToList(listView);
			}
		} else {
        	// The playlist manager is already working, so just show the progress if needed:
			if (savedInstanceState == null) {
				// While the manager is busy, the expandable flags are recomputed only on a fresh
				// start; after recreation the restored values stand, and the spinner is shown only
				// for an expansion in progress.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio103511_track_types, R.array.Audio103511_track_files);
				needRefreshAction = playlistExpandable;
			}			
			if (Audio103511_PlaylistManager.isExpanding(this)) {
    			// Show the indeterminate progress indicator in the action bar:
    			showRefreshProgress();
    		}
		}

		// Assign volume controls to the audio stream:
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
    	LifecycleTracker.attachContent(this, (LinearLayout) findViewById(R.id.contentLayout));
		
    	ScreenHelper.apply(this);
    	
    	Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Each item id is the raw list position, and onContextItemSelected adds listOffset to it,
		// so both sides must use the same offset. An invalid index adds no items; a null item gets
		// the default header and no Track info entry; Ringtone also needs telephony.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		int index = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				
				// Set the title:
				menu.setHeaderTitle(item.getTitle());
				
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
				
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneMenuEnabled == true && hasTelephony()) {
				// Add the ringtone item:
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled == true) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled == true) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);				
			}
			if (shareContextEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// The track-info view is kept in trackInfoView, so onPrepareDialog can fill it and
		// onSaveInstanceState can read its scroll position.
		switch (id) {
			case DIALOG_ABOUT_ID:
				dialog = AboutDialogBuilder.createAboutDialog(this);
				break;
				
			case DIALOG_TRACK_INFO_ID:
				// Inflated without a parent, because the AlertDialog supplies its container.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new ClearFlagOnClick(this))
					.setOnCancelListener(new ClearFlagOnCancel(this))
					.create();
				break;
				
			case DIALOG_GETTING_TRACK_INFO_ID:
				ProgressDialog pending = new ProgressDialog(this);
				dialog = pending;
				pending.setMessage(getString(R.string.getting_track_info));
				pending.setIndeterminate(true);
				pending.setOnCancelListener(new CancelTrackLoadOnCancelDialog(this));
				
				break;
				
			default:
				dialog = super.onCreateDialog(id);
		}
		
		return(dialog);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
    	// Inflate only the options (to avoid ordering problems).
		MenuInflater inflater = getSupportMenuInflater();
		// Options come first and defaults are appended by a second inflation, which fixes their
		// order. The share provider gets an intent built now, so it reflects the state at menu
		// creation.
		inflater.inflate(R.menu.audio_list_options_menu, menu);
    	
		
		// Manually fetch the Share menu item so we can set the 
    	// history filename:
		if (shareMenuEnabled) {
	    	MenuItem shareMenu = menu.findItem(R.id.share);
	    	if (shareMenu != null) {
	    		ShareActionProvider shareProvider = (ShareActionProvider) shareMenu.getActionProvider();
	    		if (shareProvider != null) {
	    			shareProvider.setShareHistoryFileName("share_history.xml");
	    			shareProvider.setShareIntent(buildShareIntent());
	    		}
	    	}
	    } else {
	    	menu.removeItem(R.id.share);
	    }
	    
	    // Append the default options:
		inflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item is kept only when needRefreshAction is set; a spinner requested before
		// the menu existed is started here, which also clears the pending flag.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			// Make sure the refresh option does not appear.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
    	return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Cancels a running info task with interruption allowed and drops the service, pending
		// item and background references.
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
		
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		
		pendingItem = null;
		audioService = null;

		if (backgroundImage != null) {
			// Clearing both drawables lets the background image be released with the activity.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Negative indices are ignored.
		int index = position + listOffset;
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shuffle items leave handled false, so they also reach ActionBarHelper and super; repeat
		// items count as handled only with a playlist.
		boolean handled = false;
		
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				handled = true;
				break;
				
			case R.id.refresh:				// Update the playlist
				// The scroll position is saved before expanding, so bindPlaylistToList can restore
				// it when the new list arrives.
				savePlaybackState();
				// Re-expand the playlist:
				expandPlaylist();
				handled = true;
				break;
				
			case R.id.share:
				startActivity(buildShareIntent());
				handled = true;
				break;
				
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;
				
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;
				
			case R.id.repeat_mode_off:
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
				// Always answers with the no-current-track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		
		// Pass unhandled items to the action bar helper, then to the
		// superclass for the default handling.
		if (handled == false) {
			handled = ActionBarHelper.handleMenuItem(this, item);
			if (handled == false) {
				handled = super.onOptionsItemSelected(item);
			}
		}
		return (handled);
	}

	@Override
	protected void onPause() {
		// Scroll position and player state are saved on every pause.
		LifecycleTracker.onPause(this);
		
		super.onPause();
		
		// Save the scroll position and playback state:
		savePlaybackState();
		
		// Set again in onRetainNonConfigurationInstance during a configuration change.
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// The info dialog is filled from the trackInfo fields; the progress dialog picks how to
		// fetch pendingItem and records the running task in currentTask.
		switch (id) {
			case DIALOG_TRACK_INFO_ID:
				// Five sections follow one rule: artist, album, year, stream status and
				// description each show heading, divider and text when non-empty, and hide all
				// three otherwise. The title always shows, with a placeholder when empty.
				if (showingTrackInfo) {
					// Fill in the track/stream metadata (if available):
					if (trackInfoView != null) {
						TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (title != null) {
							if (trackInfoTitle !=null && trackInfoTitle.length() > 0) {
								title.setText(trackInfoTitle);
							} else {
								title.setText(getString(R.string.track_has_no_title));								
							}
						}
						
						View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
						View artistDivider = trackInfoView.findViewById(R.id.artist_line);
						TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistTitle != null) {
								artistTitle.setVisibility(View.VISIBLE);
							}
							if (artistDivider != null) {
								artistDivider.setVisibility(View.VISIBLE);
							}
							if (artist != null) {
								artist.setText(trackInfoArtist);
								artist.setVisibility(View.VISIBLE);
							}
						} else {
							// Artist is blank.  Hide the UI.
							if (artistTitle != null) {
								artistTitle.setVisibility(View.GONE);
							}
							if (artistDivider != null) {
								artistDivider.setVisibility(View.GONE);
							}
							if (artist != null) {
								artist.setVisibility(View.GONE);
							}
						}
						
						View albumTitle = trackInfoView.findViewById(R.id.album_heading);
						View albumDivider = trackInfoView.findViewById(R.id.album_line);
						TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumTitle != null) {
								albumTitle.setVisibility(View.VISIBLE);
							}
							if (albumDivider != null) {
								albumDivider.setVisibility(View.VISIBLE);
							}
							if (album != null) {
								album.setText(trackInfoAlbum);
								album.setVisibility(View.VISIBLE);
							}
						} else {
							// Album is blank.  Hide the UI.
							if (albumTitle != null) {
								albumTitle.setVisibility(View.GONE);
							}
							if (albumDivider != null) {
								albumDivider.setVisibility(View.GONE);
							}
							if (album != null) {
								album.setVisibility(View.GONE);
							}
						}
						
						View yearTitle = trackInfoView.findViewById(R.id.year_heading);
						View yearDivider = trackInfoView.findViewById(R.id.year_line);
						TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearTitle != null) {
								yearTitle.setVisibility(View.VISIBLE);
							}
							if (yearDivider != null) {
								yearDivider.setVisibility(View.VISIBLE);
							}
							if (year != null) {
								year.setText(trackInfoYear);
								year.setVisibility(View.VISIBLE);
							}
						} else {
							// Year is blank.  Hide the UI.
							if (yearTitle != null) {
								yearTitle.setVisibility(View.GONE);
							}
							if (yearDivider != null) {
								yearDivider.setVisibility(View.GONE);
							}
							if (year != null) {
								year.setVisibility(View.GONE);
							}
						}
						
						View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastTitle != null) {
								shoutcastTitle.setVisibility(View.VISIBLE);
							}
							if (shoutcastDivider != null) {
								shoutcastDivider.setVisibility(View.VISIBLE);
							}
							if (shoutcast != null) {
								shoutcast.setText(trackInfoShoutcast);
								shoutcast.setVisibility(View.VISIBLE);
							}
						} else {
							// Shoutcast info is blank.  Hide the UI.
							if (shoutcastTitle != null) {
								shoutcastTitle.setVisibility(View.GONE);
							}
							if (shoutcastDivider != null) {
								shoutcastDivider.setVisibility(View.GONE);
							}
							if (shoutcast != null) {
								shoutcast.setVisibility(View.GONE);
							}
						}
						
						// Show the description, if present:
						View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
						View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
						TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionTitle != null) {
								descriptionTitle.setVisibility(View.VISIBLE);
							}
							if (descriptionDivider != null) {
								descriptionDivider.setVisibility(View.VISIBLE);
							}
							if (description != null) {
								description.setText(trackInfoDescription);
								description.setVisibility(View.VISIBLE);
								
								// The scroll is posted rather than done now, so it runs after this
								// method returns and the text has been set.
								ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									scrollView.post(new ScrollToTrackTask(this, scrollView));
								}
							}
						} else {
							// No description.  Hide the UI.
							if (descriptionTitle != null) {
								descriptionTitle.setVisibility(View.GONE);
							}
							if (descriptionDivider != null) {
								descriptionDivider.setVisibility(View.GONE);
							}
							if (description != null) {
								description.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
				
			case DIALOG_GETTING_TRACK_INFO_ID:
				AudioItem item = pendingItem;
				if (item != null) {
					// Streams fetch metadata from the stream URL unless that URL last failed;
					// asset items read the packaged file; anything else goes to RemoteInfoTask.
					if (item.getUrlType().isStream()) {
						// Live stream.
						String html = item.getUrl();
						// A URL equal to lastBadHtml is not fetched again; empty metadata is shown
						// at once.
						if (hasNewHtml(html)) {
							// Go grab the info:
							pendingItem = item;
							ItemCallback callback = new ItemCallback(this, item);
							StreamInfoTask stream = new StreamInfoTask(callback);
							
							currentTask = stream;
							stream.execute(item.getUrl());
							
						} else {
							// The same as a previous failure. Just re-show the error:
							showTrackInfo(item, StreamMetadata.empty());
						}
					} else {
				    	pendingItem = item;
						// Get the info:
				    	TrackInfoCallback6 callback = new TrackInfoCallback6(this, item);
				    	
				    	// Check for local tracks:
						if (item.isAsset()) {
							MetadataLoadTask track = new MetadataLoadTask(callback);
							currentTask = track;
							try {
								String path = item.getUrl();
								// The asset path is the playlist folder plus the item path, e.g.
								// folder sounds and path bell.ogg give sounds/bell.ogg; an empty
								// or null folder uses the path alone.
								String qualified = playlist != null ? playlist.getFolder() : PLAYLIST_ID;
								qualified = (qualified == null || "".equals(qualified))
										? path : qualified + "/" + path;
								// openFd throws IOException when the asset is missing, and also
								// for compressed assets.
								track.execute(getAssets().openFd(qualified));
							} catch (IOException e) {
								// Nonexistent file?
								e.printStackTrace();
								// On failure the task and pending item are dropped before posting,
								// so nothing stays marked as loading.
								currentTask = null;
								pendingItem = null;
								// Update the UI to show it's not available.
								if (handler != null) {
									handler.post(new ShowTrackInfoRunnable3(this, item));	            		
								}
							}
						} else { 
							RemoteInfoTask track = new RemoteInfoTask(callback);
							currentTask = track;
							track.execute(item.getUrl());
						}
					}
				} else {
					// Show a blank error message:
					if (handler != null) {
						// With no pending item, an error view is posted instead.
						handler.post(new TrackInfoErrorTask(this));
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Check the current shuffle and repeat options:
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		// Ticks the submenu entries matching the stored modes each time the menu is shown;
		// anything but SEQUENTIAL ticks shuffle on.
		if (shuffleMenuItem != null) {
			SubMenu shuffle = shuffleMenuItem.getSubMenu();
			if (shuffle != null) {
				MenuItem item = shuffle.findItem(getPlaylistMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeat = repeatMenuItem.getSubMenu();
			if (repeat != null) {
				int id;
				RepeatMode repeat1 = getRepeatMode();
				// Unknown repeat modes tick Off, the same default the indicator uses.
				switch (repeat1) {
					case OFF: 			id = R.id.repeat_mode_off; break;
					case ONE_TRACK:		id = R.id.repeat_mode_single; break;
					case ALL_TRACKS:	id = R.id.repeat_mode_all; break;
					default:			id = R.id.repeat_mode_off; break;
				}
				
				MenuItem item = repeat.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
								
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Re-expand or reload the playlist if needed:
		if (playlistExpandable) {
			LifecycleTracker.onRestart();
			// Only expandable lists are refreshed: an EXPANDED status expands again and a SAVED
			// one reloads the file with a one-day maximum age; other statuses leave the list as it
			// is.
			PlaylistStatus status = Audio103511_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Just reload from the disk.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The list state is only kept here; onResume applies it.
		super.onRestoreInstanceState(savedInstanceState);
		// Remember the scroll position:
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		// Saved scroll state is applied once and cleared, so later resumes keep where the user
		// scrolled.
		super.onResume();
		
		// Restore the scroll position:
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		LifecycleTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Every key written here is read back in onCreate or onRestoreInstanceState.
		super.onSaveInstanceState(outState);
		
		// Remember the scroll position: 
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		
		// See if there is a task running that needs to be remembered:
		if (pendingItem != null) {
			// A fetch still pending is saved, so onCreate can treat track info as being restored.
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		// Help avoid requerying broken URLs:
		outState.putString("LastBad7Html", lastBadHtml);
		
		// Save the metadata/dialog state if the dialog is visible:
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is only written while the info dialog shows; otherwise onCreate reads
		// the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			// Save off the scroll location if possible:
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				infoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		// refreshInProgress is saved, so a spinner requested before the menu existed starts after
		// recreation.
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText); 
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		LifecycleTracker.onStart(this);
		
		// The theme is reapplied on each start.
		ActionBarHelper.applyThemeStyle(getSupportActionBar(), themeIndex); // Make sure it didn't revert to the default theme.
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Binds once: bindRequested stays set until onStop unbinds, so repeated starts without a
		// stop don't bind again.
		if (isBound == false && bindRequested == false) {
			// Create a connection to the audio service:
			bindRequested = true; // So we don't try and bind twice.
			// The bind intent uses the START action and player type 0, the same player type the
			// play button sends.
			Intent startIntent = new Intent("com.mivoro.soundeffect.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
		} 

		// Each receiver is created and registered only when null, matching the unregister-and-null
		// in onStop.
		if (audioServiceReceiver == null) {
			// Register to get notifications from the service:
			IntentFilter audioBroadcastFilter = new IntentFilter("com.mivoro.soundeffect.broadcast.STATE_CHANGED");
			audioBroadcastFilter.addAction("com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioBroadcastFilter.addAction("com.mivoro.soundeffect.broadcast.POSITION_CHANGED");
			audioBroadcastFilter.addAction("com.mivoro.soundeffect.broadcast.TRACK_CHANGED");
			audioBroadcastFilter.addAction("com.mivoro.soundeffect.broadcast.ERROR");
	
			audioBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio103511$AudioServiceReceiver(this);
			
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioBroadcastFilter);
			}
		}
		
		if (ringtoneReceiver == null) {
			// Register to receive notifications from the Ringtone setting service as well:
			IntentFilter ringtoneFilter = new IntentFilter("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivoro.soundeffect.SetRingtoneService.ERROR");
	
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio103511$SetRingtoneReceiver(this);
			
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			// Register to receive notifications from the playlist manager:
			IntentFilter playlistFilter = new IntentFilter("com.mivoro.soundeffect.Audio103511.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivoro.soundeffect.Audio103511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivoro.soundeffect.Audio103511.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivoro.soundeffect.Audio103511.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivoro.soundeffect.Audio103511.PlaylistManager.broadcast.ERROR");
	
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio103511$PlaylistManagerReceiver(this);
			
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}
		
		// Controls are refreshed last, after the receivers are in place.
		refreshPlaybackUi();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable && Audio103511_PlaylistManager.isSavingOrExpanding(this) == false) {
			// Keep the current playlist if expandable.
			savePlaylist();
		}
		
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		// Unbinding resets both bind flags, so the next onStart binds again.
		if (isBound) {
			unbindService(playbackConnection);
			isBound = false;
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
			
		// Make sure it doesn't hold on to obsolete objects:
		trackTitleView = null;  
		// Views held in fields are dropped and looked up again after the next start.
		seekBar = null;
		
		// Stop any refresh progress animation:
		hideRefreshProgress();

		LifecycleTracker.onStop(this);
	}
    
	/**
	 * Rotation recorded in onCreate; -1 until then.
	 */
	private int rotation = -1; // Last rotation it was known to be in.
	@Override
	protected void onUserLeaveHint() {
		// Nothing to do when the user leaves.
	}

	
    /**
     * Connection to the background service that plays the actual audio.
     */
    final private ServiceConnection playbackConnection = new AudioServiceConnection3(this);
    
    /**
     * Connection to the audio cache service.
     */
    final private ServiceConnection playlistConnection = new CacheServiceConnection6(this);
    
    /**
     * Created with the activity, so posts run on the thread that built it; track-info display is
     * posted through it.
     */
    private final Handler handler = new Handler();
    
}
