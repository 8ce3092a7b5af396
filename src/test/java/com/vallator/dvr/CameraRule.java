package com.vallator.dvr;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import dvr.standin.CameraStandIn;

/**
 * Shared setup of the app's screen tests: the camera stand-in on 127.0.0.10:80 with a fresh SD
 * folder, the permissions the screens ask for granted, and the phone on the camera's Wi-Fi as
 * Robolectric's shadows report it (the network connected and in the last scan, its DhcpInfo
 * gateway the stand-in's address).
 */
public class CameraRule extends ExternalResource {
    /**
     * A loopback address other than 127.0.0.1. The DhcpInfo gateway set in joinWifi must match it.
     */
    public static final String HOST = "127.0.0.10";
    public static final String SSID = "XR1_DVR_0001";

    public CameraStandIn camera;
    public File sdCard;
    private final TemporaryFolder sd = new TemporaryFolder();

    @Override
    protected void before() throws Throwable {
        sd.create();
        sdCard = sd.newFolder("sd");
        camera = new CameraStandIn(HOST, 80, sdCard);
        camera.start();
        // the permissions the screens ask for, as a user grants them
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
        joinWifi(SSID);
    }

    @Override
    protected void after() {
        camera.stop();
        sd.delete();
    }

    /** Puts the phone on the Wi-Fi network ssid, whose gateway is HOST. */
    public static void joinWifi(String ssid) {
        Context ctx = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        // the last scan saw the network
        ScanResult seen = new ScanResult();
        seen.SSID = ssid;
        // WifiConnector only counts a network as in sight when the scan results are non-null and
        // contain its SSID.
        shadowOf(wifi).setScanResults(Collections.singletonList(seen));
        DhcpInfo dhcp = new DhcpInfo();
        // 127.0.0.10, lowest byte first as DhcpInfo holds it
        dhcp.gateway = 10 << 24 | 127;
        shadowOf(wifi).setDhcpInfo(dhcp);
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Set both ways, so a check finds Wi-Fi connected whether it asks for the Wi-Fi network or
        // the active one.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
        shadowOf(cm).setActiveNetworkInfo(network);
    }

    /** Runs the main looper for ms of its clock, letting the camera's replies come in. */
    public static void idle(long ms) {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper, its clock included, until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) {
        // The 10 s limit uses the wall clock, because the looper clock jumps 100 ms every round.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
