/*
 * Hands loaded stream metadata for one item to the activity's postTrackMetadata, and on an error
 * stores the error text in activity.lastHtml.
 */
package com.mivoro.soundeffect;

/**
 * Listener for stream metadata loading.
 */
final class TrackLoadListener4 implements TrackLoadListener5 {
	final Audio103514 activity;
	final AudioItem item;
	
	TrackLoadListener4(final Audio103514 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void onTrackReady(final StreamMetadata trackInfo) {
		activity.postTrackMetadata(item, trackInfo);
	}

	@Override
	public void onError(final String error, final int severity) {
		final String errorMsg = "onError: " + severity + " for: " + error;
		
		switch (severity) {
		// Only severities -3 and -1 store the error, and any other value leaves lastHtml
		// unchanged.
		case -3:
		case -1:
			// save the source of the error
			activity.lastHtml = error;
			break;
		}
	}
}
