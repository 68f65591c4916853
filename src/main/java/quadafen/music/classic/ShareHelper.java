package quadafen.music.classic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar, title, options menu and share helpers shared by the dashboard and the album screens.
 * The index is a screen's position in R.array.activity_000_classes, or -1.
 */
final class ShareHelper {

	/**
	 * Matches the exact runtime class name, so a screen class that is not listed in
	 * activity_000_classes, including a subclass of one that is, gets -1.
	 */
	static int getThemeId(Context context) {
		final String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		for (int i = 0; i < classes.length; i++) {
			if (classes[i].equals(context.getClass().getName())) {
				return i;
			}
		}
		return -1;
	}

	static void setupActionBar(ActionBar bar, boolean isHomeScreen, boolean homeAsUp) {
		// Up navigation is offered only off the home screen, and only when the caller asks for it.
		bar.setDisplayHomeAsUpEnabled(!isHomeScreen && homeAsUp);
		bar.setHomeButtonEnabled(!isHomeScreen && homeAsUp);
	}

	static void applyTheme(Activity activity, ActionBar bar, int index) {
		final String[] titles = activity.getResources().getStringArray(R.array.activity_000_titles);
		if (index >= 0 && index < titles.length) {
			bar.setTitle(titles[index]);
		}
	}

	static void updateActionBar(ActionBar bar, int index) {
		// The title is set once in onCreate; nothing on the bar changes between starts.
	}

	static String getAppName(Context context, int index) {
		final String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
		// Any index outside the titles array, -1 included, falls back to the app name.
		return (index >= 0 && index < titles.length) ? titles[index] : context.getString(R.string.app_name);
	}

	static boolean handleMenuItem(Activity activity, MenuItem item) {
		if (item.getItemId() == R.id.about) {
			activity.showDialog(0);
			return true;
		}
		if (item.getItemId() == android.R.id.home) {
			final Intent parent = findParent(activity);
			if (parent != null) {
				// CLEAR_TOP brings back the dashboard already on the stack instead of stacking a
				// second one on top.
				activity.startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			// Runs with or without a parent, so home on the dashboard itself just closes it.
			activity.finish();
			return true;
		}
		return false;
	}

	static Intent createShareIntent(Context context) {
		return new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_name));
	}

	static Intent findParent(Activity activity) {
		return (activity instanceof Dashboard_000) ? null : new Intent(activity, Dashboard_000.class);
	}

	static void setTitle(ActionBar bar, String title) {
		bar.setTitle(title);
	}
}
