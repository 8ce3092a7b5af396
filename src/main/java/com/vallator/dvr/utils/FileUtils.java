package com.vallator.dvr.utils;

import java.io.File;

/**
 * File names and deletes for local files and camera URLs.
 */
public class FileUtils {

    /**
     * The last segment of a path or URL, e.g. "FILE0001.MP4" for
     * "http://host/SD/Normal/F/FILE0001.MP4".
     */
    public static String getFileName(String pathOrUrl) {
        if (pathOrUrl == null) {
            return null;
        }
        // Without a slash the index is -1, so the whole string comes back. A trailing slash gives
        // "".
        return pathOrUrl.substring(pathOrUrl.lastIndexOf('/') + 1);
    }

    /**
     * Deletes the local file; false when there is none (a null path or a URL included).
     */
    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // isFile is false for folders, for missing files and for URLs, so none of them is deleted.
        return file.isFile() && file.delete();
    }
}
