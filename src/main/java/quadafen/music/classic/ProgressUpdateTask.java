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
        // Without a progress bar the views are rebuilt and no update is rescheduled.
        if (activity.progressBar == null) {
            Audio66890.refreshPlaybackViews();
            return;
        }
        int position = activity.audioService.A();
        // -1 means no position; the bar still gets -1, but the label reads 0:00.
        if (position != -1) {
            activity.progressBar.setProgress(position);
            Audio66890.setCurrentTime(activity, Audio66890.formatTime(position));
        } else {
            activity.progressBar.setProgress(position);
            Audio66890.setCurrentTime(activity, "0:00");
        }
        // Reschedules itself each second only while B() holds, so the loop stops when playback
        // stops.
        if (activity.audioService.B()) {
            activity.progressBar.postDelayed(activity.progressRunnable, 1000);
        }
    }
}
