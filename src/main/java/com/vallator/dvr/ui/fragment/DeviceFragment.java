/*
 * Lets the user join a camera's Wi-Fi network and then opens its device screen. The add-device
 * button opens an attention dialog. From there the user goes either to the system Wi-Fi settings,
 * which come back through onActivityResult, or to an in-app scan list, where picking a network
 * stores its SSID and reConnectWifi asks WifiConnector to join it. WifiConnector reports through
 * onConnected or onConnectError. A success posts MSG_GET_DVR_INFO to the handler, which runs
 * fetchProductInfo; a reply that reports OK stores the device ID, starts UdpService, builds the
 * stream URL and sets the bit rate before DeviceActivity is launched. The stored SSID, the IPs,
 * the retry flags and the handler's queued messages are shared along this path, and onStop cancels
 * the connection, drops the listener and clears every queued message.
 */
package com.vallator.dvr.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.vallator.dvr.BaseFragment;
import com.vallator.dvr.R;
import com.vallator.dvr.adapter.DeviceListAdapter;
import com.vallator.dvr.app.DvrApp;
import com.vallator.dvr.ui.device.DeviceActivity;
import com.vallator.dvr.ui.device.UdpService;
import com.vallator.dvr.ui.widget.DevicePopupWindow;
import com.vallator.dvr.ui.widget.DvrDialog;
import com.vallator.dvr.utils.DeviceUtils;
import com.vallator.dvr.utils.PrefHelper;
import com.vallator.dvr.utils.ToastUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import dvr.oneed.com.ait_wifi_lib.bean.Device;
import dvr.oneed.com.ait_wifi_lib.command.CameraProvider;
import dvr.oneed.com.ait_wifi_lib.config.CameraUrlBuilder;
import dvr.oneed.com.ait_wifi_lib.net.WifiConnector;
import dvr.oneed.com.ait_wifi_lib.util.ConfigStore;
import dvr.oneed.com.ait_wifi_lib.util.LogUtils;
import dvr.oneed.com.ait_wifi_lib.util.WifiUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

/**
 * Acts as the click listener for the add-device button, the scan-list entries and the popup's
 * close button. It also receives WifiConnector's connection callbacks, but only while it is set as
 * that connector's listener.
 */
public class DeviceFragment extends BaseFragment implements View.OnClickListener, WifiConnector.OnConnectListener {

    private static final String TAG = "DeviceFragment";

    /**
     * Created in onCreateView with this fragment's handler. This fragment is made its listener
     * only in onClick and onActivityResult, and onStop clears that listener again.
     */
    WifiConnector connectManager;

    /**
     * Each dialog here is shown only when it is not already showing; wifiTipDialog is built in
     * initViews.
     */
    DvrDialog connectDialog, wifiTipDialog, searchDialog, alertDialog;
    /**
     * Created lazily by showDeviceList. MSG_DISMISS_POPUP sets it back to null, so the next list
     * gets a new popup.
     */
    DevicePopupWindow deviceListPopup;

    DeviceListAdapter deviceAdapter;
    BluetoothAdapter bluetoothAdapter;

    private OnFragmentInteractionListener listener;

    private TextView notConnectText;
    private Button addDeviceButton;

    public static final int REQUEST_DEVICE_ACTIVITY = 0x25;
    public static final int REQUEST_WIFI_SETTINGS = 0x26;

    /**
     * What the handler does for each of these codes is in handleMessage; onStop removes all five
     * so no delayed step runs on a stopped fragment.
     */
    private static final int MSG_START_SCAN = 0x0001;
    private static final int MSG_RECONNECT_WIFI = 0x0002;
    private static final int MSG_DISMISS_POPUP = 0x0003;
    private static final int MSG_SHOW_SEARCH_DIALOG = 0x0004;
    private static final int MSG_GET_DVR_INFO = 0x0005;

    /**
     * Built in initProductInfo from the camera IP and passed to DeviceActivity as the "rtspUrl"
     * extra.
     */
    private String rtspUrl;

    private CameraUrlBuilder ipHelper;
    private WifiManager wifiManager;

    /**
     * Loaded from the "wifi_ssid" store key, read again in reConnectWifi and replaced by
     * onConnected. It sets the title and names the network to join.
     */
    String wifiSsid = null;
    String wifiPwd = null;
    /**
     * Set only in onConnected and forwarded as the "gateway" and "ip" extras, so they are still
     * null if onConnected has not run in this instance.
     */
    private String gatewayIp = null;
    private String deviceIp = null;

    ArrayList<Device> deviceList = new ArrayList<>();

    /**
     * Read from the arguments in onCreateView and cleared in onStop.
     */
    private boolean isReconnect = false;
    /**
     * Marks the current attempt as the second one; onConnectError uses it to choose between one
     * more attempt and the search dialog.
     */
    private boolean reconnectingAgain = false;

    /**
     * Both fields are non-null while blinking. stopBlink nulls them because a cancelled Timer
     * cannot schedule again, which lets startBlink build new ones.
     */
    private Timer blinkTimer; // 定义定时器
    private TimerTask blinkTask;// 定义具体任务
    /**
     * Cycles 0 to 1 to 2 to 0. Ticks from 0 give red, red, white, then red again, so the text is
     * red for two ticks in every three.
     */
    private int blinkState = 0; // 闪烁状态

    /**
     * When true, a failed second connection attempt schedules the search dialog.
     */
    boolean retryOnError = true;

    /**
     * Cancels the pending connect, then reopens the connect dialog for the stored SSID with its
     * error flag set, unless the dialog is already up.
     */
    Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            connectManager.cancelConnect();
            if (connectDialog!=null) {
                if (!connectDialog.isShowing()) {
                    showConnectDialog(wifiSsid,true);
                }
            }
        }
    };

    /**
     * Counts failed product-info requests in a round. At 0, one more retry is allowed; it is reset
     * to 0 on success or after giving up.
     */
    private int productInfoRetryCount = 0;

    /**
     * A public no-argument constructor is what the framework uses to recreate a fragment after
     * process death.
     */
    public DeviceFragment(){}

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment DeviceFragment.
     */
    public static DeviceFragment newInstance(String param1, String param2) {
        // Stores the two strings under "param1" and "param2". It sets no "isReconnect", so
        // onCreateView reads false for it.
        DeviceFragment fragment = new DeviceFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // getArguments() must be non-null here, so the fragment has to be created with an
        // arguments Bundle such as the one newInstance sets.
        isReconnect = getArguments().getBoolean("isReconnect");
        Log.i(TAG, "onCreateView: isReconnect---"+isReconnect);
        // The connector posts its work to this fragment's handler.
        connectManager = new WifiConnector(getActivity(),handler);
        deviceList = new ArrayList<>();
        deviceAdapter = new DeviceListAdapter(deviceList,getActivity()) ;

        // An empty stored SSID makes the title fall back to the generic device string and makes
        // reConnectWifi show the scan list instead.
        wifiSsid = ConfigStore.getString(getActivity(),"wifi_ssid","");
        wifiPwd = ConfigStore.getString(getActivity(),"wifi_pwd","12345678");

        Log.i(TAG, "onCreateView: pwd---"+wifiPwd);
        View view =  inflater.inflate(R.layout.fragment_device, container, false);

        initViews(view);
        return view;
    }

    private void initViews(View view) {
        // The default adapter can be null on a device without Bluetooth; openDevicePage treats
        // null as off.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        notConnectText = (TextView)view.findViewById(R.id.device_not_connect);
        addDeviceButton = (Button)view.findViewById(R.id.add_new_device_tv);
        addDeviceButton.setOnClickListener(this);
        initTitleBar(view);
        showLeftButton(false);
        setRightButton(getResources().getString(R.string.device_new_add),false,this);

        // The stored SSID is shown as the title when there is one; onResume repeats this each time
        // the fragment comes back.
        String ssid = (TextUtils.isEmpty(wifiSsid))?getResources().getString(R.string.device_dvr):wifiSsid;
        setTitle(ssid);

        // A help dialog whose buttons both just dismiss it; showWifiTipDialog shows it.
        wifiTipDialog = new DvrDialog(getActivity(), null, null, DvrDialog.TYPE_ADD_DEVICE_HELP,
                new DvrDialog.OnButtonClickListener() {
                    @Override
                    public void onConfirm() {
                        wifiTipDialog.dismiss();
                    }

                    @Override
                    public void onCancel() {
                        wifiTipDialog.dismiss();
                    }
                });


    }

    /**
     * Does nothing if a task already exists, so calling it on each resume never schedules twice.
     */
    private void startBlink(){
        if (blinkTimer == null) {
            blinkTimer = new Timer();
        }
        if (blinkTask == null){
            blinkTask = new TimerTask() {
                @Override
                public void run() {
                    // The timer runs on its own thread, and views may be changed only on the UI
                    // thread, so each tick posts the colour change there.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //更新 ui
                            if (blinkState==0){
                                blinkState = 1;
                                notConnectText.setTextColor(Color.RED);
                            }else if (blinkState==1){
                                blinkState = 2;
                                notConnectText.setTextColor(Color.WHITE);
                            }else {
                                blinkState = 0;
                                notConnectText.setTextColor(Color.RED);
                            }
                        }
                    });
                }
            };
            // First tick after 1 ms, then one every 300 ms.
            blinkTimer.schedule(blinkTask, 1,300);
        }
    }

    /**
     * Called from onStop so the timer thread does not keep changing a view that is no longer on
     * screen.
     */
    private void stopBlink(){
        if(blinkTimer != null){
            blinkTimer.cancel();
            blinkTimer = null;
        }

        if(blinkTask != null){
            blinkTask.cancel();
            blinkTask = null;
        }

    }

    /**
     * Runs on the thread that created the fragment. Every step that must wait (scan, reconnect,
     * search dialog, device info) goes through here, which lets onStop cancel it with
     * removeMessages.
     */
    protected Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){

                case MSG_START_SCAN:
                    wifiManager .startScan();
                    // 500/10 is 50 ms, so the scan repeats every 50 ms until a reconnect or onStop
                    // removes this message.
                    handler.sendEmptyMessageDelayed(MSG_START_SCAN,500/10);
                    break;
                case MSG_RECONNECT_WIFI:
                    Log.i(TAG, "handleMessage: reConnectWifi");
                    // The scan loop stops before the connect attempt starts.
                    handler.removeMessages(MSG_START_SCAN);
                    reConnectWifi();

                    break;
                // Release and dismiss happen only if the popup is showing; either way, a shown
                // popup is nulled so the next list builds a fresh one.
                case MSG_DISMISS_POPUP:
                    if (deviceListPopup!=null){
                        if (deviceListPopup.isShowing()){
                            deviceListPopup.release();
                            deviceListPopup.dismiss();
                            deviceListPopup = null;
                        }
                    }
                    break;

                // The pending connect is cancelled before the user is asked to search again.
                case MSG_SHOW_SEARCH_DIALOG:
                    connectManager.cancelConnect();
                    if (searchDialog!=null) {
                        if (!searchDialog.isShowing()) {
                            searchDialog.show();
                        }
                    }
                    break;
                case MSG_GET_DVR_INFO:
                    fetchProductInfo();
                    Log.i(TAG, "handleMessage: 获取dvr信息");
                    break;

            }
        }
    };

    /**
     * The adapter is always cleared first. It is refilled only from a non-empty list, so a null or
     * empty list gives an empty popup. A touch outside the popup dismisses it, and every dismissal
     * releases it. getView() must be non-null because the popup is anchored to the not-connected
     * text.
     */
    private void showDeviceList(ArrayList<Device> deviceList,boolean showSsid) {
        if (deviceListPopup == null) {
            deviceListPopup = new DevicePopupWindow(getActivity(), deviceAdapter, this);
        }
        deviceAdapter.clear();
        deviceListPopup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    deviceListPopup.dismiss();
                    return true;
                }
                return false;
            }
        });

        if (deviceList!=null && deviceList.size()>0) {
            deviceAdapter.setData(deviceList);
        }

        deviceListPopup.prepare();
        deviceListPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                deviceListPopup.release();
            }
        });

        deviceListPopup.setOutsideTouchable(true);
        // Top-centre placement, with the not-connected text supplying the window.
        deviceListPopup.showAtLocation((View) getView().findViewById(R.id.device_not_connect), Gravity.TOP | Gravity.CENTER, 0, 0);
        deviceListPopup.update();

    }

    /**
     * Forwards to the host activity. It does nothing after onStop has nulled the listener until
     * onAttach sets it again.
     */
    public void dispatchUri(Uri uri) {
        if (listener != null) {
            listener.onFragmentInteraction(uri);
        }
    }

    @SuppressLint("WifiManagerLeak")
    @Override
    public void onResume() {
        super.onResume();
        // Fetched on each resume; the scan loop, getAvailableSsid and onActivityResult all rely on
        // it being set.
        wifiManager =(WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);

        String ssid = (TextUtils.isEmpty(wifiSsid))?getResources().getString(R.string.device_dvr):wifiSsid;
        titleText.setText(ssid);

        // A stored "reset_wifi" value of "ok" is consumed once and skips the blinking for this
        // resume; otherwise blinking starts.
        String hasReconnect = (String)PrefHelper.get(getContext(),"reset_wifi","");
        if (!TextUtils.isEmpty(hasReconnect) && hasReconnect.equals("ok")){
            PrefHelper.remove(getContext(),"reset_wifi");
        }else {
            startBlink();
        }

    }


    @Override
    public void onStop() {
        super.onStop();

        // The listener is detached so connection callbacks stop reaching a stopped fragment;
        // onClick and the return from the Wi-Fi settings reattach it.
        if (connectManager!=null) {
            connectManager.cancelConnect();
        }

        if (connectManager.listener!=null) {
            connectManager.setOnConnectListener(null);
        }


        // Any delayed fetch, search dialog, reconnect, popup close or scan still queued would
        // otherwise run after the fragment stops.
        handler.removeMessages(MSG_GET_DVR_INFO);
        handler.removeMessages(MSG_SHOW_SEARCH_DIALOG);
        handler.removeMessages(MSG_RECONNECT_WIFI);
        handler.removeMessages(MSG_DISMISS_POPUP);
        handler.removeMessages(MSG_START_SCAN);
        // A later connection starts with isReconnect false unless setReconnect is called again.
        isReconnect = false;
        // dispatchUri is silent from here on until the fragment is attached again.
        listener = null;

        if (connectDialog != null) {
            if (connectDialog.isShowing())
            connectDialog.dismiss();
        }
        if (deviceListPopup!=null) {
            if (deviceListPopup.isShowing())
            deviceListPopup.dismiss();

        }

        // Stops the connector's check that startCheck began.
        if (connectManager!=null){
            connectManager.stopCheck();
        }
        stopBlink();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnFragmentInteractionListener; any other host fails at
        // attach time with a message naming it.
        try {
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void onDeviceReady(){}

    /**
     * Only sets the flag; onCreateView overwrites it from the arguments and onStop clears it.
     */
    public void setReconnect(boolean isReconnect) {
        this.isReconnect = isReconnect;
    }

    /**
     * First attempt of a two-stage connect. Clearing reconnectingAgain makes a failure go to
     * reConnectWifiAgain.
     */
    public void reConnectWifi(){
        Log.i(TAG, "reConnectWifi: 439");
        reconnectingAgain = false;
        // Read again from the store because onClick or onActivityResult may have just written a
        // new SSID.
        wifiSsid = ConfigStore.getString(getActivity(),"wifi_ssid","");
        if (!TextUtils.isEmpty(wifiSsid)){
            LogUtils.debug(wifiSsid+"--------reConnectWifi"+wifiPwd);
            connectManager.connectWifi(getActivity(),wifiSsid,"12345678");
        }else{
            // With no SSID to join, the nearby camera networks are listed for the user to pick
            // from.
            ArrayList<Device> list = WifiUtils.scanDevices(getActivity());
            showDeviceList(list,false);
        }
    }

    /**
     * Second attempt. Setting the flag makes the next error schedule the search dialog; with an
     * empty SSID nothing is sent.
     */
    public void reConnectWifiAgain() {
        if (!TextUtils.isEmpty(wifiSsid)) {
            // With the flag set, onConnectError schedules the search dialog instead of trying
            // again.
            reconnectingAgain = true;
            LogUtils.debug(wifiSsid+"--------reConnectWifiAgain----"+wifiPwd);
            connectManager.connectWifi(getActivity(), wifiSsid, "12345678");
        }
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.add_new_device_tv:
                // The listener is set only when absent, so this fragment is not registered twice.
                if (connectManager.listener==null){
                    connectManager.setOnConnectListener(this); //onStop中会释放
                }

                showAttentionDialog();
                break;
            case R.id.tv_right:

                break;
            case R.id.tv_device_ssid:
                // A camera network picked in the scan list becomes the network to join.
                ConfigStore.putString(getActivity(), "wifi_ssid", ((TextView) v).getText().toString());
                // Set before connecting because onStop may have cleared it while the popup stayed
                // open.
                connectManager.setOnConnectListener(this);
                reConnectWifi();
                break;
            case R.id.close_popu:
                // Goes through the handler so the popup closes the same way as after a successful
                // connect.
                handler.sendEmptyMessage(MSG_DISMISS_POPUP);
                break;

        }
    }

    private void showWifiTipDialog() {

        // Shown only if it exists and is not already visible.
        if (wifiTipDialog!=null){
            if (!wifiTipDialog.isShowing()){
                wifiTipDialog.show();
            }
        }


    }

    @Override
    public void onConnected(String gatewayIp, String ipAddress, String ssid, String pwd) {
        // A callback with an empty gateway changes nothing. Otherwise it cancels the pending
        // search dialog, closes the popup, records the network and the IPs, and schedules the info
        // fetch.
        if (!TextUtils.isEmpty(gatewayIp)){
            handler.removeMessages(MSG_SHOW_SEARCH_DIALOG);

            handler.sendEmptyMessage(MSG_DISMISS_POPUP);

            LogUtils.info("the connect ip is ------"+gatewayIp);

            // Given the gateway IP; initProductInfo later reads the IP back through a new
            // CameraUrlBuilder.
            ipHelper = new CameraUrlBuilder(getActivity());
            ipHelper.setIp(gatewayIp);

            wifiSsid = ssid;
            wifiPwd = pwd;
            this.gatewayIp = gatewayIp;
            this.deviceIp = ipAddress;

            Log.i(TAG, "onResponse: send rtsp568");
            // Clearing first keeps only one fetch pending if connections are reported twice. The
            // fetch runs 1000 ms later.
            handler.removeMessages(MSG_GET_DVR_INFO);
            handler.sendEmptyMessageDelayed(MSG_GET_DVR_INFO,1*1000);

        }
    }

    @Override
    public void onConnectError(int code,String msg) {
        Log.i(TAG, "onError: rersion---"+msg);

        // Trace: reConnectWifi clears the flag. The first error calls reConnectWifiAgain, which
        // sets it; the second error shows the search dialog after 2000 ms. The code and message
        // are only logged.
        if (!reconnectingAgain){//不是正在重连中
            LogUtils.debug("this is reconncetAgain----");
            handler.removeMessages(MSG_SHOW_SEARCH_DIALOG);
            reConnectWifiAgain();
        }else{
            LogUtils.debug("this is -----"+msg);
            if (retryOnError) {
                // 1000 * 2 is 2000 ms before the handler cancels the connect and shows the search
                // dialog.
                handler.sendEmptyMessageDelayed(MSG_SHOW_SEARCH_DIALOG, 1000 * 2);
            }

        }
    }
    /**
     * 获取设备信息
     */
    public void fetchProductInfo() {
        // Sent with the application context. Both callbacks check getActivity() before touching
        // the UI.
        CameraProvider.getInstance().getProductInfo(DvrApp.getInstance().getApplicationContext(), new StringCallback() {
            @Override
            public void onResponse(String response) {
                initProductInfo(response);
            }

            @Override
            public void onError(Call call, Exception e) {
                Log.i(TAG, "onError: exception---"+e.getMessage());
                // A fragment that has left its activity has no one to retry for or to tell.
                if (getActivity()==null){
                    return;
                }

                // Trace: the first failure finds the count at 0, sets it to 1 and retries in 1500
                // ms. A second failure finds it at 1, shows a toast, resets it to 0 and stops the
                // check, so a round makes at most two requests.
                if (productInfoRetryCount<1) {
                    productInfoRetryCount++;
                    handler.removeMessages(MSG_GET_DVR_INFO);
                    handler.sendEmptyMessageDelayed(MSG_GET_DVR_INFO,1500);
                }else{
                    // Giving up also stops the connector's check, so no further attempt follows on
                    // its own.
                    ToastUtils.show(getActivity(),getActivity().getString(R.string.rem_dvr_get_product_info_timeout),Toast.LENGTH_SHORT);
                    productInfoRetryCount = 0;
                    connectManager.stopCheck();
                }

            }

            // A reply containing RESPONSE_OK counts as success. One containing "503 Service
            // Unavailable" stops the check and shows the dvr_more_connect message. Any other reply
            // does nothing and is not retried.
            public void initProductInfo(String response) {
                Log.i(TAG, "onResponse: getProductInfo---"+response);
                // The reply may come after the fragment has left its activity.
                if (getActivity()==null){
                    return;
                }
                // On success the check is stopped first, and the retry count is reset for the next
                // round.
                if (response.contains(CameraUrlBuilder.RESPONSE_OK)) {
                    connectManager.stopCheck();
                    productInfoRetryCount = 0;
                    LogUtils.debug(response + "-------getProductInfo");
                    ConfigStore.putString(getActivity(), "c_model", "m_preview");

                    // Started again on every successful reply.
                    Intent intent = new Intent(getActivity(), UdpService.class);
                    getActivity().startService(intent);

                    // Trace: a reply line "Camera.Menu.DeviceID=a:b:c:d:e" gives "a:b:c:d:e" up to
                    // the newline. That has five fields, so "product_id" becomes "d". With any
                    // other field count nothing is stored and earlier values remain.
                    String[] deviceIdParts = response.split("Camera.Menu.DeviceID=");
                    if (deviceIdParts !=null && deviceIdParts.length>1) {
                        //DeviceID 由5段组成，第4段为设备ID
                        String productInfo = deviceIdParts[1].split("\n")[0];
                        if (productInfo.split(":").length==5) {
                            ConfigStore.putString(getActivity(), "product_info", productInfo);
                            ConfigStore.putString(getActivity(), "product_id", productInfo.split(":")[3]);
                        }
                    }

                    DeviceUtils.saveDeviceInfo(getActivity());
                    // This local hides the field set in onConnected.
                    CameraUrlBuilder  ipHelper = new CameraUrlBuilder(DvrApp.getInstance().getApplicationContext());
                    String ip = ipHelper.getIp();
                    //预览码流类型，当前固定为5（rtsp v3）
                    int streamType = 5;
                    rtspUrl = "http://" + ip + "/cgi-bin/liveMJPEG";

                    switch (streamType){
                        case 1:
                            try {
                                rtspUrl = "rtsp://"+ip+"/liveRTSP/av1";
                            } catch (Exception e) {
                            }
                            break;
                        case 2:
                            try {
                                rtspUrl = "rtsp://"+ip+"/liveRTSP/v1";
                            } catch (Exception e) {
                            }
                            break;
                        case 3:
                            try {
                                rtspUrl = "rtsp://"+ip+"/liveRTSP/av2";
                            } catch (Exception e) {
                            }
                            break;
                        case 4:
                            try {
                                rtspUrl = "rtsp://"+ip+"/liveRTSP/av4";
                            } catch (Exception e) {
                            }
                            break;
                        case 5:
                            try {
                                rtspUrl = "rtsp://"+ip+"/liveRTSP/v3";
                            } catch (Exception e) {
                            }
                            break;
                        default:
                            break;
                    }

                    LogUtils.debug(rtspUrl+"@@@@@@@");
                    openDevicePage(rtspUrl);

                } else if (response.contains("503 Service Unavailable")){
                    connectManager.stopCheck();
                    ToastUtils.show(getActivity(),getString(R.string.dvr_more_connect),Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * Sets the bit rate first. The device screen is launched from onAfter, which runs once the
     * request finishes, so the launch does not depend on the response content.
     */
    private void openDevicePage(final String rtspUrl) {
        //蓝牙开启时使用较低码率
        String rateLevel = (bluetoothAdapter==null || !bluetoothAdapter.isEnabled())?"2500000":"1750000" ;
        CameraProvider.getInstance().setBitRate(getContext(),rateLevel,new StringCallback() {
            @Override
            public void onResponse(String response) {
                Log.i(TAG, "onResponse: response782---"+response);
            }

            @Override
            public void onAfter() {
                super.onAfter();
                // The request may finish after the fragment has left its activity, and launching
                // then would need a context.
                if (getActivity()==null){
                    return;
                }
                Log.i(TAG, "onAfter: 进入设备界面");

                // gatewayIp and deviceIp are still null here if onConnected has not run in this
                // instance.
                Intent intent = new Intent(getActivity(), DeviceActivity.class);
                intent.putExtra("gateway",gatewayIp);
                intent.putExtra("wifi_ssid",wifiSsid);
                intent.putExtra("ip", deviceIp);
                intent.putExtra("rtspUrl", rtspUrl);
                // The result comes back to onActivityResult under REQUEST_DEVICE_ACTIVITY.
                startActivityForResult(intent,REQUEST_DEVICE_ACTIVITY);
                Log.i(TAG, "onAfter: 799");
            }

            @Override
            public void onError(Call call, Exception e) {
            }
        });




    }


    private void showConnectDialog(String ssid,boolean showError) {

        // The SSID and error flag are applied only when the dialog is hidden, so a visible dialog
        // keeps its text.
        if (!connectDialog.isShowing()) {
            connectDialog.setSsid(ssid, showError);
            connectDialog.show();
        }


    }

    public String getAvailableSsid() {
        // Switches Wi-Fi on if it is off, then asks for a scan.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        wifiManager .startScan();

        // startScan returns before results arrive, so this check sees results from an earlier
        // scan. If the stored SSID is missing, a fixed name is returned when any device is found,
        // and null when none is.
        if(!WifiUtils.isSsidInScanResults(wifiSsid,wifiManager)){
            ArrayList<Device> list = WifiUtils.scanDevices(getActivity());
            if(list.size()>0){
                return "dvrcam_001";
            }
        }else if (!TextUtils.isEmpty(wifiSsid)) {
            return wifiSsid;
        }
        return null;
    }


    /*
    *  判断手机蓝牙是否开启，并保存状态
    */
    public boolean isBluetoothEnabled() {
        // Reads the adapter again and stores its state under "bt_status".
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isOpen = bluetoothAdapter.isEnabled();
        ConfigStore.putBoolean(getActivity(),"bt_status",isOpen);
        return isOpen;
    }



    private void showAttentionDialog() {
        // A custom layout in an AlertDialog: the title and first text are shown, the image and
        // second text are hidden. Cancel only dismisses.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        final View v = View.inflate(getContext(), R.layout.dialog_xhf_r1001, null);
        // Zero spacing so the custom layout fills the dialog.
        dialog.setView(v, 0, 0, 0, 0);
        TextView topTitle =  v.findViewById(R.id.dialog_xhf_top_title);
        topTitle.setVisibility( View.VISIBLE);
        topTitle.setText(R.string.xhf_attention);
        ImageView ivRemind =  v.findViewById(R.id.dialog_xhf_img);
        ivRemind.setVisibility(View.GONE);
        TextView tvText1 =  v.findViewById(R.id.dialog_xhf_tv1);
        TextView tvText2 = v.findViewById(R.id.dialog_xhf_tv2);
        Button noButton = v.findViewById(R.id.dialog_xhf_no);
        Button okButton = v.findViewById(R.id.dialog_xhf_ok);
        tvText1.setText(R.string.xhf_attention_text);
        tvText2.setVisibility(View.GONE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Log.i(TAG, "onClick522: wifi未链接");
                String brand = Build.BRAND;
                Log.i(TAG, "onClick: brand---"+brand);
                // An exact, case-sensitive match on Build.BRAND picks the in-app scan list.
                if (!brand.isEmpty() && brand.equals("NOAIN")){
                    showDeviceList(WifiUtils.scanDevices(getActivity()),true);
                }else {
                    // The request code routes the return to onActivityResult, where the result is
                    // checked.
                    startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), REQUEST_WIFI_SETTINGS);
                }
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * 从设备页或WIFI设置页返回时回调
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            // Returning from the device screen only logs.
            case REQUEST_DEVICE_ACTIVITY:
                Log.i(TAG, "onActivityResult: -------从设置处跳转回来-------");

                break;
            case REQUEST_WIFI_SETTINGS:
                Log.i(TAG, "onActivityResult: -------从WIFI处跳转回来-------");
                // onStop dropped the listener while the Wi-Fi settings were open; the check and
                // the reconnect below report to it.
                connectManager.setOnConnectListener(this);
                // The SSID from WifiInfo is stored without the quotes it may carry.
                if (WifiUtils.isWifiConnected(getContext(),wifiManager)){
                    String ssid = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
                    Log.i(TAG, "onActivityResult: ssid---"+ssid);
                    ConfigStore.putString(getContext(),"wifi_ssid",ssid);
                    // With Wi-Fi up, the connector starts checking, and the info fetch is queued
                    // 1000 ms later, replacing any fetch already pending.
                    connectManager.startCheck();
                    handler.removeMessages(MSG_GET_DVR_INFO);
                    handler.sendEmptyMessageDelayed(MSG_GET_DVR_INFO,1*1000);
                }else{//不成功处理连接失败
                    // Without Wi-Fi, any queued fetch is dropped, and a reconnect runs 300 ms
                    // later.
                    Log.i(TAG, "onActivityResult: 重连WIFI");
                    handler.removeMessages(MSG_GET_DVR_INFO);

                    handler.removeMessages(MSG_RECONNECT_WIFI);
                    // The handler stops the scan loop before calling reConnectWifi.
                    handler.sendEmptyMessageDelayed(MSG_RECONNECT_WIFI,300);
                }

                break;
            default:
                break;

        }
    }

}
