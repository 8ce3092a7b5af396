/*
 * Runs once, when the class is first loaded. It blocks the loading thread, checking every 500 ms
 * until external storage is mounted, and then creates AppEnv.ROOT_DIR if it is missing. An
 * interrupt ends the wait early, and the directory is still created.
 */
package dvr.oneed.com.ait_wifi_lib.db;

import android.os.Environment;

import dvr.oneed.com.ait_wifi_lib.config.AppEnv;

import java.io.File;

public class StorageDirInitializer {
    static {
        while (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
        }
        File rootDir = new File(AppEnv.ROOT_DIR);
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }
    }
}
