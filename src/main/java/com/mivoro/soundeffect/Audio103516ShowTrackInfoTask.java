package com.mivoro.soundeffect;

final class Audio103516ShowTrackInfoTask implements Runnable {

	final Audio103516 audio;
	final AudioItem item;

	Audio103516ShowTrackInfoTask(Audio103516 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		// The info task is released before filling. Only title and description are known, and the rest
		// stay empty.
		audio.releaseInfoTask();

		audio.trackTitle = item.getTitle();
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.getDescription();
		audio.prepareTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
