/*
 * Resets Audio103509's showingTrackInfo flag to false when the dialog it is attached to is
 * cancelled, such as by the back key.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class LoadingCancelListener implements android.content.DialogInterface.OnCancelListener {
    final com.mivoro.soundeffect.Audio103509 activity;

    LoadingCancelListener(com.mivoro.soundeffect.Audio103509 audio103509) {
        activity = audio103509;
    }

            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                activity.showingTrackInfo = false;
            }
        }
