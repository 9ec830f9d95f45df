/*
 * Turns AudioService broadcasts into updates of Audio103510's title label, seek bar, time label,
 * play and pause buttons and blinking time indicator. From the intent it reads only extras, and
 * everything else goes through the activity's package-private fields and methods, so renaming
 * those means changing this class too. STATE_CHANGED drives buttons, blinking and the list rows.
 * POSITION_CHANGED moves the seek bar, and NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
 * TRACK_CHANGED is accepted and has no effect.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Applies AudioService broadcasts to the activity's controls. It is registered in onStart and
 * unregistered in onStop.
 */
public class Audio103510$AudioServiceReceiver extends BroadcastReceiver {

	/**
	 * The activity this receiver was built for; it is set once in the constructor.
	 */
	final Audio103510 activity;

	public Audio103510$AudioServiceReceiver(Audio103510 activity) {
		this.activity = activity;
	}

	@Override
    public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();

		// Every action is ignored unless the service is using this activity's playlist, so
		// playback of another list never touches these controls.
		if (activity.isPlayingPlaylist()) {
	        // Actions and extra keys are plain strings and must match the service's strings
	        // exactly.
	        if ("com.mivoro.soundeffect.broadcast.STATE_CHANGED".equals(action)) {

				// The state arrives as an enum constant name, so the sender and PlayerState must
				// agree on the spelling.
				String playerStateName = intent.getStringExtra(
						"com.mivoro.soundeffect.extra.STATE");
				
				intent.getIntExtra(
						"com.mivoro.soundeffect.extra.PLAYER_TYPE",
						0);
				
				// valueOf throws when the STATE extra is null or is not a PlayerState name.
				PlayerState playerState = PlayerState.valueOf(playerStateName);
	        	
				switch (playerState) {
					
					case Preparing:
					{ 
						// Preparing shows the service's now-playing text, shows pause, stops any
						// blink and rewinds the bar and label, since the new track has no position
						// yet.
						if (activity.audioService != null)
						{
							String nowPlaying_string = activity.audioService.getNowPlayingText();
							activity.setTrackTitle(nowPlaying_string);
						}

						// Passing true shows pause here, because the outer isPlayingPlaylist check
						// has already passed.
						activity.updatePlayPauseButtons(true);
	        			
						activity.stopTimeBlinking();

	            		if (activity.seekBar != null)
						{
							activity.seekBar.setProgress(0);
						}

					    String currentPositionText = "0:00";
						activity.setCurrentTime(currentPositionText);
	            		
						break;
					}
					
					case Stopped:
					{						
						// resetSeekBar looks the bar up itself when needed, so Stopped rewinds it
						// even before the first updateSeekBar.
						activity.resetSeekBar();
	        			
	        			activity.updatePlayPauseButtons(false);
	        			
						activity.stopTimeBlinking();

	            		// Stopped blanks the title, except that the no_track placeholder is left
	            		// in place.
	            		if (activity.statusText != null && 
	            			activity.statusText.equals(activity.getString(R.string.no_track)) == false)
	            		{	            			
	            			String currentText = "";
							activity.setTrackTitle(currentText);
	            		}

						break;
					}
					
					case Playing:
					{						
						// updateSeekBar sets the bar's max from the duration, refreshes both time
						// labels and posts the progress updater while the service is playing.
						activity.updateSeekBar();

						activity.updatePlayPauseButtons(true);

						activity.stopTimeBlinking();
	            		
						break;
					}
					
					case Paused:
					{						
	        			// Pause leaves the seek bar and time where they are, and only the label
	        			// starts blinking.
	        			activity.updatePlayPauseButtons(false);
	        			
						activity.startTimeBlinking();
	            		
						break;
					}

					default:
					{
						break;
					}
				}
				
				// The rows are redrawn after every state change so they reflect the new player
				// state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
	        			        	
	        } else if ("com.mivoro.soundeffect.broadcast.POSITION_CHANGED".equals(action)) {
	        	
	        	// Without a seek bar the whole position update is dropped, including the label.
	        	if (activity.seekBar != null) {
	        		
        			// A missing extra gives 0. The value goes straight to setProgress, so it uses
        			// the same units as the duration that updateSeekBar set as max.
        			int currentPosition = 
        					intent.getIntExtra("com.mivoro.soundeffect.extra.SEEK_POSITION", 0);

        			activity.seekBar.setProgress(currentPosition);

        			String currentPositionText = TimeFormatter.format(currentPosition);
	        		
	                activity.setCurrentTime(currentPositionText);
				}
	        	
	        } else if ("com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	
        		String nowPlaying_string = intent.getStringExtra(
        				"com.mivoro.soundeffect.extra.NOW_PLAYING_TEXT");
        		
        		// Empty text becomes no_track. While the service is stopped, real text is blanked
        		// unless the label already shows no_track.
        		if (nowPlaying_string == null || nowPlaying_string.length() == 0)
        		{
        			nowPlaying_string = activity.getString(R.string.no_track);        	        		
        		}
        		else if (activity.audioService != null &&
        				 activity.audioService.getPlayerState() == PlayerState.Stopped) 
        		{
            		if (activity.statusText != null && activity.statusText.equals(activity.getString(R.string.no_track)) == false)
            		{
						nowPlaying_string = "";
            		}
        		}

				activity.setTrackTitle(nowPlaying_string);
        	}
	        else if ("com.mivoro.soundeffect.broadcast.TRACK_CHANGED".equals(action)) {
		    	
	        }
	        else if ("com.mivoro.soundeffect.broadcast.ERROR".equals(action)) {
	        
        		// A null message keeps the current title; any other message replaces it until new
        		// text arrives.
        		String message = intent.getStringExtra(
        				"com.mivoro.soundeffect.extra.ERROR_MESSAGE");

        		if (message != null)
        		{
					activity.setTrackTitle(message);
        		}
	        }
		}
    }
}
