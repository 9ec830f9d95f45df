package com.mivoro.soundeffect;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background task to refresh cache state and UI.
 * Same work as CacheSyncTask3.
 */
final class CacheRefreshTask6 extends AsyncTask<Object, Void, Object> {
	/**
	 * Must be set before execute(); doInBackground reads it with no null check.
	 */
	Audio103514 activity;

	/**
	 * The body matches CacheSyncTask3 line for line, so a change in one must be made in the other.
	 */
	@Override
	protected Object doInBackground(final Object... args) {
		boolean uiChanged = false;
		
		// With no playlist or no cache service, no change is reported and the list is left alone.
		if (activity.playlist == null || activity.audioCacheService == null) {
			return new Boolean(uiChanged);
		}
		
		// Read once per run; a preference changed mid-loop applies on the next run.
		final boolean keepCachedEnabled = PreferenceFlags.isCacheEnabled();
		final boolean promptToDownload = PreferenceFlags.isPrefetchEnabled();
		
		final boolean hasAudioService = activity.audioService != null;
		final boolean isPlayingFromPlaylist = hasAudioService 
			&& activity.playlist.containsItemsOf(activity.audioService.getPlaylist());
		// Null when unbound; an empty item when the service plays another playlist.
		final AudioItem currentTrack = !hasAudioService ? null
			: isPlayingFromPlaylist 
			? activity.audioService.getCurrentItem() 
			: AudioItem.empty();
		
		final int totalTracks = activity.playlist.size();
		
		for (int i = 0; i < totalTracks; ++i) {
			// Cancel is seen between tracks; changes already made are kept.
			if (isCancelled()) break;
			
			final AudioItem track = activity.playlist.getItem(i);
			if (track == null) continue;
			
			final String trackId = track.getUrl();
			
			if (hasAudioService) {
				final boolean isCurrentTrack = AudioItem.isSame(track, currentTrack);
				
				// Sync service-based track states
				if (activity.audioCacheService.hasItem(trackId)) {
					final CacheItem trackItem = activity.audioCacheService.getItem(trackId);
					
					// Remove from cache unless caching is on and the file is cached
					if (trackItem.isCached() && !(keepCachedEnabled 
							&& activity.isCached(trackId))) {
						activity.audioCacheService.setCached(trackId, false);
						uiChanged = true;
					}
					
					// Update state based on playback status
					final CacheState currentState = trackItem.getState();
					if (promptToDownload && currentState == CacheState.QUEUED) {
						// Manage queued tracks
						if (track.isCacheable() && track.getUrlType().isStream() == false) {
							// Does not set uiChanged, so a download alone does not redraw the list.
							activity.audioCacheService.download(track.getUrl(), false, false);
						}
					} else if (currentState == CacheState.PLAYING || currentState == CacheState.STREAMING) {
						// Stop playing/streaming tracks unless they're actually playing
						if (!isPlayingFromPlaylist || !isCurrentTrack) {
							activity.audioCacheService.setStatus(trackId, CacheState.STOPPED);
							uiChanged = true;
						}
					}
				}
				
				// Update current track playback state
				if (isCurrentTrack && isPlayingFromPlaylist) {
					if (activity.audioService.isPlaying()) {
						// Playing or streaming
						if (activity.audioService.isStreaming()) {
							activity.audioCacheService.setStatus(trackId, CacheState.STREAMING);
							uiChanged = true;
						} else {
							activity.audioCacheService.setStatus(trackId, CacheState.PLAYING);
							uiChanged = true;
						}
					} else if (activity.audioService.isPaused()) {
						// Paused
						activity.audioCacheService.setStatus(trackId, CacheState.PAUSED);
						uiChanged = true;
					}
				}
				
			} else {
				// Service not bound - just handle cache removal
				if (activity.audioCacheService.hasItem(trackId)) {
					final CacheItem trackItem = activity.audioCacheService.getItem(trackId);
					if (trackItem.isCached() && !(keepCachedEnabled 
							&& activity.isCached(trackId))) {
						activity.audioCacheService.setCached(trackId, false);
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
		
		// doInBackground always returns a non-null Boolean. No redraw happens after a cancel.
		if (!isCancelled() && uiChanged) {
			// Update the list view to reflect cache state changes
			final BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
			if (listAdapter != null) listAdapter.notifyDataSetChanged();
		}
	}
}
