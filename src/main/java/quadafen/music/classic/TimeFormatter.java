package quadafen.music.classic;

/**
 * Formats a player time in milliseconds as "m:ss", or "h:mm:ss" from one hour.
 */
final class TimeFormatter {

	static String format(int millis) {
		final int seconds = millis / 1000;
		// For example, 3723000 ms is 3723 s and shows as 1:02:03, and 59999 ms shows as 0:59
		// because part seconds are dropped.
		if (seconds >= 3600) {
			return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}
}
