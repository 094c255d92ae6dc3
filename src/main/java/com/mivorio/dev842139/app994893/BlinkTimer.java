package com.mivorio.dev842139.app994893;

import android.os.Handler;

/** Runs a tick on the main thread every half second, from start() until stop(). */
public class BlinkTimer {
    private static final int INTERVAL = 500;
    private final Handler handler = new Handler();
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
