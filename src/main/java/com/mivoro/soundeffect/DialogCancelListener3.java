package com.mivoro.soundeffect;

import android.content.DialogInterface;

/**
 * Dialog cancel listener for track info dialog.
 * Called when user presses back button to dismiss dialog.
 */
final class DialogCancelListener3 implements DialogInterface.OnCancelListener {
	final Audio103514 activity;
	DialogCancelListener3(Audio103514 activity) { this.activity = activity; }

	/**
	 * Back-dismissal path. With DialogClickListener2, the flag ends up false however the dialog
	 * closes.
	 */
	@Override
	public void onCancel(final DialogInterface dialog) {
		// update the "showing info" flag
		activity.showingTrackInfo = false;
	}
}
