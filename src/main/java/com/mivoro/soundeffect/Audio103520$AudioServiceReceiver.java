/*
 * Turns playback broadcasts from the audio service into updates of the activity's track title,
 * play/pause buttons, seek bar, current-time label and time blinking. Each intent is dispatched by
 * its action string: STATE_CHANGED switches on the PlayerState named in its extra,
 * POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows
 * the error message as the title. The receiver reads and writes the activity's package-level
 * fields (audioService, seekBar, statusText) directly and calls its helper methods, so it shares
 * that state with the activity's own code. The activity creates it in onStart and unregisters it
 * in onStop.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receives state broadcasts from AudioService and updates the activity.
 */
public class Audio103520$AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Owning activity, fixed at construction; every update is applied through it.
     */
    final Audio103520 activity;
    
    public Audio103520$AudioServiceReceiver(Audio103520 activity) {
        this.activity = activity;
    }
    
    /**
     * Broadcasts are ignored unless the service is playing this activity's list. STATE_CHANGED
     * must carry a PlayerState name, or valueOf throws.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();    
        if (activity.isPlayingPlaylist()) {
            if ("com.mivoro.soundeffect.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivoro.soundeffect.extra.STATE");
                intent.getIntExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
                PlayerState playbackState = PlayerState.valueOf(state);
                switch (playbackState) {         
                // A new track is starting, so the title is taken from the service and the position
                // is reset to 0:00 before any POSITION_CHANGED arrives.
                case Preparing:
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    activity.updatePlayPauseButtons(true);
                    activity.stopTimeBlinking();
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setTimeCurrent("0:00");
                    break;
                // On stop, the title is blanked unless it already shows the no_track text, so that
                // message stays visible.
                case Stopped:
                    activity.resetSeekBar();
                    activity.updatePlayPauseButtons(false);
                    activity.stopTimeBlinking();
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                    }
                    break;
                case Playing:
                    // refreshPlaybackUi re-reads duration, position and title from the service and
                    // restarts the one-second progress updater when the service is playing.
                    activity.refreshPlaybackUi();
                    activity.updatePlayPauseButtons(true);
                    activity.stopTimeBlinking();
                    break;
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    // Paused starts the time blinking; every other state stops it.
                    activity.startTimeBlinking();
                    break;
                default:
                    break;
                }
                // update now playing indicator
                BaseAdapter adapterFromList = (BaseAdapter) activity.getListAdapter();
                // The adapter is null until populateList has run, and the notify is skipped in
                // that case.
                if (adapterFromList != null) {
                    adapterFromList.notifyDataSetChanged();
                }
            } else if ("com.mivoro.soundeffect.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // The seek bar's maximum is the service duration set in refreshPlaybackUi, so
                    // the position extra is used as progress unchanged and also formatted for the
                    // current-time label. A missing extra gives 0.
                    int position = intent.getIntExtra("com.mivoro.soundeffect.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivoro.soundeffect.extra.NOW_PLAYING_TEXT");          
                // Missing or empty text shows no_track. Otherwise, while the service is stopped
                // and the current title is something other than no_track, the new title is
                // replaced by an empty one, as in the Stopped case. Example: statusText "Listening
                // to A", service Stopped, new text "B" gives ""; with statusText equal to
                // no_track, "B" is shown.
                if (title == null || title.length() == 0) {
                    title = activity.getString(R.string.no_track);
                } else {
                    if (activity.audioService != null 
                    && activity.audioService.getPlayerState() == PlayerState.Stopped) {
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                activity.setTrackTitle(title);
            } else if ("com.mivoro.soundeffect.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivoro.soundeffect.extra.ERROR_MESSAGE");
                // A missing message leaves the current title in place.
                if (text != null) {
                    activity.setTrackTitle(text);
                }                
            }
        }
    }
}
