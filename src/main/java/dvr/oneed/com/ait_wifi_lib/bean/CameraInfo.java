package dvr.oneed.com.ait_wifi_lib.bean;

/**
 * The camera status that DeviceApi.fetchStatus hands back.
 */
public class CameraInfo {
}
