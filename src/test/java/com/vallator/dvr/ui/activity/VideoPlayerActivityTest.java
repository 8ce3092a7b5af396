/*
 * Opens VideoPlayerActivity the way the recordings browser does. It passes a FileBrowser naming a
 * clip from the rule's card folder Normal/F, with the camera's HTTP path to that clip, then checks
 * playback, download, delete and the missing-clip path. setUp points CameraUrlBuilder at
 * CameraRule.HOST and subscribes the test to EventBus, so DeleteFileEvents land in deleted. Each
 * test's open builds the screen, and tearDown unsubscribes and destroys it. Private fields of the
 * player library and of the screen are read by reflection through field.
 */
package com.vallator.dvr.ui.activity;

import static com.vallator.dvr.CameraRule.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;
import com.vallator.dvr.CameraRule;
import com.vallator.dvr.R;
import com.vallator.dvr.event.DeleteFileEvent;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;
import dvr.oneed.com.ait_wifi_lib.config.AppEnv;
import dvr.oneed.com.ait_wifi_lib.config.CameraUrlBuilder;

/**
 * The video viewer, opened as the recordings browser opens it (a camera clip, its local folder and
 * "cycle"), against the camera stand-in and the video player stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    @Rule
    public CameraRule rule = new CameraRule();

    /**
     * JUnit makes a new instance per test, so this list starts empty in every test.
     */
    private final List<FileBrowser> deleted = new ArrayList<>();
    private File clip;
    private FileBrowser mediaFile;
    private Activity activity;
    private ActivityController<VideoPlayerActivity> controller;

    @Before
    public void setUp() {
        // The host is set before any screen is built, so URLs the screen derives point at the
        // rule's camera.
        new CameraUrlBuilder(RuntimeEnvironment.getApplication()).setIp(CameraRule.HOST);
        // This needs at least one file in Normal/F on the rule's card. Which file comes first does
        // not matter, since every test uses only the one taken here.
        clip = new File(rule.sdCard, "Normal/F").listFiles()[0];
        mediaFile = new FileBrowser();
        mediaFile.setFileName(clip.getName());
        // The /SD/Normal/F/ path mirrors the card folder the clip was read from, so a delete
        // through this URL can be checked on clip itself.
        mediaFile.setFilePath("http://" + CameraRule.HOST + "/SD/Normal/F/" + clip.getName());
        // EventBus refuses to register a subscriber that has no @Subscribe method; onDeleted is
        // that method.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // tearDown relies on open having set controller, and every test calls open.
        EventBus.getDefault().unregister(this);
        // the player stops, so the next test's screens find none playing
        controller.destroy();
    }

    @Subscribe
    public void onDeleted(DeleteFileEvent event) {
        // Only the event's file is kept, so deleteRemovesTheClipOnTheCameraAndCloses can compare
        // it with the FileBrowser it passed in.
        deleted.add(event.file);
    }

    @Test
    public void playsTheClipInALoop() {
        open(true);
        assertEquals(activity.getString(R.string.video_player),
                ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        // the player stand-in holds the URL and plays it once the camera serves it
        GSYBaseVideoPlayer player = activity.findViewById(R.id.video_view);
        // Playback has begun once the manager's private playingView is this very view, compared by
        // identity.
        await(() -> field(GSYVideoManager.class, GSYVideoManager.instance(), "playingView") == player);
        // getDeclaredField sees only fields declared on the given class, which is why the base
        // player class is named here rather than the view's runtime class.
        assertEquals(mediaFile.filePath, field(GSYBaseVideoPlayer.class, player, "url"));
        // The reflected value is a boxed Boolean, so it is compared with true through equals.
        assertEquals(true, field(GSYBaseVideoPlayer.class, player, "looping"));
    }

    @Test
    public void downloadSavesTheClipUnderItsNewName() throws Exception {
        open(true);
        // This snapshot may be null when the folder does not exist yet, and the filter below
        // allows for that.
        File[] before = new File(AppEnv.NORMAL_DIR).listFiles();
        activity.findViewById(R.id.ib_download).performClick();
        // The dialog shown right after the click is the download progress; its hiding on the next
        // lines marks the download as finished.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        await(() -> !progress.isShowing());
        // FILE<five digits of the time>..., the camera's bytes
        File[] saved = new File(AppEnv.NORMAL_DIR).listFiles((dir, n) -> n.matches("FILE\\d{5}" + clip.getName().substring(4))
                && (before == null || !Arrays.asList(before).contains(new File(dir, n))));
        assertEquals(1, saved.length);
        // The saved file must be byte-for-byte the file the camera served.
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(saved[0].toPath()));
    }

    @Test
    public void deleteRemovesTheClipOnTheCameraAndCloses() {
        open(true);
        activity.findViewById(R.id.ib_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_xhf_ok).performClick();
        // The screen finishes only once the camera's delete has succeeded, so this await is the
        // completion signal.
        await(activity::isFinishing);
        assertFalse(clip.exists());
        // Exactly one DeleteFileEvent must have been posted, and its file must equal the one
        // opened.
        assertEquals(Arrays.asList(mediaFile), deleted);
        assertEquals(activity.getString(R.string.rem_video_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeleteTheCameraRefusesKeepsTheClipAndTheScreen() {
        // another phone holds the camera: the delete is answered "503 Service Unavailable"
        rule.camera.setBusy(true);
        open(true);
        activity.findViewById(R.id.ib_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_xhf_ok).performClick();
        // The screen's private deleting flag clearing is the only sign that the refused request
        // has been handled; the checks below then run after that point.
        await(() -> !(Boolean) field(VideoPlayerActivity.class, activity, "deleting"));
        assertFalse(activity.isFinishing());
        assertTrue(deleted.isEmpty());
        assertTrue(clip.exists());
    }

    @Test
    public void aMissingClipSaysSoAndCloses() {
        open(false);
        assertEquals(activity.getString(R.string.video_Nonexitent), ShadowToast.getTextOfLatestToast());
        // Both checks run straight after setup, so the screen must toast and finish during its own
        // creation.
        assertTrue(activity.isFinishing());
    }

    private void open(boolean withClip) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("dir", AppEnv.NORMAL_DIR).putExtra("file_type", "cycle");
        if (withClip) {
            intent.putExtra("localMediaFile", mediaFile);
        }
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        activity = controller.get();
    }

    /**
     * Any reflective failure is turned into an AssertionError, so the test fails with the cause,
     * and callers need no checked exceptions.
     */
    private static Object field(Class<?> type, Object owner, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
