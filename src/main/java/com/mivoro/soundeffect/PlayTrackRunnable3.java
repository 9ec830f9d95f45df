package com.mivoro.soundeffect;

/**
 * Runnable that shows the track info dialog for an item and its stream metadata.
 * Posted to the main UI thread.
 */
final class PlayTrackRunnable3 implements Runnable {
	final Audio103514 activity;
	final AudioItem item;
	final StreamMetadata trackDetails;
	
	PlayTrackRunnable3(final Audio103514 activity, final AudioItem item, final StreamMetadata trackDetails) {
		this.activity = activity;
		this.item = item;
		this.trackDetails = trackDetails;
	}
	
	@Override
	public void run() {
		// Dialog 3 is closed first. The fields are filled before dialog 2 is shown, and more info
		// is requested only after it is up.
		activity.removeDialog(3);
		
		Audio103514.postTrackInfo(activity, item, trackDetails);
		Audio103514.prepareTrackInfo(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Audio103514.requestTrackInfo(activity, item.getId());
	}
}
