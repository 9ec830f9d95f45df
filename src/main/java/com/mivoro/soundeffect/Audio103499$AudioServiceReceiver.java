/*
 * Keeps the activity's playback controls in step with broadcasts from the audio service, and only
 * while the service is playing this activity's playlist. The action is dispatched as follows:
 * STATE_CHANGED maps the player state onto the buttons, blinking, seek bar and title;
 * POSITION_CHANGED moves the seek bar and time text; NOW_PLAYING_TEXT_CHANGED sets the title with
 * a fallback; ERROR shows the message. The receiver reads and writes the activity's
 * package-private fields (seekBar, statusText, audioService) directly, so it must only run while
 * that activity is alive.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receives broadcasts from the AudioService.
 */
public class Audio103499$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * The activity registers this receiver in onStart and unregisters it in onStop, so the stored
     * reference is only used between those two calls.
     */
    public Audio103499$AudioServiceReceiver(Audio103499 audioActivity) {
        this.audio = audioActivity;
    }

    /**
     * Every handler goes through this reference; nothing is kept in the receiver itself.
     */
    final Audio103499 audio;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Broadcasts for a playlist other than the one shown are ignored entirely, so another
        // screen's playback cannot change this screen's controls.
        if (audio.isPlayingPlaylist()) {
            if ("com.mivoro.soundeffect.broadcast.STATE_CHANGED".equals(action)) {
                // The broadcast must carry a name matching a PlayerState constant: Enum.valueOf
                // below throws on an unknown name and on null.
                String stateName = intent.getStringExtra(
                        "com.mivoro.soundeffect.extra.STATE");
                intent.getIntExtra("com.mivoro.soundeffect.extra.PLAYER_TYPE", 0);

                // State is one of Stopped, Preparing, Playing, or Paused.
                switch (PlayerState.valueOf(stateName)) {
                // Passing true shows the pause button, because isPlayingPlaylist already holds
                // here. The bar and time are zeroed so the new track does not briefly show the old
                // position.
                case Preparing:
                    if (audio.audioService != null) {
                        audio.setTrackTitle(audio.audioService.getNowPlayingText());
                    }
                    audio.updatePlayPauseButtons(true);
                    audio.stopBlinking();

                    // Reset seek bar progress.
                    if (audio.seekBar != null) {
                        audio.seekBar.setProgress(0);
                    }
                    audio.setCurrentTime("0:00");
                    break;

                // The play button is forced visible whatever the service reports, since false
                // short-circuits the playing test in updatePlayPauseButtons.
                case Stopped:
                    // Reset the seek bar and the time text.
                    audio.resetSeekBar();

                    // Change the play and pause buttons to play.
                    audio.updatePlayPauseButtons(false);
                    audio.stopBlinking();

                    // Clear the status text.
                    if (audio.statusText != null && !audio.statusText
                            .equals(audio.getString(R.string.no_track))) {

                        // The title is only blanked when it is not the "no track" text, so that
                        // placeholder survives a stop.
                        audio.setTrackTitle("");
                    }
                    break;

                // updateSeekBar also refreshes max, total time and buttons, and schedules the
                // periodic position updater while the service is playing.
                case Playing:
                    // Update the seek bar from the service.
                    audio.updateSeekBar();
                    audio.updatePlayPauseButtons(true);
                    audio.stopBlinking();
                    break;

                // The current time blinks so a paused track looks different from a stopped one.
                case Paused:
                    // Indicate that it's paused.
                    audio.updatePlayPauseButtons(false);
                    audio.startBlinking();
                    break;

                default:
                    break;
                }

                // Update the currently playing item.
                BaseAdapter listAdapter =
                        (BaseAdapter)audio.getListAdapter();
                // Rows are redrawn so the adapter can mark the new current item and its state.
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivoro.soundeffect.broadcast.POSITION_CHANGED".equals(action)) {
                // onStop nulls seekBar, so position broadcasts that arrive before the next
                // updateSeekBar are dropped.
                if (audio.seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.mivoro.soundeffect.extra.SEEK_POSITION", 0);
                    audio.seekBar.setProgress(seekPosition);

                    // Also display the seek position in the time field.
                    audio.setCurrentTime(
                            TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivoro.soundeffect.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the track's now playing text.
                String nowPlayingText = intent.getStringExtra(
                    "com.mivoro.soundeffect.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the "no track" string. Otherwise a stopped
                // service clears a real title, for the same reason as in the Stopped case.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = audio.getString(R.string.no_track);
                }
                else if (audio.audioService != null &&
                        audio.audioService.getPlayerState() ==
                        PlayerState.Stopped) {
                    // Clear the now playing text.
                    if (audio.statusText != null && !audio.statusText
                        .equals(audio.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                audio.setTrackTitle(nowPlayingText);
            }
            else if ("com.mivoro.soundeffect.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here.
            }
            else if ("com.mivoro.soundeffect.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.mivoro.soundeffect.extra.ERROR_MESSAGE");

                // A null message leaves the current title as it is.
                if (errorMessage != null) {
                    audio.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
