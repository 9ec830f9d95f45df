/*
 * Receives the outcome of a track load for one fixed item: success hands the item and its metadata
 * to postTrackInfo, and an error may record its message in lastBadHtml.
 */
package com.mivoro.soundeffect;

final class TrackErrorListener implements TrackLoadListener5 {
    final Audio103512 activity;
    final AudioItem item;

    TrackErrorListener(Audio103512 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackReady(StreamMetadata streamMetadata) {
        // The item is fixed at construction, so the result is always paired with the item that was
        // requested.
        this.activity.postTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onError(String string, int n) {
        StringBuilder stringBuilder = new StringBuilder("onError: ");
        stringBuilder.append(n);
        stringBuilder.append(" for: ");
        stringBuilder.append(string);
        // Only codes -3 and -1 store the message in lastBadHtml. Any other code leaves the
        // previous value in place.
        switch (n) {
            case -3:
            case -1:
                this.activity.lastBadHtml = string;
                break;
        }
    }
}
