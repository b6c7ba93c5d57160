package com.galtetro.app.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galtetro.app.R;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.util.SwipeToRefreshUtils;

/**
 * Paged tab page of a QuickReturnPagerFragment with pull to refresh: the shared header of
 * QuickReturnListFragment plus the loading footer paging of LoadingFooterFragment. Subclasses
 * fetch page mPageIndex in refreshData and report back through onFinishLoadData.
 */
public abstract class QuickSwipeFooterFragment extends QuickReturnListFragment
        implements SwipeRefreshLayout.OnRefreshListener {

    protected int mPageIndex;
    protected View mLoadingFooter;
    protected boolean mMoreItems = false;
    private boolean mFirstRefresh = true;

    public abstract SwipeRefreshLayout getSwipeRefreshLayout();

    protected abstract void refreshData();

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPageIndex = 1;
        // Added after the fake header and before the subclass sets its adapter.
        mLoadingFooter = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading_more, null);
        getListView().addFooterView(mLoadingFooter);
        mFirstRefresh = true;
        SwipeToRefreshUtils.onCreateSwipeToRefresh(this, getSwipeRefreshLayout());
    }

    /**
     * Moves the shared header, asks for the next page two rows before the end while more items
     * are expected, and enables pull to refresh only while the first row sits at the top.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

        ListAdapter adapter = view.getAdapter();
        if (adapter != null && firstVisibleItem + visibleItemCount >= totalItemCount - 2
                && mMoreItems && adapter.getCount() > 0) {
            // Cleared before refreshData so later scroll events cannot ask for the same page;
            // only onFinishLoadData sets it again.
            mMoreItems = false;
            refreshData();
        }

        SwipeRefreshLayout refreshLayout = getSwipeRefreshLayout();
        if (refreshLayout != null) {
            int top = view.getChildCount() == 0 ? 0 : view.getChildAt(0).getTop();
            refreshLayout.setEnabled(firstVisibleItem == 0 && top == 0);
        }
    }

    /**
     * On success stores whether more pages follow and the next page index, and keeps the loading
     * footer only while there are more. On failure paging stops and the footer goes away. A
     * result arriving before the view exists is dropped.
     */
    public void onFinishLoadData(ResponseStatus result, boolean moreItems, int pageIndex) {
        ListView listView = null;
        try {
            listView = getListView();
        } catch (IllegalStateException e) {
            // Content view not yet created.
            e.printStackTrace();
        }

        if (listView != null) {
            if (result == ResponseStatus.SUCCESS) {
                mMoreItems = moreItems;
                mPageIndex = pageIndex;

                if (mFirstRefresh) {
                    // Keeps a single copy of the footer added in onActivityCreated.
                    listView.removeFooterView(mLoadingFooter);
                    listView.addFooterView(mLoadingFooter);
                }
                mFirstRefresh = false;

                if (!mMoreItems) {
                    listView.removeFooterView(mLoadingFooter);
                } else if (listView.getFooterViewsCount() == 0) {
                    listView.addFooterView(mLoadingFooter);
                }
            } else {
                mMoreItems = false;
                listView.removeFooterView(mLoadingFooter);
            }
        }
    }
}
