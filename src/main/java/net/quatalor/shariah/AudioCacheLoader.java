/*
 * Each request runs on the IntentService worker thread, one at a time, so loading a map never
 * blocks the caller. The single reply broadcast always carries the outcome, even when nothing was
 * read.
 */
package net.quatalor.shariah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map file named by FILENAME from app-internal storage and registers the map with
 * AudioCacheService under that name, then answers LOADED, FILE_NOT_FOUND, ERROR (unreadable
 * file) or CANCELLED (no name given), echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("net.quatalor.shariah.extra.FILENAME");
		// A missing or empty FILENAME keeps CANCELLED and reads nothing.
		String result = "CANCELLED";
		if (fileName != null && fileName.length() > 0) {
			try {
				// The map is registered only after the whole file has been read, so a failed read
				// registers nothing.
				AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
				result = "LOADED";
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so this catch must stay first to keep
				// this outcome apart from ERROR.
				result = "FILE_NOT_FOUND";
			} catch (IOException | IllegalArgumentException e) {
				result = "ERROR";
			}
		}
		// The outcome is part of the action, for example the prefix plus LOADED, so a receiver
		// filters on the action it wants. The broadcast stays inside this app.
		Intent reply = new Intent("net.quatalor.shariah.AudioCacheLoader.broadcast." + result);
		reply.putExtra("net.quatalor.shariah.extra.FILENAME", fileName);
		reply.putExtra("net.quatalor.shariah.extra.MERGE_AND_DELETE",
			intent.getBooleanExtra("net.quatalor.shariah.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
