/*
 * Saves one registered cache map on a background worker and reports the outcome by local
 * broadcast. onStartCommand puts the service in the foreground before the IntentService queues the
 * request, then onHandleIntent looks the map up by FILENAME, writes it and sends one reply whose
 * action ends in the result word.
 */
package net.quatalor.shariah;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to app-internal storage, then
 * answers SAVED, ERROR (write failed) or CANCELLED (no map registered), with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs for every start, before the request is queued, so the service is in the foreground
		// early even when several requests wait.
		toForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The saver and the updater are started with startForegroundService, so each goes to the
	 * foreground at once. The channel is AudioCacheService's.
	 */
	static void toForeground(Service service) {
		service.startForeground(R.id.audio_cache_notification,
			new NotificationCompat.Builder(service, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("net.quatalor.shariah.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		// Stays CANCELLED when getCache finds no map, so nothing is written.
		String result = "CANCELLED";
		if (map != null) {
			try {
				map.save(this, fileName);
				result = "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent reply = new Intent("net.quatalor.shariah.AudioCacheSaver.broadcast." + result);
		reply.putExtra("net.quatalor.shariah.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
