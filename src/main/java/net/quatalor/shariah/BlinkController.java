/*
 * Repeats a caller's task on the main looper every 500 ms. start posts the loop once, each run
 * schedules the next, and stop removes the pending run.
 */
package net.quatalor.shariah;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop().
 */
public class BlinkController {
	private static final long PERIOD_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, PERIOD_MS);
		}
	};

	public BlinkController(Runnable tick) {
		this.tick = tick;
	}

	/**
	 * A second start while running keeps the one loop.
	 */
	public void start() {
		if (!running) {
			running = true;
			// The first tick comes one period after start, not at once.
			handler.postDelayed(loop, PERIOD_MS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
