/*
 * Forwards ready metadata with its item to audio.postTrackInfo and, for some errors, keeps the
 * failing html on the Audio103515 screen.
 */
package com.mivoro.soundeffect;

/**
 * Receives the stream metadata loaded for a track.
 */
final class TrackLoadHandler implements TrackLoadListener5 {
	final Audio103515 audio;
	final AudioItem item;

	TrackLoadHandler(Audio103515 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackReady(StreamMetadata trackListener) {
		audio.postTrackInfo(item, trackListener);

	}

	@Override
	public final void onError(String html, int what) {
		String res = "onError: " + what + " for: " + html;
		
		// Only codes -3 and -1 store html in lastBadHtml; other codes are ignored.
		switch (what) {
			case -3:
			case -1:
				audio.lastBadHtml = html;
			}
		}
}
