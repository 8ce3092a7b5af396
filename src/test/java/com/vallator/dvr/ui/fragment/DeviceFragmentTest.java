/*
 * Drives DeviceHostActivity under Robolectric with a CameraRule camera. It checks the device tab's
 * blinking not-connected text, the add-device trip out to the Wi-Fi settings and back, the
 * product-info fetch that ends in the live screen or a toast, the NOAIN scan popup and a
 * reset_wifi preference consumed on open. Each test calls open() first, which fills the shared
 * controller and activity fields. addDeviceAndReturn() and askedAndLeft() build on that state, and
 * tearDown pauses and stops the activity unless a test already destroyed it.
 */
package com.vallator.dvr.ui.fragment;

import static com.vallator.dvr.CameraRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vallator.dvr.CameraRule;
import com.vallator.dvr.R;
import com.vallator.dvr.ui.activity.DeviceHostActivity;
import com.vallator.dvr.ui.device.DeviceActivity;
import com.vallator.dvr.utils.PrefHelper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;

import dvr.oneed.com.ait_wifi_lib.util.ConfigStore;

/**
 * The device tab in its host: "not connected", add device, the return from the Wi-Fi settings, the
 * scan list of camera networks on a NOAIN phone, and the flag the settings screen leaves after a
 * Wi-Fi reset.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceFragmentTest {
    /**
     * Opaque red in Android's ARGB form; the not-connected text takes this colour during its
     * blink.
     */
    private static final int RED = 0xffff0000;

    @Rule
    public CameraRule rule = new CameraRule();

    private ActivityController<DeviceHostActivity> controller;
    private DeviceHostActivity activity;

    /**
     * Must run before any helper and before tearDown, since all of them use controller and
     * activity; setup() takes the activity through create, start and resume.
     */
    private void open() {
        controller = Robolectric.buildActivity(DeviceHostActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // stops the blink timer (a tab the user left is stopped already)
        if (!activity.isDestroyed()) {
            controller.pause().stop();
        }
    }

    @Test
    public void notConnectedBlinksAndAddDeviceShown() {
        open();
        TextView text = activity.findViewById(R.id.device_not_connect);
        assertEquals(activity.getString(R.string.device_not_connected), text.getText().toString());
        assertTrue(activity.findViewById(R.id.add_new_device_tv).isShown());
        assertFalse(activity.findViewById(R.id.tv_right).isShown());
        // The colour is checked against RED until await gives up, so a blink that never starts
        // fails the test.
        await(() -> text.getCurrentTextColor() == RED);
    }

    @Test
    public void cameraWifiReadsProductInfoAndOpensLiveScreen() throws Exception {
        // Bluetooth on: the lower bit rate
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        open();
        // After the notice and the settings round trip, the tab fetches product info from the
        // camera at CameraRule.HOST.
        addDeviceAndReturn();
        ShadowActivity shadow = shadowOf(activity);
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        // The live screen receives the camera's gateway, its SSID and an RTSP URL built on the
        // same host.
        Intent live = shadow.getNextStartedActivityForResult().intent;
        assertEquals(DeviceActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(CameraRule.HOST, live.getStringExtra("gateway"));
        assertEquals(CameraRule.SSID, live.getStringExtra("wifi_ssid"));
        assertEquals("rtsp://" + CameraRule.HOST + "/liveRTSP/v3", live.getStringExtra("rtspUrl"));
        assertEquals("C1", ConfigStore.getString(activity, "product_id", ""));
        // Reads the camera's status page directly; the \A delimiter makes Scanner return the whole
        // body as one token.
        String status = new Scanner(new URL("http://" + CameraRule.HOST + "/cgi-bin/cam?cmd=status")
                .openStream()).useDelimiter("\\A").next();
        // 1750000 is the bit rate the camera must hold when Bluetooth was on before open().
        assertTrue(status, status.contains("Camera.Preview.BitRate=1750000"));
    }

    @Test
    public void noainPhoneListsCameraNetworksAndPickJoins() {
        // The phone starts on another network, so the tab sees no camera.
        CameraRule.joinWifi("HomeNetwork");
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        // Two scan results, and only one is the camera's SSID; the popup list must leave out
        // HomeNetwork.
        shadowOf(wifi).setScanResults(Arrays.asList(scanned("HomeNetwork"), scanned(CameraRule.SSID)));
        // With the brand set to NOAIN, the tab lists scanned networks in a popup after the notice.
        ShadowBuild.setBrand("NOAIN");
        open();
        activity.findViewById(R.id.add_new_device_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_xhf_ok).performClick();
        // Gives the popup time to appear before it is looked up.
        CameraRule.idle(500);
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = popup.getContentView().findViewById(R.id.lv_device);
        // only the camera's network
        assertEquals(1, list.getAdapter().getCount());
        // Picking the entry stores its SSID in ConfigStore under wifi_ssid.
        shadowOf(list).clickFirstItemContainingText(CameraRule.SSID);
        assertEquals(CameraRule.SSID, ConfigStore.getString(activity, "wifi_ssid", ""));
        // the phone joins the network picked, and the tab goes on to the live screen
        CameraRule.joinWifi(CameraRule.SSID);
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(CameraRule.HOST, shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("gateway"));
        // The popup is dismissed by the time the live screen starts.
        assertFalse(popup.isShowing());
    }

    @Test
    public void busyCameraSaysAnotherPhoneIsConnected() {
        // The camera answers as busy, which the tab reports with the dvr_more_connect toast.
        rule.camera.setBusy(true);
        open();
        addDeviceAndReturn();
        awaitToast(R.string.dvr_more_connect);
    }

    @Test
    public void silentCameraTimesOut() {
        // With the camera stopped nothing answers, so the tab ends with the product-info timeout
        // toast.
        rule.camera.stop();
        open();
        addDeviceAndReturn();
        awaitToast(R.string.rem_dvr_get_product_info_timeout);
    }

    @Test
    public void productInfoAfterTheTabIsGoneIsDropped() throws Exception {
        try (Socket asked = askedAndLeft()) {
            // A well-formed late reply: Content-Length 7 matches the seven bytes of "200 OK\n".
            asked.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 7\r\n\r\n200 OK\n".getBytes());
        }
        // The test holds if a second of idling after the late reply raises nothing in the
        // destroyed tab.
        CameraRule.idle(1000);
    }

    @Test
    public void productInfoFailuresAfterTheTabIsGoneAreDropped() throws Exception {
        // no answer, and nothing listens any more: a retry would fail too
        askedAndLeft().close();
        // Closing without a reply makes the fetch fail; three seconds of idling let that failure
        // arrive while the tab is destroyed.
        CameraRule.idle(3000);
    }

    @Test
    public void resetWifiFlagReadOnceAndRemoved() throws Exception {
        // left by the settings screen after the camera's Wi-Fi was changed
        PrefHelper.putString(app(), "reset_wifi", "ok");
        open();
        // open() consumes the flag, so reading it back yields the default.
        assertEquals("", PrefHelper.get(activity, "reset_wifi", ""));
        // no blinking on this resume
        Thread.sleep(700);
        CameraRule.idle(100);
        TextView text = activity.findViewById(R.id.device_not_connect);
        // Opaque white rather than RED shows that no blink ran during the 700 ms wait and the
        // idle.
        assertEquals(0xffffffff, text.getCurrentTextColor());
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ScanResult scanned(String ssid) {
        // Only the SSID is filled in; the other fields keep their defaults.
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        return result;
    }

    /** Add device, OK on the notice, and back from the Wi-Fi settings as the lifecycle runs. */
    private void addDeviceAndReturn() {
        activity.findViewById(R.id.add_new_device_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_xhf_ok).performClick();
        // The notice's OK starts the system Wi-Fi settings for a result.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.intent.getAction());
        // Follows the framework's order for a trip out: paused and stopped while the settings
        // show, then restarted, given the result, and resumed.
        controller.pause().stop().restart();
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        controller.resume();
    }

    /** The tab asks a camera that holds its answer for the product info; the user leaves. */
    private Socket askedAndLeft() throws Exception {
        // The CameraRule camera is stopped so this ServerSocket can bind the same host on port 80.
        rule.camera.stop();
        Socket asked;
        // Backlog 1; try-with-resources closes the listener once the request is accepted, so only
        // the accepted connection stays open.
        try (ServerSocket camera = new ServerSocket(80, 1, InetAddress.getByName(CameraRule.HOST))) {
            // accept() throws SocketTimeoutException after 10 s if the tab never sends its
            // request.
            camera.setSoTimeout(10000);
            open();
            addDeviceAndReturn();
            // the fetch goes out a second after the return
            CameraRule.idle(1500);
            asked = camera.accept();
        }
        // The activity is destroyed while the accepted request still waits for its answer.
        controller.pause().stop().destroy();
        // The caller owns the returned socket and decides whether to answer it or close it.
        return asked;
    }

    private void awaitToast(int text) {
        // The latest toast text is read again each time the condition is checked.
        await(() -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }
}
