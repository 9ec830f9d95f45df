/*
 * On each tick, copies the playback service's position into Audio103510's seek bar and time label.
 * While the service keeps playing, it posts progressUpdater on the seek bar again 1000 ms later.
 */
package com.mivoro.soundeffect;

final class ProgressUpdateRunnable3 implements java.lang.Runnable {
    final com.mivoro.soundeffect.Audio103510 activity;

    ProgressUpdateRunnable3(com.mivoro.soundeffect.Audio103510 audio103510) {
        activity = audio103510;
    }

            @Override
            public final void run()
            {
                if(activity.audioService == null)
                    return;
                // When the seek bar is missing, updateSeekBar runs instead and nothing is
                // rescheduled, so the tick chain ends here.
                if(activity.seekBar == null)
                {
                    activity.updateSeekBar();
                    return;
                }
                int i = activity.audioService.getCurrentPosition();
                // A position of -1 is still given to setProgress, while the label is set to 0:00
                // rather than formatted.
                if(i != -1)
                {
                    activity.seekBar.setProgress(i);
                    activity.setCurrentTime(com.mivoro.soundeffect.TimeFormatter.format(i));
                } else
                {
                    activity.seekBar.setProgress(i);
                    activity.setCurrentTime("0:00");
                }
                // Reschedule once per second while playback continues.
                if(activity.audioService.isPlaying())
                {
                    activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
                }
            }
        }
