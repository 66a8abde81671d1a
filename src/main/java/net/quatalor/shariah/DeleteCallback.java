/*
 * Carries the service and a file path for a FileDeleteTask started by the loader receiver's merge
 * path.
 */
package net.quatalor.shariah;

final class DeleteCallback implements FileDeleteTask.Callback {
	final AudioCacheService service;
	final String path;

	DeleteCallback(AudioCacheService service, String path) {
		this.service = service;
		this.path = path;
	}

	@Override
	public final void onResult(boolean result) {
	}
}
