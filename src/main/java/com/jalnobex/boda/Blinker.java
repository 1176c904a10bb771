package com.jalnobex.boda;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval milliseconds on the main thread while running is set. The owner
 * posts runnable to start and sets running; clearing running, or removing runnable from handler,
 * stops it.
 */
public final class Blinker {
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final Runnable runnable;
	public int interval = 500;
	public boolean running;

	public Blinker(final Runnable task) {
		runnable = new Runnable() {
			@Override
			public void run() {
				if (running) {
					task.run();
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
