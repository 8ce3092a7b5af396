/*
 * Thin layer over the shared SqLiteDao singleton for saved Wi-Fi device records; each method
 * passes its call straight to it. The constructor passes the context to SqLiteDao.init before any
 * call can be made through this object. The constants name the dvr_wifi table and its columns
 * exactly as DvrDatabaseHelper creates them.
 */
package dvr.oneed.com.ait_wifi_lib.db.dao;

import android.content.Context;

import dvr.oneed.com.ait_wifi_lib.bean.Device;

import java.util.ArrayList;

/**
 * 设备
 */
public class DeviceDao {
    public static final String TABLE_NAME = "dvr_wifi";

    /**
     * The create statement declares ssid not null and unique, which is what lets findBySsid treat
     * it as a key.
     */
    public static final String COLUMN_SSID = "ssid";

    public static final String COLUMN_PWD = "pwd";
    public static final String COLUMN_IP = "ip";
    public static final String COLUMN_GATEWAY = "gateway";
    public static final String COLUMN_NETWORK_ID = "network_id";
    public static final String COLUMN_WIFI_TYPE = "wifi_type";
    public static final String COLUMN_PRODUCT_ID = "product_id";
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_MAC_ADDRESS = "mac_address";
    public static final String COLUMN_SELECT_STATUS = "select_status";
    public static final String COLUMN_CREATE_TIME = "create_time";

    public DeviceDao(Context context) {
        SqLiteDao.getInstance().init(context);
    }

    public void clear() {
        SqLiteDao.getInstance().clear();
    }

    /**
     * 根据ssid去查询，因为ssid应该唯一
     */
    public Device findBySsid(String ssid) {
        // Since ssid is unique in the table, at most one row can match.
        return SqLiteDao.getInstance().findDeviceBySsid(ssid);
    }

    public void updateDevice(Device device) {
        SqLiteDao.getInstance().updateDevice(device);
    }

    public void addDevice(Device device) {
        SqLiteDao.getInstance().addDevice(device);
    }

    public Device getSelectedDevice() {
        return SqLiteDao.getInstance().getSelectedDevice();
    }

    public void deleteBySsid(String ssid) {
        SqLiteDao.getInstance().deleteDeviceBySsid(ssid);
    }

    public ArrayList<Device> getAllDevices() {
        return SqLiteDao.getInstance().getAllDevices();
    }
}
