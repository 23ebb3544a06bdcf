// Stand-in for SmartRefreshLayout (not served by any registry): hands on to the support SwipeRefreshLayout for
// pull to refresh; when loading more is on, scrolling on past the end of the content asks for more, until
// a finishLoadMore says there is no more.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

public class SmartRefreshLayout extends SwipeRefreshLayout implements RefreshLayout {
    private OnRefreshLoadMoreListener listener;
    private boolean enableLoadMore = true;
    private boolean loadingMore;
    private boolean noMoreData;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (listener != null) {
                    listener.onRefresh(SmartRefreshLayout.this);
                }
            }
        });
    }

    public void setOnRefreshLoadMoreListener(OnRefreshLoadMoreListener listener) {
        this.listener = listener;
    }

    public void setEnableLoadMore(boolean enabled) {
        enableLoadMore = enabled;
    }

    public void autoRefresh() {
        setRefreshing(true);
        if (listener != null) {
            listener.onRefresh(this);
        }
    }

    @Override
    public void finishRefresh() {
        finishRefresh(0, true);
    }

    /**
     * Ignores success and just stops the spinner, whereas SmartRefreshLayout shows its header's
     * failed state when success is false.
     */
    public void finishRefresh(int delayed, boolean success) {
        if (delayed <= 0) {
            setRefreshing(false);
            return;
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                setRefreshing(false);
            }
        }, delayed);
    }

    @Override
    public void finishLoadMore() {
        loadingMore = false;
    }

    /**
     * Ignores delayed and success and acts at once, whereas SmartRefreshLayout waits delayed
     * milliseconds and shows its footer's finished or failed state.
     */
    public void finishLoadMore(int delayed, boolean success, boolean noMoreData) {
        loadingMore = false;
        this.noMoreData = noMoreData;
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        if (enableLoadMore && !loadingMore && !noMoreData && listener != null && dyUnconsumed > 0
                && !target.canScrollVertically(1)) {
            loadingMore = true;
            listener.onLoadMore(this);
        }
    }
}
