/*
 * Removes dialog 3, then shows the unable_to_get_track_info message as a long toast on the
 * activity's context.
 */
package com.mivoro.soundeffect;

import android.widget.Toast;

final class TrackInfoErrorToastB implements Runnable {
    final Audio103513 activity;

    TrackInfoErrorToastB(Audio103513 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
