package quadafen.music.classic;

/**
 * Analytics consent notice of the about dialog. No analytics service is built into this app, so
 * there is never a notice to show.
 */
final class AnalyticsNotice {

	static boolean check() {
		// A constant false keeps the about dialog from ever offering the notice.
		return false;
	}
}
