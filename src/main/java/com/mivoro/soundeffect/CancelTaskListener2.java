package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class CancelTaskListener2 implements DialogInterface.OnCancelListener {
    final Audio103506 audio;

    CancelTaskListener2(Audio103506 audio2) {
        this.audio = audio2;
    }

    @Override
    public final void onCancel(DialogInterface d) {
        if (this.audio.currentTask != null) {
            this.audio.currentTask.cancel(true);
            Audio103506.resetInfoFields(this.audio);
            Audio103506.hideRefreshSpinner(this.audio);
            this.audio.removeDialog(3);
        }
    }
}
