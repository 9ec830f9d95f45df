/*
 * Walks the activity's playlist on a background thread and brings each item's cache-service record
 * in line with the cache preference and the playback service. With a playback service it clears
 * stale cached flags, starts downloads for queued items while prefetch is on, stops items still
 * marked as playing that are no longer current, and marks the current item as streaming, playing
 * or paused. Without a playback service it only clears cached flags. The loop checks for
 * cancellation on each item, and onPostExecute refreshes the list only if some write happened.
 */
package com.mivoro.soundeffect;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Background task to update cache state for all playlist items.
 */
final class CacheRefreshTask3 extends AsyncTask {
	/**
	 * Not set by any constructor, so it must be assigned before execute; otherwise the first
	 * access in doInBackground throws a NullPointerException.
	 */
	Audio103508 audio;
	
	@Override
	protected final void onCancelled() {}
	
	@Override
	protected final Object doInBackground(final Object[] params) {
		boolean anyChanges = false;
		// A missing playlist or cache service returns false, so onPostExecute leaves the list
		// untouched.
		if (audio.playlist == null || audio.audioCacheService == null) {
			return Boolean.valueOf(anyChanges);
		}
		boolean streaming = PreferenceFlags.isCacheEnabled();
		boolean queue = PreferenceFlags.isPrefetchEnabled();
		if (audio.audioService != null) {
			// When the service plays a different playlist, any item here still marked PLAYING or
			// STREAMING is set to STOPPED, whatever isSame returns.
			boolean onPlaylist = audio.playlist.containsItemsOf(audio.audioService.getPlaylist());
			AudioItem current = onPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
			int playlistSize = audio.playlist.size();
			int i = 0;
			while (i < playlistSize && !this.isCancelled()) {
				final AudioItem item = audio.playlist.getItem(i);
				if (item != null) {
					String itemMediaId = item.getUrl();
					boolean isCurrent = AudioItem.isSame(item, current);
					if (audio.audioCacheService.hasItem(itemMediaId))
					{
						final CacheItem info = audio.audioCacheService.getItem(itemMediaId);
						// The cached flag is cleared for every item except those whose file is in
						// the cache while caching is enabled.
						if (info.isCached() && !(streaming && audio.isCached(itemMediaId))) {
							audio.audioCacheService.setCached(itemMediaId, false);
							anyChanges = true;
						}
						CacheState status = info.getState();
						// QUEUED items are downloaded only while prefetch is enabled and they are
						// not live streams.
						if (queue && status == CacheState.QUEUED) {
							if (item.isCacheable() && !item.getUrlType().isStream()) {
								audio.audioCacheService.download(item.getUrl(), false, false);
							}
						}
						else if ((status == CacheState.PLAYING || status == CacheState.STREAMING) && (!onPlaylist || !isCurrent)) {
							audio.audioCacheService.setStatus(itemMediaId, CacheState.STOPPED);
							anyChanges = true;
						}
					}
					// This runs whether or not the item has a cache record. A service that is
					// neither playing nor paused leaves the status unchanged, and each write sets
					// anyChanges even if the status already matched.
					if (onPlaylist && isCurrent) {
						if (audio.audioService.isPlaying()) {
							if (audio.audioService.isStreaming()) {
								audio.audioCacheService.setStatus(itemMediaId, CacheState.STREAMING);
								anyChanges = true;
							}
							else {
								audio.audioCacheService.setStatus(itemMediaId, CacheState.PLAYING);
								anyChanges = true;
							}
						}
						else if (audio.audioService.isPaused()) {
							audio.audioCacheService.setStatus(itemMediaId, CacheState.PAUSED);
							anyChanges = true;
						}
					}
				}
				++i;
			}
		}
		else {
			int playlistSize = audio.playlist.size();
			int i = 0;
			while (i < playlistSize && !this.isCancelled()) {
				final AudioItem item = audio.playlist.getItem(i);
				if (item != null) {
					String protectedId = item.getUrl();
					// This is the same rule as the first branch: !streaming || !isCached is
					// equivalent to !(streaming && isCached).
					if (audio.audioCacheService.hasItem(protectedId) && audio.audioCacheService.getItem(protectedId).isCached() && (!streaming || !audio.isCached(protectedId))) {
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
		// The cast is sound because every return in doInBackground yields a Boolean.
		final boolean changed = ((Boolean)o).booleanValue();
		if (!this.isCancelled() && changed) {
			final ListAdapter adapter = audio.getListAdapter();
			if (adapter != null) {
				((BaseAdapter)adapter).notifyDataSetChanged();
			}
		}
	}
}
