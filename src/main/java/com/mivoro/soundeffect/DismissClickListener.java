/*
 * Marks the Audio103499 activity as no longer showing track info when any button of its dialog is
 * clicked.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    final Audio103499 activity;

    DismissClickListener(final Audio103499 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.showingTrackInfo = false;
    }
}
