package com.mivoro.soundeffect;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background task to sync cache state with playlist state.
 * Checks each track's cache state and ensures it matches current settings.
 */
final class CacheSyncTask3 extends AsyncTask<Object, Void, Object> {
	/**
	 * Must be set before execute(); doInBackground reads it with no null check.
	 */
	Audio103513 activity;

	@Override
	protected Object doInBackground(final Object... args) {
		boolean uiChanged = false;		
		
		// With no playlist or no cache service there is nothing to compare, so the task reports no
		// change and the list is not redrawn.
		if (activity.playlist == null || activity.cacheService == null) {
			return new Boolean(uiChanged);
		}
		
		// Both preferences are read once per run, so a change made while the loop runs applies on
		// the next run.
		final boolean keepCachedEnabled = PreferenceFlags.isCacheEnabled();
		final boolean promptToDownload = PreferenceFlags.isPrefetchEnabled();
		
		final boolean hasAudioService = activity.audioService != null;
		final boolean isPlayingFromPlaylist = hasAudioService 
			&& activity.playlist.containsItemsOf(activity.audioService.getPlaylist());
		// Null when no audio service is bound; an empty item when the service plays some other
		// playlist.
		final AudioItem currentTrack = !hasAudioService ? null
			: isPlayingFromPlaylist 
			? activity.audioService.getCurrentItem() 
			: AudioItem.empty();
		
		final int totalTracks = activity.playlist.size();
		
		for (int i = 0; i < totalTracks; ++i) {
			// Checked once per track, so a cancel stops between tracks and changes already made
			// stay.
			if (isCancelled()) break;
			
			final AudioItem track = activity.playlist.getItem(i);
			if (track == null) continue;
			
			final String trackId = track.getUrl();
			
			if (hasAudioService) {
				final boolean isCurrentTrack = AudioItem.isSame(track, currentTrack);
				
				// Sync service-based track states
				if (activity.cacheService.hasItem(trackId)) {
					final CacheItem trackItem = activity.cacheService.getItem(trackId);
					
					// Remove from cache unless caching is on and the file is cached
					if (trackItem.isCached() && !(keepCachedEnabled 
							&& activity.isCached(trackId))) {
						activity.cacheService.setCached(trackId, false);
						uiChanged = true;
					}
					
					// Update state based on playback status
					final CacheState currentState = trackItem.getState();
					if (promptToDownload && currentState == CacheState.QUEUED) {
						// Manage queued tracks
						if (track.isCacheable() && track.getUrlType().isStream() == false) {
							// Does not set uiChanged, so a download alone never refreshes the list.
							activity.cacheService.download(track.getUrl(), false, false);
						}
					} else if (currentState == CacheState.PLAYING || currentState == CacheState.STREAMING) {
						// Stop playing/streaming tracks unless they're actually playing
						if (!isPlayingFromPlaylist || !isCurrentTrack) {
							activity.cacheService.setStatus(trackId, CacheState.STOPPED);
							uiChanged = true;
						}
					}
				}
				
				// Update current track playback state
				if (isCurrentTrack && isPlayingFromPlaylist) {
					if (activity.audioService.isPlaying()) {
						// Playing or streaming
						if (activity.audioService.isStreaming()) {
							activity.cacheService.setStatus(trackId, CacheState.STREAMING);
							uiChanged = true;
						} else {
							activity.cacheService.setStatus(trackId, CacheState.PLAYING);
							uiChanged = true;
						}
					} else if (activity.audioService.isPaused()) {
						// Paused
						activity.cacheService.setStatus(trackId, CacheState.PAUSED);
						uiChanged = true;
					}
				}
				
			} else {
				// Service not bound - just handle cache removal
				if (activity.cacheService.hasItem(trackId)) {
					final CacheItem trackItem = activity.cacheService.getItem(trackId);
					if (trackItem.isCached() && !(keepCachedEnabled 
							&& activity.isCached(trackId))) {
						activity.cacheService.setCached(trackId, false);
						uiChanged = true;
					}
				}
			}
		}
		
		return new Boolean(uiChanged);
	}
	
	@Override
	protected void onCancelled() {
		// Nothing to do
	}

	@Override
	protected void onPostExecute(final Object result) {
		final Boolean uiChanged = (Boolean) result;
		
		// The result is always a non-null Boolean, so unboxing is safe here. The list is not
		// redrawn after a cancel.
		if (!isCancelled() && uiChanged) {
			// Update the list view to reflect cache state changes
			final BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
			if (listAdapter != null) listAdapter.notifyDataSetChanged();
		}
	}
}
