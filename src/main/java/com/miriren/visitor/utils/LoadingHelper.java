package com.miriren.visitor.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a screen's delayed tasks (countdowns, loading timeouts) on the main thread; release() drops
 * every task still pending, e.g. when the screen is destroyed.
 */
public class LoadingHelper extends Handler {

    public LoadingHelper() {
        super(Looper.getMainLooper());
    }

    public void release() {
        removeCallbacksAndMessages(null);
    }
}
