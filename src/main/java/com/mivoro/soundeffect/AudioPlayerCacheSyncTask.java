/*
 * Reconciles each item of Audio103518's playlist with its entry in the cache service, off the UI
 * thread, and redraws the list afterwards if anything changed. doInBackground returns a Boolean
 * change flag, which onPostExecute reads on the UI thread. With an audio service bound, the task
 * also resets stale play states and marks the service's current item as playing, streaming or
 * paused. Without one, it only clears cached flags. Nothing in this class assigns the activity
 * field, so it must be set before the task runs, because doInBackground dereferences it at once.
 */
package com.mivoro.soundeffect;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class AudioPlayerCacheSyncTask extends AsyncTask {
    Audio103518 activity;

    @Override
    protected final Object doInBackground(Object[] objArr) {
        // With no playlist or cache service there is nothing to reconcile, so the task reports no
        // change and onPostExecute skips the redraw.
        if (this.activity.playlist == null || this.activity.cacheService == null) {
            return new Boolean(false);
        }
        // Both preferences are read once per run, so a change made while the loop is going takes
        // effect only on the next run.
        boolean cachingEnabled = PreferenceFlags.isCacheEnabled();
        boolean downloadQueueEnabled = PreferenceFlags.isPrefetchEnabled();
        boolean changed;
        if (this.activity.audioService != null) {
            // The service's current item is used only when the activity's playlist holds the
            // service's items; otherwise the comparison is made against AudioItem.empty().
            boolean isServicePlaylist = this.activity.playlist.containsItemsOf(this.activity.audioService.getPlaylist());
            AudioItem currentItem = isServicePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
            int count = this.activity.playlist.size();
            changed = false;
            // The loop stops early once the task is cancelled and keeps the changes it has already
            // made.
            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem item = this.activity.playlist.getItem(i);
                if (item != null) {
                    String id = item.getUrl();
                    boolean isCurrentItem = AudioItem.isSame(item, currentItem);
                    if (this.activity.cacheService.hasItem(id)) {
                        CacheItem cacheItem = this.activity.cacheService.getItem(id);
                        // A cached flag is cleared unless caching is on and isCachedLocally
                        // accepts the id.
                        if (cacheItem.isCached() && !(cachingEnabled && this.activity.isCachedLocally(id))) {
                            this.activity.cacheService.setCached(id, false);
                            changed = true;
                        }
                        CacheState state = cacheItem.getState();
                        // Queued items restart caching only when they are cacheable and not live streams.
                        if (downloadQueueEnabled && state == CacheState.QUEUED) {
                            if (item.isCacheable() && !item.getUrlType().isStream()) {
                                this.activity.cacheService.download(item.getUrl(), false, false);
                            }
                        } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && !(isServicePlaylist && isCurrentItem)) {
                            this.activity.cacheService.setStatus(id, CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // After any reset above, the current item gets its live status: STREAMING or
                    // PLAYING while the service plays, PAUSED while it is paused, and no change
                    // otherwise.
                    if (isServicePlaylist && isCurrentItem) {
                        if (this.activity.audioService.isPlaying()) {
                            if (this.activity.audioService.isStreaming()) {
                                this.activity.cacheService.setStatus(id, CacheState.STREAMING);
                            } else {
                                this.activity.cacheService.setStatus(id, CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (this.activity.audioService.isPaused()) {
                            this.activity.cacheService.setStatus(id, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            // With no audio service bound, only the cached-flag check runs, and play states are
            // left as they are.
            int count = this.activity.playlist.size();
            changed = false;
            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem item = this.activity.playlist.getItem(i);
                if (item != null) {
                    String id = item.getUrl();
                    if (this.activity.cacheService.hasItem(id) && this.activity.cacheService.getItem(id).isCached()
                            && !(cachingEnabled && this.activity.isCachedLocally(id))) {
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
        // A cancelled task or an unchanged result leaves the list as it is; otherwise the adapter
        // is told that its data changed, and a null adapter is skipped.
        if (!isCancelled() && bool.booleanValue()) {
            BaseAdapter baseAdapter = (BaseAdapter) this.activity.getListAdapter();
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        }
    }
}
