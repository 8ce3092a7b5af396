/*
 * Plays one camera clip handed in through the launching Intent, and lets the user save it to the
 * phone or delete it from the camera. onCreate reads the extras into mediaFile, dirPath and
 * fileType, then binds the views and starts looping playback in the GSY player. The download
 * button asks for storage permission, shows a blocking progress dialog and fetches the clip with
 * OkHttp under the "v_download" tag. Cancelling the download or a failed request restarts
 * playback. The delete button asks for confirmation and sends a delete command to the camera under
 * "del_tag"; on success it removes the cached copy, posts a DeleteFileEvent and closes the screen.
 */
package com.vallator.dvr.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.gyf.immersionbar.ImmersionBar;
import com.vallator.dvr.R;
import com.vallator.dvr.constant.AppConstant;
import com.vallator.dvr.event.DeleteFileEvent;
import com.vallator.dvr.utils.DeviceStateUtils;
import com.vallator.dvr.utils.FileUtils;
import com.vallator.dvr.utils.LogUtil;
import com.vallator.dvr.utils.StorageUtil;
import com.vallator.dvr.utils.ToastUtils;
import com.shuyu.gsyvideoplayer.GSYBaseActivityDetail;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.cache.CacheFactory;
import com.shuyu.gsyvideoplayer.cache.ProxyCacheManager;
import com.shuyu.gsyvideoplayer.model.VideoOptionModel;
import com.shuyu.gsyvideoplayer.player.IjkPlayerManager;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import org.greenrobot.eventbus.EventBus;

import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;
import dvr.oneed.com.ait_wifi_lib.command.CameraProvider;
import dvr.oneed.com.ait_wifi_lib.config.AppEnv;
import dvr.oneed.com.ait_wifi_lib.config.CameraUrlBuilder;
import dvr.oneed.com.ait_wifi_lib.util.WifiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;

/**
 * mediaFile, dirPath and fileType are set once from the Intent. The dialog field holds whichever
 * of the download or delete dialogs was shown last, so onPause and the download callbacks act on
 * that one.
 */
public class VideoPlayerActivity extends GSYBaseActivityDetail implements View.OnClickListener {
    private static final String TAG = "VideoPlayerActivity";
    private StandardGSYVideoPlayer videoPlayer;
    private FileBrowser mediaFile;
    private String dirPath;
    private ImageButton downloadButton;
    private ImageButton deleteButton;
    private boolean downloading;
    private int downloadProgress;
    private boolean downloadComplete;
    private boolean deleting;
    private AlertDialog dialog;
    private WifiManager wifiManager;
    private RxPermissions rxPermissions;
    private String fileType;
    private String savePath;
    private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
        }
    };
    /**
     * Cancels any request tagged "v_download" and restarts playback, the same two steps as the
     * download dialog's cancel button.
     */
    private DialogInterface.OnDismissListener downloadDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            // The tag must match the one given to the request in downloadVideo, or nothing is
            // cancelled.
            OkHttpUtils.getInstance().cancelTag("v_download");
            initVideoPlayer();
        }
    };

    @Override
    public GSYBaseVideoPlayer getGSYVideoPlayer() {
        // The base detail activity gets its player through this. It returns the view bound in
        // initView, so it is null until initView has run.
        return getVideoView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Android requires window features to be requested before content is added, so this has to
        // come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.video_player);
        // ImmersionBar looks up R.id.titileBar in the inflated layout, so it can only run after
        // setContentView.
        initImmersionBar(this);
        // loadIntentData must run before initView, because initView starts playback from
        // mediaFile.
        loadIntentData();
        initView();
    }

    @SuppressLint("WifiManagerLeak")
    @Override
    protected void onResume() {
        super.onResume();
        // WifiManager is taken again on every resume, so the check below reflects the connection
        // as it is now.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // When logWifiSsid returns false the disconnect is only reported; playback is not stopped
        // here.
        if (!WifiUtils.logWifiSsid(wifiManager, this))
            DeviceStateUtils.reportDisconnected(this);

    }

    private void initImmersionBar(Activity activity) {
        ImmersionBar.with(activity).titleBar(R.id.titileBar).fitsSystemWindows(true).statusBarColor(R.color.color_40AADA).init();
    }

    /**
     * If the Intent or its "localMediaFile" extra is missing, mediaFile stays null, and
     * initVideoPlayer then shows the missing-video toast and finishes.
     */
    protected void loadIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            mediaFile = (FileBrowser) intent.getSerializableExtra("localMediaFile");
            dirPath = intent.getStringExtra("dir");
            fileType = intent.getStringExtra("file_type");
        }
    }

    protected void initView() {
        // The permission helper is tied to this activity and used by the download click.
        rxPermissions = new RxPermissions(this);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.video_player);
        findViewById(R.id.tv_right).setVisibility(View.GONE);
        videoPlayer = (StandardGSYVideoPlayer) findViewById(R.id.video_view);
        downloadButton = (ImageButton) findViewById(R.id.ib_download);
        deleteButton = (ImageButton) findViewById(R.id.ib_delete);
        downloadButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        // Playback starts last, after videoPlayer is assigned, because the option builder and
        // startPlayLogic both act on that view.
        initVideoPlayer();
    }

    /**
     * Reuses the shared dialog layout as a progress notice: the second text and the OK button are
     * hidden, so only the cancel button is left. That button aborts the "v_download" request and
     * restarts playback.
     */
    private void showDownloadDialog() {
        dialog = new AlertDialog.Builder(this).create();
        View view = View.inflate(this, R.layout.dialog_xhf_r1001, null);
        dialog.setView(view, 0, 0, 0, 0);
        ImageView img = view
                .findViewById(R.id.dialog_xhf_img);
        TextView text1 = view
                .findViewById(R.id.dialog_xhf_tv1);
        TextView text2 = view
                .findViewById(R.id.dialog_xhf_tv2);
        Button no = view
                .findViewById(R.id.dialog_xhf_no);
        Button ok = view
                .findViewById(R.id.dialog_xhf_ok);
        text1.setText(R.string.xhf_down_single_tips);
        text2.setVisibility(View.GONE);
        ok.setVisibility(View.GONE);
        no.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                OkHttpUtils.getInstance().cancelTag("v_download");
                initVideoPlayer();
            }
        });
        // Back cannot close this dialog, so it closes only through the cancel button, the
        // low-storage check or the download's onAfter.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Runs at startup and again after a download is cancelled or fails. Each call resets the
     * player kernel, cache manager and option list, which are process-wide settings. With no
     * mediaFile it toasts and finishes instead.
     */
    private void initVideoPlayer() {
        if (mediaFile == null) {
            ToastUtils.show(this, getString(R.string.video_Nonexitent), Toast.LENGTH_SHORT);
            finish();
            return;
        }
        Log.i(TAG, "initVideoView: 播放路径---" + mediaFile.filePath);
        findViewById(R.id.iv_left).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        List<VideoOptionModel> options = new ArrayList<>();
        options.add(new VideoOptionModel(4, "framedrop", 5));
        // The option list is handed to the manager before startPlayLogic, so it applies to this
        // playback session.
        GSYVideoManager.instance().setOptionModelList(options);
        // 使用 IJK 播放内核
        PlayerFactory.setPlayManager(IjkPlayerManager.class);
        // 使用代理缓存
        CacheFactory.setCacheManager(ProxyCacheManager.class);
        // 设置渲染模式
        GSYVideoType.setShowType(GSYVideoType.SCREEN_TYPE_DEFAULT);
        // initVideoBuilderMode applies getGSYVideoOptionBuilder to the player from
        // getGSYVideoPlayer. This has to happen before startPlayLogic, so the URL is already set
        // when playback starts.
        initVideoBuilderMode();
        IjkPlayerManager.setLogLevel(8);
        videoPlayer.startPlayLogic();
        videoPlayer.setLooping(true);
    }

    @Override
    public void   onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_download:
                // The permission result arrives asynchronously in the lambda. The dialog and the
                // download start only once permission is granted.
                rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe((Boolean granted) -> {
                            if (granted) {
                                showDownloadDialog();
                                // The dialog is shown before downloadVideo runs, because
                                // downloadVideo and its onAfter dismiss the dialog field and
                                // expect it to hold this progress dialog.
                                downloadVideo(mediaFile.filePath, dirPath);
                            } else {
                                showToast(getString(R.string.xhf_please_authorize_again));
                            }
                        });

                break;
            case R.id.ib_delete:
                showDeleteDialog();
                break;
        }
    }

    /**
     * 通过网络去下载
     */
    private void downloadVideo(String videoUrl, String fileDir) {
        Log.i(TAG, "downloadVideo: url---" + videoUrl);
        // If StorageUtil reports less than 100 available, the progress dialog is closed and
        // nothing is fetched.
        if (StorageUtil.getAvailableSize() < 100) {
            showToast(getString(R.string.rem_sdcard_memory_not_enough));
            dialog.dismiss();
            return;
        }
        String fileName = FileUtils.getFileName(videoUrl);
        String time = String.valueOf(System.currentTimeMillis());
        // Takes the last five digits of the current millisecond time. For a time ending in 12345,
        // "FILE0001.MP4" becomes "FILE123450001.MP4", so repeated saves of the same clip get
        // different names.
        String temp1 = time.substring(time.length() - 5, time.length());
        Log.i(TAG, "downloadVideo: temp1" + temp1);
        // Any fileType other than "cycle" or "exigency", null included, keeps the name unchanged.
        // String.replace rewrites every occurrence of the prefix, not just the first.
        if (fileType != null && fileType.equals("cycle")) {
            fileName = fileName.replace("FILE", "FILE" + temp1);
        } else if ("exigency".equals(fileType)) {
            fileName = fileName.replace("EMER", "EMER" + temp1);
        }
        Log.i(TAG, "downloadVideo: url---" + videoUrl);
        Log.i(TAG, "downloadVideo: saveFileName---" + fileName);
        // savePath records the full target path; FileCallBack itself writes to fileDir under
        // fileName.
        savePath = fileDir + File.separator + fileName;
        OkHttpUtils.get()
                .url(videoUrl)
                .tag("v_download")
                .build()
                .execute(new FileCallBack(fileDir, fileName) {
                    @Override
                    public void onResponse(File response) {
                        onFileReady(response);
                    }

                    @Override
                    public void onBefore(Request request) {
                        super.onBefore(request);
                        // onBefore runs before the request is sent and clears the completion flag
                        // for this attempt.
                        downloadComplete = false;
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        // A failed download restarts playback; onAfter still runs afterwards and
                        // closes the dialog.
                        initVideoPlayer();
                    }

                    public void onFileReady(File file) {
                    }

                    @Override
                    public void inProgress(float progress, long total) {
                        // total is in bytes and is cut to whole MiB by two divisions by 1024.
                        // progress is a fraction, so 0.42 becomes 42 percent.
                        long downloadMb = (total / 1024) / 1024;
                        int percent = (int) (progress * 100);
                        LogUtil.log(percent + "%  " + total);
                        downloading = true;
                    }

                    @Override
                    public void onAfter() {
                        super.onAfter();
                        // Runs after both success and failure, so the progress dialog always
                        // closes and the flags return to the idle state.
                        dialog.dismiss();
                        downloadComplete = true;
                        downloading = false;
                        downloadProgress = 0;

                    }
                });
    }

    /**
     * OK dismisses the dialog and then calls deleteVideo; cancel only dismisses. Unlike the
     * download dialog, back can close this one.
     */
    private void showDeleteDialog() {
        dialog = new AlertDialog.Builder(this).create();
        View view = View.inflate(this, R.layout.dialog_xhf_r1001, null);
        dialog.setView(view, 0, 0, 0, 0);
        ImageView img = view
                .findViewById(R.id.dialog_xhf_img);
        TextView text1 = view
                .findViewById(R.id.dialog_xhf_tv1);
        TextView text2 = view
                .findViewById(R.id.dialog_xhf_tv2);
        Button no = view
                .findViewById(R.id.dialog_xhf_no);
        Button ok = view
                .findViewById(R.id.dialog_xhf_ok);
        img.setImageResource(R.drawable.delete_icon);
        text1.setText(R.string.xhf_delete_tips);
        text2.setVisibility(View.GONE);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                deleteVideo();

            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    private void deleteVideo() {
        String path = "";
        // Maps the three known directories to camera paths; for any other dirPath, path stays
        // empty.
        if (AppEnv.SHARE_VIDEO_DIR.equals(dirPath)) {
            path = "/SD/Share/F/" + mediaFile.fileName;
        } else if (AppEnv.NORMAL_DIR.equals(dirPath)) {
            path = "/SD/Normal/" + mediaFile.fileName;
        } else if (AppEnv.EVENT_DIR.equals(dirPath)) {
            path = "/SD/Event/" + mediaFile.fileName;
        }
        // Drops the first 17 characters of filePath to form the name sent to the camera. A
        // filePath shorter than 17 characters makes substring throw
        // StringIndexOutOfBoundsException.
        String name = mediaFile.filePath.substring(17, mediaFile.filePath.length());
        Log.i(TAG, "deleteVideo333: ---" + name);
        // While this is true, onPause cancels the "del_tag" request.
        deleting = true;
        CameraProvider.getInstance().deleteFile(this, name, "del_tag", new StringCallback() {
            private boolean deleted;

            @Override
            public void onResponse(String response) {
                LogUtil.log("delSingleFile onResponse=" + response);
                // deleted becomes true only when the reply contains SUCCESS_FLAG. After an error
                // onResponse never runs, so it stays false.
                deleted = response.contains(CameraUrlBuilder.SUCCESS_FLAG);
            }

            @Override
            public void onAfter() {
                // onAfter runs whether the request succeeded or failed. The cached copy is
                // removed, the delete event is posted and the screen closes only when the camera
                // answered the delete with OK; otherwise the clip stays shown.
                super.onAfter();
                deleting = false;
                if (!deleted) {
                    return;
                }
                FileUtils.getFileName(mediaFile.filePath);
                // Removes the cached copy stored under CACHE_DIR by its fileName.
                FileUtils.deleteFile(AppConstant.CACHE_DIR + File.separator + mediaFile.fileName);
                // The toast and the event go out before finish, while the activity is still alive.
                onVideoDeleted();
                finish();
                LogUtil.log("deleteVideo:" + new Gson().toJson(mediaFile));
                LogUtil.log("delSingleFile onAfter");
            }

            @Override
            public void onError(Call call, Exception e) {

            }
        });

    }

    /**
     * 删除结束回调
     */
    private void onVideoDeleted() {
        // The posted event carries the same FileBrowser object, so subscribers can match it
        // against their own lists.
        showToast(getString(R.string.rem_video_deleted));
        DeleteFileEvent deleteFileEvent = new DeleteFileEvent();
        deleteFileEvent.file = mediaFile;
        EventBus.getDefault().post(deleteFileEvent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing the dialog on pause does not stop a running download. Only a pending delete
        // is cancelled here.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (deleting)
            OkHttpUtils.getInstance().cancelTag("del_tag");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player and cancels any "del_tag" request still running when the screen is
        // destroyed.
        videoPlayer.release();
        OkHttpUtils.getInstance().cancelTag("del_tag");
    }

    public StandardGSYVideoPlayer getVideoView() {
        return videoPlayer;
    }

    @Override
    public GSYVideoOptionBuilder getGSYVideoOptionBuilder() {
        // Plays filePath directly as the URL and caches while playing through the proxy cache
        // manager set in initVideoPlayer. View auto-rotation is off in the builder even though
        // getDetailOrientationRotateAuto returns true.
        return new GSYVideoOptionBuilder()
                .setUrl(mediaFile.filePath)
                .setCacheWithPlay(true)
                .setVideoTitle(" ")
                .setIsTouchWiget(true)
                .setRotateViewAuto(false)
                .setLockLand(false)
                .setShowFullAnimation(false)
                .setNeedLockFull(true)
                .setSeekRatio(1);
    }

    @Override
    public boolean getDetailOrientationRotateAuto() {
        return true;
    }

    @Override
    public void clickForFullScreen() {

    }

    /**
     * Short toast used by the permission, storage and delete messages.
     */
    protected void showToast(String msg) {
        ToastUtils.show(this, msg, Toast.LENGTH_SHORT);
    }

}
