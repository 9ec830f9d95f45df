package com.mivoro.soundeffect;

/**
 * Track info listener that also handles a missing result via onMetadata(null).
 */
final class TrackInfoCallback3 implements MetadataListener {
	final AudioItem item;
	final Audio103508 audio;
	
	TrackInfoCallback3(Audio103508 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		audio.removeDialog(3);
		Audio103508.clearTrackInfo(audio);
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
		audio.trackInfoSource = this.item.getSource();
		Audio103508.resetTrackInfo(audio);
		// The flag is set before dismissTrackInfo and showDialog run.
		audio.showingTrackInfo = true;
		Audio103508.dismissTrackInfo(audio);
		audio.showDialog(2);
	}
}
