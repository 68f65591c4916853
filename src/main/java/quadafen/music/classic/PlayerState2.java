/*
 * States that MediaPlayerWrapper records; release passes through RELEASING to RELEASED.
 */
package quadafen.music.classic;

public enum PlayerState2
{
	IDLE,
	ERROR,
	INITIALIZED,
	PREPARING,
	PREPARED,
	STARTED,
	STOPPED,
	PLAYBACK_COMPLETED,
	PAUSED,
	RELEASING,
	RELEASED
}
