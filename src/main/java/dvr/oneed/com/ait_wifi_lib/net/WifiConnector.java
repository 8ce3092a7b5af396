package dvr.oneed.com.ait_wifi_lib.net;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;

import dvr.oneed.com.ait_wifi_lib.util.ConfigStore;
import dvr.oneed.com.ait_wifi_lib.util.WifiUtils;

/**
 * Checks the link to a camera's Wi-Fi and reports the camera's address (the network's gateway),
 * the phone's ip, the network and its password to the OnConnectListener, on the thread of the
 * screen's handler.
 * <p>
 * startCheck looks at the network the phone is on now. connectWifi joins a camera network: while
 * the network is out of sight it posts MSG_SCAN to the handler (the screen scans until the network
 * shows) and then MSG_RECONNECT (the screen calls connectWifi again); MSG_TIMEOUT follows when no
 * link comes up in time.
 */
public class WifiConnector {
    public static final int MSG_SCAN = 1;
    public static final int MSG_RECONNECT = 2;
    public static final int MSG_TIMEOUT = 4;
    // onConnectError codes
    public static final int ERROR_NOT_CAMERA_WIFI = 1;
    public static final int ERROR_JOIN_FAILED = 2;

    /**
     * Poll and timeout go together: 20000 / 500 gives at most 40 polls before MSG_TIMEOUT arrives.
     */
    private static final long POLL_INTERVAL_MS = 500;
    private static final long CONNECT_TIMEOUT_MS = 20000;

    public OnConnectListener listener;
    private final Context context;
    private final Handler handler;
    private final WifiManager wifiManager;
    // the network connectWifi is joining (or waiting for); null while only checking
    private String joinSsid;
    private String joinPwd;
    private boolean waitingForNetwork;

    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            poll();
        }
    };

    public WifiConnector(Context context, Handler handler) {
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    public void setOnConnectListener(OnConnectListener listener) {
        this.listener = listener;
    }

    /**
     * Checks that the phone is on a camera's network and reports it; while the network has no
     * address yet the check goes on until it has one or stopCheck.
     */
    public void startCheck() {
        joinSsid = null;
        handler.removeCallbacks(pollTask);
        handler.post(pollTask);
    }

    public void stopCheck() {
        handler.removeCallbacks(pollTask);
    }

    /**
     * Joins the network ssid (added with the WPA password pwd when the phone does not know it yet)
     * and reports once the phone is on it.
     */
    public void connectWifi(Context ctx, String ssid, String pwd) {
        // Android quotes the names it reports, so quotes are stripped here and in poll; "\"CAM\""
        // and "CAM" then compare equal.
        joinSsid = ssid.replace("\"", "");
        joinPwd = pwd;
        // A repeated call drops the pending poll and restarts the 20 s timeout, so only one poll
        // chain and one timeout run at a time.
        handler.removeCallbacks(pollTask);
        handler.removeMessages(MSG_TIMEOUT);
        handler.sendEmptyMessageDelayed(MSG_TIMEOUT, CONNECT_TIMEOUT_MS);
        if (!inSight(joinSsid)) {
            // out of sight: the screen scans until the network shows up
            waitingForNetwork = true;
            handler.sendEmptyMessage(MSG_SCAN);
            handler.postDelayed(pollTask, POLL_INTERVAL_MS);
            return;
        }
        waitingForNetwork = false;
        WifiConfiguration config = WifiUtils.findConfiguredNetwork(joinSsid, wifiManager);
        int netId;
        if (config != null) {
            netId = config.networkId;
        } else {
            config = new WifiConfiguration();
            // WifiConfiguration takes a plain-text SSID and WPA password wrapped in double quotes.
            config.SSID = "\"" + joinSsid + "\"";
            config.preSharedKey = "\"" + pwd + "\"";
            netId = wifiManager.addNetwork(config);
        }
        // -1 is addNetwork's failure value. The timeout is withdrawn so the listener hears only
        // this error.
        if (netId == -1 || !wifiManager.enableNetwork(netId, true)) {
            joinSsid = null;
            handler.removeMessages(MSG_TIMEOUT);
            reportError(ERROR_JOIN_FAILED, "cannot join " + ssid);
            return;
        }
        wifiManager.reconnect();
        handler.postDelayed(pollTask, POLL_INTERVAL_MS);
    }

    /**
     * Gives up the network being joined: no more scanning, reconnecting or timeout.
     */
    public void cancelConnect() {
        joinSsid = null;
        waitingForNetwork = false;
        handler.removeCallbacks(pollTask);
        handler.removeMessages(MSG_SCAN);
        handler.removeMessages(MSG_RECONNECT);
        handler.removeMessages(MSG_TIMEOUT);
    }

    private void poll() {
        // While waiting for the network to appear, only the scan results are checked. On
        // MSG_RECONNECT the screen calls connectWifi, which then does the actual join.
        if (joinSsid != null && waitingForNetwork) {
            if (inSight(joinSsid)) {
                waitingForNetwork = false;
                handler.sendEmptyMessage(MSG_RECONNECT);
            } else {
                handler.postDelayed(pollTask, POLL_INTERVAL_MS);
            }
            return;
        }
        // Quotes are stripped so the SSID compares with joinSsid, which was stripped the same way.
        String ssid = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
        // When joining, only the named network counts. When only checking, any Wi-Fi connection
        // does.
        boolean onNetwork = joinSsid != null ? joinSsid.equals(ssid)
                : WifiUtils.isWifiConnected(context, wifiManager);
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        // A gateway of 0 means the network has not handed out an address yet.
        if (onNetwork && dhcp != null && dhcp.gateway != 0) {
            // A check has no password of its own, so it takes the stored "wifi_pwd", or "12345678"
            // when none is stored.
            String pwd = joinSsid != null ? joinPwd : ConfigStore.getString(context, "wifi_pwd", "12345678");
            // Cleared before reporting, so a later startCheck or poll takes the checking path. No
            // poll is posted after onConnected.
            joinSsid = null;
            if (listener != null) {
                listener.onConnected(WifiUtils.ipToString(dhcp.gateway),
                        WifiUtils.ipToString(wifiManager.getConnectionInfo().getIpAddress()), ssid, pwd);
            }
        } else if (onNetwork || joinSsid != null) {
            // joined, or joining, but the network has not given the phone its address yet
            handler.postDelayed(pollTask, POLL_INTERVAL_MS);
        } else {
            // Reached only when checking. A join keeps polling until it connects or MSG_TIMEOUT
            // arrives.
            reportError(ERROR_NOT_CAMERA_WIFI, "not on a camera's Wi-Fi: " + ssid);
        }
    }

    // the last scan saw the network (no scan yet: not seen)
    private boolean inSight(String ssid) {
        // getScanResults is null before any scan, which counts as not seen.
        return wifiManager.getScanResults() != null && WifiUtils.isSsidInScanResults(ssid, wifiManager);
    }

    private void reportError(int code, String msg) {
        if (listener != null) {
            listener.onConnectError(code, msg);
        }
    }

    public interface OnConnectListener {
        void onConnected(String gateway, String ip, String ssid, String pwd);

        void onConnectError(int code, String msg);
    }
}
