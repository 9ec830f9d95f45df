/*
 * Bridges status callbacks from the cache map to AudioCacheService.broadcastStatusChange. Both
 * constructors end up holding a service; the second takes it from a loader receiver's service
 * field.
 */
package com.mivoro.soundeffect;

/**
 * Passes status changes of the service's cache map on as STATUS_CHANGE broadcasts.
 */
final class ServiceCacheListener implements CacheListener {
	private final AudioCacheService service;

	ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	ServiceCacheListener(AudioCacheService$AudioCacheLoaderReceiver receiver) {
		this(receiver.service);
	}

	@Override
	public void onStatusChanged(String fromUri, CacheState status) {
		service.broadcastStatusChange(fromUri, status);
	}
}
