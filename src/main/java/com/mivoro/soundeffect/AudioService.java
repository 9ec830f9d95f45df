/*
 * Plays a playlist that a bound screen hands over, driven by PLAY, PAUSE, STOP, PREVIOUS and NEXT
 * start intents. Each track gets a fresh MediaPlayer prepared asynchronously: onPrepared starts it
 * and onCompletion moves on. onError or a setup failure stops everything and reports a message.
 * Every state change goes through setState, which mirrors it into the playlist and broadcasts
 * STATE_CHANGED, so the field, the playlist and the broadcasts always agree.
 */
package com.mivoro.soundeffect;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Plays the items of the playlist a screen hands over, one MediaPlayer per track. A bundled item
 * is opened from the playlist's asset folder, any other item from its url. Every change is
 * broadcast to the screens' AudioServiceReceivers. Shuffle and repeat are the modes the screens
 * store in the shared preferences "com.mivoro.soundeffect.AudioActivity".
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Null between tracks and after stop; startTrack always creates a new one rather than reusing
	 * it.
	 */
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private PlayerState state = PlayerState.Stopped;
	/**
	 * Guards every call that needs a prepared MediaPlayer; it is set only in onPrepared and
	 * cleared only in releasePlayer.
	 */
	private boolean prepared;
	/**
	 * Stop does not reset it, so fail can still name the track that failed.
	 */
	private String nowPlayingText = "";

	public String getPlayAction() {
		return "com.mivoro.soundeffect.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.mivoro.soundeffect.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.mivoro.soundeffect.audio.action.STOP";
	}

	public String getPreviousAction() {
		return "com.mivoro.soundeffect.audio.action.PREVIOUS";
	}

	public String getNextAction() {
		return "com.mivoro.soundeffect.audio.action.NEXT";
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (getPlayAction().equals(action)) {
			play(intent.getIntExtra("com.mivoro.soundeffect.extra.TRACK_INDEX", -1));
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action) && playlist != null) {
			advance(false);
		} else if (getNextAction().equals(action) && playlist != null) {
			advance(true);
		}
		// With START_NOT_STICKY a killed service is not restarted with a null intent, so commands
		// are never replayed.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * TRACK_INDEX of the play intents that follow is an index into this playlist.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Gives the playlist just handed over the stored play modes and the player's state.
	 */
	public void applyPlaylist() {
		if (playlist != null) {
			applyModes();
			playlist.setPlayerState(state);
		}
	}

	/**
	 * A screen taking over the player (true) gets the service's track selected in the playlist.
	 * Before a command (false) the screen's own selection stands.
	 */
	public void setChangingPlayer(boolean changingPlayer) {
		if (changingPlayer && playlist != null && currentItem != null) {
			int index = playlist.indexOf(currentItem);
			// An item absent from this playlist (indexOf gives -1) leaves the selection unchanged.
			if (index != -1) {
				playlist.setCurrentIndex(index);
			}
		}
	}

	public PlayerState getPlayerState() {
		return state;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	/**
	 * True while a live stream plays.
	 */
	public boolean isStreaming() {
		return isPlaying() && currentItem.getUrlType().isStream();
	}

	/**
	 * True from the moment the track is ready until it is stopped; duration and position are
	 * known only then.
	 */
	public boolean isPrepared() {
		return prepared;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/**
	 * In milliseconds; -1 while no track is prepared.
	 */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/**
	 * In milliseconds; -1 while no track is prepared.
	 */
	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		// Seeks are dropped while preparing or stopped; only a real seek broadcasts
		// POSITION_CHANGED with its target in milliseconds.
		if (prepared) {
			player.seekTo(position);
			Intent intent = newBroadcast("com.mivoro.soundeffect.broadcast.POSITION_CHANGED");
			intent.putExtra("com.mivoro.soundeffect.extra.SEEK_POSITION", position);
			sendBroadcast(intent);
		}
	}

	public RepeatMode getRepeatMode() {
		return RepeatMode.valueOf(getModePreferences().getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	public void setRepeatMode(RepeatMode mode) {
		getModePreferences().edit().putString("REPEAT_MODE", mode.name()).commit();
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
	}

	/**
	 * The screens set shuffle on the playlists and in the preferences; there is no setter here.
	 */
	public PlaylistMode getPlaylistMode() {
		return PlaylistMode.valueOf(getModePreferences().getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
	}

	private SharedPreferences getModePreferences() {
		return getSharedPreferences("com.mivoro.soundeffect.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The playlist moves along its play order with the stored modes; a change to shuffle draws a
	 * new order.
	 */
	private void applyModes() {
		PlaylistMode mode = getPlaylistMode();
		// Shuffle is redrawn only when the mode changes, so reapplying the same mode before each
		// step keeps the current order.
		if (playlist.getPlaylistMode() != mode) {
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		playlist.setRepeatMode(getRepeatMode());
	}

	/**
	 * The paused track resumes when it is asked for again, or when no valid track is asked for.
	 * Any other valid index starts that track from the beginning.
	 */
	private void play(int index) {
		// For example, paused on track 2: play(2) resumes where it left off, play(4) starts track
		// 4 fresh, and an invalid index resumes track 2. While playing or stopped, an invalid
		// index does nothing.
		if (playlist != null && playlist.isValidIndex(index)
				&& !(state == PlayerState.Paused && AudioItem.isSame(playlist.getItem(index), currentItem))) {
			startTrack(index);
		} else if (state == PlayerState.Paused) {
			player.start();
			setState(PlayerState.Playing);
		}
	}

	private void pause() {
		// A pause during Preparing has no effect, so onPrepared still starts playback.
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlayerState.Stopped);
		stopSelf();
	}

	/**
	 * Moves along the playlist's play order with the stored modes and starts the track reached.
	 * Past an end only ALL_TRACKS wraps; otherwise nothing is started and false is returned.
	 */
	private boolean advance(boolean forward) {
		// The modes are reloaded first because a screen may have changed the preferences since the
		// last step.
		applyModes();
		int index = playlist.getCurrentIndex();
		if (forward) {
			playlist.next(AdvanceReason.MANUAL);
		} else {
			playlist.previous();
		}
		// Comparing with the saved index detects a move. With repeat OFF and the index unchanged
		// after next, nothing starts. With ALL_TRACKS the track at the current index starts even
		// when the index did not change, so a one-track playlist replays.
		if (playlist.getCurrentIndex() != index || getRepeatMode() == RepeatMode.ALL_TRACKS) {
			startTrack(playlist.getCurrentIndex());
			return true;
		}
		return false;
	}

	private void startTrack(int index) {
		// The previous player is released first, so only one MediaPlayer exists at a time.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		String title = currentItem.getTitle();
		// A null or empty title falls back to the url.
		nowPlayingText = title != null && title.length() > 0 ? title : currentItem.getUrl();
		// Screens learn of the new track and of Preparing before the player exists; position and
		// duration stay -1 until onPrepared.
		setState(PlayerState.Preparing);
		Intent textIntent = newBroadcast("com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED");
		textIntent.putExtra("com.mivoro.soundeffect.extra.NOW_PLAYING_TEXT", nowPlayingText);
		sendBroadcast(textIntent);
		sendBroadcast(newBroadcast("com.mivoro.soundeffect.broadcast.TRACK_CHANGED"));

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				// A non-empty folder is prefixed, as the screens do for track info.
				String path = currentItem.getUrl();
				String folder = playlist.getFolder();
				if (folder != null && folder.length() > 0) {
					// For example, folder sounds and url bell.mp3 open sounds/bell.mp3, while a
					// null or empty folder opens bell.mp3 from the asset root.
					path = folder + "/" + path;
				}
				AssetFileDescriptor afd = getAssets().openFd(path);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				player.setDataSource(currentItem.getUrl());
			}
			// Preparation finishes after this call returns; onPrepared or onError follows.
			player.prepareAsync();
		} catch (Exception e) {
			// Any setup failure, such as a missing asset or a bad url, ends in the same stop and
			// error broadcast as a playback error.
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		mp.start();
		setState(PlayerState.Playing);
	}

	/**
	 * ONE_TRACK plays the same track again; otherwise the next track in play order follows, and
	 * the player stops past the end unless all tracks repeat.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// ONE_TRACK restarts the finished player without preparing it again, so prepared stays
		// true.
		if (getRepeatMode() == RepeatMode.ONE_TRACK) {
			mp.start();
		} else if (!advance(true)) {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/**
	 * Stopped goes out before the message, because the screens blank the title on Stopped.
	 */
	private void fail() {
		stop();
		Intent intent = newBroadcast("com.mivoro.soundeffect.broadcast.ERROR");
		intent.putExtra("com.mivoro.soundeffect.extra.ERROR_MESSAGE",
				getString(R.string.unable_to_play_track, nowPlayingText));
		sendBroadcast(intent);
	}

	private void releasePlayer() {
		// prepared is cleared before release, so getDuration and getCurrentPosition never touch a
		// released player.
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			playlist.setPlayerState(newState);
		}
		Intent intent = newBroadcast("com.mivoro.soundeffect.broadcast.STATE_CHANGED");
		intent.putExtra("com.mivoro.soundeffect.extra.STATE", newState.name());
		intent.putExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
		sendBroadcast(intent);
	}

	private Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
