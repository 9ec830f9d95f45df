package com.mivoro.soundeffect;

/**
 * Runnable to show track info callback result.
 */
final class TrackLoadRunnable implements Runnable {
	final AudioItem item;
	final TrackData listener;
	final Audio103508 audio;
	
	TrackLoadRunnable(Audio103508 audio, AudioItem item, TrackData listener) {
		this.audio = audio;
		this.item = item;
		this.listener = listener;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed first, and showingTrackInfo is already true when dialog 2 is shown.
		audio.removeDialog(3);
		Audio103508.showTrackInfo(audio, item, listener);
		Audio103508.resetTrackInfo(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Audio103508.setTrackTitle(audio, item.getMediaId());
	}
}
