package com.mivoro.soundeffect;

/**
 * Listener for background track info loading.
 */
final class TrackInfoListener implements TrackInfoCallback8 {
	final Audio103514 activity;
	final AudioItem item;
	
	TrackInfoListener(final Audio103514 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onMetadataResult(final TrackInfo trackInfo) {
		// Closes dialog 3 and resets the fields before filling them, so values from an earlier
		// track do not remain.
		activity.removeDialog(3);
		activity.clearTrackInfo();
		
		// we at least have this much info
		activity.trackInfoTitle = item.getTitle();
		
		// A null trackInfo counts as missing info; empty strings keep the fields non-null.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.getArtist();
			activity.trackInfoAlbum = trackInfo.getAlbum();
			activity.trackInfoYear = trackInfo.getYear();
		} else {				
			// track info could just be absent
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		// shoutcast metadata isn't retrieved here
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
					
		// prepare the textual display to be loaded into the dialog
		activity.prepareTrackInfoDialog();
		
		// set the flag that indicates we're showing this dialog
		activity.showingTrackInfo = true;
		
		// the finished task is dropped
		activity.releaseInfoTask();
	
		// show the dialog
		activity.showDialog(2);
	}
}
