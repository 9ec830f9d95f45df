/*
 * Receives track-loading results for one AudioItem on behalf of an Audio103499 activity. A ready
 * track is handed to the activity for display, and some load errors record the failing url on it.
 */
package com.mivoro.soundeffect;

final class AudioItemCallback implements TrackLoadListener5 {
    final Audio103499 activity;
    final AudioItem audio;

    AudioItemCallback(final Audio103499 activity, final AudioItem audio) {
        this.activity = activity;
        this.audio = audio;
    }

    @Override
    public final void onTrackReady(StreamMetadata metadata) {
        // Once the source is ready, the item and its metadata go straight to showTrackInfo.
        this.activity.showTrackInfo(this.audio, metadata);
    }

    @Override
    public final void onError(String url, int error) {
        final StringBuilder sb = new StringBuilder();
        sb.append("onError: ");
        sb.append(error);
        sb.append(" for: ");
        sb.append(url);
        // Error codes -3 and -1 both store the url in lastHtml. Any other code leaves the activity
        // untouched.
        switch (error) {
            case -3:
            case -1:
                this.activity.lastHtml = url;
            default:
        }
    }
}
