package com.vallator.dvr.ui.device;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.vallator.dvr.app.DvrApp;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import dvr.oneed.com.ait_wifi_lib.command.CameraProvider;

import okhttp3.Call;

/**
 * Started by the live screen. Each start syncs the camera's product info and firmware version
 * into ConfigStore; while the service lives, a request tagged "heartbeat" goes to the camera every
 * few seconds as long as DvrApp.heartbeatEnabled is set. The screens cancel that tag around their
 * own requests.
 */
public class DvrInitService extends Service {
    /**
     * 5000 ms, so with the flag set there is one heartbeat every 5 s.
     */
    private static final int HEARTBEAT_MS = 5000;

    private final Handler handler = new Handler();

    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            // While the flag is cleared, the tick still reschedules. The beat resumes on the first
            // tick after the flag is set again.
            if (DvrApp.heartbeatEnabled) {
                CameraProvider.getInstance().sendHeartbeat(getApplicationContext(), "heartbeat", new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                    }

                    @Override
                    public void onResponse(String response) {
                    }
                });
            }
            // Reschedules itself on the main thread; the chain stops only in onDestroy.
            handler.postDelayed(this, HEARTBEAT_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per service life, so there is one chain however often the service is
        // started. The first beat comes 5 s after creation.
        handler.postDelayed(heartbeat, HEARTBEAT_MS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start runs the sync again.
        CameraProvider.getInstance().initialize(getApplicationContext());
        CameraProvider.getInstance().release(getApplicationContext());
        // START_STICKY: the system restarts the service after killing it. The intent is not used
        // here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The chain is stopped before cancelling, so no new heartbeat goes out afterwards.
        handler.removeCallbacks(heartbeat);
        OkHttpUtils.getInstance().cancelTag("heartbeat");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
