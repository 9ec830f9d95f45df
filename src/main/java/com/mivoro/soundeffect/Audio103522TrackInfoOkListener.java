/*
 * Clears the activity's showingTrackInfo flag when any button of the track info dialog is clicked,
 * so the activity no longer treats that dialog as open.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class Audio103522TrackInfoOkListener implements DialogInterface.OnClickListener {
    final Audio103522 audio;
    
    Audio103522TrackInfoOkListener(Audio103522 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        // whichButton is ignored, so every button clears showingTrackInfo alike.
        this.audio.showingTrackInfo = false;
    }
}
