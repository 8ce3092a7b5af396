package dvr.oneed.com.ait_wifi_lib.config;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import dvr.oneed.com.ait_wifi_lib.util.ConfigStore;

/**
 * Builds the camera's command URLs. Every command is a GET of /cgi-bin/cam?cmd=NAME plus its
 * parameters; the camera answers in plain text, a status line ("200 OK") followed by
 * "Camera.*=value" lines, or with an XML file list. The camera's address is a setting kept in
 * ConfigStore under "wifi_gateway", the key WifiUtils.saveWifiInfo writes.
 */
public class CameraUrlBuilder {

    /** The text every successful reply carries in its status line. */
    public static final String RESULT_OK = "OK";
    /**
     * These are aliases of RESULT_OK, so changing it changes every reply check at once.
     */
    public static final String RESPONSE_OK = RESULT_OK;
    public static final String SUCCESS_FLAG = RESULT_OK;
    public static final String PRODUCT_INFO_FLAG = RESULT_OK;
    public static final String RESPONSE_MARKER = RESULT_OK;
    public static final String PLAYBACK_FLAG = RESULT_OK;

    /** "http://" plus the camera's address, as last stored (see start()). */
    public static String BASE_PATH = "";
    /** Where files are uploaded: BASE_PATH + DOWNLOAD_DIR + "/" + file name. */
    public static final String DOWNLOAD_DIR = "/upload";

    private static final String KEY_IP = "wifi_gateway";
    /**
     * Index 0 is OFF and 1 is ON, so a level of 0 or 1 maps straight to the setting's text.
     */
    private static final String[] OFF_ON = {"OFF", "ON"};

    private final Context context;

    public CameraUrlBuilder(Context context) {
        this.context = context;
        // BASE_PATH is static, so each new builder resets it to the address stored now.
        start();
    }

    public void setIp(String ip) {
        ConfigStore.putString(context, KEY_IP, ip);
        // The address is stored first, so that start() reads the new one into BASE_PATH.
        start();
    }

    public String getIp() {
        return ConfigStore.getString(context, KEY_IP, "");
    }

    public String getHost() {
        return getIp();
    }

    /** Points the static BASE_PATH at the stored camera address. */
    public void start() {
        BASE_PATH = "http://" + getHost();
    }

    /**
     * A synchronous GET that returns the reply's body, or null when the camera cannot be
     * reached. For background threads only.
     */
    public static String fetchUrl(URL url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Five seconds each for connecting and for every read. A camera that drops off fails
            // here instead of hanging.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // read gives -1 at the end of the stream and never 0 with this buffer, so the loop
                // stops only at the end.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                // The body is decoded as UTF-8, whatever the reply declares.
                return out.toString("UTF-8");
            } finally {
                // Runs after the stream is closed, on success and on a read error alike.
                conn.disconnect();
            }
        } catch (Exception e) {
            // Every failure gives null, a timeout or an HTTP error status included, so callers
            // cannot tell them apart.
            return null;
        }
    }

    /**
     * Parameters come as name/value pairs: ("value", "start") adds &value=start.
     */
    private URL command(String cmd, String... params) {
        StringBuilder sb = new StringBuilder("http://").append(getHost())
                .append("/cgi-bin/cam?cmd=").append(cmd);
        try {
            // Only values are encoded; names go in as given. A last name without a value is
            // dropped.
            for (int i = 0; i + 1 < params.length; i += 2) {
                sb.append('&').append(params[i]).append('=')
                        .append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            return new URL(sb.toString());
        } catch (Exception e) {
            // A bad address or encoding becomes an unchecked exception, so callers need no try.
            throw new IllegalArgumentException(e);
        }
    }

    /** Sets one camera setting; a given value wins over the level's entry in values. */
    private URL setting(String key, String[] values, int level, String value) {
        if (value == null) {
            // A level outside the table is sent as its number, e.g. level 7 sends "7".
            value = level >= 0 && level < values.length ? values[level] : String.valueOf(level);
        }
        return command("set", key, value);
    }

    public URL productInfoUrl() {
        return command("info");
    }

    public URL menuInfoUrl() {
        return command("settings");
    }

    public URL previewStatusUrl() {
        return command("status");
    }

    public URL recordRemainingUrl() {
        return command("remaining");
    }

    public URL heartbeatUrl() {
        return command("heartbeat");
    }

    public URL takePhotoUrl() {
        return command("snapshot");
    }

    public URL captureVideoUrl() {
        return command("lock");
    }

    public URL startRecordUrl() {
        return command("record", "value", "start");
    }

    public URL stopRecordUrl() {
        return command("record", "value", "stop");
    }

    public URL enterPlaybackUrl() {
        return command("mode", "value", "playback");
    }

    public URL enterPreviewModeUrl() {
        return command("mode", "value", "preview");
    }

    public URL enterSettingUrl() {
        return command("mode", "value", "setting");
    }

    /** "on" or "off": the live stream. */
    public URL switchPreviewModeUrl(String mode) {
        return command("stream", "value", mode);
    }

    public URL bitRateUrl(String rate) {
        return command("bitrate", "value", rate);
    }

    /** Selects the front camera. */
    public URL frontCameraUrl() {
        return command("camera", "value", "front");
    }

    /** Selects the rear camera. */
    public URL rearCameraUrl() {
        return command("camera", "value", "rear");
    }

    /** The switch while camera 0 (front) is shown: to the rear camera. */
    public URL getUrlForCamera0() {
        // Named for the camera being shown: while camera 0 is shown, this switches to the rear
        // one.
        return rearCameraUrl();
    }

    /** The switch while camera 1 (rear) is shown: to the front camera. */
    public URL getUrlForCamera1() {
        return frontCameraUrl();
    }

    public URL formatSdCardUrl() {
        return command("format");
    }

    public URL resetDefaultUrl() {
        return command("reset");
    }

    public URL prepareFirmwareUpdateUrl() {
        return command("firmware", "value", "prepare");
    }

    public URL holdUpdateModeUrl() {
        return command("firmware", "value", "hold");
    }

    public URL startFirmwareUpgradeUrl() {
        return command("firmware", "value", "flash");
    }

    /** 0 saves the GPS database id, 1 asks for the GPS data (sent back as a notice). */
    public URL gpsDbUrl(int action) {
        return command("gpsdb", "value", String.valueOf(action));
    }

    /** A camera path such as "/SD/Normal/F/FILE0001.MP4". */
    public URL deleteFileUrl(String path) {
        // The path is encoded, so "/SD/Normal/F/FILE0001.MP4" is sent as
        // %2FSD%2FNormal%2FF%2FFILE0001.MP4.
        return command("delete", "path", path);
    }

    public URL wifiSsidUrl(String ssid) {
        return command("set", "WiFiSSID", ssid);
    }

    public URL wifiPasswordUrl(String pwd) {
        return command("set", "PWD", pwd);
    }

    public URL wifiCredentialsUrl(String ssid, String pwd) {
        // Both values go in one request. They take effect with wifiCommitUrl.
        return command("set", "WiFiSSID", ssid, "PWD", pwd);
    }

    /** Applies the Wi-Fi name and password set before. */
    public URL wifiCommitUrl() {
        return command("commit");
    }

    /** Folder type 1 normal, 2 photo, 3 event; format "MP4", "jpeg" or "all"; both cameras. */
    public URL fileListUrl(int type, int from, String format, int count) {
        // from and count page through the list: from 0, count 20 asks for the first twenty
        // entries.
        return command("list", "folder", String.valueOf(type), "from", String.valueOf(from),
                "count", String.valueOf(count), "format", format);
    }

    /** As fileListUrl, for one camera: 0 front, 1 rear. */
    public URL fileListUrlWithOption(int type, int from, String format, int count, int camera) {
        return command("list", "folder", String.valueOf(type), "from", String.valueOf(from),
                "count", String.valueOf(count), "format", format, "camera", String.valueOf(camera));
    }

    public URL parkGuardUrl(int level, String value) {
        return setting("ParkingGuard", new String[]{"OFF", "LOW", "MIDDLE", "HIGH"}, level, value);
    }

    public URL gSensorUrl(int level, String value) {
        return setting("GSensor", new String[]{"OFF", "LEVEL0", "LEVEL2", "LEVEL4"}, level, value);
    }

    public URL flickerUrl(int level, String value) {
        return setting("Flicker", new String[]{"50Hz", "60Hz"}, level, value);
    }

    public URL wdrUrl(int level, String value) {
        return setting("WDR", OFF_ON, level, value);
    }

    public URL videoResolutionUrl(int level, String value) {
        return setting("VideoRes", new String[]{"1080P", "720P"}, level, value);
    }

    /** Levels 3, 4 and 5 are 5MP, 3MP and 2MP. */
    public URL imageSizeUrl(int level, String value) {
        // Level 3 picks index 0. Levels below 3 go negative and are sent as that number, e.g. 2
        // sends "-1".
        return setting("ImageRes", new String[]{"5MP", "3MP", "2MP"}, level - 3, value);
    }

    public URL gesturePhotoUrl(int level, String value) {
        return setting("GesturePhoto", OFF_ON, level, value);
    }

    public URL soundRecordUrl(int level, String value) {
        return setting("SoundRecord", OFF_ON, level, value);
    }

    public URL warnSoundUrl(int level, String value) {
        return setting("WarnSound", OFF_ON, level, value);
    }

    public URL videoClipTimeUrl(int level, String value) {
        return setting("VideoClipTime", new String[]{"1MIN", "2MIN", "3MIN"}, level, value);
    }

    public URL snapSoundUrl(int level, String value) {
        return setting("SnapSound", OFF_ON, level, value);
    }

    public URL recStampUrl(int level, String value) {
        return setting("RecStamp", OFF_ON, level, value);
    }

    public URL emergencyVideoUrl(int level, String value) {
        return setting("EmerVideo", OFF_ON, level, value);
    }

    /** The raw volume value (0, 1, 5 or 9). */
    public URL volumeUrl(int volume) {
        return command("set", "Volume", String.valueOf(volume));
    }

    /** 1 on, 0 off. */
    public URL emergencyFileCycleDelUrl(int state) {
        // Any state other than 1 sends OFF.
        return command("set", "EmerFileCycleDel", state == 1 ? "ON" : "OFF");
    }
}
