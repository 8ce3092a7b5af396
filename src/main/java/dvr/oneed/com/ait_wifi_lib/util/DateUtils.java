package dvr.oneed.com.ait_wifi_lib.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Dates of media files, in the form the camera's file list gives: "yyyy-MM-dd HH:mm:ss".
 */
public class DateUtils {

    /**
     * Reads the time a camera file name carries in its last twelve digits (yyMMddHHmmss), so
     * "FILE240131-083005.MP4", and its download copy "FILE12345240131-083005.MP4", both give
     * "2024-01-31 08:30:05". A name without such a time gives "".
     */
    public static String formatFromName(String fileName) {
        // Drops the extension, then every non-digit: "FILE240131-083005.MP4" gives "240131083005".
        String digits = fileName.replaceAll("\\.[^.]*$", "").replaceAll("\\D", "");
        if (digits.length() < 12) {
            return "";
        }
        // Not lenient, so digits such as a month of 13 fail to parse and return "" instead of
        // rolling over into the next year.
        SimpleDateFormat nameFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
        nameFormat.setLenient(false);
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    .format(nameFormat.parse(digits.substring(digits.length() - 12)));
        } catch (ParseException e) {
            return "";
        }
    }
}
