package com.vallator.dvr.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.vallator.dvr.R;

/**
 * Builds the app's plain dialogs.
 */
public class DialogHelper {

    /**
     * A spinner with a message (layout dialog_loading); the caller shows it.
     */
    public static Dialog createLoadingDialog(Context context, String msg, boolean cancelable) {
        Dialog dialog = new Dialog(context, R.style.CustomProgressDialog);
        // The message view exists only once the layout is set, so the text can be written only
        // after this line.
        dialog.setContentView(R.layout.dialog_loading);
        ((TextView) dialog.findViewById(R.id.tv_loading_msg)).setText(msg);
        dialog.setCancelable(cancelable);
        return dialog;
    }
}
