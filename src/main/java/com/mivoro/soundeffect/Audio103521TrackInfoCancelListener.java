/*
 * Clears the showingTrackInfo flag of Audio103521 when the track-info dialog is cancelled, for
 * example by the back key.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class Audio103521TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Audio103521 audio;
    
    Audio103521TrackInfoCancelListener(Audio103521 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog) {
        // Cancelling clears the flag the same way a button click does.
        this.audio.showingTrackInfo = false;
    }
}
