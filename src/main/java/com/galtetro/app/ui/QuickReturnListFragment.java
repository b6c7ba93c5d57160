/*
 * List page hosted in a QuickReturnPagerFragment's ViewPager that drives a shared collapsing
 * header. onActivityCreated puts a fake header of the parent's header height at the top of the
 * list, finds the HeaderContainer ancestor and hooks a direction listener onto the list, which
 * must be a ScrollListView. While this page is the selected tab, each scroll turns the list
 * position into a pixel offset with ParallaxHeader.getScrollY and passes it to the container with
 * the tab index and the last direction. adjustScroll and adjustHeader work the other way,
 * positioning this list to match the header when the container asks. Picasso image loads are
 * paused during touch scrolling and flinging.
 */
package com.galtetro.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.galtetro.app.interfaces.OnDetectScrollListener;
import com.galtetro.app.util.FragmentUtils;
import com.galtetro.app.util.ParallaxHeader;
import com.galtetro.app.widget.ScrollListView;
import com.squareup.picasso.Picasso;

public abstract class QuickReturnListFragment extends ListFragment
    implements AbsListView.OnScrollListener, ParallaxHeader.ScrollableParallaxHeader {

  private ParallaxHeader.HeaderContainer parentHeaderContainer;
  /**
   * Offset from the last adjustScroll. The posted adjustHeader runnable applies it once more and
   * then resets it to 0.
   */
  private int adjustHeight;
  private View mFakeHeader;
  private int headerHeight;
  private ListView mListView;
  /**
   * True after the last detected movement was downward. scrollListener sets it, and onScroll
   * forwards it to translationHeader.
   */
  private boolean listDown = false;

  /**
   * Abstract method that require a int value indicating the position of this tab
   */
  public abstract int getTabPosition();
  /**
   * Abstract method that require a current position of this tab
   */
  public abstract void setTabPosition(int position);

  private int globalScrollState = -1;

  @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    QuickReturnPagerFragment parent =
        FragmentUtils.getParent(QuickReturnListFragment.this, QuickReturnPagerFragment.class);
    if (parent != null) {
      headerHeight = parent.getHeaderHeight();
      mFakeHeader = ParallaxHeader.loadFakeHeader(getActivity(), getListView(), headerHeight);
    }
    parentHeaderContainer =
        FragmentUtils.getParent(QuickReturnListFragment.this, ParallaxHeader.HeaderContainer.class);
    ((ScrollListView) getListView()).setOnDetectScrollListener(scrollListener);
    // Cached here for onStart and onStop, which the lifecycle calls after onActivityCreated.
    mListView = getListView();
  }

  @Override public void onStart() {
    super.onStart();
    mListView.setOnScrollListener(this);
  }

  @Override public void onStop() {
    super.onStop();
    mListView.setOnScrollListener(null);
  }

  @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
    Activity activity = getActivity();
    if (activity != null) {
      globalScrollState = scrollState;
      if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
          || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
        Picasso.with(getActivity()).pauseTag(getActivity());
      } else {
        Picasso.with(getActivity()).resumeTag(getActivity());
      }
    }
  }

  @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
      int totalItemCount) {
    // The header moves only for the visible tab, and only when the adapter holds rows beyond the
    // header views, so a list with just the fake header leaves it alone.
    if (mListView != null && isPageShowing()
        && parentHeaderContainer != null
        && mFakeHeader != null
        && mListView.getAdapter() != null
        && mListView.getAdapter().getCount() - mListView.getHeaderViewsCount() != 0) {
      int scrollY = ParallaxHeader.getScrollY(mListView, mFakeHeader);
      parentHeaderContainer.translationHeader(scrollY, getTabPosition(), listDown);
    }
  }

  @Override public void adjustScroll(int scrollHeight) {
    if(mListView!=null) {
      // A zero offset means the header is fully shown. If this list is already scrolled past its
      // first row, it is left where it is.
      if (scrollHeight == 0 && mListView.getFirstVisiblePosition() >= 1) return;

      // Position 1 is the first row after the fake header at position 0. It is placed scrollHeight
      // pixels below the top of the list, so for 120 that row sits 120 px down.
      mListView.setSelectionFromTop(1, scrollHeight);
      adjustHeight = scrollHeight;
      if (mListView.getAdapter() != null) {
        // The list counts as empty when the adapter holds only header and footer views.
        adjustHeader(mListView.getAdapter().getCount()
            == (mListView.getHeaderViewsCount() + mListView.getFooterViewsCount()));
      }
    }
  }

  public int getHeaderHeight(){
    return headerHeight;
  }

  public void adjustHeader(final boolean emptyList) {
    // Posting with no delay runs the check on a later turn of this thread's message queue instead
    // of inline.
    Handler h = new Handler();
    h.postDelayed(new Runnable() {
      @Override public void run() {
        // A non-empty list gets the stored offset once more, and an empty list asks the parent to
        // show the header. Either way adjustHeight returns to 0. When it is already 0 on a
        // non-empty list, nothing happens.
        if (adjustHeight > 0 && !emptyList) {
          if(mListView!=null) mListView.setSelectionFromTop(1, adjustHeight);
          adjustHeight = 0;
        } else if(emptyList) {
          ((QuickReturnPagerFragment)getParentFragment()).showHeader();
          adjustHeight = 0;
        }
      }
    }, 0);
  };

  OnDetectScrollListener scrollListener = new OnDetectScrollListener() {

    @Override
    public void onUpScrolling() {
      listDown = false;
    }

    @Override
    public void onDownScrolling() {
      listDown = true;
    }

  };

  /**
   * Obtenemos la página actual del viewpager del fragmento padre 
   */
  private int getCurrentPage () {
    // Without a parent this reports page 0, so isPageShowing is then true only for tab 0.
    QuickReturnPagerFragment parentFragment = (QuickReturnPagerFragment) getParentFragment();
    if (parentFragment != null) {
      return parentFragment.getViewPager().getCurrentItem();
    }
    return 0;
  }

  /**
   * Método que indicia si la página donde está el fragmento está visible
   */
  public boolean isPageShowing () {
    return getCurrentPage() == getTabPosition();
  }
}
