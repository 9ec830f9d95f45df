package com.mivoro.soundeffect;

/**
 * Runnable that shows the track info dialog without metadata.
 */
final class TrackInfoRunnable2 implements Runnable {
	final AudioItem item;
	final Audio103508 audio;
	
	TrackInfoRunnable2(Audio103508 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// This shows the same fields as a null metadata result, but releaseInfoTask runs before
		// the fields are filled.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.releaseInfoTask();
		audio.trackInfoTitle = this.item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.getDescription();
		audio.prepareTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
