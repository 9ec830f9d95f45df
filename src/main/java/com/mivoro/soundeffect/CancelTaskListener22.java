package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class CancelTaskListener22 implements DialogInterface.OnCancelListener {
    final Audio103507 audio;

    CancelTaskListener22(Audio103507 audio2) {
        this.audio = audio2;
    }

    @Override
    public final void onCancel(DialogInterface d) {
        if (this.audio.currentTask != null) {
            this.audio.currentTask.cancel(true);
            Audio103507.resetInfoFields(this.audio);
            Audio103507.hideRefreshSpinner(this.audio);
            this.audio.removeDialog(3);
        }
    }
}
