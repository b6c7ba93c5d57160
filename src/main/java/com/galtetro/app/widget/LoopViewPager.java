package com.galtetro.app.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * ViewPager whose pages wrap around: swiping past the last page leads to the first and the other
 * way round. setAdapter wraps the adapter in one with an extra page (a copy of the last) before the
 * first and one (a copy of the first) after the last; once the pager settles on a copy it jumps to
 * the real page.
 * <p>
 * Positions seen from outside (setCurrentItem, getCurrentItem, getAdapter, page listeners) are the
 * real ones. The wrapped adapter itself is handed the looped positions of the real pages (1 to
 * count) and maps them with {@link #toRealPosition(int, int)}. A FragmentPagerAdapter that keys
 * its fragments by real index would give a copy the very fragment of its real page, and one view
 * cannot sit at two positions, so the copies are blank pages the adapter never sees: they only
 * show while a swipe crosses the ends.
 */
public class LoopViewPager extends ViewPager {

    private LoopPagerAdapter mLoopAdapter;
    private boolean mDisabled;
    private final Map<OnPageChangeListener, OnPageChangeListener> mListeners = new HashMap<>();

    public LoopViewPager(Context context) {
        super(context);
        init();
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Maps a looped position to the index in an adapter of count pages: position 0 is the copy of
     * the last page, 1 is the first page, and count + 1 is the copy of the first page again.
     * For example, with 5 pages, 0 gives 4, 1 gives 0 and 6 gives 0.
     */
    public static int toRealPosition(int position, int count) {
        position = position - 1;
        if (position < 0) {
            position += count;
        } else {
            position = position % count;
        }
        return position;
    }

    private void init() {
        // Jumps from a copy to its real page once scrolling has stopped, without animation.
        super.addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == SCROLL_STATE_IDLE && mLoopAdapter != null && mLoopAdapter.isLooping()) {
                    int position = LoopViewPager.super.getCurrentItem();
                    if (position == 0 || position == mLoopAdapter.getCount() - 1) {
                        LoopViewPager.super.setCurrentItem(toLoopPosition(getCurrentItem()), false);
                    }
                }
            }
        });
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        if (mLoopAdapter != null) {
            mLoopAdapter.release();
        }
        mLoopAdapter = adapter != null ? new LoopPagerAdapter(adapter) : null;
        super.setAdapter(mLoopAdapter);
        if (mLoopAdapter != null) {
            super.setCurrentItem(toLoopPosition(0), false);
        }
    }

    /**
     * Returns the adapter given to setAdapter, not the looping wrapper.
     */
    @Override
    public PagerAdapter getAdapter() {
        return mLoopAdapter != null ? mLoopAdapter.mAdapter : null;
    }

    @Override
    public int getCurrentItem() {
        return mLoopAdapter != null ? mLoopAdapter.toRealPosition(super.getCurrentItem()) : 0;
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(toLoopPosition(item));
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(toLoopPosition(item), smoothScroll);
    }

    /**
     * The listener is told real positions. A page reached through its copy is reported once, not
     * again when the pager jumps to the real page.
     */
    @Override
    public void setOnPageChangeListener(final OnPageChangeListener listener) {
        super.setOnPageChangeListener(listener == null ? null : wrap(listener));
    }

    @Override
    public void addOnPageChangeListener(OnPageChangeListener listener) {
        OnPageChangeListener wrapper = wrap(listener);
        mListeners.put(listener, wrapper);
        super.addOnPageChangeListener(wrapper);
    }

    @Override
    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        OnPageChangeListener wrapper = mListeners.remove(listener);
        super.removeOnPageChangeListener(wrapper != null ? wrapper : listener);
    }

    private OnPageChangeListener wrap(final OnPageChangeListener listener) {
        return new OnPageChangeListener() {
            private int mLastSelected = -1;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (mLoopAdapter != null) {
                    listener.onPageScrolled(mLoopAdapter.toRealPosition(position), positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (mLoopAdapter != null) {
                    int realPosition = mLoopAdapter.toRealPosition(position);
                    if (realPosition != mLastSelected) {
                        mLastSelected = realPosition;
                        listener.onPageSelected(realPosition);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                listener.onPageScrollStateChanged(state);
            }
        };
    }

    /**
     * While disabled the pager ignores touches, so swipes go to its children (e.g. a horizontal
     * list inside a page). setCurrentItem still works.
     */
    public void setDisabled(boolean disabled) {
        mDisabled = disabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !mDisabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !mDisabled && super.onTouchEvent(ev);
    }

    private int toLoopPosition(int realPosition) {
        return mLoopAdapter != null && mLoopAdapter.isLooping() ? realPosition + 1 : realPosition;
    }

    /**
     * Adds the two copies when there are at least two pages; a single page does not loop.
     */
    private static class LoopPagerAdapter extends PagerAdapter {

        /**
         * Page object of both copies; they have no view.
         */
        private static final Object COPY = new Object();

        private final PagerAdapter mAdapter;
        // Changes to the wrapped adapter reach the pager through the wrapper.
        private final DataSetObserver mObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        };

        LoopPagerAdapter(PagerAdapter adapter) {
            mAdapter = adapter;
            mAdapter.registerDataSetObserver(mObserver);
        }

        /**
         * Called when the pager takes another adapter, so a reused wrapped adapter stops feeding
         * the old wrapper.
         */
        void release() {
            mAdapter.unregisterDataSetObserver(mObserver);
        }

        boolean isLooping() {
            return mAdapter.getCount() > 1;
        }

        int toRealPosition(int position) {
            int count = mAdapter.getCount();
            return isLooping() ? LoopViewPager.toRealPosition(position, count) : position;
        }

        @Override
        public int getCount() {
            return isLooping() ? mAdapter.getCount() + 2 : mAdapter.getCount();
        }

        private boolean isCopy(int position) {
            return isLooping() && (position == 0 || position == getCount() - 1);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return isCopy(position) ? COPY : mAdapter.instantiateItem(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object != COPY) {
                mAdapter.destroyItem(container, position, object);
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (object != COPY) {
                mAdapter.setPrimaryItem(container, position, object);
            }
        }

        @Override
        public void startUpdate(ViewGroup container) {
            mAdapter.startUpdate(container);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            mAdapter.finishUpdate(container);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object != COPY && mAdapter.isViewFromObject(view, object);
        }

        @Override
        public int getItemPosition(Object object) {
            return object == COPY ? POSITION_NONE : mAdapter.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mAdapter.getPageTitle(toRealPosition(position));
        }

        @Override
        public Parcelable saveState() {
            return mAdapter.saveState();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            mAdapter.restoreState(state, loader);
        }
    }
}
