package com.vallator.dvr.utils;

import android.content.Context;
import android.widget.Toast;

import com.vallator.dvr.R;

/**
 * Stand-in for an app update service, which the code doesn't name: it knows no newer version. A
 * check the user asked for reports that the app is up to date, an automatic one says nothing.
 */
public class VersionChecker {
    /**
     * Kept to build the notice text. A context given here is held for as long as this object
     * lives.
     */
    private final Context context;

    public VersionChecker(Context context) {
        this.context = context;
    }

    public void checkVersion(boolean manual) {
        if (manual) {
            ToastUtils.show(context, context.getString(R.string.app_up_to_date), Toast.LENGTH_SHORT);
        }
    }
}
