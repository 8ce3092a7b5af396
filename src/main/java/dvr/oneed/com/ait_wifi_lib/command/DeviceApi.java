package dvr.oneed.com.ait_wifi_lib.command;

import android.content.Context;
import android.view.SurfaceView;

import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import dvr.oneed.com.ait_wifi_lib.bean.CameraInfo;
import dvr.oneed.com.ait_wifi_lib.request.MediaRequest;
import dvr.oneed.com.ait_wifi_lib.config.CameraUrlBuilder;
import dvr.oneed.com.ait_wifi_lib.util.FirmwareUtils;

/**
 * Camera control operations. Each result is delivered through the given callback, and the methods
 * that return a MediaRequest also hand back a handle to that request.
 */
public interface DeviceApi {
    boolean startPreview(Context context, SurfaceView surfaceView, StringCallback onWifiAddrListener);

    void initialize(Context context);

    CameraInfo fetchStatus(StringCallback stringCallback);

    void setEnabled(Context context, boolean enabled, StringCallback stringCallback);

    void setOption(Context context, int sub, StringCallback stringCallback);

    void invokeCommand(Context context, StringCallback stringCallback);

    void sendCommand(Context context, String value, StringCallback stringCallback);

    void sendCommand2(Context context, String value, StringCallback stringCallback);

    void registerListener(String url, Context context, FirmwareUtils.DownloadCallback downloadCallback);

    String captureImage(String filename, SurfaceView surfaceView, StringCallback stringCallback);

    String downloadFile(Context context, String url, String savePath, FileCallBack fileCallback);

    void checkStatus(StringCallback stringCallback);

    void release(Context context);

    String resolvePath(Context context, String url, String fileName);

    String readConfig(CameraUrlBuilder builder, StringCallback stringCallback);

    String writeConfig(CameraUrlBuilder builder, StringCallback stringCallback);

    void applyConfig(CameraUrlBuilder builder, StringCallback stringCallback);

    /**
     * The shorter overloads take no sort or offset. What they use in place of those is up to the
     * implementation.
     */
    MediaRequest sendRequest(Context context, int tab, int deviceType, int mediaType, StringCallback callback);

    MediaRequest sendRequest(Context context, int tab, int deviceType, int mediaType, StringCallback callback, String sort);

    MediaRequest sendRequest2(Context context, int tab, int deviceType, int mediaType, StringCallback callback, String sort, int offset);


    /**
     * This overload has the same parameters as sendRequest2. Implementations decide whether the
     * two behave differently.
     */
    MediaRequest sendRequest(Context context, int tab, int deviceType, int mediaType, StringCallback callback, String sort, int offset);

    void setOption2(Context context, int value, StringCallback stringCallback);

    void setOption3(Context context, int value, StringCallback stringCallback);

    void setOption4(Context context, int value, StringCallback stringCallback);

    void setOption5(Context context, int value, StringCallback stringCallback);

    void setOption6(Context context, int value, StringCallback stringCallback);

    void setOption7(Context context, int value, StringCallback stringCallback);

    void setOption8(Context context, int value, StringCallback stringCallback);

    void setOption9(Context context, int value, StringCallback stringCallback);

    void setOption10(Context context, int value, StringCallback stringCallback);

    void setOption11(Context context, int value, StringCallback stringCallback);

    void setOption12(Context context, int value, StringCallback stringCallback);

    void setOption13(Context context, int value, StringCallback stringCallback);

    void setOption14(Context context, int value, StringCallback stringCallback);

    void setOption15(Context context, int value, StringCallback stringCallback);

    MediaRequest setOption16(Context context, int value, StringCallback stringCallback);

    void invokeCommand2(Context context, StringCallback stringCallback);

    void invokeCommand3(Context context, StringCallback stringCallback);

    void invokeCommand4(Context context, StringCallback stringCallback);

    void invokeCommand5(Context context, StringCallback stringCallback);

    void invokeCommand6(Context context, StringCallback stringCallback);

    void invokeCommand7(Context context, StringCallback stringCallback);

    void invokeCommand8(Context context, StringCallback stringCallback);

    void invokeCommand9(Context context, StringCallback stringCallback);

    void invokeCommand10(Context context, StringCallback stringCallback);

    void invokeCommand11(Context context, StringCallback stringCallback);

    void invokeCommand12(Context context, StringCallback stringCallback);

    void invokeCommand13(Context context, StringCallback stringCallback);

    void invokeCommand14(Context context, StringCallback stringCallback);

    void invokeCommand15(Context context, StringCallback stringCallback);

    void invokeCommand16(Context context, StringCallback stringCallback);

    void invokeCommand17(Context context, StringCallback stringCallback);

    void invokeCommand18(Context context, StringCallback stringCallback);

    void invokeCommand19(Context context, StringCallback stringCallback);

    void sendCommand3(Context context, String value, StringCallback stringCallback);

    void sendCommand4(Context context, String value, StringCallback stringCallback);

    void sendCommand5(Context context, String value, StringCallback stringCallback);

    void sendCommand6(Context context, String value, StringCallback stringCallback);

    void sendCommand7(Context context, String value, StringCallback stringCallback);

    void sendCommand(Context context, String key, String value, StringCallback stringCallback);

    void sendCommand2(Context context, String key, String value, StringCallback stringCallback);

    /**
     * Cancels requests started with this callback.
     */
    void cancelRequests(StringCallback stringCallback);
}
