/*
 * Performs one blink step for Audio103510's current-time label: it sets the label visible or
 * invisible from blinkVisible and then inverts the flag. Repeated runs make the label blink.
 */
package com.mivoro.soundeffect;

import android.view.View;

final class VisibilityBlinkRunnable2 implements java.lang.Runnable {
    final com.mivoro.soundeffect.Audio103510 activity;

    VisibilityBlinkRunnable2(com.mivoro.soundeffect.Audio103510 audio103510) {
        activity = audio103510;
    }

            @Override
            public final void run()
            {
                // Each run flips blinkVisible, so runs alternate View.VISIBLE (0) and
                // View.INVISIBLE (4). With no view, the phase stays put.
                if(activity.currentTimeView != null)
                {
                    if(activity.blinkVisible)
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                    else
                        activity.currentTimeView.setVisibility(View.INVISIBLE);
                    // x ^ true equals !x, so a run starting with false hides the label and leaves
                    // true, and the next run shows it again.
                    activity.blinkVisible = activity.blinkVisible ^ true;
                }
            }
        }
