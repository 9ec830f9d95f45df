/*
 * Clears the Audio103505 track-info flag whichever dialog button is pressed.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class Audio103505InfoOkListener implements DialogInterface.OnClickListener {
    final Audio103505 audio;
    
    Audio103505InfoOkListener(Audio103505 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        this.audio.showingTrackInfo = false;
    }
}
