/*
 * When its dialog is cancelled and loadTask is set, cancels that task with interruption, then
 * releases the info task, clears the track info and removes dialog 3; otherwise nothing happens.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class LoadCancelDialogListenerB implements DialogInterface.OnCancelListener {
    final Audio103513 activity;

    LoadCancelDialogListenerB(Audio103513 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (this.activity.loadTask != null) {
            this.activity.loadTask.cancel(true);
            this.activity.releaseInfoTask();
            this.activity.clearTrackInfo();
            this.activity.removeDialog(3);
        }
    }
}
