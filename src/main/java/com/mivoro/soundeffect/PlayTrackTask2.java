package com.mivoro.soundeffect;

final class PlayTrackTask2 implements Runnable {
	final Audio103516 audio;
	final AudioItem item;
	final StreamMetadata trackListener;

	PlayTrackTask2(Audio103516 audio, AudioItem item, StreamMetadata trackListener) {
		this.audio = audio;
		this.item = item;
		this.trackListener = trackListener;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.showTrackInfo(item, trackListener);
		audio.prepareTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		// Info is filled from the loaded metadata before dialog 2 opens. Then the url is only
		// compared with lastFetchedHtml; the answer is not used.
		audio.isNewHtml(item.getUrl());
	}
}
