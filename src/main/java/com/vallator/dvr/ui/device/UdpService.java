/*
 * Binds one DatagramSocket with address reuse to PORT in onCreate and reads from it on a
 * background thread until onDestroy closes the socket. Each datagram is decoded as UTF-8 and split
 * at its first newline into a kind and a trimmed text, then sent to the matching method of the
 * static listener. isRunning is set on create and cleared on destroy; if binding fails, the error
 * is only logged and no thread starts.
 */
package com.vallator.dvr.ui.device;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import dvr.oneed.com.ait_wifi_lib.util.LogUtils;

/**
 * Receives the camera's notices, UDP datagrams on PORT: a first line naming the notice
 * (SDFORMAT, FWUPDATE, GPSDB, SDRESET, NEWFILE) and its text below. They go to the one listener,
 * on the receiving thread.
 */
public class UdpService extends Service {

    public static final int PORT = 49500;

    public static boolean isRunning = false;
    private static UdpListener listener;

    private DatagramSocket socket;

    public static void setRunning(boolean running) {
        isRunning = running;
    }

    public static void setListener(UdpListener udpListener) {
        listener = udpListener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        try {
            // Created unbound because SO_REUSEADDR takes effect only when set before bind.
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(PORT));
        } catch (Exception e) {
            LogUtils.d("UdpService: " + e);
            // No receiving thread starts; onDestroy still closes socket if it was created.
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                receive(socket);
            }
        }, "UdpService").start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        if (socket != null) {
            socket.close();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void receive(DatagramSocket socket) {
        // One 4096-byte buffer serves every packet; a longer datagram is cut to 4096 bytes, and
        // each packet's text is copied out into a String before the next receive.
        byte[] buf = new byte[4096];
        // Closing the socket in onDestroy makes receive throw, and the loop then ends at this
        // check; any other error is logged and receiving goes on.
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
                dispatch(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
            } catch (Exception e) {
                LogUtils.d("UdpService: " + e);
            }
        }
    }

    private void dispatch(String notice) {
        int cut = notice.indexOf('\n');
        // "SDFORMAT\nOK\n" gives kind "SDFORMAT" and text "OK"; a notice with no newline is all
        // kind, with empty text.
        String kind = cut < 0 ? notice : notice.substring(0, cut);
        String text = cut < 0 ? "" : notice.substring(cut + 1).trim();
        // Read once into a local, so a concurrent setListener cannot change it between the null
        // check and the call.
        UdpListener l = listener;
        if (l == null) {
            return;
        }
        if ("SDFORMAT".equals(kind)) {
            // Only an exact "OK" text, after trimming, counts as success.
            l.onSdFormatResult("OK".equals(text));
        } else if ("FWUPDATE".equals(kind)) {
            l.onFirmwareUpdateResult("OK".equals(text));
        } else if ("GPSDB".equals(kind)) {
            // GPSDB passes the whole notice, first line included.
            l.onGpsDbInfo(notice);
        } else if ("SDRESET".equals(kind)) {
            l.onSdResetRequest(text);
        } else if ("NEWFILE".equals(kind)) {
            l.onNewFile(text);
        }
    }

    /** The camera's notices, called off the UI thread. */
    public interface UdpListener {
        void onSdFormatResult(boolean result);

        void onFirmwareUpdateResult(boolean result);

        void onGpsDbInfo(String gpsDbMsg);

        void onSdResetRequest(String msg);

        /** A photo just taken or a clip just locked, by its path on the camera (/SD/...). */
        default void onNewFile(String cameraPath) {
        }
    }
}
