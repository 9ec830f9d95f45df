package com.mivoro.soundeffect;

final class ShowTrackInfoTask implements Runnable {
	final Audio103515 audio;
	final AudioItem item;

	ShowTrackInfoTask(Audio103515 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Only title and description are known here. Every other field is set to an empty string.
		audio.clearTrackInfo();
		audio.releaseInfoTask();

		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		audio.prepareTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
