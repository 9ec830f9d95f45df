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
     * Shows the dialog with the loaded metadata.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.setTrackInfo(this.item, this.result);
        this.activity.prepareTrackInfoDialog();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        // Only compares the url with lastErrorHtml; the answer is not used.
        this.activity.isDifferentFromLast(this.item.getUrl());
    }
}
