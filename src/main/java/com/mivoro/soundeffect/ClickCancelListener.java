/*
 * Dialog button handler that clears showingTrackInfo on the Audio103506 screen; which is ignored,
 * so every button has this effect.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class ClickCancelListener implements DialogInterface.OnClickListener {
    final Audio103506 audio;

    ClickCancelListener(Audio103506 audio2) {
        this.audio = audio2;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.audio.showingTrackInfo = false;
    }
}
