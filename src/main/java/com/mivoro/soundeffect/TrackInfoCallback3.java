package com.mivoro.soundeffect;

/**
 * Track info listener that also handles a missing result via onMetadataResult(null).
 */
final class TrackInfoCallback3 implements TrackInfoCallback8 {
	final AudioItem item;
	final Audio103508 audio;
	
	TrackInfoCallback3(Audio103508 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataResult(final TrackInfo metadata) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = this.item.getTitle();
		// A null result still opens dialog 2, with artist, album and year blank.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.getArtist();
			audio.trackInfoAlbum = metadata.getAlbum();
			audio.trackInfoYear = metadata.getYear();
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// No shoutcast text comes from this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.getDescription();
		audio.prepareTrackInfoDialog();
		// The flag is set before releaseInfoTask and showDialog run.
		audio.showingTrackInfo = true;
		audio.releaseInfoTask();
		audio.showDialog(2);
	}
}
