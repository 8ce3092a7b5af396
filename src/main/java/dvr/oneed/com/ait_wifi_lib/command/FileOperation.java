/*
 * Lists media files from local folders as FileBrowser entries, combines them with device-side
 * lists, and builds date-grouped lists for display; it also starts HTTP downloads. One lazily
 * created instance serves all calls. The listing methods create a missing folder, filter by
 * case-sensitive file suffix, and fill each entry's path, thumbnail path, size and date before
 * sorting by FileBrowser's own ordering. The merges go through a HashSet, so FileBrowser's equals
 * and hashCode decide duplicates. The grouping methods turn a sorted list into DateHeader rows,
 * each followed by the files for that date.
 */
package dvr.oneed.com.ait_wifi_lib.command;

import android.text.TextUtils;
import android.util.Log;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import dvr.oneed.com.ait_wifi_lib.bean.DateHeader;
import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;
import dvr.oneed.com.ait_wifi_lib.bean.ListItem;
import dvr.oneed.com.ait_wifi_lib.config.AppEnv;
import dvr.oneed.com.ait_wifi_lib.net.HttpClient;
import dvr.oneed.com.ait_wifi_lib.util.DateUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileOperation implements FileRepository {
    private static final String TAG = "FileOparetion";
    /**
     * Set on the first getInstance call and then reused; the constructor is private, so
     * getInstance is the way to obtain it from outside.
     */
    private static FileOperation instance = null;
    public static int sequence = 0;

    private FileOperation() {

    }

    public static FileOperation getInstance() {
        if (null == instance) {
            instance = new FileOperation();       
        }
        return instance;
    }


    @Override
    public ArrayList<FileBrowser> listImages(String dcim) {

        ArrayList<FileBrowser> fileBrowserList = new ArrayList<FileBrowser>();
        File localFileDir = new File(dcim);

        // A missing folder is created here, so the result is empty but the folder exists
        // afterwards.
        if (!localFileDir.exists()) {

            localFileDir.mkdirs();

        }

        if (localFileDir == null) {
            return fileBrowserList;
        }

        // listFiles returns null when the path is not a readable directory, and that case also
        // yields an empty list.
        if(localFileDir.listFiles(new ImageFilter()) == null) {
            return fileBrowserList;
        }

        if (localFileDir.listFiles(new ImageFilter()).length > 0) {

            for (File file : localFileDir.listFiles(new ImageFilter())) {
                FileBrowser fileBrowser = new FileBrowser();
                // The creation time comes from the file name through DateUtils.formatFromName, not
                // from file metadata.
                String date = DateUtils.formatFromName(file.getName());
                fileBrowser.setFileName(file.getName());
                fileBrowser.setFilePath(file.getPath());
                // toThumbPath returns null for suffixes it does not handle, so .png, .jpeg and
                // lower-case .jpg images get a null thumbnail path.
                fileBrowser.setThumbPath(toThumbPath(file.getPath()));
                fileBrowser.setFileSize(file.length());
                fileBrowser.setCreateTime(date);
                fileBrowserList.add(fileBrowser);
            }
        }

        removeNonImages(fileBrowserList);

        // Collections.sort needs FileBrowser to be Comparable; the list is sorted in place by that
        // natural order.
        Collections.sort(fileBrowserList);
        return fileBrowserList;

    }


    @Override
    public ArrayList<FileBrowser> listVideos(String dcim) {
        ArrayList<FileBrowser> fileBrowserList = new ArrayList<FileBrowser>();
        File localFileDir = new File(dcim);


        if (!localFileDir.exists()) {

            localFileDir.mkdirs();

        }

        if (localFileDir == null) {
            return fileBrowserList;
        }

        if (localFileDir.listFiles(new VideoFilter()) == null) {
            return fileBrowserList;
        }

        if (localFileDir.listFiles(new VideoFilter()).length > 0) {

            for (File file : localFileDir.listFiles(new VideoFilter())) {
                String date = DateUtils.formatFromName(file.getName());
                FileBrowser fileBrowser = new FileBrowser();

                fileBrowser.setFileName(file.getName());
                fileBrowser.setFilePath(file.getPath());
                // Only upper-case .MP4 and .MOV get a thumbnail path here; .mp4, .mov and .avi
                // videos get null.
                fileBrowser.setThumbPath(toThumbPath(file.getPath()));
                fileBrowser.setFileSize(file.length());
                fileBrowser.setCreateTime(date);
                fileBrowserList.add(fileBrowser);

            }
        }


        removeNonVideos(fileBrowserList);
        Collections.sort(fileBrowserList);
        return fileBrowserList;
    }

    /**
     * 本地文件路径
     */
    @Override
    public ArrayList<FileBrowser> listLocalFiles(String fileDir) {
        ArrayList<FileBrowser> fileBrowserList = new ArrayList<>();

        File file = new File(fileDir);

        if (!file.exists()) {
            file.mkdirs();
        }

        if (file == null) {
            return fileBrowserList;
        }

        file.listFiles();

        // MediaFilter accepts both video and image suffixes, so this list mixes the two kinds and
        // no type filter runs afterwards.
        if (file.listFiles(new MediaFilter()) == null) {
            return fileBrowserList;
        }

        if (file.listFiles(new MediaFilter()).length > 0) {
            for (File picfile : file.listFiles(new MediaFilter())) {
                FileBrowser item = new FileBrowser();
                Log.i(TAG, "getLocalFileList: pic name---" + picfile.getName());
                // Names longer than 21 characters are deleted from disk, not just skipped, and
                // never reach the result: a 22-character name is removed, while a 21-character one
                // is listed.
                if (picfile.getName().length() > 21) {
                    picfile.delete();
                } else {
                    String date = DateUtils.formatFromName(picfile.getName());
                    item.setFileName(picfile.getName());
                    item.setFilePath(picfile.getPath());
                    item.setThumbPath(toThumbPath(picfile.getPath()));
                    item.setCreateTime(date);
                    // Every entry from this method gets download status 1; listImages and
                    // listVideos leave it unset.
                    item.setDownload_status(1);
                    item.setFileSize(picfile.length());

                    fileBrowserList.add(item);
                }
            }

        }

        Collections.sort(fileBrowserList);
        return fileBrowserList;

    }

    /**
     * 本地-设备文件合并
     */
    public ArrayList<FileBrowser> mergeWithDevice(ArrayList<FileBrowser> deviceList) {
        ArrayList<FileBrowser> deviceFiles = listLocalFiles(AppEnv.DATA_DIR);
        // The entries come from the local AppEnv.DATA_DIR folder. deviceList is added first, and
        // HashSet.addAll never replaces an element already present, so when a device entry equals
        // a local one, the device entry is kept.
        Set<FileBrowser> fileBrowserSet = new HashSet<>();
        fileBrowserSet.addAll(deviceList);
        fileBrowserSet.addAll(deviceFiles);

        // Unlike the other merges this one neither sorts nor filters, so the order is whatever the
        // HashSet yields.
        return new ArrayList<>(fileBrowserSet);
    }

    /**
     * 去重
     */
    public ArrayList<FileBrowser> distinctVideos(ArrayList<FileBrowser> videos) {

        // Removes duplicates by FileBrowser equals and hashCode, keeps only video names, then
        // sorts; distinctVideoItems repeats exactly these steps.
        Set<FileBrowser> fileBrowserSet = new HashSet<>();
        fileBrowserSet.addAll(videos);
        ArrayList<FileBrowser> result = new ArrayList<>(fileBrowserSet);

        removeNonVideos(result);
        Collections.sort(result);
        return result;
    }

    /**
     * 去重
     */
    public ArrayList<FileBrowser> distinctVideoItems(ArrayList<FileBrowser> videos) {

        Set<FileBrowser> fileBrowserSet = new HashSet<>();

        fileBrowserSet.addAll(videos);

        ArrayList<FileBrowser> result = new ArrayList<>(fileBrowserSet);

        removeNonVideos(result);

        Collections.sort(result);

        return result;
    }


    /**
     * 本地-远程文件合并
     */
    public ArrayList<FileBrowser> mergeVideos(ArrayList<FileBrowser> data, ArrayList<FileBrowser> devices) {
        // data is added before devices, so when two entries are equal, the one from data stays.
        Set<FileBrowser> fileBrowserSet = new HashSet<>();
        fileBrowserSet.addAll(data);
        fileBrowserSet.addAll(devices);

        ArrayList<FileBrowser> result = new ArrayList<>(fileBrowserSet);

        removeNonVideos(result);
        Collections.sort(result);

        return result;
    }


    public ArrayList<FileBrowser> mergeWithRemote(ArrayList<FileBrowser> remoteFileList) {

        // Local entries from AppEnv.SHARE_VIDEO_DIR are added after the remote ones, so an equal
        // remote entry is the one kept; any local images are then dropped by removeNonVideos.
        ArrayList<FileBrowser> localFileList = listLocalFiles(AppEnv.SHARE_VIDEO_DIR);

        Set<FileBrowser> fileBrowserSet = new HashSet<>();

        fileBrowserSet.addAll(remoteFileList);

        fileBrowserSet.addAll(localFileList);

        ArrayList<FileBrowser> result = new ArrayList<>(fileBrowserSet);

        removeNonVideos(result);

        Collections.sort(result);

        return result;
    }

    /**
     * Same de-duplicate, filter and sort steps as distinctVideos, but keeps image names instead.
     */
    public ArrayList<FileBrowser> distinctImages(ArrayList<FileBrowser> images) {

        Set<FileBrowser> fileBrowserSet = new HashSet<>();
        fileBrowserSet.addAll(images);

        ArrayList<FileBrowser> result = new ArrayList<>(fileBrowserSet);

        removeNonImages(result);

        Collections.sort(result);

        return result;
    }

    /**
     * Appends to list without clearing it. It sorts fileBrowsers in place, then adds a DateHeader
     * before any file whose short date differs from the previous file's. For short dates A, A, B
     * it appends header A, file, file, header B, file. itemType is set to 2 on the entry objects
     * themselves, so other holders of them see the change. Null or empty input adds nothing.
     */
    public void groupByDate(ArrayList<FileBrowser> fileBrowsers, ArrayList<ListItem> list) {
        String date = "";
        if (null == fileBrowsers || fileBrowsers.isEmpty()) {
            return;
        }

        Collections.sort(fileBrowsers);

        for (FileBrowser browser : fileBrowsers) {

            if (!date.equals(browser.getShortDate())) {

                list.add(new DateHeader(browser.getShortDate()));

            }
            date = browser.getShortDate();
            browser.itemType = 2;
            list.add(browser);
        }


    }

    /**
     * 混合排序（远程文件-本地文件）
     */
    public void mergeAndGroupByDate(ArrayList<FileBrowser> remoteList, ArrayList<FileBrowser> localList,
                                    ArrayList<ListItem> dataList) {

        // Groups the same way as groupByDate, but over the union of both lists. remoteList is
        // added first, so a remote entry wins over an equal local one. Both inputs must be
        // non-null, because addAll throws on null.
        String date = "";

        Set<FileBrowser> fileBrowserSet = new HashSet<>();

        fileBrowserSet.addAll(remoteList);
        fileBrowserSet.addAll(localList);

        ArrayList<FileBrowser> fileBrowsers = new ArrayList<>(fileBrowserSet);

        if (null == fileBrowsers || fileBrowsers.isEmpty()) {
            return;
        }

        Collections.sort(fileBrowsers);

        for (FileBrowser browser : fileBrowsers) {

            if (!date.equals(browser.getShortDate())) {

                dataList.add(new DateHeader(browser.getShortDate()));

            }
            date = browser.getShortDate();
            browser.itemType = 2;
            dataList.add(browser);

        }

    }


    /**
     * Reads the folder at url through listImages or listVideos, which create it if missing, then
     * groups the result into list by date the same way groupByDate does.
     */
    public void loadGroupedByType(String url, int mediatype, ArrayList<ListItem> list) {
        List<FileBrowser> fileBrowsers = null;
        // 1: pictures, 2: videos
        if (mediatype == 1) {
            fileBrowsers = getInstance().listImages(url);
        } else if (mediatype == 2) {
            fileBrowsers = getInstance().listVideos(url);
        }
        String date = "";
        // Any mediatype other than 1 or 2 leaves fileBrowsers null, so the method returns here
        // with list unchanged.
        if (null == fileBrowsers || fileBrowsers.isEmpty()) {
            return;
        }

        Collections.sort(fileBrowsers);

        for (FileBrowser browser : fileBrowsers) {

            if (!date.equals(browser.getShortDate())) {
                list.add(new DateHeader(browser.getShortDate()));
            }
            date = browser.getShortDate();
            browser.itemType = 2;
            list.add(browser);
        }

    }

    public void removeNonImages(List<FileBrowser> images) {
        ImageFilter filter = new ImageFilter();

        // Walks from the end so that remove(i) shifts only entries already checked; a forward walk
        // would skip the entry that follows each removal. Null entries stay in place. The passed
        // list is changed directly, so it must be mutable.
        for (int i = images.size() - 1; i >= 0; i--) {

            FileBrowser browser = images.get(i);

            if (null != browser) {
                if (!filter.isImageName(browser.getFileName())) {

                    images.remove(i);
                }

            }

        }

    }


    public void removeNonVideos(List<FileBrowser> videos) {
        VideoFilter filter = new VideoFilter();
        // Same backward walk as removeNonImages, keeping only names that VideoFilter accepts.
        for (int i = videos.size() - 1; i >= 0; i--) {
            FileBrowser browser = videos.get(i);
            if (null != browser) {
                if (!filter.isVideoName(browser.getFileName())) {
                    videos.remove(i);
                }
            }

        }

    }


    /**
     * Accepts exactly the union of VideoFilter's and ImageFilter's suffixes. Matching is
     * case-sensitive on the listed forms, so '.Jpg', '.AVI' or '.Mp4' fail, and the dir argument
     * is ignored. isMediaName applies the same test to a bare name.
     */
    class MediaFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String filename) {

            // TextUtils.isEmpty is true for null as well as for an empty string, so neither
            // reaches endsWith.
            if (TextUtils.isEmpty(filename)) {
                return false;
            }

            return filename.endsWith(".MOV")
                    || filename.endsWith(".mov")
                    || filename.endsWith(".MP4") || filename.endsWith(".mp4")
                    || filename.endsWith(".avi")
                    || filename.endsWith(".jpeg")
                    || filename.endsWith(".jpg")
                    || filename.endsWith(".JPEG")
                    || filename.endsWith(".png")
                    || filename.endsWith(".PNG")
                    || filename.endsWith(".JPG");

        }


        public boolean isMediaName(String filename) {
            if (TextUtils.isEmpty(filename)) {
                return false;
            }

            return filename.endsWith(".MOV")
                    || filename.endsWith(".mov")
                    || filename.endsWith(".MP4") || filename.endsWith(".mp4")
                    || filename.endsWith(".avi")
                    || filename.endsWith(".jpeg")
                    || filename.endsWith(".jpg")
                    || filename.endsWith(".JPEG")
                    || filename.endsWith(".png")
                    || filename.endsWith(".PNG")
                    || filename.endsWith(".JPG");
        }

    }

    /**
     * The video suffixes are .MOV, .mov, .MP4, .mp4 and lower-case .avi only. accept serves
     * directory listing, and isVideoName runs the same test on names already held in entries.
     */
    class VideoFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String filename) {

            if (TextUtils.isEmpty(filename)) {
                return false;
            }

            return filename.endsWith(".MOV") ||
                    filename.endsWith(".mov")
                    || filename.endsWith(".MP4") || filename.endsWith(".mp4")
                    || filename.endsWith(".avi");

        }


        public boolean isVideoName(String filename) {
            if (TextUtils.isEmpty(filename)) {
                return false;
            }

            return filename.endsWith(".MOV") ||
                    filename.endsWith(".mov")
                    || filename.endsWith(".MP4") || filename.endsWith(".mp4")
                    || filename.endsWith(".avi");
        }

    }

    /**
     * 判断是否是图片文件的过滤器
     */
    class ImageFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String filename) {

            if (TextUtils.isEmpty(filename)) {
                return false;
            }

            // jpeg and png match only all-lower or all-upper, so a mixed-case suffix such as
            // '.Png' fails.
            return filename.endsWith(".jpeg")
                    || filename.endsWith(".jpg")
                    || filename.endsWith(".JPEG")
                    || filename.endsWith(".png")
                    || filename.endsWith(".PNG")
                    || filename.endsWith(".JPG");

        }

        /**
         * Same test as accept, used by removeNonImages on names already held in FileBrowser
         * entries.
         */
        public boolean isImageName(String filename) {
            if (TextUtils.isEmpty(filename)) {
                return false;
            }

            return filename.endsWith(".jpeg")
                    || filename.endsWith(".jpg")
                    || filename.endsWith(".JPEG")
                    || filename.endsWith(".png")
                    || filename.endsWith(".PNG")
                    || filename.endsWith(".JPG");
        }


    }

    /**
     * Treats the entry's file path as an absolute URL. A local path such as /sdcard/a.MP4 has no
     * protocol, so new URL throws and the callback receives the error.
     */
    @Override
    public void downloadFile(FileBrowser fileBrowser, FileCallBack fileCallback) {
        try {
            // A malformed path is printed and reported to the callback as an error.
            HttpClient.download(new URL(fileBrowser.getFilePath()), fileCallback);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // onAfter is called by hand after onError because no request ran to drive the
            // library's usual callback sequence; the call argument is null for the same reason.
            fileCallback.onError(null, e);
            fileCallback.onAfter();
        }
    }

    @Override
    public void downloadUrl(String url, FileCallBack fileCallback) {
        try {

            // The URL object is built only to check the string and is then discarded; OkHttpUtils
            // takes the string itself.
            new URL(url);
            // The 'gps_download' tag lets requests carrying it be found and cancelled as a group
            // through OkHttpUtils.
            OkHttpUtils.get().url(url).tag("gps_download").build().execute(fileCallback);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            fileCallback.onError(null, e);
            fileCallback.onAfter();
        }
    }

    /**
     * Only the first matching suffix is replaced with ".TMP", so "A.MP4" gives "A.TMP". Any other
     * extension returns null.
     */
    public String toThumbPath(String filePath) {

        // The checks run in the order MP4, JPG, MOV, and the first hit wins. lastIndexOf finds the
        // text anywhere in the path, and replace swaps every occurrence, so '/a.MP4.d/b.JPG'
        // becomes '/a.TMP.d/b.JPG'. filePath must be non-null.
        if (filePath.lastIndexOf(".MP4") != -1) {
            return filePath.replace(".MP4", ".TMP");
        }

        if (filePath.lastIndexOf(".JPG") != -1) {
            return filePath.replace(".JPG", ".TMP");
        }


        if (filePath.lastIndexOf(".MOV") != -1) {
            return filePath.replace(".MOV", ".TMP");
        }

        // Lower-case suffixes, .avi, .JPEG and .PNG all fall through to null.
        return null;

    }


    /**
     * Undoes the grouping by keeping only the FileBrowser items, in their order, and dropping
     * DateHeader rows; itemType keeps the value the grouping set.
     */
    public ArrayList<FileBrowser> filterBrowsers(ArrayList<ListItem> fileBrowsers) {

        ArrayList<FileBrowser> list = new ArrayList<>();
        for (int i = 0; i < fileBrowsers.size(); i++) {

            ListItem item = fileBrowsers.get(i);
            if (item instanceof FileBrowser) {
                list.add((FileBrowser) item);
            }

        }
        return list;
    }
}
