package com.vallator.dvr.utils;

import android.util.Log;

/**
 * Log lines of the app's screens, under one tag.
 */
public class LogUtil {
    private static final String TAG = "DvrApp";

    /**
     * All four methods write under one tag. log, print and debug all log at debug level.
     */
    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void print(String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }
}
