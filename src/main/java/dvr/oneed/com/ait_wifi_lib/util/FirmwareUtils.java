package dvr.oneed.com.ait_wifi_lib.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import dvr.oneed.com.ait_wifi_lib.config.CameraUrlBuilder;

/**
 * Sends a firmware file to the camera: an HTTP PUT of its bytes to url + "/" + its name.
 */
public class FirmwareUtils {

    /** The result of an upload, reported on the uploading thread. */
    public interface DownloadCallback {
        void onResult(boolean ok);
    }

    /** Blocks until the camera has answered; ok when it stored the file. */
    public static void uploadFile(File file, String url, DownloadCallback callback) {
        boolean ok = false;
        try {
            // The name is form-encoded, so a space becomes "+" in the path.
            HttpURLConnection conn = (HttpURLConnection) new URL(url + "/"
                    + URLEncoder.encode(file.getName(), "UTF-8")).openConnection();
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            // The body streams without buffering. file.length() must match the bytes written, or
            // the request fails.
            conn.setFixedLengthStreamingMode(file.length());
            try (InputStream in = new FileInputStream(file);
                    OutputStream out = conn.getOutputStream()) {
                byte[] buf = new byte[8192];
                // read returns -1 at the end of the file. The loop also stops on 0.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            }
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (Scanner reply = new Scanner(conn.getInputStream(), "UTF-8")) {
                    // The "\\A" delimiter reads the whole reply as one token. An empty reply gives
                    // false.
                    ok = reply.useDelimiter("\\A").hasNext()
                            && reply.next().contains(CameraUrlBuilder.RESULT_OK);
                }
            }
            conn.disconnect();
        } catch (Exception e) {
            LogUtils.d("uploadFile: " + e);
        }
        // Runs once on every path, with ok false after any caught exception.
        callback.onResult(ok);
    }
}
