/*
 * Converts a list of FileBrowser entries from an input stream and back out to JSON text; both
 * directions may throw any Exception.
 */
package dvr.oneed.com.ait_wifi_lib.command;

import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;

import java.io.InputStream;
import java.util.List;

public interface FileListCodec {
    List<FileBrowser> fromStream(InputStream inputStream) throws Exception;

    String toJson(List<FileBrowser> list) throws Exception;
}
