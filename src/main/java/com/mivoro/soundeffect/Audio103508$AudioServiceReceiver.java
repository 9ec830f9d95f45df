/*
 * Turns playback broadcasts from the audio service into updates of the activity's seek bar, time
 * labels, play and pause buttons, blinking progress indicator and track title. Each broadcast is
 * dropped unless the activity's playlist contains the items of the service's playlist, so events
 * for another playlist never touch this screen. A state change adjusts the controls for that state
 * and then redraws the list; position, now-playing text and error broadcasts each update a single
 * element. The receiver reads and writes the activity's package-visible fields directly, and many
 * of them can be null, so each use is guarded.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio103508$AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * The activity whose views and service reference this receiver updates; it is fixed at
     * construction, and onStart creates the receiver with the current activity.
     */
    final Audio103508 activity;

    public Audio103508$AudioServiceReceiver(Audio103508 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // isPlayingPlaylist is false while the service is unbound or no playlist has been built
        // yet, so broadcasts arriving before binding are ignored.
        boolean isCompatibleWithPlaylist = activity.isPlayingPlaylist();
        if (isCompatibleWithPlaylist)
        {
            if ("com.mivoro.soundeffect.broadcast.STATE_CHANGED".equals(action))
            {
                String value = intent.getStringExtra("com.mivoro.soundeffect.extra.STATE");
                intent.getIntExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlayerState constant: valueOf throws
                // NullPointerException when the extra is missing and IllegalArgumentException for
                // an unknown name.
                PlayerState state = PlayerState.valueOf(value);
                switch (state)
                {
                    // Preparing shows the service's now-playing text, resets the seek bar and time
                    // to zero and stops the paused blink.
                    case Preparing:
                        {
                            if (this.activity.audioService != null)
                            {
                                this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                            }
                            // true shows the pause button, but only when this activity's playlist
                            // is the one the service plays.
                            this.activity.updatePlayPauseButtons(true);
                            if ((this.activity.progressIndicator != null) && (this.activity.timeCurrentView != null))
                            {
                                this.activity.progressIndicator.stopBlinking();
                                this.activity.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (this.activity.seekBar != null)
                            {
                                this.activity.seekBar.setProgress(0);
                            }
                            this.activity.setCurrentTime("0:00");
                            break;
                        }
                    case Stopped:
                        {
                            // onStop clears the cached seek bar, so it is looked up again before
                            // being reset.
                            if (this.activity.seekBar == null)
                            {
                                this.activity.seekBar = (SeekBar)this.activity.findViewById(R.id.seekbar);
                            }
                            if (this.activity.seekBar != null)
                            {
                                this.activity.seekBar.setProgress(0);
                            }
                            this.activity.setCurrentTime("0:00");
                            this.activity.updatePlayPauseButtons(false);
                            if ((this.activity.progressIndicator != null) && (this.activity.timeCurrentView != null))
                            {
                                this.activity.progressIndicator.stopBlinking();
                                this.activity.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // A stale title is blanked, but the no-track placeholder is kept.
                            // Example: a statusText of the listening-to text becomes "", while the
                            // placeholder text stays on screen.
                            if ((this.activity.statusText != null) && !this.activity.statusText.equals(this.activity.getString(R.string.no_track)))
                            {
                                this.activity.setTrackTitle("");
                            }
                            break;
                        }
                    case Playing:
                        {
                            // updatePlaybackUi reloads duration and position from the service and
                            // restarts the periodic progress updater while playing.
                            this.activity.updatePlaybackUi();
                            this.activity.updatePlayPauseButtons(true);
                            if ((this.activity.progressIndicator != null) && (this.activity.timeCurrentView != null))
                            {
                                this.activity.progressIndicator.stopBlinking();
                                this.activity.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                    case Paused:
                        {
                            this.activity.updatePlayPauseButtons(false);
                            if (this.activity.progressIndicator != null)
                            {
                                // Blinking the time label marks playback as paused; its visibility
                                // is then left to the blink runnable until another state stops it.
                                this.activity.progressIndicator.startBlinking();
                            }
                            break;
                        }
                    default:
                        {
                            break;
                        }
                }
                // Every state change redraws the rows so the current track's row reflects the new
                // state.
                BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                if ("com.mivoro.soundeffect.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (this.activity.seekBar != null)
                    {
                        // The position uses the same unit as the seek bar maximum, which
                        // updatePlaybackUi sets from getDuration; with no seek bar the broadcast
                        // is dropped entirely.
                        int position = intent.getIntExtra("com.mivoro.soundeffect.extra.SEEK_POSITION", 0);
                        this.activity.seekBar.setProgress(position);
                        this.activity.setCurrentTime(TimeFormatter.format(position));
                    }
                    return;
                }
                if ("com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.mivoro.soundeffect.extra.NOW_PLAYING_TEXT");
                    // A null or empty text shows the no-track placeholder instead of a blank
                    // title.
                    if ((text == null) || (text.length() == 0))
                    {
                        text = this.activity.getString(R.string.no_track);
                    }
                    else
                    {
                        if (this.activity.audioService != null)
                        {
                            // While stopped, new text is blanked unless the title already shows
                            // the placeholder, matching the Stopped case above.
                            if (this.activity.audioService.getPlayerState() == PlayerState.Stopped)
                            {
                                if (this.activity.statusText != null)
                                {
                                    if (!this.activity.statusText.equals(this.activity.getString(R.string.no_track)))
                                    {
                                        text = "";
                                    }
                                }
                            }
                        }
                    }
                    this.activity.setTrackTitle(text);
                    return;
                }
                if ("com.mivoro.soundeffect.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Track changes need no handling here; the following state broadcasts update
                    // the screen.
                    return;
                }
                // Any action outside those registered in onStart ends here.
                if (!"com.mivoro.soundeffect.broadcast.ERROR".equals(action))
                {
                    return;
                }
                String message = intent.getStringExtra("com.mivoro.soundeffect.extra.ERROR_MESSAGE");
                // A null message leaves the current title in place.
                if (message != null)
                {
                    this.activity.setTrackTitle(message);
                }
                return;
            }
        }
    }
}
