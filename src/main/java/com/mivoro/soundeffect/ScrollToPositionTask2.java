/*
 * Scrolls the given ScrollView to x 0 and the Audio103515 screen's trackInfoScrollY, read at run
 * time.
 */
package com.mivoro.soundeffect;

import android.widget.ScrollView;

final class ScrollToPositionTask2 implements Runnable {
	final Audio103515 audio;
	final ScrollView view;

	ScrollToPositionTask2(Audio103515 audio, ScrollView view) {
		this.audio = audio;
		this.view = view;
	}

	@Override
	public final void run() {
		view.scrollTo(0, audio.trackInfoScrollY);
	}
}
