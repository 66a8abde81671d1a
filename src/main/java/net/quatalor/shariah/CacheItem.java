/*
 * Holds the per-key state of a cache map: whether the file is downloaded, where it is stored, its
 * CacheState and its size, as public fields that start at false, null, NONE and 0.
 */
package net.quatalor.shariah;

/**
 * One record of an AudioCacheMap. The map hands out copies, so an item read from it does not
 * change under the caller.
 */
public class CacheItem {
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/** The file has been downloaded. */
	public boolean downloaded;
	/** The stored path of the file: relative to AudioCacheMap.getDirectory(), or absolute. */
	public String fileName;
	public CacheState state = CacheState.NONE;
	/** The cached size; 0 clears the item's progress. */
	public int size;

	/**
	 * A new record with no file, not downloaded, in state NONE.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
