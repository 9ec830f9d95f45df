/*
 * Shows one fixed sound playlist as a list with playback controls and drives a separately running
 * audio service by binding to it and sending it intents. The playlist is built straight from
 * resource arrays, or, when expandable, loaded and expanded by the playlist manager service, whose
 * replies come back through the PlaylistManagerReceiver; playback changes come back through the
 * AudioServiceReceiver. Shuffle and repeat modes are kept in shared preferences and copied onto
 * both the activity's playlist and the service's. Row context menus set sounds as ringtone,
 * notification or alarm, share a track, open a track info dialog filled by background tasks, and
 * manage cached downloads. onStart binds and registers receivers and onStop saves, unbinds and
 * unregisters, so screen updates flow only while the activity is started.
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

public class Audio103508 extends SherlockListActivity implements View.OnClickListener
{
	static boolean changingPlayer = true;
	private Audio103508$AudioServiceReceiver audioServiceReceiver;
	private Audio103508$SetRingtoneReceiver setRingtoneReceiver;
	private Audio103508$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * -1 means not yet resolved; onCreate fills it from ActionBarHelper, and it selects the theme
	 * and the fallback share text.
	 */
	int themeId = -1;
	/**
	 * Null until the service connection supplies it and again after onDestroy, so most uses check
	 * it first.
	 */
	AudioService audioService;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * The activity's own playlist; the playlist manager receiver replaces it after each load or
	 * expansion, and containsItemsOf against the service's playlist decides whether controls act
	 * on the service.
	 */
	Playlist playlist;
	/**
	 * Dialog ids for showDialog; onCreateDialog also builds an about dialog for id 0.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * One toast is reused so a new message replaces the shown one instead of queueing behind it.
	 */
	private Toast toast = null;
	boolean serviceBound = false;
	/**
	 * Set while a bindService call is pending, so onStart and playTrack do not bind twice; onStop
	 * resets it along with serviceBound.
	 */
	private boolean bindingRequested = false;
	/**
	 * These four flags gate both adding and handling the ringtone, notification, alarm and share
	 * context menu entries.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private static HomeUpHelper homeUpHelper = new HomeUpHelper();
	private View trackInfoView;
	 /**
	  * The item whose info dialog is being prepared; it is saved in the instance state so a
	  * recreated activity restarts the fetch.
	  */
	 AudioItem pendingItem;
	boolean showingTrackInfo;
	boolean blinkVisible = false;
	TrackInfoTask infoTask;
	/**
	 * Compared with a stream URL in isNewHtml to decide whether stream info must be fetched again;
	 * it is saved and restored across recreation.
	 */
	volatile String lastHtml;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's text, saved while the dialog shows and reset to 0 for
	 * freshly filled info.
	 */
	int trackInfoScrollY;
	private CacheRefreshTask3 loadTask;
	private boolean playlistIsExpandable;
	AudioCacheService audioCacheService;
	private boolean retainingConfig;
	private final  Handler handler = new Handler();
	/**
	 * The display rotation at creation time.
	 */
	private int displayRotation = -1;
	private MenuItem refreshMenuItem;
	/**
	 * True while a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
	 * shows it once the item is there.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the refresh menu item is kept; it is set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * List scroll state from onRestoreInstanceState, applied once in onResume and then cleared.
	 */
	private Parcelable listState;
	 boolean autoPlayPending;
	 /**
	  * When set, updateListAdapter may start track 0 once; onCreate clears it.
	  */
	 boolean pendingSelectionRestore;
	/**
	 * Added to list positions to turn them into playlist indices in clicks and context menus.
	 */
	private int listOffset;
	 SeekBar seekBar;
	 TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Mirror of the title text, kept even when the view is missing; it is saved across recreation
	 * and compared with the no-track placeholder.
	 */
	String statusText;
	/**
	 * Each helper below receives this activity, so the connections, blink and progress runnables
	 * act on its fields.
	 */
	private ServiceConnection serviceConnection = new AudioServiceConnection2(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection3(this);
	ProgressIndicator progressIndicator = new ProgressIndicator(new BlinkRunnable3(this));
	Runnable progressUpdater = new ProgressUpdater3(this);

	/**
	 * Builds "title (artist, album, year)" with empty parts and their commas left out, then
	 * appends the URL when it is public. Example: title "Rain", artist "A", no album, year "2001"
	 * gives "Rain (A, 2001)". Without a title only the URL is used; the result is always wrapped
	 * in the listening_to format.
	 */
	private String formatTrackTitle(AudioItem item)
	{
		String trackTitle = "";
		if (item != null)
		{
			String title = item.getTitle();
			if (title != null && title.length() > 0)
			{
				trackTitle = title;
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean gotArtist = (artist != null && artist.length() > 0);
				boolean gotAlbum = (album != null && album.length() > 0);
				boolean gotYear = (year != null && year.length() > 0);

				if (gotArtist || gotAlbum || gotYear)
				{
					trackTitle += " (";
					if (gotArtist)
					{
						trackTitle += artist;
						if (gotAlbum)
						{
							trackTitle += (", " + album);
						}
						if (gotYear)
						{
							trackTitle += (", " + year);
						}
					}
					else if (gotAlbum)
					{
						trackTitle += album;
						if (gotYear)
						{
							trackTitle += (", " + year);
						}
					}
					else if (gotYear)
					{
						trackTitle += year;
					}
					trackTitle += ")";
				}
				if (item.hasPublicUrl())
				{
					if (trackTitle.length() > 0)
					{
						trackTitle += " ";
					}
					trackTitle += item.getUrl();
				}
			}
			else
			{
				String uri = item.getUrl();
				trackTitle = (uri != null && uri.length() > 0) ? item.getUrl() : "";
			}
		}

		return this.getString(R.string.listening_to, trackTitle);
	}

	private void setAsSound(int item, int ringtoneType)
	{
		// Setting a sound needs external storage, so nothing is sent to the ringtone service
		// unless storage is mounted.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				// An out-of-range index gives null and the could-not-get-item toast instead of an
				// exception.
				AudioItem audioItem = playlist.isValidIndex(item) ? playlist.getItem(item) : null;

				if (audioItem != null)
				{
					// Live streams have no file to copy, so they are refused with a message naming
					// the sound type.
					if (audioItem.getUrlType().isStream())
					{
						Toast.makeText(Audio103508.this, this.getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						// Only the ringtone type needs telephony; notification and alarm sounds
						// can be set on devices without a phone.
						if (hasPhoneService() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
						{
							Intent cpIntent = new Intent(Audio103508.this, SetRingtoneService.class);
							// The service receives the item, the playlist folder and the type; its
							// result comes back as RINGTONE_SET or ERROR to the
							// SetRingtoneReceiver.
							cpIntent.putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_ITEM", audioItem);
							cpIntent.putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							cpIntent.putExtra("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			
							startService(cpIntent);
						}
						else
						{
							Toast.makeText(Audio103508.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(Audio103508.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio103508.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Audio103508.this, this.getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist if it is no older than
	 * maxAgeMillis; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivoro.soundeffect.Audio103508.PlaylistManager.action.LOAD", null, Audio103508.this, Audio103508_PlaylistManager.class);
		intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103508_playlist.json");
		intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	void updateListAdapter(ListView list)
	{
		if (list != null)
		{
			// The adapter is created once and afterwards only given the new playlist, so the list
			// keeps its adapter across reloads.
			if (this.getListAdapter() == null)
			{
				this.setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio103508));
			}
			else
			{
				PlaylistAdapter ada = (PlaylistAdapter) this.getListAdapter();
				if (ada != null)
				{
					ada.setPlaylist(playlist);
				}
			}

			// Restores the first visible row and its pixel offset saved by saveListPosition in
			// this activity's private preferences; both default to 0.
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				this.getListView().setSelectionFromTop(index, top);
			}

			// Runs once per pending restore: it starts track 0 when the service is stopped, or
			// when it is paused on a different playlist. The flag is cleared whether or not
			// playback starts.
			if (this.pendingSelectionRestore && this.playlist != null && this.audioService != null)
			{
				boolean isCompatible = this.playlist.containsItemsOf(this.audioService.getPlaylist());
				if ((this.audioService.isStopped()) || (this.audioService.isPaused() && !isCompatible))
				{
					this.playTrack(0);
				}
				
				this.pendingSelectionRestore = false;
			}
		}
	}

	/**
	 * Fills the track info fields read by onPrepareDialog. With stream metadata the song title
	 * goes under the item title after a blank line, and the station status, listener counts and
	 * bitrate form the stream section. item must not be null; artist, album and year are always
	 * cleared, so their rows are hidden.
	 */
	void setTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String newline = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.getTitle();
			}

			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStreamStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(newline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.getPeakListeners()))).append(newline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners()))).append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
					.toString();
		}
		else
		{
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * Clears the running task and pending item, then posts the dialog update to the handler so it
	 * runs on the main thread after the current callback returns.
	 */
	void showTrackInfo(AudioItem item, StreamMetadata info)
	{
		infoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new TrackLoadRunnable(this, item, info));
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

	boolean isNewHtml(String html)
	{
		// A null URL never counts as new, and neither does the one already recorded in lastHtml.
		return (html != null) && (!html.equals(lastHtml));
	}

	boolean isCached(String uri)
	{
		// Cached means the bound cache service maps the URI to a path whose file exists; without
		// the service nothing counts as cached.
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
	}

	void updatePlayPauseButtons(boolean playerReady)
	{
		// Exactly one of play and pause is shown: pause only when the player is ready and this
		// activity's playlist is the one the service plays.
		boolean isPlayingPlaylist = playerReady && this.isPlayingPlaylist();
		
		if (this.playButton == null)
		{
			// Buttons are looked up lazily, because they may be called before or after the
			// controls stub is inflated.
			this.playButton = (ImageButton) findViewById(R.id.play);
		}

		if (this.playButton != null)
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

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (this.pauseButton != null)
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

	void updateShuffleIndicator(PlaylistMode mode)
	{
		// Any mode other than SHUFFLE shows the shuffle-off icon.
		ImageView shufVw = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shufVw != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					shufVw.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					shufVw.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					shufVw.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist first and then to the service's, shuffling
	 * each when the mode is SHUFFLE. The service's list is reshuffled only when hasSameShuffle
	 * reports a difference from the activity's list, or when there is no activity playlist. The
	 * mode is stored in preferences, where getShuffleMode reads it, and a message is shown only if
	 * one is given.
	 */
	private void setShuffleMode(PlaylistMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			this.playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist svcList = (audioService != null) ? audioService.getPlaylist() : null;
		if (svcList != null)
		{
			svcList.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE)
			{
				if (playlist != null)
				{
					if (!svcList.hasSameShuffle(playlist))
					{
						svcList.shuffle();
					}
				}
				else
				{
					svcList.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = this.getSharedPreferences("com.mivoro.soundeffect.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a getShuffleMode call right after this sees the
				// new value.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			this.showToast(toastMessage);
		}
	}

	void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView repVw = (ImageView) findViewById(R.id.indicator_repeat);
		if (repVw != null)
		{
			switch (mode)
			{
				case OFF:
					repVw.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					repVw.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					repVw.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					repVw.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Sets the repeat mode on the service and the activity's playlist, updates the icon and stores
	 * the mode for getRepeatMode; a null or empty message shows no toast.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage)
	{
		if (this.audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.setRepeatMode(mode);
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = this.getSharedPreferences("com.mivoro.soundeffect.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			this.showToast(toastMessage);
		}
	}

	/**
	 * Hands newPlaylist to the service while keeping playback where it is. If the service has a
	 * different playlist that does not contain newPlaylist's items, the service keeps its own.
	 * Otherwise the current index is taken from the old list if it still points at the service's
	 * current item, else found in newPlaylist by item and then by URL. Example: old index 3 holds
	 * X but the service plays Y, which sits at 5 in newPlaylist, so newPlaylist starts at 5.
	 */
	void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldList = audioService.getPlaylist();
			if (oldList != null)
			{
				Playlist.verifyState();
				// Comparison uses the field, which the receivers set to newPlaylist before
				// calling, so an identical list skips the index search.
				if (!oldList.isEqualTo(playlist))
				{
					// the service keeps its own playlist when the new one does not fit it
					if (!oldList.containsItemsOf(newPlaylist))
					{
						return;
					}

					int index = oldList.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(oldList.getItem(index), audioService.getCurrentItem()))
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

					// An index of -1 from a failed search is not valid, so the new playlist keeps
					// its own current index.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Copies the service's player state so the list shows the track as playing, paused
				// or stopped.
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}

			// When the service had no playlist, the new one is set without any index or state
			// adjustment.
			audioService.setPlaylist(newPlaylist);
			audioService.applyPlaylist();
		}
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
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

	/**
	 * Starts playback at position: the index is set on the activity's playlist, the playlist is
	 * handed to the service and a play intent with TRACK_INDEX is sent. The adapter must already
	 * be set, since the item is read from it. If the service is not bound yet, the same intent is
	 * used to bind, and the service connection then receives the service.
	 */
	void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		
		AudioItem audioItem = (AudioItem)this.getListAdapter().getItem(position);

		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.applyPlaylist();
			audioService.setChangingPlayer(false);

			final Intent intent = new Intent(audioService.getPlayAction(), null, Audio103508.this, audioService.getClass());
			final int offset = position;
			intent.putExtra("com.mivoro.soundeffect.extra.TRACK_INDEX", offset);
			this.startService(intent);

			// Clearing the cached view makes updatePlaybackUi refresh the title from the service's
			// now-playing text.
			trackTitleView = null;

			if (!this.serviceBound)
			{
				this.bindingRequested = true;
				this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				this.updatePlaybackUi();
			}
		}
	}

	private void setTotalTime(String text)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView) this.findViewById(R.id.time_total);
		}

		if (timeTotalView != null)
		{
			timeTotalView.setText(text);
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException, and setAsSound passes only these three.
	 */
	private String ringtoneTypeName(int type)
	{
		String name = "";
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = this.getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = this.getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	final void setCurrentTime(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) this.findViewById(R.id.time_current);
		}

		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}

	}

	/**
	 * Builds a playlist with the folder, modes and class name but no tracks, publishes it through
	 * the manager's static field, and asks the manager to fill it from the resource arrays and
	 * save it. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches the
	 * PlaylistManagerReceiver. If the builder fails, the list is redrawn with the existing
	 * playlist.
	 */
	final void expandPlaylist()
	{
		final Intent intent = new Intent("com.mivoro.soundeffect.Audio103508.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio103508_PlaylistManager.class);

		final PlaylistBuilder builder = new PlaylistBuilder(this);
		final Playlist playlist = builder.setFolder("Audio103508/playlist_551595_495624_103508").setFetchMode(PlaylistType.AUTOMATIC).setPlaylistMode(getShuffleMode()).setRepeatMode(getRepeatMode()).setClassName(this.getClass().getName()).build();

		if (playlist != null)
		{
			Audio103508_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILES_RES_ID", R.array.Audio103508_track_files);
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio103508_track_titles);
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio103508_track_descriptions);
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio103508_track_types);
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103508_playlist.json");
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			this.startService(intent);
			showRefreshSpinner();
		}
		else
		{
			Toast.makeText(Audio103508.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(this.getListView());
		}
	}

	final void setTrackTitle(String text)
	{
		// statusText is kept even when the view is missing, so the title survives recreation
		// through the instance state.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Reads the repeat mode from preferences, defaulting to OFF; a stored name that is not a
	 * RepeatMode makes valueOf throw. The fallbacks to the playlist, the service or OFF are used
	 * only when no preferences object is returned.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode mode = null;

		SharedPreferences prefs = this.getSharedPreferences("com.mivoro.soundeffect.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(name);
		}

		if (mode == null)
		{
			if (this.playlist != null)
			{
				mode = playlist.getRepeatMode();
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	final PlaylistMode getShuffleMode()
	{
		PlaylistMode mode = null;

		SharedPreferences prefs = this.getSharedPreferences("com.mivoro.soundeffect.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String name = prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
			mode = PlaylistMode.valueOf(name);
		}

		if (mode == null)
		{
			if (this.playlist != null)
			{
				mode = playlist.getPlaylistMode();
			}
			else if (audioService != null)
			{
				mode = audioService.getPlaylistMode();
			}
			else
			{
				mode = PlaylistMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void saveListPosition()
	{
		// Stores the first visible row and its top offset in pixels, so updateListAdapter can
		// restore the exact scroll, not just the row.
		int index = this.getListView().getFirstVisiblePosition();

		View zeroView = this.getListView().getChildAt(0);
		int top = (zeroView == null) ? 0 : zeroView.getTop();

		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				// The player state and current track are saved only when a playlist exists.
				if (playlist != null)
				{
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	final boolean isPlayingPlaylist()
	{
		// True only when bound and this activity's playlist contains the items of the service's
		// playlist; most controls use it to decide between commanding the service and moving the
		// activity's own cursor.
		return (audioService != null && playlist != null && playlist.containsItemsOf(audioService.getPlaylist()));
	}

	void showProgress()
	{
		if (progressIndicator != null && timeCurrentView != null)
		{
			progressIndicator.stopBlinking();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	void resetSeekBar()
	{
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

	void hideProgress()
	{
		if (progressIndicator != null)
		{
			progressIndicator.startBlinking();
		}
	}

	private boolean hasPhoneService()
	{
		final TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// A device with no telephony manager counts as having phone service; only PHONE_TYPE_NONE
		// counts as none.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Builds the share text from the service's now-playing text and public URL while the service
	 * is prepared, else from the activity's current track, and finally from the theme name when
	 * both give nothing.
	 */
	private Intent createShareIntent()
	{
		String text = "";

		if (audioService != null && audioService.isPrepared())
		{
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
			{
				text = getString(R.string.listening_to, title);
			}

			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.hasPublicUrl())
			{
				if (text.length() > 0)
				{
					text += " ";
				}
				text += item.getUrl();
			}
		}
		else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
		{
			text = formatTrackTitle(playlist.getCurrentItem());
		}

		if (text.length() == 0)
		{
			text = getString(R.string.listening_to, ActionBarHelper.getThemeName(this, this.themeId));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);

		return intent;
	}

	/**
	 * If the refresh menu item does not exist yet, the request is remembered in refreshInProgress
	 * and carried out by onCreateOptionsMenu; once shown, the flag is cleared.
	 */
	private void showRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		}
		else
		{
			refreshInProgress = true;
		}
	}

	final void hideRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		refreshInProgress = false;
	}

	/**
	 * Refreshes the seek bar, times, title and buttons from the service. The seek bar is always
	 * looked up again, since onStop clears it, and stays disabled unless this activity's playlist
	 * is the one playing. A position or duration of -1 shows "0:00". While playing,
	 * progressUpdater is posted after 1000 ms to keep the bar moving.
	 */
	final void updatePlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when the view cache is empty, which
					// playTrack and onStop force by clearing it.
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

					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A fresh seek listener is attached on each refresh so user drags go to the
				// current service.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener3(this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The manager reads the playlist from its static field, so it is set before the save request
	 * starts.
	 */
	final void savePlaylist()
	{
		final Intent intent = new Intent("com.mivoro.soundeffect.Audio103508.PlaylistManager.action.SAVE", null, this, Audio103508_PlaylistManager.class);
		intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", "Audio103508_playlist.json");
		Audio103508_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				// Play hands the activity's playlist to the service first, so play starts from
				// this playlist at its current index, or 0 without a playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.applyPlaylist();

					final Intent intent = new Intent(audioService.getPlayAction(), null, Audio103508.this, audioService.getClass());
					final int offset = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivoro.soundeffect.extra.TRACK_INDEX", offset);
					intent.putExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
					this.startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getPauseAction(), null, Audio103508.this, audioService.getClass());
					this.startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getStopAction(), null, Audio103508.this, audioService.getClass());
					this.startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays another playlist, previous only moves the activity's own
				// cursor and redraws the list, without starting playback.
				boolean isCompatible = this.isPlayingPlaylist();
				if (isCompatible)
				{
					final Intent intent = new Intent(audioService.getPreviousAction(), null, Audio103508.this, audioService.getClass());
					this.startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio103508.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				boolean isCompatible = this.isPlayingPlaylist();
				if (isCompatible)
				{
					final Intent intent = new Intent(audioService.getNextAction(), null, Audio103508.this, audioService.getClass());
					this.startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio103508.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				// The shuffle box toggles between the two modes, and the repeat box cycles OFF,
				// ONE_TRACK, ALL_TRACKS and back to OFF.
				if (getShuffleMode() == PlaylistMode.SEQUENTIAL)
				{
					setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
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
	 * The menu item id holds the list position and the group id selects the action. Groups 1 to 4
	 * are added by onCreateContextMenu; the other groups download, cancel, play, pause, stop,
	 * reset progress or delete a cached file. An unknown group falls through to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean isHandled = false;
		int item1 = item.getItemId();

		if (item1 != -1)
		{
			// the menu item id holds the list position of the selected row
			int playlistItem = item1 + this.listOffset;
			switch (item.getGroupId())
			{
				case 1:
					isHandled = true;
					if (ringtoneEnabled)
					{
						setAsSound(playlistItem, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2:
					isHandled = true;
					if (notificationEnabled)
					{
						setAsSound(playlistItem, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3:
					isHandled = true;
					if (alarmEnabled)
					{
						setAsSound(playlistItem, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4:
					isHandled = true;
					if (shareEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(playlistItem);

							if (audioItem != null)
							{
								String text = formatTrackTitle(audioItem);
								if (text.length() == 0)
								{
									text = getString(R.string.listening_to, ActionBarHelper.getThemeName(this, this.themeId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(Audio103508.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Audio103508.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				case 6:
					isHandled = true;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(playlistItem);
						if (audioItem != null)
						{
							audioItem.getUrlType().isStream();
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				// Groups 11 and 12 download a cacheable non-stream item, with autoplay and
				// without; a bound cache service is called directly, otherwise a DOWNLOAD intent
				// starts the cache service.
				case 11:
					isHandled = true;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(playlistItem);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.getUrlType().isStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.getUrl(), false, true);
							}
							else
							{
								final Intent intent = new Intent("com.mivoro.soundeffect.AudioCache.action.DOWNLOAD", null, Audio103508.this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", audioItem.getUrl());
								intent.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY", true);
								this.startService(intent);
							}
						}
					}
					break;
				case 12:
					isHandled = true;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(playlistItem);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.getUrlType().isStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.getUrl(), false, false);
							}
							else
							{
								final Intent intent = new Intent("com.mivoro.soundeffect.AudioCache.action.DOWNLOAD", null, Audio103508.this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", audioItem.getUrl());
								intent.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY", false);
								this.startService(intent);
							}
						}
					}
					break;
				case 13:
					isHandled = true;
					if (playlist != null)
					{
						if (audioCacheService != null)
						{
							AudioItem audioItem = playlist.getItem(playlistItem);
							if (audioItem != null)
							{
								audioCacheService.cancelDownload(audioItem.getUrl());
							}
						}
					}
					break;
				case 14:
					isHandled = true;
					playTrack(playlistItem);
					break;
				case 15:
					isHandled = true;
					this.playTrack(playlistItem);
					break;
				case 16:
					isHandled = true;
					// Pause and stop reach the service only when it plays this activity's playlist
					// and the row is selectable, so they never interrupt another playlist.
					if (audioService != null && playlist != null && playlist.containsItemsOf(audioService.getPlaylist()) && playlist.isSelectable(playlistItem))
					{
						audioService.applyPlaylist();
						audioService.setChangingPlayer(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, Audio103508.this, audioService.getClass());
						this.startService(intent);
					}
					break;
				case 17:
					isHandled = true;
					if (audioService != null && playlist != null && playlist.containsItemsOf(audioService.getPlaylist()) && playlist.isSelectable(playlistItem))
					{
						audioService.applyPlaylist();
						audioService.setChangingPlayer(false);
						Intent intent = new Intent(audioService.getStopAction(), null, Audio103508.this, audioService.getClass());
						this.startService(intent);
					}
					break;
				case 18:
					isHandled = true;
					// Resetting progress seeks the service to 0 only for this activity's playlist;
					// cached progress is cleared either way when the cache service is bound, and
					// the list is redrawn only if something was reset.
					if (audioService != null && playlist != null)
					{
						boolean progressReset = false;
						if (playlist.containsItemsOf(audioService.getPlaylist()) && playlist.isSelectable(playlistItem))
						{
							audioService.applyPlaylist();
							audioService.setChangingPlayer(false);
							audioService.seekTo(0);
							if ((audioCacheService != null))
							{
								audioCacheService.setProgress(playlist.getItemName(playlistItem), 0);
							}
							progressReset = true;
						}
						else if ((audioCacheService != null))
						{
							audioCacheService.setProgress(playlist.getItemName(playlistItem), 0);
							progressReset = true;
						}

						if (progressReset)
						{
							BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					isHandled = true;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(playlistItem);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(audioItem.getUrl());
							}
							else
							{
								final Intent intent = new Intent("com.mivoro.soundeffect.AudioCache.action.DELETE", null, Audio103508.this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", audioItem.getUrl());
								this.startService(intent);
							}
						}
					}
					break;
			}
		}

		// Handled groups return true; anything else goes to the superclass.
		return isHandled ? isHandled : super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.audio_list);

		// Inflates the music controls into the stub; NO_ID keeps the inflated layout's own id, so
		// lookups such as R.id.play still find its views.
		ViewStub controlsHolder = (ViewStub) this.findViewById(R.id.music_controls);
		if (controlsHolder != null)
		{
			controlsHolder.setLayoutResource(R.layout.music_controls);
			controlsHolder.setInflatedId(View.NO_ID);
			View l = controlsHolder.inflate();
			if (l == null)
			{
				controlsHolder.setVisibility(View.GONE);
			}
			else
			{
				TextView tt = (TextView) l.findViewById(R.id.track_title);
				if (tt != null)
				{
					// parseColor throws IllegalArgumentException on a malformed string, which
					// leaves the title's default color.
					try
					{
						tt.setTextColor(Color.parseColor("#bebebe"));
					}
					catch (IllegalArgumentException e)
					{
					}
					
				}
			}
		}

		playButton = ((ImageButton) findViewById(R.id.play));
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		pauseButton = ((ImageButton) findViewById(R.id.pause));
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

		View shufIndBox = this.findViewById(R.id.indicator_shuffle_box);
		if (shufIndBox != null)
		{
			shufIndBox.setOnClickListener(this);
		}

		View repIndBox = this.findViewById(R.id.indicator_repeat_box);
		if (repIndBox != null)
		{
			repIndBox.setOnClickListener(this);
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

		final ListView listView = this.getListView();
		this.registerForContextMenu(listView);

		this.backgroundImage = (ImageView) this.findViewById(R.id.background_image);
		if (backgroundImage != null)
		{
			ImageLoader.load(backgroundImage, getResources(), R.drawable.audio103508_background_image);
		}

		View frosting = this.findViewById(R.id.background_frosting);
		if (frosting != null)
		{
			frosting.setBackgroundColor(0x7f333333);
		}

		boolean needToLoadInfo = false;
		// Restores the track info dialog and title state; a pending item or open dialog means info
		// must be reloaded, which later selects the load age.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			needToLoadInfo = showingTrackInfo;

			lastHtml = savedInstanceState.getString("LastBad7Html");
			String message = "got mLastBad7Html: " + lastHtml;
			
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			needToLoadInfo = needToLoadInfo || (pendingItem != null);
			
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

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingSelectionRestore = false;
		// If the manager is already loading or expanding, no second request is sent; its broadcast
		// will deliver the playlist.
		if (!Audio103508_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio103508_track_types, R.array.Audio103508_track_files);

			if (playlistIsExpandable)
			{
				this.needRefreshAction = true;

				// A saved playlist is accepted if under a day old (24 × 3600 × 1000 = 86,400,000
				// ms), or with age 0 when track info is being restored.
				long maxAgeMillis = (!showingTrackInfo && !needToLoadInfo) ? (24 * 3600 * 1000) : 0;
				this.loadPlaylist(maxAgeMillis);
			}
			else
			{
				// Non-expandable playlists are built synchronously from the resource arrays and
				// shown at once.
				final PlaylistBuilder builder = new PlaylistBuilder(this);
				this.playlist = builder.setFolder("Audio103508/playlist_551595_495624_103508").
						setTracks(this, R.array.Audio103508_track_files, R.array.Audio103508_track_titles, R.array.Audio103508_track_descriptions, R.array.Audio103508_track_types).
						setFetchMode(PlaylistType.AUTOMATIC).
						setPlaylistMode(getShuffleMode()).
						setRepeatMode(getRepeatMode()).
						setClassName(this.getClass().getName()).
						build();

				updateListAdapter(listView);
			}
		}
		else
		{
			// After recreation these flags came from the saved state, so they are recomputed only
			// on a fresh start.
			if (savedInstanceState == null)
			{
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio103508_track_types, R.array.Audio103508_track_files);
				needRefreshAction = playlistIsExpandable;
			}

			if (Audio103508_PlaylistManager.isExpanding(this))
			{
				this.showRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleTracker.attachContent(this, (LinearLayout) findViewById(R.id.contentLayout));

		ScreenHelper.apply(this);
		Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null)
		{
			displayRotation = disp.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The list position is stored as the item id of each entry, so onContextItemSelected can
		// map the choice back to a playlist index.
		int playlistItem = info.position + this.listOffset;

		if (playlist != null && playlist.isValidIndex(playlistItem))
		{
			AudioItem audioItem = playlist.getItem(playlistItem);
	
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
				
			// The ringtone entry appears only on devices with telephony, matching the check in
			// setAsSound.
			if (ringtoneEnabled && hasPhoneService())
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
	 * Dialogs are created once here and refreshed by onPrepareDialog on each showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater mainFactory = LayoutInflater.from(this);
				trackInfoView = mainFactory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogClickListener(this)).setOnCancelListener(new DismissCancelListener2(this)).create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(this.getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new CancelTaskListener3(this));
				dialog = progress;
				break;
			case 0:
				dialog = AboutDialogBuilder.createAboutDialog(this);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share provider gets an intent built when the menu is created, so it reflects the
		// track at that moment.
		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				ShareActionProvider actionProvider = (ShareActionProvider) item.getActionProvider();
				if (actionProvider != null)
				{
					actionProvider.setShareHistoryFileName("share_history.xml");
					actionProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item is kept only for expandable playlists, and a spinner requested before
		// the menu existed is shown now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
			{
				showRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
		AudioService svc = this.audioService;

		// Cancels any running info task and drops the service and background image references when
		// the activity goes away.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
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

	@Override
	protected void onListItemClick(ListView list, View v, int position, long id)
	{
		// Negative playlist indices are ignored.
		int sequence = position + this.listOffset;
		if (sequence >= 0)
		{
			playTrack(sequence);
		}
		super.onListItemClick(list, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean isHandled = false;

		switch (item.getItemId())
		{
			case R.id.stop:
				isHandled = true;
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getStopAction(), null, Audio103508.this, audioService.getClass());
					this.startService(intent);
				}
				break;
			case R.id.refresh:
				isHandled = true;
				saveListPosition();
				expandPlaylist();
				break;
			case R.id.share:
				isHandled = true;
				startActivity(createShareIntent());
				break;
			// Shuffle choices are applied but left unhandled, so ActionBarHelper and the
			// superclass still see them; repeat choices count as handled only when a playlist
			// exists.
			case R.id.shuffle_mode_on:
				isHandled = false;
				setShuffleMode(PlaylistMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				isHandled = false;
				setShuffleMode(PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_all:
				isHandled = false;
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					isHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				isHandled = false;
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					isHandled = true;
				}
				break;
			case R.id.repeat_mode_off:
				isHandled = false;
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					isHandled = true;
				}
				break;
			// This always ends with the no-current-track toast.
			case R.id.goto_current_track:
				if (playlist != null)
				{
					AudioService svc = this.audioService;
				}
				Toast.makeText(Audio103508.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				isHandled = true;
				break;
		}

		isHandled = isHandled ? isHandled : ActionBarHelper.handleMenuItem(this, item);

		return isHandled ? isHandled : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		LifecycleTracker.onPause(this);
		super.onPause();
		// The list position is saved on every pause, so a later updateListAdapter restores it.
		saveListPosition();
		this.retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			// Each section of the info dialog, with its heading and divider, is shown only when
			// its text is non-empty; an empty title shows the no-title text instead.
			if (this.showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView text;

					text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (text != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							text.setText(trackInfoTitle);
						}
						else
						{
							text.setText(this.getString(R.string.track_has_no_title));
						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					ScrollView scrollview = null;
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollview != null)
							{
								// The scroll position is restored in a posted runnable, after the
								// dialog has laid out its text.
								scrollview.post(new ScrollRunnable2(this, scrollview));
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			AudioItem item = this.pendingItem;
			if (item != null)
			{
				// Stream info is fetched only for a URL other than the last one; a repeat shows
				// the dialog with empty metadata.
				if (item.getUrlType().isStream())
				{
					String htm = item.getUrl();
					if (isNewHtml(htm))
					{
						pendingItem = item;

						final TrackLoadCallback callback = new TrackLoadCallback(this, item);
						StreamInfoTask task = new StreamInfoTask(callback);
						this.infoTask = task;
						task.execute(new String[] { item.getUrl() });
					}
					else
					{
						showTrackInfo(item, StreamMetadata.empty());
					}
				}
				else
				{
					pendingItem = item;

					final TrackInfoCallback3 callback = new TrackInfoCallback3(this, item);
					// Non-asset items are read remotely by URL; asset items are opened from the
					// assets under the playlist folder, or under the default folder without a
					// playlist.
					if (!item.isAsset())
					{
						RemoteInfoTask task = new RemoteInfoTask(callback);
						this.infoTask = task;
						task.execute(new String[] { item.getUrl() });
					}
					else
					{
						MetadataLoadTask task = new MetadataLoadTask(callback);
						this.infoTask = task;

						try
						{
							String assetName = item.getUrl();
							String folder = playlist != null ? playlist.getFolder() : "Audio103508/playlist_551595_495624_103508";
							if (folder != null && !"".equals(folder))
							{
								assetName = folder + "/" + assetName;
							}

							task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetName) });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new TrackInfoRunnable2(this, item));
							}
						}
					}
				}
			}
			else
			{
				// With no pending item, an unable-to-get-info message is posted instead.
				if (handler != null)
				{
					handler.post(new UnableToastRunnable(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes from preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu)
	{
		MenuItem miShuffle = menu.findItem(R.id.shuffle_mode);
		if (miShuffle != null)
		{
			SubMenu smShuffle = miShuffle.getSubMenu();
			if (smShuffle != null)
			{
				PlaylistMode mode = getShuffleMode();
				int menuResId = (mode == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem miMode = smShuffle.findItem(menuResId);
				if (miMode != null)
				{
					miMode.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repSubmenu = repeatItem.getSubMenu();
			if (repSubmenu != null)
			{
				RepeatMode repMode = getRepeatMode();
				int menuResId = R.id.repeat_mode_off;
				switch (repMode)
				{
					case OFF:
						menuResId = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						menuResId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						menuResId = R.id.repeat_mode_single;
						break;
					default:
						menuResId = R.id.repeat_mode_off;
						break;
				}

				MenuItem repeatChoiceItem = repSubmenu.findItem(menuResId);
				if (repeatChoiceItem != null)
				{
					repeatChoiceItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On restart an expandable playlist is refreshed: expanded again if the manager's status
		// is EXPANDED, reloaded with a one-day limit if SAVED.
		if (this.playlistIsExpandable)
		{
			LifecycleTracker.onRestart();

			PlaylistStatus status = Audio103508_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				this.loadPlaylist(24 * 3600 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		this.listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The list state is applied once and cleared, so later resumes keep the user's current
		// scroll.
		if (this.listState != null)
		{
			this.getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		LifecycleTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		this.retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		this.listState = getListView().onSaveInstanceState();
		state.putParcelable("listState", listState);

		if (pendingItem != null)
		{
			state.putParcelable("GettingTrackInfo", pendingItem);
		}
		state.putString("LastBad7Html", lastHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read and saved only while the info dialog is showing.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		LifecycleTracker.onStart(this);

		ActionBarHelper.applyThemeStyle(this.getSupportActionBar(), this.themeId);
		streamType = PodcastPreferences.getPlayerType(this);

		// Binds with a START intent only when neither bound nor already binding; onStop resets
		// both flags.
		if (!this.serviceBound && !bindingRequested)
		{
			this.bindingRequested = true;
			final Intent intent = new Intent("com.mivoro.soundeffect.audio.action.START", null, Audio103508.this, AudioService.class);
			intent.putExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
			this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when absent, so a repeated onStart does not
		// register twice.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivoro.soundeffect.broadcast.STATE_CHANGED");
			filter.addAction("com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivoro.soundeffect.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivoro.soundeffect.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivoro.soundeffect.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new Audio103508$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
			{
				this.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivoro.soundeffect.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new Audio103508$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
			{
				this.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivoro.soundeffect.Audio103508.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivoro.soundeffect.Audio103508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivoro.soundeffect.Audio103508.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivoro.soundeffect.Audio103508.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivoro.soundeffect.Audio103508.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new Audio103508$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
			{
				this.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if (playlistIsExpandable)
		{
			if (!Audio103508_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}

		// Unbinding and unregistering here stop all service and manager updates until the next
		// onStart.
		if (serviceBound)
		{
			this.unbindService(serviceConnection);
			this.serviceBound = false;
			this.bindingRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			this.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			this.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			this.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next lookup finds them again and updatePlaybackUi
		// refreshes the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
		LifecycleTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint()
	{
		AudioService svc = this.audioService;
	}

}
