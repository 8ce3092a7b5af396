/*
 * Runs the live-preview screen for a Wi-Fi dashcam. On resume it checks that the phone is on the
 * camera's network, starts UdpService and schedules MSG_REFRESH, which leads through resumePreview
 * and MSG_START_PLAYBACK to startVideoPreview: that method sends the preview mode and then plays
 * the RTSP stream. Delayed steps all run through messageHandler, and most exits remove
 * MSG_REFRESH, MSG_CHECK_RECORD and MSG_PREVIEW_SHOW first so queued preview work does not fire
 * after leaving. The capture pages send HTTP commands, and the camera reports finished files over
 * UDP through onNewFile, which downloads them and offers a share panel. The navigatingAway flag
 * decides whether onStop drops the camera's Wi-Fi.
 */
package com.vallator.dvr.ui.device;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallator.dvr.BaseActivity;
import com.vallator.dvr.R;
import com.vallator.dvr.app.DvrApp;
import com.vallator.dvr.constant.AppConstant;
import com.vallator.dvr.ui.activity.ImageDetailsActivity;
import com.vallator.dvr.ui.activity.MainDeviceActivity;
import com.vallator.dvr.ui.activity.VideoPlayerActivity;
import com.vallator.dvr.ui.widget.DialogHelper;
import com.vallator.dvr.ui.widget.DvrDialog;
import com.vallator.dvr.ui.widget.EmptyControlVideo;
import com.vallator.dvr.utils.ClickGuard;
import com.vallator.dvr.utils.DeviceStateUtils;
import com.vallator.dvr.utils.DeviceUtils;
import com.vallator.dvr.utils.FileUtils;
import com.vallator.dvr.utils.StorageUtil;
import com.vallator.dvr.utils.ToastUtils;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;
import dvr.oneed.com.ait_wifi_lib.command.CameraProvider;
import dvr.oneed.com.ait_wifi_lib.command.FileOperation;
import dvr.oneed.com.ait_wifi_lib.config.AppEnv;
import dvr.oneed.com.ait_wifi_lib.config.CameraUrlBuilder;
import dvr.oneed.com.ait_wifi_lib.db.dao.FileBrowserDao;
import dvr.oneed.com.ait_wifi_lib.net.WifiConnector;
import dvr.oneed.com.ait_wifi_lib.util.ConfigStore;
import dvr.oneed.com.ait_wifi_lib.util.LogUtils;
import dvr.oneed.com.ait_wifi_lib.util.WifiUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Request;

/**
 * Acts as its own listener for pager changes, view clicks, UdpService events, DvrDialog buttons
 * and WifiConnector results, so all of these callbacks share the fields below.
 */
public class DeviceActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, UdpService.UdpListener, DvrDialog.OnButtonClickListener, WifiConnector.OnConnectListener{
    private static final String LOG_TAG = "DeviceActivity";
    private static final String STATUS_RECORDING = "Recording";
    private static final int MSG_UNUSED_1 = 1;
    private static final int MSG_REFRESH = 2;
    private static final int MSG_UNUSED_3 = 3;
    private FrameLayout playerSurfaceFrame;
    private ImageButton captureButton;
    private ImageButton switchButton;
    private Dialog loadingDialog;
    private Timer remainingTimer;
    private TimerTask remainingTask;
    private final static int MSG_CAPTURE_PHOTO = 4;
    private final static int MSG_CAPTURE_VIDEO = 5;
    private final static int MSG_PREVIEW_SHOW = 6;
    private final static int MSG_SHOW_PLAY_BUTTON = 7;
    private final static int MSG_HIDE_CAPTURE_DIALOG = 8;
    private static final int MSG_CAPTURE_RESET = 80;
    private static final int MSG_UNUSED_9 = 9;
    private final static int MSG_START_PLAYBACK = 10;
    private final static int MSG_HIDE_SHARE = 11;
    private final static int MSG_CHECK_RECORD = 12;
    private final static int MSG_SHOW_DEBUG = 13;
    private static final int MSG_SDCARD_EXIST = 14;
    private static final int MSG_SDCARD_FULL = 15;
    private static final int MSG_LOCK_RESULT = 16;
    private static final int MSG_CAPTURE_DONE = 17;
    private static final int MSG_SWITCH_CAMERA = 18;
    private static final int MSG_DISMISS_LOADING = 19;
    private static final int MSG_RESET_SD = 20;
    private static final int ERROR_REBUILD_GL_COUNT = 1002;
    /**
     * Upper bound on how long the clip-capture dialog stays up after the camera accepts the
     * command; a finished clip download replaces this with a 10 ms hide.
     */
    private static final int VIDEO_CAPTURE_DELAY_MS = 23000;
    /**
     * Wait after a photo command before MSG_CAPTURE_RESET and MSG_CAPTURE_DONE set isCaptureOk
     * back to true.
     */
    private static final int PHOTO_CHECK_DELAY_MS = 3000;
    public boolean isPaused = false;
    boolean autoPlay = true;
    /**
     * The five product fields come from the saved "product_info" string split on ':' in onResume,
     * and are matched against firmware file names there.
     */
    private String mProdPrefix = "";
    private String mProdModel = "";
    private String mProdSeries = "";
    private String mProdRegion = "";
    private String mProdVer = "";
    /**
     * These two values serve both exitMode and lastDownloadType.
     */
    private static final int MODE_VIDEO = 1;
    private static final int MODE_PHOTO = 2;
    String gatewayIp = "203.0.113.1";
    /**
     * Set just before opening another screen of this app; onStop then leaves the camera Wi-Fi
     * connected, and onResume clears it again.
     */
    boolean navigatingAway = false;
    /**
     * Photo capture gate: false from the moment a takePhoto request starts until MSG_CAPTURE_RESET
     * or MSG_CAPTURE_DONE fires 3 s after it, and set back to true straight away when the request
     * fails or the reply lacks RESULT_OK.
     */
    private boolean isCaptureOk = true;
    private ArrayList<FileBrowser> mFileBrowserList;
    private View playLayout;
    private CapturePagerAdapter capturePagerAdapter;
    /**
     * Static, so the selected camera (0 or 1) persists across instances of this activity;
     * CameraSwitchTask reads it to pick the URL and flips it on a successful switch.
     */
    private static int mCameraId = 0;
    /**
     * Static; onCancel resets it to MODE_VIDEO, and onConfirm acts only when it equals MODE_VIDEO.
     */
    private static int exitMode = MODE_VIDEO;
    ImageView previewPlayButton;
    private TextView playbackButton;
    private View galleryButton;
    private TextView settingButton;
    private EmptyControlVideo videoPlayer;
    DvrDialog captureLoadingDialog;
    RelativeLayout shareParentLayout;
    TextView recordIndicator;
    CameraUrlBuilder deviceApi;
    DvrDialog cutConnectDialog;
    WifiConnector netClient;
    ImageView updateBadge;
    RelativeLayout greenParentLayout;
    TextView shareButton;
    ImageView shareThumb;
    /**
     * Set from the record-status check and the startRecord reply; both capture pages refuse to act
     * while it is false, and entering settings clears it.
     */
    private boolean isRecording = false;
    String rtspUrl;
    String deviceIp;
    WifiManager wifiManager;
    String wifiSsid;
    String wifiPassword;
    FileBrowserDao fileManager;
    /**
     * Filled by the firmware scan in onResume and passed to DvrSettingActivity together with
     * updateFilePath.
     */
    private boolean updateAvailable = false;
    private String updateFilePath = "";
    /**
     * Preview mode string passed to switchPreviewMode; onResume sets it to "on" and a
     * camera-switch click sets it to "off" before the preview restarts.
     */
    private String mMode = "on";

    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that builds the activity, normally the main thread; every delayed UI step in this class is
     * queued here by its what code.
     */
    protected Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The 500 ms delay before this case runs is added by the click handlers, which
                // also remove any pending copy first, so quick double taps send a single
                // takePhoto.
                case MSG_CAPTURE_PHOTO:
                    CameraProvider.getInstance()
                            .takePhoto(deviceApi, new StringCallback() {
                                @Override
                                public void onResponse(final String response) {
                                    handleResult(response);
                                }
                                @Override
                                public void onBefore(Request request) {
                                    super.onBefore(request);
                                    // Blocks further photo taps from the moment the request
                                    // leaves, before any reply arrives.
                                    isCaptureOk = false;
                                }
                                @Override
                                public void onError(Call call, Exception e) {
                                    LogUtils.debug(e+"------getPhotoShot");
                                    ToastUtils.show(DeviceActivity.this,
                                            getString(R.string.dvr_catch_pic_fail), Toast.LENGTH_SHORT);
                                    // A failed request re-enables capture at once, since no
                                    // MSG_CAPTURE_RESET was scheduled.
                                    isCaptureOk = true;
                                }
                                public void handleResult(String response) {
                                    // On an OK reply only the reset timer starts; the photo itself
                                    // arrives later through onNewFile. If that download finishes
                                    // first, onFileDownloaded removes this pending
                                    // MSG_CAPTURE_RESET and shows the share panel itself.
                                    if (response.contains(CameraUrlBuilder.RESULT_OK)) {
                                        messageHandler.removeMessages(MSG_CAPTURE_RESET);
                                        messageHandler.sendEmptyMessageDelayed(MSG_CAPTURE_RESET, PHOTO_CHECK_DELAY_MS);
                                        LogUtils.debug("capture------ok");
                                        isCaptureOk = false;
                                    } else {
                                        ToastUtils.show(DeviceActivity.this,
                                                getString(R.string.dvr_catch_pic_fail), Toast.LENGTH_SHORT);
                                        isCaptureOk = true;
                                    }
                                }

                                @Override
                                public void onAfter() {
                                    super.onAfter();
                                    // onAfter runs after both success and error. When capture is
                                    // still blocked it schedules MSG_CAPTURE_DONE as a second path
                                    // back to isCaptureOk = true, needed because onFileDownloaded
                                    // may have cancelled MSG_CAPTURE_RESET.
                                    if(!isCaptureOk){
                                        messageHandler.removeMessages(MSG_CAPTURE_DONE);
                                        messageHandler.sendEmptyMessageDelayed(MSG_CAPTURE_DONE, PHOTO_CHECK_DELAY_MS);
                                    }
                                }
                            });
                    break;
                case MSG_CAPTURE_RESET:
                    isCaptureOk = true;
                    // The share panel is reopened here only when the single downloaded file is a
                    // photo; it hides again 5 s later through MSG_HIDE_SHARE.
                    if (downloadedFiles.size() > 0 && lastDownloadType == MODE_PHOTO) {
                        shareParentLayout.setVisibility(View.VISIBLE);
                        messageHandler.removeMessages(MSG_HIDE_SHARE);
                        messageHandler.sendEmptyMessageDelayed(MSG_HIDE_SHARE, 5000);
                    }
                    break;
                case MSG_CAPTURE_VIDEO:
                    // A clip is not captured while the stream is not playing. When videoPlayer is
                    // null this check is skipped and the capture goes ahead.
                    if(videoPlayer!=null && !videoPlayer.getGSYVideoManager().isPlaying()) {
                        ToastUtils.show(DeviceActivity.this,
                                getString(R.string.dvr_capture_init_fail), Toast.LENGTH_SHORT);
                        return;
                    }
                    // The shutter sound plays before the command is sent, whatever the reply turns
                    // out to be.
                    playCaptureSound();
                    CameraProvider.getInstance()
                            .captureVideo(deviceApi, new StringCallback() {
                                @Override
                                public void onResponse(final String response) {
                                    handleResult(response);
                                }

                                @Override
                                public void onError(Call call, Exception e) {
                                    ToastUtils.show(DeviceActivity.this,
                                            getString(R.string.dvr_catch_video_fail), Toast.LENGTH_SHORT);
                                    LogUtils.debug(e+"------getVideoShot");
                                }

                                public void handleResult(String response) {
                                    LogUtils.debug(response+"------getVideoShot");
                                    if (response.contains(CameraUrlBuilder.RESULT_OK)) {
                                        messageHandler.removeMessages(MSG_HIDE_CAPTURE_DIALOG);
                                        // The dialog is hidden after at most 23 s. A clip download
                                        // that finishes sooner reschedules this message at 10 ms,
                                        // which both closes the dialog and opens the share panel.
                                        messageHandler.sendEmptyMessageDelayed(MSG_HIDE_CAPTURE_DIALOG, VIDEO_CAPTURE_DELAY_MS);
                                        // The message text is chosen only when the dialog is not
                                        // already showing; mDeviceType 1 selects the lock wording.
                                        // show() is called in either case.
                                        if (captureLoadingDialog != null && !captureLoadingDialog.isShowing()) {
                                            if (mDeviceType == 1) {
                                                captureLoadingDialog.setMessage(getString(R.string.dvr_lock_video_doing));
                                            } else {
                                                captureLoadingDialog.setMessage(getString(R.string.dvr_catch_video_do_1));
                                            }
                                        }
                                        captureLoadingDialog.show();
                                    } else {
                                        ToastUtils.show(DeviceActivity.this,
                                                getString(R.string.dvr_catch_video_fail), Toast.LENGTH_SHORT);
                                    }
                                }

                            });
                    break;
                case MSG_PREVIEW_SHOW:
                    // Reached 2 s after the player reports prepared. It hides the play button and
                    // overlay, stores "m_preview" as the current mode, and asks for the record
                    // status 1.5 s later.
                    previewPlayButton.setVisibility(View.INVISIBLE);
                    ConfigStore.putString(DvrApp.getInstance().getApplicationContext(), "c_model", "m_preview");
                    greenParentLayout.setVisibility(View.GONE);
                    messageHandler.sendEmptyMessageDelayed(MSG_CHECK_RECORD, 1500);
                    break;
                case MSG_HIDE_CAPTURE_DIALOG:
                    if (captureLoadingDialog != null && captureLoadingDialog.isShowing()) {
                        captureLoadingDialog.dismiss();
                    }
                    // Same share-panel rule as MSG_CAPTURE_RESET, but for a downloaded clip.
                    if (downloadedFiles.size() > 0 && lastDownloadType == MODE_VIDEO) {
                        shareParentLayout.setVisibility(View.VISIBLE);
                        messageHandler.removeMessages(MSG_HIDE_SHARE);
                        messageHandler.sendEmptyMessageDelayed(MSG_HIDE_SHARE, 5000);
                    }
                    break;
                case MSG_HIDE_SHARE:
                    shareParentLayout.setVisibility(View.INVISIBLE);
                    break;
                case MSG_SHOW_PLAY_BUTTON:
                    previewPlayButton.setVisibility(View.VISIBLE);
                    WifiUtils.stopImageAnimation(previewPlayButton, R.mipmap.dvr_preview_play);
                    break;
                case MSG_REFRESH:
                    // MSG_REFRESH is the common entry point back into preview; resume, connection
                    // callbacks and preview retries all schedule it.
                    resumePreview();
                    break;
                case MSG_START_PLAYBACK:
                    if (videoPlayer != null) {
                        previewPlayButton.setVisibility(View.INVISIBLE);
                        startVideoPreview();
                    }
                    break;
                case MSG_DISMISS_LOADING:
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    break;
                // Parses the preview status reply. For example, a reply containing
                // "Camera.Preview.MJPEG.status.record=Standby" followed by a newline gives
                // mRecordStatus "Standby", which triggers startRecord. Any other value counts as
                // already recording, and a reply without RESULT_OK counts as not recording.
                case MSG_CHECK_RECORD:
                    Log.i(LOG_TAG, "handleMessage: 767");
                    CameraProvider.getInstance()
                            .queryPreviewStatus(DeviceActivity.this, new StringCallback() {
                                @Override
                                public void onResponse(final String response) {
                                    handleResult(response);
                                }
                                @Override
                                public void onError(Call call, Exception e) {
                                    Log.i(LOG_TAG, "onError: 打开或关闭录像---" + e.getMessage());
                                    isRecording = false;
                                }
                                public void handleResult(String response) {
                                    Log.i(LOG_TAG, "onResponse: 打开或关闭录像---" + response);
                                    LogUtils.debug(response+"-----setting");
                                    if (response.contains(CameraUrlBuilder.RESULT_OK)) {
                                        String mRecordStatus = "";
                                        String[] status = response.split("Camera.Preview.MJPEG.status.record=");
                                        if (status.length > 1) {
                                            // On Android the line.separator property is "\n", so
                                            // this takes the text up to the end of that line.
                                            String[] camera = status[1].split(System.getProperty("line.separator"));
                                            if(camera.length > 0){
                                                mRecordStatus = camera[0];
                                            }
                                        }

                                        Log.i(LOG_TAG, "onResponse: mRecordStatus---" + mRecordStatus);
                                        // In the Standby branch isRecording is changed only when
                                        // the startRecord reply arrives, so the indicator update
                                        // below uses the value it held before.
                                        if(mRecordStatus.contains("Standby")){
                                            CameraProvider.getInstance()
                                                    .startRecord(DeviceActivity.this, new StringCallback() {
                                                        @Override
                                                        public void onResponse(final String response) {
                                                            handleResult(response);
                                                        }
                                                        @Override
                                                        public void onError(Call call, Exception e) {
                                                            isRecording = false;
                                                        }
                                                        public void handleResult(String response) {
                                                            if (response.contains(CameraUrlBuilder.RESULT_OK)) {
                                                                isRecording = true;
                                                            } else {
                                                                isRecording = false;
                                                            }
                                                        }
                                                    });
                                        }else{
                                            isRecording = true;
                                        }


                                    } else {
                                        isRecording = false;
                                    }
                                    // The REC indicator follows isRecording here, and the
                                    // remaining-time timer also sets it every 4 s.
                                    if (isRecording) {
                                        Log.i(LOG_TAG, "onResponse: record");
                                        recordIndicator.setVisibility(View.VISIBLE);
                                    } else {
                                        Log.i(LOG_TAG, "onResponse: no record");
                                        recordIndicator.setVisibility(View.INVISIBLE);
                                    }
                                }
                            });

                    break;
                case MSG_SHOW_DEBUG:
                    // Shown once the play-button retries reach three; it swaps the overlay title
                    // to the debug text.
                    TextView previewTitle = (TextView) findViewById(R.id.green_parent_title);
                    previewTitle.setText(R.string.dvr_preview_debug);
                    break;
                case MSG_SDCARD_EXIST:
                    ToastUtils.show(DeviceActivity.this,
                            getString(R.string.rem_sdcard_exist), Toast.LENGTH_SHORT);
                    break;
                case MSG_SDCARD_FULL:
                    ToastUtils.show(DeviceActivity.this,
                            getString(R.string.rem_sdcard_memory_not_enough), Toast.LENGTH_SHORT);
                    break;
                case MSG_LOCK_RESULT:
                    if (captureLoadingDialog != null && captureLoadingDialog.isShowing()) {
                        captureLoadingDialog.dismiss();
                    }
                    // An arg2 of 0 shows the lock-done toast; any other value shows the other lock
                    // toast.
                    if (msg.arg2 == 0) {
                        ToastUtils.show(DeviceActivity.this,
                                getString(R.string.dvr_lock_video_done), Toast.LENGTH_SHORT);
                    } else {
                        ToastUtils.show(DeviceActivity.this,
                                getString(R.string.dvr_lock_video_been), Toast.LENGTH_SHORT);
                    }

                    break;
                case MSG_CAPTURE_DONE:
                    isCaptureOk = true;
                    break;
                case MSG_SWITCH_CAMERA:
                    // onStop sets loadingDialog to null, so it is created again on first use after
                    // each stop.
                    if(loadingDialog == null){
                        loadingDialog = DialogHelper.createLoadingDialog(DeviceActivity.this, getString(R.string.rem_loading), true);
                    }
                    loadingDialog.show();
                    // The URL array is empty because fetchFromUrl picks its URL from mCameraId and
                    // ignores its argument.
                    new CameraSwitchTask().execute(new URL[0]);
                    break;
                case MSG_RESET_SD:
                    showMessage(getString(R.string.xhf_app_reset_sd));
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * MODE_PHOTO or MODE_VIDEO for the most recent successful download; it decides which
     * share-panel path and which viewer apply.
     */
    private int lastDownloadType;
    /**
     * Holds at most one file: each download clears it first, and a success clears it again before
     * adding the single new entry.
     */
    private ArrayList<FileBrowser> downloadedFiles;
    private ImageView captureImageView;
    /**
     * Kept in a field so playCaptureSound and onDestroy can release the previous player.
     */
    MediaPlayer recordSoundPlayer;

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_device_02);
    }

    @Override
    protected void initView() {

        playbackButton = (TextView) findViewById(R.id.tv_video_playback);
        playbackButton.setOnClickListener(DeviceActivity.this);
        playerSurfaceFrame = (FrameLayout) findViewById(R.id.player_surface_frame);
        previewPlayButton = (ImageView) findViewById(R.id.start_play_preview);
        previewPlayButton.setOnClickListener(this);
        recordIndicator = (TextView) findViewById(R.id.show_rec);
        galleryButton = findViewById(R.id.tv_photo_gallery);
        galleryButton.setOnClickListener(DeviceActivity.this);
        captureButton = (ImageButton) findViewById(R.id.weimi_dvr_capture);
        captureButton.setOnClickListener(DeviceActivity.this);
        // The separate capture button is hidden; the capture pager pages handle photo and clip
        // taps instead.
        captureButton.setVisibility(View.GONE);

        // The capture pager: page 0 takes a photo, page 1 locks a clip.
        ViewPager capturePager = (ViewPager) findViewById(R.id.capture_pager);
        capturePagerAdapter = new CapturePagerAdapter();
        capturePager.setAdapter(capturePagerAdapter);
        capturePager.addOnPageChangeListener(this);
        switchButton = (ImageButton) findViewById(R.id.weimi_dvr_switch);
        switchButton.setOnClickListener(DeviceActivity.this);
        // TYPE_FINISH dialog with this activity as listener, so its buttons land in onConfirm and
        // onCancel.
        cutConnectDialog = new DvrDialog(this, null, getResources().getString(R.string.dvr_cut_connect), DvrDialog.TYPE_FINISH, this);
        captureLoadingDialog = new DvrDialog(this, null, getResources().getString(R.string.dvr_catch_loading), DvrDialog.TYPE_NO_CLICK_LOAD, null);
        settingButton = (TextView) findViewById(R.id.setting_dvr);
        settingButton.setOnClickListener(DeviceActivity.this);
        videoPlayer = (EmptyControlVideo) findViewById(R.id.emptyControlVideo);
        shareParentLayout = (RelativeLayout) findViewById(R.id.minute_share_parent);
        shareThumb = (ImageView) findViewById(R.id.thumb_share);
        shareButton = (TextView) findViewById(R.id.minute_share);
        updateBadge = (ImageView) findViewById(R.id.iv_show_dvr_update);
        shareButton.setOnClickListener(this);
        greenParentLayout = (RelativeLayout) findViewById(R.id.minute_green_parent);


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as this window is shown during live preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initTitleBar(true, wifiSsid);
        setLeftButton(0, null, true, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The title-bar back button removes pending preview steps before finishToMain, so
                // a queued refresh cannot restart playback on a finishing screen.
                messageHandler.removeMessages(MSG_REFRESH);
                messageHandler.removeMessages(MSG_CHECK_RECORD);
                messageHandler.removeMessages(MSG_PREVIEW_SHOW);
                finishToMain();
            }
        });
        rightText.setText(R.string.settings);
        setRightButton(R.drawable.shezhi, true, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Settings can be opened only while the phone's Wi-Fi check passes; otherwise the
                // disconnected state is reported.
                if (!WifiUtils.logWifiSsid(wifiManager, DeviceActivity.this)) {
                    DeviceStateUtils.reportDisconnected(DeviceActivity.this);
                    return;
                }
                messageHandler.removeMessages(MSG_REFRESH);
                messageHandler.removeMessages(MSG_CHECK_RECORD);
                messageHandler.removeMessages(MSG_PREVIEW_SHOW);
                CameraProvider.getInstance()
                        .enterSetting(DeviceActivity.this, new StringCallback() {
                            @Override
                            public void onResponse(final String response) {
                                handleResult(response);
                            }
                            @Override
                            public void onError(Call call, Exception e) {
                            }
                            public void handleResult(String response) {
                                // The settings screen opens only after the camera accepts
                                // enterSetting. Setting navigatingAway keeps onStop from dropping
                                // the camera Wi-Fi, and clearing isRecording blocks the capture
                                // pages until the next status check.
                                if (response.contains(CameraUrlBuilder.RESULT_OK)) {
                                    isRecording = false;
                                    navigatingAway = true;
                                    Intent intent1 = new Intent(DeviceActivity.this, DvrSettingActivity.class);
                                    intent1.putExtra(AppConstant.ExtraKeys.UPDATE_AVAILABLE, updateAvailable);
                                    intent1.putExtra(AppConstant.ExtraKeys.UPDATE_FILE_PATH, updateFilePath);
                                    startActivity(intent1);
                                }
                            }

                        });
            }
        });
    }

    /**
     * Shows the green overlay, then starts the stream 200 ms later through MSG_START_PLAYBACK.
     * Without a player nothing is scheduled.
     */
    private void resumePreview() {
        greenParentLayout.setVisibility(View.VISIBLE);
        if (videoPlayer != null) {
            videoPlayer.setKeepScreenOn(true);
            messageHandler.sendEmptyMessageDelayed(MSG_START_PLAYBACK, 200);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the player and sound player, and marks UdpService as not running, so the next
        // onResume starts it again.
        super.onDestroy();
        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
        }
        messageHandler.removeMessages(MSG_REFRESH);

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
        if (recordSoundPlayer != null) {
            recordSoundPlayer.release();
        }
        UdpService.setRunning(false);
    }

    @Override
    protected void onStop() {
        // Stops the connector's checks and detaches this activity as its listener, so no connect
        // callbacks reach a stopped screen.
        if (netClient != null) {
            netClient.stopCheck();
        }
        if (netClient != null && netClient.listener != null) {
            netClient.setOnConnectListener((WifiConnector.OnConnectListener) null);
        }
        // Runs only when leaving the app rather than opening one of its own screens. It disables
        // the camera's saved network (netid stays -1 when no configuration matches wifiSsid),
        // disconnects, lets WifiUtils choose the next network, restores Bluetooth if "bt_status"
        // was saved as true, and stops UdpService.
        if (!navigatingAway) {
            Log.i(LOG_TAG, "onStop: 266");

            int netid = -1;
            if(WifiUtils.findConfiguredNetwork(wifiSsid, wifiManager) != null){
                netid = WifiUtils.findConfiguredNetwork(wifiSsid, wifiManager).networkId;
            }

            wifiManager.disableNetwork(netid);
            wifiManager.disconnect();
            WifiUtils.connectFirstDvrNetwork(wifiManager);

            if (ConfigStore.getBoolean(this, "bt_status", false)) {
                WifiUtils.enableBluetooth();
            }
            stopService(new Intent(this, UdpService.class));
        }
        // Pending preview, record-check and capture-reset messages are removed and the
        // remaining-time timer is stopped; onResume schedules and starts them again.
        messageHandler.removeMessages(MSG_START_PLAYBACK);
        messageHandler.removeMessages(ERROR_REBUILD_GL_COUNT);
        messageHandler.removeMessages(MSG_REFRESH);
        messageHandler.removeMessages(MSG_CHECK_RECORD);
        messageHandler.removeMessages(MSG_CAPTURE_RESET);
        isPaused = false;
        cancelRemainingTimer();

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The player is released on every pause. The UDP listener is cleared so camera notices are
        // not delivered while the screen is in the background; onResume sets it again.
        if (videoPlayer != null) {
            videoPlayer.release();
        }
        UdpService.setListener((UdpService.UdpListener) null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flags are reset on every resume because the screens this one opens set
        // navigatingAway, and a switch click sets mMode to "off".
        updateAvailable = false;
        navigatingAway = false;
        isCaptureOk = true;
        mMode = "on";
        // Preview work runs only when the current SSID matches the camera's. UdpService is started
        // only if it is not already running, this activity becomes its listener, and the first
        // refresh is queued after 1 s.
        if (WifiUtils.logSsidMatch(wifiManager, this, wifiSsid)) {
            DvrApp.playbackActive = false;
            DvrApp.autoPlay = false;
            DvrApp.browserActive = false;
            ConfigStore.putString(DvrApp.getInstance().getApplicationContext(), "c_model", "m_preview");
            if(!UdpService.isRunning) {
                Intent i = new Intent(this, UdpService.class);
                Log.i(LOG_TAG, "onResume: 开启UDP");
                startService(i);
            }
            UdpService.setListener(this);
            // If the stream kept playing, the overlay and play button stay hidden; otherwise the
            // overlay shows until MSG_PREVIEW_SHOW hides it.
            if(videoPlayer!=null && videoPlayer.getGSYVideoManager().isPlaying()){
                previewPlayButton.setVisibility(View.GONE);
                greenParentLayout.setVisibility(View.GONE);
            }else{
                greenParentLayout.setVisibility(View.VISIBLE);
            }
            if (netClient != null) {
                netClient.startCheck();
            }
            messageHandler.removeMessages(MSG_REFRESH);
            messageHandler.sendEmptyMessageDelayed(MSG_REFRESH, 1000);
        } else {
            DeviceStateUtils.reportDisconnected(this);
        }

        // For example, "A:B:C:D:E" fills prefix, model, series, region and version in that order.
        // Any other part count leaves the fields at their previous values, which start as empty
        // strings.
        String productInfo = ConfigStore.getString(this, "product_info", "").trim();
        try {
            if (!TextUtils.isEmpty(productInfo)) {
                String[] prodInfos = productInfo.split(":");
                if (prodInfos.length == 5) {
                    mProdPrefix = prodInfos[0];
                    mProdModel = prodInfos[1];
                    mProdSeries = prodInfos[2];
                    mProdRegion = prodInfos[3];
                    mProdVer = prodInfos[4];
                }
            }
        } catch (Exception e) {
        }

        // Look for a downloaded firmware file for this model; only the first match is checked
        String parentPath = AppConstant.FIRMWARE_DIR;
        File parentDir = new File(parentPath);
        // When the folder does not exist listFiles returns null, and the loop's
        // NullPointerException is swallowed by the catch below, so no badge is shown.
        File[] binList = parentDir.listFiles();
        try {
            for (File binFile : binList) {
                // For example, model "M1" and file "M1_S_R_2.5.bin" give parts [M1, S, R, 2.5]. If
                // series S and region R match and the current version 2.1 is below 2.5, the badge
                // shows. With a matching series and region but an equal or higher version the file
                // is deleted. A number that cannot be parsed throws into the catch.
                if (binFile.getName().endsWith(".bin") && binFile.getName().startsWith(mProdModel)) {
                    String fileName = binFile.getName();
                    // The path is recorded before the series and region check, so it holds the
                    // first model-matching .bin even when that file does not match.
                    updateFilePath = binFile.getAbsolutePath();
                    fileName = fileName.replace(".bin", "");
                    String[] nameParts = fileName.split("_");
                    if (mProdSeries.equals(nameParts[1]) &&
                            mProdRegion.equals(nameParts[2])) {
                        if (Float.valueOf(mProdVer) < Float.valueOf(nameParts[3])) {
                            updateBadge.setVisibility(View.VISIBLE);
                            updateAvailable = true;
                        } else {
                            binFile.delete();
                        }
                    }
                    break;
                }
            }


        } catch (Exception e) {
        }


        // startRemainingTimer creates a timer and task only when the fields are null, so a resume
        // without a stop in between does not start a second poll.
        startRemainingTimer();
    }

    @Override
    @SuppressLint("WifiManagerLeak")
    protected void initData() {
        // Reads the camera connection details from the launching intent. The gateway extra
        // overrides the default only when it is non-empty, and deviceApi is pointed at that
        // address for all camera commands.
        fileManager = new FileBrowserDao(this);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        downloadedFiles = new ArrayList<FileBrowser>();
        mDeviceType = DeviceUtils.getDeviceType(this);
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            if (!TextUtils.isEmpty(extra.getString("gateway"))) {
                gatewayIp = extra.getString("gateway");
            }
        }
        wifiSsid = extra.getString("wifi_ssid");
        deviceIp = extra.getString("ip");
        rtspUrl = extra.getString("rtspUrl");
        wifiPassword = ConfigStore.getString(this, "wifi_pwd", "12345678");
        deviceApi = new CameraUrlBuilder(this);
        deviceApi.setIp(gatewayIp);

        // DvrInitService is started once per creation of this activity.
        startService(new Intent(this, DvrInitService.class));

        // The results of the storage and location permission request are only logged; nothing else
        // here waits on them.
        com.unistrong.yang.zb_permission.ZbPermission.with(this).permissions(permission.WRITE_EXTERNAL_STORAGE, permission.READ_EXTERNAL_STORAGE, permission.ACCESS_COARSE_LOCATION)
                .request(new com.unistrong.yang.zb_permission.ZbPermission.ZbPermissionCallback() {
                    @Override
                    public void permissionSuccess(int i) {
                        Log.i(LOG_TAG, "permissionSuccess: 成功授予SD/定位权限");
                    }

                    @Override
                    public void permissionFail(int i) {
                        Log.i(LOG_TAG, "permissionSuccess: 失败授予定位或者SD权限");
                    }
                });

    }

    /**
     * The three pager callbacks do nothing; the capture mode comes only from which page's button
     * is tapped.
     */
    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Two fixed pages: position 0 takes a photo and position 1 captures a clip. Each
     * instantiateItem overwrites captureImageView, so updateCaptureButton must run right after
     * that assignment to set up the view just inflated.
     */
    class CapturePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Pages are keyed by the view itself, as returned from instantiateItem.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated with no parent; the layout params are supplied when the view is added to
            // the container below.
            View view = LayoutInflater.from(DeviceActivity.this).inflate(R.layout.dvr_switch_capture_item, null);
            captureImageView = (ImageView) view.findViewById(R.id.device_catch_iv);
            if (position == 0) {
                updateCaptureButton(0);
            } else if (position == 1) {
                updateCaptureButton(1);
            }
            container.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The page view is removed here, and instantiateItem builds a new one if it is needed
            // again.
            container.removeView((View) object);
        }
    }

    /**
     * Set in initData from DeviceUtils; a value of 1 switches the clip dialog to the lock wording.
     */
    private int mDeviceType = 0;

    /**
     * Downloads one camera file into savePath. A missing SD card or an available size under 100,
     * in StorageUtil's unit, is reported through the handler and nothing is fetched. The results
     * feed downloadedFiles, lastDownloadType and the share panel.
     */
    public void downloadFile(final String savePath, final FileBrowser browser) {
        if (StorageUtil.isSdCardExist() == false) {
            messageHandler.sendEmptyMessage(MSG_SDCARD_EXIST);
        } else if (StorageUtil.getAvailableSize() < 100) {
            messageHandler.sendEmptyMessage(MSG_SDCARD_FULL);
        } else {
            // The list is cleared before the request so the share button cannot open a previous
            // file while this one is still downloading.
            downloadedFiles.clear();
            final String fileName = browser.getFileName();
            FileOperation.getInstance().downloadFile(browser, new FileCallBack(savePath, fileName) {
                @Override
                public void inProgress(float v, long l) {

                }

                @Override
                public void onError(Call call, Exception e) {
                    // A failed download removes its partly written file and hides the share panel.
                    shareParentLayout.setVisibility(View.INVISIBLE);
                    FileUtils.deleteFile(savePath + File.separator + fileName);
                    messageHandler.removeMessages(MSG_HIDE_SHARE);
                    downloadedFiles.clear();
                    LogUtils.debug("-----"+e);
                }

                @Override
                public void onAfter() {
                    super.onAfter();
                }

                @Override
                public void onResponse(File file) {
                    onFileDownloaded(file);
                }

                public void onFileDownloaded(File file) {
                    // A result that is not a regular file is handled like a failure.
                    if (!file.isFile()) {
                        downloadedFiles.clear();
                        shareParentLayout.setVisibility(View.INVISIBLE);
                        messageHandler.removeMessages(MSG_HIDE_SHARE);
                    } else {
                        downloadedFiles.clear();
                        browser.setDownload_status(1);
                        browser.setFilePath(file.getPath());
                        // The folder chosen in onNewFile decides the type. A photo cancels the
                        // pending capture dialog and reset messages and shows the share panel
                        // right away for 5 s. A clip schedules MSG_HIDE_CAPTURE_DIALOG at 10 ms,
                        // which closes the capture dialog and opens the share panel because
                        // lastDownloadType is now MODE_VIDEO.
                        if (savePath.equals(AppEnv.PHOTO_DIR)) {
                            lastDownloadType = MODE_PHOTO;
                            messageHandler.removeMessages(MSG_HIDE_CAPTURE_DIALOG);
                            messageHandler.removeMessages(MSG_CAPTURE_RESET);
                            downloadedFiles.add(browser);
                            ToastUtils.show(DeviceActivity.this,
                                    getString(R.string.dvr_jpg_downLoad_ok), Toast.LENGTH_SHORT);
                            shareParentLayout.setVisibility(View.VISIBLE);
                            messageHandler.removeMessages(MSG_HIDE_SHARE);
                            messageHandler.sendEmptyMessageDelayed(MSG_HIDE_SHARE, 5000);
                        } else {
                            lastDownloadType = MODE_VIDEO;
                            messageHandler.removeMessages(MSG_HIDE_CAPTURE_DIALOG);
                            messageHandler.sendEmptyMessageDelayed(MSG_HIDE_CAPTURE_DIALOG, 10);
                            downloadedFiles.add(browser);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onConnected(String from, String resCmd, String resDes, String message) {
        // Each successful connect queues a refresh 200 ms later without removing one already
        // pending.
        messageHandler.sendEmptyMessageDelayed(MSG_REFRESH, 200);
        LogUtils.debug("devcie-onResponse-" + from);

    }

    @Override
    public void onConnectError(int error, String message) {
        LogUtils.debug("devcie-onError-" + message);
    }

    @Override
    public void onSdResetRequest(String mark) {
        // Handed to the handler so the message is shown from the handler's thread rather than the
        // caller's.
        messageHandler.sendEmptyMessage(MSG_RESET_SD);
    }

    @Override
    public void onGpsDbInfo(String message) {
    }

    @Override
    public void onNewFile(String cameraPath) {
        // The camera's notice of a photo just taken or a clip just locked (/SD/Photo/... or
        // /SD/Event/...), on UdpService's thread: the file is fetched on the main thread.
        final FileBrowser browser = new FileBrowser();
        browser.setFilePath("http://" + deviceApi.getHost() + cameraPath);
        browser.setFileName(cameraPath.substring(cameraPath.lastIndexOf('/') + 1));
        final String savePath = cameraPath.startsWith("/SD/Photo/") ? AppEnv.PHOTO_DIR : AppEnv.EVENT_DIR;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadFile(savePath, browser);
            }
        });
    }

    private ArrayList<FileBrowser> getLocalFiles() {
        return fileManager.getAllFiles();
    }

    @Override
    public void onSdFormatResult(boolean mHasFreeSpaces) {

    }

    @Override
    public void onFirmwareUpdateResult(boolean mHasFreeSpace) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The hidden capture button checks only isCaptureOk, not isRecording. It also cancels
            // a pending camera switch so the two commands do not overlap.
            case R.id.weimi_dvr_capture:
                Log.i(LOG_TAG, "onClick: 抓拍");
                if (!WifiUtils.logSsidMatch(wifiManager, DeviceActivity.this, wifiSsid)) {
                    DeviceStateUtils.reportDisconnected(DeviceActivity.this);
                    Log.i(LOG_TAG, "onClick: 1191");
                    return;
                } else {
                    Log.i(LOG_TAG, "onClick: isRecording---" + isRecording + ",isCaptureOk---" + isCaptureOk);
                    if (isCaptureOk) {
                        messageHandler.removeMessages(MSG_CAPTURE_PHOTO);
                        messageHandler.removeMessages(MSG_SWITCH_CAMERA);
                        messageHandler.sendEmptyMessageDelayed(MSG_CAPTURE_PHOTO, 500);
                    }
                }
                break;
            case R.id.weimi_dvr_switch:
                Log.i(LOG_TAG, "onClick: 摄像头切换");
                // "off" is the mode sent when the preview restarts after the switch. The player is
                // released first, and pending capture and refresh steps are dropped so they cannot
                // run during the switch, which starts 100 ms later.
                mMode = "off";
                if(videoPlayer!=null) {
                    videoPlayer.release();
                }
                messageHandler.removeMessages(MSG_SWITCH_CAMERA);
                messageHandler.removeMessages(MSG_CAPTURE_PHOTO);
                messageHandler.removeMessages(MSG_REFRESH);
                messageHandler.sendEmptyMessageDelayed(MSG_SWITCH_CAMERA, 100);
                break;
            case R.id.start_play_preview:
                // A manual start asks for the preview mode. A reply containing
                // "Camera.Preview.MJPEG.status.mode=Idlemode" leads to exitPlayback and then a
                // refresh. Any other mode counts as a failed attempt: the first two retry with a
                // refresh after 200 ms, and from the third on the debug title is shown. The count
                // carries over across taps for the life of the activity.
                if(!videoPlayer.getGSYVideoManager().isPlaying()) {
                    if (!WifiUtils.logSsidMatch(wifiManager, DeviceActivity.this, wifiSsid)) {
                        DeviceStateUtils.reportDisconnected(DeviceActivity.this);
                        return;
                    }
                    messageHandler.removeMessages(MSG_REFRESH);
                    messageHandler.removeMessages(MSG_PREVIEW_SHOW);
                    CameraProvider.getInstance()
                            .queryPreviewStatus(DeviceActivity.this, new StringCallback() {
                                @Override
                                public void onResponse(final String response) {
                                    handleResult(response);
                                }
                                @Override
                                public void onError(Call call, Exception e) {
                                }
                                public void handleResult(String response) {
                                    LogUtils.debug(response+"-----setting");
                                    if (response.contains(CameraUrlBuilder.RESULT_OK)) {
                                        String previewMode = "";
                                        String[] status = response.split("Camera.Preview.MJPEG.status.mode=");
                                        if (status.length > 1) {
                                            String[] camera = status[1].split(System.getProperty("line.separator"));
                                            if(camera.length > 0){
                                                previewMode = camera[0];
                                            }
                                        }
                                        if(previewMode.contains("Idlemode")){
                                            CameraProvider.getInstance()
                                                    .exitPlayback(DeviceActivity.this, new StringCallback() {
                                                        @Override
                                                        public void onResponse(final String response) {
                                                            handleResult(response);
                                                        }
                                                        @Override
                                                        public void onError(Call call, Exception e) {
                                                            LogUtils.debug("this is deviceActivit-----exitPlayback-onError--"+e);
                                                        }
                                                        public void handleResult(String response) {
                                                            if (response.contains(CameraUrlBuilder.RESULT_OK)) {
                                                                messageHandler.removeMessages(MSG_REFRESH);
                                                                messageHandler.sendEmptyMessageDelayed(MSG_REFRESH, 200);
                                                            }
                                                            LogUtils.debug("this is deviceActivit-----exitPlayback---"+response);
                                                        }
                                                    });
                                        }else{
                                            previewRetryCount ++;
                                            if(previewRetryCount < 3){
                                                messageHandler.removeMessages(MSG_REFRESH);
                                                messageHandler.sendEmptyMessageDelayed(MSG_REFRESH, 200);
                                            }else{
                                                messageHandler.removeMessages(MSG_REFRESH);
                                                messageHandler.removeMessages(MSG_SHOW_DEBUG);
                                                messageHandler.sendEmptyMessage(MSG_SHOW_DEBUG);
                                            }
                                        }
                                    }
                                }
                            });

                }
                break;
            case R.id.minute_share:
                // navigatingAway is set even when there is nothing to share and no screen opens.
                navigatingAway = true;
                if (downloadedFiles.size() == 0) {
                    shareParentLayout.setVisibility(View.INVISIBLE);
                    messageHandler.removeMessages(MSG_REFRESH);
                    messageHandler.removeMessages(MSG_CHECK_RECORD);
                    messageHandler.removeMessages(MSG_PREVIEW_SHOW);
                    return;
                }
                if (lastDownloadType == MODE_PHOTO) {
                    shareParentLayout.setVisibility(View.INVISIBLE);
                    messageHandler.removeMessages(MSG_REFRESH);
                    messageHandler.removeMessages(MSG_CHECK_RECORD);
                    messageHandler.removeMessages(MSG_PREVIEW_SHOW);
                    Intent i = new Intent(this, ImageDetailsActivity.class);
                    // Photos open in ImageDetailsActivity with the whole list, which holds one
                    // entry, at position 0; clips open in VideoPlayerActivity with that single
                    // file.
                    i.putExtra("localMediaFileList", downloadedFiles);
                    i.putExtra("image_position", 0);
                    i.putExtra("dir", AppEnv.PHOTO_DIR);
                    startActivity(i);
                } else if(lastDownloadType == MODE_VIDEO){
                    messageHandler.removeMessages(MSG_REFRESH);
                    messageHandler.removeMessages(MSG_CHECK_RECORD);
                    messageHandler.removeMessages(MSG_PREVIEW_SHOW);
                    shareParentLayout.setVisibility(View.INVISIBLE);
                    Intent intent = new Intent(this, VideoPlayerActivity.class);
                    intent.putExtra("localMediaFile", downloadedFiles.get(0));
                    intent.putExtra("video_position", 0);
                    startActivity(intent);
                }

                break;
            case R.id.tv_photo_gallery:
                Log.i(LOG_TAG, "onClick: 跳转到相册");
                if (!WifiUtils.logSsidMatch(wifiManager, DeviceActivity.this, wifiSsid)) {
                    DeviceStateUtils.reportDisconnected(DeviceActivity.this);
                    return;
                } else {
                    messageHandler.removeMessages(MSG_REFRESH);
                    messageHandler.removeMessages(MSG_CHECK_RECORD);
                    messageHandler.removeMessages(MSG_PREVIEW_SHOW);
                    messageHandler.removeMessages(MSG_HIDE_SHARE);
                    shareParentLayout.setVisibility(View.INVISIBLE);
                    openCaptureBrowser();
                }
                break;
            case R.id.tv_video_playback:

                if (!WifiUtils.logSsidMatch(wifiManager, DeviceActivity.this, wifiSsid)) {
                    DeviceStateUtils.reportDisconnected(DeviceActivity.this);
                    return;
                } else {
                    messageHandler.removeMessages(MSG_REFRESH);
                    messageHandler.removeMessages(MSG_CHECK_RECORD);
                    messageHandler.removeMessages(MSG_PREVIEW_SHOW);
                    messageHandler.removeMessages(MSG_HIDE_SHARE);
                    shareParentLayout.setVisibility(View.INVISIBLE);
                    openPlaybackBrowser();
                }
                break;
            case R.id.setting_dvr:
                // A repeated quick tap on settings shows a toast and sends no enterSetting
                // command.
                if (ClickGuard.isFastClick(R.id.setting_dvr)) {
                    ToastUtils.show(this, getString(R.string.xhf_click_again), Toast.LENGTH_SHORT);
                    return;
                }
                if (!WifiUtils.logSsidMatch(wifiManager, DeviceActivity.this, wifiSsid)) {
                    DeviceStateUtils.reportDisconnected(DeviceActivity.this);
                    return;
                } else {
                    Log.i(LOG_TAG, "onClick: 点击设置");
                    messageHandler.removeMessages(MSG_REFRESH);
                    messageHandler.removeMessages(MSG_CHECK_RECORD);
                    messageHandler.removeMessages(MSG_PREVIEW_SHOW);
                    CameraProvider.getInstance()
                            .enterSetting(DeviceActivity.this, new StringCallback() {
                                @Override
                                public void onResponse(final String response) {
                                    handleResult(response);
                                }
                                @Override
                                public void onError(Call call, Exception e) {
                                    Log.i(LOG_TAG, "onError: setting---" + e.getMessage());
                                }
                                public void handleResult(String response) {
                                    Log.i(LOG_TAG, "onResponse: setting---" + response);
                                    if (response.contains(CameraUrlBuilder.RESULT_OK)) {
                                        isRecording = false;
                                        navigatingAway = true;
                                        Intent intent1 = new Intent(DeviceActivity.this, DvrSettingActivity.class);
                                        intent1.putExtra(AppConstant.ExtraKeys.UPDATE_AVAILABLE, updateAvailable);
                                        intent1.putExtra(AppConstant.ExtraKeys.UPDATE_FILE_PATH, updateFilePath);
                                        startActivity(intent1);
                                    }
                                }

                            });
                }
                break;
        }

    }

    /**
     * Both browser helpers set navigatingAway before starting the new screen, so the following
     * onStop keeps the camera connection.
     */
    private void openPlaybackBrowser() {
        navigatingAway = true;
        Intent intent = new Intent(this, DvrFileBrowserActivity.class);
        startActivity(intent);
    }

    private void openCaptureBrowser() {
        navigatingAway = true;
        Intent intent = new Intent(this, CaptureFileBrowserActivity.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        finishToMain();
    }

    /**
     * Confirm on the cut-connect dialog clears pending preview work, opens MainDeviceActivity on
     * fragment 0 and finishes; in photo exit mode it does nothing.
     */
    @Override
    public void onConfirm() {
        if (exitMode == MODE_VIDEO) {
            messageHandler.removeMessages(MSG_START_PLAYBACK);
            messageHandler.removeMessages(ERROR_REBUILD_GL_COUNT);
            messageHandler.removeMessages(MSG_REFRESH);
            messageHandler.removeMessages(MSG_CHECK_RECORD);
            messageHandler.removeMessages(MSG_CAPTURE_RESET);
            Intent i = new Intent(DeviceActivity.this, MainDeviceActivity.class);
            Log.i(LOG_TAG, "onYesClick: ---------------------1282--------------");
            i.putExtra("fragment_num", 0);
            i.putExtra("from", "dvr");
            startActivity(i);
            this.finish();
        } else if (exitMode == MODE_PHOTO) {

        }

    }

    /**
     * Unlike onConfirm, this returns the MainDeviceActivity intent as the result to the caller
     * instead of starting it, then finishes.
     */
    private void finishToMain() {
        messageHandler.removeMessages(MSG_START_PLAYBACK);
        messageHandler.removeMessages(ERROR_REBUILD_GL_COUNT);
        messageHandler.removeMessages(MSG_REFRESH);
        messageHandler.removeMessages(MSG_CHECK_RECORD);
        messageHandler.removeMessages(MSG_CAPTURE_RESET);
        Intent i1 = new Intent(DeviceActivity.this, MainDeviceActivity.class);
        Log.i(LOG_TAG, "finishAct: ---------------1300-------------");
        i1.putExtra("fragment_num", 0);
        i1.putExtra("from", "dvr");
        setResult(RESULT_OK, i1);
        finish();
    }

    @Override
    public void onCancel() {
        if (cutConnectDialog != null && cutConnectDialog.isShowing()) {
            cutConnectDialog.dismiss();
        }
        // Cancelling also sets the exit mode back to video, so the next confirm takes the
        // finishing path.
        exitMode = MODE_VIDEO;
    }


    /**
     * Mode 0 sets up the photo page, which needs both isRecording and isCaptureOk. Any other mode
     * sets up the clip page, which needs only isRecording. Both check the SSID at tap time, hide
     * the share panel and send their message after 500 ms, replacing any pending copy.
     */
    public void updateCaptureButton(int mode) {
        if (mode == 0) {
            captureImageView.setImageResource(R.drawable.dvr_capture_bt);
            captureImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!WifiUtils.logSsidMatch(wifiManager, DeviceActivity.this, wifiSsid)) {
                        DeviceStateUtils.reportDisconnected(DeviceActivity.this);
                        return;
                    } else {
                        LogUtils.debug(isRecording + "----isCaptureOk-----" + isCaptureOk);
                        if (isRecording && isCaptureOk) {
                            messageHandler.removeMessages(MSG_HIDE_SHARE);
                            shareParentLayout.setVisibility(View.INVISIBLE);
                            messageHandler.removeMessages(MSG_CAPTURE_PHOTO);
                            messageHandler.sendEmptyMessageDelayed(MSG_CAPTURE_PHOTO, 500);
                        }
                    }
                }
            });
        } else {
            captureImageView.setImageResource(R.drawable.dvr_capture_video_bt);
            captureImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!WifiUtils.logSsidMatch(wifiManager, DeviceActivity.this, wifiSsid)) {
                        DeviceStateUtils.reportDisconnected(DeviceActivity.this);
                        return;
                    } else {
                        if (isRecording) {
                            messageHandler.removeMessages(MSG_HIDE_SHARE);
                            shareParentLayout.setVisibility(View.INVISIBLE);
                            messageHandler.removeMessages(MSG_CAPTURE_VIDEO);
                            messageHandler.sendEmptyMessageDelayed(MSG_CAPTURE_VIDEO, 500);
                        }
                    }
                }
            });
        }
    }

    /**
     * The previous player is released before a new one is created, so repeated captures hold one
     * MediaPlayer at a time.
     */
    private void playCaptureSound() {
        if (recordSoundPlayer != null) {
            recordSoundPlayer.release();
        }
        recordSoundPlayer = MediaPlayer.create(this, R.raw.record_short);
        recordSoundPlayer.start();
    }


    /**
     * Both the timer and the task are nulled so startRemainingTimer builds fresh ones; a cancelled
     * Timer cannot take new tasks.
     */
    private void cancelRemainingTimer() {
        if (remainingTimer != null) {
            remainingTimer.cancel();
            remainingTimer = null;
        }
        if (remainingTask != null) {
            remainingTask.cancel();
            remainingTask = null;
        }
    }

    /**
     * Polls remaining record time right away and then every 4000 ms. For example, a reply with
     * "Camera.Record.Remaining=120" followed by a newline makes the REC indicator visible, a value
     * of 0 hides it, and a request error also hides it.
     */
    private void startRemainingTimer() {
        if (remainingTimer == null) {
            remainingTimer = new Timer();
        }
        if (remainingTask == null) {
            remainingTask = new TimerTask() {
                @Override
                public void run() {
                    CameraProvider.getInstance()
                            .getRecordRemaining(DeviceActivity.this, new StringCallback() {
                                @Override
                                public void onResponse(final String response) {
                                    handleResult(response);
                                }
                                @Override
                                public void onError(Call call, Exception e) {
                                    Log.i(LOG_TAG, "onError: getRecordRemaining---" + e.getMessage());
                                    recordIndicator.setVisibility(View.INVISIBLE);
                                }
                                public void handleResult(String response) {
                                    if (response.contains(CameraUrlBuilder.RESULT_OK)) {
                                        String[] status = response.split("Camera.Record.Remaining=");
                                        if (status.length > 1) {
                                            String[] camera = status[1].split("\n");
                                            Log.i(LOG_TAG, "onResponse: remaining---" + camera[0]);
                                            if (Integer.valueOf(camera[0]) > 0) {
                                                recordIndicator.setVisibility(View.VISIBLE);
                                            } else {
                                                recordIndicator.setVisibility(View.INVISIBLE);
                                            }
                                        }
                                    }
                                }
                            });
                }
            };
            remainingTimer.schedule(remainingTask, 0, 4000);
        }
    }

    /**
     * Does nothing without a player or an RTSP URL. Any reply to the mode switch, whatever its
     * content, goes on to set up the player; only a request error shows the failure toast instead.
     */
    private void startVideoPreview() {
        if ( videoPlayer != null && rtspUrl!=null) {
            CameraProvider.getInstance()
                    .switchPreviewMode(this, mMode, new StringCallback(){
                        @Override
                        public void onResponse(final String response) {
                            handleResult(response);
                        }
                        @Override
                        public void onError(Call call, Exception e) {
                            Toast.makeText(
                                    DeviceActivity.this,
                                    getString(R.string.xhf_app_Mode_switch_failed), Toast.LENGTH_LONG).show();
                        }
                        public void handleResult(String response) {
                            // The old callback is cleared first so events from the previous stream
                            // setup are not delivered while the player is set up again.
                            videoPlayer.setVideoAllCallBack(null);

                            List<com.shuyu.gsyvideoplayer.model.VideoOptionModel> list = new ArrayList<>();
                            list.add(new com.shuyu.gsyvideoplayer.model.VideoOptionModel(4, "reconnect", 3));
                            list.add(new com.shuyu.gsyvideoplayer.model.VideoOptionModel(4, "packet-buffering", 0));
                            videoPlayer.setPlayTag("DeviceActivity");
                            videoPlayer.setPlayPosition(1);
                            // The option list is set on the shared GSYVideoManager before setUp,
                            // so the reconnect and buffering options apply to this stream.
                            GSYVideoManager.instance().setOptionModelList(list);
                            GSYVideoType.setShowType(-4);
                            videoPlayer.setUp(rtspUrl,true, "");
                            greenParentLayout.setVisibility(View.VISIBLE);
                            videoPlayer.setVideoAllCallBack(new com.shuyu.gsyvideoplayer.listener.VideoAllCallBack() {
                                @Override
                                public void onStartPrepared(String s, Object... objects) {

                                }

                                @Override
                                public void onPrepared(String s, Object... objects) {
                                    // MSG_PREVIEW_SHOW runs 2 s after prepare, which hides the
                                    // overlay and then starts the record check.
                                    messageHandler.sendEmptyMessageDelayed(MSG_PREVIEW_SHOW, 2000);
                                    TextView previewTitle = (TextView) findViewById(R.id.green_parent_title);
                                    previewTitle.setText(R.string.dvr_green_preview);
                                }

                                @Override
                                public void onClickStartIcon(String s, Object... objects) {

                                }

                                @Override
                                public void onClickStartError(String s, Object... objects) {

                                }

                                @Override
                                public void onClickStop(String s, Object... objects) {

                                }

                                @Override
                                public void onClickStopFullscreen(String s, Object... objects) {

                                }

                                @Override
                                public void onClickResume(String s, Object... objects) {

                                }

                                @Override
                                public void onClickResumeFullscreen(String s, Object... objects) {

                                }

                                @Override
                                public void onClickSeekbar(String s, Object... objects) {

                                }

                                @Override
                                public void onClickSeekbarFullscreen(String s, Object... objects) {

                                }

                                @Override
                                public void onAutoComplete(String s, Object... objects) {

                                }

                                @Override
                                public void onEnterFullscreen(String s, Object... objects) {

                                }

                                @Override
                                public void onQuitFullscreen(String s, Object... objects) {

                                }

                                @Override
                                public void onQuitSmallWidget(String s, Object... objects) {

                                }

                                @Override
                                public void onEnterSmallWidget(String s, Object... objects) {

                                }

                                @Override
                                public void onTouchScreenSeekVolume(String s, Object... objects) {

                                }

                                @Override
                                public void onTouchScreenSeekPosition(String s, Object... objects) {

                                }

                                @Override
                                public void onTouchScreenSeekLight(String s, Object... objects) {

                                }

                                @Override
                                public void onPlayError(String s, Object... objects) {
                                    // On a play error the overlay stays visible with the debug
                                    // title, and the switch-camera loading dialog is dismissed.
                                    Log.e(LOG_TAG,"onPlayError");
                                    TextView previewTitle = (TextView) findViewById(R.id.green_parent_title);
                                    previewTitle.setText(R.string.dvr_preview_debug);
                                    messageHandler.sendEmptyMessage(MSG_DISMISS_LOADING);
                                    greenParentLayout.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onClickStartThumb(String s, Object... objects) {

                                }

                                @Override
                                public void onClickBlank(String s, Object... objects) {

                                }

                                @Override
                                public void onClickBlankFullscreen(String s, Object... objects) {

                                }
                            });
                            videoPlayer.startPlayLogic();
                        }
                    });

        }
    }

    /**
     * Counts non-idle replies to the play button across the activity's life; three or more show
     * the debug title instead of retrying.
     */
    private int previewRetryCount = 0;
    /**
     * After the wait, doInBackground fetches the camera-switch URL off the main thread, and
     * onPostExecute passes the reply to handleCameraId, which runs where the UI can be updated.
     */
    private class CameraSwitchTask extends AsyncTask {

        @Override
        protected String doInBackground(Object[] objects) {
            try {
                // The fetch starts 500 ms after the task, off the main thread. The switch click
                // already adds its own 100 ms delay before this.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return fetchFromUrl((URL[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleCameraId((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * The urls argument is ignored: mCameraId 0 or 1 selects the camera URL, and any other
         * value returns null without a request.
         */
        protected String fetchFromUrl(URL... urls) {
            URL url = null;
            if (mCameraId == 1) {
                url = deviceApi.getUrlForCamera1();
            } else if (mCameraId == 0) {
                url = deviceApi.getUrlForCamera0();
            }
            if(url!=null){
                Log.i(LOG_TAG, "doInBackground: url---" + url);
                return CameraUrlBuilder.fetchUrl(url);
            }
            return null;

        }

        /**
         * The loading dialog is always dismissed 500 ms later. An empty or null reply stops here,
         * so the preview stays released until another refresh. Otherwise the id flips from 0 to 1
         * or back, except on a "709" reply, and the preview restarts with the mMode the switch
         * click set to "off".
         */
        protected void handleCameraId(String reply) {

            messageHandler.sendEmptyMessageDelayed(MSG_DISMISS_LOADING, 500);
            Log.i(LOG_TAG, "CameraIdSwitch:" + reply);
            if (TextUtils.isEmpty(reply)) {
                return;
            }

            // Anything other than a "709" reply means the camera was switched
            String replyPrefix = reply.substring(0, 3);
            if (!replyPrefix.equals("709")) {
                if (mCameraId == 1) {
                    mCameraId = 0;
                } else if (mCameraId == 0) {
                    mCameraId = 1;
                }
            }

            Log.i(LOG_TAG, "onPostExecute: mCameraId2---" + mCameraId);
            startVideoPreview();
            super.onPostExecute(reply);
        }
    }

}
