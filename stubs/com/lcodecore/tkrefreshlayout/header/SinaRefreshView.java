// Stand-in for tkrefreshlayout's Sina-style header: an arrow and a line telling the pull's state
// and the time of the last refresh.
package com.lcodecore.tkrefreshlayout.header;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;

import java.text.DateFormat;
import java.util.Date;

public class SinaRefreshView extends LinearLayout {
    private final ImageView arrow;
    private final TextView text;
    private String lastUpdate;

    public SinaRefreshView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        arrow = new ImageView(context);
        text = new TextView(context);
        addView(arrow);
        addView(text);
        setState(TwinklingRefreshLayout.STATE_PULL);
    }

    public void setArrowResource(int resId) {
        arrow.setImageResource(resId);
    }

    /** Notes now as the time of the last refresh, shown under the state line from then on. */
    public void setLastUpdateTime() {
        lastUpdate = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date());
        setState(TwinklingRefreshLayout.STATE_PULL);
    }

    /** Shows one of TwinklingRefreshLayout's STATE_ values. */
    public void setState(int state) {
        arrow.setVisibility(state == TwinklingRefreshLayout.STATE_LOADING ? View.GONE : View.VISIBLE);
        arrow.setRotation(state == TwinklingRefreshLayout.STATE_RELEASE ? 180 : 0);
        String line = state == TwinklingRefreshLayout.STATE_LOADING ? "Refreshing..."
                : state == TwinklingRefreshLayout.STATE_RELEASE ? "Release to refresh" : "Pull down to refresh";
        text.setText(lastUpdate == null ? line : line + "\nLast update " + lastUpdate);
    }
}
