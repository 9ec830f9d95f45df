package com.mivoro.soundeffect;

/**
 * Runnable that populates and shows the track info dialog.
 * Posted to the main UI thread.
 */
final class ShowTrackInfoRunnable4 implements Runnable {
	final Audio103514 activity;
	final AudioItem item;
	
	ShowTrackInfoRunnable4(final Audio103514 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void run() {
		activity.removeDialog(3);
		Audio103514.resetTrackInfoFields(activity);
		
		// update the UI immediately
		Audio103514.refreshTrackInfoViews(activity);
		
		// we at least have this much info
		activity.trackInfoTitle = item.getTitle();
		
		// track info could just be absent
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
					
		// shoutcast metadata isn't retrieved here
		activity.trackInfoShoutcast = "";
		activity.trackInfoUrl = item.getUrl();
					
		// prepare the textual display to be loaded into the dialog
		Audio103514.prepareTrackInfo(activity);
		
		// set the flag that indicates we're showing this dialog
		activity.showingTrackInfo = true;
		
		// show the dialog
		activity.showDialog(2);
	}
}
