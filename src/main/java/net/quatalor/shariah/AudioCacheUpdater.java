/*
 * Applies one finished download to a cache map on disk, on a background worker. The map comes from
 * AudioCacheService's registry when it is registered there, otherwise from its saved file,
 * otherwise a new empty map of default capacity. The key's flag, path and DOWNLOADED state are
 * set, and the whole map is written back before the reply is broadcast.
 */
package net.quatalor.shariah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download finished for a map file that is not the service's current one
 * (action SET_DOWNLOADED): marks KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME, taken
 * from AudioCacheService's registry or else from its file, and saves that file. Answers SAVED,
 * ERROR (file unreadable or not written) or CANCELLED (a name, key or path missing), with all
 * extras of the request (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.toForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("net.quatalor.shariah.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("net.quatalor.shariah.extra.KEY");
		String path = intent.getStringExtra("net.quatalor.shariah.extra.PATH");
		String result = "CANCELLED";
		// All three extras must be non-empty; a null or empty one skips the work, and the reply
		// says CANCELLED.
		if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0 &&
			path != null && path.length() > 0) {
			try {
				AudioCacheMap map = AudioCacheService.getCache(fileName);
				if (map == null) {
					try {
						map = AudioCacheMap.load(this, fileName);
					} catch (FileNotFoundException e) {
						// A missing file is not an error: the first download for a name starts a
						// new map, which the save below creates.
						map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
					}
				}
				map.setFlag(key, true);
				map.setPath(key, path);
				map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
				map.save(this, fileName);
				result = "SAVED";
			} catch (IOException | IllegalArgumentException e) {
				result = "ERROR";
			}
		}
		Intent reply = new Intent("net.quatalor.shariah.AudioCacheUpdater.broadcast." + result);
		// The reply carries every request extra, so the receiver learns which key and file it
		// concerns.
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
