/*
 * Records which kind of source the wrapper last accepted.
 */
package quadafen.music.classic;

public enum DataSourceType
{
	/**
	 * Initial value, and the value restored by recreatePlayer.
	 */
	NONE,
	FILE_DESCRIPTOR,
	PATH_OR_URL,
	CONTENT_URI
}
