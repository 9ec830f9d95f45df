/*
 * Clears showingTrackInfo when the dialog it is attached to is cancelled, for example with the
 * back key.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class Audio103498DismissCancelListener implements DialogInterface.OnCancelListener {
    final Audio103498 audio;
    
    Audio103498DismissCancelListener(Audio103498 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog) {
        this.audio.showingTrackInfo = false;
    }
}
