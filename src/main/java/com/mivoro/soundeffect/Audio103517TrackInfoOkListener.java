/*
 * OK-button listener that clears showingTrackInfo; the AlertDialog dismisses itself after a button
 * click.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class Audio103517TrackInfoOkListener implements DialogInterface.OnClickListener {
    final Audio103517 audio;
    
    Audio103517TrackInfoOkListener(Audio103517 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        this.audio.showingTrackInfo = false;
    }
}
