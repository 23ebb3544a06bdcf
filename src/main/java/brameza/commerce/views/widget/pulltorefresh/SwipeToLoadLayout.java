/*
 * Wraps the support SwipeRefreshLayout. After inflation it moves a header child to the end of the
 * child order, and it adapts the app's PullRefreshListener to the support listener.
 */
package brameza.commerce.views.widget.pulltorefresh;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * Pull-to-refresh container on the support SwipeRefreshLayout. Its content is the child that is not
 * a SwipeRefreshHeaderLayout (a header child is kept behind the content and not shown).
 */
public class SwipeToLoadLayout extends SwipeRefreshLayout {

    public SwipeToLoadLayout(Context context) {
        super(context);
    }

    public SwipeToLoadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The loop stops before the last child, so a header that is already last stays where it
        // is. Only the first header found is moved.
        for (int i = 0; i < getChildCount() - 1; i++) {
            View child = getChildAt(i);
            if (child instanceof SwipeRefreshHeaderLayout) {
                removeViewAt(i);
                addView(child);
                break;
            }
        }
    }

    /**
     * Each call replaces the previous listener, and the wrapper forwards onRefresh unchanged.
     */
    public void setOnRefreshListener(final PullRefreshListener listener) {
        super.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh();
            }
        });
    }
}
