/*
 * When its dialog is cancelled, interrupts the Audio103507 screen's current task, releases it and
 * clears the gathered track info. It then removes dialog 3.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class CancelTaskListener22 implements DialogInterface.OnCancelListener {
    final Audio103507 audio;

    CancelTaskListener22(Audio103507 audio2) {
        this.audio = audio2;
    }

    @Override
    public final void onCancel(DialogInterface d) {
        // With no current task nothing happens, and dialog 3 is not removed either.
        if (this.audio.currentTask != null) {
            this.audio.currentTask.cancel(true);
            this.audio.releaseInfoTask();
            this.audio.clearTrackInfo();
            this.audio.removeDialog(3);
        }
    }
}
