/*
 * Holds a WifiManager together with a mode flag meant to be MODE_STATION (1) or MODE_AP (2); the
 * setters replace either value, and neither one checks the mode against these constants.
 */
package dvr.oneed.com.ait_wifi_lib.wifi;

import android.net.wifi.WifiManager;

public class WifiHolder {
    public static final int MODE_STATION = 1;
    public static final int MODE_AP = 2;
    WifiManager wifiManager;
    public int mode;


    public WifiHolder(int mode, WifiManager wifiManager) {
        this.mode = mode;
        this.wifiManager = wifiManager;
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }

    public void setWifiManager(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
