/*
 * Hosts the search screen as three tabs for audio, podcast and radio results, all built for the
 * same query, and badges each tab with a result count. On creation it moves the parent fragment's
 * search field into this fragment's header, and onDestroyView puts it back in the parent's layout
 * container, so the parent must expose both views. A SearchNumJob fetches the counts when the
 * network is up. Its response, or a later network-available event, drives the no-connection
 * placeholder. onDestroyView also deletes all stored AudioSearch rows.
 */
package com.galtetro.app.ui.search;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.query.Delete;
import com.astuetz.PagerSlidingTabStrip;
import com.galtetro.app.R;
import com.galtetro.app.adapters.SimpleTabsBadgeAdapter;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.search.SearchNumJob;
import com.galtetro.app.model.AudioSearch;
import com.galtetro.app.model.NumObject;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.player.Action;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.QuickReturnPagerFragment;
import com.galtetro.app.ui.myGaltetro.MyGaltetroPagerFragment;
import com.galtetro.app.util.GaltetroUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;

public class SearchTabsFragment extends QuickReturnPagerFragment {

    protected ViewPager mPager;
    protected PagerSlidingTabStrip mTabs;
    private ViewGroup mLayoutContainer;
    private View mSearchView;

    protected String mSearch;
    protected SimpleTabsBadgeAdapter mAdapter;
    protected View noConnectionLayout;
    protected View mEmptyViewProgress;
    protected View mNoConnectionPlaceholder;

    public static SearchTabsFragment newInstance(String query) {

        Bundle args = new Bundle();
        args.putString("search", query);
        SearchTabsFragment fragment = new SearchTabsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_search_tabs, container, false);
        mPager = (ViewPager) view.findViewById(R.id.pager);
        // A limit of 3 keeps every page of the three-tab pager alive, so leaving a tab does not
        // destroy its search fragment.
        mPager.setOffscreenPageLimit(3);
        mTabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        noConnectionLayout = view.findViewById(R.id.no_connection_layout);
        mEmptyViewProgress = view.findViewById(R.id.emptyViewLayout);
        mNoConnectionPlaceholder = view.findViewById(R.id.no_connection_placeholder);
        view.findViewById(R.id.myAudiosButton).setOnClickListener(clickListener);
        mEmptyViewProgress.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mMinHeaderTranslation += getResources().getDimension(R.dimen.content_padding);
        Bundle extras = getArguments();
        if (extras != null) {
            mSearch = extras.getString("search");
        }
        // Requires a parent fragment whose view already contains both layout_container and
        // search_layout.
        mLayoutContainer = (ViewGroup) getParentFragment().getView().findViewById(R.id.layout_container);
        mSearchView = getParentFragment().getView().findViewById(R.id.search_layout);
        ViewGroup parent = (ViewGroup) mSearchView.getParent();
        // A view can have only one parent, so the search field is detached before being inserted
        // at index 1 of the header; onDestroyView does the same detach in reverse.
        if (parent != null)
            parent.removeView(mSearchView);
        mHeaderContainer.addView(mSearchView, 1);
        // Tabs are built after the search text is read, so every child fragment receives the
        // query.
        ArrayList<Pair<String, Fragment>> options = buildTabs();
        mAdapter = new SimpleTabsBadgeAdapter(getChildFragmentManager(), options);
        initTabNavigation();
        refreshData();
    }

    //region Lifecycle
    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started; a sticky Action posted while the fragment is stopped is
        // delivered on the next start.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ViewGroup parent = (ViewGroup) mSearchView.getParent();
        if (parent != null)
            parent.removeView(mSearchView);
        mLayoutContainer.addView(mSearchView);
        // Removes every cached audio search row when the view goes away.
        new Delete().from(AudioSearch.class).execute();

    }
    //endregion

    //region Class implementation

    public void onEventMainThread(Action action){
        switch (action) {
            case NETWORK_AVAILABLE:
                // Removes the sticky Action so it is not delivered again on the next
                // registerSticky in onStart, which would repeat the count request.
                EventBus.getDefault().removeStickyEvent(Action.class);
                mNoConnectionPlaceholder.setVisibility(View.GONE);
                refreshData();
                break;
        }
    }

    /**
     * The counts are sorted in place with NumObjectComparator before reaching the adapter, and
     * notifyDataSetChanged on the strip redraws the badges. Only CONNECTION_ERROR shows the
     * placeholder; other failures leave it as it is.
     */
    public void onEventMainThread(SearchNumJob.Response response){
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            mNoConnectionPlaceholder.setVisibility(View.GONE);
            Collections.sort(response.getNumObjects(), new NumObject.NumObjectComparator());
            if (mAdapter != null) {
                mAdapter.setTabsNum(response.getNumObjects());
                mTabs.notifyDataSetChanged();
            }
        } else if (response.getStatus() == ResponseStatus.CONNECTION_ERROR) {
            mNoConnectionPlaceholder.setVisibility(View.VISIBLE);
        }

    }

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

    /**
     * When offline, only the placeholder is shown and no job is queued; the network-available
     * event later calls this method again.
     */
    private void refreshData() {
        if (!GaltetroUtils.isNetworkAvailable(getActivity())) {
            mNoConnectionPlaceholder.setVisibility(View.VISIBLE);
        } else {
            SearchNumJob job = new SearchNumJob(getActivity(), mSearch);
            GaltetroJobManager.getInstance(getActivity()).addJob(job);
        }
    }

    @Override
    public ViewPager getViewPager() {
        return mPager;
    }

    @Override
    public FragmentPagerAdapter getTabsAdapter() {
        return mAdapter;
    }

    @Override
    public int getHeaderHeight() {
        int height;
        // Before layout the header's height is 0, so it is estimated from the tabs, action bar,
        // search field and padding dimensions; for example, a sum of 147.6 px rounds to 148.
        if (mHeaderContainer.getHeight() != 0)
            height = mHeaderContainer.getHeight();
        else {
            float h = getResources().getDimension(R.dimen.tabs_height) + getResources().getDimension(R.dimen.abc_action_bar_default_height_material) + getResources().getDimension(R.dimen.search_field_height) + getResources().getDimension(R.dimen.tiny_padding);
            height = Math.round(h);
        }
        return height;
    }

    protected void initTabNavigation() {
        mPager.setAdapter(mAdapter);
        mPager.setOffscreenPageLimit(3);
        // With expansion off, tabs keep their natural width; an underline height of 0 hides the
        // strip's underline.
        mTabs.setShouldExpand(false);
        mTabs.setViewPager(mPager);
        mTabs.setIndicatorColorResource(R.color.indicator_tab);
        mTabs.setTextColorResource(R.color.indicator_tab);
        mTabs.setUnderlineColorResource(R.color.tabs_underline);
        mTabs.setUnderlineHeight(0);
        // Page changes reach this fragment through the strip, which forwards them from the pager.
        mTabs.setOnPageChangeListener(this);
    }

    //endregion

    //region Tabs

    protected ArrayList<Pair<String, Fragment>> buildTabs(){
        // Each child's position matches its index in this list, and that position is what the
        // child reports from getTabPosition.
        ArrayList<Pair<String, Fragment>> options = new ArrayList<>();
        options.add(new Pair(getString(R.string.search_audios_label), SearchAudioFragment.newInstance(mSearch, 0)));
        options.add(new Pair(getString(R.string.search_podcasts_label), SearchPodcastFragment.newInstance(mSearch, 1)));
        options.add(new Pair(getString(R.string.search_radios_label), SearchRadioFragment.newInstance(mSearch, 2)));
        return options;
    }
    //endregion

    @Override
    public String getSectionTitle() {
        return getString(R.string.menu_search);
    }

}
