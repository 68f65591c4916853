package quadafen.music.classic;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a dashboard entry's screen by its class name from R.array.activity_000_classes.
 */
final class ActivityLauncher {

	/**
	 * setClassName looks the class up in this app's own package.
	 */
	static void launch(Activity activity, String className, String title) {
		activity.startActivity(new Intent().setClassName(activity, className).putExtra(Intent.EXTRA_TITLE, title));
	}
}
