/*
 * Checks that SetRingtoneService copies a track into the media store, makes it the default sound
 * for the requested type and broadcasts a reply naming success or error. The setAs helper runs one
 * request on the test thread and returns the newest broadcast. The tests then read the default
 * URI, the media row and the copied bytes back through the content resolver.
 */
package quadafen.music.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Every extra name and reply action is this prefix plus a suffix.
	 */
	private static final String PREFIX = "quadafen.music.classic.SetRingtoneService.";
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/** Starts the service as the album screens do and returns its reply. */
	private Intent setAs(AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		intent.putExtra(PREFIX + "AUDIO_FOLDER", "album");
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		// handleIntent runs the request synchronously, so the reply is already recorded when the
		// next line reads the broadcasts.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Earlier calls in the same test leave their replies in the list, so only the last one
		// belongs to this request.
		Intent reply = sent.get(sent.size() - 1);
		assertTrue(reply.hasCategory(Intent.CATEGORY_DEFAULT));
		return reply;
	}

	@Test
	public void eachTypeGetsACopyOfTheTrackAsItsDefault() throws Exception {
		File track = File.createTempFile("tone", ".mp3");
		Files.write(track.toPath(), new byte[] { 1, 2, 3 });
		// A URL-type item with a file URI makes the service read the temp file.
		AudioItem item = new AudioItem(track.toURI().toString(), "Tone", "", TrackType.URL);
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		// The flag columns follow the same order as the types, so index i pairs each type with its
		// flag.
		String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM };
		for (int i = 0; i < types.length; i++) {
			assertEquals(PREFIX + "RINGTONE_SET", setAs(item, types[i]).getAction());
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			Cursor row = app.getContentResolver().query(sound, flags, null, null, null);
			assertTrue(row.moveToFirst());
			for (int f = 0; f < flags.length; f++)
				assertEquals(f == i ? 1 : 0, row.getInt(f));
			row.close();
			InputStream copy = app.getContentResolver().openInputStream(sound);
			// The stored copy holds exactly the 3 written bytes, so an 8-byte read returns 3.
			assertEquals(3, copy.read(new byte[8]));
			copy.close();
		}
	}

	@Test
	public void anUnreadableTrackIsReportedAsAnError() {
		AudioItem missing = new AudioItem("missing.mp3", "Missing", "", TrackType.ASSET);
		assertEquals(PREFIX + "ERROR", setAs(missing, RingtoneManager.TYPE_ALARM).getAction());
		// A failed request leaves the alarm default unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
