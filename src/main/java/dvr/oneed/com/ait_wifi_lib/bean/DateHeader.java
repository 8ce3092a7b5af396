package dvr.oneed.com.ait_wifi_lib.bean;

/**
 * The date row put before the files of one day in a grouped list.
 */
public class DateHeader extends ListItem {
    private String date;

    public DateHeader(String date) {
        this.date = date;
        // Type 1 marks a header row. File rows use 2, as ListItem describes.
        this.itemType = 1;
    }

    public String getDate() {
        return date;
    }
}
