package com.mivoro.soundeffect;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Background task to update cache state for all playlist items.
 */
final class CacheRefreshTask3 extends AsyncTask {
	Audio103508 audio;
	
	@Override
	protected final void onCancelled() {}
	
	@Override
	protected final Object doInBackground(final Object[] params) {
		boolean anyChanges = false;
		// Without a playlist or cache service the task reports no change, and the list is not
		// refreshed.
		if (audio.playlist == null || audio.audioCacheService == null) {
			return Boolean.valueOf(anyChanges);
		}
		boolean streaming = PlaybackPrefs.isStreamingEnabled();
		boolean queue = PlaybackPrefs.isQueueEnabled();
		if (audio.audioService != null) {
			// Unless the service is playing this same playlist, current is the empty item and no
			// row counts as current.
			boolean onPlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
			AudioItem current = onPlaylist ? audio.audioService.getCurrentItem() : AudioItem.emptyItem();
			int playlistSize = audio.playlist.size();
			int i = 0;
			// Cancellation is checked before each item; changes already made are kept.
			while (i < playlistSize && !this.isCancelled()) {
				final AudioItem item = audio.playlist.getItem(i);
				if (item != null) {
					String itemMediaId = item.getMediaId();
					boolean isCurrent = item.isSameItem(current);
					if (audio.audioCacheService.contains(itemMediaId))
					{
						final CacheItem info = audio.audioCacheService.get(itemMediaId);
						// The cached flag is cleared for every item except protected tracks while
						// streaming is enabled.
						if (info.isCached() && !(streaming && Audio103508.isProtectedTrack(audio, itemMediaId))) {
							audio.audioCacheService.setCached(itemMediaId, false);
							anyChanges = true;
						}
						CacheState status = info.getState();
						// QUEUED items are re-queued only while queueing is enabled and their
						// cache file is incomplete.
						if (queue && status == CacheState.QUEUED) {
							if (item.isCacheable() && !item.getCacheFile().isComplete()) {
								audio.audioCacheService.queueDownload(item.getMediaId(), false, false);
							}
						}
						else if ((status == CacheState.PLAYING || status == CacheState.STREAMING) && (!onPlaylist || !isCurrent)) {
							// A PLAYING or STREAMING state on any item other than the service's
							// current one becomes STOPPED.
							audio.audioCacheService.setState(itemMediaId, CacheState.STOPPED);
							anyChanges = true;
						}
					}
					// The current item then gets its live state; if the service is neither playing
					// nor paused, its state is unchanged.
					if (onPlaylist && isCurrent) {
						if (audio.audioService.isPlaying()) {
							if (audio.audioService.isStreaming()) {
								audio.audioCacheService.setState(itemMediaId, CacheState.STREAMING);
								anyChanges = true;
							}
							else {
								audio.audioCacheService.setState(itemMediaId, CacheState.PLAYING);
								anyChanges = true;
							}
						}
						else if (audio.audioService.isPaused()) {
							audio.audioCacheService.setState(itemMediaId, CacheState.PAUSED);
							anyChanges = true;
						}
					}
				}
				++i;
			}
		}
		else {
			// With no playback service, only cached flags are cleared and states stay as they are.
			int playlistSize = audio.playlist.size();
			int i = 0;
			while (i < playlistSize && !this.isCancelled()) {
				final AudioItem item = audio.playlist.getItem(i);
				if (item != null) {
					String protectedId = item.getMediaId();
					if (audio.audioCacheService.contains(protectedId) && audio.audioCacheService.get(protectedId).isCached() && (!streaming || !Audio103508.isProtectedTrack(audio, protectedId))) {
						audio.audioCacheService.setCached(protectedId, false);
						anyChanges = true;
					}
				}
				++i;
			}
		}
		return Boolean.valueOf(anyChanges);
	}
	
	@Override
	protected final void onPostExecute(final Object o) {
		final boolean changed = ((Boolean)o).booleanValue();
		// A cancelled task or a scan with no changes skips notifyDataSetChanged.
		if (!this.isCancelled() && changed) {
			final ListAdapter adapter = audio.getListAdapter();
			if (adapter != null) {
				((BaseAdapter)adapter).notifyDataSetChanged();
			}
		}
	}
}
