package com.mivoro.soundeffect;

/**
 * Shows dialog 2 filled from stream metadata for one item.
 */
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
        this.activity.removeDialog(3);
        this.activity.setTrackInfoFromMetadata(this.item, this.source);
        this.activity.updateTrackInfoFields();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        // Shoutcast updates are scheduled last, keyed by the item's key, once the dialog is
        // already up.
        this.activity.scheduleShoutcastUpdates(this.item.getKey());
    }
}
