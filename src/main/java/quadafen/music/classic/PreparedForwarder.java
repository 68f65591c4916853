/*
 * Receives the MediaPlayer prepared callback, marks the owning wrapper PREPARED, then passes the
 * event to the wrapper's prepared listener when one is set.
 */
package quadafen.music.classic;

import android.media.MediaPlayer;

final class PreparedForwarder implements MediaPlayer.OnPreparedListener
{
	final MediaPlayerWrapper owner;
	
	PreparedForwarder(MediaPlayerWrapper mediaPlayerWrapper)
	{
		this.owner = mediaPlayerWrapper;			
	}
	
	@Override
	public final void onPrepared(MediaPlayer mediaPlayer)
	{
		this.owner.setState(PlayerState2.PREPARED);
		
		if (this.owner.preparedListener != null)
		{
			this.owner.preparedListener.onPrepared(mediaPlayer);
		}
	}
}
