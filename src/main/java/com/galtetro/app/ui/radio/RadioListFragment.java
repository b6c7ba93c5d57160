/*
 * Shows the radios of one category in a list with pull-to-refresh and paging, and plays whichever
 * row is tapped. The rows come from a CursorLoader over the local RadioSearch table, filtered by
 * the category id. The network side only queues a RadioJob, whose response comes back on the main
 * thread through EventBus and is reported to the paging footer with onFinishLoadData. The first
 * request, the pull gesture and the footer's refreshData all go through refresh(), which sends the
 * current mPageIndex. The category is read from the arguments in onActivityCreated, so the loader
 * and refresh need that call to have run first.
 */
package com.galtetro.app.ui.radio;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.activeandroid.content.ContentProvider;
import com.galtetro.app.R;
import com.galtetro.app.adapters.RadioListAdapter;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.radio.RadioJob;
import com.galtetro.app.model.RadioCategory;
import com.galtetro.app.model.RadioSearch;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.player.PlayerManager;
import com.galtetro.app.ui.SwipeFooterFragment;
import com.galtetro.app.util.GaltetroUtils;
import com.galtetro.app.util.SwipeToRefreshUtils;

import de.greenrobot.event.EventBus;

public class RadioListFragment extends SwipeFooterFragment implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener {

    private RadioCategory mCategory;
    private View mEmptyView;
    private SwipeRefreshLayout mRefreshLayout;
    private RadioListAdapter mAdapter;
    private Handler mHandler;

    /**
     * Stores the category as a parcelable under the key "category"; onActivityCreated reads it
     * back with the same literal key, so the two must stay in step.
     */
    public static RadioListFragment newInstance(RadioCategory category) {
        Bundle b = new Bundle();
        b.putParcelable("category", category);

        RadioListFragment f = new RadioListFragment();
        f.setArguments(b);

        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_radio_category, container, false);
        mEmptyView = view.findViewById(android.R.id.empty);
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout_listView);
        return view;
    }

    @Override
    protected void refreshData() {
        refresh();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mCategory is first set here, not in onCreate, so the loader, refresh and onResume's
        // title all depend on this line having run.
        mCategory = getArguments().getParcelable("category");
        setHasOptionsMenu(true);
        ((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
        mAdapter = new RadioListAdapter(getActivity(), null);
        setListAdapter(mAdapter);
        getListView().setEmptyView(mEmptyView);
        mHandler = new Handler();
        // The loader id is this fragment's hashCode, so each instance gets its own loader;
        // restartLoader discards any loader already under that id instead of reusing its cursor.
        getLoaderManager().restartLoader(hashCode(), null, this);
        SwipeToRefreshUtils.onCreateSwipeToRefresh(this, mRefreshLayout);
        // Requests the current page at once; without it the list would only show rows already
        // stored until the user pulls to refresh.
        refresh();
    }

    @Override
    public void onStart() {
        super.onStart();
        GaltetroUtils.startTrackServices(getActivity(), getClass().getName());
        // Registering in onStart and unregistering in onStop means RadioJob responses that arrive
        // while the fragment is stopped are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mCategory.getTitle());
    }

    @Override
    public void onStop() {
        super.onStop();
        GaltetroUtils.stopTrackServices(getActivity());
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success;
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                success = true;
                break;
            default:
                success = super.onOptionsItemSelected(item);
        }
        return success;
    }

    /**
     * A success with at least one radio passes moreItems true and mPageIndex + 1. A success with a
     * null or empty list passes false with the same mPageIndex + 1. A failure shows a toast and
     * passes the unchanged mPageIndex with false.
     */
    public void onEventMainThread(RadioJob.Response response) {
        // The spinner is stopped before the status check, so it stops on both success and failure.
        mRefreshLayout.setRefreshing(false);
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            boolean moreItems = response.getRadios() != null && response.getRadios().size() > 0;
            onFinishLoadData(response.getStatus(), moreItems, mPageIndex + 1);
        } else {
            Toast.makeText(getActivity(), getString(R.string.player_connection_error), Toast.LENGTH_SHORT).show();
            onFinishLoadData(response.getStatus(), false, mPageIndex);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        RadioSearch radio = mAdapter.getItem(position);
        PlayerManager.getInstance(getActivity()).play(radio.getRadio());
    }

    public void refresh() {
        Activity activity = getActivity();
        // The activity is null once the fragment is detached, and a category without an id cannot
        // build a request, so in either case nothing is queued.
        if (mCategory != null && activity != null && mCategory.getId() != null) {
            RadioJob job = new RadioJob(activity, mCategory.getId(), "es", mPageIndex);
            GaltetroJobManager.getInstance(activity).addJob(job);
            ((AppCompatActivity) activity).setSupportProgressBarIndeterminateVisibility(true);
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects RadioSearch rows whose radio column points at a Radio with the given
        // subcategory; for a category id of 7 the argument array is {"7"}.
        String where = "radio IN (SELECT _id FROM Radio where subcategoryid = ?)";
        String[] selectionArgs = new String[]{String.valueOf(mCategory.getId())};
        return new CursorLoader(getActivity().getApplication(),
                ContentProvider.createUri(RadioSearch.class, null),
                null,
                where,
                selectionArgs,
                BaseColumns._ID + " ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // An empty cursor is swapped in too: the loader closes the one it replaces.
        if (data != null) {
            mAdapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader resets, so the list never reads a cursor the
        // loader has closed.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        // Returns the layout found in onCreateView; before that call it is null.
        return mRefreshLayout;
    }
}
