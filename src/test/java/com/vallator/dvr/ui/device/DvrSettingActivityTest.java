/*
 * Drives the settings activity under Robolectric against the camera that CameraRule serves,
 * checking both what the screen shows and what the camera holds afterwards through
 * CameraUrlBuilder requests. setUp points a CameraUrlBuilder at CameraRule.HOST, creates
 * UdpService so camera notices reach the app, and puts the camera into setting mode; tearDown
 * destroys the service. Tests open the screen with open(), which waits for the entry read, and act
 * through tap(), which waits for a row's dialog. The remaining helpers read labels, dialog texts
 * and checked radio buttons. Results that arrive asynchronously are polled with CameraRule.await
 * rather than asserted at once.
 */
package com.vallator.dvr.ui.device;

import static com.vallator.dvr.CameraRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.vallator.dvr.CameraRule;
import com.vallator.dvr.R;
import com.vallator.dvr.constant.AppConstant;
import com.vallator.dvr.ui.widget.GpsStatusInfoView;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import dvr.oneed.com.ait_wifi_lib.config.CameraUrlBuilder;
import dvr.oneed.com.ait_wifi_lib.util.ConfigStore;

/**
 * The settings screen against the camera stand-in, as DeviceActivity opens it (camera in setting
 * mode), with UdpService receiving the camera's notices.
 */
@RunWith(RobolectricTestRunner.class)
public class DvrSettingActivityTest {
    /**
     * A new rule instance is made for each test; apart from its camera switches (setBusy,
     * setVolumeLast) and its card folder, the tests reach the camera only through its URLs.
     */
    @Rule
    public CameraRule rule = new CameraRule();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Usable only after setUp has given it the host; every camera() call in the tests builds its
     * URL here.
     */
    private CameraUrlBuilder urls;
    /**
     * Kept so tearDown can destroy it, and so the flashing test can destroy it early and hold back
     * the camera's result.
     */
    private ServiceController<UdpService> udp;
    /**
     * Replaced by every open(), so tests that reopen the screen must first take the old one
     * through pause, stop and destroy.
     */
    private ActivityController<DvrSettingActivity> controller;
    private DvrSettingActivity activity;

    @Before
    public void setUp() {
        urls = new CameraUrlBuilder(app);
        urls.setIp(CameraRule.HOST);
        // Created before any activity, so notices such as the GPS data and the SD reset in the GPS
        // test have a receiver from the start.
        udp = Robolectric.buildService(UdpService.class).create();
        // Without this the camera is not in menu mode, and leavingPutsTheCameraBackInPreview
        // checks for status.mode=Menumode right after open.
        CameraUrlBuilder.fetchUrl(urls.enterSettingUrl());
    }

    @After
    public void tearDown() {
        udp.destroy();
    }

    @Test
    public void entryShowsEverySettingOfTheCamera() {
        open(new Intent());
        // Each pair is a view id name and its expected label; getIdentifier resolves the name at
        // run time, so the table holds only strings.
        String[][] shown = {{"video_resolution_tv", "1080P"}, {"video_record_time_tv", "1 min"},
                {"g_sensor_tv", "Medium"}, {"flicker_tv", "50 Hz"}, {"wdr_tv", "Off"},
                {"gesture_photo_tv", "Off"}, {"warn_sound_tv", "On"}, {"photo_size_tv", "5 MP"},
                {"sound_record_tv", "On"}, {"shutter_release_tv", "On"}, {"time_stamp_tv", "On"},
                {"reset_wifi_name_tv", "DC-XR1-e-0001"}, {"sound_level_tv", "Medium"},
                {"emergency_lock_tv", "Off"}, {"firmware_version_tv", "1.0"}};
        for (String[] s : shown) {
            // The id name is the assertion message, so a failure names the label that differs.
            assertEquals(s[0], s[1], label(app.getResources().getIdentifier(s[0], "id", app.getPackageName())));
        }
        // The entry read also stores the camera's product info in ConfigStore, which the firmware
        // checks compare against.
        assertEquals("DVR:XR1:B1:C1:1.0", ConfigStore.getString(app, "product_info", ""));
        // a camera with its G-sensor off
        controller.pause().stop().destroy();
        // Only the side effect matters: the camera takes G-sensor level 0, and the fresh entry
        // read then shows it as "Off".
        camera(urls.gSensorUrl(0, null));
        open(new Intent());
        assertEquals("Off", label(R.id.g_sensor_tv));
    }

    @Test
    public void eachRowSendsItsSettingAndTheNextEntryReadsItBack() {
        open(new Intent());
        // row, its dialog's options, the option picked, what the camera then holds
        Object[][] rows = {{R.id.dvr_video_ratio_parent, R.id.ratio_rg, 1, "VideoRes=720P"},
                {R.id.dvr_video_record_time_parent, R.id.video_length_rg, 2, "VideoClipTime=3MIN"},
                {R.id.dvr_set_collide_parent, R.id.protect_rg, 3, "GSensor=LEVEL4"},
                {R.id.dvr_set_park_guard_parent, R.id.park_rg, 2, "ParkingGuard=MIDDLE"},
                {R.id.dvr_photo_size_parent, R.id.image_size_rg, 1, "ImageRes=3MP"},
                {R.id.dvr_sound_record_parent, R.id.sound_record_rg, 0, "SoundRecord=OFF"},
                {R.id.dvr_sound_level_parent, R.id.ratio_rg, 3, "Volume=9"},
                {R.id.dvr_warn_sound_parent, R.id.warn_sound_rg, 0, "WarnSound=OFF"},
                {R.id.dvr_shutter_release_parent, R.id.shutter_sound_rg, 0, "SnapSound=OFF"},
                {R.id.dvr_time_stamp_parent, R.id.time_stamp_rg, 0, "RecStamp=OFF"},
                {R.id.dvr_gesture_photo_parent, R.id.gesture_photo_rg, 1, "GesturePhoto=ON"},
                {R.id.dvr_set_flicker_parent, R.id.flicker_rg, 1, "Flicker=60Hz"},
                {R.id.dvr_set_wdr_parent, R.id.wdr_rg, 1, "WDR=ON"},
                {R.id.dvr_emergency_lock_parent, R.id.sound_record_rg, 1, "EmerFileCycleDel=ON"}};
        // Each row entry holds the row id, its dialog's radio group, the child index to pick, and
        // the menu line the camera should then report.
        for (Object[] row : rows) {
            Dialog dialog = tap((int) row[0]);
            // The photo size dialog is checked before picking, because its initial selection must
            // reflect the camera's current value.
            if ((int) row[0] == R.id.dvr_photo_size_parent) {
                // the camera's 5 MP
                assertEquals(R.id.image_size_02, checked(dialog, R.id.image_size_rg));
            }
            ((RadioGroup) dialog.findViewById((int) row[1])).getChildAt((int) row[2]).performClick();
            dialog.findViewById(R.id.ok_bt).performClick();
            // Both the dialog closing and the camera's menu reply are awaited; the trailing "\n"
            // makes the value match up to the end of its line, so "Volume=9" is not matched by a
            // longer value.
            await(() -> !dialog.isShowing() && camera(urls.menuInfoUrl()).contains("Camera.Menu." + row[3] + "\n"));
        }
        // WDR, volume and emergency lock answer without a toast; photo size sends gesture photo too
        await(() -> ShadowToast.shownToastCount() == 12);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.rem_modify_car_info_success)));
        assertFalse(ShadowToast.showedToast(app.getString(R.string.rem_modify_car_info_fail)));

        // A fresh activity proves the labels come from a new read of the camera, not from the
        // first screen's state.
        controller.pause().stop().destroy();
        open(new Intent());
        // This order follows labels below, not the rows table; for example GSensor=LEVEL4 and
        // Volume=9 both read back as "High".
        String[] shown = {"720P", "3 min", "High", "3 MP", "Off", "High", "Off", "Off", "Off", "On", "60 Hz", "On",
                "On"};
        int[] labels = {R.id.video_resolution_tv, R.id.video_record_time_tv, R.id.g_sensor_tv, R.id.photo_size_tv,
                R.id.sound_record_tv, R.id.sound_level_tv, R.id.warn_sound_tv, R.id.shutter_release_tv,
                R.id.time_stamp_tv, R.id.gesture_photo_tv, R.id.flicker_tv, R.id.wdr_tv, R.id.emergency_lock_tv};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(shown[i], label(labels[i]));
        }
        // Reopening the photo size dialog now pre-selects the first option, matching the 3 MP the
        // camera holds.
        assertEquals(R.id.image_size_01, checked(tap(R.id.dvr_photo_size_parent), R.id.image_size_rg));
    }

    @Test
    public void recordingIsStoppedBeforeTheDialogAndARefusalShowsTheFailure() {
        open(new Intent());
        // The camera is put into recording directly, so the app must notice this and stop it
        // before the row's dialog appears.
        CameraUrlBuilder.fetchUrl(urls.startRecordUrl());
        Dialog dialog = tap(R.id.dvr_set_flicker_parent);
        assertTrue(camera(urls.previewStatusUrl()).contains("status.record=Standby"));

        // Busy is switched on only after the dialog is open, so the refusal hits the flicker
        // change itself.
        rule.camera.setBusy(true);
        ((RadioGroup) dialog.findViewById(R.id.flicker_rg)).getChildAt(1).performClick();
        dialog.findViewById(R.id.ok_bt).performClick();
        awaitToast(R.string.rem_modify_car_info_fail);
    }

    @Test
    public void formatEmptiesTheCardAndShowsTheCameraResult() {
        open(new Intent());
        Dialog confirm = tap(R.id.dvr_format_sdcard_parent);
        assertEquals(app.getString(R.string.dvr_format_sd_really), text(confirm, R.id.message_title));
        confirm.findViewById(R.id.ok_bt).performClick();
        // Right after the confirm is accepted, the latest dialog is the format progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dvr_sdcard_format_msg), text(progress, R.id.message_title));
        awaitToast(R.string.dvr_format_sdcard_ok);
        assertFalse(progress.isShowing());
        // The card's Normal/F folder, which starts with clips, is empty after the format.
        assertEquals(0, new File(rule.sdCard, "Normal/F").list().length);
    }

    @Test
    public void aVolumeKeyLastInTheReplyIsRead() {
        // Volume 9 is set before entry; with the key moved to the end of the camera's reply, the
        // label still reads "High".
        CameraUrlBuilder.fetchUrl(urls.volumeUrl(9));
        rule.camera.setVolumeLast(true);
        open(new Intent());
        assertEquals("High", label(R.id.sound_level_tv));
    }

    @Test
    public void formatResultArrivesAfterTheScreenIsLeftAndResumed() {
        open(new Intent());
        // A full leave-and-return cycle happens before the format, and the result toast must still
        // reach the resumed screen.
        controller.pause().stop().restart().start().resume();
        tap(R.id.dvr_format_sdcard_parent).findViewById(R.id.ok_bt).performClick();
        awaitToast(R.string.dvr_format_sdcard_ok);
    }

    @Test
    public void pausingWhileTheCameraFlashesKeepsItInUpdateMode() throws IOException {
        // A 1.1 file is newer than the camera's 1.0, so the firmware row offers the update.
        File newer = firmware("XR1_B1_C1_1.1.bin");
        open(new Intent());
        // the camera's result comes after the pause
        udp.destroy();
        tap(R.id.dvr_firmware_version_parent).findViewById(R.id.ok_bt).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Step 03 is the flashing stage; the pause must fall inside it.
        await(() -> app.getString(R.string.dvr_updatefw_step03).equals(text(progress, R.id.message_title)));
        controller.pause();
        // The camera is still in Updatemode after the pause, so leaving the screen did not switch
        // its mode.
        await(() -> camera(urls.previewStatusUrl()).contains("status.mode=Updatemode"));
        newer.delete();
    }

    @Test
    public void resetRestoresTheDefaultsAndReadsThemAgain() {
        // 720P is set before entry, so the reset visibly changes the label back to 1080P.
        CameraUrlBuilder.fetchUrl(urls.videoResolutionUrl(1, null));
        open(new Intent());
        assertEquals("720P", label(R.id.video_resolution_tv));
        tap(R.id.dvr_return_default_parent).findViewById(R.id.ok_bt).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The reset re-reads the settings, so the label is polled rather than asserted at once.
        await(() -> "1080P".equals(label(R.id.video_resolution_tv)));
        assertEquals(app.getString(R.string.xhf_init_ok), text(progress, R.id.message_title));
        assertFalse(progress.isShowing());
    }

    @Test
    public void wifiPasswordAndNameFollowTheRulesAndReachTheCamera() {
        open(new Intent());
        Dialog pwd = tap(R.id.dvr_reset_wifi_password_parent);
        // A wrong current password gets an error toast at once, and the dialog stays open for a
        // retry.
        type(pwd, R.id.wifi_pwd_et, "87654321");
        type(pwd, R.id.wifi_new_passcode_et, "newpass99");
        type(pwd, R.id.wifi_new_passcode_again_et, "newpass99");
        pwd.findViewById(R.id.connect_device_bt).performClick();
        assertEquals(app.getString(R.string.xhf_exist_passcode_error), ShadowToast.getTextOfLatestToast());
        assertTrue(pwd.isShowing());
        // With the camera's current password the change goes through, and the camera's menu then
        // holds the new one.
        type(pwd, R.id.wifi_pwd_et, "12345678");
        pwd.findViewById(R.id.connect_device_bt).performClick();
        awaitToast(R.string.xhf_reset_wifi_ok);
        assertTrue(camera(urls.menuInfoUrl()).contains("Camera.Menu.PWD=newpass99\n"));

        Dialog name = tap(R.id.dvr_reset_wifi_name_parent);
        // Eleven characters are refused and ten are accepted; the camera keeps its "DC-XR1-e-"
        // prefix before the typed name.
        type(name, R.id.wifi_name_et, "abcdefghijk");
        name.findViewById(R.id.connect_device_bt).performClick();
        assertEquals(app.getString(R.string.xhf_wifi_name_length_error), ShadowToast.getTextOfLatestToast());
        type(name, R.id.wifi_name_et, "abcdefghij");
        name.findViewById(R.id.connect_device_bt).performClick();
        awaitToast(R.string.xhf_reset_wifi_ssid_ok);
        assertTrue(camera(urls.menuInfoUrl()).contains("Camera.Menu.WiFiSSID=DC-XR1-e-abcdefghij\n"));
    }

    @Test
    public void firmwareRowInstallsANewerFileOnlyAndReportsARefusal() throws IOException {
        File bin = firmware("XR1_B1_C1_1.0.bin");
        open(new Intent());
        activity.findViewById(R.id.dvr_firmware_version_parent).performClick();
        // not newer than the camera's 1.0: no dialog, and the file is dropped
        await(() -> !bin.exists());
        // Gives a dialog time to appear if one were going to, before asserting that none did.
        CameraRule.idle(500);
        assertNull(ShadowDialog.getLatestDialog());

        File newer = firmware("XR1_B1_C1_1.1.bin");
        controller.pause().stop().destroy();
        // The extras carry the newer file's path, the way a screen that found an update would open
        // this one.
        open(new Intent().putExtra(AppConstant.ExtraKeys.UPDATE_AVAILABLE, true)
                .putExtra(AppConstant.ExtraKeys.UPDATE_FILE_PATH, newer.getPath()));
        // a camera that refuses to prepare: the update fails and the file stays
        Dialog refused = tap(R.id.dvr_firmware_version_parent);
        // Busy is set after the confirm dialog is shown, so the camera refuses the prepare step
        // that follows the OK.
        rule.camera.setBusy(true);
        refused.findViewById(R.id.ok_bt).performClick();
        awaitToast(R.string.dvr_update_fw_fail);
        assertTrue(newer.exists() && !ShadowDialog.getLatestDialog().isShowing());

        rule.camera.setBusy(false);
        Dialog confirm = tap(R.id.dvr_firmware_version_parent);
        assertEquals(app.getString(R.string.dvr_updatefw_really), text(confirm, R.id.message_title));
        confirm.findViewById(R.id.ok_bt).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dvr_updatefw_step01), text(progress, R.id.message_title));
        // prepare, upload, flash, then the camera's result
        await(() -> ShadowDialog.getLatestDialog() != progress);
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dvr_updatefw_step04), text(done, R.id.message_title));
        assertTrue(done.isShowing() && !progress.isShowing());
        assertTrue(camera(urls.productInfoUrl()).contains("DeviceID=DVR:XR1:B1:C1:1.1"));
        assertFalse(newer.exists());
    }

    @Test
    public void gpsDialogShowsTheCameraNoticeAndAnSdResetNoticeIsShown() throws IOException {
        open(new Intent());
        Dialog gps = tap(R.id.dvr_gps_id_db_parent);
        // The dialog's fields are filled from a camera notice, so the wait ends once the use count
        // appears.
        await(() -> text(gps, R.id.gps_use_tv).startsWith("USE: "));
        assertEquals("LAT: 22.5431", text(gps, R.id.gps_lat_tv));
        assertEquals("LON: 114.0579", text(gps, R.id.gps_lon_tv));
        // one bar a satellite, raised for each satellite in use
        final int[] raised = {0};
        // This canvas counts only rectangles with positive height, so each raised bar adds 1 and
        // flat bars add nothing.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 160, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                raised[0] += top < bottom ? 1 : 0;
            }
        };
        GpsStatusInfoView bars = gps.findViewById(R.id.gps_value);
        // A size must be given before draw, or the view has no area to draw its bars into.
        bars.layout(0, 0, 400, 160);
        bars.draw(canvas);
        assertEquals("USE: " + raised[0], text(gps, R.id.gps_use_tv));
        assertTrue(raised[0] > 0);

        // the card is gone when the camera starts recording
        try (Stream<Path> all = Files.walk(rule.sdCard.toPath())) {
            // Reverse path order visits children before their parents, so every folder is already
            // empty when it is deleted.
            all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        // Starting a recording with the card gone makes the camera send the notice that shows the
        // SD reset toast.
        CameraUrlBuilder.fetchUrl(urls.startRecordUrl());
        awaitToast(R.string.xhf_app_reset_sd);
    }

    @Test
    public void leavingPutsTheCameraBackInPreview() {
        open(new Intent());
        assertTrue(camera(urls.previewStatusUrl()).contains("status.mode=Menumode"));
        // The title bar's left view is the back button; after the screen finishes, the pause
        // triggers the return to preview.
        activity.findViewById(R.id.fr_tv_left).performClick();
        await(() -> activity.isFinishing());
        controller.pause();
        // The app's stored camera mode changes to preview, and the camera itself reports
        // Videomode.
        await(() -> "m_preview".equals(ConfigStore.getString(app, "c_model", "")));
        assertTrue(camera(urls.previewStatusUrl()).contains("status.mode=Videomode"));
    }

    @Test
    public void versionRowAnswersThatTheAppIsUpToDate() {
        open(new Intent());
        // like every row, after the camera reports it isn't recording
        activity.findViewById(R.id.dvr_version_parent).performClick();
        await(() -> app.getString(R.string.app_up_to_date).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Opens the screen and waits for the settings read on entry. */
    private void open(Intent intent) {
        // setClass keeps any extras the test put on the intent; setup() runs create, start and
        // resume.
        controller = Robolectric.buildActivity(DvrSettingActivity.class,
                intent.setClass(app, DvrSettingActivity.class)).setup();
        activity = controller.get();
        // The firmware version label is filled from the camera, so a non-empty label means the
        // entry read has finished.
        await(() -> !label(R.id.firmware_version_tv).isEmpty());
    }

    /** Taps a row and waits for its dialog, which opens once the camera says it is not recording. */
    private Dialog tap(int row) {
        // The dialog from before the tap is remembered, so the wait ends only when a new dialog is
        // both created and showing.
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(row).performClick();
        await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private File firmware(String name) throws IOException {
        // The folder is created first, because Files.write does not create missing parent folders.
        File dir = new File(AppConstant.FIRMWARE_DIR);
        dir.mkdirs();
        // Only the name matters: it carries the version compared with the camera's, for example
        // 1.1 is newer than 1.0 and 1.0 is not.
        return Files.write(new File(dir, name).toPath(), new byte[]{1, 2, 3}).toFile();
    }

    private String label(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static int checked(Dialog dialog, int group) {
        return ((RadioGroup) dialog.findViewById(group)).getCheckedRadioButtonId();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static String camera(URL url) {
        // String.valueOf turns a null reply into "null", so the contains checks fail instead of
        // throwing.
        return String.valueOf(CameraUrlBuilder.fetchUrl(url));
    }

    private void awaitToast(int text) {
        // Only the latest toast is compared, so a matching toast followed by another one does not
        // count.
        await(() -> app.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }
}
