/*
 * When its dialog is cancelled and an info task exists, cancels that task with interruption,
 * releases it, clears the track info and removes dialog 3; otherwise nothing happens.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class LoadCancelDialogListener implements DialogInterface.OnCancelListener {
    final Audio103512 activity;

    LoadCancelDialogListener(Audio103512 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (this.activity.infoTask != null) {
            this.activity.infoTask.cancel(true);
            this.activity.releaseInfoTask();
            this.activity.clearTrackInfo();
            this.activity.removeDialog(3);
        }
    }
}
