/*
 * Closes dialog 3 on an Audio103503 activity and shows a long toast about the failed track-info
 * lookup.
 */
package com.mivoro.soundeffect;

import android.widget.Toast;

final class TrackInfoErrorRunnableAlt implements Runnable
{
	final Audio103503 audio;

	TrackInfoErrorRunnableAlt(Audio103503 audio)
	{
		this.audio = audio;
	}

	@Override
	public void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
