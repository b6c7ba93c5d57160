package com.galtetro.app.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AbsListView;

import com.galtetro.app.util.SwipeToRefreshUtils;

/**
 * Tab page of a QuickReturnPagerFragment (shared header, see QuickReturnListFragment) with pull to
 * refresh. The subclass layout holds the SwipeRefreshLayout and getSwipeRefreshLayout returns it;
 * the subclass sets mTabPosition, its index in the pager.
 */
public abstract class QuickSwipeFragment extends QuickReturnListFragment
        implements SwipeRefreshLayout.OnRefreshListener {

    protected int mTabPosition;

    public abstract SwipeRefreshLayout getSwipeRefreshLayout();

    protected abstract void refreshData();

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SwipeToRefreshUtils.onCreateSwipeToRefresh(this, getSwipeRefreshLayout());
    }

    /**
     * Shows the refresh spinner. Subclasses call it before queuing their request and stop the
     * spinner when the answer arrives.
     */
    @Override
    public void onRefresh() {
        getSwipeRefreshLayout().setRefreshing(true);
    }

    /**
     * Moves the shared header as QuickReturnListFragment does; pull to refresh is enabled only
     * while the first row sits exactly at the top.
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

    @Override
    public int getTabPosition() {
        return mTabPosition;
    }

    @Override
    public void setTabPosition(int position) {
        mTabPosition = position;
    }
}
