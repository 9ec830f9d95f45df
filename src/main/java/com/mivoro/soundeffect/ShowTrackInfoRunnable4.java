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
		activity.clearTrackInfo();
		
		// the failed task is dropped
		activity.releaseInfoTask();
		
		// we at least have this much info
		activity.trackInfoTitle = item.getTitle();
		
		// track info could just be absent
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
					
		// shoutcast metadata isn't retrieved here
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
					
		// prepare the textual display to be loaded into the dialog
		activity.prepareTrackInfoDialog();
		
		// set the flag that indicates we're showing this dialog
		activity.showingTrackInfo = true;
		
		// show the dialog
		activity.showDialog(2);
	}
}
