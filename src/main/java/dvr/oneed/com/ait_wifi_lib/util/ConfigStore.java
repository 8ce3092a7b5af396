/*
 * Reads and writes string and boolean settings in one private SharedPreferences file,
 * "dvr_config", always opened through the application context, so every Context passed in reaches
 * the same store.
 */
package dvr.oneed.com.ait_wifi_lib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings (camera mode, Wi-Fi name and password, product info...) in one preferences
 * file.
 */
public class ConfigStore {
    private static final String FILE_NAME = "dvr_config";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // getString right after sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }
}
