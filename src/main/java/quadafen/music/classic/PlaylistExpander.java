package quadafen.music.classic;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a playlist from the album's track arrays. build() expands every track of type playlist
 * (an m3u file: an asset in the playlist folder or a URL) into the tracks it lists; it runs on the
 * playlist manager's worker thread and stops when cancel() is called from another thread.
 */
final class PlaylistExpander {
	/** Reads asset playlists when the playlist manager expands; set by the album screen. */
	private static Context appContext;

	private String id;
	private String name;
	private String description;
	private String category;
	private String owner;
	private long creationTime;
	private PlaylistSource source = PlaylistSource.AUTOMATIC;
	private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private int currentIndex = -1;
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	/**
	 * Volatile because cancel() runs on another thread than build().
	 */
	private volatile TaskState state = TaskState.PENDING;

	PlaylistExpander(Context context) {
		// Sets the shared static context; asset playlists can only be expanded after this
		// constructor has run once.
		appContext = context.getApplicationContext();
	}

	PlaylistExpander(String id, String name) {
		this.id = id;
		this.name = name;
	}

	PlaylistExpander setId(String id) {
		this.id = id;
		return this;
	}

	PlaylistExpander setDescription(String description) {
		this.description = description;
		return this;
	}

	PlaylistExpander setCategory(String category) {
		this.category = category;
		return this;
	}

	PlaylistExpander setCreationTime(long creationTime) {
		this.creationTime = creationTime;
		return this;
	}

	PlaylistExpander setOwner(String className) {
		owner = className;
		return this;
	}

	PlaylistExpander setSource(PlaylistSource source) {
		this.source = source;
		return this;
	}

	PlaylistExpander setPlayOrder(PlayOrder order) {
		playOrder = order;
		return this;
	}

	PlaylistExpander setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
		return this;
	}

	PlaylistExpander setCurrentIndex(int index) {
		currentIndex = index;
		return this;
	}

	PlaylistExpander setTracks(List<AudioItem> items) {
		// Copies the entries, so later changes to items do not reach this builder.
		tracks.clear();
		tracks.addAll(items);
		return this;
	}

	/** Adds the tracks of the four parallel string arrays given by resource id. */
	PlaylistExpander setTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
		Resources res = context.getResources();
		return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId), res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
	}

	PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		// The four arrays are parallel; each must have at least files.length entries.
		for (int i = 0; i < files.length; i++)
			tracks.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.parse(types[i])));
		return this;
	}

	/** Returns the playlist, or null when cancelled or a listed playlist cannot be read. */
	Playlist build() {
		state = TaskState.RUNNING;
		List<AudioItem> items = new ArrayList<AudioItem>();
		try {
			// Expanded entries take the list entry's place, which keeps the track order.
			for (AudioItem item : tracks) {
				if (item.getType() == TrackType.PLAYLIST)
					expand(item, items);
				else
					items.add(item);
			}
		} catch (IOException e) {
			e.printStackTrace();
			state = TaskState.FAILED;
			return null;
		}
		// A cancel during reading gives null, not a partial playlist.
		if (state == TaskState.CANCELLED)
			return null;
		state = TaskState.FINISHED;
		Playlist playlist = new Playlist(id, items);
		playlist.name = name;
		playlist.description = description;
		playlist.category = category;
		playlist.owner = owner;
		playlist.creationTime = creationTime;
		playlist.source = source;
		playlist.playOrder = playOrder;
		playlist.repeatMode = repeatMode;
		// The index applies to the expanded list, not to the entries as they were given.
		playlist.currentIndex = currentIndex;
		// Shuffled after the cursor is set, so the current track comes first.
		if (playOrder == PlayOrder.SHUFFLE)
			playlist.shuffle();
		return playlist;
	}

	/** Adds the entries of an m3u list; names in it are relative to the list's folder or URL. */
	private void expand(AudioItem list, List<AudioItem> items) throws IOException {
		String uri = list.getUri();
		boolean remote = uri.contains("://");
		// Asset lists are read from the album folder named by id, as id + "/" + uri.
		InputStream in = remote ? new URL(uri).openStream() : appContext.getAssets().open(id + "/" + uri);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String title = "";
			String line;
			// Cancellation is checked before each line.
			while (state != TaskState.CANCELLED && (line = reader.readLine()) != null) {
				line = line.trim();
				// "#EXTINF:123,Song" gives "Song". Without a comma, indexOf returns -1 and the
				// whole line is kept.
				if (line.startsWith("#EXTINF:")) {
					title = line.substring(line.indexOf(',') + 1);
				} else if (line.length() > 0 && !line.startsWith("#")) {
					boolean url = remote || line.contains("://");
					items.add(new AudioItem(remote ? new URL(new URL(uri), line).toString() : line, title, list.getDescription(), url ? TrackType.URL : TrackType.ASSET));
					// A title applies only to the entry that follows it.
					title = "";
				}
			}
		} finally {
			in.close();
		}
	}

	void cancel() {
		state = TaskState.CANCELLED;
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
