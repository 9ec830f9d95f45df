/*
 * Mirrors the playback position of the audio service on Audio103520's seek bar and time label.
 * While playing, it posts progressUpdater again after 1000 ms, so the refresh loop ends once
 * playback stops.
 */
package com.mivoro.soundeffect;

final class AudioPlaylistProgressRunnable implements Runnable {
	final Audio103520 activity;

	AudioPlaylistProgressRunnable(Audio103520 audioPlaylist) {
		this.activity = audioPlaylist;
	}

	@Override
	public final void run() {
		if (this.activity.audioService != null) {
			if (this.activity.seekBar != null) {
				int position = this.activity.audioService.getCurrentPosition();
				// A position of -1 still goes to the seek bar, but the label is set to 0:00.
				if (position != -1) {
					this.activity.seekBar.setProgress(position);
					this.activity
							.setTimeCurrent(TimeFormatter.format(position));
				} else {
					this.activity.seekBar.setProgress(position);
					this.activity.setTimeCurrent("0:00");
				}
				if (this.activity.audioService.isPlaying()) {
					this.activity.seekBar.postDelayed(
							this.activity.progressUpdater, 1000L);
				}
			} else {
				// With no seek bar, refreshPlaybackUi is called instead and nothing is reposted.
				this.activity.refreshPlaybackUi();
			}
		}
	}
}
