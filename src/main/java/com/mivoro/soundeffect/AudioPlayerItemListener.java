/*
 * Forwards loaded StreamMetadata for its AudioItem to the activity's postTrackInfo. On error it
 * only records the text, and only for codes -1 and -3.
 */
package com.mivoro.soundeffect;

final class AudioPlayerItemListener implements TrackLoadListener5 {
	final Audio103518 activity;
	final AudioItem item;

	AudioPlayerItemListener(Audio103518 audioPlayer, AudioItem audioItem) {
		this.activity = audioPlayer;
		this.item = audioItem;
	}

	@Override
	public final void onTrackReady(StreamMetadata streamMetadata) {
		this.activity.postTrackInfo(this.item, streamMetadata);
	}

	@Override
	public final void onError(String str, int errorCode) {
		String message = "onError: " + errorCode + " for: " + str;
		switch (errorCode) {
		case -3:
		case -1:
			// lastHtml holds only the latest such string and overwrites any earlier one; every
			// other code changes nothing.
			this.activity.lastHtml = str;
			break;
		default:
			break;
		}
	}
}
