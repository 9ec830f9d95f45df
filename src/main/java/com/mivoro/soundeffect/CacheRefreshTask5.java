/*
 * Runs on a background thread to reconcile the activity's playlist with the cache service. For
 * each entry it clears cached flags, starts queued downloads when downloadQueued is set, and, when
 * the audio service is bound, moves play states to match the service's current item.
 * doInBackground returns a Boolean telling whether any cache entry was edited, and onPostExecute
 * redraws the list adapter only when that is true and the task was not cancelled. The activity
 * field must be assigned before execute, since every step reads the playlist and both services
 * through it.
 */
package com.mivoro.soundeffect;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Clears cache flags of unpinned tracks and syncs the per-track play states;
// the result tells whether the list has to be redrawn.
final class CacheRefreshTask5 extends AsyncTask
{

    Audio103512 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
        boolean changed;
        // Without a playlist or a cache service nothing is checked and the result is false.
        if (this.activity.playlist != null && this.activity.audioCacheService != null)
        {
            boolean keepCached = PreferenceFlags.isCacheEnabled();
            boolean downloadQueued = PreferenceFlags.isPrefetchEnabled();
            // With the audio service bound, play states are synced as well; otherwise the else
            // branch only clears cached flags.
            if (this.activity.audioService != null)
            {
                boolean samePlaylist = this.activity.playlist.containsItemsOf(this.activity.audioService.getPlaylist());
                // When the service plays another list, current is the empty item, and the later
                // state checks also require samePlaylist, so no entry is marked as playing.
                AudioItem current = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = this.activity.playlist.size();
                changed = false;
                // isCancelled is checked before each item, so a cancel stops the scan at the next
                // entry.
                for (int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem audioitem = this.activity.playlist.getItem(i);
                    // Null entries are skipped.
                    if (audioitem != null)
                    {
                        // The item's url is the key into the cache service.
                        String key = audioitem.getUrl();
                        boolean isCurrent = AudioItem.isSame(audioitem, current);
                        if (this.activity.audioCacheService.hasItem(key))
                        {
                            CacheItem cacheitem = this.activity.audioCacheService.getItem(key);
                            // With keepCached on, only keys with a cached file keep the cached flag. Otherwise
                            // every cached item is unflagged.
                            if (cacheitem.isCached() && !(keepCached && this.activity.isCached(key)))
                            {
                                this.activity.audioCacheService.setCached(key, false);
                                changed = true;
                            }
                            CacheState cachestate = cacheitem.getState();
                            // With downloadQueued on, a queued cacheable item that is not a live stream
                            // starts downloading. This does not set changed.
                            if (downloadQueued && cachestate == CacheState.QUEUED)
                            {
                                if (audioitem.isCacheable() && !audioitem.getUrlType().isStream())
                                {
                                    this.activity.audioCacheService.download(audioitem.getUrl(), false, false);
                                }
                            } else if ((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                            {
                                // A PLAYING or STREAMING entry that is not the service's current
                                // item in this list is set to STOPPED. With downloadQueued on, a
                                // QUEUED entry takes the first branch and never reaches this one.
                                this.activity.audioCacheService.setStatus(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // This runs after the stop step and whether or not the cache service
                        // already had the key, so the current entry ends as STREAMING, PLAYING or
                        // PAUSED; a service that is neither playing nor paused leaves its state as
                        // it was.
                        if (samePlaylist && isCurrent)
                        {
                            if (this.activity.audioService.isPlaying())
                            {
                                // Streaming is tested before plain playing, so a streaming item is
                                // never marked PLAYING.
                                if (this.activity.audioService.isStreaming())
                                {
                                    this.activity.audioCacheService.setStatus(key, CacheState.STREAMING);
                                    changed = true;
                                } else
                                {
                                    this.activity.audioCacheService.setStatus(key, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.activity.audioService.isPaused())
                            {
                                this.activity.audioCacheService.setStatus(key, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else
            {
                // Same flag clearing as the bound case, with no play state changes.
                int count = this.activity.playlist.size();
                changed = false;
                for (int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null)
                    {
                        String key = item.getUrl();
                        if (this.activity.audioCacheService.hasItem(key) && this.activity.audioCacheService.getItem(key).isCached() && !(keepCached && this.activity.isCached(key)))
                        {
                            this.activity.audioCacheService.setCached(key, false);
                            changed = true;
                        }
                    }
                }
            }
        } else
        {
            changed = false;
        }
        // Boxed because AsyncTask's result here is an Object.
        return new Boolean(changed);
    }

    /**
     * Nothing to undo on cancel; the adapter is left as it is.
     */
    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        // Example: a scan that unflagged one cached item returns true and the list redraws once; a
        // scan with no edits returns false and skips the redraw.
        Boolean changed = (Boolean) result;
        if (!isCancelled() && changed)
        {
            // The adapter is cast to BaseAdapter to reach notifyDataSetChanged; a missing adapter
            // is skipped.
            BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
