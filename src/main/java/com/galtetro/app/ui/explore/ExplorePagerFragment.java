/*
 * Runs the Explore section as a looping pager of five list tabs. It also has a tab strip, a
 * no-connection placeholder and a button that opens another section. onCreate builds the tab list
 * and the adapter, and onActivityCreated wires the pager and strip once onCreateView has found
 * them. While started, the fragment listens on the default EventBus, with sticky delivery, for
 * tab-change requests and network actions, which move the pager or toggle the placeholder. The
 * strip is held in a static field shared by every instance, and onDestroyView clears it only if it
 * still belongs to this view.
 */
package com.galtetro.app.ui.explore;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galtetro.app.R;
import com.galtetro.app.adapters.InfiniteTabsAdapter;
import com.galtetro.app.model.ChangeTabEvent;
import com.galtetro.app.player.Action;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.QuickReturnListFragment;
import com.galtetro.app.ui.QuickReturnPagerFragment;
import com.galtetro.app.ui.myGaltetro.MyGaltetroPagerFragment;
import com.galtetro.app.ui.myGaltetro.PodcastRankingFragment;
import com.galtetro.app.ui.radio.RadioCategoriesFragment;
import com.galtetro.app.ui.surpriseme.SurpriseFragment;
import com.galtetro.app.util.GaltetroUtils;
import com.galtetro.app.widget.CustomTabStrip;
import com.galtetro.app.widget.LoopViewPager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class ExplorePagerFragment extends QuickReturnPagerFragment {

    /**
     * ***** DATA ******
     */
    private InfiniteTabsAdapter mAdapter;

    /**
     * ***** UI ******
     */
    private LoopViewPager mPager;
    /**
     * Static, so it outlives this fragment's view and is overwritten by whichever instance last
     * ran onCreateView.
     */
    public static CustomTabStrip mTabs;

    /**
     * ***** Views ******
     */
    protected View mEmptyViewProgress;
    protected View mNoConnectionPlaceholder;

    /* *************** LifeCycle Methods *************** */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tabs are built once per fragment instance, before any view exists.
        ArrayList<Pair<String, Class<? extends QuickReturnListFragment>>> tabs = buildTabs();
        // The child fragment manager makes each tab fragment a nested child of this one.
        mAdapter = new InfiniteTabsAdapter(getChildFragmentManager(), tabs);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_explore_tabs, container, false);
        mPager = (LoopViewPager) view.findViewById(R.id.pager);
        mTabs = (CustomTabStrip) view.findViewById(R.id.tabs);

        mEmptyViewProgress = view.findViewById(R.id.emptyViewLayout);
        mNoConnectionPlaceholder = view.findViewById(R.id.no_connection_placeholder);

        view.findViewById(R.id.myAudiosButton).setOnClickListener(clickListener);

        // The progress layout is hidden at once, and nothing in this class shows it again.
        mEmptyViewProgress.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onDestroyView() {
        // The identity check keeps an older instance's teardown from nulling a strip that a newer
        // instance has since stored.
        if (getView() != null && mTabs == getView().findViewById(R.id.tabs)) {
            mTabs = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The limit is above the tab count, so with five tabs it is 7 and no tab page is destroyed
        // as the user swipes.
        mPager.setOffscreenPageLimit(mAdapter.getCount() + 2);
        mPager.setAdapter(mAdapter);

        mTabs.setShouldExpand(false);
        mTabs.setViewPager(mPager);
        mTabs.setIndicatorColorResource(R.color.white);
        mTabs.setTextColorResource(R.color.white);
        // Page changes from the strip come back to this fragment's onPageSelected.
        mTabs.setOnPageChangeListener(this);

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.menu_explore));

        // Select the requested tab once the pager is laid out, then consume the argument
        if (getArguments() != null && getArguments().containsKey("tab_position")) {

            // Posting defers the selection until the current main-thread work, including layout,
            // is done. Clearing the arguments afterwards stops the same jump from repeating when
            // onActivityCreated runs again.
            Handler mHandler = new Handler();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mPager.setCurrentItem(getArguments().getInt("tab_position"), false);
                    getArguments().clear();
                }
            });

        }

        // This only shows the placeholder; it is hidden only by a NETWORK_AVAILABLE action.
        if (!GaltetroUtils.isNetworkAvailable(getActivity())) {
            mNoConnectionPlaceholder.setVisibility(View.VISIBLE);
        }
    }

    /* *************** Support Methods *************** */

    private ArrayList<Pair<String, Class<? extends QuickReturnListFragment>>> buildTabs() {
        // The insertion order fixes the tab indices: 0 categories, 1 radio, 2 surprise, 3 ranking,
        // 4 magazine. Both the tab_position argument and ChangeTabEvent.getTab() use these
        // indices.
        ArrayList<Pair<String, Class<? extends QuickReturnListFragment>>> tabs = new ArrayList<Pair<String, Class<? extends QuickReturnListFragment>>>();
        tabs.add(new Pair<String, Class<? extends QuickReturnListFragment>>(getString(R.string.explore_tab_title), ExploreCategoriesFragment.class));
        tabs.add(new Pair<String, Class<? extends QuickReturnListFragment>>(getString(R.string.explore_tab_radio), RadioCategoriesFragment.class));
        tabs.add(new Pair<String, Class<? extends QuickReturnListFragment>>(getString(R.string.menu_supriseme), SurpriseFragment.class));
        tabs.add(new Pair<String, Class<? extends QuickReturnListFragment>>(getString(R.string.podcast_ranking), PodcastRankingFragment.class));
        tabs.add(new Pair<String, Class<? extends QuickReturnListFragment>>(getString(R.string.explore_magazine), MagazineFragment.class));
        return tabs;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sticky registration delivers the last posted sticky event right away, so a tab request
        // or network action posted while stopped still applies on start.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * This scrolls smoothly to the requested tab and collapses the player; it does nothing if the
     * pager was never found.
     */
    public void onEventMainThread(ChangeTabEvent changeTabEvent) {
        if (mPager != null){
            mPager.setCurrentItem(changeTabEvent.getTab(),true);
            ((MainActivity) getActivity()).collapsePlayer(false);
        }
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // The connection is re-checked on every page change, but only the unavailable case is
        // handled here.
        if (!GaltetroUtils.isNetworkAvailable(getActivity())) {
            mNoConnectionPlaceholder.setVisibility(View.VISIBLE);
        }
    }

    /* *************** Getters - Setters *************** */

    @Override
    public ViewPager getViewPager() {
        return mPager;
    }

    @Override
    public InfiniteTabsAdapter getTabsAdapter() {
        return mAdapter;
    }

    @Override
    public int getHeaderHeight() {
        // The result is the tab strip height plus the action bar height, minus a small padding.
        // For example, 96 + 112 − 8 px gives 200, rounded to the nearest int.
        float height = getResources().getDimension(R.dimen.tabs_height)
                + getResources()
                .getDimension(R.dimen.abc_action_bar_default_height_material)
                - getResources().getDimension(R.dimen.tiny_padding);
        return Math.round(height);
    }

    @Override
    public String getSectionTitle() {
        return getString(R.string.menu_explore);
    }

    /**
     * These need onCreateView to have run; before that mPager is null.
     */
    public void disablePager() {
        mPager.setDisabled(true);
    }

    public void enablePager() {
        mPager.setDisabled(false);
    }

    /**
     * NETWORK_AVAILABLE removes the sticky Action so it is not redelivered on the next
     * registerSticky. NETWORK_UNAVAILABLE stays sticky and shows the placeholder again after a
     * restart. Other Action values are ignored.
     */
    public void onEventMainThread(Action event) {
        switch (event) {
            case NETWORK_AVAILABLE:
                mNoConnectionPlaceholder.setVisibility(View.GONE);
                EventBus.getDefault().removeStickyEvent(Action.class);
                break;
            case NETWORK_UNAVAILABLE:
                mNoConnectionPlaceholder.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Only myAudiosButton is handled, and it opens MyGaltetroPagerFragment with argument 0.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.myAudiosButton:
                    ((MainActivity) getActivity()).loadFragment(MyGaltetroPagerFragment.class, 0);
                    break;
            }
        }
    };
}
