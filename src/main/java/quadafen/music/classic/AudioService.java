package quadafen.music.classic;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;

/**
 * Plays the playlist the album screens hand over, through MediaPlayerWrapper, and broadcasts its
 * state, position, now-playing text, track changes and errors. The playlist keeps the current
 * index, the repeat mode and the play order; the service moves its cursor.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener
{
	private static final String ACTION = "quadafen.music.classic.audio.action.";
	private static final String BROADCAST = "quadafen.music.classic.broadcast.";
	private static final String EXTRA = "quadafen.music.classic.extra.";

	MediaPlayerWrapper player;
	Playlist playlist;
	/**
	 * The track last loaded into the player; null until the service is first asked to play.
	 */
	AudioItem currentItem;
	/**
	 * Whether a track paused for another app's audio plays on when the focus comes back.
	 */
	boolean autoResume;
	boolean pausedForFocus;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// AudioCacheMap.getCacheDirectory reads NetworkUtil.context, which playCurrent reaches
		// through EMPTY, so this must come first.
		NetworkUtil.init(this);
		player = new MediaPlayerWrapper();
		player.preparedListener = this;
		player.completionListener = this;
		player.errorListener = this;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder(this);
	}

	/**
	 * START only binds; PLAY, PAUSE, STOP, PREVIOUS and NEXT come from the screens' buttons.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;
		// Until a screen hands over a playlist, every command is ignored.
		if (playlist == null)
			return START_NOT_STICKY;
		if (getPlayAction().equals(action))
			play(intent.getIntExtra(EXTRA + "TRACK_INDEX", 0));
		else if (getPauseAction().equals(action))
			pause();
		else if (getStopAction().equals(action))
			stop();
		else if (getPreviousAction().equals(action))
		{
			// previous and advance only move the cursor; playCurrent loads the track, or stops
			// when none is current.
			playlist.previous();
			playCurrent();
		}
		else if (getNextAction().equals(action))
		{
			playlist.advance(TrackAdvanceReason.MANUAL);
			playCurrent();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		((AudioManager)getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
		// Focus is given up before the player is released.
		player.release();
		super.onDestroy();
	}

	Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * Keeps the very object, so the screens' later changes to its order reach the service.
	 */
	void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	/**
	 * Stores the player state in the playlist, where the screens save it and read it back.
	 */
	void saveState()
	{
		if (playlist != null)
			playlist.setPlayerState(getState());
	}

	void setAutoResume(boolean autoResume)
	{
		this.autoResume = autoResume;
	}

	String getPlayAction()
	{
		return ACTION + "PLAY";
	}

	String getPauseAction()
	{
		return ACTION + "PAUSE";
	}

	String getStopAction()
	{
		return ACTION + "STOP";
	}

	String getPreviousAction()
	{
		return ACTION + "PREVIOUS";
	}

	String getNextAction()
	{
		return ACTION + "NEXT";
	}

	PlayerState getState()
	{
		// Every other wrapper state counts as Stopped.
		switch (player.state)
		{
		case INITIALIZED:
		case PREPARING:
		case PREPARED:
			return PlayerState.Preparing;
		case STARTED:
			return PlayerState.Playing;
		case PAUSED:
			return PlayerState.Paused;
		default:
			return PlayerState.Stopped;
		}
	}

	boolean isPlaying()
	{
		return player.isPlaying();
	}

	boolean isPaused()
	{
		return player.isPaused();
	}

	boolean isStreaming()
	{
		return player.isNetworkSource();
	}

	/**
	 * True until the service is first asked to play a track.
	 */
	boolean isIdle()
	{
		return currentItem == null;
	}

	boolean isStopped()
	{
		return getState() == PlayerState.Stopped;
	}

	AudioItem getCurrentItem()
	{
		return currentItem;
	}

	boolean hasTrack()
	{
		return getState() != PlayerState.Stopped;
	}

	/**
	 * The title of the track in the player, else its uri; "" before any track.
	 */
	String getNowPlayingText()
	{
		if (currentItem == null)
			return "";
		String title = currentItem.getTitle();
		return title != null && title.length() > 0 ? title : currentItem.getUri();
	}

	int getDuration()
	{
		return player.getDuration();
	}

	int getPosition()
	{
		// -1 tells callers there is no position to show.
		return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
	}

	void seekTo(int ms)
	{
		// A seek the wrapper disallows in its current state is dropped, and POSITION_CHANGED goes
		// out only for a seek that was made.
		if (player.isActionAllowed(PlayerAction.SEEK_TO))
		{
			player.seekTo(ms);
			send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
		}
	}

	RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
	}

	void setRepeatMode(RepeatMode repeatMode)
	{
		if (playlist != null)
			playlist.setRepeatMode(repeatMode);
	}

	PlayOrder getPlayOrder()
	{
		return playlist != null ? playlist.getPlayOrder() : PlayOrder.SEQUENTIAL;
	}

	/**
	 * A PLAY for the track paused in the player resumes it; any other index starts that track, and
	 * no index (the play button after the list ran out) the first one.
	 */
	void play(int index)
	{
		if (isPaused() && AudioItem.isSameItem(currentItem, playlist.getItem(index)))
		{
			start();
			return;
		}
		// An index isValidIndex rejects starts track 0.
		playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
		playCurrent();
	}

	/**
	 * Loads the playlist's current track and prepares it; with no current track it stops. Assets
	 * lie in the folder named by the playlist id.
	 */
	void playCurrent()
	{
		AudioItem item = playlist.getCurrentItem();
		if (item == null)
		{
			stop();
			return;
		}
		// MediaPlayer accepts a data source only after a reset.
		player.reset();
		currentItem = item;
		// Screens learn of the new track before loading, so they update even when the load fails.
		send(new Intent(BROADCAST + "TRACK_CHANGED"));
		send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
		try
		{
			if (item.isAsset())
			{
				// For playlist id "p1" and uri "a.mp3" the asset path is "p1/a.mp3".
				AssetFileDescriptor fd = getAssets().openFd(playlist.getId() + "/" + item.getUri());
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer lets the caller close the descriptor once setDataSource returns.
				fd.close();
			}
			else
			{
				// A remote track that the cache holds plays from its downloaded copy.
				String cached = AudioCacheMap.EMPTY.getFinalPath(item.getUri());
				// Only URL tracks use a cached copy; streams always play from the network.
				player.setDataSource(item.isCacheable() && new File(cached).exists() ? cached : item.getUri());
			}
			// Playback begins in onPrepared; until then the state reads Preparing.
			player.prepareAsync();
			sendState();
		}
		catch (Exception ex)
		{
			// A missing asset or bad source reports an error instead of ending the service.
			fail();
		}
	}

	void start()
	{
		((AudioManager)getSystemService(AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		player.start();
		sendState();
	}

	void pause()
	{
		if (isPlaying())
		{
			player.pause();
			sendState();
		}
		// A pause clears this, so a later focus gain does not resume a track the user paused.
		pausedForFocus = false;
	}

	void stop()
	{
		player.reset();
		sendState();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		start();
	}

	/**
	 * Moves on by the playlist's repeat mode and play order; past the last track it stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		playlist.advance(TrackAdvanceReason.COMPLETED);
		playCurrent();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		fail();
		// MediaPlayer calls onCompletion after an error only when this returns false, so true
		// keeps a failed track from advancing the list.
		return true;
	}

	/**
	 * A transient loss pauses the track until the focus comes back, when it plays on only if
	 * auto-resume is on; a lasting loss just pauses.
	 */
	@Override
	public void onAudioFocusChange(int focusChange)
	{
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
		{
			// isPaused also matters: a track the user resumed or stopped in the meantime is left
			// alone.
			if (pausedForFocus && autoResume && isPaused())
				start();
		}
		else if (isPlaying())
		{
			pause();
			// Set after pause(), which clears it. Both transient losses, ducking included, count
			// as transient here.
			pausedForFocus = focusChange != AudioManager.AUDIOFOCUS_LOSS;
		}
	}

	void fail()
	{
		sendState();
		// The message names the track loaded at the moment of failure.
		send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, getNowPlayingText())));
	}

	void sendState()
	{
		// The playlist is updated first, so a screen reading it on STATE_CHANGED finds the new
		// state.
		saveState();
		send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", getState().name()));
	}

	void send(Intent intent)
	{
		// Receivers that filter on CATEGORY_DEFAULT still match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Only this app's receivers get the broadcast.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
