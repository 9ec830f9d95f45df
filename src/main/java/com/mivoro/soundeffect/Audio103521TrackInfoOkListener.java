/*
 * Clears the showingTrackInfo flag of Audio103521 when a track-info dialog button is clicked; with
 * the cancel listener, both a click and a cancel reset it.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class Audio103521TrackInfoOkListener implements DialogInterface.OnClickListener {
    final Audio103521 audio;
    
    Audio103521TrackInfoOkListener(Audio103521 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        // whichButton is ignored, so every button clears showingTrackInfo alike.
        this.audio.showingTrackInfo = false;
    }
}
