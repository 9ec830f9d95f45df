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
		// Dialog 3 is closed first. The fields are filled before dialog 2 is shown.
		activity.removeDialog(3);
		
		activity.showTrackMetadata(item, trackDetails);
		activity.prepareTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		// Only compares the url with lastHtml; the answer is not used.
		activity.isNewMetadata(item.getUrl());
	}
}
