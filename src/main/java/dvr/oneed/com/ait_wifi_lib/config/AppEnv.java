package dvr.oneed.com.ait_wifi_lib.config;

import android.os.Environment;

/**
 * The app's local folders on external storage: the database, downloads and caches.
 */
public class AppEnv {
    // ends with "/": the database file is ROOT_DIR + "DVR"
    public static final String ROOT_DIR = Environment.getExternalStorageDirectory().getPath() + "/DVR/";
    /**
     * These folders have no trailing slash, so append "/" before a file name.
     */
    public static final String DATA_DIR = ROOT_DIR + "Data";
    public static final String PHOTO_DIR = ROOT_DIR + "Photo";
    public static final String NORMAL_DIR = ROOT_DIR + "Normal";
    public static final String EVENT_DIR = ROOT_DIR + "Event";
    /**
     * The share folders sit one level deeper, under Share.
     */
    public static final String SHARE_PIC_DIR = ROOT_DIR + "Share/Photo";
    public static final String SHARE_VIDEO_DIR = ROOT_DIR + "Share/Video";
    public static final String THUMB_CACHE_DIR = ROOT_DIR + "Thumb";
}
