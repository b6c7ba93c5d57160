/*
 * Paged list with a loading footer that also drives the shared collapsing header of a
 * QuickReturnPagerFragment. It inherits the paging and footer logic of LoadingFooterFragment. It
 * adds the same fake-header setup and header translation as QuickReturnListFragment, but without
 * the selected-tab check before moving the header. restoreToolbar and moveToolbar move the
 * activity toolbar between the activity's header and the parent fragment's header container,
 * toggle the tabs and carry the section title across in mSectionTitle.
 */
package com.galtetro.app.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galtetro.app.R;
import com.galtetro.app.interfaces.OnDetectScrollListener;
import com.galtetro.app.util.FragmentUtils;
import com.galtetro.app.util.ParallaxHeader;
import com.galtetro.app.widget.ScrollListView;

public abstract class QuickReturnLoadingFooterFragment extends LoadingFooterFragment
    implements AbsListView.OnScrollListener, ParallaxHeader.ScrollableParallaxHeader {

  private ParallaxHeader.HeaderContainer parentHeaderContainer;

  private View mFakeHeader;
  /**
   * Offset last applied by adjustScroll.
   */
  public int adjustHeight;
  /**
   * Title captured by restoreToolbar and put back by moveToolbar. It is null until restoreToolbar
   * has run.
   */
  private String mSectionTitle;
  private boolean listDown = false;

  public abstract int getTabPosition();

  @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    // The superclass adds the loading footer and resets the page index before the fake header is
    // added here.
    super.onActivityCreated(savedInstanceState);
    // Direct cast, so a parent fragment of another type throws ClassCastException here. With no
    // parent, no fake header is made and onScroll never moves the header.
    QuickReturnPagerFragment parent = (QuickReturnPagerFragment) getParentFragment();
    if (parent != null) {
      int headerHeight = parent.getHeaderHeight();
      mFakeHeader = ParallaxHeader.loadFakeHeader(getActivity(), getListView(), headerHeight);
    }
    parentHeaderContainer =
        FragmentUtils.getParent(QuickReturnLoadingFooterFragment.this, ParallaxHeader.HeaderContainer.class);
    ((ScrollListView) getListView()).setOnDetectScrollListener(scrollListener);
  }

  @Override public void onStart() {
    super.onStart();
    getListView().setOnScrollListener(this);
  }

  @Override public void onStop() {
    super.onStop();
    getListView().setOnScrollListener(null);
  }

  @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
    super.onScrollStateChanged(view, scrollState);
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    // Super runs first, so the next page can be requested before the header offset is computed for
    // the same scroll event.
    super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    if (getListView() != null
        && parentHeaderContainer != null
        && mFakeHeader != null
        && getListView().getAdapter() != null
        && getListView().getAdapter().getCount() - getListView().getHeaderViewsCount() != 0) {
      int scrollY = ParallaxHeader.getScrollY(getListView(), mFakeHeader);
      parentHeaderContainer.translationHeader(scrollY, getTabPosition(), listDown);
    }
  }

  @Override public void adjustScroll(int scrollHeight) {
    // isAdded guards against calls from the container after this fragment has been detached.
    if (isAdded() && getListView() != null) {
      // As in QuickReturnListFragment, a zero offset leaves a list that is already scrolled past
      // its first row untouched. Otherwise row 1, just below the fake header, is placed
      // scrollHeight pixels from the top.
      if (scrollHeight == 0 && getListView().getFirstVisiblePosition() >= 1) return;

      getListView().setSelectionFromTop(1, scrollHeight);
      adjustHeight = scrollHeight;
    }
  }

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
  public int getCurrentPage () {
    // Returns 0 when there is no parent fragment.
    QuickReturnPagerFragment parentFragment = (QuickReturnPagerFragment) getParentFragment();
    if (parentFragment != null) {
      return parentFragment.getViewPager().getCurrentItem();
    }
    return 0;
  }

  private void restoreToolbar() {
    Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
    // A view can have only one parent, so the toolbar is detached before it is appended to the
    // activity's activityHeader layout.
    ViewGroup parent = (ViewGroup) toolbar.getParent();
    if (parent != null) {
      parent.removeView(toolbar);
    }
    ((RelativeLayout) getActivity().findViewById(R.id.activityHeader)).addView(toolbar);
    View tabs = getActivity().findViewById(R.id.tabs);
    if (tabs != null) {
      tabs.setVisibility(View.GONE);
    }
    View shadowTabs = getActivity().findViewById(R.id.tabs_shadow);
    if (shadowTabs != null) {
      shadowTabs.setVisibility(View.GONE);
    }

    // Requires the host to be MainActivity. The current action bar title is saved for moveToolbar.
    mSectionTitle = ((MainActivity) getActivity()).getSupportActionBar().getTitle().toString();
  }

  private void moveToolbar() {
    Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
    ViewGroup parent = (ViewGroup) toolbar.getParent();

    LinearLayout headerContainer = null;
    // The toolbar moves only when both the parent fragment's header_container and the toolbar's
    // current parent are found. Index 0 puts it above the container's other children.
    if(getParentFragment()!=null){
      headerContainer = (LinearLayout) getParentFragment().getView().findViewById(R.id.header_container);
    }

    if (headerContainer != null && parent != null) {
      parent.removeView(toolbar);
      headerContainer.addView(toolbar, 0);
    }

    ((MainActivity) getActivity()).getSupportActionBar().setTitle(mSectionTitle);
    View tabs = getActivity().findViewById(R.id.tabs);
    if (tabs != null) {
      tabs.setVisibility(View.VISIBLE);
    }
    View shadowTabs = getActivity().findViewById(R.id.tabs_shadow);
    if (shadowTabs != null) {
      shadowTabs.setVisibility(View.VISIBLE);
    }
  }
}
