package dvr.oneed.com.ait_wifi_lib.command;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.vallator.dvr.ui.device.UdpService;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;
import dvr.oneed.com.ait_wifi_lib.config.CameraUrlBuilder;
import dvr.oneed.com.ait_wifi_lib.util.ConfigStore;
import dvr.standin.CameraStandIn;
import okhttp3.Call;

/**
 * The camera jobs through CameraProvider, against the camera stand-in on 127.0.0.10:80.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraProviderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final CameraProvider cp = CameraProvider.getInstance();
    private Context ctx;
    private File sd;
    private CameraStandIn camera;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // The camera's SD card root; firmware uploads land here and are read back from it.
        sd = tmp.newFolder("sd");
        camera = new CameraStandIn("127.0.0.10", 80, sd);
        camera.start();
        // The builder is discarded, so later requests rely on this IP outliving it.
        new CameraUrlBuilder(ctx).setIp("127.0.0.10");
    }

    @After
    public void tearDown() {
        // Null when a test stopped the camera itself.
        if (camera != null) {
            camera.stop();
        }
    }

    @Test
    public void productInfoIsStored() {
        // The raw reply must carry PRODUCT_INFO_FLAG before initialize() stores the parsed values.
        String reply = call(cb -> cp.getProductInfo(ctx, cb));
        assertTrue(reply.contains(CameraUrlBuilder.PRODUCT_INFO_FLAG));
        cp.initialize(ctx);
        // Storing is not immediate, so the test waits for product_id to appear.
        await(() -> !ConfigStore.getString(ctx, "product_id", "").isEmpty());
        // The colon-separated info gives product_id C1 from its fourth field; fw_version 1.0 is
        // its fifth.
        assertEquals("DVR:XR1:B1:C1:1.0", ConfigStore.getString(ctx, "product_info", ""));
        assertEquals("C1", ConfigStore.getString(ctx, "product_id", ""));
        // fw_version is checked only after release() and is awaited because it may land later.
        cp.release(ctx);
        await(() -> "1.0".equals(ConfigStore.getString(ctx, "fw_version", "")));
    }

    @Test
    public void settingsChangeAndReset() {
        String menu = call(cb -> cp.getSettings(ctx, cb));
        // Each key must appear in the menu text that getSettings returns.
        for (String key : new String[]{"VideoRes=", "DeviceID=", "Camera.Menu.GSensor=",
                "ParkingGuard=", "Flicker=", "WDR=", "GesturePhoto=", "WarnSound=", "ImageRes=",
                "SoundRecord=", "VideoClipTime=", "SnapSound=", "RecStamp=", "PWD=", "WiFiSSID=",
                "Menu.Volume=", "EmerFileCycleDel="}) {
            assertTrue(key, menu.contains(key));
        }
        // Setters return the camera's reply, and RESPONSE_OK or OK in it marks success.
        assertTrue(call(cb -> cp.setGSensor(ctx, 3, cb)).contains(CameraUrlBuilder.RESPONSE_OK));
        call(cb -> cp.setImageSize(ctx, 4, cb));
        call(cb -> cp.setVolume(ctx, 9, cb));
        assertTrue(call(cb -> cp.setWifiSsid(ctx, "DC-XR1-e-road", cb)).contains("OK"));
        assertTrue(call(cb -> cp.setWifiPassword(ctx, "87654321", cb)).contains("OK"));
        menu = call(cb -> cp.getSettings(ctx, cb));
        // Values as the camera reports them: G-sensor 3 reads back as LEVEL4 and image size 4 as
        // 3MP. The trailing newline stops prefix matches such as Volume=90.
        for (String value : new String[]{"GSensor=LEVEL4\n", "ImageRes=3MP\n", "Volume=9\n",
                "WiFiSSID=DC-XR1-e-road\n", "PWD=87654321\n"}) {
            assertTrue(value, menu.contains(value));
        }
        call(cb -> cp.resetDefault(ctx, cb));
        menu = call(cb -> cp.getSettings(ctx, cb));
        // Reset restores GSensor LEVEL2 but keeps the password set above.
        assertTrue(menu.contains("GSensor=LEVEL2\n") && menu.contains("PWD=87654321\n"));
    }

    @Test
    public void recordingAndPlaybackMode() {
        assertTrue(call(cb -> cp.queryPreviewStatus(ctx, cb)).contains("record=Standby\n"));
        // A standby camera reports 0 remaining.
        assertEquals(0, remaining());
        assertTrue(call(cb -> cp.startRecord(ctx, cb)).contains(CameraUrlBuilder.RESULT_OK));
        assertTrue(call(cb -> cp.getRecordStatus(ctx, cb)).contains("record=Recording\n"));
        assertTrue(remaining() > 0);
        call(cb -> cp.enterPlayback(ctx, cb));
        String status = call(cb -> cp.queryPreviewStatus(ctx, cb));
        // Entering playback switches to Idlemode and stops recording.
        assertTrue(status.contains("mode=Idlemode\n") && status.contains("record=Standby\n"));
        call(cb -> cp.exitPlayback(ctx, cb));
        assertTrue(call(cb -> cp.queryPreviewStatus(ctx, cb)).contains("mode=Videomode\n"));
    }

    @Test
    public void listsDownloadAndDelete() throws Exception {
        // With 2 as the count argument, the list holds two clips; the later calls pass 10.
        List<FileBrowser> clips = parse(call(cb -> cp.requestFileList(ctx, 1, 0, 2, cb,
                "load_data", 0)));
        assertEquals(2, clips.size());
        FileBrowser clip = clips.get(1);
        assertTrue(clip.filePath.startsWith("http://127.0.0.10/SD/Normal/F/FILE"));
        AtomicReference<File> saved = new AtomicReference<>();
        // The download is asynchronous, and only onResponse sets saved, so an error leaves it null
        // and await times out.
        cp.downloadFile(ctx, clip.filePath, clip.fileName,
                new FileCallBack(tmp.getRoot().getPath(), clip.fileName) {
                    @Override
                    public void inProgress(float progress, long total) {
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                    }

                    @Override
                    public void onResponse(File file) {
                        saved.set(file);
                    }
                });
        await(() -> saved.get() != null);
        assertTrue(saved.get().length() > 0);
        // The thumbnail URL must also be fetchable; fetchUrl gives null on failure, as
        // stoppedCameraReportsErrors shows.
        assertNotNull(CameraUrlBuilder.fetchUrl(new URL(clip.getThumbPath())));

        // Type 2 lists photos: three are expected, and the first lies under /SD/Photo/R/.
        List<FileBrowser> photos = parse(call(cb -> cp.sendRequest(ctx, 2, 0, 10, cb,
                "load_data", 1)));
        assertEquals(3, photos.size());
        assertTrue(photos.get(0).filePath.contains("/SD/Photo/R/IMG_"));
        assertTrue(parse(call(cb -> cp.requestFileList(ctx, 3, 0, 10, cb, "load_data", 0)))
                .get(0).filePath.contains("/SD/Event/F/EMER"));

        String reply = call(cb -> cp.deleteFile(ctx, clip.filePath.substring(17), cb));
        assertTrue(reply.contains("OK"));
        // The deleted clip must be gone from a fresh list.
        for (FileBrowser f : parse(call(cb -> cp.requestFileList(ctx, 1, 0, 10, cb,
                "load_data", 0)))) {
            assertFalse(f.fileName.equals(clip.fileName));
        }
    }

    @Test
    public void noticesReachUdpService() throws Exception {
        AtomicReference<Boolean> formatted = new AtomicReference<>();
        AtomicReference<String> gps = new AtomicReference<>();
        AtomicReference<String> newFile = new AtomicReference<>();
        // UdpService is created so that camera notices reach the static listener set next.
        ServiceController<UdpService> service = Robolectric.buildService(UdpService.class).create();
        UdpService.setListener(new UdpService.UdpListener() {
            @Override
            public void onSdFormatResult(boolean result) {
                formatted.set(result);
            }

            @Override
            public void onFirmwareUpdateResult(boolean result) {
            }

            @Override
            public void onGpsDbInfo(String gpsDbMsg) {
                gps.set(gpsDbMsg);
            }

            @Override
            public void onSdResetRequest(String msg) {
            }

            @Override
            public void onNewFile(String cameraPath) {
                newFile.set(cameraPath);
            }
        });
        try {
            // takePhoto takes a CameraUrlBuilder instead of ctx; the new photo's path arrives as a
            // notice, not in the reply.
            call(cb -> cp.takePhoto(new CameraUrlBuilder(ctx), cb));
            await(() -> newFile.get() != null);
            assertTrue(newFile.get().startsWith("/SD/Photo/F/IMG_"));
            assertNotNull(CameraUrlBuilder.fetchUrl(new URL("http://127.0.0.10" + newFile.get())));

            call(cb -> cp.sendGpsDb(ctx, 1, cb));
            await(() -> gps.get() != null);
            // The GPS message is line-based. The third line holds colon-separated integers and the
            // fourth and fifth decimals, each after an equals sign, and any parse exception fails
            // the test.
            String[] lines = gps.get().split("\n");
            for (String s : lines[2].split("=")[1].split(":")) {
                Integer.valueOf(s);
            }
            Double.parseDouble(lines[3].split("=")[1]);
            Double.parseDouble(lines[4].split("=")[1]);

            assertTrue(call(cb -> cp.formatSdCard(ctx, cb)).contains(CameraUrlBuilder.RESPONSE_OK));
            await(() -> formatted.get() != null);
            assertTrue(formatted.get());
            // After formatting, the photo list is empty.
            assertTrue(parse(call(cb -> cp.sendRequest(ctx, 2, 0, 10, cb, "load_data", 0)))
                    .isEmpty());
        } finally {
            // The listener is static, so it is cleared before the service goes to keep it out of
            // later tests.
            UdpService.setListener(null);
            service.destroy();
        }
    }

    @Test
    public void firmwareUploadAndFlash() throws Exception {
        // The upload lands in sd under this same name, and version 1.2 from it shows as FWversion
        // after the upgrade.
        File bin = tmp.newFile("XR1_B1_C1_1.2.bin");
        byte[] bytes = "firmware".getBytes(StandardCharsets.UTF_8);
        Files.write(bin.toPath(), bytes);
        assertTrue(call(cb -> cp.prepareFirmwareUpdate(ctx, cb)).contains("OK"));
        AtomicReference<Boolean> uploaded = new AtomicReference<>();
        // uploadFirmware reports through a Boolean consumer rather than a StringCallback.
        cp.uploadFirmware(bin.getPath(), ctx, uploaded::set);
        await(() -> uploaded.get() != null);
        assertTrue(uploaded.get());
        assertArrayEquals(bytes, Files.readAllBytes(new File(sd, bin.getName()).toPath()));
        assertTrue(call(cb -> cp.startFirmwareUpgrade(ctx, cb)).contains("OK"));
        assertTrue(call(cb -> cp.getSettings(ctx, cb)).contains("FWversion=1.2\n"));
    }

    @Test
    public void cameraSwitchTogglesFrontAndRear() {
        CameraUrlBuilder builder = new CameraUrlBuilder(ctx);
        // A reply starting with 709 appears only once the rear camera is detached.
        assertFalse(CameraUrlBuilder.fetchUrl(builder.getUrlForCamera0()).startsWith("709"));
        assertTrue(call(cb -> cp.queryPreviewStatus(ctx, cb)).contains("Source=rear"));
        assertFalse(CameraUrlBuilder.fetchUrl(builder.getUrlForCamera1()).startsWith("709"));
        camera.setRearAttached(false);
        assertTrue(CameraUrlBuilder.fetchUrl(builder.getUrlForCamera0()).startsWith("709"));
        // A busy camera answers the switch with 503.
        camera.setBusy(true);
        assertTrue(CameraUrlBuilder.fetchUrl(builder.getUrlForCamera0())
                .startsWith("503 Service Unavailable"));
    }

    @Test
    public void stoppedCameraReportsErrors() {
        camera.stop();
        // Nulled so tearDown does not stop the camera twice.
        camera = null;
        Reply reply = new Reply();
        cp.getSettings(ctx, reply);
        // onAfter still fires after onError, so done is set and the error is kept.
        await(() -> reply.done);
        assertNotNull(reply.error);
        // fetchUrl returns null on failure instead of throwing.
        assertNull(CameraUrlBuilder.fetchUrl(new CameraUrlBuilder(ctx).getUrlForCamera0()));
    }

    @Test
    public void wifiChangeOnAStoppedCameraReportsTheError() {
        camera.stop();
        camera = null;
        Reply ssid = new Reply();
        Reply pwd = new Reply();
        Reply both = new Reply();
        cp.setWifiSsid(ctx, "DC-XR1-e-road", ssid);
        cp.setWifiPassword(ctx, "87654321", pwd);
        cp.setWifiCredentials(ctx, "DC-XR1-e-road", "87654321", both);
        await(() -> ssid.done && pwd.done && both.done);
        // Each of the three Wi-Fi setters must pass its failure to its own callback.
        assertTrue(ssid.error != null && pwd.error != null && both.error != null);
    }

    private int remaining() {
        String reply = call(cb -> cp.getRecordRemaining(ctx, cb));
        // Takes the number after Camera.Record.Remaining= up to the end of its line, e.g.
        // "Camera.Record.Remaining=1200\n" gives 1200.
        return Integer.parseInt(reply.split("Camera.Record.Remaining=")[1].split("\n")[0]);
    }

    private List<FileBrowser> parse(String xml) throws Exception {
        return new FileBrowserParser(ctx).parseFileList(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Fails on any error, so tests that expect errors use a Reply directly.
     */
    private static String call(Consumer<StringCallback> request) {
        Reply reply = new Reply();
        request.accept(reply);
        await(() -> reply.done);
        assertNull(reply.error);
        return reply.body;
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    private static void await(BooleanSupplier condition) {
        // Each round checks the condition and fails past the deadline. It then drains the main
        // looper so callbacks posted to it run, and sleeps 10 ms to let network threads progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Keeps the body or the error; done is set last, in onAfter, and is volatile so the polling
     * thread sees it.
     */
    private static class Reply extends StringCallback {
        String body;
        Exception error;
        volatile boolean done;

        @Override
        public void onResponse(String response) {
            body = response;
        }

        @Override
        public void onError(Call call, Exception e) {
            error = e;
        }

        @Override
        public void onAfter() {
            done = true;
        }
    }
}
