/*
 * Turns the audio service's broadcasts into UI updates on the owning Audio103511 activity, and
 * does nothing at all unless the service is playing that activity's playlist (isPlayingPlaylist).
 * STATE_CHANGED switches on the PlayerState named in its extra to set the play/pause buttons, seek
 * bar, time text, blinking indicator and title, then refreshes the list adapter so the row icons
 * follow. POSITION_CHANGED moves the seek bar, and NOW_PLAYING_TEXT_CHANGED and ERROR set the
 * title. It reads and writes the activity's package-visible fields directly; the activity
 * registers it in onStart and unregisters it in onStop.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio103511$AudioServiceReceiver extends BroadcastReceiver {

	/**
	 * The activity must be non-null, because onReceive dereferences it for every broadcast.
	 */
	public Audio103511$AudioServiceReceiver(Audio103511 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (activity.isPlayingPlaylist()) {
			if ("com.mivoro.soundeffect.broadcast.STATE_CHANGED".equals(action)) {
				String newState = intent.getStringExtra("com.mivoro.soundeffect.extra.STATE");
				// valueOf throws if the STATE extra is missing or names no PlayerState constant,
				// so the sender must put an exact constant name.
				switch (PlayerState.valueOf(newState)) {
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					
					if (activity.progressIndicator != null && activity.currentTimeView != null) {
						activity.progressIndicator.stopBlinking();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");
					break;
					
				// seekBar is looked up again here because the activity nulls it in onStop.
				case Stopped:
					// Reset the progress indicator:
					if (activity.seekBar == null) {
						activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
					}
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");
					activity.updatePlayPauseButtons(false);
					if (activity.progressIndicator != null && activity.currentTimeView != null) {
						activity.progressIndicator.stopBlinking();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					// Clears the title only when it is not already the no-track text, so that
					// placeholder survives a stop.
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
					
				case Playing:
					activity.refreshPlaybackUi();
					activity.updatePlayPauseButtons(true);
					if (activity.progressIndicator != null && activity.currentTimeView != null) {
						activity.progressIndicator.stopBlinking();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
					
				case Paused:
					activity.updatePlayPauseButtons(false);
					
					if (activity.progressIndicator != null) {
						activity.progressIndicator.startBlinking();
					}
					break;
					
				default:
					break;
				}
				
				// Update the list with the little play/pause icon:
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else if ("com.mivoro.soundeffect.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// A missing extra gives 0, which moves the bar back to the start.
					int seekPosition = intent.getIntExtra("com.mivoro.soundeffect.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					activity.setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String statusText = intent.getStringExtra("com.mivoro.soundeffect.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to the no-track string.
				if (statusText == null || statusText.length() == 0) {
					statusText = activity.getString(R.string.no_track);
				} else if (activity.audioService != null
						&& activity.audioService.getPlayerState() == PlayerState.Stopped && activity.statusText != null
						&& activity.statusText.equals(activity.getString(R.string.no_track)) == false) {
					// Stopped: clear out the text so no old track flashes.
					statusText = "";
				}
				activity.setTrackTitle(statusText);
			} else if (!"com.mivoro.soundeffect.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivoro.soundeffect.broadcast.ERROR".equals(action)) {
				// Display the error message, if available: 
				String extra = intent.getStringExtra("com.mivoro.soundeffect.extra.ERROR_MESSAGE");
				if (extra != null) {
					activity.setTrackTitle(extra);
				}
			}
		}
	}
	
	final Audio103511 activity;
}
