/*
 * Turns player broadcasts into screen updates on the Audio103517 passed to the constructor.
 * onReceive acts only while that activity's playlist holds the items the service is playing;
 * otherwise every broadcast is dropped. Within that gate it dispatches on the action: play-state
 * changes, seek positions, now-playing text and error messages. Any other action, such as the
 * registered track-change one, has no effect.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio103517$AudioServiceReceiver extends BroadcastReceiver 
{

final Audio103517 activity;

public Audio103517$AudioServiceReceiver(Audio103517 activity)
{
	this.activity = activity;
}

@Override
public void onReceive(Context context, Intent intent) 
{
	// Handle the play-state change
	String action = intent.getAction();

	// Gate for all four actions, so broadcasts about another playlist do not touch this screen's
	// controls.
	if (activity.isPlayingPlaylist())
	{
		if ("com.mivoro.soundeffect.broadcast.STATE_CHANGED".equals(action)) 
		{
			String stateString = intent.getStringExtra("com.mivoro.soundeffect.extra.STATE");
	        intent.getIntExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
	        // valueOf throws if the extra is absent or names no PlayerState constant, so the
	        // sender must include a valid state name.
	        PlayerState state = PlayerState.valueOf(stateString);

	        switch (state)
	        {
	        default:
	            // Do nothing
	            break;
	        case Stopped:
	        	activity.resetSeekBar();
	        	activity.updatePlayPauseButtons(false);
	        	activity.stopTimeBlinking();
				// Keeps the no-track message on screen; any other title is cleared once playback
				// stops.
				if ((activity.statusText != null) && 
					(! activity.statusText.equals(activity.getString(R.string.no_track))))
				{
		        	activity.setTrackTitle("");
	            }
	            break;
	            
	        case Playing:
	            // Update metadata
	        	activity.updateSeekBar();
	        	activity.updatePlayPauseButtons(true);
	        	activity.stopTimeBlinking();
	            break;
	            
	        case Paused:
        		activity.updatePlayPauseButtons(false);
        		activity.startTimeBlinking();
	            break;
	            
	        case Preparing:
	        	// Set status message
		        if (activity.audioService != null)
		        {
		        	// Runs only with a bound service, and reads the title from the service rather
		        	// than from the broadcast.
		        	String trackTitle = activity.audioService.getNowPlayingText();
		        	activity.setTrackTitle(trackTitle);
		        }
        		// Shows the pause button from the moment a track starts loading.
        		activity.updatePlayPauseButtons(true);
        		activity.stopTimeBlinking();
	            if (activity.seekBar != null)
	            {
		            // Reset play time variables
		            activity.seekBar.setProgress(0);
	            }
	            activity.setCurrentTime("0:00");
	            break;
	        }

	        // Update status of play buttons
	        BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
	        // Redraws every row so per-row play indicators match the new state.
	        if (adapter != null)
	        {
	            adapter.notifyDataSetChanged();
	        }
	    }
	    else if ("com.mivoro.soundeffect.broadcast.POSITION_CHANGED".equals(action)) 
	    {
	        // Handle the track seek
	        if (activity.seekBar != null)
	        {
	            // An absent extra reads as 0, moving the bar and time back to the start.
	            int seekPos = intent.getIntExtra("com.mivoro.soundeffect.extra.SEEK_POSITION", 0);

	            // Update total play time
	            activity.seekBar.setProgress(seekPos);
	            activity.setCurrentTime(TimeFormatter.format(seekPos));
	        }
	    }
	    else if ("com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) 
	    {
            String msg = intent.getStringExtra("com.mivoro.soundeffect.extra.NOW_PLAYING_TEXT");
		    // Empty or null text shows the no-track message. Otherwise, if the service is stopped
		    // and the current title is not the no-track message, the title is blanked, as in the
		    // Stopped case: stopped with title "Song" and new text "Song" gives an empty title.
		    if ((msg != null) && (msg.length() != 0))
		    {
		    	if (activity.audioService != null)
		    	{
		    		if (activity.audioService.getPlayerState() == PlayerState.Stopped)
		    		{
		    			if ((activity.statusText != null) 
		    				&& (! activity.statusText.equals(activity.getString(R.string.no_track))))
		    			{
		    				msg = "";
		    			}
		    		}
		    	}
		    }
		    else
		    {
		    	msg = activity.getString(R.string.no_track);
		    }
			activity.setTrackTitle(msg);
	    }
	    else if ("com.mivoro.soundeffect.broadcast.ERROR".equals(action)) 
	    {
	        String msg = intent.getStringExtra("com.mivoro.soundeffect.extra.ERROR_MESSAGE");
	    	// An error broadcast without a message leaves the title unchanged.
	    	if (msg != null)
	    	{
				activity.setTrackTitle(msg);
	        }
	    }
	}
}
}
