/*
 * Clears showingTrackInfo on the Audio103507 screen when its dialog is cancelled, such as by the
 * back key.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class DismissFlagCancelListener2 implements DialogInterface.OnCancelListener {
    final Audio103507 audio;

    DismissFlagCancelListener2(Audio103507 audio2) {
        this.audio = audio2;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.audio.showingTrackInfo = false;
    }
}
