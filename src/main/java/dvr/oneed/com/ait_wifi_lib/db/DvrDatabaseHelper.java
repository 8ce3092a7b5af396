/*
 * Opens one shared SQLite database at a fixed path under AppEnv.ROOT_DIR and creates two tables in
 * it: captureInfo, whose columns FileBrowserDao names, and dvr_wifi, whose columns DeviceDao
 * names. getInstance builds one helper from the application context and keeps it in a static
 * field. closeDatabase closes the database and clears that field, so the next getInstance builds a
 * new helper. Both create statements use "if not exists", which lets onUpgrade reuse onCreate.
 */
package dvr.oneed.com.ait_wifi_lib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import dvr.oneed.com.ait_wifi_lib.config.AppEnv;

public class DvrDatabaseHelper extends SQLiteOpenHelper {

    // database path
    private static final String DATABASE_PATH = AppEnv.ROOT_DIR + "DVR";

    // database version
    private static final int DATABASE_VERSION = 5;

    // sqlite instance
    private static DvrDatabaseHelper instance = null;

    // dvr table
    /**
     * 文件浏览表
     */
    public static final String CREATE_CAPTURE_INFO_TABLE = "create table if not exists captureInfo ( "
            + "_id integer primary key autoincrement , file_name text  not null unique, file_path text,thumb_path text , create_time text, "
            + "file_size text, file_attr text, file_type text, gps_info text, gps_file_path text, file_ratio text, file_fps integer, "
            + "file_time integer ,download_status integer, delect_status integer   )";

    /**
     * wifi-dvr connect info table
     */
    public static final String CREATE_DVR_WIFI_TABLE = "create table if not exists dvr_wifi ( "
            + "_id integer primary key autoincrement , ssid text  not null unique, pwd text,ip text , gateway text , network_id text ,"
            + "wifi_type text ,product_id text ,uuid text ,mac_address text ,create_time text , select_status text )";

    private DvrDatabaseHelper(Context context) {
        super(context, getDatabasePath(context), null, DATABASE_VERSION);
    }

    public static DvrDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Keeping the application context instead of the caller's stops the static instance
            // from holding an Activity in memory.
            instance = new DvrDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private static String getDatabasePath(Context context) {
        // The context is ignored, and the full path is passed as the database name, so the file
        // lives under AppEnv.ROOT_DIR instead of the app's own databases folder.
        return DATABASE_PATH;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_CAPTURE_INFO_TABLE);
        db.execSQL(CREATE_DVR_WIFI_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == newVersion)
            return;
        // Because both statements use "if not exists", an upgrade only adds tables that are
        // missing; existing tables keep their rows and their old columns.
        onCreate(db);

    }

    public void closeDatabase() {
        if (instance != null) {
            try{
                // getWritableDatabase opens the file if it is not open yet, only so that it can be
                // closed; errors are printed, and the instance is dropped in either case.
                SQLiteDatabase db = instance.getWritableDatabase();
                db.close();
            }catch(Exception e){
                e.printStackTrace();
            }
            instance = null;
        }
    }
}
