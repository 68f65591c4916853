/*
 * Releases a MediaPlayer when run and then drops the reference, so a second run does nothing.
 */
package quadafen.music.classic;

import android.media.MediaPlayer;

final class PlayerReleaser implements Runnable
{	
	private MediaPlayer player;
	
	PlayerReleaser(MediaPlayer mediaPlayer)
	{
		this.player = mediaPlayer;
	}
	
	@Override
	public final void run()
	{
		if (this.player != null)
		{
			this.player.release();
			this.player = null;
		}
	}
}
