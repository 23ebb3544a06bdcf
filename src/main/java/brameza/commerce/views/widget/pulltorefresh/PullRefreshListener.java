/*
 * Callback that SwipeToLoadLayout invokes when a pull-down starts a refresh.
 */
package brameza.commerce.views.widget.pulltorefresh;

/**
 * Told when the user pulls a SwipeToLoadLayout down.
 */
public interface PullRefreshListener {

    void onRefresh();
}
