/*
 * Listener for one item's track load: ready metadata goes to audio.postTrackInfo with the item,
 * and some errors keep the failing html.
 */
package com.mivoro.soundeffect;

final class Audio103516TrackLoadHandler implements TrackLoadListener5 {
	final Audio103516 audio;
	final AudioItem item;

	Audio103516TrackLoadHandler(Audio103516 audio, AudioItem item) {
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
		// Only codes -3 and -1 store html in lastFetchedHtml; any other code is ignored.
		switch (what) {
			case -3:
			case -1:
				audio.lastFetchedHtml = html;
			}
		}
}
