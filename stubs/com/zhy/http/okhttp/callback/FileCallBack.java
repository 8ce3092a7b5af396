/*
 * Stand-in for okhttputils' FileCallBack (com.zhy.http.okhttp.callback): see OkHttpUtils.
 */
package com.zhy.http.okhttp.callback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;

/**
 * Saves the reply body as destDir/destName (making the folder), reporting the share done so far
 * (0..1) and the total bytes through inProgress, and hands the saved file over.
 */
public abstract class FileCallBack extends Callback<File> {
    private final String destDir;
    private final String destName;

    public FileCallBack(String destDir, String destName) {
        this.destDir = destDir;
        this.destName = destName;
    }

    public abstract void inProgress(float progress, long total);

    @Override
    public File parseResponse(Response response) throws Exception {
        final long total = response.body().contentLength();
        File dir = new File(destDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, destName);
        byte[] buffer = new byte[8192];
        long done = 0;
        int lastPercent = -1;
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                done += n;
                // An unknown length gives progress 0 here, while okhttputils divides by it anyway
                // and reports after every buffer.
                final float progress = total > 0 ? done * 1f / total : 0f;
                // one report per whole percent
                if ((int) (progress * 100) != lastPercent) {
                    lastPercent = (int) (progress * 100);
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            inProgress(progress, total);
                        }
                    });
                }
            }
        }
        return file;
    }
}
