/*
 * Runs with a track and its stream metadata to replace dialog 3 with the track info dialog (2) on
 * Audio103518.
 */
package com.mivoro.soundeffect;

final class AudioPlayerStreamInfoRunnable implements Runnable {
    final Audio103518 activity;
    final AudioItem item;
    final StreamMetadata streamMetadata;

    AudioPlayerStreamInfoRunnable(Audio103518 audioPlayer, AudioItem audioItem, StreamMetadata streamMetadata) {
        this.activity = audioPlayer;
        this.item = audioItem;
        this.streamMetadata = streamMetadata;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before dialog 2 is opened. The cancel and click listeners clear
        // showingTrackInfo again.
        this.activity.removeDialog(3);
        this.activity.showTrackInfo(this.item, this.streamMetadata);
        // The fields are filled before showDialog(2), so the dialog shows this track rather than
        // the previous one.
        this.activity.prepareTrackInfoDialog();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        // Only compares the url with lastHtml; the answer is not used.
        this.activity.isNewHtml(this.item.getUrl());
    }
}
