/*
 * Turns the audio service's broadcasts into screen updates on the owning activity. State changes
 * switch the play and pause buttons, the seek bar, the time blinking and the title; position
 * changes move the seek bar and current time; now-playing text and error broadcasts replace the
 * title. Every broadcast is dropped unless the service is playing this activity's playlist, so
 * playback started from another screen does not touch these controls.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio103521$AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Set once by the constructor; the receiver reads and writes the activity's fields and views
     * directly, so it is only meant to run while the activity has it registered.
     */
    final Audio103521 activity;

    public Audio103521$AudioServiceReceiver(Audio103521 audio) {
        super();
        this.activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // isPlayingPlaylist is false when the service is not bound or holds a playlist sharing no
        // items with this one, which ends handling here for every action.
        boolean playingPlaylist = this.activity.isPlayingPlaylist();
        if (!playingPlaylist) {
            return;
        }
        if ("com.mivoro.soundeffect.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.mivoro.soundeffect.extra.STATE");
            intent.getIntExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
            // Enum valueOf throws on a missing or unknown name, so the STATE extra must carry one
            // of the PlayerState constant names.
            PlayerState playerState = PlayerState.valueOf(stateName);
            switch (playerState) {
                // Preparing shows the pause button, stops blinking and puts the seek bar and time
                // back to zero before the new track reports any position.
                case Preparing:
                    if (this.activity.audioService != null) {
                        this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                    }
                    this.activity.updatePlayPauseButtons(true);
                    this.activity.stopTimeBlinking();
                    if (this.activity.seekBar != null) {
                        this.activity.seekBar.setProgress(0);
                    }
                    this.activity.setCurrentTime("0:00");
                    break;
                // Stopped clears the title unless it already shows the no-track text, so that
                // message stays visible.
                case Stopped:
                    this.activity.resetSeekBar();
                    this.activity.updatePlayPauseButtons(false);
                    this.activity.stopTimeBlinking();
                    if (this.activity.statusText != null
                            && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                        this.activity.setTrackTitle("");
                    }
                    break;
                case Playing:
                    this.activity.refreshControls();
                    this.activity.updatePlayPauseButtons(true);
                    this.activity.stopTimeBlinking();
                    break;
                // Paused keeps the position but makes the current time blink.
                case Paused:
                    this.activity.updatePlayPauseButtons(false);
                    this.activity.startTimeBlinking();
                    break;
                default:
                    break;
            }
            // The list is redrawn after each state change so its rows can reflect the new state.
            BaseAdapter listAdapter = (BaseAdapter) this.activity.getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        } else if ("com.mivoro.soundeffect.broadcast.POSITION_CHANGED".equals(action)) {
            if (this.activity.seekBar != null) {
                // The position uses the same units as the seek bar's max, which refreshControls
                // sets from the service's duration; TimeFormatter turns it into the text shown
                // beside the bar.
                int seekPosition = intent.getIntExtra("com.mivoro.soundeffect.extra.SEEK_POSITION", 0);
                this.activity.seekBar.setProgress(seekPosition);
                this.activity.setCurrentTime(TimeFormatter.format(seekPosition));
            }
        } else if ("com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.mivoro.soundeffect.extra.NOW_PLAYING_TEXT");
            // Missing or empty text falls back to the no-track string; non-empty text is blanked
            // when the service is stopped and the title is not already the no-track string,
            // matching the Stopped case above.
            if (text != null && text.length() != 0) {
                if (this.activity.audioService != null
                        && this.activity.audioService.getPlayerState() == PlayerState.Stopped
                        && this.activity.statusText != null
                        && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                    text = "";
                }
            } else {
                text = this.activity.getString(R.string.no_track);
            }
            this.activity.setTrackTitle(text);
        } else if (!"com.mivoro.soundeffect.broadcast.TRACK_CHANGED".equals(action)
                && "com.mivoro.soundeffect.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.mivoro.soundeffect.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
                this.activity.setTrackTitle(errorMessage);
            }
        }
    }
}
