package com.jalnobex.boda;

import java.util.Locale;

/**
 * Formats a play position for the player's time labels.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/**
	 * "m:ss", or "h:mm:ss" from an hour on: 65,000 ms gives "1:05", 3,725,000 ms "1:02:05".
	 */
	public static String formatTime(int milliseconds) {
		int seconds = milliseconds / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
