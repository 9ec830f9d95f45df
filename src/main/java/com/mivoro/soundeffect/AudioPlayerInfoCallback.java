package com.mivoro.soundeffect;

final class AudioPlayerInfoCallback implements TrackInfoCallback {
	final Audio103518 activity;
	final AudioItem item;

	AudioPlayerInfoCallback(Audio103518 audioPlayer, AudioItem audioItem) {
		this.activity = audioPlayer;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is closed before the fields are filled and dialog 2 is opened.
		this.activity.removeDialog(3);
		Audio103518.access$5000(this.activity);
		this.activity.trackInfoTitle = this.item.getTitle();
		// A null trackInfo still opens the dialog, with artist, album and year blank.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.getArtist();
			this.activity.trackInfoAlbum = trackInfo.getAlbum();
			this.activity.trackInfoYear = trackInfo.getYear();
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoUrl = this.item.getUrl();
		Audio103518.access$4600(this.activity);
		// Set before showDialog(2). The cancel and click listeners clear it again.
		this.activity.showingTrackInfo = true;
		Audio103518.access$5300(this.activity);
		this.activity.showDialog(2);
	}
}
