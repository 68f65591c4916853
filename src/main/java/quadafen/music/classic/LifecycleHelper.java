package quadafen.music.classic;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Lifecycle hooks of every screen, where an ad network and analytics would attach. No ad or
 * analytics service is built into this app: the content column gets the no-ad banner
 * (NullBannerAd, a stand-in that shows nothing) and the other hooks have nothing to do.
 */
final class LifecycleHelper {

	static void onCreate(Activity activity, LinearLayout contentLayout) {
		// Each screen passes its content column here from onCreate. The banner is given
		// ScrollDirection.NONE.
		new NullBannerAd().showAd(activity, contentLayout, ScrollDirection.NONE);
	}

	static void onBackPressed(Activity activity) {
	}

	static void onDestroy(Activity activity) {
	}

	static void onPause(Activity activity) {
	}

	static void onRestart() {
	}

	static void onResume(Activity activity) {
	}

	static void onStart(Activity activity) {
	}

	static void onStop(Activity activity) {
	}
}
