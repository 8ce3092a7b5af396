/*
 * Shows the photo gallery kept on a Wi-Fi-connected camera device, switching the device into
 * playback mode on entry and back to preview mode on exit. onCreate keeps the screen awake, wires
 * the title bar, shows a blocking loading dialog and schedules enterPlaybackTask. Its reply writes
 * "c_model" into ConfigStore and builds a one-tab pager whose fragments TabPagerAdapter creates
 * lazily and stores in this activity's fields. The back key and the left title button set
 * "c_model" to "m_preview" and send MSG_EXIT_PLAYBACK to handler, which finishes the screen. The
 * global DvrApp.isDeviceBusy and DvrApp.isRequesting flags decide whether that exit runs at once
 * or after a delay.
 */
package com.vallator.dvr.ui.device;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.vallator.dvr.R;
import com.vallator.dvr.app.DvrApp;
import com.vallator.dvr.ui.fragment.OnFragmentInteractionListener;
import com.vallator.dvr.ui.widget.DialogHelper;
import com.vallator.dvr.utils.DeviceStateUtils;
import com.vallator.dvr.utils.DisplayUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import dvr.oneed.com.ait_wifi_lib.command.CameraProvider;
import dvr.oneed.com.ait_wifi_lib.config.CameraUrlBuilder;
import dvr.oneed.com.ait_wifi_lib.util.ConfigStore;
import dvr.oneed.com.ait_wifi_lib.util.LogUtils;
import dvr.oneed.com.ait_wifi_lib.util.WifiUtils;

import okhttp3.Call;
import okhttp3.Request;

public class CaptureFileBrowserActivity extends FragmentActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener, OnFragmentInteractionListener {
    private static final String  TAG = "CaptureFileBrowserActiv";
    private SmartTabLayout tabLayout;
    private ViewPager viewPager;
    private TextView tv_title,tv_right;


    private FrameLayout fr_tv_left;
    private FrameLayout fr_tv_right;
    private TextView tv_left;
    /**
     * Assigned by TabPagerAdapter.getItem(0) once the pager exists and null before that. Every use
     * in this class checks for null first.
     */
    private CapturePhotoFragment photoFragment;

    private ImageView iv_right;
    /**
     * Non-cancelable dialog shown by initView while playback is being entered. It is dismissed in
     * onAfter of the enter request, in onPause and in onDestroy. The left title button can show it
     * again while the device is busy.
     */
    private Dialog loadingDialog;
    /**
     * Shown only by onBackPressed when the exit has to wait for the device. onPause dismisses it.
     */
    private Dialog exitDialog;

    private WifiManager wifiManager;
    /**
     * Replaced with a fresh, started instance on every onResume, not only once in initWifi.
     */
    private CameraUrlBuilder urlBuilder;
    /**
     * Only getItem(1) creates this. With the single tab built in setupPager it stays null, so the
     * video branches in onPageSelected do nothing.
     */
    private ExigencyVideoFragment videoFragment;

    /**
     * Handled by handler, which cancels heartbeat requests and asks the device to leave playback.
     */
    private static final int MSG_EXIT_PLAYBACK = 1;
    /**
     * Handled by handler, which enters playback and then finishes the activity in onAfter.
     */
    private static final int MSG_ENTER_PLAYBACK = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 禁止锁屏
        setContentView(R.layout.activity_dvr_file_browser);
        // initWifi must run first because onResume reads wifiManager, and onResume always follows
        // onCreate.
        initWifi();
        initView();
    }

    protected void initWifi(){
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        urlBuilder = new CameraUrlBuilder(DvrApp.getInstance().getApplicationContext());
        urlBuilder.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        urlBuilder = new CameraUrlBuilder(DvrApp.getInstance().getApplicationContext());
        urlBuilder.start();
        // If the SSID check fails, the disconnection is reported and no playback request is
        // scheduled, so the loading dialog stays until onPause dismisses it.
        if (!WifiUtils.logWifiSsid(wifiManager,this)) {
            DeviceStateUtils.reportDisconnected(this);
            return;
        }
        // On the first resume, initView has already posted the task. Removing it first keeps one
        // copy pending: posted at onCreate, removed and reposted at onResume, it runs once, 3000
        // ms after onResume.
        if (viewPager.getAdapter() == null) {
            handler.removeCallbacks(enterPlaybackTask);
            handler.postDelayed(enterPlaybackTask, 3000);
        }
    }

    protected void initView() {
        initTitleBar();
        this.tabLayout = ((SmartTabLayout) findViewById(R.id.dvr_tab));
        this.viewPager = ((ViewPager) findViewById(R.id.dvr_viewpager));
        // Non-cancelable so the user cannot reach an empty screen before the device answers.
        // onAfter of the enter request closes it.
        loadingDialog = DialogHelper.createLoadingDialog(this, getString(R.string.rem_loading), true);
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        exitDialog = DialogHelper.createLoadingDialog(this, getString(R.string.rem_exit_loading), true);
        exitDialog.setCancelable(false);

        // The playback request is deferred 3000 ms while the loading dialog is shown. onPause
        // removes this task, and onResume posts it again while the pager is not set up.
        handler.postDelayed(enterPlaybackTask, 3000);
        Log.i(TAG, "initView: 110");
    }


    /**
     * Created as a field initializer, like handler, so both exist before onCreate calls initView.
     * That lets onPause pass the same instance to removeCallbacks.
     */
    private Runnable enterPlaybackTask = new Runnable() {
        @Override
        public void run() {
            requestEnterPlayback();
        }
    };

    /**
     * Heartbeat requests are cancelled before the device is asked to enter playback. Both success
     * and failure end in setupPager, so the page is always built, with playback telling the
     * fragment which case occurred.
     */
    private void requestEnterPlayback(){
        Log.i(TAG, "requestEnterPlayback: ");
        OkHttpUtils.getInstance().cancelTag("heartbeat");
        CameraProvider.getInstance().enterPlayback(DvrApp.getInstance().getApplicationContext(), new StringCallback() {

            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            @Override
            public void onError(Call call, Exception e) {
                LogUtils.info("enterPlayback onError -> " + e.getMessage());
                Log.i(TAG, "onError: enterPlayback onError -> " + e.getMessage());
                setupPager(false);
            }

            public void handleResponse(String response) {
                Log.i(TAG, "onResponse: " + response);
                // A null reply, or one without "OK" anywhere in it, builds the pager with playback
                // false. Any text that contains "OK", such as "xxOKxx", counts as success and
                // stores "m_playback" under "c_model".
                if (response != null && response.contains("OK")) {
                    ConfigStore.putString(CaptureFileBrowserActivity.this, "c_model", "m_playback");
                    setupPager(true);
                } else {
                    setupPager(false);
                }
                LogUtils.info("enterPlayback onResponse -> " + response);
            }

            @Override
            public void onAfter() {
                super.onAfter();
                // Dismisses the dialog that initView showed, whichever of onResponse or onError
                // ran.
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Builds a single "image" tab and hides the tab strip. With one title, getCount is 1, so only
     * photoFragment is ever created, and the position-1 branches in onPageSelected and getItem are
     * not reached. playback is handed to the fragment as playbackReady.
     */
    private void setupPager(boolean playback) {
        // A reply that comes after the screen has closed builds nothing.
        if (isFinishing()) {
            return;
        }
        this.viewPager.setOffscreenPageLimit(1);
        String[] tabs = new String[1];
        tabs[0] = getString(R.string.image);

        this.viewPager.setAdapter(new TabPagerAdapter(this.getSupportFragmentManager(), tabs, playback));
        this.viewPager.addOnPageChangeListener(this);
        this.tabLayout.setViewPager(this.viewPager);
        // With a single page the strip is hidden, so the screen shows only the photo fragment.
        this.tabLayout.setVisibility(View.GONE);
    }

    /**
     * Binds the left frame to exit, the right frame to the camera-switch popup and the right text
     * to selection mode, all through onClick.
     */
    private void initTitleBar() {
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(getString(R.string.xhf_photo_gallery_title));

        fr_tv_left = (FrameLayout) findViewById(R.id.fr_tv_left);
        fr_tv_right = (FrameLayout) findViewById(R.id.fr_tv_right);
        tv_left = (TextView) findViewById(R.id.tv_left);
        fr_tv_left.setOnClickListener(this);
        fr_tv_right.setOnClickListener(this);

        iv_right = (ImageView) findViewById(R.id.iv_right);
        iv_right.setImageResource(R.drawable.fengxiang);
        iv_right.setContentDescription(getString(R.string.switch_files_short));
        (findViewById(R.id.tv_right)).setVisibility(View.VISIBLE);
        fr_tv_right.setVisibility(View.VISIBLE);

        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_right.setText(R.string.xhf_selected);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setOnClickListener(this);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        Log.i(TAG, "onPageSelected: position---"+position);
        if(position == 1) {
            if(videoFragment != null) {
                if(photoFragment != null && photoFragment.mediaAdapter != null) {
                    photoFragment.mediaAdapter.refresh();
                }
                this.videoFragment.refreshIfReady();
            }
        } else {
            if(videoFragment != null && videoFragment.adapter != null) {
                videoFragment.adapter.refresh();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.fr_tv_left:
            ConfigStore.putString(DvrApp.getInstance().getApplicationContext(), "c_model", "m_preview");
            // The mode is stored as "m_preview" before exit. If the device is busy, for example
            // isDeviceBusy is true, the loading dialog is shown and the exit message is sent 2000
            // ms later whatever the flags are by then.
            if (!DvrApp.isDeviceBusy && !DvrApp.isRequesting) {
                handler.sendEmptyMessage(MSG_EXIT_PLAYBACK);
            } else {
                if (loadingDialog != null && !loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
                handler.sendEmptyMessageDelayed(MSG_EXIT_PLAYBACK, 2000);
            }
            break;
        case R.id.fr_tv_right:
            showSwitchMenu();
            break;
        case R.id.tv_right:
            // photoFragment is set only once the pager is built. A tap here before the
            // enter-playback response arrives does nothing.
            if (photoFragment != null) {
                photoFragment.showToolBar();
                photoFragment.enterSelectMode();
            }
        }
    }

    /**
     * Pops a 120 x 132 dp menu below the right title frame. Each entry dismisses the popup before
     * asking the device to switch.
     */
    private void showSwitchMenu() {
        View contentView = getLayoutInflater().inflate(R.layout.switch_camera_menu, null);
        final PopupWindow popupWindow = new PopupWindow(contentView, DisplayUtils.dpToPx(this, 120),
                DisplayUtils.dpToPx(this, 132), true);
        // A background drawable is set so that the focusable popup can be closed by touching
        // outside it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        TextView frontView = (TextView) contentView.findViewById(R.id.switch_front);
        frontView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                switchCamera(true);
            }
        });
        TextView backView = (TextView) contentView.findViewById(R.id.switch_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                switchCamera(false);
            }
        });
        popupWindow.showAsDropDown(fr_tv_right, 0, 0);
    }

    /**
     * Asks the device to select the front or back camera. onError is empty, so on failure the
     * gallery keeps showing the current folder. On success, front maps to folder index 0 and back
     * to 1.
     */
    public void switchCamera(final boolean front) {
        CameraProvider.getInstance().selectCamera(this, front, new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
            }

            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            public void handleResponse(String response) {
                LogUtils.debug(response + "----this is switch  camera");
                // response is read without a null check. Once the camera has switched, the page
                // shows that camera's folder, when the pager is built.
                if (response.contains(CameraUrlBuilder.SUCCESS_FLAG) && photoFragment != null) {
                    photoFragment.switchCamera(front ? 0 : 1);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        ConfigStore.putString(DvrApp.getInstance().getApplicationContext(), "c_model", "m_preview");
        if (!DvrApp.isDeviceBusy && !DvrApp.isRequesting) {
            handler.sendEmptyMessage(MSG_EXIT_PLAYBACK);
        } else {
            if (exitDialog != null && !exitDialog.isShowing()) {
                exitDialog.show();
            }
            handler.sendEmptyMessageDelayed(MSG_EXIT_PLAYBACK, 4 * 1000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
        // The normal exit path writes "m_preview" before finishing, so heartbeat requests are
        // cancelled here only when the screen is destroyed while "c_model" holds another value.
        // The key defaults to "m_preview" when absent.
        if (ConfigStore.getString(getApplicationContext(), "c_model", "m_preview").equals("m_preview")) {
            return;
        }
        OkHttpUtils.getInstance().cancelTag("heartbeat");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.debug("---this is onPause");
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
        if(exitDialog != null) {
            if(exitDialog.isShowing()) {
                exitDialog.dismiss();
            }
        }
        // Removing the pending task stops the playback request from firing while the screen is
        // paused. onResume posts it again if the pager has not been built.
        if (enterPlaybackTask != null) {
            handler.removeCallbacks(enterPlaybackTask);
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Caches each fragment in the activity's fields, so repeated getItem calls return the same
     * instance. playback is copied to playbackReady only when a fragment is first created.
     * Positions other than 0 and 1 return null.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        String[] titles;
        boolean playback;

        public TabPagerAdapter(FragmentManager fm, String[] titles, boolean playback) {
            super(fm);
            this.titles = titles;
            this.playback = playback;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return this.titles[position];
        }

        @Override
        public int getCount() {
            return this.titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
            case 0: if(photoFragment == null) {
                                    photoFragment = CapturePhotoFragment.newInstance(position);
                                    photoFragment.playbackReady = playback;
                                }
                Log.i(TAG, "getItem: position---"+position);
                return photoFragment;
            case 1: if(videoFragment == null) {
                        videoFragment = ExigencyVideoFragment.newInstance(position);
                        videoFragment.playbackReady = playback;
                    }
                return videoFragment;
            default:
                break;
            }
            return null;
        }
    }

    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * messages and posted runnables run on that thread's looper.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_EXIT_PLAYBACK:
                OkHttpUtils.getInstance().cancelTag("heartbeat");
                // finish is called in onBefore, so the activity closes as the request is issued
                // rather than when the reply arrives. onResponse only rewrites "m_preview" when
                // the reply contains SUCCESS_FLAG.
                CameraProvider.getInstance().exitPlayback(DvrApp.getInstance().getApplicationContext(),new StringCallback() {
                    @Override
                    public void onBefore(Request request) {
                        super.onBefore(request);
                        ConfigStore.putString(DvrApp.getInstance().getApplicationContext(), "c_model", "m_preview");
                        finish();
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        LogUtils.debug("---onError-----exitPlayback----" + e);
                    }

                    @Override
                    public void onResponse(String response) {
                        handleResponse(response);
                    }

                    public void handleResponse(String response) {
                        LogUtils.debug("---onResponse-----exitPlayback----" + response);
                        if (response.contains(CameraUrlBuilder.SUCCESS_FLAG)) {
                            ConfigStore.putString(DvrApp.getInstance().getApplicationContext(), "c_model", "m_preview");
                        }
                    }

                    @Override
                    public void onAfter() {
                        super.onAfter();
                        LogUtils.debug("---onAfter-----enterPlayback----");
                    }
                });
                break;

            case MSG_ENTER_PLAYBACK:
                OkHttpUtils.getInstance().cancelTag("heartbeat");
                // A reply containing SUCCESS_FLAG stores "m_playback". onAfter then finishes the
                // activity.
                CameraProvider.getInstance().enterPlayback(DvrApp.getInstance().getApplicationContext(),new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        LogUtils.debug("---onError-----enterPlayback----" + e);
                    }

                    @Override
                    public void onResponse(String response) {
                        handleResponse(response);
                    }

                    public void handleResponse(String response) {
                        LogUtils.debug("---onResponse-----enterPlayback----" + response);
                        if (response.contains(CameraUrlBuilder.SUCCESS_FLAG)) {
                            ConfigStore.putString(DvrApp.getInstance().getApplicationContext(), "c_model", "m_playback");
                        }
                    }

                    @Override
                    public void onAfter() {
                        super.onAfter();
                        LogUtils.debug("---onAfter-----enterPlayback----");
                        finish();
                    }
                });
                break;
            }
        }
    };
}
