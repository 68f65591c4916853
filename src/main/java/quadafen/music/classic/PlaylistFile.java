package quadafen.music.classic;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist saved as JSON in the app's files directory, with the time it was saved. Loading
 * stops when state is set to CANCELLED from another thread; a file that is not valid JSON leaves
 * the state FAILED.
 */
final class PlaylistFile {
	/**
	 * Volatile because CANCELLED is written from another thread while load() reads.
	 */
	volatile TaskState state = TaskState.PENDING;
	/** When the file was saved, in milliseconds since the epoch. */
	long timestamp;
	private Playlist playlist;
	private JSONObject json;

	/**
	 * For load(); save() needs the constructor that takes a playlist.
	 */
	PlaylistFile() {
	}

	PlaylistFile(Playlist playlist) {
		this.playlist = playlist;
	}

	void load(Context context, String filename) throws IOException {
		state = TaskState.RUNNING;
		InputStream in = context.openFileInput(filename);
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			// Stops at end of stream and at cancellation; a read of 0 bytes also ends the loop.
			for (int n; state != TaskState.CANCELLED && (n = in.read(buffer)) > 0; )
				text.write(buffer, 0, n);
		} finally {
			in.close();
		}
		// A cancelled load leaves json unset, so getPlaylist must not follow.
		if (state == TaskState.CANCELLED)
			return;
		try {
			// UTF-8, the encoding save() writes.
			json = new JSONObject(text.toString("UTF-8"));
			// A missing timestamp also throws, which leaves the state FAILED.
			timestamp = json.getLong("timestamp");
			state = TaskState.FINISHED;
		} catch (JSONException e) {
			state = TaskState.FAILED;
		}
	}

	/** The loaded playlist; call after a load that neither failed nor was cancelled. */
	Playlist getPlaylist(Context context) {
		try {
			JSONArray array = json.getJSONArray("tracks");
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject t = array.getJSONObject(i);
				// uri and type are required. The other track fields come back as "" when absent.
				AudioItem item = new AudioItem(t.getString("uri"), t.optString("title"), t.optString("description"), TrackType.valueOf(t.getString("type")));
				item.album = t.optString("album");
				item.artist = t.optString("artist");
				item.year = t.optString("year");
				tracks.add(item);
			}
			Playlist p = new Playlist(json.getString("id"), tracks);
			// JSONObject.put drops a key whose value is null, so null fields saved here come back
			// null.
			p.name = json.optString("name", null);
			p.description = json.optString("description", null);
			p.category = json.optString("category", null);
			p.owner = json.optString("owner", null);
			p.creationTime = json.optLong("creationTime");
			p.source = PlaylistSource.valueOf(json.getString("source"));
			p.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			p.playerState = PlayerState.valueOf(json.getString("playerState"));
			p.currentIndex = json.getInt("currentIndex");
			// Needs at least as many entries as there are tracks; the Playlist constructor sized
			// shuffled from tracks.
			JSONArray order = json.getJSONArray("shuffled");
			for (int i = 0; i < p.shuffled.length; i++)
				p.shuffled[i] = order.getInt(i);
			return p;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	void save(Context context, String filename) throws IOException {
		state = TaskState.RUNNING;
		// The time is taken before the text is built and written.
		timestamp = System.currentTimeMillis();
		String text;
		try {
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.tracks)
				tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
						.put("type", item.type.name()).put("album", item.album).put("artist", item.artist).put("year", item.year));
			JSONArray order = new JSONArray();
			for (int index : playlist.shuffled)
				order.put(index);
			text = new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("name", playlist.name)
					.put("description", playlist.description).put("category", playlist.category).put("owner", playlist.owner)
					.put("creationTime", playlist.creationTime).put("source", playlist.source.name())
					.put("playOrder", playlist.playOrder.name()).put("repeatMode", playlist.repeatMode.name())
					.put("playerState", playlist.playerState.name()).put("currentIndex", playlist.currentIndex)
					.put("shuffled", order).put("tracks", tracks).toString();
		} catch (JSONException e) {
			// Serialization errors reach the caller as IOException, with the state FAILED.
			state = TaskState.FAILED;
			throw new IOException(e);
		}
		// MODE_PRIVATE replaces any existing file of that name.
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
		state = TaskState.FINISHED;
	}

	boolean isFailed() {
		return state == TaskState.FAILED;
	}

	boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	boolean isPending() {
		return state == TaskState.PENDING;
	}

	boolean isRunning() {
		return state == TaskState.RUNNING;
	}
}
