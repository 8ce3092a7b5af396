// Stand-in for TwinklingRefreshLayout: a FrameLayout around one content view that opens its header
// when the content is pulled down at its top (refresh) and its footer when pulled up at its bottom
// (load more), without animations.
package com.lcodecore.tkrefreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.lcodecore.tkrefreshlayout.footer.SinaFootView;
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView;

public class TwinklingRefreshLayout extends FrameLayout {
    /** States shown by the header and footer. */
    public static final int STATE_PULL = 0;
    public static final int STATE_RELEASE = 1;
    public static final int STATE_LOADING = 2;

    private final int threshold;
    private final int touchSlop;
    private SinaRefreshView headerView;
    private SinaFootView bottomView;
    private RefreshListenerAdapter listener;
    private float downY;
    /** 1 while the header is pulled, -1 while the footer is pulled, 0 otherwise. */
    private int pull;
    /** Header height when positive, footer height when negative; the content moves with it. */
    private int offset;
    private boolean refreshing;
    private boolean loading;

    public TwinklingRefreshLayout(Context context) {
        this(context, null);
    }

    public TwinklingRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        threshold = (int) (60 * context.getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setHeaderView(SinaRefreshView header) {
        if (headerView != null) {
            removeView(headerView);
        }
        headerView = header;
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, 0, Gravity.TOP));
    }

    public void setBottomView(SinaFootView footer) {
        if (bottomView != null) {
            removeView(bottomView);
        }
        bottomView = footer;
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, 0, Gravity.BOTTOM));
    }

    public void setOnRefreshListener(RefreshListenerAdapter listener) {
        this.listener = listener;
    }

    /** Closes the header opened by a refresh. */
    public void finishRefreshing() {
        if (!refreshing) {
            return;
        }
        refreshing = false;
        setOffset(0);
        if (listener != null) {
            listener.onFinishRefresh();
        }
    }

    /** Closes the footer opened by a load more. */
    public void finishLoadmore() {
        if (!loading) {
            return;
        }
        loading = false;
        setOffset(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        return true;
    }

    /** Follows one gesture; answers whether it has become a pull of the header or the footer. */
    private boolean track(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pull = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                View content = content();
                if (pull == 0 && !refreshing && !loading && content != null) {
                    if (dy > touchSlop && headerView != null && !content.canScrollVertically(-1)) {
                        pull = 1;
                    } else if (dy < -touchSlop && bottomView != null && !content.canScrollVertically(1)) {
                        pull = -1;
                    }
                }
                if (pull != 0) {
                    // the view follows half the finger's way, as a pull against resistance
                    int moved = (int) (dy / 2);
                    setOffset(pull > 0 ? Math.max(0, moved) : Math.min(0, moved));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pull != 0) {
                    release();
                }
                pull = 0;
                break;
            default:
                break;
        }
        return pull != 0;
    }

    private void release() {
        if (offset >= threshold) {
            refreshing = true;
            setOffset(threshold);
            if (listener != null) {
                listener.onRefresh(this);
            }
        } else if (-offset >= threshold) {
            loading = true;
            setOffset(-threshold);
            if (listener != null) {
                listener.onLoadMore(this);
            }
        } else {
            setOffset(0);
        }
    }

    private void setOffset(int value) {
        offset = value;
        int state = refreshing || loading ? STATE_LOADING : Math.abs(value) >= threshold ? STATE_RELEASE : STATE_PULL;
        if (headerView != null) {
            headerView.getLayoutParams().height = Math.max(0, value);
            headerView.setState(state);
            headerView.requestLayout();
        }
        if (bottomView != null) {
            bottomView.getLayoutParams().height = Math.max(0, -value);
            bottomView.setState(state);
            bottomView.requestLayout();
        }
        View content = content();
        if (content != null) {
            content.setTranslationY(value);
        }
    }

    /** The wrapped view: the first child that is neither the header nor the footer. */
    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != headerView && child != bottomView) {
                return child;
            }
        }
        return null;
    }
}
