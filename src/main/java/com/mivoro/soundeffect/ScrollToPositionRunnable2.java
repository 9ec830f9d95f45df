package com.mivoro.soundeffect;

import android.widget.ScrollView;

/**
 * Runnable that scrolls ScrollView to saved position.
 */
final class ScrollToPositionRunnable2 implements Runnable {
	final Audio103514 activity;
	final ScrollView scrollView;
	
	ScrollToPositionRunnable2(final Audio103514 activity, final ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}
	
	/**
	 * X is always 0; only the vertical offset in trackInfoScrollY is restored.
	 */
	@Override
	public void run() {
		// apply the saved scrolled position
		scrollView.scrollTo(0, activity.trackInfoScrollY);	
	}
}
