/*
 * Static helpers that wire a SwipeRefreshLayout to its listener, give its spinner the app's
 * alternating two-colour scheme and set where the spinner appears. SwipeContainer lists what a
 * screen hosting such a layout exposes.
 */
package com.galtetro.app.util;

import android.support.v4.widget.SwipeRefreshLayout;

import com.galtetro.app.R;

public class SwipeToRefreshUtils {

    public static void onCreateSwipeToRefresh(SwipeRefreshLayout.OnRefreshListener listener, SwipeRefreshLayout refreshLayout) {
        refreshLayout.setOnRefreshListener(listener);
        refreshLayout.setColorSchemeResources(R.color.secondary_color, R.color.primary_color, R.color.secondary_color, R.color.primary_color);
    }

    public static void setProgressViewOffset(int start, int end, SwipeRefreshLayout refreshLayout) {
        // false means the spinner does not scale as it appears; start and end are pixel offsets
        // from the top of the layout.
        refreshLayout.setProgressViewOffset(false, start, end);
    }

    public interface SwipeContainer {
        void showSwipeProgress();

        void hideSwipeProgress();

        void setSwipeEnabled(boolean enable);

        void onRefreshEnded();
    }
}
