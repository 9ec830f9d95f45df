/*
 * When the dialog it listens to is cancelled, cancels Audio103509's pending task, releases it,
 * clears the track info fields and removes dialog 3.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class LoadTaskCancelListener implements android.content.DialogInterface.OnCancelListener {
    final com.mivoro.soundeffect.Audio103509 activity;

    LoadTaskCancelListener(com.mivoro.soundeffect.Audio103509 audio103509) {
        activity = audio103509;
    }

            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                // With no pending task the cancel does nothing at all, not even removing dialog 3.
                if(activity.pendingTask != null)
                {
                    activity.pendingTask.cancel(true);
                    activity.releaseInfoTask();
                    activity.clearTrackInfo();
                    activity.removeDialog(3);
                }
            }
        }
