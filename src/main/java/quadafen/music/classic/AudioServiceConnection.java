package quadafen.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// This class defines the actions to perform when the
// audio playback service connects or disconnects.
final class AudioServiceConnection implements ServiceConnection
{
    final Audio66929 audio;

    // Constructor
    AudioServiceConnection(Audio66929 audio)
    {
        this.audio = audio;
    }

    // Called when the service is connected to the client
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
        // The binder is assumed to be a ServiceBinder from this app's own service, so the cast
        // holds only for a local bind.
        audio.audioService = (AudioService)( (ServiceBinder)service ).getService();
        audio.serviceBound = true;

        // Now that we've connected to the server and we know its state,
        // we can request progress updates from it
        audio.updateProgress();

        // Get the current player state from the server
        audio.updatePlayPauseButtons(audio.audioService.isPlaying());

        // Restore our UI if the player is paused
        if ( audio.audioService.getState() == PlayerState.Paused )
            Audio66929.startTimeBlinking(audio);

        // Replace the selected playlist with the one the
        // service is using, if the two match
        if ( audio.playlist != null && audio.audioService != null )
        {
            Playlist playlist = audio.audioService.getPlaylist();

            // If the service has no playlist yet, hand it ours
            if ( playlist == null || playlist.size() == 0 )
            {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.saveState();
                audio.audioService.setAutoResume( Audio66929.flagUnused );
            }
            else if ( audio.playlist.isSamePlaylist(playlist) )
            {
                audio.playlist = playlist;
                audio.audioService.saveState();
                audio.audioService.setAutoResume( Audio66929.flagUnused );


                PlaylistAdapter adapter = (PlaylistAdapter)audio.getListAdapter();
                if ( adapter != null )
                    adapter.setPlaylist(playlist);
            }
            audio.refreshCache();

            // If there was a pending playlist restore operation,
            // apply it now
            if ( audio.pendingRestore )
            {
                audio.updateListView(audio.getListView());
            }
        }

        // Finish the service connection procedure
        Audio66929.updateModeIndicators(audio);
    }

    // Called when the service is disconnected from the client
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        audio.serviceBound = false;
    }

}
