// Stand-in for GSYVideoPlayer's base player view: a black view that holds the URL and reports
// the player events; nothing decodes video. Rule for "prepared": an http(s) URL whose server answers
// below 400, a file path or file:// URL of an existing file, and any rtsp:// URL (nothing plays RTSP
// here, so the camera's live stream just counts as prepared); anything else reports onPlayError.
package com.shuyu.gsyvideoplayer.video.base;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class GSYBaseVideoPlayer extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String url;
    private boolean cacheWithPlay;
    private String title;
    private boolean looping;
    private String playTag = "";
    private int playPosition = -1;
    private VideoAllCallBack videoAllCallBack;
    /** Counts starts and releases, so the answer to an earlier start is dropped. */
    private int attempt;

    public GSYBaseVideoPlayer(Context context) {
        this(context, null);
    }

    public GSYBaseVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    /**
     * The cache flag and the title are only stored here, while GSYVideoPlayer caches the video as
     * it plays when the flag is set.
     */
    public void setUp(String url, boolean cacheWithPlay, String title) {
        this.url = url;
        this.cacheWithPlay = cacheWithPlay;
        this.title = title;
    }

    public void setVideoAllCallBack(VideoAllCallBack videoAllCallBack) {
        this.videoAllCallBack = videoAllCallBack;
    }

    public void setPlayTag(String playTag) {
        this.playTag = playTag;
    }

    public void setPlayPosition(int playPosition) {
        this.playPosition = playPosition;
    }

    /**
     * This is only stored, so nothing restarts at the end here, while GSYVideoPlayer replays a
     * looping video.
     */
    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public GSYVideoManager getGSYVideoManager() {
        return GSYVideoManager.instance();
    }

    /**
     * Reports onStartPrepared at once, then, on the main thread, onPrepared (the manager plays this
     * URL) or onPlayError, by the rule at the top of this file.
     */
    public void startPlayLogic() {
        final int started = ++attempt;
        final String playUrl = url;
        if (videoAllCallBack != null) {
            videoAllCallBack.onStartPrepared(playUrl);
        }
        if (playUrl != null && (playUrl.startsWith("http://") || playUrl.startsWith("https://"))) {
            new Thread(() -> {
                boolean answers = httpAnswers(playUrl);
                mainHandler.post(() -> prepared(started, playUrl, answers));
            }).start();
        } else {
            boolean playable = playUrl != null && (playUrl.startsWith("rtsp://") || fileExists(playUrl));
            mainHandler.post(() -> prepared(started, playUrl, playable));
        }
    }

    /** Stops this view's playback; a start still being prepared reports nothing. */
    public void release() {
        attempt++;
        getGSYVideoManager().stopPlaying(this);
    }

    private void prepared(int started, String playUrl, boolean playable) {
        if (started != attempt) {
            return;
        }
        if (playable) {
            getGSYVideoManager().startPlaying(this);
        }
        if (videoAllCallBack == null) {
            return;
        }
        if (playable) {
            videoAllCallBack.onPrepared(playUrl);
        } else {
            videoAllCallBack.onPlayError(playUrl);
        }
    }

    private static boolean fileExists(String playUrl) {
        String path = playUrl.startsWith("file://") ? Uri.parse(playUrl).getPath() : playUrl;
        return path != null && new File(path).isFile();
    }

    private static boolean httpAnswers(String playUrl) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(playUrl).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            return connection.getResponseCode() < 400;
        } catch (IOException | RuntimeException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
