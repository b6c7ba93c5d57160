package com.galtetro.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.galtetro.app.interfaces.OnDetectScrollListener;

/**
 * ListView that also reports the scroll direction. It keeps its own scroll listener on the list
 * and forwards every event to the one set through setOnScrollListener, after the direction has
 * been reported.
 */
public class ScrollListView extends ListView {

    private OnScrollListener mOnScrollListener;
    private OnDetectScrollListener mOnDetectScrollListener;

    public ScrollListView(Context context) {
        super(context);
        init();
    }

    public ScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        super.setOnScrollListener(new OnScrollListener() {
            private int mOldTop;
            private int mOldFirstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mOnDetectScrollListener != null) {
                    View first = view.getChildAt(0);
                    int top = first == null ? 0 : first.getTop();
                    // Within the same first row the direction comes from its top edge: a top that
                    // grows means the content moves down, towards the start of the list.
                    if (firstVisibleItem == mOldFirstVisibleItem) {
                        if (top > mOldTop) {
                            mOnDetectScrollListener.onUpScrolling();
                        } else if (top < mOldTop) {
                            mOnDetectScrollListener.onDownScrolling();
                        }
                    } else if (firstVisibleItem < mOldFirstVisibleItem) {
                        mOnDetectScrollListener.onUpScrolling();
                    } else {
                        mOnDetectScrollListener.onDownScrolling();
                    }
                    mOldTop = top;
                    mOldFirstVisibleItem = firstVisibleItem;
                }
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    /**
     * The listener is kept here and called from the list's own listener, so setting null only
     * stops the forwarding; direction detection goes on.
     */
    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    public void setOnDetectScrollListener(OnDetectScrollListener listener) {
        mOnDetectScrollListener = listener;
    }
}
