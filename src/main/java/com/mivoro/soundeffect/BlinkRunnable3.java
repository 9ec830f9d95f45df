package com.mivoro.soundeffect;

import android.view.View;

/**
 * Alternating time text visibility (blink effect).
 */
final class BlinkRunnable3 implements Runnable {
	final Audio103508 audio;
	
	BlinkRunnable3(Audio103508 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// Each run flips blinkVisible, so repeated posts alternate VISIBLE (0) and INVISIBLE (4).
		if (audio.timeCurrentView != null) {
			if (audio.blinkVisible) {
				audio.timeCurrentView.setVisibility(View.VISIBLE);
			}
			else {
				audio.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			audio.blinkVisible = !audio.blinkVisible;
		}
	}
}
