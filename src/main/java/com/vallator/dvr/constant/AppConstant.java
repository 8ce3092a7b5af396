package com.vallator.dvr.constant;

import dvr.oneed.com.ait_wifi_lib.config.AppEnv;

/**
 * The app's folders and the keys of the extras its screens pass to each other.
 */
public class AppConstant {
    // the app's folder on external storage (AppEnv.ROOT_DIR without the closing "/")
    public static final String ROOT_PATH = AppEnv.ROOT_DIR.substring(0, AppEnv.ROOT_DIR.length() - 1);
    // firmware files (<model>_<series>_<region>_<version>.bin) waiting to be sent to the camera
    public static final String FIRMWARE_DIR = ROOT_PATH + "/Firmware";
    // copies the video player keeps while it plays a clip
    public static final String CACHE_DIR = ROOT_PATH + "/Cache";
    // the photos downloaded from the camera
    public static final String LOCAL_DIR = AppEnv.PHOTO_DIR;
    public static final String THUMB_CACHE_DIR = AppEnv.THUMB_CACHE_DIR;

    /**
     * Intent extras from the live screen to the settings screen.
     */
    public static class ExtraKeys {
        // boolean: a newer firmware file waits in FIRMWARE_DIR
        public static final String UPDATE_AVAILABLE = "update_available";
        // String: the path of that firmware file
        public static final String UPDATE_FILE_PATH = "update_file_path";
    }
}
