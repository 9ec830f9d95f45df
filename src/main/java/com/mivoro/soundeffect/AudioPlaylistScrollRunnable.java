/*
 * Scrolls the given ScrollView to x 0 and to Audio103520's infoScrollY, which is read when the
 * runnable runs rather than when it is constructed.
 */
package com.mivoro.soundeffect;

import android.widget.ScrollView;

final class AudioPlaylistScrollRunnable implements Runnable {
	final Audio103520 activity;
	final ScrollView scrollView;

	AudioPlaylistScrollRunnable(Audio103520 audioPlaylist, ScrollView scrollView) {
        this.activity = audioPlaylist;
        this.scrollView = scrollView;
    }

	@Override
	public final void run() {
		this.scrollView.scrollTo(0, this.activity.infoScrollY);
	}
}
