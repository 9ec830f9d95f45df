/*
 * Resets Audio103509's showingTrackInfo flag when a dialog button is clicked. The button index is
 * ignored, so every button does the same.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class LoadingDismissClickListener implements android.content.DialogInterface.OnClickListener {
    final com.mivoro.soundeffect.Audio103509 activity;

    LoadingDismissClickListener(com.mivoro.soundeffect.Audio103509 audio103509) {
        activity = audio103509;
    }

            @Override
            public final void onClick(DialogInterface dialoginterface, int i)
            {
                activity.showingTrackInfo = false;
            }
        }
