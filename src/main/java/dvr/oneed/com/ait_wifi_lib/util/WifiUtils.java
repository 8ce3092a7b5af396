/*
 * Wi-Fi and UI helpers for reaching a recorder's access point. saveWifiInfo stores the current
 * SSID, the gateway and a fixed default password in ConfigStore. connectDvrWifi later reads those
 * same keys and either joins that network, adding a configuration when the phone has none, or
 * leaves it for another saved network picked by connectFirstDvrNetwork. Recorder networks are
 * recognised by fixed substrings in the SSID, in isWifiConnected, scanDevices and
 * connectFirstDvrNetwork. SSIDs from WifiInfo and from saved configurations come wrapped in double
 * quotes while scan results do not, so the helpers strip or add quotes before comparing.
 */
package dvr.oneed.com.ait_wifi_lib.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import dvr.oneed.com.ait_wifi_lib.bean.Device;

import java.util.ArrayList;
import java.util.List;

public class WifiUtils {
    private static final String TAG = "DvrUtils";

    public static String ipToString(int ip) {
        return (ip & 0xFF) + "." + ((ip >>>= 8) & 0xFF) + "." + ((ip >>>= 8) & 0xFF)
                + "." + ((ip >>>= 8) & 0xFF);
    }

    public static boolean isSsidInScanResults(String ssid, WifiManager wifiManager) {
        List<ScanResult> scanResults = wifiManager.getScanResults();
        for (ScanResult result : scanResults) {
            // Scan-result SSIDs carry no quotes, so ssid must be passed without them; the match is
            // exact and case-sensitive.
            if (result.SSID.equals(ssid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 查找配置过的wifi相关信息
     */
    public static WifiConfiguration findConfiguredNetwork(String ssid, WifiManager wifiManager) {
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        if (list == null) return null;
        for (WifiConfiguration config : list) {
            // Saved configurations keep the SSID in double quotes, so the bare ssid is wrapped
            // before comparing; a null or empty ssid never matches and gives null.
            if (!TextUtils.isEmpty(ssid) && config.SSID.equals("\"" + ssid + "\"")) {

                return config;
            }
        }
        return null;
    }

    /**
     * 保存dvr连接wifi信息
     */
    public static void saveWifiInfo(WifiManager wifi, Context context) {
        DhcpInfo dhcp = wifi.getDhcpInfo();
        WifiInfo wifiInfo = wifi.getConnectionInfo();
        // WifiInfo reports the SSID in quotes; they are removed so that the stored value is the
        // bare form that findConfiguredNetwork expects.
        String ssid = wifiInfo.getSSID().replace("\"", "");

        ConfigStore.putString(context, "wifi_gateway", ipToString(dhcp.gateway));
        ConfigStore.putString(context, "wifi_ssid", ssid);
        // connectDvrWifi reads this key back with the same default value.
        ConfigStore.putString(context, "wifi_pwd", "12345678");

    }

    /**
     * 打印当前连接的wifi和保存的ssid
     */
    public static boolean logWifiSsid(WifiManager wifi, Context context) {
        WifiInfo wifiInfo;
        String ssidTemp;
        String ssid;
        ssid = ConfigStore.getString(context, "wifi_ssid", "");
        // The API level picks where the current SSID comes from: WifiInfo on API 26 and below and
        // on 28, the active NetworkInfo's extra info on 27, and WifiInfo again on 29 and up.
        if (Build.VERSION.SDK_INT <= 26 || Build.VERSION.SDK_INT == 28) {
            assert wifi != null;
            wifiInfo = wifi.getConnectionInfo();
            if (Build.VERSION.SDK_INT < 19) {
                // Below API 19, the raw value is kept with its quotes.
                ssidTemp = wifiInfo.getSSID();
            } else {
                ssidTemp = wifiInfo.getSSID().replace("\"", "");
                // 返回unknown ssid时按networkId查找真实值
                if (!TextUtils.isEmpty(ssidTemp) && ssidTemp.contains("unknown")) {
                    // When the platform reports an "unknown" placeholder instead of the name, the
                    // saved configuration with the same network id supplies it.
                    ssidTemp = resolveSsid(context);
                }
            }
        } else if (Build.VERSION.SDK_INT == 27) {
            ConnectivityManager connManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            assert connManager != null;
            NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when there is no connection.
            if (activeNetInfo != null && activeNetInfo.isConnected() && activeNetInfo.getExtraInfo() != null) {
                // On API 27, the extra info of the active connection holds the quoted SSID; with
                // no connected active network, the placeholder "unknown id" is used.
                ssidTemp = activeNetInfo.getExtraInfo().replace("\"", "");
            } else {
                ssidTemp = "unknown id";
            }
        } else if (Build.VERSION.SDK_INT >= 29) {
            assert wifi != null;
            wifiInfo = wifi.getConnectionInfo();
            ssidTemp = wifiInfo.getSSID().replace("\"", "");
            Log.i(TAG, "iSDvrConnect: ssidTemp---" + ssidTemp);
            if (!TextUtils.isEmpty(ssidTemp) && ssidTemp.contains("unknown")) {
                ssidTemp = resolveSsid(context);
            }
        } else {
            ssidTemp = "unknown id";
        }

        // Only this log line uses the result; the method returns true in every case.
        Log.i(TAG, "iSDvrConnect: ssid---" + ssidTemp + ",传进来的---" + ssid);
        return true;
    }


    /**
     * 读取当前连接的wifi ssid
     */
    public static boolean logSsidMatch(WifiManager wifi, Context context, String ssid) {
        WifiInfo wifiInfo;
        String ssidTemp;
        // Looks up the current SSID through the same API-level branches as logWifiSsid and returns
        // true in every case.
        if (Build.VERSION.SDK_INT <= 26 || Build.VERSION.SDK_INT == 28) {
            assert wifi != null;
            wifiInfo = wifi.getConnectionInfo();
            if (Build.VERSION.SDK_INT < 19) {
                ssidTemp = wifiInfo.getSSID();
            } else {
                ssidTemp = wifiInfo.getSSID().replace("\"", "");
                // 返回unknown ssid时按networkId查找真实值
                if (!TextUtils.isEmpty(ssidTemp) && ssidTemp.contains("unknown")) {
                    ssidTemp = resolveSsid(context);
                }
            }
        } else if (Build.VERSION.SDK_INT == 27) {
            ConnectivityManager connManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            assert connManager != null;
            NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();
            if (activeNetInfo != null && activeNetInfo.isConnected() && activeNetInfo.getExtraInfo() != null) {
                ssidTemp = activeNetInfo.getExtraInfo().replace("\"", "");
            } else {
                ssidTemp = "unknown id";
            }
        } else if (Build.VERSION.SDK_INT >= 29) {
            assert wifi != null;
            wifiInfo = wifi.getConnectionInfo();
            ssidTemp = wifiInfo.getSSID().replace("\"", "");
            Log.i(TAG, "iSDvrConnect: ssidTemp---" + ssidTemp);
            if (!TextUtils.isEmpty(ssidTemp) && ssidTemp.contains("unknown")) {
                ssidTemp = resolveSsid(context);
            }
        } else {
            ssidTemp = "unknown id";
        }

        return true;
    }

    /**
     * 处理ssid 是unknown SSID的情况
     *
     * @return ssid
     */
    public static String resolveSsid(Context context) {
        // The result stays empty when no WifiManager is available, the configured list is null, or
        // no saved configuration has the current network id.
        String ssid = "";
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // The current connection's network id is matched against each saved configuration's
            // networkId.
            int networkId = wifiInfo.getNetworkId();
            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
            if (list == null) {
                return "";
            }
            for (WifiConfiguration config : list) {
                if (config.networkId == networkId) {
                    ssid = config.SSID;
                    break;
                }
            }
        }
        // Saved SSIDs are quoted; the quotes are removed so that callers get the bare name.
        if (ssid.contains("\"")) {
            ssid = ssid.replace("\"", "");
        }
        Log.i(TAG, "getSSIDByNetWorkId: ssid = " + ssid);
        return ssid;
    }

    /**
     * 判断是否已连接记录仪wifi
     */
    public static boolean isWifiConnected(Context context, WifiManager wifiManager) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the connected state of the Wi-Fi network is checked, not which network is the
        // default route.
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetworkInfo.isConnected()) {
            String ssid = wifiManager.getConnectionInfo().getSSID();
            Log.d(TAG, "isWifiConnected: ssid---" + ssid);
            // The quotes that getSSID adds do not affect these substring tests; any of the four
            // fixed markers counts as a recorder network, and every other SSID gives false.
            if (ssid.contains("-e-") || ssid.contains("_DVR_") || ssid.contains("xiaofang") || ssid.contains("Dashcam")) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }


    /**
     * 连接扫描结果中第一个已配置过的非记录仪wifi
     */
    public static void connectFirstDvrNetwork(WifiManager wifiManager) {
        List<ScanResult> scanResults = wifiManager.getScanResults();
        for (ScanResult scanResult : scanResults) {
            // SSIDs that hold one of the recorder markers, or have no saved configuration, are
            // skipped. The first remaining result is the one joined, and the break after it means
            // at most one connection attempt.
            if (scanResult.SSID.contains("360行车记录仪") || scanResult.SSID.contains("_DDPai_")
                    || scanResult.SSID.contains("-e-") || scanResult.SSID.contains("_DVR_") || scanResult.SSID.contains("xiaofang") || scanResult.SSID.contains("Dashcam")
                    || findConfiguredNetwork(scanResult.SSID, wifiManager) == null) {
                continue;
            }
            int netid = findConfiguredNetwork(scanResult.SSID, wifiManager).networkId;
            // API 19 and up goes through the retry loop; older releases go through
            // connectLegacyNetwork, which also turns Wi-Fi off and on.
            if (Build.VERSION.SDK_INT >= 19) {
                enableNetworkWithRetry(wifiManager, netid);
            } else {
                connectLegacyNetwork(wifiManager, netid, scanResult.SSID);
            }
            break;
        }
    }

    public static boolean enableNetworkWithRetry(WifiManager wifiManager, int netid) {
        // Each loop calls getConfiguredNetworks() again and looks the network up by its id.
        // Status 2 restarts the connection once and then leaves the loop. The method always
        // returns false.
        while (!wifiManager.enableNetwork(netid, true)) {
            // If the saved list cannot be read, or the network id is no longer in it, the method
            // gives up at once.
            if (wifiManager.getConfiguredNetworks() == null) {
                return false;
            }

            if (findNetworkById(wifiManager, netid) != null) {
                boolean connecting = false;
                // status is an int turned into text, so the checks below compare its decimal form.
                String wifiStatus = String.valueOf(findNetworkById(wifiManager, netid).status);
                LogUtils.a(wifiStatus + "------ConnectNewWifi");

                if (wifiManager.getConfiguredNetworks() != null) {
                    if (wifiStatus.equals("0") || wifiStatus.equals("1")) {
                        connecting = true;
                    } else if (wifiStatus.equals("2")) {
                        // Status 2 forces a disconnect, re-enable and reconnect before leaving the
                        // loop, and statuses 0 and 1 just leave it; any other status repeats
                        // enableNetwork.
                        wifiManager.disconnect();
                        wifiManager.enableNetwork(netid, true);
                        wifiManager.reconnect();
                        connecting = true;
                    }

                    if (connecting) {
                        break;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }

        }

        return false;
    }

    private static WifiConfiguration findNetworkById(WifiManager wifiManager, int netid) {
        // The for-each would throw on a null list; enableNetworkWithRetry checks
        // getConfiguredNetworks() for null before each call here.
        for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
            if (config.networkId == netid) {
                return config;
            }
        }
        return null;
    }

    public static boolean connectLegacyNetwork(WifiManager wifiManager, int netid, String ssid) {
        // findConfiguredNetwork must find ssid here, or reading .networkId throws;
        // connectFirstDvrNetwork only passes SSIDs that passed that same lookup.
        int netId = findConfiguredNetwork(ssid, wifiManager).networkId;
        LogUtils.d("ConnectNewWifi18+-----" + netId);
        wifiManager.enableNetwork(netId, true);
        wifiManager.reconnect();
        if (Build.VERSION.SDK_INT < 19) {
            // connectFirstDvrNetwork calls this method only below API 19, so on that path Wi-Fi is
            // always turned off and on after the network is enabled.
            wifiManager.setWifiEnabled(false);
            wifiManager.setWifiEnabled(true);
        }
        return false;
    }


    /**
     * 连接Dvr网络
     */
    public static boolean connectDvrWifi(WifiManager wifiManager, Context context, boolean model) {
        String ssid = ConfigStore.getString(context, "wifi_ssid", "");
        String pwd = ConfigStore.getString(context, "wifi_pwd", "12345678");
        // When the saved bt_status flag is true, Bluetooth is switched on before any Wi-Fi change.
        Boolean btOpen = ConfigStore.getBoolean(context, "bt_status", false);

        if (btOpen) {//如果手机连接蓝牙
            enableBluetooth();
        }
        WifiConfiguration conf = findConfiguredNetwork(ssid, wifiManager);
        // -10 marks "no saved configuration", because findConfiguredNetwork returns null for an
        // SSID the phone does not know.
        int netId = -10;
        if (conf != null) {
            netId = conf.networkId;
        }

        if (netId != -10) { // 手机配置了该wifi
            // model true means joining the saved recorder network; the reconnect result is the
            // only value this method returns other than false.
            if (model) {
                wifiManager.disconnect();
                wifiManager.enableNetwork(netId, true);
                return wifiManager.reconnect();
            } else {
                // model false leaves the recorder network: the network is disabled, Wi-Fi
                // disconnects, another saved network without recorder markers is joined, and
                // c_model is set to m_preview.
                wifiManager.disableNetwork(netId);
                wifiManager.disconnect();
                connectFirstDvrNetwork(wifiManager);
                ConfigStore.putString(context, "c_model", "m_preview");
            }
        } else { // 手机未配置该wifi
            if (!model) {
                wifiManager.disableNetwork(netId);
                wifiManager.disconnect();
                connectFirstDvrNetwork(wifiManager);
                ConfigStore.putString(context, "c_model", "m_preview");
            } else {
                // In this branch conf is always null, so a new configuration is built and added.
                if (conf == null) {
                    conf = new WifiConfiguration();
                }
                // The SSID and password go in double quotes; the quotes mark the password as a
                // text passphrase instead of a hex key.
                conf.SSID = "\"" + ssid + "\"";
                conf.preSharedKey = "\"" + pwd + "\"";
                conf.status = WifiConfiguration.Status.ENABLED;
                conf.hiddenSSID = false;
                // addNetwork returns the new network's id, which is then enabled with all other
                // networks disabled before reconnecting.
                netId = wifiManager.addNetwork(conf);
                wifiManager.disconnect();
                wifiManager.enableNetwork(netId, true);
                wifiManager.reconnect();
            }
        }
        return false;
    }

    /**
     * 打开手机蓝牙
     */
    public static void enableBluetooth() {

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // enable is only requested when the adapter is off.
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
    }

    /**
     * 建立wifiLock对象
     */
    public static WifiManager.WifiLock createWifiLock(WifiManager wifiManager, String lockName) {
        // High-performance mode keeps Wi-Fi at full power while the lock is held; the returned
        // lock is not held until acquireWifiLock is called.
        return wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, lockName);
    }

    /**
     * 获取wifilock
     */
    public static void acquireWifiLock(WifiManager.WifiLock wifiLock) {
        wifiLock.acquire();
    }

    /**
     * 释放wifiLock
     */
    public static void releaseWifiLock(WifiManager.WifiLock wifiLock) {
        // Checking isHeld first avoids releasing a lock that is not held, which throws for a
        // reference-counted lock.
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * 判断wifilock 锁的状态
     */
    public static boolean isWifiLockHeld(WifiManager.WifiLock wifiLock) {
        return wifiLock.isHeld();
    }

    public static ArrayList<Device> scanDevices(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // startScan only asks for a scan, so getScanResults right after it returns whatever
        // results the system already has, which may come from an earlier scan.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        wifiManager.startScan();
        List<ScanResult> scanResults = wifiManager.getScanResults();
        ArrayList<Device> tempList = new ArrayList<Device>();
        if (scanResults == null){
            return tempList;
        }
        for (ScanResult scanResult : scanResults) {
            // Only the four recorder markers are checked here, and each match becomes a Device
            // with select status 1; an SSID sent by several access points appears once for each
            // result.
            if (scanResult.SSID.contains("-e-") || scanResult.SSID.contains("_DVR_") ||scanResult.SSID.contains("xiaofang") ||scanResult.SSID.contains("Dashcam")) {
                Device device = new Device();
                device.setSsid(scanResult.SSID);
                device.setSelectStatus(1);
                tempList.add(device);
            }
        }
        return tempList;
    }

    /**
     * 停止动画
     */
    public static void stopImageAnimation(ImageView iv, int bgResId) {
        // 通过ImageView对象拿到背景显示的AnimationDrawable
        AnimationDrawable frameAnim = (AnimationDrawable) iv.getBackground();
        // 销毁背景动画
        if (frameAnim != null) {
            frameAnim.stop();
        }
        // After the animation stops, the background is cleared and bgResId is shown as the image,
        // so the view displays a still picture.
        iv.setBackground(null);
        iv.setImageResource(bgResId);
    }

    /**
     * 开启帧动画
     *
     * @param resId        动画resId
     * @param flushPicture 是否flush当前播放的image
     */
    public static void startFrameAnimation(ImageView iv, final int resId, boolean flushPicture) {
        iv.setVisibility(View.VISIBLE);
        iv.setBackgroundResource(resId);
        final AnimationDrawable animation = (AnimationDrawable) iv.getBackground();
        // Clearing the foreground image lets the animated background show through.
        if (flushPicture) {
            iv.setImageBitmap(null);
        }
        // start is posted to the view's queue instead of called here, so it runs after the current
        // UI work, once the drawable is attached to the view.
        iv.post(new Runnable() {
            @Override
            public void run() {
                animation.start();
            }
        });
    }

    /**
     * 停止视图的动画
     */
    public static void stopViewAnimation(View view) {
        // 通过View对象拿到背景显示的AnimationDrawable
        AnimationDrawable frameAnim = (AnimationDrawable) view.getBackground();
        // 销毁背景动画
        if (frameAnim != null) {
            frameAnim.stop();
        }
        view.setBackground(null);
    }

    /**
     * 开始【文件中有动画集合】动画
     */
    public static void startViewAnimation(View view, final int resId) {
        view.setBackgroundResource(resId);
        final AnimationDrawable animation = (AnimationDrawable) view.getBackground();
        // Uses the same posting as startFrameAnimation, but leaves the view's image untouched.
        view.post(new Runnable() {
            @Override
            public void run() {
                animation.start();
            }
        });
    }


}
