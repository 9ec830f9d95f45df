/*
 * Clears the activity's showingTrackInfo flag when a dialog button is clicked, whichever button it
 * is, ignoring its index.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnClickListener {
    final Audio103512 activity;

    DialogDismissListener(Audio103512 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.showingTrackInfo = false;
    }
}
