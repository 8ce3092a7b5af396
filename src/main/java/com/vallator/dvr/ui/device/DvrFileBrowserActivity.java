/*
 * Shows a loading dialog, cancels any heartbeat request in flight and asks the camera to enter
 * playback. Only an answer containing "OK" records playback mode in ConfigStore and marks both
 * tabs ready; an error or any other answer still builds the pager, with the tabs not ready.
 * Leaving goes through onBackPressed, which writes preview mode at once and then, directly or
 * after a delay, has exitPlayback send the exit request and finish the screen.
 */
package com.vallator.dvr.ui.device;

import android.app.Dialog;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.vallator.dvr.BaseActivity;
import com.vallator.dvr.R;
import com.vallator.dvr.app.DvrApp;
import com.vallator.dvr.ui.fragment.OnFragmentInteractionListener;
import com.vallator.dvr.ui.widget.DialogHelper;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import dvr.oneed.com.ait_wifi_lib.command.CameraProvider;
import dvr.oneed.com.ait_wifi_lib.util.ConfigStore;

import okhttp3.Call;

/**
 * The recordings on the camera, opened by the live screen's playback button: loop videos (tab 0)
 * and locked videos (tab 1). As CaptureFileBrowserActivity does for photos, the camera enters
 * playback mode before the lists load ("c_model" = "m_playback") and goes back to preview when
 * the screen is left.
 */
public class DvrFileBrowserActivity extends BaseActivity implements OnFragmentInteractionListener {
    private CycleVideoFragment cycleFragment;
    private ExigencyVideoFragment exigencyFragment;
    private Dialog loadingDialog;
    private Dialog exitDialog;

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_dvr_file_browser);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initView() {
        initTitleBar(true, getString(R.string.dvr_file_browser_title));
        // The back button goes through onBackPressed rather than the plain finish set by
        // initTitleBar, so the camera is also sent back to preview.
        setLeftButton(0, null, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        loadingDialog = DialogHelper.createLoadingDialog(this, getString(R.string.rem_loading), true);
        // Not cancelable, so it stays up until onAfter closes it when the playback request ends,
        // on success or error.
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        // Shown only while onBackPressed waits out its delay before leaving.
        exitDialog = DialogHelper.createLoadingDialog(this, getString(R.string.rem_exit_loading), true);
        exitDialog.setCancelable(false);
        // Any heartbeat request still in flight is cancelled before the mode change is sent.
        OkHttpUtils.getInstance().cancelTag("heartbeat");
        CameraProvider.getInstance().enterPlayback(getApplicationContext(), new StringCallback() {
            @Override
            public void onResponse(String response) {
                // Any answer containing "OK" counts as success; an answer without it leaves
                // c_model as it was and builds the tabs with playbackReady false.
                boolean playback = response.contains("OK");
                if (playback) {
                    ConfigStore.putString(DvrFileBrowserActivity.this, "c_model", "m_playback");
                }
                setupPager(playback);
            }

            @Override
            public void onError(Call call, Exception e) {
                setupPager(false);
            }

            @Override
            public void onAfter() {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Tab 0 loads as soon as it is built, when the camera is in playback; tab 1 when it is first
     * shown.
     */
    private void setupPager(final boolean playback) {
        final String[] titles = {getString(R.string.tab_cycle_video), getString(R.string.tab_exigency_video)};
        ViewPager viewPager = (ViewPager) findViewById(R.id.dvr_viewpager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    // getItem runs when the pager first needs a page; each new fragment is kept in
                    // a field for the page listener below and gets its playback flag before the
                    // pager attaches it.
                    cycleFragment = CycleVideoFragment.newInstance(position);
                    cycleFragment.playbackReady = playback;
                    return cycleFragment;
                }
                exigencyFragment = ExigencyVideoFragment.newInstance(position);
                exigencyFragment.playbackReady = playback;
                return exigencyFragment;
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Showing one tab redraws the other tab's rows, and showing tab 1 also lets it
                // load if it is ready; these calls read the fields that getItem fills.
                if (position == 1) {
                    cycleFragment.adapter.refresh();
                    exigencyFragment.refreshIfReady();
                } else {
                    exigencyFragment.adapter.refresh();
                }
            }
        });
        ((SmartTabLayout) findViewById(R.id.dvr_tab)).setViewPager(viewPager);
    }

    /**
     * Back to preview, then close without waiting for the camera's answer; while a list request is
     * in flight, 4 s later, as the photo gallery does.
     */
    @Override
    public void onBackPressed() {
        // Preview is written before any wait, so ConfigStore already says preview during the 4 s
        // delay.
        ConfigStore.putString(this, "c_model", "m_preview");
        // While either flag is set, the exit request waits 4000 ms behind the exit dialog, giving
        // the running request time to end.
        if (DvrApp.isDeviceBusy || DvrApp.isRequesting) {
            exitDialog.show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPlayback();
                }
            }, 4000);
            return;
        }
        exitPlayback();
    }

    private void exitPlayback() {
        // Also reached on the direct path, where the dialog was never shown; dismissing a dialog
        // that is not showing does nothing.
        exitDialog.dismiss();
        OkHttpUtils.getInstance().cancelTag("heartbeat");
        // Both callbacks are empty and finish runs right away, so the camera's answer is never
        // awaited.
        CameraProvider.getInstance().exitPlayback(getApplicationContext(), new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
            }

            @Override
            public void onResponse(String response) {
            }
        });
        finish();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
