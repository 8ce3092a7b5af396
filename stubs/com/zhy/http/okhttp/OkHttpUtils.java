/*
 * Stand-in for okhttputils (com.zhy.http.okhttp, the 2.x API without the request id), which no
 * registry serves: GET requests sent for real through OkHttp 3, each result handed to its
 * Callback on the main thread between onBefore and onAfter, requests cancellable by tag.
 */
package com.zhy.http.okhttp;

import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Entry point: get() starts a GET request, getInstance().cancelTag(tag) stops the tagged ones.
 */
public class OkHttpUtils {
    private static OkHttpUtils instance;
    private final OkHttpClient client = new OkHttpClient();

    public static synchronized OkHttpUtils getInstance() {
        if (instance == null) {
            instance = new OkHttpUtils();
        }
        return instance;
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    /**
     * Cancels every waiting or running request with this tag; its callback gets onError, then
     * onAfter.
     */
    public void cancelTag(Object tag) {
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    /** Builds a GET request from a URL and an optional tag. */
    public static class GetBuilder {
        private String url;
        private Object tag;

        public GetBuilder url(String url) {
            this.url = url;
            return this;
        }

        public GetBuilder tag(Object tag) {
            this.tag = tag;
            return this;
        }

        public RequestCall build() {
            return new RequestCall(new Request.Builder().url(url).tag(tag).build());
        }
    }

    /** One request ready to send. */
    public static class RequestCall {
        private final Request request;
        private long timeoutMs;

        RequestCall(Request request) {
            this.request = request;
        }

        /** Limits the whole call (connect, send, read) to this many milliseconds. */
        public RequestCall timeout(long timeoutMs) {
            this.timeoutMs = timeoutMs;
            return this;
        }

        /**
         * Sends the request on OkHttp's threads. A reply other than 2xx, a network failure or a
         * cancel gives onError; the callback's parse runs off the main thread.
         */
        public <T> void execute(final Callback<T> callback) {
            OkHttpClient client = getInstance().client;
            if (timeoutMs > 0) {
                client = client.newBuilder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build();
            }
            // A null callback throws NullPointerException here, while okhttputils falls back to
            // its default callback that does nothing.
            Callback.runOnMain(new Runnable() {
                @Override
                public void run() {
                    callback.onBefore(request);
                }
            });
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    deliverError(call, e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        if (!response.isSuccessful()) {
                            throw new IOException("HTTP " + response.code() + " " + response.message());
                        }
                        final T result = callback.parseResponse(response);
                        Callback.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResponse(result);
                                callback.onAfter();
                            }
                        });
                    } catch (Exception e) {
                        deliverError(call, e);
                    } finally {
                        response.close();
                    }
                }

                private void deliverError(final Call call, final Exception e) {
                    Callback.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(call, e);
                            callback.onAfter();
                        }
                    });
                }
            });
        }
    }
}
