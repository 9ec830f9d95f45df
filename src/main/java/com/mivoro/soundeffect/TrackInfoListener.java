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
	public void onTrackInfoReady(final TrackInfo trackInfo) {
		// Closes dialog 3 and resets the fields before filling them, so values from an earlier
		// track do not remain.
		activity.removeDialog(3);
		Audio103514.resetTrackInfoFields(activity);
		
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
		activity.trackInfoUrl = item.getUrl();
					
		// prepare the textual display to be loaded into the dialog
		Audio103514.prepareTrackInfo(activity);
		
		// set the flag that indicates we're showing this dialog
		activity.showingTrackInfo = true;
		
		// update the UI
		Audio103514.refreshTrackInfoViews(activity);
	
		// show the dialog
		activity.showDialog(2);
	}
}
