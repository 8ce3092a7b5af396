package com.vallator.dvr.utils;

import android.content.Context;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import dvr.oneed.com.ait_wifi_lib.bean.Device;
import dvr.oneed.com.ait_wifi_lib.db.dao.DeviceDao;
import dvr.oneed.com.ait_wifi_lib.util.ConfigStore;

/**
 * The camera the phone is connected to, kept in the device table (dvr_wifi) as its selected row.
 */
public class DeviceUtils {
    // type 1: the app's own cameras (a "-e-" network, as the settings screen names them), which
    // lock the current clip on capture; 0: any other camera
    private static final String OWN_CAMERA_MARK = "-e-";

    /**
     * Saves the camera just connected, from the Wi-Fi and product info in ConfigStore, as the
     * selected device.
     */
    public static void saveDeviceInfo(Context context) {
        // Quotes are removed, so the name matches rows stored without them.
        String ssid = ConfigStore.getString(context, "wifi_ssid", "").replace("\"", "");
        // With no network name nothing is saved, and the previous selection stays as it was.
        if (TextUtils.isEmpty(ssid)) {
            return;
        }
        DeviceDao dao = new DeviceDao(context);
        // Unselects every other camera, so afterwards only this one has selectStatus 1.
        // getSelectedDevice takes the first such row.
        for (Device other : dao.getAllDevices()) {
            if (other.getSelectStatus() == 1 && !ssid.equals(other.getSsid())) {
                other.setSelectStatus(0);
                dao.updateDevice(other);
            }
        }
        // An existing row keeps its creation time; only its connection details are refreshed.
        Device device = dao.findBySsid(ssid);
        boolean isNew = device == null;
        if (isNew) {
            device = new Device();
            device.setSsid(ssid);
            device.setCreateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        }
        device.setPwd(ConfigStore.getString(context, "wifi_pwd", "12345678"));
        device.setGateway(ConfigStore.getString(context, "wifi_gateway", ""));
        device.setProductId(ConfigStore.getString(context, "product_id", ""));
        device.setWifiType(ssid.contains(OWN_CAMERA_MARK) ? "1" : "0");
        device.setSelectStatus(1);
        if (isNew) {
            dao.addDevice(device);
        } else {
            dao.updateDevice(device);
        }
    }

    /**
     * The type of the selected camera: 1 when it locks the current clip on capture, else 0.
     */
    public static int getDeviceType(Context context) {
        Device device = new DeviceDao(context).getSelectedDevice();
        // A missing selection, or any type other than "1", counts as 0.
        return device != null && "1".equals(device.getWifiType()) ? 1 : 0;
    }
}
