package com.galtetro.app.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.galtetro.app.R;
import com.galtetro.app.util.FragmentUtils;
import com.galtetro.app.util.ParallaxHeader;

/**
 * Tabs screen: a header (toolbar plus tab strip, in the subclass layout's header_container) above a
 * ViewPager of QuickReturnListFragment pages. The shown page's list moves the header up as it
 * scrolls, until only the tabs remain; a newly selected page is aligned to the header's offset.
 * While the screen is shown the activity toolbar lives at the top of the header.
 */
public abstract class QuickReturnPagerFragment extends Fragment
        implements ViewPager.OnPageChangeListener, ParallaxHeader.HeaderContainer {

    protected ViewGroup mHeaderContainer;
    /**
     * Lowest header translation (negative): the header may go up by this much at most. It starts
     * at the header height minus the tabs, and subclasses may add to it.
     */
    protected float mMinHeaderTranslation;
    private String mSectionTitle;

    public abstract ViewPager getViewPager();

    public abstract FragmentPagerAdapter getTabsAdapter();

    public abstract String getSectionTitle();

    /**
     * Height of the whole header in pixels; the pages reserve it above their rows.
     */
    public abstract int getHeaderHeight();

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mHeaderContainer = (ViewGroup) getView().findViewById(R.id.header_container);
        mMinHeaderTranslation = getResources().getDimension(R.dimen.tabs_height) - getHeaderHeight();
        // The toolbar goes first in this header, above the tabs.
        FragmentUtils.moveToolbar((AppCompatActivity) getActivity(), getView(), getSectionTitle());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hidden under another screen, the toolbar goes back to the activity header; shown again,
        // it comes back here with the title it had.
        if (hidden) {
            mSectionTitle = FragmentUtils.restoreToolbar((AppCompatActivity) getActivity());
        } else {
            FragmentUtils.moveToolbar((AppCompatActivity) getActivity(), getView(),
                    mSectionTitle != null ? mSectionTitle : getSectionTitle());
        }
    }

    @Override
    public void onDestroyView() {
        // The toolbar must leave the header before this view hierarchy goes away.
        FragmentUtils.restoreToolbar((AppCompatActivity) getActivity());
        super.onDestroyView();
    }

    /**
     * Called by the shown page as its list scrolls: scrollY is how far the list has moved under
     * the header, so the header follows it up to mMinHeaderTranslation. Pages other than the
     * current one are ignored.
     */
    @Override
    public void translationHeader(int scrollY, int tabPosition, boolean listDown) {
        if (mHeaderContainer != null && getViewPager() != null && getViewPager().getCurrentItem() == tabPosition) {
            mHeaderContainer.setTranslationY(Math.max(-scrollY, mMinHeaderTranslation));
        }
    }

    /**
     * Brings the whole header back into view.
     */
    public void showHeader() {
        if (mHeaderContainer != null) {
            mHeaderContainer.animate().translationY(0).start();
        }
    }

    /**
     * Tag under which FragmentPagerAdapter adds the page with the given item id to a pager.
     */
    protected String getFragmentTag(int viewPagerId, int position) {
        return "android:switcher:" + viewPagerId + ":" + position;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * The selected page scrolls its list so that its rows start right below the header as it is
     * now (see QuickReturnListFragment.adjustScroll).
     */
    @Override
    public void onPageSelected(int position) {
        if (mHeaderContainer == null || getViewPager() == null) {
            return;
        }
        Fragment page = getChildFragmentManager().findFragmentByTag(getFragmentTag(getViewPager().getId(), position));
        if (page instanceof ParallaxHeader.ScrollableParallaxHeader) {
            ((ParallaxHeader.ScrollableParallaxHeader) page)
                    .adjustScroll((int) (mHeaderContainer.getHeight() + mHeaderContainer.getTranslationY()));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
