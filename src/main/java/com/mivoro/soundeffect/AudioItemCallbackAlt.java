/*
 * Plays the same role as AudioItemCallback but for an Audio103503 activity: a ready track goes to
 * showTrackInfo, and errors -3 or -1 save the url in lastBad7Html.
 */
package com.mivoro.soundeffect;

final class AudioItemCallbackAlt implements TrackLoadListener5
{
	final Audio103503 audio;
	final AudioItem item;

	AudioItemCallbackAlt(Audio103503 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackReady(StreamMetadata source)
	{
		audio.showTrackInfo(item, source);
	}

	@Override
	public void onError(String url, int errorNum)
	{
		String message = "onError: " + errorNum + " for: " + url;
		switch ( errorNum )
		{
			case -3:
			case -1:
				audio.lastBad7Html = url;
				break;
		}
	}
}
