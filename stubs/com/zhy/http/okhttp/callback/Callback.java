/*
 * Stand-in for okhttputils' Callback (com.zhy.http.okhttp.callback): see OkHttpUtils.
 */
package com.zhy.http.okhttp.callback;

import android.os.Handler;
import android.os.Looper;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * What a request reports, on the main thread: onBefore, then onResponse or onError, then onAfter.
 */
public abstract class Callback<T> {

    public void onBefore(Request request) {
    }

    public void onAfter() {
    }

    public abstract void onError(Call call, Exception e);

    public abstract void onResponse(T response);

    /** Turns the reply into the result; called on OkHttp's thread. */
    public abstract T parseResponse(Response response) throws Exception;

    /** Runs the task now when on the main thread, else posts it to the main thread. */
    public static void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
