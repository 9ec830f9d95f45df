/*
 * Shows dialog 2 for one AudioItem with fetched metadata on Audio103507. It removes dialog 3,
 * stores the item and metadata through setTrackInfo, prepares the dialog and raises
 * showingTrackInfo before showing it.
 */
package com.mivoro.soundeffect;

final class ShowTrackRunnable implements Runnable {
    final Audio103507 audio;
    final AudioItem item;
    final StreamMetadata trackData;

    ShowTrackRunnable(Audio103507 audio2, AudioItem audioItem,
            StreamMetadata trackMetadata2) {
        this.audio = audio2;
        this.item = audioItem;
        this.trackData = trackMetadata2;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.setTrackInfo(this.item, this.trackData);
        this.audio.prepareTrackInfoDialog();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        // Only compares the url with lastBadHtml; the answer is not used.
        this.audio.isDifferentFromLast(this.item.getUrl());
    }
}
