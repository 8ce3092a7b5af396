package com.vallator.dvr;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.unistrong.yang.zb_permission.ZbPermission;
import com.vallator.dvr.utils.ToastUtils;

/**
 * Base of the app's screens: onCreate sets the layout, reads the screen's data, then binds its
 * views; the title bar (layout title_bar) has a back button on the left, a title and an icon
 * button on the right.
 */
public abstract class BaseActivity extends FragmentActivity {
    protected TextView titleText;
    protected FrameLayout leftFrame;
    protected FrameLayout rightFrame;
    protected TextView leftText;
    protected TextView rightText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initLayout must set the content view before initView and initTitleBar look views up;
        // otherwise findViewById returns null and the first setText on those views throws.
        initLayout();
        // data first: the views and the title bar show what initData reads
        initData();
        initView();
    }

    protected abstract void initLayout();

    protected abstract void initData();

    protected abstract void initView();

    /**
     * Binds the title bar and shows the title; with showBack the left button closes the screen
     * until setLeftButton gives it another listener.
     */
    protected void initTitleBar(boolean showBack, String title) {
        // Call only after setContentView with a layout that includes title_bar. The setters below
        // use these fields and throw if they run before this method.
        titleText = (TextView) findViewById(R.id.tv_title);
        leftFrame = (FrameLayout) findViewById(R.id.fr_tv_left);
        rightFrame = (FrameLayout) findViewById(R.id.fr_tv_right);
        leftText = (TextView) findViewById(R.id.tv_left);
        rightText = (TextView) findViewById(R.id.tv_right);
        titleText.setText(title);
        leftFrame.setVisibility(showBack ? View.VISIBLE : View.GONE);
        leftFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * iconRes 0 and text null keep the bar's own back icon and label.
     */
    protected void setLeftButton(int iconRes, String text, boolean visible, View.OnClickListener listener) {
        if (iconRes != 0) {
            ((ImageView) findViewById(R.id.iv_left)).setImageResource(iconRes);
        }
        if (text != null) {
            leftText.setText(text);
        }
        leftFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
        // This replaces the finish listener set by initTitleBar. With a null listener, taps on the
        // button do nothing.
        leftFrame.setOnClickListener(listener);
    }

    /**
     * Unlike setLeftButton, the icon is always set here. Call only after initTitleBar.
     */
    protected void setRightButton(int iconRes, boolean visible, View.OnClickListener listener) {
        ((ImageView) findViewById(R.id.iv_right)).setImageResource(iconRes);
        rightFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
        rightFrame.setOnClickListener(listener);
    }

    protected void setTitleText(String title) {
        titleText.setText(title);
    }

    protected void showToast(String msg) {
        ToastUtils.show(this, msg, Toast.LENGTH_SHORT);
    }

    protected void showMessage(String msg) {
        showToast(msg);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // super keeps the support library's handling of results for requests made by fragments.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // ZbPermission hears the answer to its request only through here
        ZbPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
