/*
 * Turns playback broadcasts from the audio service into updates of the list screen: status text,
 * play and pause buttons, seek bar, time label and list rows. A broadcast is ignored unless the
 * activity's playlist holds the items of the service's playlist, so a service playing another
 * screen's playlist leaves this screen alone. State changes end by redrawing the list so row
 * markers follow the player. Position changes only move the seek bar and the time label.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio103506$AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * Set once by the constructor. The activity creates and registers this receiver in onStart and
     * unregisters it in onStop, and every callback reads and writes the activity's fields
     * directly.
     */
    final Audio103506 activity;

    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if(activity.isPlayingPlaylist())
        {
            if("com.mivoro.soundeffect.broadcast.STATE_CHANGED".equals(action))
            {
                // Enum.valueOf throws for a name that is not a PlayerState constant, and also when
                // the extra is missing, so a STATE_CHANGED sender has to include a valid state
                // name.
                String theStateName = intent.getStringExtra("com.mivoro.soundeffect.extra.STATE");
                int theType = intent.getIntExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
                switch(PlayerState.valueOf(theStateName))
                {
                // A new track is being prepared: the buttons show pause, the clock stops blinking,
                // and both seek bar and clock go back to zero until positions arrive.
                case Preparing:
                    if(activity.audioService != null)
                        activity.setStatusText(activity.audioService.getNowPlayingText());
                    activity.updatePlayButtons(true);
                    activity.stopTimeBlinking();
                    if(activity.seekBar != null)
                        activity.seekBar.setProgress(0);
                    activity.setCurrentTime("0:00");
                    break;
                // Blanks the status text unless it currently shows the no-track message, so that
                // message stays visible after a stop.
                case Stopped:
                    activity.resetSeekBar();
                    activity.updatePlayButtons(false);
                    activity.stopTimeBlinking();
                    if(activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                        activity.setStatusText("");
                    break;
                case Playing:
                    activity.updateSeekBar();
                    activity.updatePlayButtons(true);
                    activity.stopTimeBlinking();
                    break;
                // Paused keeps the progress where it is and makes the current time blink.
                case Paused:
                    activity.updatePlayButtons(false);
                    activity.startTimeBlinking();
                    break;
                default:
                    break;
                }
                // Runs for every state, including ones that fall to default.
                BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
                if(listAdapter != null)
                    listAdapter.notifyDataSetChanged();
            } else
            if("com.mivoro.soundeffect.broadcast.POSITION_CHANGED".equals(action))
            {
                if(activity.seekBar != null)
                {
                    // The seek position doubles as the bar progress and as the value formatted for
                    // the clock, so both use the same unit as the bar's maximum.
                    int seekPosition = intent.getIntExtra("com.mivoro.soundeffect.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else
            {
                if("com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlaying = intent.getStringExtra("com.mivoro.soundeffect.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text shows the no-track message. A real text is blanked
                    // while the service is stopped, unless the status is null or already shows
                    // no-track.
                    if(nowPlaying == null || nowPlaying.length() == 0)
                        nowPlaying = activity.getString(R.string.no_track);
                    else
                    if(activity.audioService != null)
                    {
                        PlayerState theState = activity.audioService.getPlayerState();
                        if(theState == PlayerState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                            nowPlaying = "";
                    }
                    activity.setStatusText(nowPlaying);
                } else
                if("com.mivoro.soundeffect.broadcast.TRACK_CHANGED".equals(action));
                else
                if("com.mivoro.soundeffect.broadcast.ERROR".equals(action))
                {
                    String error = intent.getStringExtra("com.mivoro.soundeffect.extra.ERROR_MESSAGE");
                    // A broadcast without a message leaves the status text unchanged.
                    if(error != null)
                        activity.setStatusText(error);
                }
            }
        }
    }

    public Audio103506$AudioServiceReceiver(Audio103506 activity)
    {
        super();
        this.activity = activity;
    }
}
