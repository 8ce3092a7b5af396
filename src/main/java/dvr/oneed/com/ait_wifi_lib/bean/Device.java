/*
 * A plain holder for one row of the device table. SqLiteDao fills every field from a cursor in
 * queryDevices and writes every field back through its toValues, one column per field, so a new
 * field needs both places changed.
 */
package dvr.oneed.com.ait_wifi_lib.bean;

/**
 * A camera Wi-Fi network the phone knows: one row of the dvr_wifi table (selectStatus 1: chosen).
 */
public class Device {
    /**
     * The row's key in practice: SqLiteDao finds, updates and deletes device rows by matching this
     * column.
     */
    private String ssid;
    /**
     * Filled by DeviceUtils.saveDeviceInfo from ConfigStore's stored Wi-Fi password, with a
     * default when none is stored.
     */
    private String pwd;
    private String ip;
    /**
     * The camera address, copied from ConfigStore's "wifi_gateway", the same key CameraUrlBuilder
     * reads.
     */
    private String gateway;
    private String networkId;
    /**
     * "1" or "0" as text; saveDeviceInfo sets "1" when the ssid holds "-e-", and getDeviceType
     * reads only the "1" case.
     */
    private String wifiType;
    private String productId;
    private String uuid;
    private String macAddress;
    /**
     * "yyyy-MM-dd HH:mm:ss", set only when saveDeviceInfo first adds the row.
     */
    private String createTime;
    /**
     * Stored as the int's decimal text; saveDeviceInfo resets any other selected row to 0 before
     * setting its own to 1, and getSelectedDevice returns the first row holding 1.
     */
    private int selectStatus;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getNetworkId() {
        return networkId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    public String getWifiType() {
        return wifiType;
    }

    public void setWifiType(String wifiType) {
        this.wifiType = wifiType;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getSelectStatus() {
        return selectStatus;
    }

    public void setSelectStatus(int selectStatus) {
        this.selectStatus = selectStatus;
    }
}
