package com.vallator.dvr;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallator.dvr.utils.ToastUtils;

/**
 * Base of the app's fragments: the title bar inside the fragment's view (layout title_bar) and
 * short notices.
 */
public class BaseFragment extends Fragment {
    protected TextView titleText;
    private FrameLayout leftFrame;
    private FrameLayout rightFrame;
    private TextView rightText;

    /**
     * Pass the fragment's inflated view, which must include title_bar. Every method below uses the
     * fields set here.
     */
    protected void initTitleBar(View root) {
        titleText = (TextView) root.findViewById(R.id.tv_title);
        leftFrame = (FrameLayout) root.findViewById(R.id.fr_tv_left);
        rightFrame = (FrameLayout) root.findViewById(R.id.fr_tv_right);
        rightText = (TextView) root.findViewById(R.id.tv_right);
    }

    /**
     * This only shows or hides the button; no listener is set on it here.
     */
    protected void showLeftButton(boolean show) {
        leftFrame.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * A text button; its clicks reach the listener with the id R.id.tv_right.
     */
    protected void setRightButton(String text, boolean visible, View.OnClickListener listener) {
        rightText.setText(text);
        rightText.setOnClickListener(listener);
        rightFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setTitle(String title) {
        titleText.setText(title);
    }

    protected void showToast(String msg) {
        // Use only while attached: getContext() is null before attach and after detach.
        ToastUtils.show(getContext(), msg, Toast.LENGTH_SHORT);
    }

    protected void showMessage(String msg) {
        showToast(msg);
    }
}
