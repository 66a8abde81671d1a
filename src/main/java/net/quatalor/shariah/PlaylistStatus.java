/*
 * Lists the steps and outcomes a playlist manager reports while loading, expanding and saving
 * lists.
 */
package net.quatalor.shariah;

/**
 * The playlist managers' step status. name() is its form in preferences and in the STATUS extra.
 */
public enum PlaylistStatus {
	/**
	 * Renaming a constant changes its stored form, so values saved under the old name no longer
	 * match.
	 */
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
