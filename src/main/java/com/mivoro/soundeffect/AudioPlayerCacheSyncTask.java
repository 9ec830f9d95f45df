package com.mivoro.soundeffect;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Reconciles cache-service entries with the playlist and player state. The result is true when any
 * entry changed, so the list gets redrawn.
 */
final class AudioPlayerCacheSyncTask extends AsyncTask {
    Audio103518 activity;

    @Override
    protected final Object doInBackground(Object[] objArr) {
        // With no playlist or no cache service there is nothing to reconcile, and the result is
        // false.
        if (this.activity.playlist == null || this.activity.cacheService == null) {
            return new Boolean(false);
        }
        // Both preferences are read once, so the whole pass sees one setting.
        boolean cachingEnabled = PreferenceFlags.cachingEnabled();
        boolean downloadQueueEnabled = PreferenceFlags.downloadQueueEnabled();
        boolean changed;
        if (this.activity.audioService != null) {
            boolean isServicePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
            // When the service holds another playlist, AudioItem.empty() stands in, so no item
            // counts as current.
            AudioItem currentItem = isServicePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
            int count = this.activity.playlist.size();
            changed = false;
            // isCancelled() is checked each item, so a cancel stops early; onPostExecute then
            // drops the result.
            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem item = this.activity.playlist.get(i);
                if (item != null) {
                    String id = item.getId();
                    boolean isCurrentItem = item.isSameTrack(currentItem);
                    if (this.activity.cacheService.hasItem(id)) {
                        CacheItem cacheItem = this.activity.cacheService.getItem(id);
                        // A cached flag is cleared unless caching is on and access$3400 accepts
                        // the id.
                        if (cacheItem.isCached() && !(cachingEnabled && Audio103518.access$3400(this.activity, id))) {
                            this.activity.cacheService.setCached(id, false);
                            changed = true;
                        }
                        CacheState state = cacheItem.getCacheState();
                        // Queued items restart caching only when they are cacheable and not local.
                        if (downloadQueueEnabled && state == CacheState.QUEUED) {
                            if (item.isCacheable() && !item.getLocation().isLocal()) {
                                this.activity.cacheService.startCaching(item.getId(), false, false);
                            }
                        } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && !(isServicePlaylist && isCurrentItem)) {
                            // A playing or streaming mark left on a non-current item is reset to
                            // STOPPED.
                            this.activity.cacheService.setState(id, CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // The current item is handled last, so it overrides the reset above. When
                    // neither playing nor paused, its state stays as set.
                    if (isServicePlaylist && isCurrentItem) {
                        if (this.activity.audioService.isPlaying()) {
                            if (this.activity.audioService.isStreaming()) {
                                this.activity.cacheService.setState(id, CacheState.STREAMING);
                            } else {
                                this.activity.cacheService.setState(id, CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (this.activity.audioService.isPaused()) {
                            this.activity.cacheService.setState(id, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            // Without an audio service only stale cached flags are cleared, and play states are
            // untouched.
            int count = this.activity.playlist.size();
            changed = false;
            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem item = this.activity.playlist.get(i);
                if (item != null) {
                    String id = item.getId();
                    if (this.activity.cacheService.hasItem(id) && this.activity.cacheService.getItem(id).isCached()
                            && !(cachingEnabled && Audio103518.access$3400(this.activity, id))) {
                        this.activity.cacheService.setCached(id, false);
                        changed = true;
                    }
                }
            }
        }
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object obj) {
        Boolean bool = (Boolean) obj;
        // A cancelled task or an unchanged list skips the redraw, and a null adapter is tolerated.
        if (!isCancelled() && bool.booleanValue()) {
            BaseAdapter baseAdapter = (BaseAdapter) this.activity.getListAdapter();
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        }
    }
}
