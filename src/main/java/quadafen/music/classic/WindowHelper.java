package quadafen.music.classic;

import android.app.Activity;

/**
 * Window setup at the end of every screen's onCreate; the theme already gives each window all it
 * needs, so there is nothing left to set.
 */
final class WindowHelper {

	/**
	 * Has no effect, however often it is called.
	 */
	static void setup(Activity activity) {
	}
}
