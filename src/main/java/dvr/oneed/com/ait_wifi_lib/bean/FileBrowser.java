/*
 * A row of a grouped media list for one file, with public fields for selection and download
 * progress next to the stored data. SqLiteDao keeps it in captureInfo keyed by fileName and
 * spreads the optional FileFormat over three columns. Equality, hashing and ordering all read
 * fields through text(), so a null name or time counts as the empty string.
 */
package dvr.oneed.com.ait_wifi_lib.bean;

import java.io.Serializable;

/**
 * A photo or clip, on the camera or on the phone. Two entries are the same file when their names
 * match; they sort newest first by createTime ("yyyy-MM-dd HH:mm:ss"), then by name.
 */
public class FileBrowser extends ListItem implements Comparable<FileBrowser> {
    /**
     * The file's identity: equals, hashCode and the database row match all use it.
     */
    public String fileName;
    public String filePath;
    public boolean selector;
    public boolean showSelector;
    public boolean isDownloading;
    public boolean isWaitForDownload;
    public int progress;
    // 1: downloaded to the phone
    public int downLoadStatus;
    /**
     * 1 marks the rows SqLiteDao.getDeletedFiles returns.
     */
    private int delectStatus;
    private String thumbPath;
    private String createTime;
    /**
     * Written to the database as decimal text and read back with getLong.
     */
    private long fileSize;
    private String fileType;
    /**
     * Null when the stored row has no fps value. FileFormat is a non-static inner class, so
     * SqLiteDao builds one as file.new FileFormat(), bound to this file.
     */
    private FileFormat mFileFormat;

    /**
     * Picture size, frame rate and length of a clip, from the format tag of the camera's list.
     */
    public class FileFormat implements Serializable {
        private String ratio;
        private int fFps;
        private float fTime;

        public String getRatio() {
            return ratio;
        }

        public void setRatio(String ratio) {
            this.ratio = ratio;
        }

        public int getfFps() {
            return fFps;
        }

        public void setfFps(int fFps) {
            this.fFps = fFps;
        }

        public float getfTime() {
            return fTime;
        }

        public void setfTime(float fTime) {
            this.fTime = fTime;
        }
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public FileFormat getmFileFormat() {
        return mFileFormat;
    }

    public void setmFileFormat(FileFormat mFileFormat) {
        this.mFileFormat = mFileFormat;
    }

    public int getDownload_status() {
        return downLoadStatus;
    }

    public void setDownload_status(int status) {
        this.downLoadStatus = status;
    }

    public int getDelect_status() {
        return delectStatus;
    }

    public void setDelect_status(int status) {
        this.delectStatus = status;
    }

    /**
     * The day part of createTime, e.g. "2024-01-31"; "" when the time is unknown.
     */
    public String getShortDate() {
        if (createTime == null) {
            return "";
        }
        // A value with no space comes back whole; null gives "" (checked above).
        int space = createTime.indexOf(' ');
        return space < 0 ? createTime : createTime.substring(0, space);
    }

    @Override
    public int compareTo(FileBrowser other) {
        // The operands are swapped, so the order is descending. Plain string order matches time
        // order only because the "yyyy-MM-dd HH:mm:ss" text is fixed-width. Equal times fall back
        // to name, also descending, so FILE0002 comes before FILE0001.
        int byTime = text(other.createTime).compareTo(text(createTime));
        return byTime != 0 ? byTime : text(other.fileName).compareTo(text(fileName));
    }

    /**
     * Mapping null to "" puts files with no time last: "" is the smallest string, and the order is
     * reversed.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }

    @Override
    public boolean equals(Object o) {
        // Two files with null names are equal; hashCode uses the same text so hash-based sets
        // agree.
        return o instanceof FileBrowser && text(fileName).equals(text(((FileBrowser) o).fileName));
    }

    @Override
    public int hashCode() {
        return text(fileName).hashCode();
    }
}
