/*
 * Clears the activity's showingTrackInfo flag when the dialog is cancelled, so the track info no
 * longer counts as shown.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class DialogCancelListener2 implements DialogInterface.OnCancelListener {
    final Audio103512 activity;

    DialogCancelListener2(Audio103512 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.activity.showingTrackInfo = false;
    }
}
