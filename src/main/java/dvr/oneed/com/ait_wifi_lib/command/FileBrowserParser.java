/*
 * Turns the camera's XML file listing into FileBrowser entries with a pull parser. Each file
 * element becomes one entry whose name, path, format, size and time come from its child tags. File
 * and thumbnail URLs are made absolute with the host from a CameraUrlBuilder built at
 * construction. fromStream delegates to parseFileList, and toJson returns null.
 */
package dvr.oneed.com.ait_wifi_lib.command;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;
import dvr.oneed.com.ait_wifi_lib.config.CameraUrlBuilder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class FileBrowserParser implements FileListCodec {
   private static final String TAG = "FileBrowserImpl";
   /**
    * Built once in the constructor; only its host is read, for the file and thumbnail URLs.
    */
   CameraUrlBuilder urlBuilder;

   @Override
   public List<FileBrowser> fromStream(InputStream stream) throws Exception {
      return parseFileList(stream);
   }

   public FileBrowserParser(Context context) {
      this.urlBuilder = new CameraUrlBuilder(context);
   }

   /**
    * Builds one entry per file element. A name, format, size or time tag that appears before any
    * file element throws NullPointerException, because browser is still null.
    */
   public ArrayList<FileBrowser> parseFileList(InputStream in) throws Exception {

      ArrayList<FileBrowser> fileList = new ArrayList<FileBrowser>();
      FileBrowser browser = null;

      XmlPullParser pullParser = Xml.newPullParser();
      pullParser.setInput(in, "UTF-8");
      int event = pullParser.getEventType();

      // Raw text of the latest name tag, kept for the thumbnail URL computed when the file element
      // closes.
      String path = null;
      while (event != XmlPullParser.END_DOCUMENT) {
         switch (event) {
            case XmlPullParser.START_DOCUMENT:
               // Resets to an empty list; nothing has been added before this first event.
               fileList = new ArrayList<FileBrowser>();
               break;
            case XmlPullParser.START_TAG:
               if (pullParser.getName().equals("file")) {
                  browser = new FileBrowser();

               } else if (pullParser.getName().equals("name")) {
                  pullParser.next();
                  String[] split = pullParser.getText().split("/");
                  if (split.length > 0) {
                     browser.setFileName(split[split.length - 1]);
                  }
                  path = pullParser.getText();
                  browser.setFilePath("http://" + urlBuilder.getHost() + pullParser.getText());
               } else if (pullParser.getName().equals("format")) {
                  FileBrowser.FileFormat format = browser.new FileFormat();
                  // Missing or empty attributes are skipped; a non-numeric fps or time throws
                  // NumberFormatException out of the parse. The format tag's text content becomes
                  // the file type.
                  if (!TextUtils.isEmpty(pullParser.getAttributeValue("", "size"))) {
                     format.setRatio(pullParser.getAttributeValue("", "size"));
                  }
                  if (!TextUtils.isEmpty(pullParser.getAttributeValue("", "fps"))) {
                     format.setfFps(Integer.parseInt(pullParser.getAttributeValue("", "fps")));
                  }
                  if (!TextUtils.isEmpty(pullParser.getAttributeValue("", "time"))) {
                     format.setfTime(Float.parseFloat(pullParser.getAttributeValue("", "time")));
                  }
                  browser.setmFileFormat(format);
                  pullParser.next();
                  browser.setFileType(pullParser.getText());
               } else if (pullParser.getName().equals("size")) {
                  pullParser.next();
                  // The size text must parse as a long, otherwise NumberFormatException ends the
                  // parse.
                  browser.setFileSize(Long.parseLong(pullParser.getText()));
               } else if (pullParser.getName().equals("time")) {
                  pullParser.next();
                  browser.setCreateTime(pullParser.getText());
               }
               break;
            case XmlPullParser.END_TAG:
               if (pullParser.getName().equals("file")) {
                  String thumbPath = null;
                  // Paths without "SD/" get "/thumb" prefixed to the full path. Otherwise
                  // everything up to and including the first "SD" folder is dropped, so
                  // "/SD/Normal/F/a.MP4" gives "/thumb/Normal/F/a.MP4".
                  if(path.indexOf("SD/")<0) {
                     thumbPath = "http://" + urlBuilder.getHost() + "/thumb" + path;
                  }else {
                     thumbPath = "http://" + urlBuilder.getHost() + "/thumb" + path.substring(path.indexOf("SD/")+2);
                  }
                  Log.i(TAG, "parse: 缩略图地址---"+thumbPath);
                  browser.setThumbPath(thumbPath);
                  fileList.add(browser);
                  // Cleared after adding, so the next file element fills a new object rather than
                  // the one already in the list.
                  browser = null;
               }
               break;
         }

         // After an inner next(), this step moves from the text node to its end tag, which the
         // END_TAG case ignores unless it closes a file.
         event = pullParser.next();
      }

      return fileList;
   }

   /**
    * No serialization is done here; always returns null.
    */
   @Override
   public String toJson(List<FileBrowser> list) throws Exception {
      return null;
   }
}
