/*
 * Clears the Audio103503 activity's showingTrackInfo flag on any button click of its dialog.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class DismissClickListenerAlt implements DialogInterface.OnClickListener
{
	final Audio103503 audio;

	DismissClickListenerAlt(Audio103503 audio)
	{
		this.audio = audio;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		audio.showingTrackInfo = false;
	}
}
