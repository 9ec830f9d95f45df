/*
 * Passes a ready track's metadata, together with the item given at construction, to the activity's
 * showTrackInfo.
 */
package com.mivoro.soundeffect;

/**
 * Track load and error callback.
 */
final class TrackLoadCallback implements TrackLoadListener5 {
	final AudioItem item;
	final Audio103508 audio;
	
	TrackLoadCallback(Audio103508 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackReady(final StreamMetadata listener) {
		audio.showTrackInfo(this.item, listener);
	}
	
	@Override
	public final void onError(final String error, final int type) {
		final String message = "onError: " + type + " for: " + error;
		// Only error types -3 and -1 store the error text in lastHtml; every other type is
		// ignored.
		switch (type) {
			case -3:
			case -1: {
				audio.lastHtml = error;
				break;
			}
			default:
				break;
		}
	}
}
