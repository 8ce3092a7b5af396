package dvr.oneed.com.ait_wifi_lib.util;

import android.util.Log;

/**
 * Log lines of the camera library and the app, under one tag unless a tag is given.
 */
public class LogUtils {
    private static final String TAG = "DVR";

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Same as debug: debug level under TAG.
     */
    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Uses the caller's tag in place of "DVR".
     */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    // assert level, for what must not happen
    public static void a(String msg) {
        Log.println(Log.ASSERT, TAG, msg);
    }
}
