/*
 * Tests the photo viewer as a user drives it. setUp lists the photos on the camera's SD folder,
 * wraps Glide's String loader to record every URL it is asked for, and subscribes to
 * DeleteFileEvent. Each test then opens ImageDetailsActivity by one of two routes. The gallery
 * route puts the list into CapturePhotoFragment's static cache. The live-screen route passes a
 * one-file list in the intent. The test then clicks delete, download or share and checks the
 * title's "n/m" counter, the SD folder, the recorded events, toasts and intents.
 */
package com.vallator.dvr.ui.activity;

import static com.vallator.dvr.CameraRule.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.bm.library.PhotoView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamStringLoader;
import com.vallator.dvr.CameraRule;
import com.vallator.dvr.R;
import com.vallator.dvr.event.DeleteFileEvent;
import com.vallator.dvr.ui.device.CapturePhotoFragment;
import com.vallator.dvr.ui.device.UdpService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;
import dvr.oneed.com.ait_wifi_lib.config.AppEnv;
import dvr.oneed.com.ait_wifi_lib.config.CameraUrlBuilder;

/**
 * The photo viewer, opened as the gallery opens it (its photo list, the position, the photo folder)
 * or as the live screen's share button does (one photo just downloaded), against the camera stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageDetailsActivityTest {
    @Rule
    public CameraRule rule = new CameraRule();

    /** What Glide was asked to load, and the files the viewer reported deleted. */
    private final List<String> loaded = Collections.synchronizedList(new ArrayList<>());
    /**
     * Filled by onDeleted, one entry per DeleteFileEvent, in posting order; the delete tests count
     * it to know a delete went through.
     */
    private final List<FileBrowser> deleted = new ArrayList<>();
    private ArrayList<FileBrowser> photos;
    private Activity activity;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // Points the camera URL builder at the rule's host, the same address the Wi-Fi gateway
        // reports.
        new CameraUrlBuilder(app).setIp(CameraRule.HOST);
        // the camera's photos as the gallery lists them: "http://" + host + camera path
        photos = new ArrayList<>();
        String[] names = new File(rule.sdCard, "Photo/F").list();
        // File.list() gives no fixed order, so sorting makes photos.get(i) the same photo in every
        // run; the tests expect three, so the pager shows "n/3".
        Arrays.sort(names);
        for (String name : names) {
            photos.add(file("http://" + CameraRule.HOST + "/SD/Photo/F/" + name));
        }
        // Each model string is recorded before the fetcher is built, and the standard
        // StreamStringLoader does the real fetch. Tests can then see which URLs were loaded
        // without changing what is displayed.
        Glide.get(app).register(String.class, InputStream.class, new ModelLoaderFactory<String, InputStream>() {
            @Override
            public ModelLoader<String, InputStream> build(Context context, GenericLoaderFactory factories) {
                ModelLoader<String, InputStream> loader = new StreamStringLoader(context);
                return (model, width, height) -> {
                    loaded.add(model);
                    return loader.getResourceFetcher(model, width, height);
                };
            }

            @Override
            public void teardown() {
            }
        });
        // Unregistered in tearDown so a finished test's instance no longer collects events posted
        // by the next one.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onDeleted(DeleteFileEvent event) {
        deleted.add(event.file);
    }

    @Test
    public void showsTheGalleryPhotosInAPager() {
        // The position is zero-based and the title is one-based: position 1 of three photos shows
        // "2/3".
        openFromGallery(1);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/3", title());
        assertTrue(pager.getChildAt(0) instanceof PhotoView);
        // the camera's photos aren't on the phone: nothing to share
        assertFalse(activity.findViewById(R.id.fr_tv_right).isShown());
        // the page shown and its neighbours, from the camera
        await(() -> loaded.containsAll(Arrays.asList(photos.get(0).filePath, photos.get(1).filePath,
                photos.get(2).filePath)));
        swipeTo(2);
        assertEquals("3/3", title());
    }

    @Test
    public void deleteRemovesThePhotoShownFromTheCameraAndClosesAfterTheLast() {
        openFromGallery(0);
        // Deleting at position 0 should post the photo shown rather than the neighbouring page the
        // pager has already built.
        delete();
        await(() -> deleted.size() == 1);
        // the photo shown, not the neighbour built after it
        assertEquals(photos.get(0), deleted.get(0));
        assertFalse(onCamera(photos.get(0)));
        assertTrue(onCamera(photos.get(1)));
        assertEquals(activity.getString(R.string.rem_video_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals("1/2", title());
        // After the first delete the list is [photo 1, photo 2] at "1/2". Page 1 is photo 2;
        // deleting it leaves [photo 1] at "1/1". The last delete empties the list and the viewer
        // closes.
        swipeTo(1);
        delete();
        await(() -> deleted.size() == 2);
        assertEquals(photos.get(2), deleted.get(1));
        assertEquals("1/1", title());
        delete();
        await(() -> deleted.size() == 3);
        assertFalse(onCamera(photos.get(1)));
        assertEquals(activity.getString(R.string.photo_delete_complete), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDeleteThatNeverReachesTheCameraKeepsThePhoto() {
        openFromGallery(0);
        // the phone loses the camera
        rule.camera.stop();
        // With the server stopped the delete request cannot be answered. Two seconds of looper
        // time let it fail, and then no event, the same count and the file still on the SD card
        // show that nothing was removed.
        delete();
        CameraRule.idle(2000);
        assertTrue(deleted.isEmpty());
        assertEquals("1/3", title());
        assertTrue(onCamera(photos.get(0)));
    }

    @Test
    public void deleteRemovesTheLiveScreensPhotoFromThePhone() throws Exception {
        File photo = downloaded(photos.get(0));
        openFromLiveScreen(photo);
        assertEquals("1/1", title());
        delete();
        // The only photo is gone, so the viewer finishes; await runs the looper until it does.
        await(activity::isFinishing);
        assertFalse(photo.exists());
        // Deleting the phone's copy leaves the camera's file in place.
        assertTrue(onCamera(photos.get(0)));
    }

    @Test
    public void downloadSavesThePhotoShown() throws Exception {
        openFromGallery(0);
        swipeTo(2);
        // A snapshot of the folder, which may be absent (null), so files left by earlier tests are
        // not counted as this download.
        File[] before = new File(AppEnv.PHOTO_DIR).listFiles();
        activity.findViewById(R.id.ib_share).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        await(() -> !progress.isShowing());
        // saved as IMG<five digits of the time>_..., the camera's bytes
        String name = photos.get(2).fileName;
        // substring(3) drops the camera name's first three characters. A name "ABC_3.JPG" must
        // therefore be saved as "IMG" + five digits + "_3.JPG", e.g. "IMG12345_3.JPG".
        File[] saved = new File(AppEnv.PHOTO_DIR).listFiles((dir, n) -> n.matches("IMG\\d{5}" + name.substring(3))
                && (before == null || !Arrays.asList(before).contains(new File(dir, n))));
        assertEquals(1, saved.length);
        // The saved copy must hold exactly the camera's bytes.
        assertArrayEquals(Files.readAllBytes(new File(rule.sdCard, "Photo/F/" + name).toPath()),
                Files.readAllBytes(saved[0].toPath()));
    }

    @Test
    public void shareOpensTheChooserWithTheLiveScreensPhoto() throws Exception {
        File photo = downloaded(photos.get(1));
        openFromLiveScreen(photo);
        // the title bar's share icon
        View share = activity.findViewById(R.id.fr_tv_right);
        // For a file already on the phone the title bar's share icon is visible; the gallery test
        // checks it is hidden for camera photos.
        assertTrue(share.isShown());
        share.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(photo), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Sharing also stops UdpService, which shows up as the activity's next stopped service.
        assertEquals(UdpService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    private void openFromGallery(int position) {
        try {
            Field cache = CapturePhotoFragment.class.getDeclaredField("sharedFileList");
            cache.setAccessible(true);
            // A copy, so the entries the viewer removes on delete don't shift the indexes of
            // photos the assertions use.
            cache.set(null, new ArrayList<>(photos));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        open(new Intent().putExtra("image_position", position).putExtra("dir", AppEnv.PHOTO_DIR));
    }

    private void openFromLiveScreen(File photo) {
        ArrayList<FileBrowser> list = new ArrayList<>(Collections.singletonList(file(photo.getPath())));
        open(new Intent().putExtra("localMediaFileList", list).putExtra("image_position", 0)
                .putExtra("dir", AppEnv.PHOTO_DIR));
    }

    private void open(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), ImageDetailsActivity.class);
        // setup() runs create, start and resume; the idle lets posted work and the first camera
        // replies finish before the test looks.
        activity = Robolectric.buildActivity(ImageDetailsActivity.class, intent).setup().get();
        CameraRule.idle(500);
    }

    /** A swipe that has settled on page (Robolectric draws no frames to run the pager's scroll). */
    private void swipeTo(int page) {
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(page, false);
    }

    private void delete() {
        activity.findViewById(R.id.ib_delete).performClick();
        // The delete button only opens a confirmation dialog; pressing its OK starts the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_xhf_ok).performClick();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.tv_title)).getText().toString();
    }

    private boolean onCamera(FileBrowser photo) {
        // Looks at the SD folder directly, so the check does not depend on the camera's replies.
        return new File(rule.sdCard, "Photo/F/" + photo.fileName).exists();
    }

    /** A copy of the camera's photo in the photo folder, as the live screen downloads it. */
    private File downloaded(FileBrowser photo) throws Exception {
        File copy = new File(AppEnv.PHOTO_DIR, photo.fileName);
        copy.getParentFile().mkdirs();
        // REPLACE_EXISTING, since PHOTO_DIR is a fixed folder and a copy left by an earlier test
        // would otherwise make the copy fail.
        Files.copy(new File(rule.sdCard, "Photo/F/" + photo.fileName).toPath(), copy.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        return copy;
    }

    private static FileBrowser file(String path) {
        FileBrowser f = new FileBrowser();
        f.setFilePath(path);
        // The name is the last path segment, for a camera URL as well as for a phone path, so
        // onCamera and the download name check can use fileName.
        f.setFileName(new File(path).getName());
        return f;
    }
}
