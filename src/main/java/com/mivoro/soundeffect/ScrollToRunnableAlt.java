package com.mivoro.soundeffect;

import android.widget.ScrollView;

/**
 * Restores the saved vertical scroll of the track info view. The horizontal offset is always 0.
 */
final class ScrollToRunnableAlt implements Runnable
{
	final Audio103503 audio;
	final ScrollView scrollView;

	ScrollToRunnableAlt(Audio103503 audio, ScrollView scrollView)
	{
		this.audio = audio;
		this.scrollView = scrollView;
	}

	@Override
	public void run()
	{
		// Scroll the scroll view back to the saved position
		scrollView.scrollTo(0, audio.trackInfoScrollY);
	}
}
