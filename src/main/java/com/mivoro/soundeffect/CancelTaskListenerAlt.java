/*
 * Stops an Audio103503 activity's track-info task on dialog cancel, releasing it, clearing its
 * fields and removing dialog 3. Nothing happens if no task is set.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class CancelTaskListenerAlt implements DialogInterface.OnCancelListener
{
	final Audio103503 audio;

	CancelTaskListenerAlt(Audio103503 audio)
	{
		this.audio = audio;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		if ( audio.trackInfoTask != null )
		{
			audio.trackInfoTask.cancel(true);
			audio.releaseInfoTask();
			audio.clearTrackInfo();
			audio.removeDialog(3);
		}
	}
}
