package quadafen.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Tracks the cache service binding for the activity and loads its cache file on each connect.
 */
final class CacheServiceConnectionAlt implements ServiceConnection {

	final PlayerActivityAlt audio;

	CacheServiceConnectionAlt(PlayerActivityAlt audio) {
		this.audio = audio;
	}

	public void onServiceConnected(ComponentName className, IBinder serviceBinder) {

		// Save a reference to the cache service
		audio.audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).getService();

		// Set a flag that we are bound to the service
		audio.cacheBound = true;

		// Load the cache data file
		audio.audioCacheService.loadCache("Audio66841_cache.dat");

		PlayerActivityAlt.currentPlaylistMode();

	}

	public void onServiceDisconnected(ComponentName className) {
		// Cleared before the handler runs so it sees the service as unbound.
		audio.cacheBound = false;

		// Signal that the cache service has disconnected
		audio.onCacheDisconnected();

		PlayerActivityAlt.currentPlaylistMode();

	}

}
