/*
 * Fills an Audio103503 activity's track-info fields from a metadata result for one item and opens
 * dialog 2.
 */
package com.mivoro.soundeffect;

final class TrackInfoCallbackAlt implements TrackInfoCallback8
{
	final Audio103503 audio;
	final AudioItem item;

	TrackInfoCallbackAlt(Audio103503 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onMetadataResult(TrackInfo info)
	{
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.getTitle();
		// With a null result, artist, album and year are set to empty strings, and title and
		// description still come from the item.
		if ( info != null )
		{
			audio.trackInfoArtist = info.getArtist();
			audio.trackInfoAlbum = info.getAlbum();
			audio.trackInfoYear = info.getYear();
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		audio.prepareTrackInfoDialog();
		audio.showingTrackInfo = true;
		// The task is released only after the fields are filled and the flag is set.
		audio.releaseInfoTask();
		audio.showDialog(2);
	}
}
