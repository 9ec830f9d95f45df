/*
 * Clears showingTrackInfo on the Audio103506 screen when its dialog is cancelled, such as by the
 * back key.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class DismissFlagCancelListener implements DialogInterface.OnCancelListener {
    final Audio103506 audio;

    DismissFlagCancelListener(Audio103506 audio2) {
        this.audio = audio2;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.audio.showingTrackInfo = false;
    }
}
