/*
 * Answers static questions about connectivity and download storage using a Context stored once at
 * startup. Each check queries the system afresh on every call, so nothing is cached.
 */
package net.quatalor.shariah;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

public final class NetworkUtils {
	/**
	 * The application Context. AudioApplication sets it before any activity or service runs.
	 */
	static Context context;

	/**
	 * An active network is connected.
	 */
	public static boolean isOnline() {
		ConnectivityManager manager =
			(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is null when there is no default network, which counts as offline.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The folder that holds the downloads (AudioCacheMap's directory) can be read, so a downloaded
	 * file there can be played, with or without a network.
	 */
	public static boolean isStorageAvailable() {
		// canRead is also false when the folder does not exist.
		return new File(AudioCacheMap.directory).canRead();
	}

	/**
	 * Queued downloads may start now. The app has no Wi-Fi-only policy, so this is isOnline().
	 */
	public static boolean isDownloadAllowed() {
		return isOnline();
	}
}
