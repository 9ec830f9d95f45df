/*
 * Clears the Audio103504 track-info flag when any dialog button is pressed; which button it was is
 * ignored.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class Audio103504InfoOkListener implements DialogInterface.OnClickListener {
    final Audio103504 audio;
    
    Audio103504InfoOkListener(Audio103504 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        this.audio.showingTrackInfo = false;
    }
}
