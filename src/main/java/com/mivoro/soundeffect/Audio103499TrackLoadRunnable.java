/*
 * Carries one item and its stream metadata to the activity and shows them: dialog 3 is removed,
 * setTrackInfo fills the fields, and dialog 2 is prepared and shown.
 */
package com.mivoro.soundeffect;

final class Audio103499TrackLoadRunnable implements Runnable {
    final Audio103499 audio;
    final AudioItem item;
    final StreamMetadata trackData;
    
    Audio103499TrackLoadRunnable(Audio103499 audio, AudioItem item, StreamMetadata trackData) {
        this.audio = audio;
        this.item = item;
        this.trackData = trackData;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.setTrackInfo(this.item, this.trackData);
        // Preparing before showDialog(2) makes the dialog pick up the fields just set.
        this.audio.prepareTrackInfoDialog();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        // Only compares the url with lastHtml; the answer is not used.
        this.audio.isDifferentHtml(this.item.getUrl());
    }
}
