/*
 * Removes dialog 3 from the Audio103506 screen, then shows the unable_to_get_track_info string as
 * a long toast with the screen as its context.
 */
package com.mivoro.soundeffect;

import android.widget.Toast;

final class TrackInfoErrorRunnable2 implements Runnable {
    final Audio103506 audio;

    TrackInfoErrorRunnable2(Audio103506 audio2) {
        this.audio = audio2;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
