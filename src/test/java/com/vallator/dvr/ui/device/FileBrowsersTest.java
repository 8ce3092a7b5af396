/*
 * Exercises the two file browsers, DvrFileBrowserActivity with its loop and locked clip pages and
 * CaptureFileBrowserActivity with its photos, against CameraRule's camera, whose card folders
 * Normal/F, Event/F, Photo/F and Photo/R hold the files. open() builds a screen and waits until
 * the static DvrApp.isRequesting flag clears; page() finds a fragment once it has a view. Lists
 * are read back by binding every adapter position into a fresh holder (rows, then cells, then
 * files), while cell() finds the on-screen child to click. Expected names come from the card
 * folder itself, sorted newest first, and addFiles grows a folder with timestamped copies.
 * DvrApp.isRequesting is shared with the app: setUp clears it, and some tests set it to simulate a
 * request in flight.
 */
package com.vallator.dvr.ui.device;

import static com.vallator.dvr.CameraRule.await;
import static com.vallator.dvr.CameraRule.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.vallator.dvr.CameraRule;
import com.vallator.dvr.R;
import com.vallator.dvr.app.DvrApp;
import com.vallator.dvr.event.DeleteFileEvent;
import com.vallator.dvr.ui.activity.ImageDetailsActivity;
import com.vallator.dvr.ui.activity.VideoPlayerActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;
import dvr.oneed.com.ait_wifi_lib.config.AppEnv;
import dvr.oneed.com.ait_wifi_lib.config.CameraUrlBuilder;
import dvr.oneed.com.ait_wifi_lib.util.ConfigStore;

/**
 * The recordings browser (loop and locked clips) and the photo gallery against the camera
 * stand-in: lists, paging, select, download, delete, opening a file, and their error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class FileBrowsersTest {
    @Rule
    public CameraRule rule = new CameraRule();

    /**
     * Wildcarded so the same field can hold either browser screen.
     */
    private ActivityController<? extends FragmentActivity> controller;
    private FragmentActivity activity;

    @Before
    public void setUp() {
        // The builder is discarded at once, so the tests rely on the host set here outlasting it;
        // later builders in this class are made without setIp.
        new CameraUrlBuilder(RuntimeEnvironment.getApplication()).setIp(CameraRule.HOST);
        // A static flag that a test may leave set, which would hold back the next test's back
        // press and taps.
        DvrApp.isRequesting = false;
    }

    @Test
    public void recordingsInPlaybackLoopAndLockedTabsBackToPreview() {
        CycleVideoFragment loop = open(DvrFileBrowserActivity.class, CycleVideoFragment.class);
        // Opening playback moves the camera to Idlemode and stores "m_playback" as the app's
        // camera mode.
        assertTrue(cameraStatus().contains("status.mode=Idlemode"));
        assertEquals("m_playback", ConfigStore.getString(activity, "c_model", ""));
        List<String> rows = rows(loop);
        // The first row is a date header; "# 20" matches a year starting with 20.
        assertTrue(rows.get(0).startsWith("# 20"));
        assertEquals(names("Normal/F"), files(loop));
        // the locked clips load when their tab is shown
        ExigencyVideoFragment locked = page(ExigencyVideoFragment.class);
        // The locked page's fragment exists, but its list stays empty until its tab is selected.
        assertEquals(0, files(locked).size());
        ((ViewGroup) activity.findViewById(R.id.dvr_tab)).getChildAt(1).performClick();
        await(() -> names("Event/F").equals(files(locked)));
        // back, while a list request is in flight: the screen waits, then leaves playback
        DvrApp.isRequesting = true;
        activity.findViewById(R.id.fr_tv_left).performClick();
        assertFalse(activity.isFinishing());
        idle(4000);
        assertTrue(activity.isFinishing());
        await(() -> cameraStatus().contains("status.mode=Videomode"));
        assertEquals("m_preview", ConfigStore.getString(activity, "c_model", ""));
    }

    @Test
    public void loopClipsPageOnScrollAndReloadOnPull() throws IOException {
        // 10 clips two hours old join the 3 already there, giving 13; the first page shows 8, and
        // scrolling loads the other 5.
        addFiles("Normal/F", "FILE", ".MP4", 10, -7200000);
        CycleVideoFragment loop = open(DvrFileBrowserActivity.class, CycleVideoFragment.class);
        assertEquals(names("Normal/F").subList(0, 8), files(loop));
        scrollToEnd(loop);
        await(() -> files(loop).size() == 13);
        assertEquals(names("Normal/F"), files(loop));
        // The newest clip is dated now, so after the pull it heads the list, and the reload
        // returns to a single page of 8.
        String newest = addFiles("Normal/F", "FILE", ".MP4", 1, 0);
        pull(loop);
        await(() -> files(loop).contains(newest));
        assertEquals(names("Normal/F").subList(0, 8), files(loop));
    }

    @Test
    public void lockedClipsAskForTheNextPageOnceAtTheEnd() throws IOException {
        // 7 locked clips join the 3 already there, giving 10: a first page of 8 and a second of 2.
        addFiles("Event/F", "EMER", ".MP4", 7, -7200000);
        open(DvrFileBrowserActivity.class, CycleVideoFragment.class);
        ExigencyVideoFragment locked = page(ExigencyVideoFragment.class);
        ((ViewGroup) activity.findViewById(R.id.dvr_tab)).getChildAt(1).performClick();
        await(() -> files(locked).size() == 8);
        // a fling past the end: the list scrolls to its last row twice before the load starts
        scrollToEnd(locked);
        // Scrolling back and to the end again reaches the last row a second time while the load
        // may still be pending.
        list(locked).scrollBy(0, -200);
        scrollToEnd(locked);
        await(() -> files(locked).size() == 10);
        // After 3 s the list still matches the card exactly, so the second end reach caused no
        // duplicate rows and no busy toast.
        idle(3000);
        assertEquals(names("Event/F"), files(locked));
        assertNotEquals(activity.getString(R.string.dvr_system_busy), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectSelectAllCancelThenDeleteAfterConfirm() {
        CycleVideoFragment loop = open(DvrFileBrowserActivity.class, CycleVideoFragment.class);
        List<String> clips = files(loop);
        View toolBar = loop.getView().findViewById(R.id.share_tool_bar);
        // A long click enters selection mode, showing the toolbar and a box on every cell, with
        // only the pressed one checked.
        cell(loop, clips.get(0)).performLongClick();
        assertTrue(toolBar.isShown());
        assertEquals(clips.get(0) + " [x]", cells(loop).get(0));
        assertEquals(clips.get(1) + " [ ]", cells(loop).get(1));
        loop.getView().findViewById(R.id.tv_select_all).performClick();
        assertFalse(rows(loop).toString().contains("[ ]"));
        loop.getView().findViewById(R.id.tv_cancel_select).performClick();
        assertFalse(toolBar.isShown());
        // After cancel the cells are plain names again, because the boxes are hidden.
        assertEquals(clips, cells(loop));
        cell(loop, clips.get(0)).performLongClick();
        // In selection mode a plain click toggles a cell's box, so the first two clips are now
        // selected.
        cell(loop, clips.get(1)).performClick();
        loop.getView().findViewById(R.id.ib_delete).performClick();
        // Nothing is removed until the confirm dialog's OK is clicked.
        assertEquals(clips, files(loop));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_xhf_ok).performClick();
        // Only the third clip is left, both in the list and on the card.
        await(() -> files(loop).equals(clips.subList(2, 3)));
        assertEquals(clips.subList(2, 3), names("Normal/F"));
        assertFalse(toolBar.isShown());
    }

    @Test
    public void tapPlaysTheClipWithTheExtrasThePlayerReads() {
        CycleVideoFragment loop = open(DvrFileBrowserActivity.class, CycleVideoFragment.class);
        String clip = files(loop).get(1);
        cell(loop, clip).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player gets the clip's URL on the camera, built from the host, "/SD/", the folder
        // and the name.
        assertEquals("http://" + CameraRule.HOST + "/SD/Normal/F/" + clip,
                ((FileBrowser) play.getSerializableExtra("localMediaFile")).filePath);
        assertEquals(AppEnv.NORMAL_DIR, play.getStringExtra("dir"));
        assertEquals("cycle", play.getStringExtra("file_type"));
        ExigencyVideoFragment locked = page(ExigencyVideoFragment.class);
        ((ViewGroup) activity.findViewById(R.id.dvr_tab)).getChildAt(1).performClick();
        await(() -> files(locked).size() == 3);
        cell(locked, files(locked).get(0)).performClick();
        play = shadowOf(activity).getNextStartedActivity();
        assertEquals(files(locked).get(0), ((FileBrowser) play.getSerializableExtra("localMediaFile")).fileName);
        assertEquals(AppEnv.EVENT_DIR, play.getStringExtra("dir"));
        assertEquals("exigency", play.getStringExtra("file_type"));
    }

    @Test
    public void deleteInAViewerReachesTheList() {
        CycleVideoFragment loop = open(DvrFileBrowserActivity.class, CycleVideoFragment.class);
        List<String> clips = files(loop);
        cell(loop, clips.get(0)).performClick();
        FileBrowser shown = (FileBrowser) shadowOf(activity).getNextStartedActivity().getSerializableExtra("localMediaFile");
        // Stopping the screen stands for the player being in front when it deletes the clip.
        controller.pause().stop();
        // the player deleted the clip it showed
        DeleteFileEvent event = new DeleteFileEvent();
        event.file = shown;
        EventBus.getDefault().post(event);
        controller.restart().resume();
        // Asserted without waiting, so the list has already dropped the deleted clip by the time
        // the screen resumes.
        assertEquals(clips.subList(1, 3), files(loop));
    }

    @Test
    public void emptyFolderShowsAnEmptyListSilentCameraItsMessage() {
        for (File clip : new File(rule.sdCard, "Normal/F").listFiles()) {
            assertTrue(clip.delete());
        }
        CycleVideoFragment loop = open(DvrFileBrowserActivity.class, CycleVideoFragment.class);
        idle(1000);
        // With the folder empty, the list holds a single non-file row.
        assertEquals(1, rows(loop).size());
        // Once the camera stops answering, the locked tab's load shows the retry toast and its
        // list still holds a single non-file row.
        rule.camera.stop();
        ExigencyVideoFragment locked = page(ExigencyVideoFragment.class);
        ((ViewGroup) activity.findViewById(R.id.dvr_tab)).getChildAt(1).performClick();
        await(() -> activity.getString(R.string.rem_data_load_fail_retry).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, rows(locked).size());
    }

    @Test
    public void galleryTitleMenuSwitchesToTheRearCameraFolder() {
        // the camera is already on the rear one: picking it still lists its folder
        CameraUrlBuilder.fetchUrl(new CameraUrlBuilder(RuntimeEnvironment.getApplication()).rearCameraUrl());
        CapturePhotoFragment photos = open(CaptureFileBrowserActivity.class, CapturePhotoFragment.class);
        assertTrue(cameraStatus().contains("status.mode=Idlemode"));
        assertEquals(names("Photo/F"), files(photos));
        // The title's right icon is tapped through the window, and the popup menu it opens is read
        // from the application.
        tap(activity.findViewById(R.id.iv_right));
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.findViewById(R.id.switch_back).performClick();
        await(() -> names("Photo/R").equals(files(photos)));
        // The camera's status reports the rear source after the switch.
        assertTrue(cameraStatus().contains("Source=rear"));
    }

    @Test
    public void galleryPagesOnScrollOnceARefreshFindsAFullPage() throws IOException {
        CapturePhotoFragment photos = open(CaptureFileBrowserActivity.class, CapturePhotoFragment.class);
        assertEquals(3, files(photos).size());
        // 12 photos join the 3 already there, giving 15: the pull loads a first page of 10, and
        // scrolling adds the last 5.
        addFiles("Photo/F", "IMG_", ".JPG", 12, -7200000);
        pull(photos);
        await(() -> files(photos).size() == 10);
        scrollToEnd(photos);
        await(() -> files(photos).size() == 15);
        assertEquals(names("Photo/F"), files(photos));
    }

    @Test
    public void galleryDownloadsTheSelectedPhotosAndMarksThem() {
        CapturePhotoFragment photos = open(CaptureFileBrowserActivity.class, CapturePhotoFragment.class);
        List<String> names = files(photos);
        // The title's right button enters selection mode on the gallery.
        activity.findViewById(R.id.tv_right).performClick();
        assertTrue(photos.getView().findViewById(R.id.share_tool_bar).isShown());
        photos.getView().findViewById(R.id.tv_select_all).performClick();
        photos.getView().findViewById(R.id.ib_download).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        await(() -> !progress.isShowing());
        // The progress dialog's counter ends at the total, 3 of 3.
        assertEquals("(3/3)...", ((TextView) progress.findViewById(R.id.dialog_xhf_tv2)).getText().toString());
        List<String> marked = new ArrayList<>();
        for (String name : names) {
            marked.add(name + " " + activity.getString(R.string.media_downloaded));
            assertTrue(name, saved(name).length() > 0);
        }
        assertEquals(marked, cells(photos));
    }

    @Test
    public void galleryDownloadPausesWhileTheScreenIsAwayAndGoesOnWhenItReturns() {
        CapturePhotoFragment photos = open(CaptureFileBrowserActivity.class, CapturePhotoFragment.class);
        List<String> names = files(photos);
        int had = count(AppEnv.PHOTO_DIR);
        activity.findViewById(R.id.tv_right).performClick();
        photos.getView().findViewById(R.id.tv_select_all).performClick();
        // the stand-in answers under its lock: holding it keeps the first photo coming while the
        // screen leaves
        synchronized (rule.camera) {
            photos.getView().findViewById(R.id.ib_download).performClick();
            controller.pause();
        }
        idle(2000);
        // After 2 s away no photo has been saved, so the download waits while the screen is
        // paused.
        assertEquals(had, count(AppEnv.PHOTO_DIR));
        controller.resume();
        Dialog progress = ShadowDialog.getLatestDialog();
        await(() -> !progress.isShowing());
        assertEquals("(3/3)...", ((TextView) progress.findViewById(R.id.dialog_xhf_tv2)).getText().toString());
        // On resume all 3 photos are saved and marked.
        assertEquals(had + 3, count(AppEnv.PHOTO_DIR));
        for (String name : names) {
            assertTrue(name, cells(photos).contains(name + " " + activity.getString(R.string.media_downloaded)));
        }
    }

    @Test
    public void gallerySelectTappedBeforeItsPhotosAreShownDoesNothing() {
        controller = Robolectric.buildActivity(CaptureFileBrowserActivity.class).setup();
        activity = controller.get();
        // the screen goes away and back within its first 3 s, which closes its loading dialog
        controller.pause().resume();
        // The only check is that the screen stays open after the tap.
        tap(activity.findViewById(R.id.tv_right));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void loopListDownloadsTheSelectedClipsAndMarksThem() {
        CycleVideoFragment loop = open(DvrFileBrowserActivity.class, CycleVideoFragment.class);
        List<String> clips = files(loop);
        cell(loop, clips.get(0)).performLongClick();
        loop.getView().findViewById(R.id.tv_select_all).performClick();
        assertTrue(loop.getView().findViewById(R.id.ib_download).isShown());
        // list() returns null for a missing folder, so the count before the download is read as 0
        // in that case.
        String[] before = new File(AppEnv.NORMAL_DIR).list();
        loop.getView().findViewById(R.id.ib_download).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        await(() -> !progress.isShowing());
        assertEquals((before == null ? 0 : before.length) + 3, new File(AppEnv.NORMAL_DIR).list().length);
        for (String clip : clips) {
            assertTrue(clip, cells(loop).contains(clip + " " + activity.getString(R.string.media_downloaded)));
        }
    }

    @Test
    public void galleryTooLittleStorageStopsTheDownload() {
        // the photo folder is fixed before the storage moves
        assertTrue(AppEnv.PHOTO_DIR.startsWith("/"));
        CapturePhotoFragment photos = open(CaptureFileBrowserActivity.class, CapturePhotoFragment.class);
        String photo = files(photos).get(0);
        String[] before = new File(AppEnv.PHOTO_DIR).list();
        // a phone storage with no free space
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/proc"));
        cell(photos, photo).performLongClick();
        photos.getView().findViewById(R.id.ib_download).performClick();
        await(() -> activity.getString(R.string.rem_sdcard_memory_not_enough).equals(ShadowToast.getTextOfLatestToast()));
        idle(1000);
        String[] after = new File(AppEnv.PHOTO_DIR).list();
        // Both listings may be null; each is counted as 0, and the two counts must match.
        assertEquals(before == null ? 0 : before.length, after == null ? 0 : after.length);
    }

    @Test
    public void galleryTapOpensThePhotoViewerAlsoWhenTheCameraIsBusy() {
        CapturePhotoFragment photos = open(CaptureFileBrowserActivity.class, CapturePhotoFragment.class);
        String photo = files(photos).get(1);
        cell(photos, photo).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageDetailsActivity.class.getName(), view.getComponent().getClassName());
        // The position is the tapped photo's index, and the viewer reads its photos from the
        // fragment's static cache.
        assertEquals(1, view.getIntExtra("image_position", -1));
        assertEquals(AppEnv.PHOTO_DIR, view.getStringExtra("dir"));
        assertEquals(photo, CapturePhotoFragment.getCachedFiles().get(1).fileName);
        // while a request is in flight the viewer opens 3 s later, on the camera's photos still
        DvrApp.isRequesting = true;
        cell(photos, photo).performClick();
        // With a request in flight no viewer starts at once; it starts after 3 s, with the same
        // position and folder.
        assertNull(shadowOf(activity).getNextStartedActivity());
        idle(3000);
        view = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, view.getIntExtra("image_position", -1));
        assertEquals(AppEnv.PHOTO_DIR, view.getStringExtra("dir"));
    }

    /** Opens the screen and waits until its first page has had the camera's list. */
    private <T extends Fragment> T open(Class<? extends FragmentActivity> screen, Class<T> type) {
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        T page = page(type);
        // Runs after page(), so the fragment already exists when the flag is checked.
        await(() -> !DvrApp.isRequesting);
        return page;
    }

    private <T extends Fragment> T page(Class<T> type) {
        List<T> found = new ArrayList<>();
        // The check repeats until a matching fragment has a view; the first one found is returned.
        await(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) {
                    found.add(type.cast(f));
                }
            }
            return !found.isEmpty();
        });
        return found.get(0);
    }

    /** The camera's status reply (its mode: Videomode in preview, Idlemode in playback). */
    private static String cameraStatus() {
        return CameraUrlBuilder.fetchUrl(new CameraUrlBuilder(RuntimeEnvironment.getApplication()).previewStatusUrl());
    }

    /** The names of the files in a folder of the camera's card, newest first, as it lists them. */
    private List<String> names(String folder) {
        File[] in = new File(rule.sdCard, folder).listFiles();
        // Sorted by modification time, newest first, so the expected lists depend on the times
        // that addFiles sets.
        Arrays.sort(in, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        List<String> names = new ArrayList<>();
        for (File f : in) {
            names.add(f.getName());
        }
        return names;
    }

    /** n more files in a folder of the card, copies of one there, ago ms older than now; the last name. */
    private String addFiles(String folder, String prefix, String ext, int n, long ago) throws IOException {
        File dir = new File(rule.sdCard, folder);
        // The first file in the folder is the model, so the copies have real file content.
        File model = dir.listFiles()[0];
        SimpleDateFormat stamp = new SimpleDateFormat("yyMMdd-HHmmss");
        File f = null;
        for (int i = 0; i < n; i++) {
            // File i is i minutes older than the first; with ago -7200000 the first is two hours
            // old.
            long time = System.currentTimeMillis() + ago - i * 60000L;
            // The name is the prefix, the time as yyMMdd-HHmmss, the folder's last letter ("F"),
            // then the extension.
            f = new File(dir, prefix + stamp.format(new Date(time)) + folder.substring(folder.length() - 1) + ext);
            Files.copy(model.toPath(), f.toPath());
            // Without the timestamp, names() would sort the copies by copy time instead of by
            // their names' times.
            assertTrue(f.setLastModified(time));
        }
        // For n greater than 1 this is the oldest file added.
        return f.getName();
    }

    /** The photo's copy in the phone's photo folder (its name gets five digits after "IMG"). */
    private static File saved(String photo) {
        File[] in = new File(AppEnv.PHOTO_DIR).listFiles();
        for (File f : in == null ? new File[0] : in) {
            // For example, "IMG_X.JPG" drops its first three letters to "_X.JPG", giving the
            // pattern IMG, five digits, then "_X\.JPG".
            if (f.getName().matches("IMG\\d{5}" + photo.substring(3).replace(".", "\\."))) {
                return f;
            }
        }
        return null;
    }

    /** How many files a folder of the phone holds. */
    private static int count(String dir) {
        String[] in = new File(dir).list();
        // A missing folder lists as null and counts as 0.
        return in == null ? 0 : in.length;
    }

    private static RecyclerView list(Fragment page) {
        return page.getView().findViewById(R.id.xrv_media);
    }

    /**
     * Each row as the list draws it: "# date", a file's name with its state and check box
     * ("[ ]", "[x]"), and last the footer ("~ text").
     */
    private static List<String> rows(Fragment page) {
        RecyclerView list = list(page);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A new holder is bound for every position, so rows that are off screen are read too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View cell = holder.itemView;
            TextView name = cell.findViewById(R.id.tv_file_name);
            // Rows without a file name view are headers or the footer; only the last position is
            // labelled as the footer.
            if (name == null) {
                rows.add((i == adapter.getItemCount() - 1 ? "~ " : "# ") + ((TextView) cell).getText());
                continue;
            }
            TextView state = cell.findViewById(R.id.tv_download_state);
            CheckBox box = cell.findViewById(R.id.cb_select);
            // The download state is shown only when visible, and the box only in selection mode.
            rows.add(name.getText() + (state.getVisibility() == View.VISIBLE ? " " + state.getText() : "")
                    + (box.getVisibility() == View.VISIBLE ? box.isChecked() ? " [x]" : " [ ]" : ""));
        }
        return rows;
    }

    /** The file rows. */
    private static List<String> cells(Fragment page) {
        List<String> cells = new ArrayList<>();
        for (String row : rows(page)) {
            if (!row.startsWith("# ") && !row.startsWith("~ ")) {
                cells.add(row);
            }
        }
        return cells;
    }

    /** The names of the file rows. */
    private static List<String> files(Fragment page) {
        List<String> files = new ArrayList<>();
        for (String cell : cells(page)) {
            // The text before the first space is the name without its state or box.
            files.add(cell.split(" ")[0]);
        }
        return files;
    }

    /** The file's cell on the screen. */
    private static View cell(Fragment page, String name) {
        RecyclerView list = list(page);
        // Only laid-out children are searched, so the file must be scrolled into view first.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.tv_file_name);
            if (text != null && text.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not on the screen");
    }

    /** A finger's down and up at the view's centre, through the window as a touch comes. */
    private void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre in window coordinates, where the decor view hit-tests it as a real touch.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the click's posted work run before the test goes on.
        idle(100);
    }

    private static void scrollToEnd(Fragment page) {
        // The distance is far larger than any list here, so the list lands at its last row.
        list(page).scrollBy(0, 100000);
    }

    /** Scrolls the list to its top, pulls it down and lets go. */
    private static void pull(Fragment page) {
        list(page).scrollBy(0, -100000);
        View layout = page.getView().findViewById(R.id.refresh);
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        // The press starts near the top and drags 400 px down before letting go.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 410, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, 410, 0));
    }
}
