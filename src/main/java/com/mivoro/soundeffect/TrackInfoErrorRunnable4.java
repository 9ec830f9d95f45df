package com.mivoro.soundeffect;

import android.widget.Toast;

/**
 * Runnable that shows error when track info unavailable.
 * Posted to the main UI thread.
 */
final class TrackInfoErrorRunnable4 implements Runnable {
	final Audio103514 activity;
	TrackInfoErrorRunnable4(Audio103514 mainActivity) { this.activity = mainActivity; }
	
	@Override
	public void run() {
		// Closes dialog 3 before the toast. showingTrackInfo is left unchanged.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
