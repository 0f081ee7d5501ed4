package com.solvovia.populer.offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its Runnable on the UI thread every half second, from start() until stop().
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    Blinker(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // Rescheduled after each run, so the interval counts from the end of the previous
                // run.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /**
     * Starting again while running keeps a single beat.
     */
    void start() {
        // Removing any pending tick first keeps a double start from doubling the rate.
        handler.removeCallbacks(tick);
        // The first run comes half a second after start, not at once.
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
