/*
 * Cancels the pending Audio103521 track-info task when the dialog it listens to is cancelled, then
 * clears the task, the pending item and dialog 3 together.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class Audio103521ProgressCancelListener implements DialogInterface.OnCancelListener {
    final Audio103521 audio;
    
    Audio103521ProgressCancelListener(Audio103521 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no task there is nothing to undo. cancel(true) also interrupts the worker thread if
        // the task is already running.
        if (this.audio.trackInfoTask != null) {
            this.audio.trackInfoTask.cancel(true);
            // Both fields are cleared so the activity holds no reference to the cancelled request.
            this.audio.trackInfoTask = null;
            this.audio.pendingTrackItem = null;
            this.audio.removeDialog(3);
        }
    }
}
