/*
 * Cancel listener that clears showingTrackInfo; together with the OK listener it covers both ways
 * the dialog can close.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class Audio103517TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Audio103517 audio;
    
    Audio103517TrackInfoCancelListener(Audio103517 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog) {
        this.audio.showingTrackInfo = false;
    }
}
