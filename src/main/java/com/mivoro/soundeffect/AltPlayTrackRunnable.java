package com.mivoro.soundeffect;

/**
 * Runnable that shows the track info dialog for an item and its stream metadata.
 * Posted to the main UI thread.
 */
final class AltPlayTrackRunnable implements Runnable {
	final Audio103515 activity;
	final AudioItem item;
	final StreamMetadata trackDetails;
	
	AltPlayTrackRunnable(final Audio103515 activity, final AudioItem item, final StreamMetadata trackDetails) {
		this.activity = activity;
		this.item = item;
		this.trackDetails = trackDetails;
	}
	
	@Override
	public void run() {
		// Dialog 3 is closed first. The fields are filled before dialog 2 is shown, and the extra
		// info is requested only afterwards.
		activity.removeDialog(3);
		
		activity.setTrackInfo(item, trackDetails);
		activity.prepareTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		// Only compares the url with lastBadHtml; the answer is not used.
		activity.hasNewHtml(item.getUrl());
	}
}
