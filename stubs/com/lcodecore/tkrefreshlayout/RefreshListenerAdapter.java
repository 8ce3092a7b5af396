// Stand-in for tkrefreshlayout's RefreshListenerAdapter: the callbacks a TwinklingRefreshLayout
// makes, empty until the caller overrides them.
package com.lcodecore.tkrefreshlayout;

public abstract class RefreshListenerAdapter {
    /** The header was pulled past its height and released; end with finishRefreshing(). */
    public void onRefresh(TwinklingRefreshLayout refreshLayout) {
    }

    /** The footer was pulled past its height and released; end with finishLoadmore(). */
    public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
    }

    /** finishRefreshing() has closed the header. */
    public void onFinishRefresh() {
    }
}
