/*
 * Shows a Wi-Fi camera's settings and lets the user change them. refreshDeviceSettings() reads the
 * camera's key=value configuration, fills the level fields and labels, and then calls initData(),
 * which rebuilds every option dialog at those levels. Each dialog's OK button sends the chosen
 * level back to the camera. Formatting, reset to defaults and firmware update share onConfirm(),
 * which dialogAction steers; their outcomes arrive later as UDP callbacks. Network callbacks post
 * message codes to a Handler that updates dialogs and toasts. Most camera commands first cancel
 * requests tagged "heartbeat", clear DvrApp.heartbeatEnabled, and set it back in onAfter().
 */
package com.vallator.dvr.ui.device;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallator.dvr.BaseActivity;
import com.vallator.dvr.R;
import com.vallator.dvr.app.DvrApp;
import com.vallator.dvr.constant.AppConstant;
import com.vallator.dvr.ui.widget.DvrDialog;
import com.vallator.dvr.ui.widget.GpsStatusInfoView;
import com.vallator.dvr.utils.DeviceStateUtils;
import com.vallator.dvr.utils.FileUtils;
import com.vallator.dvr.utils.PrefHelper;
import com.vallator.dvr.utils.StorageUtil;
import com.vallator.dvr.utils.ToastUtils;
import com.vallator.dvr.utils.VersionChecker;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import dvr.oneed.com.ait_wifi_lib.command.CameraProvider;
import dvr.oneed.com.ait_wifi_lib.config.CameraUrlBuilder;
import dvr.oneed.com.ait_wifi_lib.util.ConfigStore;
import dvr.oneed.com.ait_wifi_lib.util.FirmwareUtils;
import dvr.oneed.com.ait_wifi_lib.util.LogUtils;
import dvr.oneed.com.ait_wifi_lib.util.WifiUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;

/**
 * One instance plays three roles. It handles taps on every settings row. It receives the camera's
 * UDP reports on formatting, firmware, GPS and SD reset. It also handles confirm and cancel for
 * the format, firmware and reset dialogs.
 */
public class DvrSettingActivity extends BaseActivity implements View.OnClickListener, UdpService.UdpListener, DvrDialog.OnButtonClickListener {

    /**
     * Row containers. Each row registered in initView() sends its tap to onClick(), which checks
     * the recording status before showDialogById() opens the matching dialog.
     */
    RelativeLayout parkGuardParent, formatSdParent, collideParent, videoRatioParent, photoSizeParent, soundRecordParent;
    RelativeLayout videoRecordTimeParent, shutterReleaseParent, timeStampParent, returnDefaultParent, gesturePhotoParent;
    RelativeLayout resetWifiPasswordParent, resetWifiNameParent, firmwareVersionParent;
    RelativeLayout warnSoundParent, flickerParent, wdrParent, emergencyVideoParent;
    TextView versionText, versionNotifyText;
    RelativeLayout versionParent;
    /**
     * Value labels. refreshDeviceSettings() writes them from the camera's reply. Most dialogs'
     * option callbacks also write them as soon as an option is picked, before the camera has
     * accepted the value.
     */
    TextView gSensorText, videoResolutionText, photoSizeText, soundRecordText, videoRecordTimeText;
    TextView shutterReleaseText, resetWifiNameText, timeStampText, gesturePhotoText;
    TextView returnDefaultText, firmwareVersionText, warnSoundText, flickerText, wdrText, emergencyVideoText;
    /**
     * Option and confirm dialogs. Each run of initData() replaces them with new instances, so
     * after every successful settings read they open at the levels just read.
     */
    DvrDialog formatSdDialog, parkGuardDialog, collideDialog;
    DvrDialog videoRatioDialog, photoSizeDialog, soundRecordDialog;
    DvrDialog videoLengthDialog, shutterDialog, soundLevelDialog;
    DvrDialog progressDialog, updateFwDialog;
    DvrDialog timeStampDialog, returnDefaultDialog, gesturePhotoDialog;
    DvrDialog warnSoundDialog, flickerDialog, wdrDialog, emergencyVideoDialog,emergencyLockDialog;
    String wifiSsid;
    private WifiManager wifiManager;
    /**
     * Passcode taken from the PWD= line of the settings reply. It stays null until a read succeeds
     * and is handed to the reset-password dialog as its starting text.
     */
    private String oldPasscode;
    private boolean fromUpdate;
    /**
     * Handler message codes. Callbacks post these so that dialog and toast work runs in
     * handleMessage() on the handler's thread; the values only need to differ from one another.
     */
    private static final int MSG_DISMISS_PROGRESS = 1;
    private static final int MSG_FORMAT_OK = 2;
    private static final int MSG_FORMAT_FAIL = 3;
    private static final int MSG_UPDATE_FAIL = 31;
    private static final int MSG_RESET_DEFAULT = 32;
    private static final int MSG_GPS_INFO = 33;
    private static final int MSG_SD_RESET = 34;
    public static final int MODE_FORMAT = 1;
    public static final int MODE_UPDATE = 2;
    /**
     * Path of the firmware image to flash. It comes from the launching intent, hasNewFirmware()
     * replaces it when it finds a candidate file, and the file is deleted once the camera reports
     * the update result.
     */
    private String firmwarePath;
    private static final String LOG_TAG = "DvrSettingActivity";
    private static final int MSG_SETTING_SAVED = 4;
    private static final int MSG_WIFI_PWD_OK = 10;
    private static final int MSG_WIFI_SSID_OK = 11;
    private static final int MSG_REQUEST_FAIL = 5;
    private AlertDialog gpsDialog;

    private static final int LEVEL_OFF = 0;
    private static final int LEVEL_ON = 1;
    private static final int LEVEL_MID = 2;


    private static final int MSG_FW_STEP1 = 6;
    private static final int MSG_FW_STEP2 = 7;
    private static final int MSG_FW_STEP3 = 8;
    private static final int MSG_FW_STEP4 = 9;
    public int settingsState = -1;
    private int parkGuardLevel = 0;//停车监控
    /**
     * Like the level fields below it, this holds both the option its dialog starts on and the
     * value sent to the camera. refreshDeviceSettings() sets it from the reply, and the dialog's
     * option callback overwrites it before OK sends it.
     */
    private int gSensorLevel = 0;
    private int videoResolutionLevel = 0;
    /**
     * After a read this is 5, 4 or 3 for 2MP, 3MP or 5MP. It stays 0 until a reply carries an
     * ImageRes line with one of those values.
     */
    private int photoSizeLevel = 0;
    private int soundRecordLevel = 0;
    private int videoLengthLevel = 0;
    private int shutterLevel = 0;
    private int timeStampLevel = 0;
    private int gesturePhotoLevel = 0;
    private int warnSoundLevel = 0;
    private int flickerLevel = 0;
    private int wdrLevel = 0;
    private int emergencyVideoLevel = 0;
    public int dialogAction = 0;
    private boolean isUpdating = false;
    /**
     * GPS snapshot. onGpsDbInfo() writes it and refreshGpsInfoView() reads it after MSG_GPS_INFO
     * is handled. gpsUseCount counts the entries of gpsValueList that are greater than zero.
     */
    private List<Integer> gpsValueList;
    private int gpsUseCount;
    private String gpsLat;
    private String gpsLon;
    private TextView gpsLatText;
    private TextView gpsLonText;
    private TextView gpsUseText;
    private GpsStatusInfoView gpsStatusView;
    private RelativeLayout soundLevelParent;
    private TextView soundLevelText;
    /**
     * Raw volume value passed to setVolume(). It starts at 5, which setVolumeLabel() shows as
     * medium, until a reply's Menu.Volume value replaces it.
     */
    private int soundLevel = 5;
    private TextView emergencyLockText;
    private RelativeLayout emergencyLockParent;
    private int emergencyLockState = 0;//0未开启 ，1开启

    // parts of the stored "product_info" value, separated by ':'
    private String productVendor = "";
    private String productModel = "";
    private String productBoard = "";
    private String productCustomer = "";
    private String productVersion = "";

    /**
     * Built on the thread that creates the activity, so every message below is handled there
     * rather than in the network callbacks. A delayed MSG_DISMISS_PROGRESS works as a timeout for
     * the progress dialog, and each path that finishes sooner removes it before it can fire.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_DISMISS_PROGRESS:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
                // onSdFormatResult() sends this after the camera's UDP report; the HTTP reply to
                // the format command does not.
                case MSG_FORMAT_OK:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    ToastUtils.show(DvrSettingActivity.this, getString(R.string.dvr_format_sdcard_ok), Toast.LENGTH_SHORT);
                    break;
                case MSG_FORMAT_FAIL:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    ToastUtils.show(DvrSettingActivity.this, getString(R.string.dvr_format_sdcard_fail), Toast.LENGTH_LONG);
                    break;
                case MSG_SETTING_SAVED:
                    ToastUtils.show(DvrSettingActivity.this, getString(R.string.rem_modify_car_info_success), Toast.LENGTH_SHORT);
                    break;
                case MSG_WIFI_PWD_OK:
                    ToastUtils.show(DvrSettingActivity.this, getString(R.string.xhf_reset_wifi_ok), Toast.LENGTH_LONG);
                    break;
                case MSG_WIFI_SSID_OK:
                    ToastUtils.show(DvrSettingActivity.this, getString(R.string.xhf_reset_wifi_ssid_ok), Toast.LENGTH_LONG);
                    break;
                case MSG_REQUEST_FAIL:
                    ToastUtils.show(DvrSettingActivity.this,getString(R.string.rem_modify_car_info_fail),Toast.LENGTH_SHORT);
                    break;
                case MSG_FW_STEP1:
                    // The step messages only change the progress text, and they rely on initData()
                    // having created progressDialog.
                    progressDialog.setMessage(getString(R.string.dvr_updatefw_step01));
                    break;
                case MSG_FW_STEP2:
                    progressDialog.setMessage(getString(R.string.dvr_updatefw_step02));
                    break;
                case MSG_FW_STEP3:
                    progressDialog.setMessage(getString(R.string.dvr_updatefw_step03));
                    break;
                case MSG_FW_STEP4:
                    progressDialog.setMessage(getString(R.string.dvr_updatefw_step04));
                    // Removes the pending 150-second timeout set in onConfirm(), so it cannot fire
                    // after the update has finished.
                    handler.removeMessages(MSG_DISMISS_PROGRESS);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // The one-button result dialog takes the place of the progress dialog. Its
                    // dismiss listener sets the connect state to false again.
                    updateFwDialog.show();
                    // After the camera reports success, the uploaded image is deleted from the
                    // phone, the phone is pointed back at the camera's Wi-Fi, and the stored
                    // connect state is set to false.
                    FileUtils.deleteFile(firmwarePath);
                    WifiUtils.connectDvrWifi(wifiManager, DvrSettingActivity.this, false);
                    DeviceStateUtils.setConnectState(DvrSettingActivity.this, false);
                    break;
                case MSG_RESET_DEFAULT:
                    // Re-reads all settings after a reset to defaults. Through initData(), this
                    // also rebuilds every dialog at the new levels.
                    refreshDeviceSettings();
                    break;
                case MSG_UPDATE_FAIL:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    ToastUtils.show(DvrSettingActivity.this, getString(R.string.dvr_update_fw_fail), Toast.LENGTH_LONG);
                    break;
                case MSG_GPS_INFO:
                    // Nothing changes unless the GPS dialog is open; see refreshGpsInfoView().
                    refreshGpsInfoView();
                    break;
                case MSG_SD_RESET:
                    showToast(getString(R.string.xhf_app_reset_sd));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this screen is in front, so the screen does not turn off
        // during long operations such as formatting or a firmware upload.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Registers for UDP reports at once. onResume() registers again and onPause() clears the
        // listener.
        UdpService.setListener(this);
    }

    /**
     * Writes the given text to a new file under AppConstant.ROOT_PATH/crashlog. The file name ends
     * with the current local time in the pattern _yyyy-MM-dd_HH-mm-ss, followed by .txt. Returns
     * true once the text is written and the writer closed, and false on any IOException, including
     * one raised because the crashlog directory does not exist. Two calls within the same second
     * produce the same name, so the later call replaces the earlier file.
     */
    public static boolean saveCrashLog(String crash) {
        long current = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat("_yyyy-MM-dd_HH-mm-ss");
        String date = format.format(new Date(current));
        String fileName = AppConstant.ROOT_PATH + "/crashlog/接口" + date + ".txt";
        File file = new File(fileName);
        // A file with the same name is deleted and created again empty, so its old content is
        // lost.
        if (file.exists()) {
            file.delete();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            // createNewFile() returns false without throwing when the file already exists, so this
            // second call has no further effect after the branch above.
            file.createNewFile();
            FileOutputStream fileOutputStream=new FileOutputStream(file);
            // The text is written with the platform's default charset.
            BufferedWriter bufferedWriter=new BufferedWriter(new OutputStreamWriter(fileOutputStream));
            bufferedWriter.write(crash);
            bufferedWriter.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The heartbeat and the UDP listener that onPause() removed are set again here. Settings are
     * read only when the phone is on the camera's Wi-Fi; otherwise the disconnect handling runs.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Turned back on before the read. refreshDeviceSettings() clears it again, and that
        // request's onAfter() sets it back.
        DvrApp.heartbeatEnabled = true;
        UdpService.setListener(this);

        if (!WifiUtils.logWifiSsid(wifiManager, this)) {
            DeviceStateUtils.reportDisconnected(this);
        } else {
            refreshDeviceSettings();
            Log.i(LOG_TAG, "onResume: 137");
        }
    }

    /**
     * Asks the camera for its whole configuration and copies each known key into its level field
     * and label. Each key is found by splitting the reply on "Key=" and keeping the rest of that
     * line, so only the first occurrence counts. Text a branch does not recognise usually leaves
     * the level and label unchanged. After parsing, initData() rebuilds the dialogs. A reply
     * without RESPONSE_OK changes nothing.
     */
    private void refreshDeviceSettings() {
        // Heartbeat requests are cancelled and paused so that none run while the settings request
        // is outstanding; onAfter() turns them back on.
        OkHttpUtils.getInstance().cancelTag("heartbeat");
        DvrApp.heartbeatEnabled = false;
        CameraProvider.getInstance().getSettings(this, new StringCallback() {
            // On a failed request the screen keeps what it showed before, and onAfter() still
            // turns the heartbeat back on.
            @Override
            public void onError(Call call, Exception e) {

            }

            @Override
            public void onResponse(String response) {
                String info = response;

                if (info.contains(CameraUrlBuilder.RESPONSE_OK)) {
                    LogUtils.d(info + "-----");
                    Log.i(LOG_TAG, "onResponse: 返回的数据---" + info);
                    // Unlike the other keys, any reply without 1080P after VideoRes= is shown as
                    // 720p (level 1). This includes a reply that lacks the key.
                    String[] content = info.split("VideoRes=");
                    if (content.length > 1 && content[1].contains("1080P")) {
                        videoResolutionLevel = 0;
                        videoResolutionText.setText(R.string.xhf_1080p);
                    } else {//720p
                        videoResolutionLevel = 1;
                        videoResolutionText.setText(R.string.xhf_720p);
                    }
                    String[] content2 = info.split("DeviceID=");
                    // For a line DeviceID=v:m:b:c:1.05, the whole text after = is stored as
                    // product_info for hasNewFirmware(). The last ':' part, 1.05, is shown as the
                    // firmware version.
                    if (content2.length > 1) {
                        String[] str = content2[1].split("\n");
                        String[] version = str[0].split(":");
                        ConfigStore.putString(DvrSettingActivity.this, "product_info", content2[1].split("\n")[0]);
                        String firmwareVersion = version[version.length - 1];
                        Log.i(LOG_TAG, "onResponse: 版本信息---" + firmwareVersion);
                        firmwareVersionText.setText(firmwareVersion);
                    }
                    String[] gSensorContent = info.split("Camera.Menu.GSensor=");
                    if (gSensorContent.length > 1) {
                        // For the line Camera.Menu.GSensor=LEVEL2, the state read here is LEVEL2,
                        // which reaches the third branch and selects the medium label.
                        String gSensorState = gSensorContent[1].split("\n")[0];
                        // Camera values map to dialog levels: OFF is 0, LEVEL0 is 1, LEVEL2 is 2
                        // and LEVEL4 is 3.
                        if (gSensorState.contains("OFF")) {
                            gSensorLevel = 0;
                            gSensorText.setText(R.string.xhf_off);
                        } else if (gSensorState.contains("LEVEL0")) {
                            gSensorLevel = 1;
                            gSensorText.setText(R.string.xhf_low);
                        } else if (gSensorState.contains("LEVEL2")) {
                            gSensorLevel = 2;
                            gSensorText.setText(R.string.xhf_medium);
                        } else if (gSensorState.contains("LEVEL4")) {
                            gSensorLevel = 3;
                            gSensorText.setText(R.string.xhf_high);
                        }
                    }
                    // Parking guard sets only its level: OFF 0, LOW 1, MIDDLE 2, HIGH 3. No label
                    // on this screen shows it.
                    String[] parkGuardContent = info.split("ParkingGuard=");
                    if (parkGuardContent.length > 1) {
                        String parkGuardState = parkGuardContent[1].split("\n")[0];
                        if (parkGuardState.contains("OFF")) {
                            parkGuardLevel = 0;
                        } else if (parkGuardState.contains("LOW")) {
                            parkGuardLevel = 1;
                        } else if (parkGuardState.contains("MIDDLE")) {
                            parkGuardLevel = 2;
                        } else if (parkGuardState.contains("HIGH")) {
                            parkGuardLevel = 3;
                        }
                    }
                    LogUtils.d(parkGuardLevel + "----" + gSensorLevel + "----" + videoResolutionLevel);
                    //flicker
                    String[] flickerContent = info.split("Flicker=");
                    if (flickerContent.length > 1) {
                        // 50Hz maps to 0 and 60Hz to 1, the same numbers the flicker dialog's
                        // callback uses.
                        String flickerState = flickerContent[1].split("\n")[0];
                        if (flickerState.contains("50Hz")) {
                            flickerLevel = 0;
                            flickerText.setText(R.string.xhf_50hz);
                        } else if (flickerState.contains("60Hz")) {
                            flickerLevel = 1;
                            flickerText.setText(R.string.xhf_60hz);
                        }
                    }
                    //wdr
                    String[] wdrContent = info.split("WDR=");
                    if (wdrContent.length > 1) {
                        String wdrState = wdrContent[1].split("\n")[0];
                        // ON is tested before OFF. The text OFF does not contain ON, so each value
                        // reaches only one branch; the same holds for the other ON/OFF keys below.
                        if (wdrState.contains("ON")) {
                            wdrLevel = 1;
                            wdrText.setText(R.string.xhf_on);
                        } else if (wdrState.contains("OFF")) {
                            wdrLevel = 0;
                            wdrText.setText(R.string.xhf_off);
                        }
                    }
                    //gesture photo
                    String[] gesturePhotoContent = info.split("GesturePhoto=");
                    if (gesturePhotoContent.length > 1) {
                        String state = gesturePhotoContent[1].split("\n")[0];
                        if (state.contains("ON")) {
                            gesturePhotoLevel = 1;
                            gesturePhotoText.setText(R.string.xhf_on);
                        } else if (state.contains("OFF")) {
                            gesturePhotoLevel = 0;
                            gesturePhotoText.setText(R.string.xhf_off);
                        }
                    }
                    //warn sound
                    String[] warnSoundContent = info.split("WarnSound=");
                    if (warnSoundContent.length > 1) {
                        String state = warnSoundContent[1].split("\n")[0];
                        if (state.contains("ON")) {
                            warnSoundLevel = 1;
                            warnSoundText.setText(R.string.xhf_on);
                        } else if (state.contains("OFF")) {
                            warnSoundLevel = 0;
                            warnSoundText.setText(R.string.xhf_off);
                        }
                    }
                    //image size
                    String imageSizeState = "";
                    String[] imageSizeContent = info.split("ImageRes=");
                    if (imageSizeContent.length > 1) {
                        imageSizeState = imageSizeContent[1].split("\n")[0];
                        // Levels fall as resolution rises: 2MP is 5, 3MP is 4 and 5MP is 3. This
                        // matches the option callback of the photo-size dialog in initData().
                        if (imageSizeState.contains("2MP")) {
                            photoSizeLevel = 5;
                            photoSizeText.setText(R.string.xhf_2mp);//2MP
                        } else if (imageSizeState.contains("3MP")) {
                            photoSizeLevel = 4;
                            photoSizeText.setText(R.string.xhf_3mp);//3MP
                        } else if (imageSizeState.contains("5MP")) {
                            photoSizeLevel = 3;
                            photoSizeText.setText(R.string.xhf_5mp);//5MP
                        }
                    }
                    //sound record
                    String soundRecordState = "";
                    String[] soundRecordContent = info.split("SoundRecord=");
                    if (soundRecordContent.length > 1) {
                        soundRecordState = soundRecordContent[1].split("\n")[0];
                        if (soundRecordState.contains("ON")) {
                            soundRecordLevel = 1;
                            soundRecordText.setText(R.string.xhf_on);
                        } else if (soundRecordState.contains("OFF")) {
                            soundRecordLevel = 0;
                            soundRecordText.setText(R.string.xhf_off);
                        }
                    }
                    //video length
                    String videoLengthState = "";
                    String[] videoLengthContent = info.split("VideoClipTime=");
                    if (videoLengthContent.length > 1) {
                        videoLengthState = videoLengthContent[1].split("\n")[0];
                        // 1MIN, 2MIN and 3MIN map to levels 0, 1 and 2, the same numbers the
                        // video-length dialog's callback uses.
                        if (videoLengthState.contains("1MIN")) {
                            videoLengthLevel = 0;
                            videoRecordTimeText.setText(R.string.xhf_1min);
                        } else if (videoLengthState.contains("2MIN")) {
                            videoLengthLevel = 1;
                            videoRecordTimeText.setText(R.string.xhf_2min);
                        } else if (videoLengthState.contains("3MIN")) {
                            videoLengthLevel = 2;
                            videoRecordTimeText.setText(R.string.xhf_3min);
                        }
                    }
                    //photo shutter
                    String shutterState = "";
                    String[] shutterContent = info.split("SnapSound=");
                    if (shutterContent.length > 1) {
                        shutterState = shutterContent[1].split("\n")[0];
                        if (shutterState.contains("ON")) {
                            shutterLevel = 1;
                            shutterReleaseText.setText(R.string.xhf_on);
                        } else if (shutterState.contains("OFF")) {
                            shutterLevel = 0;
                            shutterReleaseText.setText(R.string.xhf_off);
                        }
                    }
                    //time stamp
                    String timeStampState = "";
                    String[] timeStampContent = info.split("RecStamp=");
                    if (timeStampContent.length > 1) {
                        timeStampState = timeStampContent[1].split("\n")[0];
                        if (timeStampState.contains("ON")) {
                            timeStampLevel = 1;
                            timeStampText.setText(R.string.xhf_on);
                        } else if (timeStampState.contains("OFF")) {
                            timeStampLevel = 0;
                            timeStampText.setText(R.string.xhf_off);
                        }
                    }
                    //wifi password
                    String[] pwdContent = info.split("PWD=");
                    if (pwdContent.length > 1) {
                        // Everything up to the first newline after PWD= becomes oldPasscode,
                        // without trimming.
                        String[] pwdStr = pwdContent[1].split("\n");
                        String pwd = pwdStr[0];
                        Log.i(LOG_TAG, "onResponse: old passcode---" + pwd);
                        oldPasscode = pwd;
                    }
                    //wifi ssid
                    String[] ssidContent = info.split("WiFiSSID=");
                    if (ssidContent.length > 1) {
                        String[] ssidStrs = ssidContent[1].split("\n");
                        String ssid = ssidStrs[0];
                        Log.i(LOG_TAG, "onResponse: ssid---" + ssid);
                        // The SSID is only shown in the Wi-Fi name row; unlike most keys, it is
                        // not kept in a field.
                        resetWifiNameText.setText(ssid);
                    }
                    //sound level
                    String[] soundContent = info.split("Menu.Volume=");
                    if (soundContent != null && soundContent.length > 1) {
                        String volume = soundContent[1];
                        if (!TextUtils.isEmpty(volume)) {
                            // Volume as the last key runs to the end of the reply.
                            int end = volume.indexOf("Camera.Menu.");
                            String state = end < 0 ? volume : volume.substring(0, end);
                            if (!TextUtils.isEmpty(state) && !state.equals("UNKNOWN")) {
                                // The value must be an integer after trimming, or parseInt()
                                // throws. For Menu.Volume=5 followed by a newline, the trimmed
                                // text is 5, which gives the medium label and soundLevel 5.
                                setVolumeLabel(Integer.parseInt(state.trim()), soundLevelText);
                                soundLevel = Integer.parseInt(state.trim());
                            }
                        }
                    }

                    //emergency lock
                    String[] emerInfoContent = info.split("EmerFileCycleDel=");
                    if (emerInfoContent.length > 1) {
                        String state = emerInfoContent[1].split("\n")[0];
                        Log.i(LOG_TAG, "onResponse: emergencyLockState ---" + state);
                        // The check upper-cases the value and compares it exactly. Any value other
                        // than ON, in any letter case, counts as off (0), whereas for the other
                        // keys unrecognised text changes nothing.
                        if ("ON".equals(state.toUpperCase())) {
                            emergencyLockState = 1;
                            emergencyLockText.setText(getString(R.string.xhf_on));
                        } else {
                            emergencyLockState = 0;
                            emergencyLockText.setText(getString(R.string.xhf_off));
                        }
                    }

                    // Runs only after a successful parse, so the dialogs built here start on the
                    // levels just read. A failed read leaves the previous dialogs in place.
                    initData();
                }
            }

            // Runs when the request ends and turns the heartbeat back on.
            @Override
            public void onAfter() {
                super.onAfter();
                DvrApp.heartbeatEnabled = true;
                Log.i(LOG_TAG, "onAfter: 305");
            }
        });
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_device_settings);
    }

    /**
     * Builds every dialog from the current level fields and wires each dialog's option and OK
     * callbacks. It runs again after each successful settings read, and each run replaces all
     * dialogs with new instances. Option callbacks change the level field at once, and most also
     * change the label. The OK handlers send that level to the camera; most report the outcome
     * with a toast.
     */
    @Override
    protected void initData() {
        wifiSsid = ConfigStore.getString(this, "wifi_ssid", "");
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Both confirm dialogs report to this activity's onConfirm() and onCancel(); dialogAction
        // tells which one was confirmed.
        formatSdDialog = new DvrDialog(this, null, getString(R.string.dvr_format_sd_really), DvrDialog.TYPE_FINISH, this);
        returnDefaultDialog = new DvrDialog(this, null, getString(R.string.xhf_return_default_dialog), DvrDialog.TYPE_FINISH, this);

        //park guard dialog
        parkGuardDialog = new DvrDialog(DvrSettingActivity.this,
                parkGuardLevel, DvrDialog.TYPE_PARK_GUARD, new DvrDialog.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int optionLevel) {
                // Only the level changes here, because parking guard has no label to update.
                parkGuardLevel = optionLevel;
                LogUtils.d(parkGuardLevel + "----- park_guard_level");
            }
        });
        // This OK handler cancels heartbeat requests but leaves heartbeatEnabled unchanged and has
        // no onAfter(). The dialog closes right after the request is sent, without waiting for the
        // reply.
        parkGuardDialog.setOkListener(new DvrDialog.OnOkClickListener() {
            @Override
            public void onOkClick() {
                OkHttpUtils.getInstance().cancelTag("heartbeat");
                CameraProvider.getInstance().setParkGuard(DvrSettingActivity.this, parkGuardLevel, new StringCallback() {
                    @Override
                    public void onResponse(String response) {
                        if (response.contains(CameraUrlBuilder.RESPONSE_OK)) {
                            // MSG_SETTING_SAVED is the general "saved" toast for every setting, not
                            // only for Wi-Fi.
                            handler.sendEmptyMessage(MSG_SETTING_SAVED);
                        } else {
                            handler.sendEmptyMessage(MSG_REQUEST_FAIL);
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        handler.sendEmptyMessage(MSG_REQUEST_FAIL);
                    }
                });
                parkGuardDialog.dismiss();
            }
        });

        //collide dialog
        collideDialog = new DvrDialog(DvrSettingActivity.this,
                gSensorLevel,
                DvrDialog.TYPE_PROTECT, new DvrDialog.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int optionLevel) {
                gSensorLevel = optionLevel;
                LogUtils.d(gSensorLevel + "-----protect_level ");
                Log.i(LOG_TAG, "onRadioListener: protect_level---" + gSensorLevel);
                // Levels 0 to 3 select off, low, medium or high, the same mapping used when
                // GSensor is read from the camera.
                if (gSensorLevel == 0) {
                    gSensorText.setText(getResources().getString(R.string.xhf_off));
                } else if (gSensorLevel == 1) {
                    gSensorText.setText(getResources().getString(R.string.xhf_low));
                } else if (gSensorLevel == 2) {
                    gSensorText.setText(getResources().getString(R.string.xhf_medium));
                } else if (gSensorLevel == 3) {
                    gSensorText.setText(getResources().getString(R.string.xhf_high));
                }
            }
        });
        // The pattern repeats in the OK handlers below. Cancel and pause the heartbeat, send the
        // selected level, then post MSG_SETTING_SAVED or MSG_REQUEST_FAIL depending on the reply.
        // onAfter() turns the heartbeat back on, and the dialog closes as soon as the request is
        // sent.
        collideDialog.setOkListener(new DvrDialog.OnOkClickListener() {
            @Override
            public void onOkClick() {
                OkHttpUtils.getInstance().cancelTag("heartbeat");
                DvrApp.heartbeatEnabled = false;
                CameraProvider.getInstance().setGSensor(DvrSettingActivity.this,
                        gSensorLevel,
                        new StringCallback() {
                            @Override
                            public void onResponse(String response) {
                                if (response.contains(CameraUrlBuilder.RESPONSE_OK)) {
                                    handler.sendEmptyMessage(MSG_SETTING_SAVED);
                                } else {
                                    handler.sendEmptyMessage(MSG_REQUEST_FAIL);
                                }
                            }

                            @Override
                            public void onError(Call call, Exception e) {
                                handler.sendEmptyMessage(MSG_REQUEST_FAIL);
                            }

                            @Override
                            public void onAfter() {
                                super.onAfter();
                                DvrApp.heartbeatEnabled = true;
                            }
                        });
                collideDialog.dismiss();
            }
        });

        //flicker dialog
        flickerDialog = new DvrDialog(DvrSettingActivity.this,
                flickerLevel,
                DvrDialog.TYPE_FLICKER, new DvrDialog.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int optionLevel) {
                flickerLevel = optionLevel;
                LogUtils.d(flickerLevel + "-----flicker_level ");
                if (flickerLevel == 0) {
                    flickerText.setText(R.string.xhf_50hz);
                } else if (flickerLevel == 1) {
                    flickerText.setText(R.string.xhf_60hz);
                }
            }
        });
        flickerDialog.setOkListener(new DvrDialog.OnOkClickListener() {
            @Override
            public void onOkClick() {
                OkHttpUtils.getInstance().cancelTag("heartbeat");
                DvrApp.heartbeatEnabled = false;
                CameraProvider.getInstance().setFlicker(DvrSettingActivity.this,
                        flickerLevel,
                        new StringCallback() {
                            @Override
                            public void onResponse(String response) {
                                if (response.contains(CameraUrlBuilder.RESPONSE_OK)) {
                                    handler.sendEmptyMessage(MSG_SETTING_SAVED);
                                } else {
                                    handler.sendEmptyMessage(MSG_REQUEST_FAIL);
                                }
                            }

                            @Override
                            public void onError(Call call, Exception e) {
                                handler.sendEmptyMessage(MSG_REQUEST_FAIL);
                            }

                            @Override
                            public void onAfter() {
                                super.onAfter();
                                DvrApp.heartbeatEnabled = true;
                            }
                        });
                flickerDialog.dismiss();
            }
        });

        //wdr dialog
        wdrDialog = new DvrDialog(DvrSettingActivity.this,
                wdrLevel,
                DvrDialog.TYPE_WDR, new DvrDialog.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int optionLevel) {
                wdrLevel = optionLevel;
                Log.i(LOG_TAG, "onRadioListener: wdr_level---" + wdrLevel);
                if (wdrLevel == 0) {
                    wdrText.setText(R.string.xhf_off);
                } else if (wdrLevel == 1) {
                    wdrText.setText(R.string.xhf_on);
                }
            }
        });
        wdrDialog.setOkListener(new DvrDialog.OnOkClickListener() {
            @Override
            public void onOkClick() {
                OkHttpUtils.getInstance().cancelTag("heartbeat");
                DvrApp.heartbeatEnabled = false;
                CameraProvider.getInstance().setWdr(DvrSettingActivity.this,
                        wdrLevel,
                        new StringCallback() {
                            // A WDR reply shows no success toast; a failure reply or a transport
                            // error reports failure.
                            @Override
                            public void onResponse(String response) {
                                Log.i(LOG_TAG, "onResponse: sound record response---" + response);
                                if (!response.contains(CameraUrlBuilder.RESPONSE_OK)) {
                                    handler.sendEmptyMessage(MSG_REQUEST_FAIL);
                                }
                            }

                            @Override
                            public void onError(Call call, Exception e) {
                                handler.sendEmptyMessage(MSG_REQUEST_FAIL);
                                Log.i(LOG_TAG, "onError: sound record exception---" + e.getMessage());
                            }

                            @Override
                            public void onAfter() {
                                super.onAfter();
                                DvrApp.heartbeatEnabled = true;
                            }
                        });
                wdrDialog.dismiss();
            }
        });

        //video ratio dialog
        videoRatioDialog = new DvrDialog(DvrSettingActivity.this,
                videoResolutionLevel,
                DvrDialog.TYPE_RATIO, new DvrDialog.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int optionLevel) {
                // 0 means 1080p and 1 means 720p, matching how VideoRes is parsed.
                videoResolutionLevel = optionLevel;
                LogUtils.d(videoResolutionLevel + "-----video_level ");

                if (videoResolutionLevel == 0) {
                    videoResolutionText.setText(R.string.xhf_1080p);
                } else if (videoResolutionLevel == 1) {
                    videoResolutionText.setText(R.string.xhf_720p);
                }
            }
        });
        videoRatioDialog.setOkListener(new DvrDialog.OnOkClickListener() {
            @Override
            public void onOkClick() {
                OkHttpUtils.getInstance().cancelTag("heartbeat");
                DvrApp.heartbeatEnabled = false;
                CameraProvider.getInstance().setVideoResolution(DvrSettingActivity.this,
                        videoResolutionLevel,
                        new StringCallback() {
                            @Override
                            public void onResponse(String response) {
                                if (response.contains(CameraUrlBuilder.RESPONSE_OK)) {
                                    handler.sendEmptyMessage(MSG_SETTING_SAVED);
                                } else {
                                    handler.sendEmptyMessage(MSG_REQUEST_FAIL);
                                }
                            }

                            @Override
                            public void onError(Call call, Exception e) {
                                handler.sendEmptyMessage(MSG_REQUEST_FAIL);
                            }

                            @Override
                            public void onAfter() {
                                super.onAfter();
                                DvrApp.heartbeatEnabled = true;
                            }
                        });
                videoRatioDialog.dismiss();
            }
        });

        //photo size dialog
        // The dialog takes a button position (0 2MP, 1 3MP, 2 5MP); the level runs 5 to 3.
        photoSizeDialog = new DvrDialog(DvrSettingActivity.this,
                5 - photoSizeLevel,
                DvrDialog.TYPE_IMAGE_SIZE, new DvrDialog.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int optionLevel) {
                // The stored value is the camera level (5, 4 or 3), not the button position passed
                // to the constructor. Any other value leaves the label as it was.
                photoSizeLevel = optionLevel;
                LogUtils.d(photoSizeLevel + "-----image_size_level ");
                Log.i(LOG_TAG, "onRadioListener: image_size_level---" + photoSizeLevel);
                if (photoSizeLevel == 5) {
                    photoSizeText.setText(R.string.xhf_2mp);
                } else if (photoSizeLevel == 4) {
                    photoSizeText.setText(R.string.xhf_3mp);
                } else if (photoSizeLevel == 3) {
                    photoSizeText.setText(R.string.xhf_5mp);
                }
            }
        });
        // One OK sends two requests: the image size, then the current gesture-photo level. Each
        // reply posts its own toast, so the user can see two. Whichever request finishes first
        // turns the heartbeat flag back on.
        photoSizeDialog.setOkListener(new DvrDialog.OnOkClickListener() {
            @Override
            public void onOkClick() {
                OkHttpUtils.getInstance().cancelTag("heartbeat");
                DvrApp.heartbeatEnabled = false;
                CameraProvider.getInstance().setImageSize(DvrSettingActivity.this,
                        photoSizeLevel,
                        new StringCallback() {
                            @Override
                            public void onResponse(String response) {
                                Log.i(LOG_TAG, "onResponse: image response---" + response);
                                if (response.contains(CameraUrlBuilder.RESPONSE_OK)) {
                                    handler.sendEmptyMessage(MSG_SETTING_SAVED);
                                } else {
                                    handler.sendEmptyMessage(MSG_REQUEST_FAIL);
                                }
                            }

                            @Override
                            public void onError(Call call, Exception e) {
                                handler.sendEmptyMessage(MSG_REQUEST_FAIL);
                                Log.i(LOG_TAG, "onError: image size exception---" + e.getMessage());
                            }

                            @Override
                            public void onAfter() {
                                super.onAfter();
                                DvrApp.heartbeatEnabled = true;
                            }
                        });
                // Sends gesturePhotoLevel as last read from the camera or last picked in its own
                // dialog, so this OK re-sends that value unchanged.
                CameraProvider.getInstance().setGesturePhoto(DvrSettingActivity.this,
                        gesturePhotoLevel,
                        new StringCallback() {
                            @Override
                            public void onResponse(String response) {
                                Log.i(LOG_TAG, "onResponse: gesture photo  response---" + response);
                                if (response.contains(CameraUrlBuilder.RESPONSE_OK)) {
                                    handler.sendEmptyMessage(MSG_SETTING_SAVED);
                                } else {
                                    handler.sendEmptyMessage(MSG_REQUEST_FAIL);
                                }
                            }

                            @Override
                            public void onError(Call call, Exception e) {
                                handler.sendEmptyMessage(MSG_REQUEST_FAIL);
                                Log.i(LOG_TAG, "onError: gesture photo exception---" + e.getMessage());
                            }

                            @Override
                            public void onAfter() {
                                super.onAfter();
                                DvrApp.heartbeatEnabled = true;
                            }
                        });
                photoSizeDialog.dismiss();
            }
        });

        //sound record dialog
        soundRecordDialog = new DvrDialog(DvrSettingActivity.this,
                soundRecordLevel,
                DvrDialog.TYPE_SOUND_RECORD, new DvrDialog.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int optionLevel) {
                soundRecordLevel = optionLevel;
                Log.i(LOG_TAG, "onRadioListener: sound_level---" + soundRecordLevel);
                if (soundRecordLevel == 0) {
                    soundRecordText.setText(R.string.xhf_off);
                } else if (soundRecordLevel == 1) {
                    soundRecordText.setText(R.string.xhf_on);
                }
            }
        });
        soundRecordDialog.setOkListener(new DvrDialog.OnOkClickListener() {
            @Override
            public void onOkClick() {
                OkHttpUtils.getInstance().cancelTag("heartbeat");
                DvrApp.heartbeatEnabled = false;
                CameraProvider.getInstance().setSoundRecord(DvrSettingActivity.this,
                        soundRecordLevel,
                        new StringCallback() {
                            @Override
                            public void onResponse(String response) {
                                Log.i(LOG_TAG, "onResponse: sound record response---" + response);
                                if (response.contains(CameraUrlBuilder.RESPONSE_OK)) {
                                    handler.sendEmptyMessage(MSG_SETTING_SAVED);
                                } else {
                                    handler.sendEmptyMessage(MSG_REQUEST_FAIL);
                                }
                            }

                            @Override
                            public void onError(Call call, Exception e) {
                                handler.sendEmptyMessage(MSG_REQUEST_FAIL);
                                Log.i(LOG_TAG, "onError: sound record exception---" + e.getMessage());
                            }

                            @Override
                            public void onAfter() {
                                super.onAfter();
                                DvrApp.heartbeatEnabled = true;
                            }
                        });
                soundRecordDialog.dismiss();
            }
        });

        //warn sound dialog
        warnSoundDialog = new DvrDialog(DvrSettingActivity.this,
                warnSoundLevel,
                DvrDialog.TYPE_WARN_SOUND, new DvrDialog.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int optionLevel) {
                warnSoundLevel = optionLevel;
                Log.i(LOG_TAG, "onRadioListener: warn_sound_level---" + warnSoundLevel);
                if (warnSoundLevel == 0) {
                    warnSoundText.setText(R.string.xhf_off);
                } else if (warnSoundLevel == 1) {
                    warnSoundText.setText(R.string.xhf_on);
                }
            }
        });
        warnSoundDialog.setOkListener(new DvrDialog.OnOkClickListener() {
            @Override
            public void onOkClick() {
                OkHttpUtils.getInstance().cancelTag("heartbeat");
                DvrApp.heartbeatEnabled = false;
                CameraProvider.getInstance().setWarnSound(DvrSettingActivity.this,
                        warnSoundLevel,
                        new StringCallback() {
                            @Override
                            public void onResponse(String response) {
                                Log.i(LOG_TAG, "onResponse: warn sound response---" + response);
                                if (response.contains(CameraUrlBuilder.RESPONSE_OK)) {
                                    handler.sendEmptyMessage(MSG_SETTING_SAVED);
                                } else {
                                    handler.sendEmptyMessage(MSG_REQUEST_FAIL);
                                }
                            }

                            @Override
                            public void onError(Call call, Exception e) {
                                handler.sendEmptyMessage(MSG_REQUEST_FAIL);
                                Log.i(LOG_TAG, "onError: warn sound exception---" + e.getMessage());
                            }

                            @Override
                            public void onAfter() {
                                super.onAfter();
                                DvrApp.heartbeatEnabled = true;
                            }
                        });
                warnSoundDialog.dismiss();
            }
        });

        //video record time dialog
        videoLengthDialog = new DvrDialog(DvrSettingActivity.this,
                videoLengthLevel,
                DvrDialog.TYPE_VIDEO_LENGTH, new DvrDialog.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int optionLevel) {
                // 0, 1 and 2 stand for 1, 2 and 3 minutes, matching how VideoClipTime is parsed.
                videoLengthLevel = optionLevel;
                Log.i(LOG_TAG, "onRadioListener: video_length_level---" + videoLengthLevel);
                if (videoLengthLevel == 0) {
                    videoRecordTimeText.setText(R.string.xhf_1min);
                } else if (videoLengthLevel == 1) {
                    videoRecordTimeText.setText(R.string.xhf_2min);
                } else if (videoLengthLevel == 2) {
                    videoRecordTimeText.setText(R.string.xhf_3min);
                }
            }
        });
        videoLengthDialog.setOkListener(new DvrDialog.OnOkClickListener() {
            @Override
            public void onOkClick() {
                OkHttpUtils.getInstance().cancelTag("heartbeat");
                DvrApp.heartbeatEnabled = false;
                CameraProvider.getInstance().setVideoClipTime(DvrSettingActivity.this,
                        videoLengthLevel,
                        new StringCallback() {
                            @Override
                            public void onResponse(String response) {
                                Log.i(LOG_TAG, "onResponse: video length response---" + response);
                                if (response.contains(CameraUrlBuilder.RESPONSE_OK)) {
                                    handler.sendEmptyMessage(MSG_SETTING_SAVED);
                                } else {
                                    handler.sendEmptyMessage(MSG_REQUEST_FAIL);
                                }
                            }

                            @Override
                            public void onError(Call call, Exception e) {
                                handler.sendEmptyMessage(MSG_REQUEST_FAIL);
                                Log.i(LOG_TAG, "onError: video length exception---" + e.getMessage());
                            }

                            @Override
                            public void onAfter() {
                                super.onAfter();
                                DvrApp.heartbeatEnabled = true;
                            }
                        });
                videoLengthDialog.dismiss();
            }
        });

        //shutter release dialog
        shutterDialog = new DvrDialog(DvrSettingActivity.this,
                shutterLevel,
                DvrDialog.TYPE_SHUTTER_SOUND, new DvrDialog.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int optionLevel) {
                shutterLevel = optionLevel;
                Log.i(LOG_TAG, "onRadioListener: shutter_level---" + shutterLevel);
                if (shutterLevel == 0) {
                    shutterReleaseText.setText(R.string.xhf_off);
                } else if (shutterLevel == 1) {
                    shutterReleaseText.setText(R.string.xhf_on);
                }
            }
        });
        shutterDialog.setOkListener(new DvrDialog.OnOkClickListener() {
            @Override
            public void onOkClick() {
                OkHttpUtils.getInstance().cancelTag("heartbeat");
                DvrApp.heartbeatEnabled = false;
                CameraProvider.getInstance().setSnapSound(DvrSettingActivity.this,
                        shutterLevel,
                        new StringCallback() {
                            @Override
                            public void onResponse(String response) {
                                Log.i(LOG_TAG, "onResponse: photo shutter response---" + response);
                                if (response.contains(CameraUrlBuilder.RESPONSE_OK)) {
                                    handler.sendEmptyMessage(MSG_SETTING_SAVED);
                                } else {
                                    handler.sendEmptyMessage(MSG_REQUEST_FAIL);
                                }
                            }

                            @Override
                            public void onError(Call call, Exception e) {
                                handler.sendEmptyMessage(MSG_REQUEST_FAIL);
                                Log.i(LOG_TAG, "onError: photo shutter exception---" + e.getMessage());
                            }

                            @Override
                            public void onAfter() {
                                super.onAfter();
                                DvrApp.heartbeatEnabled = true;
                            }
                        });
                shutterDialog.dismiss();
            }
        });

        //time stamp dialog
        timeStampDialog = new DvrDialog(DvrSettingActivity.this,
                timeStampLevel,
                DvrDialog.TYPE_TIME_STAMP, new DvrDialog.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int optionLevel) {
                timeStampLevel = optionLevel;
                Log.i(LOG_TAG, "onRadioListener: time_stamp_level---" + timeStampLevel);
                if (timeStampLevel == 0) {
                    timeStampText.setText(R.string.xhf_off);
                } else if (timeStampLevel == 1) {
                    timeStampText.setText(R.string.xhf_on);
                }
            }
        });
        timeStampDialog.setOkListener(new DvrDialog.OnOkClickListener() {
            @Override
            public void onOkClick() {
                OkHttpUtils.getInstance().cancelTag("heartbeat");
                DvrApp.heartbeatEnabled = false;
                CameraProvider.getInstance().setRecStamp(DvrSettingActivity.this,
                        timeStampLevel,
                        new StringCallback() {
                            @Override
                            public void onResponse(String response) {
                                Log.i(LOG_TAG, "onResponse: time stamp response---" + response);
                                if (response.contains(CameraUrlBuilder.RESPONSE_OK)) {
                                    handler.sendEmptyMessage(MSG_SETTING_SAVED);
                                } else {
                                    handler.sendEmptyMessage(MSG_REQUEST_FAIL);
                                }
                            }

                            @Override
                            public void onError(Call call, Exception e) {
                                handler.sendEmptyMessage(MSG_REQUEST_FAIL);
                                Log.i(LOG_TAG, "onError: time stamp exception---" + e.getMessage());
                            }

                            @Override
                            public void onAfter() {
                                super.onAfter();
                                DvrApp.heartbeatEnabled = true;
                            }
                        });
                timeStampDialog.dismiss();
            }
        });

        //gesture photo dialog
        gesturePhotoDialog = new DvrDialog(DvrSettingActivity.this,
                gesturePhotoLevel,
                DvrDialog.TYPE_GESTURE_PHOTO, new DvrDialog.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int optionLevel) {
                gesturePhotoLevel = optionLevel;
                Log.i(LOG_TAG, "onRadioListener: gesture_photo_level---" + gesturePhotoLevel);
                if (gesturePhotoLevel == 0) {
                    gesturePhotoText.setText(R.string.xhf_off);
                } else if (gesturePhotoLevel == 1) {
                    gesturePhotoText.setText(R.string.xhf_on);
                }
            }
        });
        gesturePhotoDialog.setOkListener(new DvrDialog.OnOkClickListener() {
            @Override
            public void onOkClick() {
                OkHttpUtils.getInstance().cancelTag("heartbeat");
                DvrApp.heartbeatEnabled = false;
                CameraProvider.getInstance().setGesturePhoto(DvrSettingActivity.this,
                        gesturePhotoLevel,
                        new StringCallback() {
                            @Override
                            public void onResponse(String response) {
                                Log.i(LOG_TAG, "onResponse: gesture photo  response---" + response);
                                if (response.contains(CameraUrlBuilder.RESPONSE_OK)) {
                                    handler.sendEmptyMessage(MSG_SETTING_SAVED);
                                } else {
                                    handler.sendEmptyMessage(MSG_REQUEST_FAIL);
                                }
                            }

                            @Override
                            public void onError(Call call, Exception e) {
                                handler.sendEmptyMessage(MSG_REQUEST_FAIL);
                                Log.i(LOG_TAG, "onError: gesture photo exception---" + e.getMessage());
                            }

                            @Override
                            public void onAfter() {
                                super.onAfter();
                                DvrApp.heartbeatEnabled = true;
                            }
                        });
                gesturePhotoDialog.dismiss();
            }
        });

        // One progress dialog serves formatting, reset to defaults and firmware update. The reset
        // and update paths set their own message before showing it; the format path does not.
        progressDialog = new DvrDialog(this, null, getString(R.string.dvr_sdcard_format_msg), DvrDialog.TYPE_NO_CLICK_LOAD, null);
        // MSG_FW_STEP4 shows this dialog when the camera reports a successful update.
        updateFwDialog = new DvrDialog(this, null, getString(R.string.dvr_updatefw_step04), DvrDialog.TYPE_ONE_CLICK_MSG, null);
        updateFwDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Closing the result dialog also marks the camera as not connected.
                DeviceStateUtils.setConnectState(DvrSettingActivity.this, false);
            }
        });

        // emergency video dialog
        emergencyVideoDialog = new DvrDialog(DvrSettingActivity.this,
                emergencyVideoLevel,
                22, new DvrDialog.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int optionLevel) {
                emergencyVideoLevel = optionLevel;
                if (optionLevel == 0) {
                    emergencyVideoText.setText(getResources().getString(R.string.xhf_off));
                } else if (optionLevel == 1) {
                    emergencyVideoText.setText(getResources().getString(R.string.xhf_on));
                }
            }
        });
        emergencyVideoDialog.setOkListener(new DvrDialog.OnOkClickListener() {
            @Override
            public void onOkClick() {
                emergencyVideoDialog.dismiss();
            }
        });

        //sound level dialog
        soundLevelDialog = new DvrDialog(DvrSettingActivity.this,
                soundLevel,
                DvrDialog.TYPE_SOUND_LEVEL, new DvrDialog.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int optionLevel) {
                // soundLevel holds the raw volume value (for example 0, 1, 5 or 9).
                // setVolumeLabel() turns it into a label.
                soundLevel = optionLevel;
            }
        });

        soundLevelDialog.setOkListener(new DvrDialog.OnOkClickListener() {
            @Override
            public void onOkClick() {
                // The volume setter does not touch the heartbeat. The dialog stays open after an
                // error or a failure reply so the user can try again.
                CameraProvider.getInstance().setVolume(DvrSettingActivity.this, soundLevel, new StringCallback() {
                    @Override
                    public void onResponse(String response) {
                        // Here the label changes only after the camera accepts the value, while
                        // for the other settings it changes as soon as an option is picked.
                        if (!response.contains(CameraUrlBuilder.RESPONSE_OK)) {
                            showToast(getString(R.string.xhf_set_faild));
                            return;
                        }
                        soundLevelDialog.dismiss();
                        setVolumeLabel(soundLevel,soundLevelText);
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        showToast(getString(R.string.xhf_set_faild));
                    }
                });

            }
        });

        //emergency lock dialog
        emergencyLockDialog = new DvrDialog(DvrSettingActivity.this,
                emergencyLockState,
                24, new DvrDialog.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int optionLevel) {
                // 1 means on and 0 means off, the same values read from EmerFileCycleDel.
                emergencyLockState = optionLevel;
            }
        });

        emergencyLockDialog.setOkListener(new DvrDialog.OnOkClickListener() {
            @Override
            public void onOkClick() {
                // The reply text is not checked. Any response closes the dialog and sets the label
                // from emergencyLockState; only a transport error shows the failure toast.
                CameraProvider.getInstance().setEmergencyFileCycleDel(DvrSettingActivity.this, emergencyLockState, new StringCallback() {
                    @Override
                    public void onResponse(String response) {
                        emergencyLockDialog.dismiss();
                        if (emergencyLockState == 1) {
                            emergencyLockText.setText(getString(R.string.xhf_on));
                        } else {
                            emergencyLockText.setText(getString(R.string.xhf_off));
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        showToast(getString(R.string.xhf_set_faild));
                    }
                });

            }
        });
        // Stores m_setting under c_model. onPause() replaces it with m_preview once
        // enterPreviewMode() succeeds.
        ConfigStore.putString(DvrApp.getInstance().getApplicationContext(), "c_model", "m_setting");
    }

    /**
     * Looks up the title bar and the value labels. titleText, leftFrame, rightFrame, leftText and
     * rightText are inherited fields.
     */
    private void bindViews() {
        titleText = (TextView) findViewById(R.id.tv_title);
        titleText.setText(getString(R.string.dvr_set_title));
        leftFrame = (FrameLayout) findViewById(R.id.fr_tv_left);
        rightFrame = (FrameLayout) findViewById(R.id.fr_tv_right);
        leftText = (TextView) findViewById(R.id.tv_left);
        // The back frame goes through onClick() like every row, so leaving the screen also waits
        // for the record-status request.
        leftFrame.setOnClickListener(this);
        rightText = (TextView) findViewById(R.id.tv_right);
        // The right-hand title button is hidden and disabled.
        rightText.setVisibility(View.INVISIBLE);
        rightFrame.setEnabled(false);
        gSensorText = (TextView) findViewById(R.id.g_sensor_tv);
        videoResolutionText = (TextView) findViewById(R.id.video_resolution_tv);
        photoSizeText = (TextView) findViewById(R.id.photo_size_tv);
        soundRecordText = (TextView) findViewById(R.id.sound_record_tv);
        warnSoundText = (TextView) findViewById(R.id.warn_sound_tv);
        videoRecordTimeText = (TextView) findViewById(R.id.video_record_time_tv);
        shutterReleaseText = (TextView) findViewById(R.id.shutter_release_tv);
        timeStampText = (TextView) findViewById(R.id.time_stamp_tv);
        gesturePhotoText = (TextView) findViewById(R.id.gesture_photo_tv);
        returnDefaultText = (TextView) findViewById(R.id.return_default_tv);
        firmwareVersionText = (TextView) findViewById(R.id.firmware_version_tv);
        flickerText = (TextView) findViewById(R.id.flicker_tv);
        wdrText = (TextView) findViewById(R.id.wdr_tv);
        resetWifiNameText = (TextView) findViewById(R.id.reset_wifi_name_tv);
        emergencyVideoText = (TextView) findViewById(R.id.emergency_video_tv);
        soundLevelText = (TextView) findViewById(R.id.sound_level_tv);
        emergencyLockText = (TextView) findViewById(R.id.emergency_lock_tv);
    }

    @Override
    protected void initView() {
        // The update extras are read first. hasNewFirmware() may later replace the firmwarePath
        // taken from the intent.
        Intent intent = getIntent();
        fromUpdate = intent.getBooleanExtra(AppConstant.ExtraKeys.UPDATE_AVAILABLE, false);
        firmwarePath = intent.getStringExtra(AppConstant.ExtraKeys.UPDATE_FILE_PATH);
        bindViews();
        formatSdParent = (RelativeLayout) findViewById(R.id.dvr_format_sdcard_parent);
        formatSdParent.setOnClickListener(this);
        parkGuardParent = (RelativeLayout) findViewById(R.id.dvr_set_park_guard_parent);
        parkGuardParent.setOnClickListener(this);
        collideParent = (RelativeLayout) findViewById(R.id.dvr_set_collide_parent);
        collideParent.setOnClickListener(this);
        videoRatioParent = (RelativeLayout) findViewById(R.id.dvr_video_ratio_parent);
        videoRatioParent.setOnClickListener(this);
        flickerParent = (RelativeLayout) findViewById(R.id.dvr_set_flicker_parent);
        flickerParent.setOnClickListener(this);
        wdrParent = (RelativeLayout) findViewById(R.id.dvr_set_wdr_parent);
        wdrParent.setOnClickListener(this);
        photoSizeParent = (RelativeLayout) findViewById(R.id.dvr_photo_size_parent);
        photoSizeParent.setOnClickListener(this);
        soundRecordParent = (RelativeLayout) findViewById(R.id.dvr_sound_record_parent);
        soundRecordParent.setOnClickListener(this);
        soundLevelParent = (RelativeLayout) findViewById(R.id.dvr_sound_level_parent);
        soundLevelParent.setOnClickListener(this);
        videoRecordTimeParent = (RelativeLayout) findViewById(R.id.dvr_video_record_time_parent);
        videoRecordTimeParent.setOnClickListener(this);
        shutterReleaseParent = (RelativeLayout) findViewById(R.id.dvr_shutter_release_parent);
        shutterReleaseParent.setOnClickListener(this);
        timeStampParent = (RelativeLayout) findViewById(R.id.dvr_time_stamp_parent);
        timeStampParent.setOnClickListener(this);
        gesturePhotoParent = (RelativeLayout) findViewById(R.id.dvr_gesture_photo_parent);
        gesturePhotoParent.setOnClickListener(this);
        warnSoundParent = (RelativeLayout) findViewById(R.id.dvr_warn_sound_parent);
        warnSoundParent.setOnClickListener(this);
        returnDefaultParent = (RelativeLayout) findViewById(R.id.dvr_return_default_parent);
        returnDefaultParent.setOnClickListener(this);
        resetWifiPasswordParent = (RelativeLayout) findViewById(R.id.dvr_reset_wifi_password_parent);
        resetWifiPasswordParent.setOnClickListener(this);
        resetWifiNameParent = (RelativeLayout) findViewById(R.id.dvr_reset_wifi_name_parent);
        resetWifiNameParent.setOnClickListener(this);
        firmwareVersionParent = (RelativeLayout) findViewById(R.id.dvr_firmware_version_parent);
        firmwareVersionParent.setOnClickListener(this);
        emergencyVideoParent = (RelativeLayout) findViewById(R.id.dvr_set_emergency_video_parent);
        emergencyVideoParent.setOnClickListener(this);
        versionText = (TextView) findViewById(R.id.dvr_version);
        versionParent = (RelativeLayout) findViewById(R.id.dvr_version_parent);
        versionParent.setOnClickListener(this);
        versionNotifyText = (TextView) findViewById(R.id.version_notify);
        String versionNotice = StorageUtil.getVersionNotice(this);
        versionNotifyText.setText(versionNotice);

        // The GPS row only gets a click listener; its view is not kept in a field.
        findViewById(R.id.dvr_gps_id_db_parent).setOnClickListener(this);
        TextView cpuTv = (TextView) findViewById(R.id.dvr_cpu_tv);
        // readCpuModel() returns null after a read error, and a TextView shows null text as empty.
        cpuTv.setText(readCpuModel());

        emergencyLockParent = (RelativeLayout) findViewById(R.id.dvr_emergency_lock_parent);
        emergencyLockParent.setOnClickListener(this);
        // The emergency-lock row is hidden, so its dialog cannot be opened by a tap while the row
        // stays GONE.
        emergencyLockParent.setVisibility(View.GONE);
    }


    /**
     * Opens a password dialog prefilled with oldPasscode from the last settings read. Only the
     * entered password is sent; the ssid argument is logged but not used. On success a toast
     * appears and reset_wifi is stored as ok.
     */
    private void showResetPasswordDialog() {
        new DvrDialog(this, "123456", oldPasscode, true, new DvrDialog.OnConnectListener() {

            @Override
            public void onCancel() {

            }

            @Override
            public void onConnect(String ssid, String pwd) {
                Log.i(LOG_TAG, "onSelectClick: ssid---" + ssid + ",pwd---" + pwd);
                OkHttpUtils.getInstance().cancelTag("heartbeat");
                DvrApp.heartbeatEnabled = false;
                CameraProvider.getInstance().setWifiPassword(DvrSettingActivity.this, pwd, new StringCallback() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(LOG_TAG, "onResponse: setting wifi---" + response);
                        if (response.contains(CameraUrlBuilder.RESPONSE_OK)) {
                            handler.sendEmptyMessage(MSG_WIFI_PWD_OK);
                            // The same key and value are written after a successful SSID change in
                            // showResetWifiNameDialog().
                            PrefHelper.putString(DvrSettingActivity.this, "reset_wifi", "ok");
                        } else {
                            handler.sendEmptyMessage(MSG_REQUEST_FAIL);
                        }

                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        Log.i(LOG_TAG, "onError: setting wifi exception---" + e.getMessage());
                        handler.sendEmptyMessage(MSG_REQUEST_FAIL);
                    }

                    @Override
                    public void onAfter() {
                        super.onAfter();
                        DvrApp.heartbeatEnabled = true;
                    }
                });

            }
        }).show();
    }

    /**
     * Asks for a new network name, puts the fixed literal in newSsid in front of it and sends the
     * result. For the input car, the camera receives that literal followed directly by car, with
     * no separator added. The password argument is not used.
     */
    private void showResetWifiNameDialog() {
        new DvrDialog(this, true, new DvrDialog.OnConnectListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConnect(String ssid, String password) {
                Log.i(LOG_TAG, "onSelectClick: ssid---" + ssid);
                OkHttpUtils.getInstance().cancelTag("heartbeat");
                DvrApp.heartbeatEnabled = false;
                String newSsid = "DC-XR1-e-" + ssid;
                Log.i(LOG_TAG, "onSelectClick: setWifissid---" + newSsid);
                CameraProvider.getInstance().setWifiSsid(DvrSettingActivity.this, newSsid, new StringCallback() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(LOG_TAG, "onResponse: setting wifi---" + response);
                        if (response.contains(CameraUrlBuilder.RESPONSE_OK)) {
                            handler.sendEmptyMessage(MSG_WIFI_SSID_OK);
                            PrefHelper.putString(DvrSettingActivity.this, "reset_wifi", "ok");
                        } else {
                            handler.sendEmptyMessage(MSG_REQUEST_FAIL);
                        }

                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        Log.i(LOG_TAG, "onError: setting wifi exception---" + e.getMessage());
                        handler.sendEmptyMessage(MSG_REQUEST_FAIL);
                    }

                    @Override
                    public void onAfter() {
                        super.onAfter();
                        DvrApp.heartbeatEnabled = true;
                    }
                });


            }
        }).show();
    }

    /**
     * Every tap first asks for the recording status. A dialog opens only when the camera reports
     * Standby, or after recording has been stopped. If the request fails or is refused, the tap
     * does nothing, except that the back button still closes the screen when the request fails.
     */
    @Override
    public void onClick(final View v) {
        // Stored before the asynchronous request so the callbacks know which row was tapped.
        final int viewId = v.getId();
        CameraProvider.getInstance().getRecordStatus(this, new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                Log.i(LOG_TAG, "setting: 获取录影状态---" + e.getMessage());
                if (viewId == R.id.fr_tv_left) {
                    finish();
                }
            }

            @Override
            public void onResponse(String response) {
                if (response.contains(CameraUrlBuilder.RESPONSE_OK)) {
                    String mRecordStatus = "";
                    // For a line Camera.Preview.MJPEG.status.record=Standby the status is Standby.
                    // A reply without that key leaves the status empty, which does not contain
                    // Standby, so stopRecord() is sent.
                    String[] recordStatus = response.split("Camera.Preview.MJPEG.status.record=");
                    if (recordStatus.length > 1) {
                        // This key is split on the system line separator, which is \n on Android,
                        // while the other keys in this class split on \n directly.
                        String[] type = recordStatus[1].split(System.getProperty("line.separator"));
                        if (type.length > 0) {
                            mRecordStatus = type[0];
                        }
                    }
                    String[] mode = response.split("Camera.Preview.MJPEG.status.mode=");
                    if (mode.length > 1) {
                        String parkType = mode[1].split("\n")[0];
                    }
                    Log.i(LOG_TAG, "onResponse: mRecordStatus---" + mRecordStatus);
                    if (mRecordStatus.contains("Standby")) {
                        showDialogById(viewId);
                    } else {
                        // The dialog opens only after the camera accepts the stop. A refused or
                        // failed stop is only logged.
                        CameraProvider.getInstance().stopRecord(DvrSettingActivity.this, new StringCallback() {
                            @Override
                            public void onError(Call call, Exception e) {
                                Log.i(LOG_TAG, "onError: 设置为不录像---" + e.getMessage());
                            }

                            @Override
                            public void onResponse(String response) {
                                Log.i(LOG_TAG, "onResponse: 1210---" + response);

                                if (response.contains(CameraUrlBuilder.RESPONSE_OK)) {
                                    showDialogById(viewId);

                                } else {
                                    Log.i(LOG_TAG, "onResponse1266: 机器在录像状态");
                                }
                                Log.i(LOG_TAG, "onResponse: 设置为不录像");
                            }
                        });

                    }
                } else {
                    Log.i(LOG_TAG, "onResponse1274: 机器在录像状态");

                }


            }
        });


    }

    private void showVersionDialog() {
        VersionChecker versionChecker = new VersionChecker(this);
        versionChecker.checkVersion(true);
    }

    /**
     * Sends the GPS db command. With command 1, a reply containing RESPONSE_OK opens the GPS
     * dialog, whose contents arrive later through onGpsDbInfo(). With command 0, as sent from
     * onDestroy(), the reply is only logged.
     */
    private void requestGpsDb(final int command) {
        CameraProvider.getInstance().sendGpsDb(this, command, new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                Log.i(LOG_TAG, "onError: gps_db---" + e.getMessage());
            }

            @Override
            public void onResponse(String response) {
                if (response.contains(CameraUrlBuilder.RESPONSE_OK)) {
                    Log.i(LOG_TAG, "onResponse: 发送获取gps-db指令成功" + response);
                    if (command == 1) {
                        showGpsInfoDialog();
                    }
                }
            }
        });

    }

    /**
     * Stops UDP delivery and the heartbeat, then takes the camera out of settings. During a
     * firmware update, holdUpdateMode() keeps it in update mode. Otherwise enterPreviewMode()
     * returns it to preview, and that request's onAfter() resumes the heartbeat.
     */
    @Override
    protected void onPause() {
        super.onPause();
        UdpService.setListener((UdpService.UdpListener) null);
        OkHttpUtils.getInstance().cancelTag("heartbeat");
        DvrApp.heartbeatEnabled = false;
        if (isUpdating) {
            // This is sent with a null callback, so no reply is handled here and the heartbeat
            // stays off.
            CameraProvider.getInstance().holdUpdateMode(this, null);
        } else {
            CameraProvider.getInstance().enterPreviewMode(DvrApp.getInstance().getApplicationContext(), new StringCallback() {
                @Override
                public void onResponse(String response) {
                    if (response.contains(CameraUrlBuilder.RESPONSE_OK)) {
                        ConfigStore.putString(getApplicationContext(), "c_model", "m_preview");
                    }
                }

                @Override
                public void onError(Call call, Exception e) {

                }

                @Override
                public void onAfter() {
                    super.onAfter();
                    DvrApp.heartbeatEnabled = true;
                }
            });
        }
    }

    /**
     * dialogAction chooses what a confirm does: 0 formats the SD card, 1 updates the firmware and
     * 2 resets to defaults. showDialogById() sets it to 0, 1 or 2 when it opens the matching
     * dialog.
     */
    @Override
    public void onConfirm() {
        // The HTTP reply only closes the progress dialog. The success or failure toast comes later
        // from onSdFormatResult(). If neither arrives, the timer closes the dialog without a
        // toast.
        if (dialogAction == 0) {
            if (formatSdDialog != null) {
                formatSdDialog.dismiss();
            }
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
            // 60 * 1000 is 60000 ms, the timeout used for both formatting and reset.
            handler.sendEmptyMessageDelayed(MSG_DISMISS_PROGRESS, 60 * 1000);
            OkHttpUtils.getInstance().cancelTag("heartbeat");
            DvrApp.heartbeatEnabled = false;
            CameraProvider.getInstance().formatSdCard(this, new StringCallback() {
                @Override
                public void onResponse(String response) {
                    LogUtils.d(response + "--------this is FormatSdcard");
                    if (response.contains(CameraUrlBuilder.RESPONSE_OK)) {
                        handler.removeMessages(MSG_DISMISS_PROGRESS);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }

                @Override
                public void onError(Call call, Exception e) {
                    handler.removeMessages(MSG_DISMISS_PROGRESS);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onAfter() {
                    super.onAfter();
                    DvrApp.heartbeatEnabled = true;
                }
            });
        } else if (dialogAction == 2) {
            if (returnDefaultDialog != null) {
                returnDefaultDialog.dismiss();
            }
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.setMessage(getString(R.string.xhf_init));
                progressDialog.show();
            }
            handler.sendEmptyMessageDelayed(MSG_DISMISS_PROGRESS, 60 * 1000);
            OkHttpUtils.getInstance().cancelTag("heartbeat");
            DvrApp.heartbeatEnabled = false;
            CameraProvider.getInstance().resetDefault(this, new StringCallback() {
                @Override
                public void onResponse(String response) {
                    LogUtils.d(response + "--------this is FormatSdcard");
                    Log.i(LOG_TAG, "onResponse: return default---" + response);
                    if (response.contains(CameraUrlBuilder.RESPONSE_OK)) {
                        // On success the message changes and the timeout is dropped. The handler
                        // then closes the dialog, and MSG_RESET_DEFAULT re-reads the settings.
                        progressDialog.setMessage(getString(R.string.xhf_init_ok));
                        handler.removeMessages(MSG_DISMISS_PROGRESS);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            handler.sendEmptyMessage(MSG_DISMISS_PROGRESS);
                        }
                        handler.sendEmptyMessage(MSG_RESET_DEFAULT);
                    }
                }

                @Override
                public void onError(Call call, Exception e) {
                    handler.removeMessages(MSG_DISMISS_PROGRESS);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onAfter() {
                    super.onAfter();
                    DvrApp.heartbeatEnabled = true;
                }
            });
        } else if (dialogAction == 1) {
            // The firmware confirm reuses formatSdDialog with the update title, so that is the
            // dialog closed here.
            if (formatSdDialog != null) {
                formatSdDialog.dismiss();
            }
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.setMessage(getString(R.string.dvr_updatefw_step01));
                progressDialog.show();
            }
            // 60 * 2 * 1000 + 30 * 1000 is 150000 ms, two and a half minutes, covering prepare,
            // upload and flashing. MSG_FW_STEP4 removes it sooner.
            handler.sendEmptyMessageDelayed(MSG_DISMISS_PROGRESS, 60 * 2 * 1000 + 30 * 1000);
            OkHttpUtils.getInstance().cancelTag("heartbeat");
            DvrApp.heartbeatEnabled = false;
            // First stage of the update: the camera is asked to prepare, and only a reply
            // containing RESPONSE_OK moves on to startFirmwareUpdate().
            CameraProvider.getInstance().prepareFirmwareUpdate(this, new StringCallback() {
                @Override
                public void onResponse(String response) {
                    if (response.contains(CameraUrlBuilder.RESPONSE_OK)) {
                        // isUpdating stays true from here until the update fails or the camera
                        // reports its result, so onPause() keeps the camera in update mode instead
                        // of sending it back to preview.
                        isUpdating = true;
                        // The version-notice text is hidden once the update starts.
                        versionNotifyText.setVisibility(View.GONE);
                        startFirmwareUpdate();
                    } else {
                        handler.removeMessages(MSG_DISMISS_PROGRESS);
                        handler.sendEmptyMessage(MSG_UPDATE_FAIL);
                        // This callback has no onAfter(), so the failure paths turn the heartbeat
                        // back on themselves. On success the heartbeat stays off for the upload.
                        DvrApp.heartbeatEnabled = true;
                        isUpdating = false;
                    }
                }

                @Override
                public void onError(Call call, Exception e) {
                    handler.removeMessages(MSG_DISMISS_PROGRESS);
                    handler.sendEmptyMessage(MSG_UPDATE_FAIL);
                    DvrApp.heartbeatEnabled = true;
                    isUpdating = false;
                }
            });

        }
    }

    /**
     * Second stage of a firmware update, run after prepareFirmwareUpdate() succeeds. It shows step
     * 2 and uploads the image at firmwarePath; once the upload succeeds, it asks the camera to
     * flash the image and shows step 3. Any failure clears isUpdating and posts MSG_UPDATE_FAIL.
     * The end of flashing is not reported here; it arrives through onFirmwareUpdateResult().
     */
    public void startFirmwareUpdate() {
        handler.sendEmptyMessage(MSG_FW_STEP2);
        // firmwarePath must name the image found by hasNewFirmware() or passed in the intent.
        CameraProvider.getInstance().uploadFirmware(firmwarePath, DvrSettingActivity.this, new FirmwareUtils.DownloadCallback() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    isUpdating = true;
                    CameraProvider.getInstance().startFirmwareUpgrade(DvrSettingActivity.this, new StringCallback() {
                        @Override
                        public void onResponse(String response) {
                            if (response.contains(CameraUrlBuilder.RESPONSE_OK)) {
                                // Once the camera accepts the flash command it is flashing, so
                                // isUpdating stays set until onFirmwareUpdateResult().
                                isUpdating = true;
                                handler.sendEmptyMessage(MSG_FW_STEP3);
                            } else {
                                isUpdating = false;
                                // Removes any step-2 message still queued, so it cannot change the
                                // text after the failure has been handled.
                                handler.removeMessages(MSG_FW_STEP2);
                                handler.sendEmptyMessage(MSG_UPDATE_FAIL);
                            }
                        }

                        @Override
                        public void onError(Call call, Exception e) {
                            isUpdating = false;
                            handler.removeMessages(MSG_FW_STEP2);
                            handler.sendEmptyMessage(MSG_UPDATE_FAIL);
                        }
                    });
                } else {
                    isUpdating = false;
                    handler.removeMessages(MSG_FW_STEP2);
                    handler.sendEmptyMessage(MSG_UPDATE_FAIL);
                    LogUtils.d("update-----fail");
                }
            }
        });
    }

    /**
     * Cancel on either confirm dialog dismisses both of them; a dialog that is not showing is
     * simply left closed.
     */
    @Override
    public void onCancel() {
        if (formatSdDialog != null) {
            formatSdDialog.dismiss();
        }

        if (returnDefaultDialog != null) {
            returnDefaultDialog.dismiss();
        }
    }

    /**
     * Sends GPS db command 0 and only logs the reply. Setting these dialogs to null makes the null
     * checks in showDialogById() skip them.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestGpsDb(0);
        formatSdDialog = null;
        returnDefaultDialog = null;
        videoRatioDialog = null;
        parkGuardDialog = null;
        collideDialog = null;
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Receives the camera's format result over UDP. It cancels the 60-second timeout and lets the
     * handler close the progress dialog and show the matching toast.
     */
    @Override
    public void onSdFormatResult(boolean result) {
        LogUtils.d("this is onSdFormat-------" + result);
        if (result) {
            handler.removeMessages(MSG_DISMISS_PROGRESS);
            handler.sendEmptyMessage(MSG_FORMAT_OK);
        } else {
            handler.removeMessages(MSG_DISMISS_PROGRESS);
            handler.sendEmptyMessage(MSG_FORMAT_FAIL);

        }
    }

    /**
     * The camera's final word on a firmware update, which ends the update for onPause(). On
     * success, MSG_FW_STEP4 closes the progress dialog, deletes the firmware file and reconnects to
     * the camera's Wi-Fi. On failure the file is deleted here.
     */
    @Override
    public void onFirmwareUpdateResult(boolean result) {
        LogUtils.d("this is isUpdate-------" + result);
        isUpdating = false;
        if (result) {
            handler.sendEmptyMessage(MSG_FW_STEP4);
        } else {
            handler.removeMessages(MSG_DISMISS_PROGRESS);
            handler.sendEmptyMessage(MSG_UPDATE_FAIL);
            FileUtils.deleteFile(firmwarePath);
        }
    }

    /**
     * Parses a multi-line GPS report. Line index 2 holds key=satellite values separated by ':',
     * index 3 holds the latitude and index 4 the longitude; each value is the text after the first
     * '='. For a satellite line X=3:0:25, the list becomes [3, 0, 25] and gpsUseCount becomes 2. A
     * report with fewer lines, or a value that is not an integer, throws before the message is
     * sent.
     */
    @Override
    public void onGpsDbInfo(String gpsDbMsg) {
        gpsValueList = new ArrayList<>();
        String lines[] = gpsDbMsg.split("\n");
        String satelliteValues = lines[2].split("=")[1];
        String[] gpsArray = satelliteValues.split(":");
        gpsUseCount = 0;

        if (gpsArray.length > 0) {
            for (int i = 0; i < gpsArray.length; i++) {
                int value = Integer.valueOf(gpsArray[i]);
                if (value > 0) {
                    gpsUseCount++;
                }
                gpsValueList.add(value);
            }
        }

        // The message is split again instead of reusing lines; the pieces are the same.
        gpsLat = gpsDbMsg.split("\n")[3].split("=")[1];
        gpsLon = gpsDbMsg.split("\n")[4].split("=")[1];

        Message message = Message.obtain();
        // Posting MSG_GPS_INFO hands these fields to refreshGpsInfoView() on the handler's thread.
        message.what = MSG_GPS_INFO;
        handler.sendMessage(message);
    }

    /**
     * The message text is ignored, and only the fixed SD reset toast is shown.
     */
    @Override
    public void onSdResetRequest(String msg) {
        handler.sendEmptyMessage(MSG_SD_RESET);
    }

    /**
     * Decides whether a firmware file newer than the camera's firmware is waiting in
     * AppConstant.FIRMWARE_DIR. The stored "product_info" value must have exactly five ':'-separated
     * parts (vendor:model:board:customer:version). With any other count the product fields keep
     * their previous values, which start out as empty strings.
     */
    public boolean hasNewFirmware() {
        String productInfo = ConfigStore.getString(this, "product_info", "").trim();
        try {
            if (!TextUtils.isEmpty(productInfo)) {
                String[] parts = productInfo.split(":");
                if (parts.length == 5) {
                    productVendor = parts[0];
                    productModel = parts[1];
                    productBoard = parts[2];
                    productCustomer = parts[3];
                    productVersion = parts[4];
                }
            }
        } catch (Exception e) {

        }
        String path = AppConstant.FIRMWARE_DIR;
        File firmwareDir = new File(path);
        // listFiles() returns null when the directory is missing. The loop then throws, and the
        // catch below leads to false.
        File[] files = firmwareDir.listFiles();
        try {
            for (File f : files) {
                // File names are expected as model_board_customer_version.bin. With product_info
                // v:M1:B2:C3:1.05, the file M1_B2_C3_1.10.bin splits into [M1, B2, C3, 1.10].
                // Board and customer match and 1.05 < 1.10, so the method returns true.
                if (f.getName().endsWith(".bin") && f.getName().startsWith(productModel)) {
                    String firmName = f.getName();
                    // firmwarePath is set before the version check, so it names this file even
                    // when the method returns false.
                    firmwarePath = f.getAbsolutePath();
                    String[] nameParts = firmName.replace(".bin", "").split("_");
                    if (productBoard.equals(nameParts[1]) && productCustomer.equals(nameParts[2])) {
                        // Versions are compared as floats, so 1.10 counts as 1.1 and is lower than
                        // 1.9. A file that is not newer is deleted, and the method returns false.
                        if (Float.valueOf(productVersion) < Float.valueOf(nameParts[3])) {
                            return true;
                        }
                        f.delete();
                    }
                    // The first file matching the model and .bin decides the result. Later files
                    // are not examined, even when the first has a different board or customer.
                    return false;
                }
            }
            return false;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Creates a new dialog on every call and binds its four views to fields, so
     * refreshGpsInfoView() writes into the dialog shown last. Values appear only when the next GPS
     * report arrives.
     */
    private void showGpsInfoDialog() {
        gpsDialog = new AlertDialog.Builder(this).create();
        View view = View.inflate(this, R.layout.show_gps_info, null);
        gpsDialog.setView(view, 0, 0, 0, 0);
        gpsLatText = (TextView) view.findViewById(R.id.gps_lat_tv);
        gpsLonText = (TextView) view.findViewById(R.id.gps_lon_tv);
        gpsUseText = (TextView) view.findViewById(R.id.gps_use_tv);
        gpsStatusView = (GpsStatusInfoView) view.findViewById(R.id.gps_value);

        gpsDialog.show();
    }

    /**
     * Does nothing while no GPS dialog is showing, so a report that arrives before the dialog
     * opens is not displayed.
     */
    private void refreshGpsInfoView() {
        if (null != gpsDialog && gpsDialog.isShowing()) {
            gpsLatText.setText("LAT: " + gpsLat);
            gpsLonText.setText("LON: " + gpsLon);
            gpsUseText.setText("USE: " + gpsUseCount);
            gpsStatusView.setList(gpsValueList);
        }
    }

    /**
     * Maps a tapped view id to its dialog or action. Each dialog opens only when it exists and is
     * not already showing, so a second tap does not open it twice. The format, firmware and reset
     * cases set dialogAction so that onConfirm() knows which action to run.
     */
    private void showDialogById(int id) {

        switch (id) {
            case R.id.dvr_format_sdcard_parent://格式化sd
                // The title is set on every opening because the firmware case reuses this dialog
                // with another title.
                if (formatSdDialog != null && !formatSdDialog.isShowing()) {
                    formatSdDialog.setTitle(getString(R.string.dvr_format_sd_really));
                    formatSdDialog.show();
                    dialogAction = 0;
                }
                break;
            case R.id.dvr_set_park_guard_parent://停车监控
                if (parkGuardDialog != null && !parkGuardDialog.isShowing()) {
                    parkGuardDialog.show();
                }
                break;
            case R.id.dvr_set_collide_parent:// gSensor
                if (collideDialog != null && !collideDialog.isShowing()) {
                    collideDialog.show();
                }
                break;
            case R.id.dvr_video_ratio_parent://录影解析度
                if (videoRatioDialog != null && !videoRatioDialog.isShowing()) {
                    videoRatioDialog.show();
                }
                break;
            case R.id.dvr_photo_size_parent:
                if (photoSizeDialog != null && !photoSizeDialog.isShowing()) {
                    photoSizeDialog.show();
                }
                break;
            case R.id.dvr_sound_record_parent:
                if (soundRecordDialog != null && !soundRecordDialog.isShowing()) {
                    soundRecordDialog.show();
                }
                break;
            case R.id.dvr_video_record_time_parent:
                if (videoLengthDialog != null && !videoLengthDialog.isShowing()) {
                    videoLengthDialog.show();
                }
                break;
            case R.id.dvr_shutter_release_parent:
                if (shutterDialog != null && !shutterDialog.isShowing()) {
                    shutterDialog.show();
                }
                break;
            case R.id.dvr_time_stamp_parent:
                if (timeStampDialog != null && !timeStampDialog.isShowing()) {
                    timeStampDialog.show();
                }
                break;
            case R.id.dvr_warn_sound_parent:
                if (warnSoundDialog != null && !warnSoundDialog.isShowing()) {
                    warnSoundDialog.show();
                }
                break;
            case R.id.dvr_sound_level_parent:
                if (soundLevelDialog != null && !soundLevelDialog.isShowing()) {
                    soundLevelDialog.show();
                }
                break;
            case R.id.dvr_emergency_lock_parent:
                if (emergencyLockDialog != null && !emergencyLockDialog.isShowing()) {
                    emergencyLockDialog.show();
                }
                break;
            case R.id.dvr_set_wdr_parent:
                if (wdrDialog != null && !wdrDialog.isShowing()) {
                    wdrDialog.show();
                }
                break;
            case R.id.dvr_set_flicker_parent:
                if (flickerDialog != null && !flickerDialog.isShowing()) {
                    flickerDialog.show();
                }
                break;
            case R.id.dvr_set_emergency_video_parent:
                if (emergencyVideoDialog != null && !emergencyVideoDialog.isShowing()) {
                    emergencyVideoDialog.show();
                }
                break;
            case R.id.dvr_return_default_parent:
                if (returnDefaultDialog != null && !returnDefaultDialog.isShowing()) {
                    returnDefaultDialog.setTitle(getString(R.string.xhf_return_default_dialog));
                    returnDefaultDialog.show();
                    dialogAction = 2;
                }
                break;
            case R.id.dvr_gesture_photo_parent:
                if (gesturePhotoDialog != null && !gesturePhotoDialog.isShowing()) {
                    gesturePhotoDialog.show();
                }
                break;
            case R.id.dvr_firmware_version_parent:
                // Only a newer firmware file for this camera opens the update; confirming runs
                // branch 1 of onConfirm().
                if (hasNewFirmware() && formatSdDialog != null && !formatSdDialog.isShowing()) {
                    formatSdDialog.setTitle(getString(R.string.dvr_updatefw_really));
                    formatSdDialog.show();
                    dialogAction = 1;
                }
                break;
            case R.id.dvr_version_parent:
                showVersionDialog();
                break;
            case R.id.dvr_gps_id_db_parent:
                Log.i(LOG_TAG, "onClick: gps---db");
                //0 保存gps db-id
                //1 直接显示gps db-id 状态弹窗
                requestGpsDb(1);
                break;
            case R.id.dvr_reset_wifi_password_parent:
                Log.i(LOG_TAG, "onClick: reset wifi passcode");
                showResetPasswordDialog();
                break;
            case R.id.dvr_reset_wifi_name_parent:
                Log.i(LOG_TAG, "onClick: reset wifi name");
                showResetWifiNameDialog();
                break;
            case R.id.fr_tv_left:
                this.finish();
                break;
            default:
                break;
        }
    }

    /**
     * Returns the text after the first colon-plus-whitespace in the first line of /proc/cpuinfo.
     * For a line Processor\t: model text it returns model text. It returns null after a read
     * error. The first line must contain a colon followed by whitespace.
     */
    public static String readCpuModel() {
        try {
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(fr);
            String text = br.readLine();
            br.close();
            // The limit of 2 keeps any later colons inside the returned value.
            String[] array = text.split(":\\s+", 2);
            for (int i = 0; i < array.length; i++) {
            }
            return array[1];
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps the camera's raw volume to a label: 0 is off, 1 low, 5 medium and 9 high. Any other
     * value, such as 3, leaves the label unchanged.
     */
    private void setVolumeLabel(int level, TextView label) {
        if (level == 0) {
            label.setText(getResources().getString(R.string.xhf_off));
        } else if (level == 1) {
            label.setText(getResources().getString(R.string.xhf_low));
        } else if (level == 5) {
            label.setText(getResources().getString(R.string.xhf_medium));
        } else if (level == 9) {
            label.setText(getResources().getString(R.string.xhf_high));
        }
    }
}
