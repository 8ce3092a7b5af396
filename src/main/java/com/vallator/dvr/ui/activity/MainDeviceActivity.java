/*
 * Guides the user to join a dashcam's Wi-Fi network and then opens its live view. Tapping the add
 * button shows a Bluetooth warning when Bluetooth is on, then a prompt that opens the system Wi-Fi
 * settings. On return, the joined SSID is saved, WifiConnector's check starts, and a product-info
 * request is queued on messageHandler after one second. A reply carrying
 * CameraUrlBuilder.PRODUCT_INFO_FLAG stores the device ID, starts UdpService, sets the bitrate and
 * opens DeviceActivity with the RTSP URL. onConnected fills the gateway, IP and credentials that
 * are passed on, and onStop cancels every pending message, the check and the blinking label.
 */
package com.vallator.dvr.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallator.dvr.BaseActivity;
import com.vallator.dvr.R;
import com.vallator.dvr.app.DvrApp;
import com.vallator.dvr.ui.device.DeviceActivity;
import com.vallator.dvr.ui.device.UdpService;
import com.vallator.dvr.ui.widget.DvrDialog;
import com.vallator.dvr.utils.DeviceUtils;
import com.vallator.dvr.utils.ToastUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.zhy.http.okhttp.callback.StringCallback;

import dvr.oneed.com.ait_wifi_lib.command.CameraProvider;
import dvr.oneed.com.ait_wifi_lib.config.CameraUrlBuilder;
import dvr.oneed.com.ait_wifi_lib.net.WifiConnector;
import dvr.oneed.com.ait_wifi_lib.util.ConfigStore;
import dvr.oneed.com.ait_wifi_lib.util.LogUtils;
import dvr.oneed.com.ait_wifi_lib.util.WifiUtils;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

public class MainDeviceActivity extends BaseActivity implements
        View.OnClickListener, WifiConnector.OnConnectListener {
    /**
     * Request codes that tell onActivityResult whether the user came back from DeviceActivity or
     * from the system Wi-Fi settings.
     */
    public static final int REQUEST_DEVICE = 37;
    public static final int REQUEST_WIFI_SETTINGS = 38;
    DvrDialog loadingDialog;
    DvrDialog tipDialog;
    DvrDialog connectFailDialog;
    WifiConnector connectManager;
    /**
     * Loaded from ConfigStore in onCreate and overwritten by onConnected with the values
     * WifiConnector reports.
     */
    String wifiSsid = null;
    String wifiPwd = null;
    /**
     * Assigned only by isBluetoothOpen; openDeviceActivity reads it later to choose the bitrate.
     */
    BluetoothAdapter bluetoothAdapter;
    private static final String TAG = "MainDeviceActivity";
    private WifiManager wifiManager;
    /**
     * Set only in onConnected, so both stay null when product info is fetched before WifiConnector
     * reports a connection.
     */
    private String gatewayIp = null;
    private String deviceIp = null;
    private boolean isConnecting = false;
    /**
     * Message codes for messageHandler; WifiConnector receives the same handler in onCreate, so it
     * can post these codes too.
     */
    private static final int MSG_SCAN = 1;
    private static final int MSG_RECONNECT = 2;
    private static final int MSG_CONNECTING = 3;
    private static final int MSG_TIMEOUT = 4;
    private static final int MSG_GET_DVR_INFO = 5;
    /**
     * Runs on the thread that created the activity, so the work in each case may touch views and
     * WifiManager directly.
     */
    protected Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SCAN:
                    // Once started, this case keeps itself going, starting a Wi-Fi scan every 50
                    // ms until MSG_RECONNECT or onStop removes the pending message.
                    wifiManager.startScan();
                    messageHandler.sendEmptyMessageDelayed(MSG_SCAN, 50);
                    break;
                case MSG_RECONNECT:
                    Log.i(TAG, "handleMessage: reConnectWifi");
                    messageHandler.removeMessages(MSG_SCAN);
                    reConnectWifi();
                    break;
                case MSG_TIMEOUT:
                    // A timeout abandons the connection attempt in progress before the failure
                    // dialog is shown.
                    connectManager.cancelConnect();
                    if (connectFailDialog != null && !connectFailDialog.isShowing()) {
                        connectFailDialog.show();
                    }
                    break;
                case MSG_GET_DVR_INFO:
                    getDvrInfo();
                    Log.i(TAG, "handleMessage: 获取dvr信息");
                    break;
                default:
                    break;
            }
        }
    };
    private CameraUrlBuilder cameraClient;
    private RxPermissions permissionRequester;
    private TextView deviceNotConnectText;
    /**
     * Cycles through 0, 1 and 2; see startBlink for the colour each step sets.
     */
    private int blinkState = 0;
    private Timer blinkTimer;
    private TimerTask blinkTask;
    private Button addDeviceButton;
    private String rtspUrl;

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_main_device);
    }

    @Override
    protected void initView() {
        // Denied permissions only produce a toast; the rest of the screen still works without
        // them.
        permissionRequester = new RxPermissions(this);
        deviceNotConnectText = (TextView) findViewById(R.id.device_not_connect);
        addDeviceButton = (Button) findViewById(R.id.add_new_device_tv);
        addDeviceButton.setOnClickListener(this);
        permissionRequester
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION)
                .subscribe(granted -> {
                    if (!granted) {
                        showToast(getString(R.string.xhf_please_authorize_again));
                    }
                });
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken from the application context so the WifiManager does not hold a reference to this
        // activity.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectManager = new WifiConnector(this, messageHandler);
        wifiSsid = ConfigStore.getString(this, "wifi_ssid", "");
        // Falls back to the literal default when no password has been saved.
        wifiPwd = ConfigStore.getString(this, "wifi_pwd", "12345678");
        Log.i(TAG, "onCreateView: pwd---" + wifiPwd);

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.add_new_device_tv) {
            // onStop clears the listener, so it is attached again on each tap before a connection
            // can be reported.
            if (connectManager.listener == null) {
                connectManager.setOnConnectListener(MainDeviceActivity.this);
            }
            if (isBluetoothOpen()) {
                showBluetoothTipDialog();
            } else {
                showWifiSettingsDialog();
            }
        }
    }

    @Override
    public void onConnected(String gateway, String ip, String ssid, String pwd) {
        // An empty gateway is ignored, leaving any pending timeout in place.
        if (!TextUtils.isEmpty(gateway)) {
            messageHandler.removeMessages(MSG_TIMEOUT);
            messageHandler.sendEmptyMessage(MSG_CONNECTING);
            LogUtils.info("the connect ip is ------" + gateway);
            cameraClient = new CameraUrlBuilder(this);
            cameraClient.setIp(gateway);
            this.wifiSsid = ssid;
            this.wifiPwd = pwd;
            gatewayIp = gateway;
            deviceIp = ip;
            Log.i(TAG, "onResponse: send rtsp568");
            messageHandler.removeMessages(MSG_GET_DVR_INFO);
            // Any earlier queued request is removed first, so one request at most waits;
            // onActivityResult queues the same message the same way.
            messageHandler.sendEmptyMessageDelayed(MSG_GET_DVR_INFO, 1000);
        }
    }

    @Override
    public void onConnectError(int code, String msg) {
        // Errors are only logged; the timeout message, if pending, stays in the queue.
        Log.i(TAG, "onError: rersion---" + msg);
    }

    /**
     * The null checks keep a second onResume from starting another timer while one is already
     * running.
     */
    private void startBlink() {
        if (blinkTimer == null) {
            blinkTimer = new Timer();
        }
        if (blinkTask == null) {
            // TimerTask runs on the Timer's own thread, so the colour change is posted to the UI
            // thread.
            blinkTask = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // With the 300 ms period the sequence of ticks is red, white, red,
                            // red, white, red and so on, so the label is red for 600 ms and white
                            // for 300 ms.
                            if (blinkState == 0) {
                                blinkState = 1;
                                deviceNotConnectText.setTextColor(Color.RED);
                            } else if (blinkState == 1) {
                                blinkState = 2;
                                deviceNotConnectText.setTextColor(Color.WHITE);
                            } else {
                                blinkState = 0;
                                deviceNotConnectText.setTextColor(Color.RED);
                            }
                        }
                    });
                }
            };
            // The first tick comes after 1 ms, then one every 300 ms.
            blinkTimer.schedule(blinkTask, 1, 300);
        }
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so both references are cleared and the
     * next startBlink builds new ones.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.cancel();
            blinkTimer = null;
        }
        if (blinkTask != null) {
            blinkTask.cancel();
            blinkTask = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startBlink();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (connectManager != null) {
            connectManager.cancelConnect();
        }
        if (connectManager.listener != null) {
            connectManager.setOnConnectListener(null);
        }
        // Clearing every message code stops the scan loop and any queued timeout, reconnect or
        // info request from running while the activity is hidden.
        messageHandler.removeMessages(MSG_GET_DVR_INFO);
        messageHandler.removeMessages(MSG_TIMEOUT);
        messageHandler.removeMessages(MSG_RECONNECT);
        messageHandler.removeMessages(MSG_CONNECTING);
        messageHandler.removeMessages(MSG_SCAN);
        isConnecting = false;
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (connectManager != null) {
            connectManager.stopCheck();
        }
        stopBlink();
    }

    public void reConnectWifi() {
        Log.i(TAG, "reConnectWifi: 439");
        // The SSID is re-read from ConfigStore on each call; if none is stored, nothing is
        // attempted.
        wifiSsid = ConfigStore.getString(this, "wifi_ssid", "");
        if (!TextUtils.isEmpty(wifiSsid)) {
            LogUtils.debug(wifiSsid + "--------reConnectWifi" + wifiPwd);
            // The literal password is passed here, not wifiPwd, which is only logged.
            connectManager.connectWifi(this, wifiSsid,
                    "12345678");
        }
    }

    private int infoRetryCount = 0;

    public void getDvrInfo() {
        // The request uses the application context, so the callback below does not depend on this
        // activity's context for the call itself.
        CameraProvider.getInstance().getProductInfo(DvrApp.getInstance().getApplicationContext(),new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                // A failed request shows a timeout toast and stops WifiConnector's check; nothing
                // here queues another attempt.
                Log.i(TAG, "onError: exception---" + e.getMessage());
                ToastUtils.show(MainDeviceActivity.this, getString(R.string.rem_dvr_get_product_info_timeout), Toast.LENGTH_SHORT);
                infoRetryCount = 0;
                connectManager.stopCheck();
            }

            @Override
            public void onResponse(String response) {
                handleProductInfo(response);

            }

            public void handleProductInfo(String response) {
                Log.i(TAG, "onResponse: getProductInfo---" + response);
                // Only a reply containing the flag counts as success; a 503 reply is handled
                // below, and any other reply does nothing, so the check keeps running.
                if (response.contains(CameraUrlBuilder.PRODUCT_INFO_FLAG)) {
                    connectManager.stopCheck();
                    infoRetryCount = 0;
                    LogUtils.debug(response + "-------getProductInfo");
                    // The stored "c_model" value and the UdpService start happen before the
                    // device-ID parsing, so they occur even when no ID is found.
                    ConfigStore.putString(MainDeviceActivity.this, "c_model", "m_preview");
                    Intent intent = new Intent(MainDeviceActivity.this, UdpService.class);
                    startService(intent);
                    // Takes the text after "Camera.Menu.DeviceID=", up to the end of its line.
                    String[] deviceIdParts = response.split("Camera.Menu.DeviceID=");
                    // String.split returns a one-element array when the marker is absent, so a
                    // length above 1 means the marker was found. The marker is a regex, so each
                    // dot matches any character.
                    if (deviceIdParts != null && deviceIdParts.length > 1) {
                        String productInfo = deviceIdParts[1].split("\n")[0];
                        // The ID must have exactly five colon-separated fields; for "a:b:c:d:e"
                        // the whole text becomes product_info and "d" becomes product_id. Trailing
                        // empty fields are dropped by split, so "a:b:c:d:" gives four and nothing
                        // is stored.
                        if (productInfo.split(":").length == 5) {
                            ConfigStore.putString(MainDeviceActivity.this, "product_info", productInfo);
                            ConfigStore.putString(MainDeviceActivity.this, "product_id", productInfo.split(":")[3]);
                        }
                    }
                    DeviceUtils.saveDeviceInfo(MainDeviceActivity.this);
                    // streamType is fixed at 5, so only case 5 runs. The MJPEG URL set just above is
                    // always replaced with the rtsp .../liveRTSP/v3 URL. To use another stream,
                    // change streamType.
                    final int streamType = 5;
                    // This local shadows the cameraClient field and reads the IP through a fresh
                    // builder on the application context.
                    final CameraUrlBuilder cameraClient = new CameraUrlBuilder(DvrApp.getInstance().getApplicationContext());
                    final String ip = cameraClient.getIp();
                    rtspUrl = "http://" + ip + "/cgi-bin/liveMJPEG";

                    switch (streamType) {
                        case 1:
                            try {
                                rtspUrl = "rtsp://" + ip + "/liveRTSP/av1";
                            } catch (Exception unused) {
                            }
                            break;
                        case 2:
                            try {
                                rtspUrl = "rtsp://" + ip + "/liveRTSP/v1";
                            } catch (Exception unused2) {
                            }
                            break;
                        case 3:
                            try {
                                rtspUrl = "rtsp://" + ip + "/liveRTSP/av2";
                            } catch (Exception unused3) {
                            }
                            break;
                        case 4:
                            try {
                                rtspUrl = "rtsp://" + ip + "/liveRTSP/av4";
                            } catch (Exception unused4) {
                            }
                            break;
                        case 5:
                            try {
                                rtspUrl = "rtsp://" + ip + "/liveRTSP/v3";
                            } catch (Exception unused5) {
                            }
                            break;
                        default:
                            break;
                    }
                    LogUtils.debug(rtspUrl + "@@@@@@@");
                    openDeviceActivity(rtspUrl);

                } else if (response.contains("503 Service Unavailable")) {
                    connectManager.stopCheck();
                    ToastUtils.show(MainDeviceActivity.this, getString(R.string.dvr_more_connect), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    private void openDeviceActivity(final String playUrl) {
        // The bitrate is sent as a string: 2500000 normally, or 1750000 when Bluetooth is on at
        // the moment the stream opens.
        String bitRate = "2500000";
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bitRate = "1750000";
        }
        Log.i(TAG, "isBlueOpen:  rateFsp = " + bitRate);
        CameraProvider.getInstance().setBitRate(MainDeviceActivity.this, bitRate, new StringCallback() {

            @Override
            public void onError(Call call, Exception e) {
            }

            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            public void handleResponse(String s) {
                Log.i(TAG, "onResponse: response782---" + s);
            }


            @Override
            public void onAfter() {
                super.onAfter();
                Log.i(TAG, "onAfter: 进入设备界面");
                Intent intent = new Intent(MainDeviceActivity.this, DeviceActivity.class);
                // gatewayIp and deviceIp come from onConnected and may still be null if that
                // callback has not run.
                intent.putExtra("gateway", gatewayIp);
                intent.putExtra("wifi_ssid", wifiSsid);
                intent.putExtra("ip", deviceIp);
                intent.putExtra("rtspUrl", playUrl);
                // REQUEST_DEVICE brings the result back to onActivityResult, which only logs it.
                startActivityForResult(intent, REQUEST_DEVICE);
                Log.i(TAG, "onAfter: 799");
            }
        });
    }

    // 蓝牙判断是否开启
    public boolean isBluetoothOpen() {
        // Refreshes the shared adapter field on every call, so openDeviceActivity later sees the
        // adapter obtained here.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isOpen = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
        Log.i(TAG, "isBTOpen: 蓝牙是否打开---" + isOpen);
        return isOpen;
    }

    // 跳转到WIFI设置
    private void showWifiSettingsDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        View dialogView = View.inflate(this, R.layout.dialog_xhf_r1001, null);
        // Zero spacing lets the inflated layout fill the dialog without the default padding.
        dialog.setView(dialogView, 0, 0, 0, 0);
        TextView topText = (TextView) dialogView.findViewById(R.id.dialog_xhf_top_title);
        topText.setVisibility(View.VISIBLE);
        topText.setText(R.string.xhf_attention);
        topText.getPaint().setFakeBoldText(true);
        ImageView topImg = (ImageView) dialogView.findViewById(R.id.dialog_xhf_img);
        topImg.setVisibility(View.GONE);
        TextView middleTextOne = (TextView) dialogView.findViewById(R.id.dialog_xhf_tv1);
        TextView middleTextTwo = (TextView) dialogView.findViewById(R.id.dialog_xhf_tv2);
        Button no = (Button) dialogView.findViewById(R.id.dialog_xhf_no);
        Button ok = (Button) dialogView.findViewById(R.id.dialog_xhf_ok);
        middleTextOne.setText(R.string.xhf_attention_text);
        middleTextTwo.setVisibility(View.GONE);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Log.i(TAG, "onClick: brand---" + Build.BRAND);
                // The request code sends the user's return from Wi-Fi settings to the
                // REQUEST_WIFI_SETTINGS branch of onActivityResult.
                startActivityForResult(
                        new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS),
                        REQUEST_WIFI_SETTINGS);
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // 弹出蓝牙提示窗
    private void showBluetoothTipDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        View dialogView = View.inflate(this, R.layout.dialog_xhf_r1001, null);
        dialog.setView(dialogView, 0, 0, 0, 0);
        TextView topText = (TextView) dialogView.findViewById(R.id.dialog_xhf_top_title);
        topText.setVisibility(View.GONE);
        ImageView topImg = (ImageView) dialogView.findViewById(R.id.dialog_xhf_img);
        topImg.setImageResource(R.drawable.blue_tip);
        TextView middleTextOne = (TextView) dialogView.findViewById(R.id.dialog_xhf_tv1);
        TextView middleTextTwo = (TextView) dialogView.findViewById(R.id.dialog_xhf_tv2);
        Button no = (Button) dialogView.findViewById(R.id.dialog_xhf_no);
        // With the cancel button hidden, the only exit besides dismissing the dialog is OK, which
        // leads on to the Wi-Fi settings dialog.
        no.setVisibility(View.GONE);
        Button ok = (Button) dialogView.findViewById(R.id.dialog_xhf_ok);
        middleTextOne.setText(R.string.xhf_blue_tips);
        middleTextTwo.setVisibility(View.GONE);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                showWifiSettingsDialog();
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_DEVICE:
                Log.i(TAG, "onActivityResult: -------从设置处跳转回来-------");
                break;
            case REQUEST_WIFI_SETTINGS:
                Log.i(TAG, "onActivityResult: -------从WIFI处跳转回来-------");
                // The SSID is stored without the quotes WifiManager adds, as every reader wants
                // it. It is saved before the DVR check, so a non-DVR network is saved too.
                String ssid = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
                Log.i(TAG, "onActivityResult: ssid---" + ssid);
                ConfigStore.putString(this, "wifi_ssid", ssid);
                // When Wi-Fi is off or not connected, only a toast is shown and no check or info
                // request starts.
                if (WifiUtils.isWifiConnected(this, wifiManager)) {
                    // onStop dropped the listener while the Wi-Fi settings were open; the check
                    // reports the camera's address to it.
                    connectManager.setOnConnectListener(this);
                    connectManager.startCheck();
                    messageHandler.removeMessages(MSG_GET_DVR_INFO);
                    // The info request is queued one second after the check starts, with any
                    // earlier queued request removed first.
                    messageHandler.sendEmptyMessageDelayed(MSG_GET_DVR_INFO, 1000);

                } else {
                    ToastUtils.show(this, getString(R.string.xhf_dvr_wifi), Toast.LENGTH_SHORT);
                }
                break;
        }
    }
}
