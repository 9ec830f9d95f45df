package com.mivoro.soundeffect;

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
		// Each run flips trackInfoLoaded, so repeated posts alternate VISIBLE (0) and INVISIBLE (4).
		if (audio.timeCurrentView != null) {
			if (audio.trackInfoLoaded) {
				audio.timeCurrentView.setVisibility(0);
			}
			else {
				audio.timeCurrentView.setVisibility(4);
			}
			audio.trackInfoLoaded = !audio.trackInfoLoaded;
		}
	}
}
