/*
 * Fills two static fields at process start, so later code can reach the application Context and
 * the download folder without being handed them.
 */
package net.quatalor.shariah;

import android.app.Application;

import java.io.File;

/**
 * Created before any activity or service, also when only a service runs. It gives the helpers
 * that take no Context what they need: NetworkUtils the application Context, AudioCacheMap the
 * folder of the downloaded files.
 */
public class AudioApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		NetworkUtils.context = this;
		// The folder is the audio subfolder of the app's private files directory; nothing here
		// creates it.
		AudioCacheMap.directory = new File(getFilesDir(), "audio").getAbsolutePath();
	}
}
