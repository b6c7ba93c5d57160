/*
 * Shows radio station search results for one keyword string as a tab page and starts playback of a
 * tapped station. refreshData queues a SearchRadioJob for the current page. The response only
 * drives paging and the loading and no-connection views, while the list rows come from a cursor
 * loader over the local RadioSearch table. EventBus registration spans onActivityCreated to
 * onDestroyView, the same window in which those views exist.
 */
package com.galtetro.app.ui.search;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.activeandroid.content.ContentProvider;
import com.galtetro.app.R;
import com.galtetro.app.adapters.RadioListAdapter;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.search.SearchRadioJob;
import com.galtetro.app.model.RadioSearch;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.player.Action;
import com.galtetro.app.player.PlayerManager;
import com.galtetro.app.ui.QuickReturnLoadingFooterFragment;
import com.galtetro.app.util.GaltetroUtils;

import de.greenrobot.event.EventBus;

public class SearchRadioFragment extends QuickReturnLoadingFooterFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Cursor adapter over RadioSearch rows, created without a cursor and fed by the loader.
     */
    private RadioListAdapter mAdapter;
    private String mSearch;
    private int mTabPosition;
    private View emptyView, noConnectionLayout;
    private LinearLayout progressView;

    /**
     * Stores the keywords and tab index under "search" and "position", the keys onActivityCreated
     * reads back.
     */
    public static SearchRadioFragment newInstance(String keywords, int position) {

        Bundle arguments = new Bundle();
        arguments.putString("search", keywords);
        arguments.putInt("position", position);

        SearchRadioFragment fragment = new SearchRadioFragment();
        fragment.setArguments(arguments);
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new RadioListAdapter(getActivity(), null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_search_radio, container, false);
        // The progress and no-connection views are looked up in this separately inflated layout,
        // which is added to the fragment's own view as the list's empty view.
        emptyView = getActivity().getLayoutInflater().inflate(R.layout.no_connection_layout, (ViewGroup) view, false);
        ((ViewGroup) view).addView(emptyView);
        progressView = (LinearLayout) emptyView.findViewById(R.id.emptyViewLayout);
        // Stays visible until a successful response returns no items.
        progressView.setVisibility(View.VISIBLE);
        noConnectionLayout = emptyView.findViewById(R.id.no_connection_layout);
        return view;
    }

    //region Lifecycle
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle extras = getArguments();
        if (extras != null) {
            mSearch = extras.getString("search");
            mTabPosition = extras.getInt("position");
        }

        setListAdapter(mAdapter);
        // The empty view is the added no-connection layout, so the list shows it, with its
        // progress indicator, while the adapter has no rows.
        getListView().setEmptyView(emptyView);
        getLoaderManager().initLoader(R.id.radio_search, null, this);
        refreshData();
        // Skips registration if the fragment is still registered; as a sticky subscriber it also
        // receives the last posted Action at once.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().registerSticky(this);
        }
        getListView().setVerticalFadingEdgeEnabled(false);

    }

    @Override
    public void onStart() {
        super.onStart();
        GaltetroUtils.startTrackServices(getActivity(), getClass().getName());
    }

    @Override
    public void onStop() {
        super.onStop();
        GaltetroUtils.stopTrackServices(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }
    //endregion

    //region Class implementation
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Offsets by the header count: with one header, a tap at position 1 plays adapter item 0.
        RadioSearch mRadioItem = mAdapter.getItem(position - l.getHeaderViewsCount());
        PlayerManager.getInstance(getActivity()).play(mRadioItem.getRadio());
    }

    /**
     * On success, the page index passed on advances by one, and an empty or null page hides the
     * loading view. On failure, the no-connection view is shown and the index is passed unchanged.
     */
    public void onEventMainThread(SearchRadioJob.Response response){
        if (response.getStatus() == ResponseStatus.SUCCESS){
            noConnectionLayout.setVisibility(View.GONE);
            boolean hasMoreItems = false;
            if (response.getData() != null && response.getData().size() > 0)
            {
                hasMoreItems = true;
            }
            else {
                progressView.setVisibility(View.GONE);
            }
            onFinishLoadData(response.getStatus(), hasMoreItems, mPageIndex + 1);
        } else {
            noConnectionLayout.setVisibility(View.VISIBLE);
            onFinishLoadData(response.getStatus(), false, mPageIndex);
        }

    }

    /**
     * Retries only when the adapter is empty, so a reconnect does not reload a list that already
     * has rows.
     */
    public void onEventMainThread(Action action){
        switch (action){
            case NETWORK_AVAILABLE:
                if (mAdapter==null || mAdapter.getCount()==0) {
                    refreshData();
                    addFooterView();
                }
                break;
        }
    }

    @Override
    protected void refreshData() {
        SearchRadioJob job = new SearchRadioJob(getActivity(), mSearch, mPageIndex);
        GaltetroJobManager.getInstance(getActivity()).addJob(job);
    }

    @Override
    public int getTabPosition() {
        return mTabPosition;
    }

    //endregion

    //region Loader
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // There is only one loader, so the id is not checked; it reads all RadioSearch rows in _id
        // order.
        return new CursorLoader(getActivity(), ContentProvider.createUri(RadioSearch.class, null), null, null, null, "_id ASC");

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor from the adapter when the loader is reset.
        mAdapter.swapCursor(null);
    }
    //endregion

}
