/*
 * Checks each row of the activity's playlist against its cache record on a background thread, then
 * redraws the list on the UI thread if any record changed. doInBackground returns a Boolean that
 * onPostExecute reads. A cancel stops the loop between rows and suppresses the redraw. Without an
 * audio service, the only change is clearing cached flags that are no longer valid.
 */
package com.mivoro.soundeffect;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshAsyncTask extends AsyncTask {
   /**
    * The field is not final and is not set here. It must be assigned before execute, because both
    * callbacks dereference it without a null check.
    */
   Audio103511 activity;

   protected final Object doInBackground(Object[] params) {
      boolean changed;
      if(this.activity.playlist != null && this.activity.cacheService != null) {
         // Both preference flags are read once per pass, so a change made mid-pass applies from
         // the next run.
         boolean storageAvailable = PreferenceFlags.isCacheEnabled();
         boolean autoDownload = PreferenceFlags.isPrefetchEnabled();
         if(this.activity.audioService != null) {
            // If the service's playlist isn't contained in this one, currentItem is
            // AudioItem.empty and the live-state step below is skipped for every row.
            boolean samePlaylist = this.activity.playlist.containsItemsOf(this.activity.audioService.getPlaylist());
            AudioItem currentItem;
            if(samePlaylist) {
               currentItem = this.activity.audioService.getCurrentItem();
            } else {
               currentItem = AudioItem.empty();
            }

            int count = this.activity.playlist.size();
            changed = false;

            for(int index = 0; index < count && !this.isCancelled(); ++index) {
               AudioItem item = this.activity.playlist.getItem(index);
               if(item != null) {
                  String key = item.getUrl();
                  boolean isCurrent = AudioItem.isSame(item, currentItem);

                  if(this.activity.cacheService.hasItem(key)) {
                     CacheItem cacheItem = this.activity.cacheService.getItem(key);
                     // A cached flag is dropped when storage is unavailable or isCached returns
                     // false for the key.
                     if(cacheItem.isCached() && (!storageAvailable || !this.activity.isCached(key))) {
                        this.activity.cacheService.setCached(key, false);
                        changed = true;
                     }

                     CacheState state = cacheItem.getState();
                     // With auto-download on, a QUEUED row downloads only if cacheable and not a live
                     // stream; otherwise a PLAYING or STREAMING row that isn't current is set
                     // to STOPPED.
                     if(autoDownload && state == CacheState.QUEUED) {
                        if(item.isCacheable() && !item.getUrlType().isStream()) {
                           this.activity.cacheService.download(item.getUrl(), false, false);
                        }
                     } else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                        this.activity.cacheService.setStatus(key, CacheState.STOPPED);
                        changed = true;
                     }
                  }

                  // Only the current row of a shared playlist gets a live state: STREAMING or
                  // PLAYING while playing, PAUSED while paused, otherwise unchanged. Example: with
                  // row 1 current and playing, rows 0 and 2 marked PLAYING become STOPPED above,
                  // and row 1 becomes PLAYING or STREAMING.
                  if(samePlaylist && isCurrent) {
                     if(this.activity.audioService.isPlaying()) {
                        if(this.activity.audioService.isStreaming()) {
                           this.activity.cacheService.setStatus(key, CacheState.STREAMING);
                           changed = true;
                        } else {
                           this.activity.cacheService.setStatus(key, CacheState.PLAYING);
                           changed = true;
                        }
                     } else if(this.activity.audioService.isPaused()) {
                        this.activity.cacheService.setStatus(key, CacheState.PAUSED);
                        changed = true;
                     }
                  }
               }
            }
         } else {
            // Without an audio service no row counts as current, so states are left untouched.
            int count = this.activity.playlist.size();
            changed = false;

            for(int index = 0; index < count && !this.isCancelled(); ++index) {
               AudioItem item = this.activity.playlist.getItem(index);
               if(item != null) {
                  String key = item.getUrl();
                  if(this.activity.cacheService.hasItem(key) && this.activity.cacheService.getItem(key).isCached() && (!storageAvailable || !this.activity.isCached(key))) {
                     this.activity.cacheService.setCached(key, false);
                     changed = true;
                  }
               }
            }
         }
      } else {
         changed = false;
      }

      // changed becomes true on any setCached or setStatus call, even when the new state equals
      // the old one.
      return new Boolean(changed);
   }

   protected final void onCancelled() {
   }

   protected final void onPostExecute(Object value) {
      Boolean result = (Boolean)value;
      // The redraw happens only when something changed and the task wasn't cancelled. The adapter
      // may be null if the list has no adapter yet.
      if(!this.isCancelled() && result.booleanValue()) {
         BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
         if(adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }

   }
}
