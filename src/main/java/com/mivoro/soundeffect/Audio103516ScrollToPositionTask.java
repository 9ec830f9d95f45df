/*
 * Scrolls the given ScrollView to x 0 and the activity's trackInfoScrollY, reading that offset
 * when run rather than when built.
 */
package com.mivoro.soundeffect;

import android.widget.ScrollView;

final class Audio103516ScrollToPositionTask  implements Runnable {
	final Audio103516 audio;
	final ScrollView view;

	Audio103516ScrollToPositionTask(Audio103516 audio, ScrollView view) {
		this.audio = audio;
		this.view = view;
	}

	@Override
	public final void run() {

		view.scrollTo(0, audio.trackInfoScrollY);
	}
}
