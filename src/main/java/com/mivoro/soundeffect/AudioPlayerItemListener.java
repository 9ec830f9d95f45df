package com.mivoro.soundeffect;

final class AudioPlayerItemListener implements TrackLoadListener {
	final Audio103518 activity;
	final AudioItem item;

	AudioPlayerItemListener(Audio103518 audioPlayer, AudioItem audioItem) {
		this.activity = audioPlayer;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(StreamMetadata streamMetadata) {
		// The loaded metadata is passed on together with the item captured at construction.
		Audio103518.access$3700(this.activity, this.item, streamMetadata);
	}

	@Override
	public final void onError(String str, int errorCode) {
		String message = "onError: " + errorCode + " for: " + str;
		// Only codes -3 and -1 keep str in lastHtml. All other codes leave it unchanged.
		switch (errorCode) {
		case -3:
		case -1:
			this.activity.lastHtml = str;
			break;
		default:
			break;
		}
	}
}
