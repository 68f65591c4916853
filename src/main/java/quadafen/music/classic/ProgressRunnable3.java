/*
 * One progress tick: reads the service position into the seek bar and the time label, then reposts
 * player.progressRunnable after 1000 ms while the service is playing. The loop therefore stops by
 * itself on pause or stop. The tick does nothing when either the service or the seek bar is
 * missing.
 */
package quadafen.music.classic;

final class ProgressRunnable3 implements Runnable {
    final Audio66957 player;

    ProgressRunnable3(Audio66957 audio) {
        player = audio;
    }

    public final void run() {
        if(player.audioService != null)
            if(player.seekBar != null) {
                int i = player.audioService
                    .getPosition();
                // A position of -1 is still passed to the seek bar, but the label shows the fixed
                // text 0:00 instead of a formatted time.
                if(i != -1) {
                    player.seekBar.setProgress(i);
                    player.setCurrentTime(TimeFormatter.format(i));
                } else {
                    player.seekBar.setProgress(i);
                    player.setCurrentTime("0:00");
                }
                // Posting on the seek bar runs the next tick on its UI thread.
                if(player.audioService.isPlaying())
                    player.seekBar
                        .postDelayed(player.progressRunnable, 1000L);
            } else {
                return;
            }
    }
}
