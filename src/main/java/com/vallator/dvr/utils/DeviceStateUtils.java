package com.vallator.dvr.utils;

import android.content.Context;
import android.widget.Toast;

import com.vallator.dvr.R;

import dvr.oneed.com.ait_wifi_lib.util.ConfigStore;

/**
 * The state of the link to the camera, as the screens find it.
 */
public class DeviceStateUtils {
    /**
     * The flag lives in ConfigStore, and readers must use this same key to see it.
     */
    private static final String KEY_CONNECTED = "dvr_connected";

    /**
     * Records whether the phone is connected to the camera.
     */
    public static void setConnectState(Context context, boolean connected) {
        ConfigStore.putBoolean(context, KEY_CONNECTED, connected);
    }

    /**
     * The phone is no longer on the camera's Wi-Fi: records it and tells the user.
     */
    public static void reportDisconnected(Context context) {
        setConnectState(context, false);
        // Shown on every call, so repeated reports show repeated notices.
        ToastUtils.show(context, context.getString(R.string.camera_disconnected), Toast.LENGTH_SHORT);
    }
}
