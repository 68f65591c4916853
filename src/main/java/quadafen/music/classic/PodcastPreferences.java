package quadafen.music.classic;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's choice of whether media is streamed or downloaded before playing.
 */
final class PodcastPreferences {

	static StreamMode getPlayerType(Context context) {
		// STREAM when nothing is set. A stored value that is not a StreamMode name makes valueOf
		// throw.
		return StreamMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", StreamMode.STREAM.name()));
	}
}
