/*
 * Declares only the listener that receives a uri and its new cache state.
 */
package net.quatalor.shariah;

/**
 * A cache service as the screens hold it. AudioCacheService implements it.
 */
public interface CacheSession {
	interface Listener {
		void onStatusChanged(String fromUri, CacheItem.CacheState status);
	}
}
