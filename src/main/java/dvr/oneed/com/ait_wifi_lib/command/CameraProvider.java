/*
 * Sends commands to a Wi-Fi dash camera over HTTP. Most methods build a URL with a fresh
 * CameraUrlBuilder made from the given Context, or use a builder the caller passes, and hand it
 * with the caller's StringCallback to HttpClient, so results arrive asynchronously through that
 * callback. The interface methods that have a return type return null or false. The Wi-Fi setters
 * chain a commit request off the first response. initialize and release read the camera's reply
 * themselves and store device ID parts and the firmware version in ConfigStore, rather than
 * reporting to a caller.
 */
package dvr.oneed.com.ait_wifi_lib.command;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;

import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.Call;

import dvr.oneed.com.ait_wifi_lib.request.MediaRequest;
import dvr.oneed.com.ait_wifi_lib.bean.CameraInfo;
import dvr.oneed.com.ait_wifi_lib.config.CameraUrlBuilder;
import dvr.oneed.com.ait_wifi_lib.net.HttpClient;
import dvr.oneed.com.ait_wifi_lib.util.ConfigStore;
import dvr.oneed.com.ait_wifi_lib.util.FirmwareUtils;
import dvr.oneed.com.ait_wifi_lib.util.LogUtils;

public class CameraProvider implements DeviceApi {

    /**
     * Public codes 0 to 6 for file categories; the int folder and type arguments taken below are
     * passed to CameraUrlBuilder as given, without being checked against these values.
     */
    public static final int TYPE_ALL = 0;
    public static final int TYPE_PHOTO = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_LOCK = 3;
    public static final int TYPE_EVENT = 4;
    public static final int TYPE_MANUAL = 5;
    public static final int TYPE_TIMELAPSE = 6;

    // Singleton instance
    private static CameraProvider sInstance;

    public ResultListener resultListener;

    public static int sCounter = 0;

    private CameraProvider() {
        // Private constructor
    }

    /**
     * Creates the instance on the first call and returns that same object on later calls; no
     * request state lives on it, since every request gets its own builder and callback.
     */
    public static CameraProvider getInstance() {
        if (sInstance == null) {
            sInstance = new CameraProvider();
        }
        return sInstance;
    }

    /**
     * Uses the builder supplied by the caller rather than one built from a Context, so host and
     * options come from however that builder was set up.
     */
    @Override
    public void takePhoto(CameraUrlBuilder builder, StringCallback callback) {
        HttpClient.request(builder.takePhotoUrl(), callback);
    }

    @Override
    public void setWifiCredentials(final Context context, String ssid, String password,
            final StringCallback callback) {
        // Two-step change: the credentials request goes first, and the commit request is sent only
        // after it answers. The caller's callback sees the commit response, or the first step's
        // error, in which case the commit request is never sent.
        URL configUrl = new CameraUrlBuilder(context).wifiCredentialsUrl(ssid, password);
        HttpClient.request(configUrl, new StringCallback() {
            // On failure the commit step is skipped, and onAfter is called here by hand so the
            // caller's callback still sees the end of the exchange.
            @Override
            public void onError(Call call, Exception e) {
                callback.onError(call, e);
                callback.onAfter();
            }

            @Override
            public void onResponse(String o) {
                handleResponse(o);
            }

            // The first response body is only logged, not checked: any successful reply triggers
            // the commit request, whatever its content, and the commit's result goes straight to
            // the caller's callback.
            public void handleResponse(String response) {
                LogUtils.d(response);
                HttpClient.request(new CameraUrlBuilder(context).wifiCommitUrl(), callback);
            }
        });
    }

    /**
     * Same two-step change as setWifiCredentials, with wifiSsidUrl(cmd) as the first request; both
     * the first URL and the commit URL are logged under the tag AitProvide.
     */
    @Override
    public void setWifiSsid(final Context context, String cmd, final StringCallback callback) {
        final URL configUrl = new CameraUrlBuilder(context).wifiSsidUrl(cmd);
        Log.i("AitProvide", "setWiFiSSid: " + configUrl);
        HttpClient.request(configUrl, new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                callback.onError(call, e);
                callback.onAfter();
            }

            @Override
            public void onResponse(String o) {
                handleResponse(o);
            }

            public void handleResponse(String response) {
                LogUtils.d(response);
                URL url = new CameraUrlBuilder(context).wifiCommitUrl();
                Log.i("AitProvide", "onResponse: " + url);
                HttpClient.request(url, callback);
            }
        });
    }

    @Override
    public void setWifiPassword(final Context context, String cmd, final StringCallback callback) {
        // Two-step pattern using wifiPasswordUrl followed by wifiCommitUrl. An error on the first
        // step reaches the caller's callback.
        URL configUrl = new CameraUrlBuilder(context).wifiPasswordUrl(cmd);
        HttpClient.request(configUrl, new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                callback.onError(call, e);
                callback.onAfter();
            }

            @Override
            public void onResponse(String o) {
                handleResponse(o);
            }

            public void handleResponse(String response) {
                LogUtils.d(response);
                HttpClient.request(new CameraUrlBuilder(context).wifiCommitUrl(), callback);
            }
        });
    }

    /**
     * This method and the next two send the same enterPlaybackUrl request and differ only in name.
     */
    @Override
    public void switchToPlaybackMode(Context context, StringCallback callback) {
        HttpClient.request(new CameraUrlBuilder(context).enterPlaybackUrl(), callback);
    }

    @Override
    public void enterPlaybackMode(Context context, StringCallback callback) {
        HttpClient.request(new CameraUrlBuilder(context).enterPlaybackUrl(), callback);
    }

    @Override
    public void enterPlayback(Context context, StringCallback callback) {
        HttpClient.request(new CameraUrlBuilder(context).enterPlaybackUrl(), callback);
    }

    /**
     * Leaving playback sends enterPreviewModeUrl, the same request enterPreviewMode sends.
     */
    @Override
    public void exitPlayback(Context context, StringCallback callback) {
        HttpClient.request(new CameraUrlBuilder(context).enterPreviewModeUrl(), callback);
    }

    @Override
    public void sendHeartbeat(Context context, String tag, StringCallback callback) {
        // The tag is sent as a request parameter rather than built into the URL.
        HttpClient.requestWithParam(new CameraUrlBuilder(context).heartbeatUrl(), tag, callback);
    }

    @Override
    public void enterSetting(Context context, StringCallback callback) {
        HttpClient.request(new CameraUrlBuilder(context).enterSettingUrl(), callback);
    }

    @Override
    public void selectCamera(Context context, boolean front, StringCallback callback) {
        // front true selects frontCameraUrl and false selects rearCameraUrl; either way a new
        // builder is made from context.
        URL url = front ? new CameraUrlBuilder(context).frontCameraUrl() : new CameraUrlBuilder(context).rearCameraUrl();
        HttpClient.request(url, callback);
    }

    /**
     * Fetches product info and caches it in ConfigStore. No callback is taken, so the caller
     * learns nothing of the outcome, and the only effect of success is the stored keys.
     */
    @Override
    public void initialize(final Context context) {
        URL url = new CameraUrlBuilder(context).productInfoUrl();
        LogUtils.d(url.toString() + "-----getProductInfo");
        // Skips the request when the builder gives a URL whose text is empty.
        if (TextUtils.isEmpty(url.toString())) {
            return;
        }
        // Errors are swallowed and nothing is written, so any values ConfigStore already holds
        // stay as they are.
        HttpClient.request(url, new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {

            }

            @Override
            public void onResponse(String o) {
                handleResponse(o);
            }

            public void handleResponse(String response) {
                LogUtils.d(response + "-------getProductInfo");
                // Replies without RESPONSE_MARKER are ignored.
                if (response.contains(CameraUrlBuilder.RESPONSE_MARKER)) {
                    // products[1] holds the text after the first occurrence of the key; a reply
                    // without the key splits into a single element and is skipped.
                    String[] products = response.split("Camera.Menu.DeviceID=");
                    if (products != null && products.length > 1) {
                        // The value runs to the end of its line, as in release().
                        String product = products[1].split("\n")[0];
                        // The value must split into exactly five colon-separated fields. For
                        // "a:b:c:d:e" the whole string is stored as product_info and "d" (index 3)
                        // as product_id; any other field count stores nothing.
                        if (product.split(":").length == 5) {
                            ConfigStore.putString(context, "product_info", product);
                            String productid = product.split(":")[3];
                            ConfigStore.putString(context, "product_id", productid);
                        }
                    }
                }
            }
        });

    }

    /**
     * Unlike initialize, passes the raw product-info reply to the caller and stores nothing.
     */
    @Override
    public void getProductInfo(Context context, StringCallback callback) {
        HttpClient.request(new CameraUrlBuilder(context).productInfoUrl(), callback);
    }

    /**
     * The setters from here to setEmergencyVideo each pass the int value to a matching builder
     * method with null as the second argument; volumeUrl and emergencyFileCycleDelUrl take the
     * value alone.
     */
    @Override
    public void setParkGuard(Context context, int value, StringCallback callback) {
        HttpClient.request(new CameraUrlBuilder(context).parkGuardUrl(value, null), callback);
    }

    @Override
    public void setGSensor(Context context, int value, StringCallback callback) {
        HttpClient.request(new CameraUrlBuilder(context).gSensorUrl(value, null), callback);
    }

    @Override
    public void setFlicker(Context context, int value, StringCallback callback) {
        HttpClient.request(new CameraUrlBuilder(context).flickerUrl(value, null), callback);
    }

    @Override
    public void setWdr(Context context, int value, StringCallback callback) {
        HttpClient.request(new CameraUrlBuilder(context).wdrUrl(value, null), callback);
    }

    @Override
    public void setVideoResolution(Context context, int value, StringCallback callback) {
        HttpClient.request(new CameraUrlBuilder(context).videoResolutionUrl(value, null), callback);
    }

    @Override
    public void setImageSize(Context context, int value, StringCallback callback) {
        HttpClient.request(new CameraUrlBuilder(context).imageSizeUrl(value, null), callback);
    }

    @Override
    public void setGesturePhoto(Context context, int value, StringCallback callback) {
        HttpClient.request(new CameraUrlBuilder(context).gesturePhotoUrl(value, null), callback);
    }

    @Override
    public void setSoundRecord(Context context, int value, StringCallback callback) {
        HttpClient.request(new CameraUrlBuilder(context).soundRecordUrl(value, null), callback);
    }

    @Override
    public void setWarnSound(Context context, int value, StringCallback callback) {
        HttpClient.request(new CameraUrlBuilder(context).warnSoundUrl(value, null), callback);
    }

    @Override
    public void setVolume(Context context, int value, StringCallback callback) {
        HttpClient.request(new CameraUrlBuilder(context).volumeUrl(value), callback);
    }

    @Override
    public void setEmergencyFileCycleDel(Context context, int value, StringCallback callback) {
        HttpClient.request(new CameraUrlBuilder(context).emergencyFileCycleDelUrl(value), callback);
    }

    @Override
    public void setVideoClipTime(Context context, int value, StringCallback callback) {
        HttpClient.request(new CameraUrlBuilder(context).videoClipTimeUrl(value, null), callback);
    }

    @Override
    public void setSnapSound(Context context, int value, StringCallback callback) {
        HttpClient.request(new CameraUrlBuilder(context).snapSoundUrl(value, null), callback);
    }

    @Override
    public void setRecStamp(Context context, int value, StringCallback callback) {
        HttpClient.request(new CameraUrlBuilder(context).recStampUrl(value, null), callback);
    }

    @Override
    public void setEmergencyVideo(Context context, int value, StringCallback callback) {
        HttpClient.request(new CameraUrlBuilder(context).emergencyVideoUrl(value, null), callback);
    }

    /**
     * Requests menuInfoUrl, the same URL that release and readConfig use, but hands the reply to
     * the caller unparsed.
     */
    @Override
    public void getSettings(Context context, StringCallback callback) {
        HttpClient.request(new CameraUrlBuilder(context).menuInfoUrl(), callback);
    }

    /**
     * Takes no callback, yet fetches the menu info and caches it: the DeviceID handling matches
     * initialize, and the FWversion line is also stored, as fw_version.
     */
    @Override
    public void release(final Context context) {
        HttpClient.request(new CameraUrlBuilder(context).menuInfoUrl(), new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {

            }

            @Override
            public void onResponse(String o) {
                handleResponse(o);
            }

            public void handleResponse(String response) {
                LogUtils.d(response + "-------getMenuInfo");
                if (response.contains(CameraUrlBuilder.RESPONSE_MARKER)) {
                    String[] products = response.split("Camera.Menu.DeviceID=");
                    if (products != null && products.length > 1) {
                        // With no newline after the key, the whole rest of the reply is taken as
                        // the value.
                        String product = products[1].split("\n")[0];
                        if (product.split(":").length == 5) {
                            ConfigStore.putString(context, "product_info", product);
                            String productid = product.split(":")[3];
                            ConfigStore.putString(context, "product_id", productid);
                        }
                    }
                    // Checked independently of the DeviceID result, so fw_version is stored even
                    // when the device ID lacks five fields; a reply containing
                    // "Camera.Menu.FWversion=ABC\nnext" stores "ABC".
                    products = response.split("Camera.Menu.FWversion=");
                    if (products != null && products.length > 1) {
                        String firmwareVersion = products[1].split("\n")[0];
                        ConfigStore.putString(context, "fw_version", firmwareVersion);
                    }
                }
            }
        });
    }

    @Override
    public void setBitRate(Context context, String cmd, StringCallback callback) {
        HttpClient.request(new CameraUrlBuilder(context).bitRateUrl(cmd), callback);
    }

    /**
     * Sends holdUpdateModeUrl with an internal callback that acts on neither outcome, so the
     * caller's callback is never called.
     */
    @Override
    public void holdUpdateMode(Context context, StringCallback callback) {
        HttpClient.request(new CameraUrlBuilder(context).holdUpdateModeUrl(), new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {

            }

            @Override
            public void onResponse(String o) {
                handleResponse(o);
            }

            public void handleResponse(String response) {
            }
        });
    }

    @Override
    public void deleteFile(final Context context, String path, StringCallback callback) {
        URL url = new CameraUrlBuilder(context).deleteFileUrl(path);
        HttpClient.request(url, callback);
    }

    @Override
    public void deleteFile(Context context, String path, String tag, StringCallback callback) {
        // Same URL as the 3-argument deleteFile, but tagged.
        HttpClient.requestWithParam(new CameraUrlBuilder(context).deleteFileUrl(path), tag, callback);
    }

    @Override
    public void queryPreviewStatus(Context context, StringCallback callback) {
        HttpClient.request(new CameraUrlBuilder(context).previewStatusUrl(), callback);
    }

    @Override
    public void startRecord(Context context, StringCallback callback) {
        HttpClient.request(new CameraUrlBuilder(context).startRecordUrl(), callback);
    }

    @Override
    public void getRecordStatus(Context context, StringCallback callback) {
        // Requests the same URL as queryPreviewStatus.
        HttpClient.request(new CameraUrlBuilder(context).previewStatusUrl(), callback);
    }

    @Override
    public void stopRecord(Context context, StringCallback callback) {
        HttpClient.request(new CameraUrlBuilder(context).stopRecordUrl(), callback);
    }

    @Override
    public void enterPreviewMode(Context context, StringCallback callback) {
        HttpClient.request(new CameraUrlBuilder(context).enterPreviewModeUrl(), callback);
    }

    @Override
    public void formatSdCard(Context context, StringCallback callback) {
        HttpClient.request(new CameraUrlBuilder(context).formatSdCardUrl(), callback);
    }

    /**
     * Sends cmd as a parameter on the heartbeat URL, the same request form sendHeartbeat uses with
     * its tag.
     */
    @Override
    public void sendCommand6(Context context, String cmd, StringCallback callback) {
        HttpClient.requestWithParam(new CameraUrlBuilder(context).heartbeatUrl(), cmd, callback);
    }

    @Override
    public void resetDefault(Context context, StringCallback callback) {
        HttpClient.request(new CameraUrlBuilder(context).resetDefaultUrl(), callback);
    }

    /**
     * prepareFirmwareUpdate, uploadFirmware and startFirmwareUpgrade are separate calls, and
     * nothing in this class orders them.
     */
    @Override
    public void prepareFirmwareUpdate(Context context, StringCallback callback) {
        HttpClient.request(new CameraUrlBuilder(context).prepareFirmwareUpdateUrl(), callback);
    }

    /**
     * Returns at once. A new thread hands the file at path to FirmwareUtils.uploadFile with
     * BASE_PATH + DOWNLOAD_DIR as the target, and the outcome reaches the caller only through the
     * DownloadCallback; context is not used.
     */
    @Override
    public void uploadFirmware(final String path, final Context context, final FirmwareUtils.DownloadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(path);
                FirmwareUtils.uploadFile(file, CameraUrlBuilder.BASE_PATH + CameraUrlBuilder.DOWNLOAD_DIR,
                        callback);
            }
        }).start();
    }

    @Override
    public void startFirmwareUpgrade(Context context, StringCallback callback) {
        // Sends startFirmwareUpgradeUrl; the reply goes to the callback as is.
        URL url = new CameraUrlBuilder(context).startFirmwareUpgradeUrl();
        HttpClient.request(url, callback);
    }

    @Override
    public MediaRequest sendRequest(final Context context, int folder, int from,
            int count, StringCallback callback, final String tag, int camera) {
        // The file list is filtered to "jpeg" for the given camera. The request uses
        // a 20000 ms timeout and is tagged with the given tag.
        URL url = new CameraUrlBuilder(context).fileListUrlWithOption(folder, from, "jpeg", count, camera);
        HttpClient.requestWithTimeout(url, tag, 20000, callback);
        return null;
    }

    @Override
    public MediaRequest sendRequest(final Context context, int folder, int from,
            int count, StringCallback callback, final String tag) {
        // The unfiltered ("all") list. Unlike the overloads with a camera, this one builds its
        // URL with fileListUrl.
        URL url = new CameraUrlBuilder(context).fileListUrl(folder, from, "all", count);
        HttpClient.requestWithTimeout(url, tag, 20000, callback);
        return null;
    }

    /**
     * Video counterpart of the camera sendRequest: the same 20000 ms timeout and tag, with the
     * list filtered to "MP4". The URL is logged at error level under the tag dev, and null is
     * returned, so the list arrives only through the callback.
     */
    @Override
    public MediaRequest requestFileList(final Context context, int folder, int from,
            int count, StringCallback callback, final String tag, int camera) {
        URL url = new CameraUrlBuilder(context).fileListUrlWithOption(folder, from, "MP4", count, camera);
        Log.e("dev", url.toString());
        HttpClient.requestWithTimeout(url, tag, 20000, callback);
        return null;
    }

    /**
     * type goes to gpsDbUrl unchanged; null is returned and the reply reaches the callback.
     */
    @Override
    public MediaRequest sendGpsDb(Context context, int type, StringCallback callback) {
        URL url = new CameraUrlBuilder(context).gpsDbUrl(type);
        HttpClient.request(url, callback);
        return null;
    }

    /**
     * Requests menuInfoUrl from the caller's builder and returns null; the configuration text
     * arrives only in the callback.
     */
    @Override
    public String readConfig(CameraUrlBuilder builder, StringCallback callback) {
        HttpClient.request(builder.menuInfoUrl(), callback);
        return null;
    }

    @Override
    public String captureVideo(CameraUrlBuilder builder, StringCallback callback) {
        URL url = builder.captureVideoUrl();
        HttpClient.request(url, callback);
        return null;
    }

    @Override
    public String resolvePath(final Context context, String path, String type) {
        if (type.indexOf("MOV") != -1) {
            Uri uri = Uri.parse(path);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            LogUtils.d("URI:::::::::", uri.toString());
            intent.setDataAndType(uri, "video/mp4");
            context.startActivity(intent);
        } else if (type.indexOf("jpeg") != -1) {
            Uri uri = Uri.parse(path);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "image/*");
            context.startActivity(intent);
        }
        return null;
    }

    @Override
    public String downloadFile(Context context, String urlStr, String filename, FileCallBack callback) {
        try {
            // A malformed URL is printed and reported to the callback as an error. The filename
            // parameter is not used.
            URL url = new URL(urlStr);
            HttpClient.download(url, callback);
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
            // onError gets a null Call because no request was ever created.
            callback.onError(null, e1);
            callback.onAfter();
        }
        return null;
    }

    /**
     * Sends previewStatusUrl, the same request as queryPreviewStatus and getRecordStatus.
     */
    @Override
    public void invokeCommand18(Context context, StringCallback callback) {
        HttpClient.request(new CameraUrlBuilder(context).previewStatusUrl(), callback);
    }

    @Override
    public void switchPreviewMode(Context context, String mode, StringCallback callback) {
        URL url = new CameraUrlBuilder(context).switchPreviewModeUrl(mode);
        HttpClient.request(url, callback);
    }

    /**
     * Returns without a request when the builder yields an empty URL string; otherwise the reply
     * goes to the callback.
     */
    @Override
    public void getRecordRemaining(final Context context, StringCallback callback) {
        URL url = new CameraUrlBuilder(context).recordRemainingUrl();
        if (url != null && TextUtils.isEmpty(url.toString())) {
            return;
        }
        if (TextUtils.isEmpty(url.toString())) {
            return;
        }
        HttpClient.request(url, callback);
    }

    /**
     * These remaining interface methods make no request and never call the callback; each returns
     * null, false or nothing.
     */
    @Override
    public MediaRequest sendRequest(Context context, int folder, int from, int count,
            StringCallback callback) {
        return null;
    }

    @Override
    public CameraInfo fetchStatus(StringCallback callback) {
        return null;
    }

    @Override
    public String captureImage(String url, SurfaceView surfaceView, StringCallback callback) {
        return null;
    }

    @Override
    public boolean startPreview(Context context, SurfaceView surfaceView, StringCallback callback) {
        return false;
    }

    @Override
    public void cancelRequests(StringCallback callback) {
    }

    @Override
    public void checkStatus(StringCallback callback) {
    }

    /**
     * Listener type for the public resultListener field, delivering a single string.
     */
    public interface ResultListener {
        void onResult(String str);
    }
}
