/*
 * Checks FileOperation's local listing and merging against a temporary folder. listImages and
 * listVideos pick media files by name, and listImages orders them by the time in the name.
 * listLocalFiles also deletes over-long media files and marks the rest downloaded, and
 * mergeAndGroupByDate turns two file lists into rows with a DateHeader before each day's files.
 */
package dvr.oneed.com.ait_wifi_lib.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import dvr.oneed.com.ait_wifi_lib.bean.DateHeader;
import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;
import dvr.oneed.com.ait_wifi_lib.bean.ListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileOperationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final FileOperation op = FileOperation.getInstance();

    @Test
    public void listsImagesAndVideosNewestFirstAndDropsOverLongLocalNames() throws Exception {
        // IMG_x.Jpg has no readable time and notes.txt is not media, so neither is listed; both
        // the .JPG and the .jpg image are kept.
        for (String name : new String[]{"IMG_240131-083005.JPG", "IMG_240201-090000.jpg", "IMG_x.Jpg",
                "FILE240131-083005.MP4", "notes.txt", "FILE12345240131-083005.MP4"}) {
            tmp.newFile(name);
        }
        String dir = tmp.getRoot().getPath();

        List<FileBrowser> images = op.listImages(dir);
        assertEquals(Arrays.asList("IMG_240201-090000.jpg", "IMG_240131-083005.JPG"), names(images));
        // The name IMG_240201-090000 gives 2024-02-01 09:00:00, read as yyMMdd-HHmmss.
        assertEquals("2024-02-01 09:00:00", images.get(0).getCreateTime());
        // The 26-character clip name still lists as a video; only the local listing removes it.
        assertEquals(Arrays.asList("FILE240131-083005.MP4", "FILE12345240131-083005.MP4"),
                names(op.listVideos(dir)));

        // the local listing deletes media names over 21 characters and marks the rest downloaded
        List<FileBrowser> local = op.listLocalFiles(dir);
        assertEquals(Arrays.asList("IMG_240201-090000.jpg", "IMG_240131-083005.JPG", "FILE240131-083005.MP4"),
                names(local));
        // downLoadStatus 1 marks the file as already downloaded.
        assertEquals(1, local.get(0).downLoadStatus);
        assertFalse(new File(dir, "FILE12345240131-083005.MP4").exists());
    }

    @Test
    public void aClipsThumbnailIsItsTmpFile() throws Exception {
        tmp.newFile("FILE240131-083005.MP4");
        // The thumb path swaps .MP4 for .TMP in the same folder.
        assertEquals(new File(tmp.getRoot(), "FILE240131-083005.TMP").getPath(),
                op.listVideos(tmp.getRoot().getPath()).get(0).getThumbPath());
    }

    @Test
    public void mergesWithoutDuplicatesAndGroupsByDate() {
        ArrayList<FileBrowser> remote = new ArrayList<>(Arrays.asList(
                file("A.JPG", "2024-01-31 08:30:05"), file("B.JPG", "2024-02-01 09:00:00")));
        ArrayList<FileBrowser> local = new ArrayList<>(Arrays.asList(
                file("A.JPG", "2024-01-31 08:30:05"), file("C.JPG", "2024-01-31 10:00:00")));
        ArrayList<ListItem> rows = new ArrayList<>();

        // A.JPG is in both lists but yields one row. Days run newest first, headers have itemType
        // 1 and files 2, and within 2024-01-31 C.JPG at 10:00 comes before A.JPG at 08:30.
        op.mergeAndGroupByDate(remote, local, rows);

        List<String> shown = new ArrayList<>();
        for (ListItem row : rows) {
            shown.add(row instanceof DateHeader ? ((DateHeader) row).getDate() + "/" + row.itemType
                    : ((FileBrowser) row).fileName + "/" + row.itemType);
        }
        assertEquals(Arrays.asList("2024-02-01/1", "B.JPG/2", "2024-01-31/1", "C.JPG/2", "A.JPG/2"), shown);
    }

    private static FileBrowser file(String name, String time) {
        FileBrowser file = new FileBrowser();
        file.setFileName(name);
        file.setCreateTime(time);
        return file;
    }

    private static List<String> names(List<FileBrowser> files) {
        List<String> names = new ArrayList<>();
        for (FileBrowser file : files) {
            names.add(file.fileName);
        }
        return names;
    }
}
