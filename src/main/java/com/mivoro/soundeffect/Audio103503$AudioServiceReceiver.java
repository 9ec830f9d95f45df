/*
 * Mirrors the audio service's broadcasts onto the Audio103503 screen: play state, seek position,
 * now-playing text and error messages. Audio103503 registers it in onStart and unregisters it in
 * onStop. It reads and writes the activity's package-visible fields, such as seekBar,
 * progressIndicator and statusText, directly. Every broadcast is ignored unless
 * activity.isPlayingPlaylist() is true, so changes from a service playing another playlist never
 * reach this screen.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio103503$AudioServiceReceiver extends BroadcastReceiver {
	final Audio103503 activity;

	public Audio103503$AudioServiceReceiver(Audio103503 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (activity.isPlayingPlaylist()) {
			if ("com.mivoro.soundeffect.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.mivoro.soundeffect.extra.STATE");
				intent.getIntExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);

				// A missing STATE extra makes valueOf throw NullPointerException, and a name that
				// is not a PlayerState constant throws IllegalArgumentException.
				switch (PlayerState.valueOf(stateText)) {
				// Playing and Preparing stop the blink and reveal the elapsed time, while Paused
				// starts it, so blinking marks a paused track.
				case Playing:
					activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);
					if (activity.progressIndicator != null && activity.timeCurrentView != null) {
						activity.progressIndicator.stopBlinking();
						activity.timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				// A track is starting: the title comes from the service, and the seek bar and
				// elapsed time reset to zero.
				case Preparing:
					if (activity.audioService != null)
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					activity.updatePlayPauseButtons(true);
					if (activity.progressIndicator != null && activity.timeCurrentView != null) {
						activity.progressIndicator.stopBlinking();
						activity.timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (activity.seekBar != null)
						activity.seekBar.setProgress(0);
					activity.setCurrentTimeText("0:00");
					break;
				// Unlike the other cases, Stopped looks the seek bar up itself when the field is
				// null, before resetting it.
				case Stopped:
					if (activity.seekBar == null)
						activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
					if (activity.seekBar != null)
						activity.seekBar.setProgress(0);
					activity.setCurrentTimeText("0:00");
					activity.updatePlayPauseButtons(false);
					if (activity.progressIndicator != null && activity.timeCurrentView != null) {
						activity.progressIndicator.stopBlinking();
						activity.timeCurrentView.setVisibility(View.VISIBLE);
					}
					// Blanks the title unless it already shows the no_track text, so that message
					// stays visible.
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
				case Paused:
					activity.updatePlayPauseButtons(false);
					if (activity.progressIndicator != null)
						activity.progressIndicator.startBlinking();
					break;
				default:
					break;
				}

				// Every STATE_CHANGED broadcast redraws the list rows, including states the switch
				// skips.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivoro.soundeffect.broadcast.POSITION_CHANGED".equals(action)) {
				// Ignored until seekBar is set; the extra gives the new position, shown on the bar
				// and as formatted text.
				if (activity.seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivoro.soundeffect.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String playingText = intent.getStringExtra("com.mivoro.soundeffect.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows no_track. If the service is Stopped and the title is
				// not already no_track, an empty title is shown instead.
				if (playingText == null || playingText.length() == 0)
					playingText = activity.getString(R.string.no_track);
				else if (activity.audioService != null && activity.audioService.getPlayerState() == PlayerState.Stopped
						&& activity.statusText != null
						&& !activity.statusText.equals(activity.getString(R.string.no_track)))
					playingText = "";
				activity.setTrackTitle(playingText);
			} else if ("com.mivoro.soundeffect.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivoro.soundeffect.broadcast.ERROR".equals(action)) {
				// Only a non-null ERROR_MESSAGE replaces the title.
				String errorMessage = intent.getStringExtra("com.mivoro.soundeffect.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					activity.setTrackTitle(errorMessage);
			}
		}
	}
}
