/*
 * Shows the track-info dialog for one item and its stream metadata on an Audio103503 activity.
 */
package com.mivoro.soundeffect;

final class PlayTrackRunnable implements Runnable {
    final Audio103503 activity;
    final AudioItem item;
    final StreamMetadata source;

    PlayTrackRunnable(final Audio103503 activity, final AudioItem item, final StreamMetadata source) {
        this.activity = activity;
        this.item = item;
        this.source = source;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first. The info fields are then set and prepared before dialog 2 is
        // shown, so the dialog opens with this item's data.
        this.activity.removeDialog(3);
        this.activity.setTrackInfo(this.item, this.source);
        this.activity.prepareTrackInfoDialog();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        // Only compares the url with lastBad7Html; the answer is not used.
        this.activity.hasNewHtml(this.item.getUrl());
    }
}
