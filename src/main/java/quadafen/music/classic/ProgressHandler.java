package quadafen.music.classic;

import android.os.Handler;

/**
 * Runs a screen's blink runnable every half second from start() until stop(), so the current-time
 * label blinks while playback is paused.
 */
final class ProgressHandler implements Runnable {
	private static final long BLINK_MILLIS = 500;
	/**
	 * Handler() binds to the looper of the constructing thread.
	 */
	private final Handler handler = new Handler();
	private final Runnable blink;

	ProgressHandler(Runnable blink) {
		this.blink = blink;
	}

	void start() {
		// Clearing first means a second start() does not run two loops.
		handler.removeCallbacks(this);
		handler.post(this);
	}

	void stop() {
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		blink.run();
		// Reschedules itself until stop() removes it.
		handler.postDelayed(this, BLINK_MILLIS);
	}
}
