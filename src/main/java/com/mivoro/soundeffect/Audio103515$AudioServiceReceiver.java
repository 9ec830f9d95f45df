/*
 * Turns the playback service's broadcasts into updates of the list activity's controls. State
 * changes switch the play and pause buttons, the seek bar and the time blinking; position
 * broadcasts move the seek bar; text and error broadcasts set the track title. The activity
 * registers it in onStart for five actions and unregisters it in onStop. A broadcast is ignored
 * unless the service is playing the activity's own playlist, so another playlist's playback never
 * touches this screen.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio103515$AudioServiceReceiver extends BroadcastReceiver
{
	final Audio103515 activity;

	public Audio103515$AudioServiceReceiver(Audio103515 activity)
	{
		super();
		
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		// isPlayingPlaylist is false while no service is attached, so nothing below runs before a
		// service exists.
		if (activity.isPlayingPlaylist())
		{
			if ("com.mivoro.soundeffect.broadcast.STATE_CHANGED".equals(action))
			{
				String playerState = intent.getStringExtra("com.mivoro.soundeffect.extra.STATE");
				
				int playerType = intent.getIntExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
				
				// The state extra must hold a PlayerState constant name; a missing or unknown name
				// makes valueOf throw.
				switch (PlayerState.valueOf(playerState))
				{
					case Playing:
					{
						activity.updateSeekBar();
						
						activity.updatePlayPauseButtons(true);
						
						activity.stopTimeBlinking();
						
						break;
					}
					
					case Paused:
						activity.updatePlayPauseButtons(false);
						
						activity.startTimeBlinking();
						
						break;
						
					// A new track is being loaded: show its title and move the displayed position
					// back to the start.
					case Preparing:
						if (activity.audioService != null)
						{
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
					
						activity.updatePlayPauseButtons(true);
						
						activity.stopTimeBlinking();
		
						if (activity.seekBar != null)
						{
							activity.seekBar.setProgress(0);
						}
		
						activity.setCurrentTime("0:00");
						
						break;
						
					case Stopped:
						activity.resetSeekBar();
						
						activity.updatePlayPauseButtons(false);
						
						activity.stopTimeBlinking();
		
						// Blank the title after a stop, but leave it alone when it is unset or
						// already shows the no-track text.
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
						{
							activity.setTrackTitle("");
						}
		
						break;

					default:
						break;
				}
				
				// Redraw the list rows after every state change.
				BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
				
				if (listAdapter != null)
				{
					listAdapter.notifyDataSetChanged();
				}
			}
		
			else if ("com.mivoro.soundeffect.broadcast.POSITION_CHANGED".equals(action))
			{
				if (activity.seekBar != null)
				{
					// A missing position extra counts as 0; the same value sets the seek bar and,
					// once formatted, the time label.
					int position = intent.getIntExtra("com.mivoro.soundeffect.extra.SEEK_POSITION", 0);
		
					activity.seekBar.setProgress(position);
		
					activity.setCurrentTime(TimeFormatter.format(position));
				}
			}
		
			else if ("com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivoro.soundeffect.extra.NOW_PLAYING_TEXT");
		
				// An empty or missing text falls back to the no-track string. A non-empty text is
				// replaced by an empty one while the service is stopped, unless the title is unset
				// or already shows the no-track string.
				if (text == null || text.length() == 0)
				{
					text = activity.getString(R.string.no_track);
				}
		
				else if (activity.audioService != null && activity.audioService.getPlayerState() == PlayerState.Stopped)
				{
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
					{
						text = "";
					}
				}
		
				activity.setTrackTitle(text);
			}
		
			else if ("com.mivoro.soundeffect.broadcast.TRACK_CHANGED".equals(action))
			{
			}
		
			else if ("com.mivoro.soundeffect.broadcast.ERROR".equals(action))
			{
				// An error without a message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.mivoro.soundeffect.extra.ERROR_MESSAGE");
				
				if (errorMessage != null)
				{
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
