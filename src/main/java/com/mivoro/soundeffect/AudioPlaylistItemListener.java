/*
 * Passes loaded StreamMetadata for its AudioItem on to Audio103520's postTrackInfo. On error it
 * records the text only for codes -1 and -3.
 */
package com.mivoro.soundeffect;

final class AudioPlaylistItemListener implements TrackLoadListener5 {
	final Audio103520 activity;
	final AudioItem item;

	AudioPlaylistItemListener(Audio103520 audioPlaylist, AudioItem audioItem) {
		this.activity = audioPlaylist;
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
			// Each such error overwrites lastHtml with its string; all other codes leave it
			// unchanged.
			this.activity.lastHtml = str;
			break;
		default:
			break;
		}
	}
}
