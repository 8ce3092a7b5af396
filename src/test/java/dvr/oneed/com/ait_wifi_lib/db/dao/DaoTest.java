/*
 * Robolectric tests that store, find, update and delete rows through FileBrowserDao and DeviceDao,
 * both built on the application context. Before each test, setUp deletes a "DVR" entry under
 * AppEnv.ROOT_DIR. After each test, tearDown calls clear() on the SqLiteDao singleton. The helpers
 * file() and device() build the beans each test stores.
 */
package dvr.oneed.com.ait_wifi_lib.db.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import dvr.oneed.com.ait_wifi_lib.bean.Device;
import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;
import dvr.oneed.com.ait_wifi_lib.config.AppEnv;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // File.delete returns false rather than throwing when the path is absent (or is a
        // directory that is not empty), and the result is ignored here.
        new File(AppEnv.ROOT_DIR + "DVR").delete();
    }

    @After
    public void tearDown() {
        SqLiteDao.getInstance().clear();
    }

    @Test
    public void fileBrowserDaoStoresFindsUpdatesAndDeletes() {
        FileBrowserDao dao = new FileBrowserDao(context);
        FileBrowser clip = file("FILE240131-083005.MP4");
        // FileFormat is an inner class of FileBrowser, so it needs an enclosing instance, here the
        // clip.
        FileBrowser.FileFormat format = clip.new FileFormat();
        format.setRatio("1920x1080");
        format.setfFps(30);
        clip.setmFileFormat(format);
        FileBrowser photo = file("IMG_240131-083005.JPG");
        photo.setDownload_status(1);

        dao.addFile(clip);
        // The list repeats clip's name with no format set. The count of 2 and the format checks
        // below require that a duplicate name neither adds a row nor overwrites clip's stored
        // format.
        dao.addFiles(new ArrayList<>(Arrays.asList(file("FILE240131-083005.MP4"), photo)));
        assertEquals(2, dao.getAllFiles().size());
        FileBrowser found = dao.findByFileName("FILE240131-083005.MP4");
        assertEquals("http://host/SD/FILE240131-083005.MP4", found.getFilePath());
        assertEquals("1920x1080", found.getmFileFormat().getRatio());
        assertEquals(30, found.getmFileFormat().getfFps());
        // Only photo has download_status 1, so it must be the first and only downloaded file.
        assertEquals("IMG_240131-083005.JPG", dao.getDownloadedFiles().get(0).fileName);

        // Marking clip as deleted through updateFile must make it show up in getDeletedFiles.
        clip.setDelect_status(1);
        dao.updateFile(clip);
        assertEquals("FILE240131-083005.MP4", dao.getDeletedFiles().get(0).fileName);

        dao.clearAll();
        assertTrue(dao.getAllFiles().isEmpty());
    }

    @Test
    public void deviceDaoStoresFindsUpdatesAndDeletes() {
        DeviceDao dao = new DeviceDao(context);
        Device chosen = device("DC-XR1-e-one", 1);
        dao.addDevice(chosen);
        dao.addDevice(device("DC-XR1-e-two", 0));
        // Only the first device has selectStatus 1, so it is the one getSelectedDevice must
        // return.
        assertEquals("DC-XR1-e-one", dao.getSelectedDevice().getSsid());

        chosen.setPwd("87654321");
        dao.updateDevice(chosen);
        assertEquals("87654321", dao.findBySsid("DC-XR1-e-one").getPwd());

        dao.deleteBySsid("DC-XR1-e-one");
        assertNull(dao.findBySsid("DC-XR1-e-one"));
        assertEquals(1, dao.getAllDevices().size());
        // The remaining device has selectStatus 0, so once the selected one is deleted no device
        // is selected.
        assertNull(dao.getSelectedDevice());
    }

    private static FileBrowser file(String name) {
        FileBrowser file = new FileBrowser();
        file.setFileName(name);
        file.setFilePath("http://host/SD/" + name);
        file.setCreateTime("2024-01-31 08:30:05");
        return file;
    }

    private static Device device(String ssid, int selected) {
        Device device = new Device();
        device.setSsid(ssid);
        device.setPwd("12345678");
        device.setSelectStatus(selected);
        return device;
    }
}
