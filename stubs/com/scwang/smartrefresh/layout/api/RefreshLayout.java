// Stand-in for SmartRefreshLayout (not served by any registry): the refresh layout as its listener sees it.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
    void finishRefresh();

    void finishLoadMore();
}
