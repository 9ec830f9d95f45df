/*
 * Walks the Audio103506 playlist off the UI thread and brings each item's cache-service entry in
 * line with the caching preferences. When a player service is present it also checks against live
 * playback. With that service it clears stale cached flags, starts queued prefetch downloads,
 * stops stale playing entries and marks the current item; without it, it only clears stale flags.
 * The result tells whether any entry changed, and onPostExecute then refreshes the list unless the
 * task was cancelled.
 */
package com.mivoro.soundeffect;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

final class CacheSyncTask extends AsyncTask {
    /**
     * This class never assigns the screen field, so it must be set before the task runs;
     * doInBackground dereferences it without a null check.
     */
    Audio103506 audio;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        if (this.audio.playlist != null && this.audio.cacheService != null) {
            int size;
            String key;
            // Both preference flags are read once per pass, so a change during the pass applies
            // from the next run.
            boolean autoDelete = PreferenceFlags.isCacheEnabled();
            boolean prefetch = PreferenceFlags.isPrefetchEnabled();
            boolean updates = false;
            if (this.audio.audioService != null) {
                // Service-aware path
                boolean isLivePlaylist = this.audio.playlist.containsItemsOf(this
                        .audio.audioService.getPlaylist());
                // The service's current item is used only when the playlists match. Otherwise
                // currentItem is AudioItem.empty(), and each item's isSame check is made against
                // that value.
                AudioItem currentItem = isLivePlaylist ? this.audio.audioService
                        .getCurrentItem() : AudioItem.empty();
                size = this.audio.playlist.size();
                // The size is read once, so items added to the playlist during the pass are not
                // visited.
                for (int i = 0; i < size && !this.isCancelled(); i++) {
                    AudioItem item = this.audio.playlist.getItem(i);
                    if (item != null) {
                        key = item.getUrl();
                        boolean isCurrentItem = AudioItem.isSame(item, currentItem);
                        if (this.audio.cacheService.hasItem(key)) {
                            CacheItem cacheItem = this.audio.cacheService
                                    .getItem(key);
                            // A cached entry is marked uncached unless caching is on and its file
                            // is in the cache.
                            if (cacheItem.isCached()
                                    && (!autoDelete || !this.audio
                                            .isCached(key))) {
                                this.audio.cacheService.setCached(key, false);
                                updates = true;
                            }
                            // Example: with prefetch off, a QUEUED entry falls to the else-if,
                            // matches neither PLAYING nor STREAMING, and is left unchanged.
                            CacheState state = cacheItem.getState();
                            // With prefetch on, a QUEUED item starts downloading only if it is
                            // cacheable and not a live stream. Otherwise, a PLAYING or STREAMING
                            // entry that is not the live current item becomes STOPPED.
                            if (prefetch && state == CacheState.QUEUED) {
                                if (item.isCacheable()
                                        && !item.getUrlType()
                                                .isStream()) {
                                    // Starting a download does not set updates, so a pass that
                                    // only starts downloads returns false and the list is not
                                    // refreshed.
                                    this.audio.cacheService.download(
                                            item.getUrl(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                    && (!isLivePlaylist || !isCurrentItem)) {
                                this.audio.cacheService.setStatus(key,
                                        CacheState.STOPPED);
                                updates = true;
                            }
                        }
                        // This runs even when hasItem returned false, so setStatus can be called
                        // for a key the cache service did not hold. A current item that is neither
                        // playing nor paused keeps its state.
                        if (isLivePlaylist && isCurrentItem) {
                            if (this.audio.audioService.isPlaying()) {
                                if (this.audio.audioService.isStreaming()) {
                                    this.audio.cacheService.setStatus(key,
                                            CacheState.STREAMING);
                                    updates = true;
                                } else {
                                    this.audio.cacheService.setStatus(key,
                                            CacheState.PLAYING);
                                    updates = true;
                                }
                            } else if (this.audio.audioService.isPaused()) {
                                this.audio.cacheService.setStatus(key,
                                        CacheState.PAUSED);
                                updates = true;
                            }
                        }
                    }
                }
            } else {
                // No service: just evict any stale cached items
                size = this.audio.playlist.size();
                for (int i = 0; i < size && !this.isCancelled(); i++) {
                    AudioItem item = this.audio.playlist.getItem(i);
                    if (item != null) {
                        key = item.getUrl();
                        // Here only the cached flag is corrected, by the same rule as the service
                        // path: it is cleared when caching is off or isCached reports the file
                        // missing. Playback states stay as they are.
                        if (this.audio.cacheService.hasItem(key)
                                && this.audio.cacheService.getItem(key)
                                        .isCached()
                                && (!autoDelete || !this.audio.isCached(
                                        key))) {
                            this.audio.cacheService.setCached(key, false);
                            updates = true;
                        }
                    }
                }
            }
            return new Boolean(updates);
        } else {
            if (this.audio.playlist != null) {
                AudioCacheService service = this.audio.cacheService;
            }
            // Without both a playlist and a cache service nothing is checked, and false makes
            // onPostExecute skip the refresh.
            return new Boolean(false);
        }
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean updates = (Boolean) result;
        if (!this.isCancelled() && updates.booleanValue()) {
            // The adapter is cast to BaseAdapter to reach notifyDataSetChanged; a null adapter is
            // skipped.
            ListAdapter adapter = this.audio.getListAdapter();
            if (adapter != null) {
                ((BaseAdapter) adapter).notifyDataSetChanged();
            }
        }
    }
}
