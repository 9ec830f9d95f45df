/*
 * When run, scrolls the given ScrollView to x 0 and to the activity's trackInfoScrollY.
 */
package com.mivoro.soundeffect;

import android.widget.ScrollView;

/**
 * Runnable for scrolling a ScrollView.
 */
final class ScrollRunnable2 implements Runnable {
	final ScrollView view;
	final Audio103508 audio;
	
	ScrollRunnable2(Audio103508 audio, ScrollView view) {
		this.audio = audio;
		this.view = view;
	}
	
	@Override
	public final void run() {
		view.scrollTo(0, audio.trackInfoScrollY);
	}
}
