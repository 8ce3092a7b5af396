package dvr.oneed.com.ait_wifi_lib.bean;

import java.io.Serializable;

/**
 * One row of a grouped media list: a DateHeader (itemType 1) or a FileBrowser (itemType 2).
 */
public abstract class ListItem implements Serializable {
    /**
     * DateHeader sets 1. Readers use the value to tell header rows from file rows.
     */
    public int itemType;
}
