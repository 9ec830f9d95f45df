/*
 * Runs when progress dialog 3 on the Audio103505 screen is cancelled: it stops the pending load
 * task and forgets its item.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class Audio103505ProgressCancelListener implements DialogInterface.OnCancelListener {
    final Audio103505 audio;
    
    Audio103505ProgressCancelListener(Audio103505 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no task there is nothing to undo. cancel(true) also interrupts the worker thread if
        // the task is already running.
        if (this.audio.pendingLoadTask != null) {
            this.audio.pendingLoadTask.cancel(true);
            this.audio.pendingLoadTask = null;
            this.audio.pendingItem = null;
            // removeDialog discards the managed dialog, so a later showDialog(3) builds a new one
            // instead of reusing this one.
            this.audio.removeDialog(3);
        }
    }
}
