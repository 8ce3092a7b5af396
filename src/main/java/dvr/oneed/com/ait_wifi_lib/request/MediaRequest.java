package dvr.oneed.com.ait_wifi_lib.request;

/**
 * The handle that the file list requests of DeviceApi hand back.
 */
public class MediaRequest {
}
