/*
 * Turns the audio service's broadcasts into updates of the Audio103513 screen it was built with.
 * Every broadcast is dropped unless isPlayingThisPlaylist() holds, so a service busy with another
 * playlist leaves this screen untouched. STATE_CHANGED sets the play/pause buttons, seek bar, time
 * and blinking for each PlayerState and then redraws the list. POSITION_CHANGED moves the seek
 * bar. NOW_PLAYING_TEXT_CHANGED and ERROR rewrite the track title.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio103513$AudioServiceReceiver extends BroadcastReceiver {
    final Audio103513 activity;

    public Audio103513$AudioServiceReceiver(Audio103513 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (this.activity.isPlayingThisPlaylist()) {
            if ("com.mivoro.soundeffect.broadcast.STATE_CHANGED".equals(action)) {
                BaseAdapter adapter;
                String stateName = intent.getStringExtra("com.mivoro.soundeffect.extra.STATE");
                intent.getIntExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
                // PlayerState.valueOf throws NullPointerException for a missing STATE extra and
                // IllegalArgumentException for a name that is not a PlayerState constant. Either
                // one ends onReceive before the list redraw.
                switch (PlayerState.valueOf(stateName)) {
                    case Playing:
                        this.activity.updateSeekBar();
                        this.activity.updatePlayPauseButtons(true);
                        this.activity.stopBlinking();
                        break;
                    // A new track is starting. The title comes from the service, the buttons show
                    // pause, and the bar and time return to 0:00 until position broadcasts arrive.
                    case Preparing:
                        if (this.activity.audioService != null) {
                            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                        }
                        this.activity.updatePlayPauseButtons(true);
                        this.activity.stopBlinking();
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setTimeCurrent("0:00");
                        break;
                    case Stopped:
                        this.activity.resetSeekBar();
                        this.activity.updatePlayPauseButtons(false);
                        this.activity.stopBlinking();
                        // The title is cleared unless it already reads R.string.no_track, so that
                        // text survives a stop.
                        if (this.activity.statusText != null
                                && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            this.activity.setTrackTitle("");
                        }
                        break;
                    case Paused:
                        this.activity.updatePlayPauseButtons(false);
                        this.activity.startBlinking();
                        break;
                    default:
                        break;
                }
                // Runs after every state, including the default branch, so the list rows are
                // redrawn on each state change.
                adapter = (BaseAdapter) this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivoro.soundeffect.broadcast.POSITION_CHANGED".equals(action)) {
                if (this.activity.seekBar != null) {
                    // A missing extra gives position 0. The bar and the time label are moved
                    // together.
                    int position = intent.getIntExtra("com.mivoro.soundeffect.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(position);
                    this.activity.setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivoro.soundeffect.extra.NOW_PLAYING_TEXT");
                // Example: a null or empty text shows R.string.no_track. A non-empty text that
                // arrives while the service is Stopped becomes empty, unless the title already
                // reads no_track.
                if (text == null || text.length() == 0) {
                    text = this.activity.getString(R.string.no_track);
                } else if (this.activity.audioService != null
                        && this.activity.audioService.getPlayerState() == PlayerState.Stopped) {
                    if (this.activity.statusText != null
                            && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                this.activity.setTrackTitle(text);
            } else if (!"com.mivoro.soundeffect.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivoro.soundeffect.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED matches no branch and has no effect. An ERROR without a message
                // leaves the title as it is.
                String error = intent.getStringExtra("com.mivoro.soundeffect.extra.ERROR_MESSAGE");
                if (error != null) {
                    this.activity.setTrackTitle(error);
                }
            }
        }
    }
}
