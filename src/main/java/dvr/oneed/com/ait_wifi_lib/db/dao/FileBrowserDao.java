/*
 * Thin layer over the shared SqLiteDao singleton for the captureInfo table. Each row there holds
 * one file's name, paths, thumbnail, GPS data, size, timing values, and its download and delete
 * status. The constants repeat the table's column names as DvrDatabaseHelper creates them, and
 * every method passes its call to SqLiteDao. The constructor first passes the context to
 * SqLiteDao.init.
 */
package dvr.oneed.com.ait_wifi_lib.db.dao;

import android.content.Context;

import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;

import java.util.ArrayList;

/**
 * 文件浏览表
 */
public class FileBrowserDao {

    public static final String TABLE_NAME = "captureInfo";
    // 字段
    public static final String COLUMN_FILE_NAME = "file_name";
    public static final String COLUMN_FILE_PATH = "file_path";
    public static final String COLUMN_THUMB_PATH = "thumb_path";
    public static final String COLUMN_CREATE_TIME = "create_time";
    public static final String COLUMN_FILE_SIZE = "file_size";
    public static final String COLUMN_FILE_ATTR = "file_attr";
    public static final String COLUMN_FILE_TYPE = "file_type";
    public static final String COLUMN_GPS_INFO = "gps_info";
    public static final String COLUMN_GPS_FILE_PATH = "gps_file_path";
    public static final String COLUMN_FILE_RATIO = "file_ratio";

    /**
     * file_fps, file_time and the two status columns below are integer columns; the other file
     * columns are stored as text.
     */
    public static final String COLUMN_FILE_FPS = "file_fps";
    public static final String COLUMN_FILE_TIME = "file_time";
    /**
     * 文件删除状态
     */
    public static final String COLUMN_DELECT_STATUS = "delect_status";
    /**
     * 文件下载状态
     */
    public static final String COLUMN_DOWNLOAD_STATUS = "download_status";

    public FileBrowserDao(Context context) {
        SqLiteDao.getInstance().init(context);
    }

    public void clear() {
        // clear() calls SqLiteDao.clear, while clearAll below calls deleteAllFiles; these are two
        // separate SqLiteDao calls.
        SqLiteDao.getInstance().clear();
    }

    public ArrayList<FileBrowser> getAllFiles() {
        return SqLiteDao.getInstance().getAllFiles();
    }

    // 添加一条文件数据
    public void addFile(FileBrowser file) {
        SqLiteDao.getInstance().addFile(file);
    }

    public FileBrowser findByFileName(String fileName) {
        return SqLiteDao.getInstance().findFileByName(fileName);
    }

    public void updateFile(FileBrowser file) {
        SqLiteDao.getInstance().updateFile(file);
    }

    public void addFiles(ArrayList<FileBrowser> fileList) {
        // The whole list is handed to SqLiteDao in one call instead of going through addFile for
        // each item.
        SqLiteDao.getInstance().addFiles(fileList);
    }

    /**
     * 获取已下载的文件列表
     */
    public ArrayList<FileBrowser> getDownloadedFiles() {
        return SqLiteDao.getInstance().getDownloadedFiles();
    }

    /**
     * 获取已删除的文件
     */
    public ArrayList<FileBrowser> getDeletedFiles() {
        return SqLiteDao.getInstance().getDeletedFiles();
    }

    /**
     * 删除所有数据
     */
    public void clearAll() {
        SqLiteDao.getInstance().deleteAllFiles();
    }

}
