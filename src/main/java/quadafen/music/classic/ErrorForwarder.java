/*
 * Receives MediaPlayer errors, marks the owning wrapper ERROR, and passes the error to the
 * wrapper's own error listener, returning that listener's answer.
 */
package quadafen.music.classic;

import android.media.MediaPlayer;

final class ErrorForwarder implements MediaPlayer.OnErrorListener
{
	final MediaPlayerWrapper owner;
	
	ErrorForwarder(MediaPlayerWrapper mediaPlayerWrapper)
	{
		this.owner = mediaPlayerWrapper;
	}
	
	@Override
	public final boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		this.owner.setState(PlayerState2.ERROR);
		
		if (this.owner.errorListener != null)
		{
			return this.owner.errorListener.onError(mediaPlayer, what, extra);
		}
		else
		{
			// Returning false tells MediaPlayer the error was not handled, so it goes on to call
			// its completion listener.
			return false;	
		}
	}
}
