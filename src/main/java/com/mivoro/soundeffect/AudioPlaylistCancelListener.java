/*
 * Clears Audio103520's showingTrackInfo flag when the dialog it listens to is cancelled; the
 * dialog argument is not read.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class AudioPlaylistCancelListener implements DialogInterface.OnCancelListener {
    final Audio103520 activity;

    AudioPlaylistCancelListener(Audio103520 audioPlaylist) {
        this.activity = audioPlaylist;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.activity.showingTrackInfo = false;
    }
}
