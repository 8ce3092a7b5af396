/*
 * Declares local media listing by directory and HTTP downloads for an entry or a raw URL, reported
 * through a FileCallBack; FileOperation implements it.
 */
package dvr.oneed.com.ait_wifi_lib.command;

import com.zhy.http.okhttp.callback.FileCallBack;

import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;

import java.util.ArrayList;

public interface FileRepository {
    void downloadFile(FileBrowser fileBrowser, FileCallBack fileCallback);

    void downloadUrl(String url, FileCallBack fileCallback);

    ArrayList<FileBrowser> listImages(String dir);

    ArrayList<FileBrowser> listLocalFiles(String dir);

    ArrayList<FileBrowser> listVideos(String dir);
}
