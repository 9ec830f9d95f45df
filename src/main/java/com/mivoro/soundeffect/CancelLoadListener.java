package com.mivoro.soundeffect;

import android.content.DialogInterface;

/**
 * Dialog cancel listener for track info loading dialog.
 * Called when user presses back button to cancel loading.
 */
final class CancelLoadListener implements DialogInterface.OnCancelListener {
	final Audio103514 activity;
	CancelLoadListener(Audio103514 activity) { this.activity = activity; }
	
	@Override
	public void onCancel(final DialogInterface dialog) {
		// With no loader, a cancel does nothing, and dialog 3 is not removed here.
		if (activity.infoLoader != null) {
			activity.infoLoader.cancel(true);
			activity.releaseInfoTask();
			activity.clearTrackInfo();
			activity.removeDialog(3);
		}
	}
}
