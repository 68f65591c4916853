package quadafen.music.classic;

/** Toggles the visibility of the blinking label. */
final class BlinkTask implements Runnable {

    final Audio66890 activity;

    BlinkTask(Audio66890 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Does nothing while the label is null, so the blink state is not flipped.
        if (activity.blinkLabel != null) {
            // The label shows the state before toggling, so each run flips visibility once.
            if (activity.blinkVisible) {
                activity.blinkLabel.setVisibility(android.view.View.VISIBLE);
            } else {
                activity.blinkLabel.setVisibility(android.view.View.INVISIBLE);
            }
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
