package quadafen.music.classic;

import static quadafen.music.classic.PlayerState2.*;

/**
 * Calls MediaPlayerWrapper makes on its player, each with the player states the MediaPlayer state
 * table allows it in. Queries do not change the state.
 */
enum PlayerAction
{
	/**
	 * NONE lists no states, so isAllowedIn is always false for it.
	 */
	NONE(false),
	SET_VOLUME(true, IDLE, INITIALIZED, STOPPED, PREPARED, STARTED, PAUSED, PLAYBACK_COMPLETED),
	SEEK_TO(true, PREPARED, STARTED, PAUSED, PLAYBACK_COMPLETED),
	SET_DATA_SOURCE(true, IDLE),
	SET_LOOPING(true, IDLE, INITIALIZED, STOPPED, PREPARED, STARTED, PAUSED, PLAYBACK_COMPLETED),
	IS_PLAYING(false, IDLE, INITIALIZED, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETED),
	PAUSE(true, STARTED, PAUSED, PLAYBACK_COMPLETED),
	/**
	 * Apart from RELEASE, RESET is the only action allowed in ERROR.
	 */
	RESET(true, IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETED, ERROR),
	/**
	 * RELEASE is allowed in every PlayerState2 value.
	 */
	RELEASE(true, PlayerState2.values()),
	GET_CURRENT_POSITION(false, IDLE, INITIALIZED, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETED),
	GET_DURATION(false, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETED),
	PREPARE(true, INITIALIZED, STOPPED),
	START(true, PREPARED, STARTED, PAUSED, PLAYBACK_COMPLETED);

	private final boolean changesState;
	private final PlayerState2[] allowedStates;

	PlayerAction(boolean changesState, PlayerState2... allowedStates)
	{
		this.changesState = changesState;
		this.allowedStates = allowedStates;
	}

	boolean changesState()
	{
		return changesState;
	}

	boolean isAllowedIn(PlayerState2 state)
	{
		for (PlayerState2 allowed : allowedStates)
		{
			if (allowed == state)
			{
				return true;
			}
		}
		return false;
	}
}
