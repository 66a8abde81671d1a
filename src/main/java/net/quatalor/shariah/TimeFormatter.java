/*
 * Turns a millisecond position into minutes and seconds, dropping leftover milliseconds: 125999 ms
 * gives 125 s and "2:05".
 */
package net.quatalor.shariah;

import java.util.Locale;

/**
 * Formats a playback time for the player controls.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/**
	 * "m:ss", minutes not capped at 59; 0 and negative times give "0:00".
	 */
	public static String format(int ms) {
		int seconds = Math.max(ms, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
