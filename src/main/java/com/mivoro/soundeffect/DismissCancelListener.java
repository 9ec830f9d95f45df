/*
 * Marks the Audio103499 activity as no longer showing track info when the dialog it listens to is
 * cancelled.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class DismissCancelListener implements DialogInterface.OnCancelListener {
    final Audio103499 activity;

    DismissCancelListener(final Audio103499 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.activity.showingTrackInfo = false;
    }
}
