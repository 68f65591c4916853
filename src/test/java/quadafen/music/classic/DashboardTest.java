/*
 * Tests the dashboard activity. It checks the title and one grid item per album title, that
 * tapping an album starts its screen, the share action's intent and the version shown in the about
 * dialog. The share check reaches the provider's history file name and the chooser model through
 * reflection on private members.
 */
package quadafen.music.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.ActionProviderWrapper;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
	private Dashboard_000 dashboard;

	@Before
	public void start() {
		// setup runs the activity through create, start and resume, so its views and action bar
		// exist.
		dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
	}

	@Test
	public void startsOnTheHomeScreenWithOneItemPerAlbum() {
		assertEquals(dashboard.getString(R.string.app_name), dashboard.getSupportActionBar().getTitle());
		final ViewGroup grid = (ViewGroup) dashboard.findViewById(R.id.dashboard_layout);
		final String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
		// The grid must have exactly as many children as the titles array has entries, and the
		// first child's text must be the first title.
		assertEquals(titles.length, grid.getChildCount());
		assertEquals(titles[0], ((TextView) grid.getChildAt(0)).getText().toString());
		assertNotNull(((ImageView) dashboard.findViewById(R.id.background_image)).getDrawable());
	}

	@Test
	public void tappingAnAlbumStartsItsScreen() {
		final ViewGroup grid = (ViewGroup) dashboard.findViewById(R.id.dashboard_layout);
		// Tapping the third item must start the class named third in the classes array, so the two
		// arrays line up by index.
		grid.getChildAt(2).performClick();
		final Intent started = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(dashboard.getResources().getStringArray(R.array.activity_000_classes)[2],
				started.getComponent().getClassName());
	}

	@Test
	public void shareOffersTheAppAsPlainText() throws Exception {
		// A MenuBuilder built on the activity receives the options menu directly.
		final MenuBuilder menu = new MenuBuilder(dashboard);
		dashboard.onCreateOptionsMenu(menu);
		final ShareActionProvider provider = (ShareActionProvider)
				((ActionProviderWrapper) menu.findItem(R.id.share).getActionProvider()).unwrap();
		// The provider's history file name keys the chooser model, and that model's intent is the
		// one checked below.
		final Field file = ShareActionProvider.class.getDeclaredField("mShareHistoryFileName");
		file.setAccessible(true);
		final Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
		final Method get = model.getDeclaredMethod("get", android.content.Context.class, String.class);
		get.setAccessible(true);
		final Method getIntent = model.getDeclaredMethod("getIntent");
		getIntent.setAccessible(true);
		final Intent share = (Intent) getIntent.invoke(get.invoke(null, dashboard, file.get(provider)));
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
	}

	@Test
	public void aboutShowsTheAppVersion() throws Exception {
		// The about item opens a dialog whose version text must contain the package's versionName.
		shadowOf(dashboard).clickMenuItem(R.id.about);
		final TextView version = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.app_version);
		final String versionName = dashboard.getPackageManager().getPackageInfo(dashboard.getPackageName(), 0).versionName;
		assertTrue(version.getText().toString().contains(versionName));
	}
}
