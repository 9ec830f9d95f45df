/*
 * Clears the showingTrackInfo flag of Audio103522 when the track-info dialog is cancelled, for
 * example by the back key.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class Audio103522TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    /**
     * The activity whose flag this listener resets.
     */
    final Audio103522 audio;
    
    Audio103522TrackInfoCancelListener(Audio103522 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog) {
        // Cancelling clears the flag the same way a button click does.
        this.audio.showingTrackInfo = false;
    }
}
