/*
 * Keeps the activity's playback controls in step with broadcasts from the audio service. The
 * activity is asked once per broadcast whether its playlist is the one the service plays; if not,
 * every action is ignored. STATE_CHANGED sets play/pause visibility, the blinking of the current
 * time, the seek bar reset and the title, then redraws the list. POSITION_CHANGED moves the seek
 * bar and time text. NOW_PLAYING_TEXT_CHANGED and ERROR rewrite the title. The receiver writes
 * straight into the activity's package-visible fields and calls its helpers.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio103516$AudioServiceReceiver extends BroadcastReceiver
{
	/**
	 * Activity whose views and fields are updated; fixed at construction.
	 */
	final Audio103516 activity;
	
	public Audio103516$AudioServiceReceiver(Audio103516 activity)
	{
		super();
		
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		
		// Evaluated once per broadcast; when false, all branches below are skipped, so a service
		// playing some other playlist leaves this screen untouched.
		final boolean playingPlaylist = activity.isPlayingPlaylist();
				
		if (playingPlaylist &&
				"com.mivoro.soundeffect.broadcast.STATE_CHANGED".equals(action))
		{
			String stateCode =
				intent.getStringExtra("com.mivoro.soundeffect.extra.STATE");
			
			intent.getIntExtra(
					"com.mivoro.soundeffect.extra.PLAYER_TYPE",
					0);
			
			// Enum.valueOf throws IllegalArgumentException when the extra names no PlayerState
			// constant, and NullPointerException when the extra is absent.
			PlayerState state =
				PlayerState.valueOf(stateCode);
			
			switch (state)
			{
				// A new track is loading: its title, the pause button and a zeroed seek bar and
				// "0:00" time are shown before any position arrives.
				case Preparing:
				{
					if (activity.audioService != null)
					{
						activity.setTrackTitle(
								activity.audioService.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					// Blinking is stopped and the time view forced visible together, so the time
					// stays shown whatever phase the blink left it in.
					if (activity.progressIndicator != null)
					{
						if (activity.timeCurrent != null)
						{
							activity.progressIndicator.stopBlinking();
							activity.timeCurrent.setVisibility(View.VISIBLE);
						}
					}
					if (activity.seekBar != null)
					{
						activity.seekBar.setProgress(0);
					}
					activity.setTimeCurrent("0:00");
				}
					break;
					
				case Playing:
				{
					// updateSeekBar reloads duration and position from the service and schedules
					// the next position update while playing.
					activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);
					if (activity.progressIndicator != null)
					{
						if (activity.timeCurrent != null)
						{
							activity.progressIndicator.stopBlinking();
							activity.timeCurrent.setVisibility(View.VISIBLE);
						}
					}
				}
					break;
					
				case Paused:
				{
					// Paused shows the play button and makes the current time blink; the blink is
					// stopped again by Preparing, Playing or Stopped.
					activity.updatePlayPauseButtons(false);
					if (activity.progressIndicator != null)
					{
						activity.progressIndicator.startBlinking();
					}
				}
					break;
					
				case Stopped:
				{
					// onStop clears seekBar, so it is looked up again here before being reset to
					// zero.
					if (activity.seekBar == null)
					{
						activity.seekBar = (SeekBar) activity.
								findViewById(R.id.seekbar);
					}
					if (activity.seekBar != null)
					{
						activity.seekBar.setProgress(0);
					}
					activity.setTimeCurrent("0:00");
					activity.updatePlayPauseButtons(false);
					if (activity.progressIndicator != null)
					{
						if (activity.timeCurrent != null)
						{
							activity.progressIndicator.stopBlinking();
							activity.timeCurrent.setVisibility(View.VISIBLE);
						}
					}

					// After a stop the title is blanked unless it already reads no_track, so the
					// no_track text is never replaced by an empty one.
					if ((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track)))
					{
						activity.setTrackTitle("");
					}
				}
					break;
					
				default:
				{
					
				}
				break;
			}
			
			// Rows are redrawn so the list can reflect the new player state.
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
		else if (playingPlaylist && "com.mivoro.soundeffect.broadcast.POSITION_CHANGED".equals(action))
		{
			if (activity.seekBar != null)
			{
				// Position is in the same units as the seek bar's maximum, which updateSeekBar
				// takes from the service duration; a missing extra gives 0.
				int seek =
						intent.getIntExtra("com.mivoro.soundeffect.extra.SEEK_POSITION", 0);
					
				activity.seekBar.setProgress(seek);
				activity.setTimeCurrent(TimeFormatter.format(seek));
			}
		}
		else if (playingPlaylist && "com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		{
			String trackNowPlaying =
					intent.getStringExtra("com.mivoro.soundeffect.extra.NOW_PLAYING_TEXT");
			
			// Missing or empty text becomes no_track; if the service is stopped and the title is
			// something other than no_track, the text is blanked, as in the Stopped case.
			if ((trackNowPlaying == null) || (trackNowPlaying.length() == 0))
			{
				trackNowPlaying = activity.getString(R.string.no_track);
			}
			else if ((activity.audioService != null) && (activity.audioService.getPlayerState() == PlayerState.Stopped) && (activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track)))
			{
				trackNowPlaying = "";
			}
			
			activity.setTrackTitle(trackNowPlaying);
		}
		else if (playingPlaylist && "com.mivoro.soundeffect.broadcast.TRACK_CHANGED".equals(action))
		{
			// Nothing to do on track changes
		}
		else if (playingPlaylist && "com.mivoro.soundeffect.broadcast.ERROR".equals(action))
		{
			String errorMessage =
					intent.getStringExtra("com.mivoro.soundeffect.extra.ERROR_MESSAGE");

			// A broadcast without a message leaves the current title as it was.
			if (errorMessage != null)
			{
				activity.setTrackTitle(errorMessage);
			}
		}
	}
}
