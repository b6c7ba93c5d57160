/*
 * Shows the user's own content as a tabbed pager and keeps it in step with the rest of the app.
 * onCreateView inflates the pager and tab strip, and onActivityCreated then fills them from
 * buildTabs, titles the action bar and may jump to a tab given in the arguments. While the
 * fragment is started, EventBus events move the pager to another page. It also stores a picked
 * document tree in UserPreferences, and overrides the pager, adapter and header-height hooks of
 * QuickReturnPagerFragment.
 */
package com.galtetro.app.ui.myGaltetro;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.galtetro.app.R;
import com.galtetro.app.adapters.InfiniteTabsAdapter;
import com.galtetro.app.model.ChangeTabEvent;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.player.Action;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.QuickReturnListFragment;
import com.galtetro.app.ui.QuickReturnPagerFragment;
import com.galtetro.app.util.FileUtil;
import com.galtetro.app.util.ParallaxHeader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class MyGaltetroPagerFragment extends QuickReturnPagerFragment {

    /**
     * onActivityResult acts only on results that come back with this request code.
     */
    public static final int REQUEST_CODE_DOCUMENT_TREE = 42;

    private ViewPager mPager;
    private PagerSlidingTabStrip mTabs;
    private InfiniteTabsAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view is not attached to the container yet, so the pager and tab strip have no
        // adapter until onActivityCreated.
        View view = inflater.inflate(R.layout.fragment_myivoox_tabs, container, false);
        mPager = (ViewPager) view.findViewById(R.id.pager);
        mTabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        return view;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void  onActivityResult(int requestCode, int resultCode, Intent intentData){
        super.onActivityResult( requestCode,  resultCode, intentData);
        if(requestCode==REQUEST_CODE_DOCUMENT_TREE && resultCode == Activity.RESULT_OK && intentData != null){
            Uri treeUri =  intentData.getData();
            UserPreferences userPreferences = new UserPreferences(getActivity());
            userPreferences.setTreeDownloadUri(treeUri);

            // Only the read and write grant bits from the returned intent are kept, because those
            // are the only flags the persistable permission call accepts.
            final int  takeFlags = intentData.getFlags()
                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // takePersistableUriPermission only exists from KitKat on, which is why the method
            // carries the TargetApi annotation.
            getActivity().getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

            String downloadFolder = FileUtil.getFullPathFromTreeUri(getActivity(), treeUri);
            Toast.makeText(getActivity(),downloadFolder, Toast.LENGTH_LONG).show();
            // The tree URI and its permission are stored even when no filesystem path can be
            // derived; only the download folder setting is skipped then.
            if(downloadFolder != null){
                userPreferences.setDownloadFolder(downloadFolder);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final ArrayList<Pair<String, Class<? extends QuickReturnListFragment>>> tabs = buildTabs();
        mAdapter = new InfiniteTabsAdapter(getChildFragmentManager(), tabs);
        mPager.setAdapter(mAdapter);
        // With the four tabs from buildTabs, this keeps up to six pages on each side of the
        // current one alive.
        mPager.setOffscreenPageLimit(tabs.size() + 2);
        mTabs.setShouldExpand(true);
        mTabs.setViewPager(mPager);
        mTabs.setIndicatorColorResource(R.color.white);
        mTabs.setTextColorResource(R.color.white);
        mTabs.setUnderlineColorResource(R.color.tabs_underline);
        mTabs.setUnderlineHeight(0);
        mTabs.setOnPageChangeListener(this);
        Handler handlerTabs = new Handler();
        // A zero delay still defers the strip refresh until the current callback and the messages
        // already queued have run.
        handlerTabs.postDelayed(new Runnable() {
            @Override
            public void run() {
                mTabs.notifyDataSetChanged();
            }
        }, 0);

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.menu_my_content));
        ((MainActivity) getActivity()).getSupportActionBar().setSubtitle(null);

        // The jump is posted so that it runs after the adapter set above is in place. It happens
        // without animation.
        if (getArguments() != null && getArguments().containsKey("tab_position")) {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mPager.setCurrentItem(getArguments().getInt("tab_position"), false);
                    // Clearing the arguments makes the jump happen once, so a later
                    // onActivityCreated finds no "tab_position" and keeps the current page.
                    getArguments().clear();
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts only from onStart to onStop, so events sent while the fragment is
        // stopped never reach the handlers below.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(ChangeTabEvent event) {
        // The event can arrive before onCreateView has set the pager, so it is ignored in that
        // case. When handled, the pager scrolls to the page with animation.
        if (mPager != null) {
            mPager.setCurrentItem(event.getTab(), true);
            ((MainActivity) getActivity()).collapsePlayer(false);
        }
    }

    public void onEventMainThread(Action action) {
        // Only GO_TO_DOWNLOADS is handled; any other action is ignored.
        switch (action) {
            case GO_TO_DOWNLOADS:
                if (mPager != null) {
                    Handler handler = new Handler();
                    // The switch to the first page waits 100 ms instead of running at once.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPager.setCurrentItem(0);
                        }
                    }, 100);
                }
                break;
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
        // Both dimensions are in pixels, and their sum is rounded to the nearest pixel; 48.4 +
        // 56.3 = 104.7 gives 105.
        float headerHeight = getResources().getDimension(R.dimen.tabs_height) +
                getResources().getDimension(R.dimen.abc_action_bar_default_height_material);
        return Math.round(headerHeight);
    }

    /**
     * Each pair holds a tab title and the list fragment class shown for that tab, and the list
     * order is the order of the tabs.
     */
    private ArrayList<Pair<String, Class<? extends QuickReturnListFragment>>> buildTabs() {
        ArrayList<Pair<String, Class<? extends QuickReturnListFragment>>> tabs = new ArrayList<Pair<String, Class<? extends QuickReturnListFragment>>>();
        tabs.add(new Pair<String, Class<? extends QuickReturnListFragment>>(getString(R.string.myGaltetro_audios), MyAudiosFragment.class));
        tabs.add(new Pair<String, Class<? extends QuickReturnListFragment>>(getString(R.string.myGaltetro_subscriptions), SubscriptionsFragment.class));
        tabs.add(new Pair<String, Class<? extends QuickReturnListFragment>>(getString(R.string.myGaltetro_lists), MyPlaylistsFragment.class));
        tabs.add(new Pair<String, Class<? extends QuickReturnListFragment>>(getString(R.string.myGaltetro_history), ListenedAudiosFragment.class));
        return tabs;
    }

    @Override
    public String getSectionTitle() {
        return getString(R.string.menu_my_content);
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // Refresh the pending audios page when it is selected
        String tag = getFragmentTag(getViewPager().getId(), position);
        ParallaxHeader.ScrollableParallaxHeader page = (ParallaxHeader.ScrollableParallaxHeader) getChildFragmentManager().findFragmentByTag(tag);
        if (page != null && page instanceof PendingAudiosFragment) {
            ((PendingAudiosFragment) page).onRefresh();
        }
    }
}
