/*
 * Clears the activity's showingTrackInfo flag when the dialog is cancelled, so the track info no
 * longer counts as shown.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class DialogCancelListenerB implements DialogInterface.OnCancelListener {
    final Audio103513 activity;

    DialogCancelListenerB(Audio103513 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.activity.showingTrackInfo = false;
    }
}
