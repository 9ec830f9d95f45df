/*
 * Performs one blink step for Audio103509's current-time label: it shows or hides the label
 * according to blinkVisible, then flips the flag. Calling it again and again makes the label
 * blink.
 */
package com.mivoro.soundeffect;

import android.view.View;

final class VisibilityBlinkRunnable implements java.lang.Runnable {
    final com.mivoro.soundeffect.Audio103509 activity;

    VisibilityBlinkRunnable(com.mivoro.soundeffect.Audio103509 audio103509) {
        activity = audio103509;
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
                    // XOR with true negates, for example: a run that starts with true shows the
                    // label and leaves false, so the next run hides it.
                    activity.blinkVisible = activity.blinkVisible ^ true;
                }
            }
        }
