/*
 * Repeats a task on the main thread at a fixed 500 ms spacing until stopped, using one Handler and
 * one self-reposting Runnable.
 */
package com.ixlerel.dev5820.app747038;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposting after task.run spaces runs 500 ms from the end of the last one; if task
            // throws, nothing more is posted.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(final Runnable task) {
        this.task = task;
    }

    /**
     * Starting again while running restarts the interval rather than adding a second timer.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
