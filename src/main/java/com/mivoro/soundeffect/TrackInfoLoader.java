/*
 * Every lookup and update is keyed by the source URI, and each setter changes only that URI's
 * entry. setListener registers the CacheListener, such as ServiceCacheListener, that receives a
 * URI and its new state on status changes.
 */
package com.mivoro.soundeffect;

/**
 * The audio cache map: one entry per source URI with its file path, status, progress and cached
 * mark. AudioCacheMap holds the entries; AudioCacheService delegates to it.
 */
public interface TrackInfoLoader {
	CacheItem getItem(String fromUri);
	String getCachePath();
	void setListener(CacheListener listener);
	void setProgress(String fromUri, int progress);
	void setStatusWithProgress(String fromUri, int progress, CacheState status);
	void setStatus(String fromUri, CacheState status);
	void setFilePath(String fromUri, String toPath);
	void setCached(String fromUri, boolean isCached);
	boolean hasItem(String fromUri);
	boolean isCached(String fromUri);
	CacheState getStatus(String fromUri);
	/**
	 * Three path lookups per entry. SetRingtoneService opens getDownloadPath of a remote item's
	 * url to read its sound.
	 */
	String getPath(String fromUri);
	String getSourcePath(String fromUri);
	String getDownloadPath(String fromUri);
}
