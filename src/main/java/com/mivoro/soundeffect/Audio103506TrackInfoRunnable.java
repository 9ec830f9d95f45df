/*
 * Posted to the main thread once stream or file metadata has arrived. It replaces Audio103506's
 * progress dialog with the track info dialog, filling the info fields from the item and metadata
 * and resetting the dialog's scroll first.
 */
package com.mivoro.soundeffect;

final class Audio103506TrackInfoRunnable implements Runnable {
    final Audio103506 audio;
    final AudioItem item;
    final StreamMetadata trackData;

    Audio103506TrackInfoRunnable(Audio103506 audio2, AudioItem audioItem,
            StreamMetadata metadata) {
        this.audio = audio2;
        this.item = audioItem;
        this.trackData = metadata;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown. showingTrackInfo is set first, and the
        // dialog listeners clear it again.
        this.audio.removeDialog(3);
        this.audio.applyTrackInfo(this.item, this.trackData);
        this.audio.prepareTrackInfoDialog();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        // Only compares the url with lastBadHtml; the answer is not used.
        this.audio.isNotLastBadHtml(this.item.getUrl());
    }
}
