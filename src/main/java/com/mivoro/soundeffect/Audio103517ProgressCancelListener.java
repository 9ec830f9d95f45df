/*
 * Cancel listener for dialog 3. It stops the in-flight track info task with interruption, forgets
 * the pending item and removes the dialog, so the next showDialog builds it afresh.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class Audio103517ProgressCancelListener implements DialogInterface.OnCancelListener {
    final Audio103517 audio;
    
    Audio103517ProgressCancelListener(Audio103517 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no task there is nothing to undo.
        if (this.audio.trackInfoTask != null) {
            this.audio.trackInfoTask.cancel(true);
            this.audio.trackInfoTask = null;
            this.audio.pendingTrackItem = null;
            this.audio.removeDialog(3);
        }
    }
}
