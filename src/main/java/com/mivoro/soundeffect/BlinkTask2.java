/*
 * Each run flips timeCurrent between visible and invisible, so repeated runs make it blink;
 * nothing changes while timeCurrent is null.
 */
package com.mivoro.soundeffect;

import android.view.View;

final class BlinkTask2 implements Runnable {
	final Audio103516 audio;

	BlinkTask2(Audio103516 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		if (audio.timeCurrent != null) {
			if (audio.blinkVisible) {
				audio.timeCurrent.setVisibility(View.VISIBLE);
			} else {
				audio.timeCurrent.setVisibility(View.INVISIBLE);
			}
			audio.blinkVisible = !audio.blinkVisible;
		}
	}
}
