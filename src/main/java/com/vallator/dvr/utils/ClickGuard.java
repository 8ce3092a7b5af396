package com.vallator.dvr.utils;

import android.os.SystemClock;

/**
 * Tells a repeated tap on the same view apart from a new one.
 */
public class ClickGuard {
    private static final long MIN_INTERVAL_MS = 1000;
    private static int lastViewId;
    private static long lastClickTime;

    /**
     * True when the same view was tapped less than a second ago.
     */
    public static boolean isFastClick(int viewId) {
        // elapsedRealtime is not moved by clock changes, so the interval cannot jump when the user
        // sets the time.
        long now = SystemClock.elapsedRealtime();
        boolean fast = viewId == lastViewId && now - lastClickTime < MIN_INTERVAL_MS;
        // Stored on every call, fast or not, so steady tapping keeps counting as repeated until a
        // one-second pause.
        lastViewId = viewId;
        lastClickTime = now;
        return fast;
    }
}
