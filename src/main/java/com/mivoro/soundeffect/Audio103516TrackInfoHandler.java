/*
 * Receives the looked-up metadata for one item and turns it into the track info dialog: closes
 * dialog 3, refills the activity's track fields from the item and result, then opens dialog 2.
 */
package com.mivoro.soundeffect;

final class Audio103516TrackInfoHandler implements TrackInfoCallback8 {
	final Audio103516 audio;
	final AudioItem item;

	Audio103516TrackInfoHandler(Audio103516 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataResult(TrackInfo result) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackTitle = item.getTitle();
		// A null result still opens the dialog, with artist, album and year empty; shoutcast is
		// always empty.
		if (null != result) {
			audio.trackArtist = result.getArtist();
			audio.trackAlbum = result.getAlbum();
			audio.trackYear = result.getYear();
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}

		audio.trackShoutcast = "";
		audio.trackDescription = item.getDescription();
		audio.prepareTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.releaseInfoTask();
		audio.showDialog(2);
	}
}
