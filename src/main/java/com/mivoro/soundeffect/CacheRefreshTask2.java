package com.mivoro.soundeffect;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * A background pass that brings the cache service's entries in line with the playlist and the
 * player. It returns a Boolean telling whether anything changed, so the list refreshes only then.
 */
final class CacheRefreshTask2 extends AsyncTask<Object, Object, Object>
{
	// The audio activity we should access
	Audio103499 audio;

	@Override
	protected Object doInBackground(Object... params)
	{
		// The cache can only be checked when both the playlist and the cache service are available
		if ( audio.playlist != null && audio.audioCacheService != null )
		{
			// Get the preference flags that control audio caching functionality
			boolean caching_enabled = PreferenceFlags.isCacheEnabled();
			// Both flags are read once per pass, so a change made during the loop takes effect on
			// the next run.
			boolean downloads_enabled = PreferenceFlags.isPrefetchEnabled();

			if ( audio.audioService != null )
			{
				// The audio service is available, so check which track is playing from this playlist
				boolean is_cached_playlist = audio.playlist.containsItemsOf(audio.audioService.getPlaylist());
				// When the service plays another playlist, no item here gets a playing state
				// below, and any stale PLAYING or STREAMING entries are reset.
				AudioItem playing = (is_cached_playlist ? audio.audioService.getCurrentItem() : AudioItem.empty());
				AudioItem item = null;
				String key = "";

				// Check all of the items in the playlist
				boolean a_changed = false;
				int num = audio.playlist.size();

				// The loop stops early on cancel. onPostExecute then skips the refresh, so partial
				// changes are not shown until a later pass.
				for ( int i=0; i < num && !isCancelled(); i++ )
				{
					item = audio.playlist.getItem(i);
					// Null playlist entries are skipped.
					if ( item != null )
					{
						key = item.getUrl();

						// Is this audio item currently playing?
						boolean a_is_playing = AudioItem.isSame(item, playing);

						// Check if we need to change the caching functionality
						if ( audio.audioCacheService.hasItem(key) )
						{
							CacheItem citem = audio.audioCacheService.getItem(key);
							CacheState state = null;

							// Uncache this item if it is cached but caching no longer applies to it
							if ( citem.isCached() && !(caching_enabled && audio.isCached(key)) )
							{
								// An entry is uncached when caching is off or when
								// isCached returns false for its key.
								audio.audioCacheService.setCached(key, false);
								a_changed = true;
							}

							// Is this audio item in the queue?
							state = citem.getState();
							// With downloads enabled, a queued entry is downloaded only if
							// it is cacheable and not a live stream. Such entries skip the stale-playing
							// check in the else branch.
							if ( downloads_enabled && state == CacheState.QUEUED )
							{
								if ( item.isCacheable() && !item.getUrlType().isStream() )
								{
									audio.audioCacheService.download(item.getUrl(), false, false);
								}
							}

							// Is the audio item marked as playing although it no longer plays?
							else
							{
								// An entry still marked PLAYING or STREAMING is reset to STOPPED
								// when another playlist or another item is playing.
								if ( (state == CacheState.PLAYING || state == CacheState.STREAMING) && (!is_cached_playlist || !a_is_playing) )
								{
									audio.audioCacheService.setStatus(key, CacheState.STOPPED);
									a_changed = true;
								}
							}
						}

						// Is this track currently playing from the cached playlist?
						if ( is_cached_playlist && a_is_playing )
						{
							// The playing item's state follows the service: buffering gives
							// STREAMING, playing gives PLAYING and paused gives PAUSED. In any
							// other state the entry is left as it is.
							if ( audio.audioService.isPlaying() )
							{
								// The audio service is playing the current audio track
								if ( audio.audioService.isStreaming() )
								{
									// The song is still buffering...set the current audio cache state to streaming
									audio.audioCacheService.setStatus(key, CacheState.STREAMING);
									// a_changed is set even if the state is already STREAMING, so
									// the list refreshes on every pass while a track plays or is
									// paused.
									a_changed = true;
								}
								else
								{
									// The song is not buffering...set the current playing cache state to playing
									audio.audioCacheService.setStatus(key, CacheState.PLAYING);
									a_changed = true;
								}
							}
							else if ( audio.audioService.isPaused() )
							{
								// Set the audio cache state to paused
								audio.audioCacheService.setStatus(key, CacheState.PAUSED);
								a_changed = true;
							}
						}
					}
				}

				return new Boolean(a_changed);
			}
			else
			{
				// The audio service is not available, but we still need to check the cached items
				AudioItem item = null;
				String key = "";

				// Check all of the items in the playlist
				boolean a_changed = false;
				// Without the audio service only uncaching applies. Playing states are left
				// untouched.
				int num = audio.playlist.size();

				for ( int i=0; i < num && !isCancelled(); i++ )
				{
					item = audio.playlist.getItem(i);
					if ( item != null )
					{
						key = item.getUrl();

						// Check if we need to change the caching functionality
						if ( audio.audioCacheService.hasItem(key) )
						{
							CacheItem citem = audio.audioCacheService.getItem(key);

							// Uncache this item if it is cached but caching no longer applies to it
							if ( citem.isCached() && !(caching_enabled && audio.isCached(key)) )
							{
								audio.audioCacheService.setCached(key, false);
								a_changed = true;
							}
						}
					}
				}

				return new Boolean(a_changed);
			}
		}
		else if ( audio.playlist != null )
		{
			AudioCacheService service = audio.audioCacheService;
		}

		// When there is no playlist or no cache service, the result is false and no refresh
		// happens.
		return new Boolean(false);
	}

	@Override
	protected void onPostExecute(Object result)
	{
		Boolean a_changed = (Boolean)result;
		// doInBackground always returns a Boolean, so unboxing here never meets null.
		if ( !isCancelled() && a_changed )
		{
    		// Refresh the playlist view
    		BaseAdapter adapter = (BaseAdapter)audio.getListAdapter();
    		// The adapter may not be set yet, and in that case the refresh is skipped.
    		if ( adapter != null )
			{
				// One or more items in the playlist changed. Refresh so the user sees any change in state.
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onCancelled()
	{
	}
}
