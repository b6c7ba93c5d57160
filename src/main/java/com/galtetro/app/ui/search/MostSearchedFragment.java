/*
 * Shows a list of most-searched terms read from the local MostSearch table through a CursorLoader,
 * alongside a one-tab pager, a swipe-to-refresh layout and a no-connection placeholder. A refresh
 * queues a MostSearchJob, and its response comes back over EventBus on the main thread to stop the
 * spinner and toggle the no-connection layout. Tapping a row passes that row's "search" text to
 * the parent SearchFragment. EventBus registration happens in onActivityCreated and is undone in
 * onDestroyView.
 */
package com.galtetro.app.ui.search;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.activeandroid.content.ContentProvider;
import com.astuetz.PagerSlidingTabStrip;
import com.galtetro.app.R;
import com.galtetro.app.adapters.SimpleTabsAdapter;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.search.MostSearchJob;
import com.galtetro.app.model.MostSearch;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.player.Action;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.SwipeRefreshFragment;
import com.galtetro.app.ui.myGaltetro.MyGaltetroPagerFragment;
import com.galtetro.app.util.GaltetroUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class MostSearchedFragment extends SwipeRefreshFragment implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener {
    protected SimpleCursorAdapter mListAdapter;
    private SwipeRefreshLayout mRefreshLayout;

    protected ViewPager mPager;
    protected SimpleTabsAdapter mAdapter;
    protected PagerSlidingTabStrip mTabs;

    protected View noConnectionLayout;
    protected View mEmptyViewProgress;
    protected View mNoConnectionPlaceholder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Binds the cursor's "search" column to the search_field view of each row; the adapter
        // starts with no cursor until the loader delivers one.
        String[] from = new String[] {"search"};
        int[] to = new int[] {R.id.search_field};
        mListAdapter = new SimpleCursorAdapter(getActivity(),
                R.layout.adapter_most_search, null, from, to);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_most_search, container, false);
        mPager = (ViewPager) view.findViewById(R.id.pager);
        mTabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        noConnectionLayout = view.findViewById(R.id.no_connection_layout);
        mEmptyViewProgress = view.findViewById(R.id.emptyViewLayout);
        mNoConnectionPlaceholder = view.findViewById(R.id.no_connection_placeholder);
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        view.findViewById(R.id.myAudiosButton).setOnClickListener(clickListener);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An empty list shows the no-connection layout as its empty view.
        getListView().setEmptyView(noConnectionLayout);
        setListAdapter(mListAdapter);

        ArrayList<Pair<String, Fragment>> options = buildTabs();
        mAdapter = new SimpleTabsAdapter(getChildFragmentManager(),options);
        initTabNavigation();

        getLoaderManager().initLoader(R.id.most_search_id, null, this);
        // The isRegistered guard avoids a double registration if this runs again for a new view;
        // registerSticky also hands over already-posted sticky events at once.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().registerSticky(this);

        hideKeyBoard();

        getListView().setVerticalFadingEdgeEnabled(false);
        // When offline, the placeholder is shown and no job is queued; when online, a refresh
        // starts immediately.
        if(!GaltetroUtils.isNetworkAvailable(getActivity())){
            mNoConnectionPlaceholder.setVisibility(View.VISIBLE);
        }else{
            onRefresh();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // getClass().getName() reports the runtime class, so a subclass is tracked under its own
        // name.
        GaltetroUtils.startTrackServices(getActivity(),getClass().getName());
    }

    @Override
    public void onStop() {
        super.onStop();
        GaltetroUtils.stopTrackServices(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here pairs with registration in onActivityCreated, which runs once per
        // created view.
        EventBus.getDefault().unregister(this);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(Action action){
        switch (action){
            case NETWORK_AVAILABLE:
                EventBus.getDefault().removeStickyEvent(Action.class);
                noConnectionLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Every response stops the spinner. ERROR only shows a toast and leaves the no-connection
     * layout as it was, CONNECTION_ERROR shows it, and any other status hides it.
     */
    public void onEventMainThread(MostSearchJob.Response response){
        mRefreshLayout.setRefreshing(false);
        if(response.getStatus() == ResponseStatus.ERROR){
            Toast.makeText(getActivity(), R.string.error_dialog_body, Toast.LENGTH_SHORT).show();
        }else if(response.getStatus() == ResponseStatus.CONNECTION_ERROR){
            noConnectionLayout.setVisibility(View.VISIBLE);
        }else{
            noConnectionLayout.setVisibility(View.GONE);
        }
    }

    protected void initTabNavigation() {
        mPager.setAdapter(mAdapter);
        mTabs.setShouldExpand(true);
        mTabs.setViewPager(mPager);
        mTabs.setIndicatorColorResource(R.color.indicator_tab);
        mTabs.setTextColorResource(R.color.indicator_tab);
        mTabs.setUnderlineColorResource(R.color.tabs_underline);
        // A zero height hides the strip's underline.
        mTabs.setUnderlineHeight(0);
    }

    protected ArrayList<Pair<String,Fragment>> buildTabs(){
        ArrayList<Pair<String,Fragment>> options = new ArrayList<>();
        // A single tab holding a blank Fragment; subclasses can override buildTabs to supply other
        // pages.
        options.add(new Pair<>(getString(R.string.search_most_searched_title), new Fragment()));
        return options;
    }

    public void hideKeyBoard(){
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                getActivity().INPUT_METHOD_SERVICE);
        // getView() is non-null here only because this runs after onCreateView has returned a
        // view.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Cursor cursor = mListAdapter.getCursor();
        // moveToPosition returns false for an out-of-range position, e.g. position 2 on a two-row
        // cursor, so the click is ignored. The cast requires this fragment to be nested in a
        // SearchFragment.
        if(cursor != null && cursor.moveToPosition(position)){
            String search = cursor.getString(cursor.getColumnIndex("search"));
            ((SearchFragment)getParentFragment()).search(search, true);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries every MostSearch row through the ActiveAndroid provider URI with no selection,
        // ordered by ascending _id.
        return new CursorLoader(getActivity(), ContentProvider.createUri(MostSearch.class, null), null, null,null, "_id" + " ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // changeCursor closes the previously held cursor. The visibility check below uses the
        // current network state, overriding whatever the last job response set.
        mListAdapter.changeCursor(data);
        mListAdapter.notifyDataSetChanged();
        if(!GaltetroUtils.isNetworkAvailable(getActivity())){
            noConnectionLayout.setVisibility(View.VISIBLE);
        }else{
            noConnectionLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The isAdded guard skips touching the adapter once the fragment is detached.
        if(isAdded()){
            mListAdapter.changeCursor(null);
        }
    }

    /**
     * Only myAudiosButton is wired to this listener; the cast requires the host activity to be a
     * MainActivity.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.myAudiosButton:
                    ((MainActivity)getActivity()).loadFragment(MyGaltetroPagerFragment.class, 0);
                    break;
            }
        }
    };

    @Override
    public void onRefresh() {
        // Each call queues a new job with no check for one already pending.
        MostSearchJob job = new MostSearchJob(getActivity());
        GaltetroJobManager.getInstance(getActivity()).addJob(job);
    }

    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mRefreshLayout;
    }
}
