/*
 * Stops an Audio103499 activity's running track-info loader when a dialog is cancelled, and clears
 * what it gathered.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener {
    final Audio103499 activity;

    CancelTaskListener(final Audio103499 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no loader the cancel does nothing; otherwise the loader is cancelled, released, its
        // fields cleared and dialog 3 removed.
        if (this.activity.trackInfoLoader != null) {
            this.activity.trackInfoLoader.cancel(true);
            this.activity.releaseInfoTask();
            this.activity.clearTrackInfo();
            this.activity.removeDialog(3);
        }
    }
}
