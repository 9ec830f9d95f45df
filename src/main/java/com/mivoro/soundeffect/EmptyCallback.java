/*
 * Ends a failed track info request on Audio103504: it closes dialog 3 and shows a long toast,
 * leaving pendingTask and pendingItem as they are.
 */
package com.mivoro.soundeffect;

import android.widget.Toast;

final class EmptyCallback implements Runnable {
    final Audio103504 audio;
    
    EmptyCallback(Audio103504 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        // Closes dialog 3 and reports the failure with a toast.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
