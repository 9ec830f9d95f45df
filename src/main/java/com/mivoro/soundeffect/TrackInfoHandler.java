/*
 * Receives looked-up metadata for one item on the Audio103515 screen: closes dialog 3, refills the
 * trackInfo fields from the item and result, then opens dialog 2.
 */
package com.mivoro.soundeffect;

final class TrackInfoHandler implements TrackInfoCallback8 {
	final Audio103515 audio;
	final AudioItem item;

	TrackInfoHandler(Audio103515 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataResult(TrackInfo result) {
		audio.removeDialog(3);
		audio.clearTrackInfo();

		audio.trackInfoTitle = item.getTitle();
		// A null result still opens the dialog, with artist, album and year empty; shoutcast is
		// always empty.
		if (null != result) {
			audio.trackInfoArtist = result.getArtist();
			audio.trackInfoAlbum = result.getAlbum();
			audio.trackInfoYear = result.getYear();
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		audio.prepareTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.releaseInfoTask();
		audio.showDialog(2);
	}
}
