package com.mivoro.soundeffect;

import android.content.DialogInterface;

/**
 * Dialog click listener for track info dialog.
 * Called when user taps a dialog button.
 */
final class DialogClickListener2 implements DialogInterface.OnClickListener {
	final Audio103514 activity;
	DialogClickListener2(Audio103514 activity) { this.activity = activity; }
	
	/**
	 * Every button, whatever its value of which, clears the flag the same way.
	 */
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// update the "showing info" flag
		activity.showingTrackInfo = false;
	}
}
