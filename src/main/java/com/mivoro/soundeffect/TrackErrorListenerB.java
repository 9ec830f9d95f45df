/*
 * Receives a track load's outcome for its fixed item: success forwards item and metadata to
 * postTrackInfo, and error codes -3 or -1 save the message in lastErrorHtml.
 */
package com.mivoro.soundeffect;

final class TrackErrorListenerB implements TrackLoadListener5 {
    final Audio103513 activity;
    final AudioItem item;

    TrackErrorListenerB(Audio103513 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackReady(StreamMetadata streamMetadata) {
        this.activity.postTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onError(String string, int n) {
        StringBuilder stringBuilder = new StringBuilder("onError: ");
        stringBuilder.append(n);
        stringBuilder.append(" for: ");
        stringBuilder.append(string);
        // Any other code leaves lastErrorHtml holding the earlier message.
        switch (n) {
            case -3:
            case -1:
                this.activity.lastErrorHtml = string;
                break;
        }
    }
}
