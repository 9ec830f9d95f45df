package com.mivoro.soundeffect;

import android.view.View;

/**
 * Runnable that toggles visibility of current time display.
 */
final class BlinkRunnable6 implements Runnable {
	final Audio103514 activity;
	BlinkRunnable6(final Audio103514 activity) { this.activity = activity; }

	/**
	 * Each run flips activity.blinkVisible, so two runs make one on/off blink. The flag changes on
	 * every blink, whatever the player is doing. With no view, nothing flips.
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
