/*
 * Holds one MediaPlayerWrapper, fixed when the holder is built.
 */
package quadafen.music.classic;

public final class PlayerHolder
{
	final MediaPlayerWrapper player;
	
	public PlayerHolder(MediaPlayerWrapper player)
	{
		this.player = player;
	}
}
