package com.mivoro.soundeffect;

import android.view.View;

/**
 * Runnable that toggles visibility of current time display.
 */
final class AltBlinkRunnable implements Runnable {
	final Audio103515 activity;
	AltBlinkRunnable(final Audio103515 activity) { this.activity = activity; }

	/**
	 * Each run flips blinkVisible, so two runs make one on/off blink. The field changes on every
	 * blink regardless of player state. With no view, nothing flips.
	 */
	@Override
	public void run() {
		// null check is a good idea
		if (activity.currentTimeView != null) {
			// boolean value tells whether the meter is "on" or "off"
			if (activity.blinkVisible) {
				// set the meter text to be visible
				activity.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				// make the text invisible
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			}
			
			// made it here - time to toggle the visibility state
			activity.blinkVisible = !activity.blinkVisible;
		}
	}	
}
