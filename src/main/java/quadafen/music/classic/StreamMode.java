/*
 * Two-value choice between the STREAM and DOWNLOAD_AND_PLAY modes.
 */
package quadafen.music.classic;

enum StreamMode
{
	STREAM,
	DOWNLOAD_AND_PLAY
}
