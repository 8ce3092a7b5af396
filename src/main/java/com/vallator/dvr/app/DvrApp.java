package com.vallator.dvr.app;

import android.app.Application;

/**
 * The application: the shared instance and the flags the screens set and read to keep their
 * camera requests apart.
 */
public class DvrApp extends Application {
    /**
     * Set in onCreate, so it is null until the Application has been created.
     */
    private static DvrApp instance;

    // the periodic "heartbeat" request runs only while this is set; screens clear it around their
    // own camera requests and set it again in onAfter
    public static boolean heartbeatEnabled = true;
    // the camera is busy with a job that no list request may interrupt
    public static boolean isDeviceBusy;
    // a list, delete or mode request is in flight
    public static boolean isRequesting;
    // reset by the live screen each time it takes the camera back for the preview
    public static boolean playbackActive;
    public static boolean autoPlay;
    public static boolean browserActive;

    public static DvrApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any screen or service of the app is created.
        instance = this;
    }
}
