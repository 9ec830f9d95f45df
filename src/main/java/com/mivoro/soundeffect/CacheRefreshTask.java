/*
 * Reconciles the cache service's per-item flags and states with the activity's playlist on a
 * background thread and returns whether anything changed. With a playback service it clears stale
 * cached flags, starts prefetches for queued items, stops entries no longer current and marks the
 * current one as playing, streaming or paused; without one it only clears stale cached flags. A
 * true result makes onPostExecute refresh the list adapter.
 */
package com.mivoro.soundeffect;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask {
    /**
     * Must be set before execute, since doInBackground dereferences it without a check.
     */
    Audio103498 audio;
    
    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed = false;
        boolean autoDelete;
        boolean preFetch;
        CacheItem cacheItem;
        CacheState status;
        // Without a playlist or cache service nothing is touched and false is returned.
        if (this.audio.playlist != null && this.audio.audioCacheService != null) {
            autoDelete = PreferenceFlags.isCacheEnabled();
            preFetch = PreferenceFlags.isPrefetchEnabled();
            boolean playbackActive = this.audio.audioService != null;
            if (playbackActive) {
                // When hasCurrent is false, the empty item stands in for the current one, and
                // every entry is treated as not current by the checks below.
                boolean hasCurrent = this.audio.playlist.containsItemsOf(this.audio.audioService.getPlaylist());
                AudioItem currentItem = hasCurrent ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
                int count = this.audio.playlist.size();
                // isCancelled is checked on each pass, so a cancel stops the loop between items;
                // changes already made stay.
                for (int i = 0; i < count && !this.isCancelled(); i++) {
                    AudioItem item = this.audio.playlist.getItem(i);
                    if (item != null) {
                        String key = item.getUrl();
                        boolean isCurrent = AudioItem.isSame(item, currentItem);
                        if (this.audio.audioCacheService.hasItem(key)) {
                            cacheItem = this.audio.audioCacheService.getItem(key);
                            // The cached flag is cleared unless caching is on and isCachedLocally
                            // holds for the key.
                            if (cacheItem.isCached() && !(autoDelete && this.audio.isCachedLocally(key))) {
                                this.audio.audioCacheService.setCached(key, false);
                                changed = true;
                            }
                            status = cacheItem.getState();
                            if (preFetch && status == CacheState.QUEUED) {
                                // Prefetch only downloads queued cacheable items that are not live
                                // streams.
                                if (item.isCacheable() && !item.getUrlType().isStream()) {
                                    this.audio.audioCacheService.download(item.getUrl(), false, false);
                                }
                            } else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
                                // Example: an entry left PLAYING whose item is not the current one
                                // is set to STOPPED, and changed becomes true.
                                if (!hasCurrent || !isCurrent) {
                                    this.audio.audioCacheService.setStatus(key, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // Runs even when hasItem was false for the key; a player that is neither
                        // playing nor paused leaves the status unchanged.
                        if (hasCurrent && isCurrent) {
                            if (this.audio.audioService.isPlaying()) {
                                if (!this.audio.audioService.isStreaming()) {
                                    this.audio.audioCacheService.setStatus(key, CacheState.PLAYING);
                                    changed = true;
                                } else {
                                    this.audio.audioCacheService.setStatus(key, CacheState.STREAMING);
                                    changed = true;
                                }
                            } else if (this.audio.audioService.isPaused()) {
                                this.audio.audioCacheService.setStatus(key, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a playback service, only the cached flag is reconciled, by the same rule
                // as above.
                int count = this.audio.playlist.size();
                for (int j = 0; j < count && !this.isCancelled(); j++) {
                    AudioItem item = this.audio.playlist.getItem(j);
                    if (item != null) {
                        String key = item.getUrl();
                        if (this.audio.audioCacheService.hasItem(key) && this.audio.audioCacheService.getItem(key).isCached() && !(autoDelete && this.audio.isCachedLocally(key))) {
                            this.audio.audioCacheService.setCached(key, false);
                            changed = true;
                        }
                    }
                }
            }
        }
        return changed;
    }
    
    @Override
    protected final void onCancelled() {
    }
    
    @Override
    protected final void onPostExecute(Object result) {
        // onPostExecute runs on the UI thread, so the adapter is notified here rather than from
        // doInBackground.
        boolean changed = ((Boolean) result).booleanValue();
        if (!this.isCancelled() && changed) {
            BaseAdapter listAdapter = (BaseAdapter) this.audio.getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }
}
