package com.mivoro.soundeffect;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Uncaches playlist items that should no longer be cached (dynamic caching)
// and keeps the cache states of queued and currently playing items up to date.
final class CacheRefreshTask7 extends AsyncTask {
	/**
	 * Must be set before execute, because doInBackground uses it without a null check.
	 */
	Audio103515 audio;
	
	@Override
	protected final Object doInBackground(Object[] params) {
		boolean change = false;

		// Without a playlist or a cache service nothing changes, and false is returned.
		if (null != audio.playlist && null != audio.audioCacheService) {
			final boolean dynamic = PreferenceFlags.isCacheEnabled();
			final boolean download = PreferenceFlags.isPrefetchEnabled();
			final int len = audio.playlist.size();

			if (null != audio.audioService) {
				final boolean include = audio.playlist.containsItemsOf(audio.audioService.getPlaylist());
				// current matters only when include is true, and both later uses test include
				// first.
				final AudioItem currentItem = include? audio.audioService.getCurrentItem(): AudioItem.empty();

				for (int i = 0; i < len && !isCancelled(); i++) {
					final AudioItem item = audio.playlist.getItem(i);
					if (null == item) continue;
					final String id = item.getUrl();
					final boolean current = AudioItem.isSame(item, currentItem);

					if (audio.audioCacheService.hasItem(id)) {
						final CacheItem status = audio.audioCacheService.getItem(id);

						// If item is cached, make sure it should be cached.
						if (status.isCached()) {
							// The cached flag is cleared when dynamic caching is off or
							// isCached rejects the id.
							if (!dynamic || !audio.isCached(id)) {
								audio.audioCacheService.setCached(id, false);
								change = true;
							}
						}

						// Queue the download of a queued item, or stop an item that is no longer playing.
						final CacheState state = status.getState();

						if (download && state == CacheState.QUEUED) {
							// Download the item if necessary.
							if (item.isCacheable() && !item.getUrlType().isStream()) {
								audio.audioCacheService.download(item.getUrl(), false, false);
							}
						} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)) {
							// A PLAYING or STREAMING entry is stopped unless it is the service's
							// current item in this playlist.
							if (!include || !current) {
								audio.audioCacheService.setStatus(id, CacheState.STOPPED);
								change = true;
							}
						}
					}

					// Update the state of the currently playing item.
					if (include && current) {
						if (audio.audioService.isPlaying()) {
							if (audio.audioService.isStreaming()) {
								audio.audioCacheService.setStatus(id, CacheState.STREAMING);
								change = true;
							} else {
								audio.audioCacheService.setStatus(id, CacheState.PLAYING);
								change = true;
							}
						} else if (audio.audioService.isPaused()) {
							audio.audioCacheService.setStatus(id, CacheState.PAUSED);
							change = true;
						}
					}
				}
			} else {
				// Without the audio service only cached flags are corrected, and play states stay
				// as they are.
				for (int i = 0; i < len && !isCancelled(); i++) {
					final AudioItem item = audio.playlist.getItem(i);
					if (null == item) continue;
					final String id = item.getUrl();
					if (audio.audioCacheService.hasItem(id)) {
						final CacheItem status = audio.audioCacheService.getItem(id);

						// If item is cached, make sure it should be cached.
						if (status.isCached()) {
							if (!dynamic || !audio.isCached(id)) {
								audio.audioCacheService.setCached(id, false);
								change = true;
							}
						}
					}
				}
			}
		}

		return new Boolean(change);
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(Object result) {
		final Boolean change = (Boolean)result;

		// Refresh the playlist view when cache states have changed.
		if (!isCancelled() && change) {
			final BaseAdapter adapter = (BaseAdapter)audio.getListAdapter();
			if (null != adapter)
				adapter.notifyDataSetChanged();
		}
	}
	
}
