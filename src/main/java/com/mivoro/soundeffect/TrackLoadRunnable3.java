package com.mivoro.soundeffect;

final class TrackLoadRunnable3 implements Runnable {
    final Audio103513 activity;
    final AudioItem item;
    final StreamMetadata result;

    TrackLoadRunnable3(Audio103513 activity, AudioItem item, StreamMetadata streamMetadata) {
        this.activity = activity;
        this.item = item;
        this.result = streamMetadata;
    }

    /**
     * Shows the dialog with the loaded metadata first, then requests track info for the same key.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio103513.applyTrackMetadata(this.activity, this.item, this.result);
        Audio103513.prepareTrackInfoDialog(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Audio103513.requestTrackInfo(this.activity, this.item.getKey());
    }
}
