package com.vallator.dvr.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small flags the screens leave for each other, in the app's own preferences file.
 */
public class PrefHelper {
    private static final String FILE_NAME = "dvr_app";

    private static SharedPreferences prefs(Context context) {
        // The application context keeps no activity alive, and every method here shares the one
        // file.
        return context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        // apply writes in the background. A read right after still sees the new value from memory.
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * The stored value, whatever its type, or defValue when the key is not set.
     */
    public static Object get(Context context, String key, Object defValue) {
        // getAll finds a stored value of any type without the caller naming its type.
        Object value = prefs(context).getAll().get(key);
        return value != null ? value : defValue;
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
