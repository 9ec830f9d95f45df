/*
 * Clears showingTrackInfo when any button of the dialog it is attached to is pressed; whichButton
 * is ignored.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class Audio103498DialogClickListener implements DialogInterface.OnClickListener {
    final Audio103498 audio;
    
    Audio103498DialogClickListener(Audio103498 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        this.audio.showingTrackInfo = false;
    }
}
