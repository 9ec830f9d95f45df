/*
 * Handles cancelling dialog 3 on Audio103504 by cancelling the pending track info task and
 * dropping it and its item, so the screen no longer waits on them.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio103504 audio;
    
    DialogCancelListener(Audio103504 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no task there is nothing to undo. cancel(true) also interrupts the worker thread if
        // the task is already running.
        if (this.audio.pendingTask != null) {
            this.audio.pendingTask.cancel(true);
            this.audio.pendingTask = null;
            this.audio.pendingItem = null;
            // removeDialog(3) discards the dialog rather than only hiding it, so the next
            // showDialog(3) builds it anew.
            this.audio.removeDialog(3);
        }
    }
}
