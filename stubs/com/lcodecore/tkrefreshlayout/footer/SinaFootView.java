// Stand-in for the Sina-style footer of tkrefreshlayout: a line telling the state of a pull up to
// load more.
package com.lcodecore.tkrefreshlayout.footer;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;

public class SinaFootView extends TextView {
    public SinaFootView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setState(TwinklingRefreshLayout.STATE_PULL);
    }

    /** Shows one of TwinklingRefreshLayout's STATE_ values. */
    public void setState(int state) {
        setText(state == TwinklingRefreshLayout.STATE_LOADING ? "Loading..."
                : state == TwinklingRefreshLayout.STATE_RELEASE ? "Release to load more" : "Pull up to load more");
    }
}
