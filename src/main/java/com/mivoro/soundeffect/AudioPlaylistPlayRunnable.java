package com.mivoro.soundeffect;

final class AudioPlaylistPlayRunnable implements Runnable {
	final Audio103520 activity;
	final AudioItem item;
	final StreamMetadata result;

	AudioPlaylistPlayRunnable(Audio103520 audioPlaylist, AudioItem audioItem,
			StreamMetadata streamMetadata) {
		this.activity = audioPlaylist;
		this.item = audioItem;
		this.result = streamMetadata;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and fills the info from the loaded result. It then opens dialog 2 and
		// compares the item url with lastHtml.
		this.activity.removeDialog(3);
		this.activity.setTrackInfo(this.item, this.result);
		this.activity.prepareTrackInfoDialog();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
		this.activity.isDifferentHtml(this.item.getUrl());
	}
}
