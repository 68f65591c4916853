/*
 * Runnable that copies the service's position into the progress bar and time text, and posts
 * progressRunnable again after 1000 ms while the service is playing.
 */
package quadafen.music.classic;

/** Periodic progress update task. */
final class ProgressUpdateTask implements Runnable {

    final Audio66890 activity;

    ProgressUpdateTask(Audio66890 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.audioService == null) return;
        // Without a progress bar no update is rescheduled.
        if (activity.progressBar == null) {
            return;
        }
        int position = activity.audioService.getPosition();
        // A position of -1 still goes to the bar, but the text shows 0:00 rather than a formatted
        // time.
        if (position != -1) {
            activity.progressBar.setProgress(position);
            activity.setCurrentTime(TimeFormatter.format(position));
        } else {
            activity.progressBar.setProgress(position);
            activity.setCurrentTime("0:00");
        }
        if (activity.audioService.isPlaying()) {
            activity.progressBar.postDelayed(activity.progressRunnable, 1000);
        }
    }
}
