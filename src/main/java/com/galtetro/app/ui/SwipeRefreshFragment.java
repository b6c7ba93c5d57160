package com.galtetro.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AbsListView;

import com.galtetro.app.util.SwipeToRefreshUtils;
import com.squareup.picasso.Picasso;

/**
 * List screen with pull to refresh. The subclass layout holds a SwipeRefreshLayout around the list
 * and getSwipeRefreshLayout returns it; this class makes the fragment its refresh listener and
 * lets a pull start only while the list is at its top.
 */
public abstract class SwipeRefreshFragment extends ListFragment
        implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    public abstract SwipeRefreshLayout getSwipeRefreshLayout();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SwipeToRefreshUtils.onCreateSwipeToRefresh(this, getSwipeRefreshLayout());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Scroll events are taken only between onStart and onStop.
        getListView().setOnScrollListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        getListView().setOnScrollListener(null);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        Activity activity = getActivity();
        if (activity != null) {
            // Image loads tagged with the activity pause while the list moves.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
                    || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                Picasso.with(activity).pauseTag(activity);
            } else {
                Picasso.with(activity).resumeTag(activity);
            }
        }
    }

    /**
     * Pull to refresh is enabled only while the first row sits exactly at the top, so a pull in
     * the middle of the list scrolls it instead of refreshing.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        SwipeRefreshLayout refreshLayout = getSwipeRefreshLayout();
        if (refreshLayout != null) {
            int top = view.getChildCount() == 0 ? 0 : view.getChildAt(0).getTop();
            refreshLayout.setEnabled(firstVisibleItem == 0 && top == 0);
        }
    }
}
