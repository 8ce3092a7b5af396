package com.vallator.dvr.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Short notices at the bottom of the screen.
 */
public class ToastUtils {

    public static void show(Context context, String text, int duration) {
        // Toast needs a thread with a Looper, which in practice means the main thread.
        Toast.makeText(context, text, duration).show();
    }
}
