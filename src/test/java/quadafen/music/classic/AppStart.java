/*
 * Starts the app's launcher activity under Robolectric and prints every visible non-empty text on
 * its screen. When the tap property names a text, it clicks the first view showing that text and
 * binds fresh player and cache services. It then registers a one-second length for every bundled
 * mp3, builds the activity the click started, and hands over the services that activity started
 * before printing that screen as well. The error stream is discarded for the whole run.
 */
package quadafen.music.classic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's start under Robolectric, its host: runs the manifest's launcher activity and prints
 * what the screen shows. With -Dtap="title" it taps the item with that text and prints the screen
 * that opens. Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// The host reports every broadcast and resource lookup on the error stream; the start shows only the screens.
		System.setErr(new java.io.PrintStream(java.io.OutputStream.nullOutputStream()));
		// The launcher is resolved through the package manager, so the start follows the manifest;
		// the first match is used.
		final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("quadafen.music.classic");
		final List<ResolveInfo> launchers = org.robolectric.RuntimeEnvironment.getApplication()
				.getPackageManager().queryIntentActivities(main, 0);
		final Class<?> launcher = Class.forName(launchers.get(0).activityInfo.name);
		Activity screen = Robolectric.buildActivity(launcher.asSubclass(Activity.class), main).setup().get();
		print(screen);
		final String tap = System.getProperty("tap");
		// An empty tap property counts as none, so only the first screen is printed.
		if (tap != null && !tap.isEmpty()) {
			final View item = find(screen.getWindow().getDecorView(), tap);
			// An unknown title is reported and the run ends without failing.
			if (item == null) {
				System.out.println("No item titled \"" + tap + "\"");
				return;
			}
			System.out.println("> tap \"" + tap + "\"");
			item.performClick();
			final Intent next = shadowOf(screen).getNextStartedActivity();
			final Application app = screen.getApplication();
			final AudioService player = Robolectric.buildService(AudioService.class).create().get();
			final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
			// Both services are bound before the next screen is built, so its binds connect to
			// these objects; onBind gets null as its intent.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("quadafen.music.classic.audio.action.START",
					null, app, AudioService.class), new ComponentName(app, AudioService.class), player.onBind(null));
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
					new ComponentName(app, AudioCacheService.class), cache.onBind(null));
			// An empty folder starts at the asset root and walks down through every folder.
			playable(app, "");
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
			runStartedServices(app, player);
			print(screen);
		}
	}

	/** The host's media player gets a one-second length for every bundled track, as a device would read it. */
	private static void playable(Application app, String folder) throws Exception {
		// Keys sources as asset@ plus offset, so the keys built here match those made when the
		// screen opens the same descriptors.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (String name : app.getAssets().list(folder)) {
			final String path = folder.isEmpty() ? name : folder + "/" + name;
			if (name.endsWith(".mp3")) {
				final AssetFileDescriptor fd = app.getAssets().openFd(path);
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
						fd.getLength()), new ShadowMediaPlayer.MediaInfo(1000, 0));
				fd.close();
			} else if (!name.contains(".")) {
				playable(app, path);
			}
		}
	}

	/** Runs the services the screen started, as the system would: the player its commands, the others their intents. */
	private static void runStartedServices(Application app, AudioService player) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			final Class<?> type = Class.forName(intent.getComponent().getClassName());
			// Player intents other than the START bind go to the bound player; any IntentService
			// gets its intent on a new instance; every other start is dropped.
			if (type == AudioService.class && intent.getAction() != null && !intent.getAction().endsWith(".START")) {
				player.onStartCommand(intent, 0, 1);
			} else if (IntentService.class.isAssignableFrom(type)) {
				final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get(), intent);
			}
		}
	}

	private static void print(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
		printTexts(screen.getWindow().getDecorView());
	}

	private static void printTexts(View view) {
		// A hidden view is skipped with everything it contains.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static View find(View view, String text) {
		// Depth first; returns the first TextView whose text equals the given one exactly, or null
		// when none does.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				final View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
