/*
 * Turns playback-service broadcasts into updates of Audio103509's seek bar, time labels, title
 * line, play and pause buttons, and list rows. Every broadcast is ignored unless the activity's
 * playlist contains the service playlist's items, so playback of another list leaves this screen
 * untouched. The receiver changes the activity's package-visible fields directly. Registered with
 * registerReceiver, its onReceive runs on the main thread.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class AudioServiceReceiver extends BroadcastReceiver
{
	final Audio103509 activity;
	
	public AudioServiceReceiver(Audio103509 activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String actionName = intent.getAction();
		
		if (activity.isPlayingPlaylist())
		{
			BaseAdapter adapter = null;
			
			// Each state change ends by redrawing the list rows, whichever state arrived.
			if ("com.mivoro.soundeffect.broadcast.STATE_CHANGED".equals(actionName))
			{
				String state = intent.getStringExtra("com.mivoro.soundeffect.extra.STATE");
				intent.getIntExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
				
				switch (PlayerState.valueOf(state))
				{
					case Playing:
						activity.updateSeekBar();
						
						activity.updatePlayPauseButtons(true);
						
						if ((activity.progressIndicator != null) && (activity.currentTimeView != null))
						{
							activity.progressIndicator.stopBlinking();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						} // if
						break;
								
					// Resets progress and time to zero. The title is cleared unless it already
					// shows the no_track text.
					case Stopped:
						if (activity.seekBar == null)
						{
							activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
						} // if
				
						if (activity.seekBar != null)
						{
							activity.seekBar.setProgress(0);
						} // if
			
						activity.setCurrentTime("0:00");
								
						activity.updatePlayPauseButtons(false);
								
						if ((activity.progressIndicator != null) && (activity.currentTimeView != null))
						{
							activity.progressIndicator.stopBlinking();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						} // if
							
						if ((activity.statusText != null) &&
							!activity.statusText.equals(activity.getString(R.string.no_track)))
						{
							activity.setTrackTitle("");
						} // if
						break;
								
					// Paused starts the blinking time display; the other handled states stop it
					// and make the time visible.
					case Paused:
						activity.updatePlayPauseButtons(false);
								
						if (activity.progressIndicator != null)
						{
							activity.progressIndicator.startBlinking();
						} // if
						break;
						 
					// Shows the new track's title and the pause button straight away and resets
					// progress before the track is ready.
					case Preparing:
						if (activity.audioService != null)
						{
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						} // if

						activity.updatePlayPauseButtons(true);
						
						if ((activity.progressIndicator != null) && (activity.currentTimeView != null))
						{
							activity.progressIndicator.stopBlinking();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						} // if
							
						if (activity.seekBar != null)
						{
							activity.seekBar.setProgress(0);
						} // if
			
						activity.setCurrentTime("0:00");
						break;

					default:
						break;
				} // switch
			
				adapter = (BaseAdapter)activity.getListAdapter();
			
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				} // if
			} // if
			else if ("com.mivoro.soundeffect.broadcast.POSITION_CHANGED".equals(actionName))
			{
				// Update the seek bar
				if (activity.seekBar != null)
				{
					// The position uses the same units as the seek bar maximum, which
					// updateSeekBar sets from getDuration.
					int position = intent.getIntExtra("com.mivoro.soundeffect.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					
					activity.setCurrentTime(TimeFormatter.format(position));
				} // if
			} // else if
			else if ("com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName))
			{
				String nowPlayingText = intent.getStringExtra("com.mivoro.soundeffect.extra.NOW_PLAYING_TEXT");

				// Missing or empty text shows the no_track string.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
				{
					nowPlayingText = activity.getString(R.string.no_track);
				} // if
				else
				{
					// While stopped, keep a title that was already cleared cleared
					if ((activity.audioService != null) && 
						(activity.audioService.getPlayerState() == PlayerState.Stopped))
					{
						if ((activity.statusText != null) &&
							!activity.statusText.equals(activity.getString(R.string.no_track)))
						{
							nowPlayingText = "";
						} // if
					} // if
				} // else
						
				activity.setTrackTitle(nowPlayingText);
			} // else if
			else if ("com.mivoro.soundeffect.broadcast.ERROR".equals(actionName))
			{
				String msg = intent.getStringExtra("com.mivoro.soundeffect.extra.ERROR_MESSAGE");
				
				// An error message replaces the title line; a missing message leaves the title as
				// it was.
				if (msg != null)
				{
					activity.setTrackTitle(msg);
				} // if
			} // else if
		} // if
	}

}
