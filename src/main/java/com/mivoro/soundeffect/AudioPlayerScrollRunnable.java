/*
 * Scrolls the given ScrollView to x 0 and to the activity's infoScrollY, which is read when the
 * runnable runs, not when it is built.
 */
package com.mivoro.soundeffect;

import android.widget.ScrollView;

final class AudioPlayerScrollRunnable implements Runnable {
	final Audio103518 activity;
	final ScrollView scrollView;

	AudioPlayerScrollRunnable(Audio103518 audioPlayer, ScrollView scrollView) {
		this.activity = audioPlayer;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		this.scrollView.scrollTo(0, this.activity.infoScrollY);
	}
}
