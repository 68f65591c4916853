/*
 * Wraps one android MediaPlayer and keeps its own record of the player's state. Each public
 * command records the action, asks PlayerAction whether it is allowed in the current state, throws
 * IllegalStateException if not, then calls the player and moves the state on. The prepared,
 * completion and error forwarders move the state on for asynchronous events before calling the
 * outer listeners. For http, https and rtsp sources it also keeps a wall-clock estimate of the
 * position, used while the player still reports zero.
 */
package quadafen.music.classic;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;

public final class MediaPlayerWrapper
{
	PlayerHolder playerHolder;	
	/**
	 * Set by each setDataSource overload; reset leaves it as it was, and recreatePlayer sets it
	 * back to NONE.
	 */
	DataSourceType dataSourceType = DataSourceType.NONE;			
	/**
	 * Path or URL for PATH_OR_URL sources, empty otherwise; isNetworkSource tests its scheme
	 * prefix.
	 */
	String dataSource = "";	
	/**
	 * Estimated milliseconds played before the current run; changed only while trackingPosition is
	 * true.
	 */
	long accumulatedMillis;		
	
	/**
	 * True for network sources until the player first reports a nonzero position, at which point
	 * getCurrentPosition turns it off.
	 */
	boolean trackingPosition;
	
	/**
	 * Wall-clock start of the current run, or 0 while no run is being timed.
	 */
	long playStartMillis;
	
	/**
	 * The prepared, completion and error listeners are not set on the MediaPlayer; the forwarders
	 * call them after updating the state.
	 */
	MediaPlayer.OnPreparedListener preparedListener;	
	MediaPlayer.OnCompletionListener completionListener;	
	MediaPlayer.OnErrorListener errorListener;	
	MediaPlayer.OnInfoListener infoListener;	
	MediaPlayer.OnSeekCompleteListener seekCompleteListener;	
	private MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener;
	private MediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener;	
	private PlaybackListener playbackListener;	
	private StateListener stateListener;	
	/**
	 * Forwarders are installed on each MediaPlayer this wrapper creates, in the constructor and in
	 * recreatePlayer.
	 */
	private MediaPlayer.OnPreparedListener internalPreparedListener = new PreparedForwarder(this);	
	private MediaPlayer.OnCompletionListener internalCompletionListener = new CompletionForwarder(this);
	private MediaPlayer.OnErrorListener internalErrorListener = new ErrorForwarder(this);	

	/**
	 * Null after release; recreatePlayer is the only method that makes a new player.
	 */
	MediaPlayer mediaPlayer = new MediaPlayer();
	/**
	 * Changed only through setState; isActionAllowed decides from this value instead of asking the
	 * player.
	 */
	volatile PlayerState2 state = PlayerState2.IDLE;
	/**
	 * Replaced only by actions whose changesState() is true.
	 */
	volatile PlayerAction lastAction = PlayerAction.NONE;

	MediaPlayerWrapper()
	{
		mediaPlayer.setOnPreparedListener(internalPreparedListener);
		mediaPlayer.setOnCompletionListener(internalCompletionListener);		
		mediaPlayer.setOnErrorListener(internalErrorListener);
	}
	
	private boolean isPreparing()
	{
		return this.state == PlayerState2.PREPARING;
	}
	
	public final void recreatePlayer()
	{
		// While preparing, the old player is released on a new thread, so the calling thread does
		// not run that release.
		if (isPreparing())
		{
			PlayerReleaser playerReleaser = new PlayerReleaser(this.mediaPlayer);
			Thread releaseThread = new Thread(playerReleaser);
			releaseThread.start();
		}
		else if (this.mediaPlayer != null)
		{
			this.mediaPlayer.release();
		}
		
		// The new player starts with default settings, so looping, volume and source have to be
		// set again.
		this.mediaPlayer = new MediaPlayer();
		
		this.setState(PlayerState2.IDLE);
		this.lastAction = PlayerAction.NONE;
		
		// The listener interface declares no callbacks.
		if (this.playbackListener != null)
		{
			PlaybackListener listener = this.playbackListener;
			PlayerAction action = PlayerAction.NONE;
		}
		
		this.dataSourceType = DataSourceType.NONE;
		this.dataSource = "";
		
		this.mediaPlayer.setOnPreparedListener(internalPreparedListener);
		this.mediaPlayer.setOnCompletionListener(internalCompletionListener);		
		this.mediaPlayer.setOnErrorListener(internalErrorListener);
	
		// Only listeners that were set are attached; a null one leaves the new player's default.
		if (this.bufferingUpdateListener != null)
		{
			this.mediaPlayer.setOnBufferingUpdateListener(this.bufferingUpdateListener);
		}
		
		if (this.infoListener != null)
		{
			this.mediaPlayer.setOnInfoListener(this.infoListener);
		}
		
		if (this.seekCompleteListener != null)
		{
			this.mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
		}

		if (this.videoSizeChangedListener != null)
		{
			this.mediaPlayer.setOnVideoSizeChangedListener(this.videoSizeChangedListener);	
		}
		
		return;
	}
	
	public final void setVolume(float leftVolume, float rightVolume)
	{
		// setLastAction runs before the state check, so a rejected call can still become
		// lastAction.
		this.setLastAction(PlayerAction.SET_VOLUME);
		
		if (this.isActionAllowed(PlayerAction.SET_VOLUME) == false)
		{
			throw new IllegalStateException();
		}
		
		this.mediaPlayer.setVolume(leftVolume, rightVolume);
	}
	
	public final void seekTo(int msec)
	{
		this.setLastAction(PlayerAction.SEEK_TO);
		
		if (this.isActionAllowed(PlayerAction.SEEK_TO) == false)
		{
			throw new IllegalStateException();
		}
		
		this.mediaPlayer.seekTo(msec);

		// The estimate restarts at the target: seeking to 30000 while STARTED sets
		// accumulatedMillis to 30000 and the run start to now, so two seconds later the estimate
		// is 32000; in other states the run clock stays at 0.
		if (this.trackingPosition == true)
		{
			this.accumulatedMillis = msec;
			this.playStartMillis = (this.state == PlayerState2.STARTED ? System.currentTimeMillis() : 0);
		}
	}
	
	final void setLastAction(PlayerAction action)
	{
		if (action.changesState() == true)
		{
			this.lastAction = action;
		}
		
		// The listener interface declares no callbacks.
		if (this.playbackListener != null)
		{
			PlaybackListener listener = this.playbackListener;
		}
	}
	
	final void setState(PlayerState2 playerState)
	{
		// A move to the current state is ignored, so it counts as no change.
		if (playerState != this.state)
		{
			// The listener interface declares no callbacks.
			if (this.stateListener != null)
			{
				StateListener listener = this.stateListener;
			}
			
			this.state = playerState;
		}	
	}
	
	public final void setDataSource(String path) throws IOException	
	{
		this.setLastAction(PlayerAction.SET_DATA_SOURCE);
		
		// Only IDLE accepts a source; reset and recreatePlayer both lead back to IDLE.
		if (this.state != PlayerState2.IDLE)
		{
			throw new IllegalStateException();
		}
		
		try
		{
			this.mediaPlayer.setDataSource(path);
			
			// The fields are updated only after the player has accepted the path.
			this.dataSourceType = DataSourceType.PATH_OR_URL;
			this.dataSource = path;
			this.setState(PlayerState2.INITIALIZED);
			this.trackingPosition = this.isNetworkSource();
		}
		catch (IllegalArgumentException ex)
		{
			// Each failure marks the wrapper ERROR and rethrows the same exception.
			this.setState(PlayerState2.ERROR);
			throw ex;
		}
		catch (IllegalStateException ex)
		{
			this.setState(PlayerState2.ERROR);
			throw ex;
		}
		catch (IOException ex)
		{
			this.setState(PlayerState2.ERROR);
			throw ex;
		}
	}
	
	public final void setLooping(boolean looping)
	{
		this.setLastAction(PlayerAction.SET_LOOPING);
		
		if (this.isActionAllowed(PlayerAction.SET_LOOPING) == false)
		{
			throw new IllegalStateException();
		}
		
		this.mediaPlayer.setLooping(looping);
	}
	
	public final boolean isPlayableState()
	{
		// STARTED counts only through isPlaying(); IDLE, ERROR, STOPPED, RELEASING and RELEASED
		// are not listed.
		return this.isPlaying() || this.isPaused() || this.state == PlayerState2.INITIALIZED || this.state == PlayerState2.PREPARING || this.state == PlayerState2.PREPARED || this.state == PlayerState2.PLAYBACK_COMPLETED;			
	}
	
	public final boolean isActionAllowed(PlayerAction playerAction)
	{
		return playerAction.isAllowedIn(this.state);
	}
	
	public final boolean isNetworkSource()
	{
		// Prefixes are compared without regard to case, and each length check keeps substring in
		// range: "http" with 4 characters fails the first test instead of throwing.
		return (this.isPlayableState() && (this.dataSourceType == DataSourceType.PATH_OR_URL) && (((this.dataSource != null) && ((this.dataSource.length() > 4) && ("http:".equalsIgnoreCase(this.dataSource.substring(0, 5)))) || ((this.dataSource.length() > 5) && ("https:".equalsIgnoreCase(this.dataSource.substring(0, 6)))) || ((this.dataSource.length() > 4) && ("rtsp:".equalsIgnoreCase(this.dataSource.substring(0, 5)))))));
	}
	
	public final boolean isPlaying()
	{
		this.setLastAction(PlayerAction.IS_PLAYING);
		
		// Returns false instead of throwing in states where IS_PLAYING is not allowed.
		if (this.isActionAllowed(PlayerAction.IS_PLAYING) == true)
		{
			return this.mediaPlayer.isPlaying();
		}
		else
		{
			return false;
		}
	}
	
	public final boolean isPaused()
	{
		// Reads only the wrapper's state, not the player.
		return this.state == PlayerState2.PAUSED;
	}
	
	public final void pause()
	{
		this.setLastAction(PlayerAction.PAUSE);
		
		if (this.isActionAllowed(PlayerAction.PAUSE) == false)
		{
			throw new IllegalStateException();
		}
		
		this.mediaPlayer.pause();
		
		if ((this.trackingPosition == true) && (this.playStartMillis > 0))
		{
			// Adds the finished run to the estimate: 10000 accumulated plus a run started 4000 ms
			// ago gives 14000, and setting the start to 0 stops the run clock.
			this.accumulatedMillis += (System.currentTimeMillis() - this.playStartMillis);
			this.playStartMillis = 0;
		}
		
		this.setState(PlayerState2.PAUSED);
	}
	
	public final void reset()
	{
		// Unlike the other commands it does not consult isActionAllowed; the source fields and
		// trackingPosition keep their values.
		this.setLastAction(PlayerAction.RESET);
		
		this.mediaPlayer.reset();
		
		if (this.trackingPosition == true)
		{
			this.accumulatedMillis = 0;
			this.playStartMillis = 0;
		}		
		
		this.setState(PlayerState2.IDLE);
	}
	
	public final synchronized void release()
	{
		// Read before the state becomes RELEASING, which would hide PREPARING.
		boolean preparing = this.isPreparing();
		this.setLastAction(PlayerAction.RELEASE);
		this.setState(PlayerState2.RELEASING);
		
		// As in recreatePlayer, a player still preparing is released on a new thread.
		if (preparing == true)
		{
			PlayerReleaser playerReleaser = new PlayerReleaser(this.mediaPlayer);
			Thread releaseThread = new Thread(playerReleaser);
			releaseThread.start();
		}
		else
		{
			this.mediaPlayer.release();
		}
		
		this.setState(PlayerState2.RELEASED);
		
		this.mediaPlayer = null;	
	}
	
	public final int getCurrentPosition()
	{
		this.setLastAction(PlayerAction.GET_CURRENT_POSITION);
		
		int currentPosition = 0;
		
		// When the action is not allowed the result stays 0.
		if (this.isActionAllowed(PlayerAction.GET_CURRENT_POSITION) == true)
		{
			if (this.trackingPosition)
			{
				currentPosition = this.mediaPlayer.getCurrentPosition();
				if (currentPosition == 0)
				{
					// A reported 0 is replaced by the estimate: 5000 accumulated plus a run
					// started 3000 ms ago gives 8000.
					if ((this.accumulatedMillis > 0) || (this.playStartMillis > 0))
					{
						currentPosition = (int)(this.accumulatedMillis + (this.playStartMillis > 0 ? (System.currentTimeMillis() - this.playStartMillis) : 0));
					}
				}
				else
				{
					// The first nonzero report from the player ends tracking, and later calls
					// return the player's value directly.
					this.accumulatedMillis = 0;
					this.playStartMillis = 0;						
					this.trackingPosition = false;
				}
			}
			else
			{
				currentPosition = this.mediaPlayer.getCurrentPosition();
			}
		}
		
		return currentPosition;
	}	

	/**
	 * Only valid in IDLE, like setDataSource(String); used for assets, which open as a part of the
	 * package file.
	 */
	public final void setDataSource(FileDescriptor fd, long offset, long length) throws IOException
	{
		this.setLastAction(PlayerAction.SET_DATA_SOURCE);
		
		if (this.state != PlayerState2.IDLE)
		{
			throw new IllegalStateException();
		}
		
		try
		{
			this.mediaPlayer.setDataSource(fd, offset, length);
			
			this.dataSourceType = DataSourceType.FILE_DESCRIPTOR;
			// With no path kept and tracking off, no wall-clock estimate is made for this source.
			this.dataSource = "";
			this.setState(PlayerState2.INITIALIZED);
			this.trackingPosition = false;
		}
		catch (IOException ex)
		{
			this.setState(PlayerState2.ERROR);
			throw ex;
		}
		catch (RuntimeException ex)
		{
			this.setState(PlayerState2.ERROR);
			throw ex;
		}
	}
	
	/**
	 * The prepared forwarder reports the end of preparation.
	 */
	public final void prepareAsync()
	{
		this.setLastAction(PlayerAction.PREPARE);
		
		if (this.isActionAllowed(PlayerAction.PREPARE) == false)
		{
			throw new IllegalStateException();
		}
		
		// PREPARING is set before the call, so the PREPARED or ERROR that the forwarders set later
		// replaces it and is not overwritten by it.
		this.setState(PlayerState2.PREPARING);
		this.mediaPlayer.prepareAsync();
	}
	
	public final void start()
	{
		this.setLastAction(PlayerAction.START);
		
		if (this.isActionAllowed(PlayerAction.START) == false)
		{
			throw new IllegalStateException();
		}
		
		this.mediaPlayer.start();
		
		// The wall-clock estimate counts from here until the next pause or seek.
		if (this.trackingPosition == true)
		{
			this.playStartMillis = System.currentTimeMillis();
		}
		
		// Set only after start() returns, so if it throws the state stays as it was.
		this.setState(PlayerState2.STARTED);
	}
	
	/**
	 * In milliseconds, or -1 while the duration is not known.
	 */
	public final int getDuration()
	{
		this.setLastAction(PlayerAction.GET_DURATION);
		
		// In states where GET_DURATION is not allowed the player is not asked.
		if (this.isActionAllowed(PlayerAction.GET_DURATION) == true)
		{
			return this.mediaPlayer.getDuration();
		}
		else
		{
			return -1;
		}
	}
}
