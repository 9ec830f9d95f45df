/*
 * Clears the Audio103503 activity's showingTrackInfo flag when the dialog it listens to is
 * cancelled.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class DismissCancelListenerAlt implements DialogInterface.OnCancelListener
{
	final Audio103503 audio;

	DismissCancelListenerAlt(Audio103503 audio)
	{
		this.audio = audio;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		audio.showingTrackInfo = false;
	}
}
