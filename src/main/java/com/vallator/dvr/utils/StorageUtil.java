package com.vallator.dvr.utils;

import android.content.Context;
import android.os.Environment;

import com.vallator.dvr.R;
import com.vallator.dvr.constant.AppConstant;

import java.io.File;

/**
 * The phone's external storage: whether it is there, its free space and the firmware waiting on it.
 */
public class StorageUtil {

    public static boolean isSdCardExist() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Free space on external storage, in MB.
     */
    public static long getAvailableSize() {
        // Bytes are divided down to whole MB: 1,572,864 bytes give 1.
        return Environment.getExternalStorageDirectory().getUsableSpace() / (1024 * 1024);
    }

    /**
     * The notice for the settings screen: "new firmware" while a .bin file waits in
     * AppConstant.FIRMWARE_DIR, else "".
     */
    public static String getVersionNotice(Context context) {
        // listFiles gives null when the folder is missing or cannot be read, hence the check.
        File[] files = new File(AppConstant.FIRMWARE_DIR).listFiles();
        if (files != null) {
            for (File file : files) {
                // The check is case sensitive, so a name ending in ".BIN" does not count.
                if (file.getName().endsWith(".bin")) {
                    return context.getString(R.string.firmware_ready);
                }
            }
        }
        return "";
    }
}
