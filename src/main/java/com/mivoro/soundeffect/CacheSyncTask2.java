/*
 * Runs on a background thread to bring the cache service's per-item records in line with
 * Audio103509's playlist and, when one is bound, with the playback service's state. doInBackground
 * walks the playlist and clears cached flags that should not stay. With a playback service
 * present, it also starts queued downloads, stops stale playing or streaming marks and stamps the
 * current item as playing, streaming or paused. It returns whether any record was written, and
 * onPostExecute, on the UI thread, uses that result to refresh the list adapter.
 */
package com.mivoro.soundeffect;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask2 extends AsyncTask {
    /**
     * The constructor does not set this field, so the caller must assign it before execute;
     * doInBackground dereferences it on its first line.
     */
    com.mivoro.soundeffect.Audio103509 activity;

    CacheSyncTask2() {
    }

            @Override
            protected final Object doInBackground(Object params[])
            {
                // With no playlist or no cache service there is nothing to reconcile; the false
                // result makes onPostExecute skip the adapter refresh.
                if(activity.playlist == null || activity.audioCacheService == null) {
                    if (activity.playlist != null) {
                        AudioCacheService cacheService = activity.audioCacheService;
                    }
                    return new Boolean(false);
                }
                // Both preferences are read once per run, so a change made while the loop is
                // running takes effect only on the next execution.
                boolean keepCache = PreferenceFlags.isCacheEnabled();
                boolean syncEnabled = PreferenceFlags.isPrefetchEnabled();
                // Set by each write to the cache service below, and returned as the task's result.
                boolean changed = false;
                // Without a bound playback service only the cached-flag cleanup in the else branch
                // runs, and no item status is changed.
                if(activity.audioService != null)
                {
                    // The service's current item only matters when it plays this playlist.
                    boolean sameList = activity.playlist.containsItemsOf(activity.audioService.getPlaylist());
                    // When the lists differ, currentItem is AudioItem.empty(), and each later
                    // status check also requires sameList, so no entry counts as current then.
                    com.mivoro.soundeffect.AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : com.mivoro.soundeffect.AudioItem.empty();
                    int count = activity.playlist.size();
                    int j = 0;
                    // isCancelled is checked before each entry, so a cancel stops the walk between
                    // items; writes already made to the cache service stay in place.
                    while(j < count && !isCancelled())
                    {
                        // Null entries are skipped, but j still advances past them.
                        AudioItem entry = activity.playlist.getItem(j);
                        if(entry != null)
                        {
                            String filename = entry.getUrl();
                            boolean isCurrent = com.mivoro.soundeffect.AudioItem.isSame(entry, currentItem);
                            // Entries the cache service does not know skip the flag and state
                            // checks. The status block after this one can still set a status for
                            // such an entry when it is the current item.
                            if(activity.audioCacheService.hasItem(filename))
                            {
                                CacheItem cacheitem = activity.audioCacheService.getItem(filename);
                                if(cacheitem.isCached())
                                {
                                    boolean locked;
                                    // A cached file keeps its cached flag only when keepCache is
                                    // on and the file is in the cache. Otherwise the flag is cleared.
                                    if(keepCache && activity.isCached(filename))
                                        locked = true;
                                    else
                                        locked = false;
                                    if(!locked)
                                    {
                                        activity.audioCacheService.setCached(filename, false);
                                        changed = true;
                                    }
                                }
                                CacheState cachestate = cacheitem.getState();
                                // With sync on, a queued cacheable item that is not a live
                                // stream is downloaded. A queued item never reaches the stop
                                // branch.
                                if(syncEnabled && cachestate == CacheState.QUEUED)
                                {
                                    // Live streams and non-cacheable entries stay QUEUED in this
                                    // pass, and a download call alone does not set changed.
                                    if(entry.isCacheable() && !entry.getUrlType().isStream())
                                        activity.audioCacheService.download(entry.getUrl(), false, false);
                                } else
                                if((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && (!sameList || !isCurrent))
                                {
                                    // Example: entries A and B are in the playing list, the
                                    // service plays A, and B is still marked PLAYING; B is not
                                    // current, so it is set to STOPPED. When the service plays
                                    // another list, every PLAYING or STREAMING entry is stopped.
                                    activity.audioCacheService.setStatus(filename, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // This runs after the stop branch, so the current item ends the pass
                            // with its live status. A service that is neither playing nor paused
                            // leaves that status as it was.
                            if(sameList && isCurrent)
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(filename, CacheState.STREAMING);
                                        changed = true;
                                    } else
                                    {
                                        activity.audioCacheService.setStatus(filename, CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else
                                if(activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(filename, CacheState.PAUSED);
                                    changed = true;
                                }
                        }
                        j++;
                    }
                } else
                {
                    // Same flag cleanup as above but with no playback state, so changed here only
                    // reports cleared cached flags.
                    int count = activity.playlist.size();
                    int i = 0;
                    while(i < count && !isCancelled()) 
                    {
                        AudioItem entry = activity.playlist.getItem(i);
                        if(entry != null)
                        {
                            String filename = entry.getUrl();
                            if(activity.audioCacheService.hasItem(filename))
                            {
                                CacheItem cacheitem = activity.audioCacheService.getItem(filename);
                                if(cacheitem.isCached())
                                {
                                    boolean locked;
                                    if(keepCache && activity.isCached(filename))
                                        locked = true;
                                    else
                                        locked = false;
                                    if(!locked)
                                    {
                                        activity.audioCacheService.setCached(filename, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        i++;
                    }

                }
                return new Boolean(changed);
            }

            @Override
            protected final void onCancelled()
            {
            }

            @Override
            protected final void onPostExecute(Object obj)
            {
                // Both returns in doInBackground create a Boolean, so this cast and unboxing get a
                // non-null value.
                Boolean result = (Boolean)obj;
                // Nothing is refreshed when the task was cancelled or no record changed;
                // getListAdapter can also return null, and then the refresh is skipped.
                if(!isCancelled() && result.booleanValue())
                {
                    BaseAdapter baseadapter = (BaseAdapter)activity.getListAdapter();
                    if(baseadapter != null)
                        baseadapter.notifyDataSetChanged();
                }
            }
        }
