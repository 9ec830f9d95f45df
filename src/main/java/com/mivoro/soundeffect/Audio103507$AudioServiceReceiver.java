/*
 * Receives playback broadcasts from the audio service and mirrors them onto the owning activity's
 * title text, play/pause buttons, seek bar, elapsed time and blinking paused indicator. The
 * activity passes itself to the constructor and registers the receiver in onStart. onReceive reads
 * the action, drops everything unless the activity's playlist matches the service's, and then
 * dispatches on the action string. The handlers change no state of their own; they call back into
 * the activity's fields and methods.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * A receiver for broadcasts from the audio service.
 */
public class Audio103507$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * The activity whose views and service reference the handlers update; fixed at construction.
     */
    final Audio103507 activity;

    public Audio103507$AudioServiceReceiver(Audio103507 activeActivity) {
        activity = activeActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Broadcasts are ignored unless the activity's playlist is the one the service plays.
        boolean validPlayerState = activity.isPlayingPlaylist();

        // When the activity shows a different playlist, or has no service or playlist yet,
        // isPlayingPlaylist is false and every broadcast is ignored, so another playlist's
        // progress never drives this screen.
        if (validPlayerState) {
            if ("com.mivoro.soundeffect.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivoro.soundeffect.extra.STATE");
                int broadcastPlayerType = intent.getIntExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or is not the exact name of a
                // PlayerState constant, so the sender must put a constant name such as "Paused".
                PlayerState playerState = PlayerState.valueOf(stateString);
                switch (playerState) {
                    // A new track is loading: show its title and the pause button, and reset the
                    // position to zero before any POSITION_CHANGED arrives.
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        activity.stopIndicatorBlink();
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeCurrent("0:00");
                        break;
                    case Playing:
                        activity.updatePlayerControls();
                        activity.updatePlayPauseButtons(true);
                        activity.stopIndicatorBlink();
                        break;
                    // Paused keeps the seek position and starts the blinking indicator, which each
                    // of the other states stops.
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        activity.startIndicatorBlink();
                        break;
                    case Stopped:
                        activity.resetSeekBar();
                        activity.updatePlayPauseButtons(false);
                        activity.stopIndicatorBlink();
                        // The title is cleared only when it holds real text; the no-track
                        // placeholder is left as it is.
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Redraws the list rows after every state change; the cast relies on the adapter
                // being the PlaylistAdapter that refreshList installs.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivoro.soundeffect.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // The position feeds both the seek bar and the formatted time, so it must use
                    // the same units as the bar's maximum, which updatePlayerControls takes from
                    // getDuration.
                    int currentTime = intent.getIntExtra("com.mivoro.soundeffect.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(currentTime);
                    activity.setTimeCurrent(TimeFormatter.format(currentTime));
                }
            } else if ("com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivoro.soundeffect.extra.NOW_PLAYING_TEXT");
                // Missing or empty text falls back to the no-track string; when the service is
                // stopped and a real title is already shown, the title is blanked instead, as the
                // Stopped branch does.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = activity.getString(R.string.no_track);
                }
                else if ((activity.audioService != null) &&
                        (activity.audioService.getPlayerState() == PlayerState.Stopped) &&
                        (activity.statusText != null) &&
                        !activity.statusText.equals(activity.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                activity.setTrackTitle(nowPlayingText);
            } else if ("com.mivoro.soundeffect.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivoro.soundeffect.broadcast.ERROR".equals(action)) {
                // An error replaces the title only when a message is supplied.
                String errorMessage = intent.getStringExtra("com.mivoro.soundeffect.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
