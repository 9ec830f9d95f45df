/*
 * Lets the user drag Audio103510's seek bar to move playback. When a playback service is bound, a
 * drag seeks the service, but only while a playlist is playing. Either way, the time label shows
 * the new position.
 */
package com.mivoro.soundeffect;

import android.widget.SeekBar;

final class ActivitySeekBarListener implements android.widget.SeekBar.OnSeekBarChangeListener {
    final com.mivoro.soundeffect.Audio103510 activity;

    ActivitySeekBarListener(com.mivoro.soundeffect.Audio103510 audio103510) {
        activity = audio103510;
    }

            @Override
            public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
            {
                // Progress set from code comes in with fromUser false and is ignored, so the
                // progress ticks that call setProgress never reach seekTo.
                if(fromUser && activity.audioService != null)
                {
                    if(activity.isPlayingPlaylist())
                        activity.audioService.seekTo(progress);
                    activity.setCurrentTime(com.mivoro.soundeffect.TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekbar)
            {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekbar)
            {
            }
        }
