/*
 * Shows the track-info dialog for one AudioItem without loaded metadata. It removes dialog 3,
 * resets the fields and releases the task, then shows dialog 2 with showingTrackInfo set.
 */
package com.mivoro.soundeffect;

final class AudioPlayerTrackRunnable implements Runnable {
	final Audio103518 activity;
	final AudioItem item;

	AudioPlayerTrackRunnable(Audio103518 audioPlayer, AudioItem audioItem) {
		this.activity = audioPlayer;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		// Unlike the metadata callback, this path releases the task before the fields are filled.
		this.activity.releaseInfoTask();
		this.activity.trackInfoTitle = this.item.getTitle();
		// Only title and description come from the item, and every other field is blank.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.getDescription();
		this.activity.prepareTrackInfoDialog();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
