/*
 * Removes dialog 3, then shows the unable_to_get_track_info message as a long toast on the
 * activity's context.
 */
package com.mivoro.soundeffect;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio103512 activity;

    TrackInfoErrorToast(Audio103512 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
