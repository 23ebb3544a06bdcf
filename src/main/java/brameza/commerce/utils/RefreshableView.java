/*
 * Wraps SwipeRefreshLayout so that a pull gesture calls a RefreshListener with this view. The
 * spinner is cleared as soon as the listener returns, so loading started by the listener shows no
 * indicator here.
 */
package brameza.commerce.utils;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * A pull-to-refresh container for a ScrollView: a pull calls the RefreshListener, which starts its own
 * loading, and the pull indicator goes away at once.
 */
public class RefreshableView extends SwipeRefreshLayout {

    public interface RefreshListener {
        void onRefresh(RefreshableView view);
    }

    private RefreshListener refreshListener;

    public RefreshableView(Context context) {
        this(context, null);
    }

    public RefreshableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnRefreshListener(() -> {
            if (refreshListener != null) {
                refreshListener.onRefresh(RefreshableView.this);
            }
            // Runs after the listener, and also when none is set, so a pull never leaves the
            // spinner turning.
            setRefreshing(false);
        });
    }

    public void setRefreshListener(RefreshListener listener) {
        this.refreshListener = listener;
    }
}
