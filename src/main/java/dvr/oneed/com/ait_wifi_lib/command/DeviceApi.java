/*
 * Declares the operations a client uses to drive a Wi-Fi camera: live preview, status queries,
 * settings, recording and playback modes, media listing, file download and deletion, and firmware
 * upload. Most methods take an Android Context and an OkHttp-utils StringCallback, so their
 * results come back through the callback rather than as return values. The few that return a
 * String, CameraInfo, boolean or MediaRequest also hand something back directly. The interface
 * itself fixes no order of calls; any sequencing between modes is left to implementations and
 * callers.
 */
package dvr.oneed.com.ait_wifi_lib.command;

import android.content.Context;
import android.view.SurfaceView;

import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import dvr.oneed.com.ait_wifi_lib.bean.CameraInfo;
import dvr.oneed.com.ait_wifi_lib.request.MediaRequest;
import dvr.oneed.com.ait_wifi_lib.config.CameraUrlBuilder;
import dvr.oneed.com.ait_wifi_lib.util.FirmwareUtils;

public interface DeviceApi {
    /**
     * Takes a SurfaceView along with the callback and returns a boolean as well; what true means
     * is set by the implementation.
     */
    boolean startPreview(Context context, SurfaceView surfaceView, StringCallback onWifiAddrListener);

    /**
     * Takes no callback of any kind, so nothing is reported back through this interface; release
     * is the only other method like that.
     */
    void initialize(Context context);

    /**
     * Returns a CameraInfo and also takes a callback, so a caller can get a value both ways; which
     * one reflects fresh device state is up to the implementation.
     */
    CameraInfo fetchStatus(StringCallback stringCallback);

    void selectCamera(Context context, boolean front, StringCallback stringCallback);

    void setParkGuard(Context context, int value, StringCallback stringCallback);

    void switchToPlaybackMode(Context context, StringCallback stringCallback);

    void setWifiSsid(Context context, String value, StringCallback stringCallback);

    void setWifiPassword(Context context, String value, StringCallback stringCallback);

    /**
     * The path comes first here, and progress and result go through FirmwareUtils.DownloadCallback
     * rather than a StringCallback.
     */
    void uploadFirmware(String path, Context context, FirmwareUtils.DownloadCallback downloadCallback);

    /**
     * The capture and configuration methods return a String in addition to what they report
     * through the callback.
     */
    String captureImage(String filename, SurfaceView surfaceView, StringCallback stringCallback);

    /**
     * Pairs a source url with a savePath; the received file is reported through the okhttp
     * FileCallBack, not a StringCallback.
     */
    String downloadFile(Context context, String url, String savePath, FileCallBack fileCallback);

    void checkStatus(StringCallback stringCallback);

    void release(Context context);

    String resolvePath(Context context, String path, String type);

    String readConfig(CameraUrlBuilder builder, StringCallback stringCallback);

    String captureVideo(CameraUrlBuilder builder, StringCallback stringCallback);

    void takePhoto(CameraUrlBuilder builder, StringCallback stringCallback);

    /**
     * The shorter overloads take no tag or camera. What they use in place of those is up to the
     * implementation.
     */
    MediaRequest sendRequest(Context context, int folder, int from, int count, StringCallback callback);

    MediaRequest sendRequest(Context context, int folder, int from, int count, StringCallback callback, String tag);

    MediaRequest requestFileList(Context context, int folder, int from, int count, StringCallback callback, String tag, int camera);


    /**
     * This overload has the same parameters as requestFileList. Implementations decide whether the
     * two behave differently.
     */
    MediaRequest sendRequest(Context context, int folder, int from, int count, StringCallback callback, String tag, int camera);

    void setGSensor(Context context, int value, StringCallback stringCallback);

    void setFlicker(Context context, int value, StringCallback stringCallback);

    void setWdr(Context context, int value, StringCallback stringCallback);

    void setVideoResolution(Context context, int value, StringCallback stringCallback);

    void setImageSize(Context context, int value, StringCallback stringCallback);

    void setGesturePhoto(Context context, int value, StringCallback stringCallback);

    void setSoundRecord(Context context, int value, StringCallback stringCallback);

    void setWarnSound(Context context, int value, StringCallback stringCallback);

    void setVolume(Context context, int value, StringCallback stringCallback);

    void setEmergencyFileCycleDel(Context context, int value, StringCallback stringCallback);

    void setVideoClipTime(Context context, int value, StringCallback stringCallback);

    void setSnapSound(Context context, int value, StringCallback stringCallback);

    void setRecStamp(Context context, int value, StringCallback stringCallback);

    void setEmergencyVideo(Context context, int value, StringCallback stringCallback);

    /**
     * The only setter that returns a MediaRequest; every other setter here returns void.
     */
    MediaRequest sendGpsDb(Context context, int value, StringCallback stringCallback);

    void enterPlaybackMode(Context context, StringCallback stringCallback);

    /**
     * enterPlaybackMode, enterPlayback and switchToPlaybackMode are separate methods with the same
     * parameters, and the interface does not say how they differ.
     */
    void enterPlayback(Context context, StringCallback stringCallback);

    void exitPlayback(Context context, StringCallback stringCallback);

    void enterSetting(Context context, StringCallback stringCallback);

    void getProductInfo(Context context, StringCallback stringCallback);

    void getSettings(Context context, StringCallback stringCallback);

    void holdUpdateMode(Context context, StringCallback stringCallback);

    void queryPreviewStatus(Context context, StringCallback stringCallback);

    void startRecord(Context context, StringCallback stringCallback);

    void getRecordStatus(Context context, StringCallback stringCallback);

    void stopRecord(Context context, StringCallback stringCallback);

    void enterPreviewMode(Context context, StringCallback stringCallback);

    void formatSdCard(Context context, StringCallback stringCallback);

    void resetDefault(Context context, StringCallback stringCallback);

    void prepareFirmwareUpdate(Context context, StringCallback stringCallback);

    void startFirmwareUpgrade(Context context, StringCallback stringCallback);

    void invokeCommand18(Context context, StringCallback stringCallback);

    void getRecordRemaining(Context context, StringCallback stringCallback);

    void sendHeartbeat(Context context, String tag, StringCallback stringCallback);

    void setBitRate(Context context, String value, StringCallback stringCallback);

    void deleteFile(Context context, String path, StringCallback stringCallback);

    void sendCommand6(Context context, String value, StringCallback stringCallback);

    void switchPreviewMode(Context context, String value, StringCallback stringCallback);

    /**
     * Overload of deleteFile that takes an extra tag before the callback.
     */
    void deleteFile(Context context, String path, String tag, StringCallback stringCallback);

    /**
     * Sets both values in one call, whereas setWifiSsid and setWifiPassword each set one.
     */
    void setWifiCredentials(Context context, String ssid, String password, StringCallback stringCallback);

    /**
     * Takes only a callback and no Context.
     */
    void cancelRequests(StringCallback stringCallback);
}
