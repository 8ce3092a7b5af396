/*
 * Drives the entry screen under Robolectric while CameraRule serves a camera on the phone's Wi-Fi.
 * setUp builds a shown MainDeviceActivity for every test, and addDeviceAndReturn walks the
 * add-device notice and the round trip through the Wi-Fi settings. After that, the screen either
 * opens the live screen, asks for the camera's network, or toasts the camera's refusal or silence.
 * Outcomes that depend on camera replies are polled with CameraRule.await rather than asserted at
 * once.
 */
package com.vallator.dvr.ui.activity;

import static com.vallator.dvr.CameraRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.vallator.dvr.CameraRule;
import com.vallator.dvr.R;
import com.vallator.dvr.ui.device.DeviceActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dvr.oneed.com.ait_wifi_lib.util.ConfigStore;

/**
 * The entry screen: "not connected", add device, and what it does on return from the Wi-Fi
 * settings, on the camera's network and on another.
 */
@RunWith(RobolectricTestRunner.class)
public class MainDeviceActivityTest {
    @Rule
    public CameraRule rule = new CameraRule();

    private ActivityController<MainDeviceActivity> controller;
    private MainDeviceActivity activity;

    @Before
    public void setUp() {
        // setup() runs create, start and resume, so the tests start from a visible, resumed
        // screen.
        controller = Robolectric.buildActivity(MainDeviceActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void showsNotConnectedAndAddDevice() {
        TextView text = activity.findViewById(R.id.device_not_connect);
        assertEquals(activity.getString(R.string.device_not_connected), text.getText().toString());
        // isShown is true only when the view and every ancestor are visible, so this also proves
        // the layout around the two views is shown.
        assertTrue(text.isShown() && activity.findViewById(R.id.add_new_device_tv).isShown());
    }

    @Test
    public void cameraWifiOpensLiveScreen() {
        addDeviceAndReturn();
        ShadowActivity shadow = shadowOf(activity);
        // Peeking leaves the recorded start in place, so the get on the next line still finds it.
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent live = shadow.getNextStartedActivityForResult().intent;
        assertEquals(DeviceActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(CameraRule.HOST, live.getStringExtra("gateway"));
        assertEquals(CameraRule.SSID, live.getStringExtra("wifi_ssid"));
        assertEquals("rtsp://" + CameraRule.HOST + "/liveRTSP/v3", live.getStringExtra("rtspUrl"));
        // the product info read from the camera, and the network without its quotes
        assertEquals("C1", ConfigStore.getString(activity, "product_id", ""));
        assertEquals(CameraRule.SSID, ConfigStore.getString(activity, "wifi_ssid", ""));
    }

    @Test
    public void otherNetworkAsksForTheCameraWifi() {
        // Joining another network before the return is what makes the screen see a foreign SSID
        // when it resumes.
        CameraRule.joinWifi("HomeNetwork");
        addDeviceAndReturn();
        // There is no await here: the toast is checked right after resume, so the screen must
        // raise it without waiting on the camera.
        assertEquals(activity.getString(R.string.xhf_dvr_wifi), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void busyCameraSaysAnotherPhoneIsConnected() {
        // With the camera busy, the product-info request is refused, and the screen must report
        // another connected phone.
        rule.camera.setBusy(true);
        addDeviceAndReturn();
        awaitToast(R.string.dvr_more_connect);
    }

    @Test
    public void silentCameraTimesOut() {
        // A stopped camera never answers, so only the screen's own timeout can produce this toast.
        rule.camera.stop();
        addDeviceAndReturn();
        awaitToast(R.string.rem_dvr_get_product_info_timeout);
    }

    /** Add device, OK on the notice, and back from the Wi-Fi settings as the lifecycle runs. */
    private void addDeviceAndReturn() {
        activity.findViewById(R.id.add_new_device_tv).performClick();
        // The notice's OK button is what sends the user to the Wi-Fi settings checked just below.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_xhf_ok).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
        // This mimics leaving for the settings app and coming back: the result is delivered after
        // restart and before resume, which is the order Android uses. The screen's check must
        // therefore hold up whichever of the two callbacks runs it.
        controller.pause().stop().restart();
        // The settings screen returns RESULT_CANCELED with no data, so the screen has to act on
        // the current network, not on the result.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        controller.resume();
    }

    private void awaitToast(int text) {
        // The equals call is made on the expected string, so a null latest toast only keeps await
        // polling instead of throwing.
        await(() -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }
}
