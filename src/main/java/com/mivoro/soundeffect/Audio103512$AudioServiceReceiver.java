/*
 * Turns broadcasts from the player service into updates of the owning activity's controls: play
 * and pause buttons, seek bar, elapsed time, time blink and track title. Each branch runs only
 * while isPlayingPlaylist reports that the service holds the activity's playlist, so broadcasts
 * about another playlist change nothing here. STATE_CHANGED is matched on its state extra and then
 * redraws the list rows. POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR each update a single
 * control.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio103512$AudioServiceReceiver extends BroadcastReceiver {
	
	/**
	 * Set once in the constructor; every reaction below works through the activity's
	 * package-private fields and methods.
	 */
	final Audio103512 activity;
	
	public Audio103512$AudioServiceReceiver(Audio103512 activity) {
		
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// The action alone selects the branch; the extras read afterwards depend on which action
		// arrived.
		String action = intent.getAction();
		
		if (activity.isPlayingPlaylist()) {
			if ("com.mivoro.soundeffect.broadcast.STATE_CHANGED".equals(action)) {
				
				String state = intent.getStringExtra("com.mivoro.soundeffect.extra.STATE");
				intent.getIntExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
				
				// PlayerState.valueOf throws on a missing or unknown state name, so a
				// STATE_CHANGED broadcast must always carry a valid state extra.
				switch (PlayerState.valueOf(state)) {
				
					// A track about to start takes its title from the service, and the bar and
					// time restart at zero before any position broadcast arrives.
					case Preparing: {
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						
						activity.updatePlayPauseButtons(true);
						activity.stopTimeBlink();
						
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setTimeCurrent("0:00");
						break;
					}
					
					case Stopped: {
						
						activity.resetSeekBar();
						activity.updatePlayPauseButtons(false);
						activity.stopTimeBlink();
						
						// The title is blanked only when it shows something other than the
						// no-track text, so that text stays visible after a stop.
						if (activity.statusText != null
								&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;
					}
					
					case Playing: {
						
						activity.updateSeekBar();
						activity.updatePlayPauseButtons(true);
						activity.stopTimeBlink();
						break;
					}
					
					case Paused: {
						
						activity.updatePlayPauseButtons(false);
						activity.startTimeBlink();
						break;
					}
					
					default:
						break;
				}
				
				// Rows are redrawn after every state change, whichever state it was.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				
				if ("com.mivoro.soundeffect.broadcast.POSITION_CHANGED".equals(action)) {
					if (activity.seekBar != null) {
						// A missing position extra gives 0, which resets both the bar and the time
						// text; the same value feeds the bar and TimeFormatter.
						int position = intent.getIntExtra("com.mivoro.soundeffect.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(position);
						String positionString = TimeFormatter.format(position);
						activity.setTimeCurrent(positionString);
					}
				} else {
					
					if ("com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
						String nowPlayingText = intent.getStringExtra("com.mivoro.soundeffect.extra.NOW_PLAYING_TEXT");
						if (nowPlayingText != null && nowPlayingText.length() != 0) {
							// A stopped player clears the title unless it already shows "no track".
							if (activity.audioService != null
									&& activity.audioService.getPlayerState() == PlayerState.Stopped
									&& activity.statusText != null
									&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						} else {
							// A null or empty now-playing text shows the no-track string instead.
							nowPlayingText = activity.getString(R.string.no_track);
						}
						activity.setTrackTitle(nowPlayingText);
					} else {
						
						// TRACK_CHANGED is received but changes nothing; for ERROR a null message
						// leaves the title as it was.
						if (!"com.mivoro.soundeffect.broadcast.TRACK_CHANGED".equals(action)
								&& "com.mivoro.soundeffect.broadcast.ERROR".equals(action)) {
							
							String errorMessage = intent.getStringExtra("com.mivoro.soundeffect.extra.ERROR_MESSAGE");
							
							if (errorMessage != null) {
								activity.setTrackTitle(errorMessage);
							}
						}
					}
				}
			}
		}
	}
	
}
