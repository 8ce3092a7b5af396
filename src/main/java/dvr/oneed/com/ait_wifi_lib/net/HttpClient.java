package dvr.oneed.com.ait_wifi_lib.net;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import java.net.URL;

/**
 * Sends the camera's requests (GET) through OkHttpUtils; every callback runs on the main thread.
 * A tag lets callers cancel with OkHttpUtils.getInstance().cancelTag(tag).
 */
public class HttpClient {

    /**
     * Untagged, so cancelTag cannot reach this request.
     */
    public static void request(URL url, StringCallback callback) {
        OkHttpUtils.get().url(url.toString()).build().execute(callback);
    }

    /**
     * The same request, tagged (e.g. "del_tag", "heartbeat").
     */
    public static void requestWithParam(URL url, String tag, StringCallback callback) {
        OkHttpUtils.get().url(url.toString()).tag(tag).build().execute(callback);
    }

    /**
     * The tagged request with the built call's timeout set to timeoutMs, used in place of the
     * client's default.
     */
    public static void requestWithTimeout(URL url, String tag, int timeoutMs, StringCallback callback) {
        OkHttpUtils.get().url(url.toString()).tag(tag).build().timeout(timeoutMs).execute(callback);
    }

    /**
     * Saves the file at url where the callback says, reporting progress on the way.
     */
    public static void download(URL url, FileCallBack callback) {
        // The same GET as request. Only the callback differs: FileCallBack writes the body to a
        // file.
        OkHttpUtils.get().url(url.toString()).build().execute(callback);
    }
}
