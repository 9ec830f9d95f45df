/*
 * Clears the Audio103504 track-info flag when the info dialog is cancelled, for example with the
 * back key or a touch outside.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class Audio103504InfoCancelListener implements DialogInterface.OnCancelListener {
    final Audio103504 audio;
    
    Audio103504InfoCancelListener(Audio103504 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog) {
        // Cancelling clears the flag the same way a button click does.
        this.audio.showingTrackInfo = false;
    }
}
