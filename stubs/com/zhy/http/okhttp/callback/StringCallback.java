/*
 * Stand-in for okhttputils' StringCallback (com.zhy.http.okhttp.callback): see OkHttpUtils.
 */
package com.zhy.http.okhttp.callback;

import okhttp3.Response;

/**
 * Hands the reply body over as text.
 */
public abstract class StringCallback extends Callback<String> {

    @Override
    public String parseResponse(Response response) throws Exception {
        return response.body().string();
    }
}
