package com.mivoro.soundeffect;

/**
 * Runnable to show track info callback result.
 */
final class TrackLoadRunnable implements Runnable {
	final AudioItem item;
	final StreamMetadata listener;
	final Audio103508 audio;
	
	TrackLoadRunnable(Audio103508 audio, AudioItem item, StreamMetadata listener) {
		this.audio = audio;
		this.item = item;
		this.listener = listener;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed first, and showingTrackInfo is already true when dialog 2 is shown.
		audio.removeDialog(3);
		audio.setTrackInfo(item, listener);
		audio.prepareTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		// Only compares the url with lastHtml; the answer is not used.
		audio.isNewHtml(item.getUrl());
	}
}
