/*
 * Re-posts one task on the main looper's Handler: each tick runs the task and then schedules
 * itself again half a second later, so ticking goes on until stop removes the pending callback.
 */
package com.mivorio.dev614087.app1001809;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a steady blinking pace until stopped.
 */
public class BlinkTimer {
    /** Time between ticks. */
    private static final long INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    /**
     * The task runs on every tick.
     */
    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Posting after the task has run means the next delay starts when this tick ends,
                // so a slow task stretches the pace rather than piling up posts.
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /**
     * Starts ticking, or starts the pace over when already ticking.
     */
    public void start() {
        // Removing first keeps a single pending tick, so calling start twice never doubles the
        // pace.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    /**
     * Stops ticking.
     */
    public void stop() {
        handler.removeCallbacks(tick);
    }
}
