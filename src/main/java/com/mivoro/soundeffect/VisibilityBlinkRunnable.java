package com.mivoro.soundeffect;

final class VisibilityBlinkRunnable implements java.lang.Runnable {
    final com.mivoro.soundeffect.Audio103509 activity;

    VisibilityBlinkRunnable(com.mivoro.soundeffect.Audio103509 audio103509) {
        activity = audio103509;
    }

            @Override
            public final void run()
            {
                // Each run flips resumeRequested, so runs alternate View.VISIBLE (0) and
                // View.INVISIBLE (4). With no view, the phase stays put.
                if(activity.currentTimeView != null)
                {
                    if(activity.resumeRequested)
                        activity.currentTimeView.setVisibility(0);
                    else
                        activity.currentTimeView.setVisibility(4);
                    activity.resumeRequested = activity.resumeRequested ^ true;
                }
            }
        }
