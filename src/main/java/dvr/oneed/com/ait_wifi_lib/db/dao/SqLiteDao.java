/*
 * A lazily created singleton holds one database handle. init must run before any table method, and
 * clear drops the handle so the next init opens it again. Each table has a toValues/query pair
 * that maps every bean field to a column and back. Device rows are matched by ssid, file rows by
 * file name. Single lookups return the first matching row or null; list queries return an empty
 * list when nothing matches.
 */
package dvr.oneed.com.ait_wifi_lib.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dvr.oneed.com.ait_wifi_lib.bean.Device;
import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;
import dvr.oneed.com.ait_wifi_lib.db.DvrDatabaseHelper;

import java.util.ArrayList;

/**
 * The shared store behind FileBrowserDao (captureInfo) and DeviceDao (dvr_wifi), on the database
 * of DvrDatabaseHelper. Every value goes in as an SQL parameter.
 */
public class SqLiteDao {
    /**
     * Created on the first getInstance call; the synchronized method keeps two threads from each
     * making one.
     */
    private static SqLiteDao instance;
    private DvrDatabaseHelper helper;
    /**
     * Null before init and after clear; every table method uses it unchecked, so all of them must
     * follow init.
     */
    private SQLiteDatabase db;

    public static synchronized SqLiteDao getInstance() {
        if (instance == null) {
            instance = new SqLiteDao();
        }
        return instance;
    }

    /**
     * Opens the database once; later calls keep it open.
     */
    public synchronized void init(Context context) {
        // Also reopens a handle that was closed elsewhere, not only a missing one.
        if (db == null || !db.isOpen()) {
            helper = DvrDatabaseHelper.getInstance(context);
            db = helper.getWritableDatabase();
        }
    }

    /**
     * Closes the database; the next init opens it again.
     */
    public synchronized void clear() {
        if (helper != null) {
            helper.closeDatabase();
        }
        helper = null;
        // Nulling db here is what makes init's check open it again.
        db = null;
    }

    // ---- dvr_wifi ----

    public Device findDeviceBySsid(String ssid) {
        // If several rows share the ssid, the first in query order wins.
        ArrayList<Device> list = queryDevices(DeviceDao.COLUMN_SSID + "=?", ssid);
        return list.isEmpty() ? null : list.get(0);
    }

    public void updateDevice(Device device) {
        // Matched on the bean's current ssid and overwrites every column, nulls included. When no
        // row has that ssid, nothing changes and nothing is added.
        db.update(DeviceDao.TABLE_NAME, toValues(device), DeviceDao.COLUMN_SSID + "=?",
                new String[]{device.getSsid()});
    }

    public void addDevice(Device device) {
        // With CONFLICT_IGNORE, a row that breaks a table constraint is skipped without an
        // exception; the -1 row id that insertWithOnConflict then returns is dropped here.
        db.insertWithOnConflict(DeviceDao.TABLE_NAME, null, toValues(device), SQLiteDatabase.CONFLICT_IGNORE);
    }

    public Device getSelectedDevice() {
        // The parameter is the text "1", matching how toValues writes the status.
        ArrayList<Device> list = queryDevices(DeviceDao.COLUMN_SELECT_STATUS + "=?", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public void deleteDeviceBySsid(String ssid) {
        db.delete(DeviceDao.TABLE_NAME, DeviceDao.COLUMN_SSID + "=?", new String[]{ssid});
    }

    public ArrayList<Device> getAllDevices() {
        // A null selection with no arguments returns every row.
        return queryDevices(null);
    }

    private ContentValues toValues(Device device) {
        ContentValues values = new ContentValues();
        values.put(DeviceDao.COLUMN_SSID, device.getSsid());
        values.put(DeviceDao.COLUMN_PWD, device.getPwd());
        values.put(DeviceDao.COLUMN_IP, device.getIp());
        values.put(DeviceDao.COLUMN_GATEWAY, device.getGateway());
        values.put(DeviceDao.COLUMN_NETWORK_ID, device.getNetworkId());
        values.put(DeviceDao.COLUMN_WIFI_TYPE, device.getWifiType());
        values.put(DeviceDao.COLUMN_PRODUCT_ID, device.getProductId());
        values.put(DeviceDao.COLUMN_UUID, device.getUuid());
        values.put(DeviceDao.COLUMN_MAC_ADDRESS, device.getMacAddress());
        values.put(DeviceDao.COLUMN_CREATE_TIME, device.getCreateTime());
        values.put(DeviceDao.COLUMN_SELECT_STATUS, String.valueOf(device.getSelectStatus()));
        return values;
    }

    private ArrayList<Device> queryDevices(String selection, String... args) {
        ArrayList<Device> list = new ArrayList<>();
        // A null column list reads all columns; each is then found by name, so column order does
        // not matter, but a missing column makes getColumnIndexOrThrow throw.
        Cursor c = db.query(DeviceDao.TABLE_NAME, null, selection, args, null, null, null);
        try {
            while (c.moveToNext()) {
                Device device = new Device();
                device.setSsid(c.getString(c.getColumnIndexOrThrow(DeviceDao.COLUMN_SSID)));
                device.setPwd(c.getString(c.getColumnIndexOrThrow(DeviceDao.COLUMN_PWD)));
                device.setIp(c.getString(c.getColumnIndexOrThrow(DeviceDao.COLUMN_IP)));
                device.setGateway(c.getString(c.getColumnIndexOrThrow(DeviceDao.COLUMN_GATEWAY)));
                device.setNetworkId(c.getString(c.getColumnIndexOrThrow(DeviceDao.COLUMN_NETWORK_ID)));
                device.setWifiType(c.getString(c.getColumnIndexOrThrow(DeviceDao.COLUMN_WIFI_TYPE)));
                device.setProductId(c.getString(c.getColumnIndexOrThrow(DeviceDao.COLUMN_PRODUCT_ID)));
                device.setUuid(c.getString(c.getColumnIndexOrThrow(DeviceDao.COLUMN_UUID)));
                device.setMacAddress(c.getString(c.getColumnIndexOrThrow(DeviceDao.COLUMN_MAC_ADDRESS)));
                device.setCreateTime(c.getString(c.getColumnIndexOrThrow(DeviceDao.COLUMN_CREATE_TIME)));
                device.setSelectStatus(c.getInt(c.getColumnIndexOrThrow(DeviceDao.COLUMN_SELECT_STATUS)));
                list.add(device);
            }
        } finally {
            // Closed in finally so the cursor is released even when reading a column throws.
            c.close();
        }
        return list;
    }

    // ---- captureInfo ----

    public ArrayList<FileBrowser> getAllFiles() {
        return queryFiles(null);
    }

    /**
     * A file whose name is stored already is left as it is.
     */
    public void addFile(FileBrowser file) {
        db.insertWithOnConflict(FileBrowserDao.TABLE_NAME, null, toValues(file), SQLiteDatabase.CONFLICT_IGNORE);
    }

    public FileBrowser findFileByName(String fileName) {
        ArrayList<FileBrowser> list = queryFiles(FileBrowserDao.COLUMN_FILE_NAME + "=?", fileName);
        return list.isEmpty() ? null : list.get(0);
    }

    public void updateFile(FileBrowser file) {
        // Matched by file name. With no FileFormat, the three format columns are left out of the
        // values, so the update keeps whatever ratio, fps and time the row held.
        db.update(FileBrowserDao.TABLE_NAME, toValues(file), FileBrowserDao.COLUMN_FILE_NAME + "=?",
                new String[]{file.getFileName()});
    }

    /**
     * Adds the files in one transaction; names stored already are skipped.
     */
    public void addFiles(ArrayList<FileBrowser> fileList) {
        // One transaction for the batch. If any insert throws, endTransaction runs without
        // setTransactionSuccessful and every insert of the batch rolls back. Names already stored
        // only cause ignored conflicts, which do not throw.
        db.beginTransaction();
        try {
            for (FileBrowser file : fileList) {
                addFile(file);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public ArrayList<FileBrowser> getDownloadedFiles() {
        return queryFiles(FileBrowserDao.COLUMN_DOWNLOAD_STATUS + "=?", "1");
    }

    public ArrayList<FileBrowser> getDeletedFiles() {
        return queryFiles(FileBrowserDao.COLUMN_DELECT_STATUS + "=?", "1");
    }

    public void deleteAllFiles() {
        // A null where clause deletes every row in the table.
        db.delete(FileBrowserDao.TABLE_NAME, null, null);
    }

    private ContentValues toValues(FileBrowser file) {
        ContentValues values = new ContentValues();
        values.put(FileBrowserDao.COLUMN_FILE_NAME, file.getFileName());
        values.put(FileBrowserDao.COLUMN_FILE_PATH, file.getFilePath());
        values.put(FileBrowserDao.COLUMN_THUMB_PATH, file.getThumbPath());
        values.put(FileBrowserDao.COLUMN_CREATE_TIME, file.getCreateTime());
        values.put(FileBrowserDao.COLUMN_FILE_SIZE, String.valueOf(file.getFileSize()));
        values.put(FileBrowserDao.COLUMN_FILE_TYPE, file.getFileType());
        FileBrowser.FileFormat format = file.getmFileFormat();
        // A file with no format writes none of the three columns, which queryFiles then reads as
        // "no format".
        if (format != null) {
            values.put(FileBrowserDao.COLUMN_FILE_RATIO, format.getRatio());
            values.put(FileBrowserDao.COLUMN_FILE_FPS, format.getfFps());
            values.put(FileBrowserDao.COLUMN_FILE_TIME, format.getfTime());
        }
        values.put(FileBrowserDao.COLUMN_DOWNLOAD_STATUS, file.getDownload_status());
        values.put(FileBrowserDao.COLUMN_DELECT_STATUS, file.getDelect_status());
        return values;
    }

    private ArrayList<FileBrowser> queryFiles(String selection, String... args) {
        ArrayList<FileBrowser> list = new ArrayList<>();
        Cursor c = db.query(FileBrowserDao.TABLE_NAME, null, selection, args, null, null, null);
        try {
            while (c.moveToNext()) {
                FileBrowser file = new FileBrowser();
                file.setFileName(c.getString(c.getColumnIndexOrThrow(FileBrowserDao.COLUMN_FILE_NAME)));
                file.setFilePath(c.getString(c.getColumnIndexOrThrow(FileBrowserDao.COLUMN_FILE_PATH)));
                file.setThumbPath(c.getString(c.getColumnIndexOrThrow(FileBrowserDao.COLUMN_THUMB_PATH)));
                file.setCreateTime(c.getString(c.getColumnIndexOrThrow(FileBrowserDao.COLUMN_CREATE_TIME)));
                file.setFileSize(c.getLong(c.getColumnIndexOrThrow(FileBrowserDao.COLUMN_FILE_SIZE)));
                file.setFileType(c.getString(c.getColumnIndexOrThrow(FileBrowserDao.COLUMN_FILE_TYPE)));
                // file_fps is written whenever the file has a format
                int fps = c.getColumnIndexOrThrow(FileBrowserDao.COLUMN_FILE_FPS);
                // A row with file_fps NULL leaves mFileFormat null. A row with fps 30 gets a
                // FileFormat holding its ratio, 30 and its time.
                if (!c.isNull(fps)) {
                    FileBrowser.FileFormat format = file.new FileFormat();
                    format.setRatio(c.getString(c.getColumnIndexOrThrow(FileBrowserDao.COLUMN_FILE_RATIO)));
                    format.setfFps(c.getInt(fps));
                    format.setfTime(c.getFloat(c.getColumnIndexOrThrow(FileBrowserDao.COLUMN_FILE_TIME)));
                    file.setmFileFormat(format);
                }
                file.setDownload_status(c.getInt(c.getColumnIndexOrThrow(FileBrowserDao.COLUMN_DOWNLOAD_STATUS)));
                file.setDelect_status(c.getInt(c.getColumnIndexOrThrow(FileBrowserDao.COLUMN_DELECT_STATUS)));
                list.add(file);
            }
        } finally {
            c.close();
        }
        return list;
    }
}
