/*
 * Drives DeviceActivity, the live screen, against CameraRule's camera. open builds it with the
 * entry screen's extras. Tests press its controls, then ask the camera directly through
 * camera(url) what state the screen left it in: preview stream, mode, recording, and front or rear
 * source. Background work is polled with CameraRule.await, and tests whose captured files must
 * reach the phone call startUdpService first. setUp fakes mounted storage and registers media info
 * for the record sound. tearDown pauses and stops the screen unless a test already did, then
 * destroys it and any service it ran.
 */
package com.vallator.dvr.ui.device;

import static android.os.Looper.getMainLooper;
import static com.vallator.dvr.CameraRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.vallator.dvr.CameraRule;
import com.vallator.dvr.R;
import com.vallator.dvr.constant.AppConstant;
import com.vallator.dvr.ui.activity.ImageDetailsActivity;
import com.vallator.dvr.ui.activity.MainDeviceActivity;
import com.vallator.dvr.ui.activity.VideoPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;
import dvr.oneed.com.ait_wifi_lib.config.AppEnv;
import dvr.oneed.com.ait_wifi_lib.config.CameraUrlBuilder;
import dvr.oneed.com.ait_wifi_lib.util.ConfigStore;

/**
 * The live screen against the camera stand-in, opened with the extras the entry screen passes:
 * preview, recording, photo and clip lock, the new file's download and share, the camera switch,
 * the screens it opens, the firmware badge, and leaving.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {
    @Rule
    public CameraRule rule = new CameraRule();

    private Application app;
    private CameraUrlBuilder urls;
    private ActivityController<DeviceActivity> controller;
    private DeviceActivity activity;
    private ServiceController<UdpService> udp;
    /**
     * Set by tests that stop the screen themselves, so tearDown does not pause and stop it a
     * second time.
     */
    private boolean stopped;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        urls = new CameraUrlBuilder(app);
        // Storage starts out mounted; noStorageNoDownload unmounts it later to see the download
        // refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // ShadowMediaPlayer needs media info for a data source before it can play it. This gives
        // the raw record sound a 500 ms duration and no preparation delay, so recordSoundPlayer
        // can start playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName()
                + "/" + R.raw.record_short), new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @After
    public void tearDown() {
        // controller is non-null here because every test calls open.
        if (!stopped) {
            controller.pause().stop();
        }
        controller.destroy();
        if (udp != null) {
            udp.destroy();
        }
    }

    @Test
    public void resumeStartsUdpServiceAndPreview() {
        // Turning the stream off beforehand means the preview that follows must be started by the
        // screen itself.
        camera(urls.switchPreviewModeUrl("off"));
        open();
        Intent service;
        boolean udpStarted = false;
        // Each getNextStartedService call removes one entry, so this loop drains every service the
        // screen started and notes whether UdpService was among them.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            udpStarted |= service.getComponent().getClassName().equals(UdpService.class.getName());
        }
        assertTrue(udpStarted);
        awaitPreview();
        assertTrue(GSYVideoManager.instance().isPlaying());
        assertTrue(camera(urls.previewStatusUrl()).contains("Stream=on"));
        assertEquals(app.getString(R.string.dvr_green_preview), text(R.id.green_parent_title));
    }

    @Test
    public void tapOnPreviewTakesCameraOutOfPlaybackFirst() {
        // The camera is put into playback beforehand, so the tap has to return it to video mode
        // before any preview can play.
        camera(urls.enterPlaybackUrl());
        open();
        activity.findViewById(R.id.start_play_preview).performClick();
        await(() -> camera(urls.previewStatusUrl()).contains("mode=Videomode"));
        awaitPreview();
    }

    @Test
    public void threeFailedTriesShowTheDebugTitle() {
        open();
        View play = activity.findViewById(R.id.start_play_preview);
        play.performClick();
        play.performClick();
        play.performClick();
        // the replies come in while the screen's clock stands, so no retry starts the preview
        String debug = app.getString(R.string.dvr_preview_debug);
        // This uses a real-time limit of 10 s, since the main looper's clock does not move in this
        // test.
        long end = System.currentTimeMillis() + 10000;
        while (!debug.equals(text(R.id.green_parent_title))) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle runs only tasks already due on the main looper; the clock stays put, so delayed
            // retries never fire while the background replies are handled.
            shadowOf(getMainLooper()).idle();
            sleep();
        }
    }

    @Test
    public void standbyCameraStartsRecordingAndRemainingTimeShowsRecMark() {
        open();
        View rec = activity.findViewById(R.id.show_rec);
        // Nothing in the test starts recording: the screen does so on its own when the camera is
        // on standby.
        await(() -> camera(urls.previewStatusUrl()).contains("record=Recording"));
        await(() -> rec.getVisibility() == View.VISIBLE);
        // Stopping from the test, behind the screen's back, leaves the remaining-time reply as the
        // only way the screen can learn of it; the mark goes INVISIBLE, not GONE.
        camera(urls.stopRecordUrl());
        await(() -> rec.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void capturePagerTakesPhotoAndLocksClip() {
        open();
        awaitRecording();
        ViewPager pager = activity.findViewById(R.id.capture_pager);
        page(R.drawable.dvr_capture_bt).performClick();
        // This waits until the camera's front photo folder holds four files.
        await(() -> rule.sdCard.toPath().resolve("Photo/F").toFile().list().length == 4);
        // The video-lock page is made current before its image is tapped, as a user would have to
        // do.
        pager.setCurrentItem(1);
        page(R.drawable.dvr_capture_video_bt).performClick();
        await(() -> activity.captureLoadingDialog.isShowing());
        assertEquals(app.getString(R.string.dvr_catch_video_do_1),
                ((TextView) activity.captureLoadingDialog.findViewById(R.id.message_title)).getText().toString());
        // The lock plays the record sound, which setUp's media info lets the shadow player run.
        assertTrue(activity.recordSoundPlayer.isPlaying());
        assertEquals(4, rule.sdCard.toPath().resolve("Event/F").toFile().list().length);
    }

    @Test
    public void failedCapturesSayTheyFailed() {
        open();
        awaitRecording();
        // The camera turns busy only after recording is established, so it is the two capture
        // requests that are refused.
        rule.camera.setBusy(true);
        page(R.drawable.dvr_capture_bt).performClick();
        awaitToast(R.string.dvr_catch_pic_fail);
        page(R.drawable.dvr_capture_video_bt).performClick();
        awaitToast(R.string.dvr_catch_video_fail);
    }

    @Test
    public void capturedFilesReachThePhoneAndOpenFromTheSharePanel() {
        open();
        // Without the service running, the camera's notices of new files reach no one, and neither
        // share panel would show.
        startUdpService();
        awaitRecording();
        View share = activity.findViewById(R.id.minute_share_parent);
        page(R.drawable.dvr_capture_bt).performClick();
        await(() -> share.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.dvr_jpg_downLoad_ok), ShadowToast.getTextOfLatestToast());
        // The camera names files by time, so the newest name on its card is this capture; the
        // phone stores it under the same name in PHOTO_DIR.
        File photo = new File(AppEnv.PHOTO_DIR, newest("Photo/F"));
        assertTrue(photo.isFile());
        activity.findViewById(R.id.minute_share).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageDetailsActivity.class.getName(), viewer.getComponent().getClassName());
        List<?> shown = (List<?>) viewer.getSerializableExtra("localMediaFileList");
        assertEquals(photo.getPath(), ((FileBrowser) shown.get(0)).getFilePath());

        page(R.drawable.dvr_capture_video_bt).performClick();
        // The share panel may still be visible from the photo, so the closing capture dialog is
        // what marks the clip's download as done.
        await(() -> share.getVisibility() == View.VISIBLE && !activity.captureLoadingDialog.isShowing());
        File clip = new File(AppEnv.EVENT_DIR, newest("Event/F"));
        assertTrue(clip.isFile());
        activity.findViewById(R.id.minute_share).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(clip.getPath(), ((FileBrowser) player.getSerializableExtra("localMediaFile")).getFilePath());
    }

    @Test
    public void noStorageNoDownload() {
        open();
        startUdpService();
        awaitRecording();
        // Storage goes away only after recording has started, so the camera still captures but the
        // phone must refuse to save.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        page(R.drawable.dvr_capture_bt).performClick();
        awaitToast(R.string.rem_sdcard_exist);
        assertFalse(new File(AppEnv.PHOTO_DIR, newest("Photo/F")).exists());
    }

    @Test
    public void switchTogglesTheCameraUnlessItAnswers709() throws Exception {
        // mCameraId is static and can keep an earlier test's value, so it is reset to 0, the front
        // camera, before the screen reads it.
        Field cameraId = DeviceActivity.class.getDeclaredField("mCameraId");
        cameraId.setAccessible(true);
        cameraId.setInt(null, 0);
        // the camera was put on the rear one elsewhere: asking for it again succeeds
        camera(urls.rearCameraUrl());
        open();
        awaitPreview();
        // Each switch waits for its loading dialog to close and playback to resume before the
        // camera is queried.
        switchCamera();
        assertTrue(camera(urls.previewStatusUrl()).contains("Source=rear"));
        assertEquals(1, cameraId.getInt(null));
        switchCamera();
        assertTrue(camera(urls.previewStatusUrl()).contains("Source=front"));
        assertEquals(0, cameraId.getInt(null));
        // without a rear camera the switch answers 709 and nothing toggles
        rule.camera.setRearAttached(false);
        switchCamera();
        assertTrue(camera(urls.previewStatusUrl()).contains("Source=front"));
        assertEquals(0, cameraId.getInt(null));
    }

    @Test
    public void settingsPlaybackAndGalleryOpenTheirScreens() {
        open();
        View setting = activity.findViewById(R.id.setting_dvr);
        // The first click only toasts "click again"; the second opens the settings, after the
        // camera is put into menu mode.
        setting.performClick();
        setting.performClick();
        assertEquals(app.getString(R.string.xhf_click_again), ShadowToast.getTextOfLatestToast());
        Intent settings = awaitStarted(DvrSettingActivity.class);
        // No firmware file exists, so no update is offered and the path is empty.
        assertFalse(settings.getBooleanExtra(AppConstant.ExtraKeys.UPDATE_AVAILABLE, true));
        assertEquals("", settings.getStringExtra(AppConstant.ExtraKeys.UPDATE_FILE_PATH));
        assertTrue(camera(urls.previewStatusUrl()).contains("mode=Menumode"));
        // The null shows the double click started the settings screen only once.
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.fr_tv_right).performClick();
        awaitStarted(DvrSettingActivity.class);
        activity.findViewById(R.id.tv_video_playback).performClick();
        // Playback and gallery are started synchronously, so no await is needed.
        assertEquals(DvrFileBrowserActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        View gallery = activity.findViewById(R.id.tv_photo_gallery);
        assertTrue(gallery.isShown());
        gallery.performClick();
        assertEquals(CaptureFileBrowserActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // its own screens keep the camera's network and notices
        controller.pause().stop();
        stopped = true;
        // No stopped service here means UdpService outlives a stop made while one of the screen's
        // own screens is open.
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void firmwareBadgeShowsForNewerFileAndOlderIsDeleted() throws Exception {
        // as the entry screen stores the camera's DeviceID
        ConfigStore.putString(app, "product_info", "DVR:XR1:B1:C1:1.0");
        File dir = new File(AppConstant.FIRMWARE_DIR);
        dir.mkdirs();
        // Firmware files carry the DeviceID's pieces joined by underscores, plus a version; 0.9 is
        // below the stored 1.0, and 1.1 is above it.
        File older = new File(dir, "XR1_B1_C1_0.9.bin");
        File newer = new File(dir, "XR1_B1_C1_1.1.bin");
        try {
            assertTrue(older.createNewFile());
            open();
            View badge = activity.findViewById(R.id.iv_show_dvr_update);
            // The older file is removed during open, and with no newer file the badge stays GONE.
            assertFalse(older.exists());
            assertEquals(View.GONE, badge.getVisibility());
            assertTrue(newer.createNewFile());
            // Pausing and resuming reruns the firmware check, which now finds the file added after
            // open.
            controller.pause().resume();
            assertEquals(View.VISIBLE, badge.getVisibility());
            assertTrue(newer.exists());
        } finally {
            older.delete();
            newer.delete();
        }
    }

    @Test
    public void backReturnsToMainAndLeavingDropsTheCameraNetwork() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // addNetwork returns the id used to enable and later check each network.
        int cameraNet = wifi.addNetwork(network(CameraRule.SSID));
        wifi.enableNetwork(cameraNet, true);
        int homeNet = wifi.addNetwork(network("HomeNetwork"));
        ScanResult camera = new ScanResult();
        camera.SSID = CameraRule.SSID;
        ScanResult home = new ScanResult();
        home.SSID = "HomeNetwork";
        // Both networks are in range, so the screen can move the phone to the home network when it
        // leaves.
        shadowOf(wifi).setScanResults(Arrays.asList(camera, home));
        open();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Back finishes with RESULT_OK and an intent naming the entry screen.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(MainDeviceActivity.class.getName(),
                shadowOf(activity).getResultIntent().getComponent().getClassName());
        controller.pause().stop();
        stopped = true;
        assertFalse(shadowOf(wifi).isNetworkEnabled(cameraNet));
        // getLastEnabledNetwork returns a pair whose first element is the network id.
        assertEquals(homeNet, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        assertEquals(UdpService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** Opens the live screen with the extras MainDeviceActivity passes. */
    private void open() {
        // The extras match those cameraWifiOpensLiveScreen checks on the entry screen's intent,
        // plus a loopback ip.
        Intent intent = new Intent(app, DeviceActivity.class).putExtra("gateway", CameraRule.HOST)
                .putExtra("wifi_ssid", CameraRule.SSID).putExtra("ip", "127.0.0.1")
                .putExtra("rtspUrl", "rtsp://" + CameraRule.HOST + "/liveRTSP/v3");
        controller = Robolectric.buildActivity(DeviceActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Runs the UdpService the screen started, so the camera's notices reach it. */
    private void startUdpService() {
        // Only onCreate runs; that is enough to have the service receive the camera's notices.
        udp = Robolectric.buildService(UdpService.class).create();
    }

    private void awaitPreview() {
        // The green overlay is hidden once the preview plays.
        await(() -> activity.findViewById(R.id.minute_green_parent).getVisibility() == View.GONE);
    }

    /** The preview shows and the camera records; the screen has heard so. */
    private void awaitRecording() {
        awaitPreview();
        await(() -> camera(urls.previewStatusUrl()).contains("record=Recording"));
        // The camera reporting a recording does not mean the screen has heard it yet, so the rule
        // idles a further 500 before captures are tried.
        CameraRule.idle(500);
    }

    private void switchCamera() {
        activity.findViewById(R.id.weimi_dvr_switch).performClick();
        // The loading dialog appears only after the click is handled; before that, the latest
        // dialog may be null or an older, closed one.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.rem_loading), ((TextView) loading.findViewById(R.id.tv_loading_msg)).getText().toString());
        // The switch is complete when loading hides and the player is running again.
        await(() -> !loading.isShowing() && GSYVideoManager.instance().isPlaying());
    }

    /** The pager page whose capture image shows this drawable. */
    private View page(int drawable) {
        ViewPager pager = activity.findViewById(R.id.capture_pager);
        // Only pages the pager has already made are searched, and the ImageView itself is
        // returned, so its click handler is the one used.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView image = pager.getChildAt(i).findViewById(R.id.device_catch_iv);
            if (shadowOf(image.getDrawable()).getCreatedFromResId() == drawable) {
                return image;
            }
        }
        throw new AssertionError("no page shows " + drawable);
    }

    /** The newest file in a folder of the camera's card (names carry the time). */
    private String newest(String folder) {
        // The names compare in time order, so the largest string is the latest file; an empty
        // folder makes Collections.max throw.
        return Collections.max(Arrays.asList(new File(rule.sdCard, folder).list()));
    }

    private Intent awaitStarted(Class<? extends Activity> screen) {
        // Peeking waits without removing the start; the get on the next line then removes it, so
        // later checks see only newer starts.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void awaitToast(int text) {
        await(() -> app.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The camera's reply to a request made beside the app (the test looking at the camera). */
    private static String camera(URL url) {
        // String.valueOf turns a missing reply into "null", so contains checks just fail or keep
        // polling.
        return String.valueOf(CameraUrlBuilder.fetchUrl(url));
    }

    private static WifiConfiguration network(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration stores a plain SSID wrapped in double quotes.
        config.SSID = "\"" + ssid + "\"";
        return config;
    }

    private static void sleep() {
        try {
            // The short sleep gives the background threads time to answer between looper idles.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
