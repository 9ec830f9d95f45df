package com.mivoro.soundeffect;

/**
 * Runnable that shows the track info dialog for a loaded track.
 */
final class TrackLoadRunnable2 implements Runnable {
	final AudioItem item;
	final StreamMetadata listener;
	final Audio103509 audio;

	TrackLoadRunnable2(Audio103509 audio, AudioItem item, StreamMetadata listener) {
		this.audio = audio;
		this.item = item;
		this.listener = listener;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first; showingTrackInfo is already true before dialog 2 is shown.
		audio.removeDialog(3);
		audio.setTrackInfo(item, listener);
		audio.prepareTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		// Only compares the url with lastBadHtml; the answer is not used.
		audio.isNewBadHtml(item.getUrl());
	}
}
