/*
 * Receives the MediaPlayer completion callback, marks the owning wrapper PLAYBACK_COMPLETED, and
 * then hands the event to the wrapper's completion listener if one is set.
 */
package quadafen.music.classic;

import android.media.MediaPlayer;

final class CompletionForwarder implements MediaPlayer.OnCompletionListener
{
	final MediaPlayerWrapper owner;
	
	CompletionForwarder(MediaPlayerWrapper mediaPlayerWrapper)
	{
		this.owner = mediaPlayerWrapper;
	}

	@Override
	public final void onCompletion(MediaPlayer mediaPlayer)
	{
		// The state changes first, so the outer listener already sees PLAYBACK_COMPLETED.
		this.owner.setState(PlayerState2.PLAYBACK_COMPLETED);
		
		if (this.owner.completionListener != null)
		{
			this.owner.completionListener.onCompletion(mediaPlayer);
		}
	}
}
