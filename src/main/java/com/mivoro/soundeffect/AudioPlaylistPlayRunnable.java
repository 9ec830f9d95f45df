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
		// passes the item id to access$4100.
		this.activity.removeDialog(3);
		Audio103520.access$3200(this.activity, this.item, this.result);
		Audio103520.access$4600(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
		Audio103520.access$4100(this.activity, this.item.getId());
	}
}
