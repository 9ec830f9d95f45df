/*
 * Listens for the audio service's playback broadcasts and copies them onto the owning activity's
 * controls, reaching straight into activity fields such as audioService, seekBar and statusText.
 * Every action is dropped unless activity.isPlayingPlaylist() is true, so broadcasts about another
 * list never touch this screen. A state change drives the play/pause buttons, time blinking, seek
 * bar and title, then redraws the list rows. Position changes move the seek bar and elapsed-time
 * label, text changes set the title, and errors replace the title with the message. The activity
 * registers this receiver in onStart and unregisters it in onStop.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/** 
 * BroadcastReceiver class for AudioService intents. AudioService sends 
 * broadcasts on playback state change, position change, now playing text
 * change and errors. */  
public class Audio103522$AudioServiceReceiver extends BroadcastReceiver  
{  
    /**
     * Activity whose views and service reference each broadcast updates; set once in the
     * constructor and kept for the receiver's life.
     */
    final Audio103522 activity;
            
    /**
     * Constructor. 
     */
    public Audio103522$AudioServiceReceiver(Audio103522 activity)
    {
        this.activity = activity;
    }
    
    @Override  
    public void onReceive(Context context, Intent intent)  
    {  
        // The action string picks the branch below; an action no branch matches, such as the
        // track-changed one, falls through with no effect.
        String action = intent.getAction();
        
        // Only honor actions when the list is playing
        if (activity.isPlayingPlaylist())
        {
            // Playback state changed, e.g. paused, playing, stopped
            if ("com.mivoro.soundeffect.broadcast.STATE_CHANGED".equals(action))
            {
                String playerStateString = intent.getStringExtra(
                        "com.mivoro.soundeffect.extra.STATE");
                intent.getIntExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
                
                // Enum valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for an unknown name, so the sender must always put a
                // valid PlayerState name in the extra.
                switch(PlayerState.valueOf(playerStateString))
                {
                // Preparing means a new track is loading: show the service's now-playing title,
                // show the pause button, stop any blink, and zero both the seek bar and the
                // elapsed-time label so the old track's position isn't left on screen.
                case Preparing:
                    if (activity.audioService != null)
                    {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }

                    activity.updatePlayPauseButtons(true);
                    activity.stopTimeBlink();
                    
                    if (activity.seekBar != null)
                    {
                        activity.seekBar.setProgress(0);
                    }

                    activity.setTimeCurrent("0:00");
                    
                    break;

                // Stopped puts the position display back to zero and shows the play button instead
                // of pause.
                case Stopped:
                    activity.resetSeekBar();
                    activity.updatePlayPauseButtons(false);
                    activity.stopTimeBlink();
                    
                    // Clear the title unless it says no track is selected
                    if ((activity.statusText != null) &&
                        (!(activity.statusText).equals(
                                activity.getString(R.string.no_track))))
                    {
                        activity.setTrackTitle("");
                    }
                    break;
                    
                case Playing:
                    // Initialize seek bar
                    activity.updateSeekBar();

                    activity.updatePlayPauseButtons(true);
                    activity.stopTimeBlink();
                    break;
                    
                // Paused shows the play button and blinks the elapsed time, so the user can see
                // playback is held rather than finished.
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    activity.startTimeBlink();
                    break;
                    
                default:
                    break;
                }

                // Rows are redrawn after every state change, whatever the new state is; a null
                // adapter, meaning the list hasn't been built yet, is skipped.
                BaseAdapter adapter = ((BaseAdapter)activity.getListAdapter());
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            
            // Playback position changed
            else if ("com.mivoro.soundeffect.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar is null after onStop clears it; then the whole update is dropped,
                // the time label included.
                if (activity.seekBar != null)
                {
                    // The position is in the same units the seek bar's max is set from (the
                    // service duration in updateSeekBar) and defaults to 0 when the extra is
                    // missing; TimeFormatter turns it into the label text.
                    int position = intent.getIntExtra(
                            "com.mivoro.soundeffect.extra.SEEK_POSITION", 0);
                    
                    activity.seekBar.setProgress(position);
                    activity.setTimeCurrent(TimeFormatter.format(position));
                }
            }
            
            // Playback text changed
            else if ("com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivoro.soundeffect.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track string. Otherwise, if the service is
                // stopped and the title shows something other than no-track, the title is cleared
                // instead, matching what the Stopped case does.
                if ((text == null) || (text.length() == 0))
                {
                    // Don't let the text be blank
                    text = activity.getString(R.string.no_track);
                }
                else if ((activity.audioService != null) && 
                    (activity.audioService.getPlayerState() == PlayerState.Stopped) &&
                    (activity.statusText != null) &&
                    (!(activity.statusText).equals(
                            activity.getString(R.string.no_track))))
                {
                    text = "";
                }
                
                activity.setTrackTitle(text);
            }
            
            else if (!"com.mivoro.soundeffect.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivoro.soundeffect.broadcast.ERROR".equals(action))
            {
                // A missing error message leaves the current title in place.
                String errorMessage = intent.getStringExtra(
                        "com.mivoro.soundeffect.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
