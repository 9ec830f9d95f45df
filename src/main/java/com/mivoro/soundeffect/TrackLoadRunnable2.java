package com.mivoro.soundeffect;

/**
 * Runnable that shows the track info dialog for a loaded track.
 */
final class TrackLoadRunnable2 implements Runnable {
	final AudioItem item;
	final TrackData listener;
	final Audio103509 audio;

	TrackLoadRunnable2(Audio103509 audio, AudioItem item, TrackData listener) {
		this.audio = audio;
		this.item = item;
		this.listener = listener;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first; showingTrackInfo is already true before dialog 2 is shown,
		// and the title is set afterwards.
		audio.removeDialog(3);
		Audio103509.describeTrack(audio, item, listener);
		Audio103509.resetTrackInfo(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Audio103509.setTrackTitle(audio, item.getMediaId());
	}
}
