/*
 * On cancelling the dialog it is attached to, stops any running metadata task and undoes its
 * effects.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class Audio103498CancelTaskListener implements DialogInterface.OnCancelListener {
    final Audio103498 audio;
    
    Audio103498CancelTaskListener(Audio103498 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no task nothing happens; otherwise the task is cancelled with interruption,
        // released, its track fields cleared and dialog 3 removed.
        if (this.audio.metadataTask != null) {
            this.audio.metadataTask.cancel(true);
            this.audio.releaseInfoTask();
            this.audio.clearTrackInfo();
            this.audio.removeDialog(3);
        }
    }
}
