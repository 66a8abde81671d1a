/*
 * Reads player settings from the default SharedPreferences, falling back to STREAM.
 */
package net.quatalor.shariah;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings, kept in the app's default preferences.
 */
public class PodcastPreferences {

	/**
	 * STREAM when nothing, or a type this version does not know, is stored.
	 */
	public static PlayerType getPlayerType(Context context) {
		String stored = PreferenceManager.getDefaultSharedPreferences(context)
			.getString("player_type", PlayerType.STREAM.name());
		try {
			return PlayerType.valueOf(stored);
		} catch (IllegalArgumentException e) {
			return PlayerType.STREAM;
		}
	}
}
