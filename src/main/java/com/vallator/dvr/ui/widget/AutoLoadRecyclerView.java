/*
 * Checks each downward scroll under a LinearLayoutManager and calls onLoad once the last visible
 * position reaches the last item. The loading flag, set by the caller, stops further calls until
 * it is cleared.
 */
package com.vallator.dvr.ui.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that asks for the next page when it is scrolled down to its last row, unless a
 * load is already running (setLoading).
 */
public class AutoLoadRecyclerView extends RecyclerView {
    private OnLoadListener onLoadListener;
    private boolean loading;

    public AutoLoadRecyclerView(Context context) {
        super(context);
    }

    public AutoLoadRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // Upward or zero scrolls, a load already marked, no listener, or a layout manager that is
        // not a LinearLayoutManager or a subclass of it, all end the check here.
        if (dy <= 0 || loading || onLoadListener == null || !(getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager manager = (LinearLayoutManager) getLayoutManager();
        // With 21 items, say 20 entries and a footer, the load fires once position 20 is visible,
        // and again on each further downward scroll unless setLoading(true) was called.
        if (manager.findLastVisibleItemPosition() >= manager.getItemCount() - 1) {
            onLoadListener.onLoad();
        }
    }

    public interface OnLoadListener {
        void onLoad();
    }
}
