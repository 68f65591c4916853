package quadafen.music.classic;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Installs a track as the ringtone, notification or alarm sound: copies it to the matching public
 * folder of external storage, enters the copy in the MediaStore and makes it the default of that
 * type. Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
	private static final String EXTRA_AUDIO_ITEM = "quadafen.music.classic.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "quadafen.music.classic.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "quadafen.music.classic.SetRingtoneService.RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = "quadafen.music.classic.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "quadafen.music.classic.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Stays ERROR unless every step completes, so any exception leads to the error broadcast.
		String action = BROADCAST_ERROR;
		try {
			AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
			String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
			// Ringtone when the intent names no type.
			int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			// A missing item throws here and is reported as ERROR.
			String name = item.getUri();
			// Assets are relative to the playlist folder when it has one; other tracks are URLs.
			InputStream in = item.isAsset()
					? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + name : name)
					: new URL(name).openStream();
			String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_RINGTONES;
			// The MediaStore places the copy in the public folder of its type on external storage.
			ContentValues values = new ContentValues();
			// "a/b/song.mp3" gives "song.mp3".
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name.substring(name.lastIndexOf('/') + 1));
			// An empty title falls back to the uri.
			values.put(MediaStore.MediaColumns.TITLE, "".equals(item.getTitle()) ? name : item.getTitle());
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			// If no row is created, opening the output throws, which ends in ERROR.
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			OutputStream out = getContentResolver().openOutputStream(uri);
			try {
				byte[] buffer = new byte[8192];
				// Copies until read returns 0 or less.
				for (int n; (n = in.read(buffer)) > 0;)
					out.write(buffer, 0, n);
			} finally {
				in.close();
				out.close();
			}
			// The default changes only after the whole copy has been written.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			action = BROADCAST_RINGTONE_SET;
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(reply);
	}
}
