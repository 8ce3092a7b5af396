package dvr.oneed.com.ait_wifi_lib.config;

/**
 * Local folders named from the camera's side; each is the same folder as in AppEnv.
 */
public class DeviceConfig {
    public static final String EVENT_DIR = AppEnv.EVENT_DIR;
}
