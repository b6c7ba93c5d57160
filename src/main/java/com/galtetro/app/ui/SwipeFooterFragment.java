package com.galtetro.app.ui;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AbsListView;

import com.galtetro.app.util.SwipeToRefreshUtils;

/**
 * Paged list with the loading footer of LoadingFooterFragment plus pull to refresh. The subclass
 * layout holds the SwipeRefreshLayout and getSwipeRefreshLayout returns it; onRefresh is the
 * subclass's (usually back to page 1 and refreshData).
 */
public abstract class SwipeFooterFragment extends LoadingFooterFragment
        implements SwipeRefreshLayout.OnRefreshListener {

    public abstract SwipeRefreshLayout getSwipeRefreshLayout();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SwipeToRefreshUtils.onCreateSwipeToRefresh(this, getSwipeRefreshLayout());
    }

    /**
     * Paging as in LoadingFooterFragment; pull to refresh is enabled only while the first row sits
     * exactly at the top.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        SwipeRefreshLayout refreshLayout = getSwipeRefreshLayout();
        if (refreshLayout != null) {
            int top = view.getChildCount() == 0 ? 0 : view.getChildAt(0).getTop();
            refreshLayout.setEnabled(firstVisibleItem == 0 && top == 0);
        }
    }
}
