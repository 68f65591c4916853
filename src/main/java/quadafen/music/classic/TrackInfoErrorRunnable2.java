package quadafen.music.classic;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
final class TrackInfoErrorRunnable2 implements Runnable
{
    final Audio66929 audio;

    TrackInfoErrorRunnable2(Audio66929 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
