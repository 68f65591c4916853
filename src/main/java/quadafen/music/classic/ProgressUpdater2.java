/*
 * Copies the playback position into the seek bar and the time label. It reposts itself on the seek
 * bar every 1000 ms only while the service reports playing, so updates stop once playback stops.
 * Nothing happens without a service or a seek bar.
 */
package quadafen.music.classic;

final class ProgressUpdater2 implements Runnable {
    final Audio66846 audio;

    ProgressUpdater2(final Audio66846 activity) {
        audio = activity;
    }

    public void run() {
        int currentPosition = 0;

        if(audio.audioService != null) {
            if(audio.seekBar != null) {
                currentPosition = audio.audioService.getPosition();
                // A position of -1 is shown as 0:00.
                if(currentPosition != -1) {
                    audio.seekBar.setProgress(currentPosition);
                    audio.setCurrentTime(TimeFormatter.format(currentPosition));
                }
                else {
                    audio.seekBar.setProgress(currentPosition);
                    audio.setCurrentTime("0:00");
                }

                // Reschedule after specified delay
                if(audio.audioService.isPlaying()) {
                    audio.seekBar.postDelayed(audio.progressUpdater, 1000);
                }
            }
            else {
            }
        }
    }
}
