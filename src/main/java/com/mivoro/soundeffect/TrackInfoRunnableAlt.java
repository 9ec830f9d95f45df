/*
 * Opens the track-info dialog for one item on an Audio103503 activity, using only the item's own
 * title and description.
 */
package com.mivoro.soundeffect;

final class TrackInfoRunnableAlt implements Runnable
{
	final Audio103503 audio;
	final AudioItem item;

	TrackInfoRunnableAlt(Audio103503 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void run()
	{
		audio.removeDialog(3);
		audio.clearTrackInfo();
		// The task is released before the fields are filled, and artist, album, year and shoutcast
		// are all set to empty.
		audio.releaseInfoTask();
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		audio.prepareTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
