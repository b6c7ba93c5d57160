/*
 * Shows podcast search results for one keyword string as a tab page, and lets the user subscribe
 * to or unsubscribe from each row. refreshData queues a SearchPodcastJob for the current page. Its
 * response arrives on the EventBus and only updates paging state and placeholder views. The rows
 * themselves come from two cursor loaders over the local PodcastSearch and Subscription tables.
 * Subscribe taps queue add or delete jobs behind a blocking progress dialog, which the matching
 * response handler dismisses. The fragment must be created through newInstance, because
 * onActivityCreated reads the search text and tab position from its arguments before the first
 * request.
 */
package com.galtetro.app.ui.search;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.activeandroid.content.ContentProvider;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.R;
import com.galtetro.app.adapters.PodcastAdapter;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.podcast.AddSubscriptionJob;
import com.galtetro.app.api.podcast.DeleteSubscriptionJob;
import com.galtetro.app.api.search.SearchPodcastJob;
import com.galtetro.app.interfaces.OnSubscribeListener;
import com.galtetro.app.model.Podcast;
import com.galtetro.app.model.PodcastSearch;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.Stat;
import com.galtetro.app.model.Subscription;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.player.Action;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.QuickReturnLoadingFooterFragment;
import com.galtetro.app.ui.podcast.AudioPodcastListFragment;
import com.galtetro.app.util.FragmentUtils;
import com.galtetro.app.util.GaltetroUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchPodcastFragment extends QuickReturnLoadingFooterFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener{

    /**
     * Cursor-backed adapter over PodcastSearch rows; it is created in onCreate with no cursor and
     * filled by the search loader.
     */
    private PodcastAdapter<PodcastSearch> mAdapter;
    /**
     * Blocking dialog shown while a subscription change is pending; it is null when none is
     * showing, and every dismiss path checks for that.
     */
    private ProgressDialog mProgress;
    private String mSearch;
    private int mTabPosition;
    private View emptyView, noConnectionLayout;
    private ListView mListView;
    private LinearLayout progressView;

    /**
     * Packs the keywords under "search" and the tab index under "position"; onActivityCreated
     * reads back the same keys, so the two must stay in step.
     */
    public static SearchPodcastFragment newInstance(String keywords, int tabPosition) {

        Bundle arguments = new Bundle();
        arguments.putString("search", keywords);
        arguments.putInt("position", tabPosition);

        SearchPodcastFragment fragment = new SearchPodcastFragment();
        fragment.setArguments(arguments);
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new PodcastAdapter<PodcastSearch>(getActivity(),null, PodcastSearch.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_search_podcast, container, false);
        mListView = (ListView) view.findViewById(android.R.id.list);
        emptyView = view.findViewById(R.id.no_connection_layout);
        progressView = (LinearLayout) view.findViewById(R.id.emptyViewLayout);
        // The loading view starts visible and is hidden only when a successful search response
        // brings no items.
        progressView.setVisibility(View.VISIBLE);
        noConnectionLayout = view.findViewById(R.id.no_connection_layout);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle extras = getArguments();
        if (extras != null) {
            mSearch = extras.getString("search");
            mTabPosition = extras.getInt("position");
        }

        mAdapter.setSubscribeListener(subscribeListener);
        mListView.setEmptyView(emptyView);
        mListView.setOnItemClickListener(this);
        setListAdapter(mAdapter);
        // Two loaders with different ids feed the same adapter: one supplies the result rows, the
        // other the set of subscribed podcasts used to mark those rows.
        getLoaderManager().initLoader(R.id.search_podcast_id, null, this);
        getLoaderManager().initLoader(R.id.podcast_search_subscribed, null, this);
        // Requests the first page; results reach the list through the loaders, not from the
        // response handler.
        refreshData();
        // Guarded so a fragment that is still registered is not registered twice; as a sticky
        // subscriber it also receives the last posted Action right away.
        if(!de.greenrobot.event.EventBus.getDefault().isRegistered(this)){

            de.greenrobot.event.EventBus.getDefault().registerSticky(this);
        }
        getListView().setVerticalFadingEdgeEnabled(false);
    }

    //region Lifecycle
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
        // Dismisses a pending subscription dialog so it does not outlive the view; the later
        // response will then find mProgress null.
        if (mProgress != null){
            mProgress.dismiss();
            mProgress = null;
        }
        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }

    //endregion

    //region Class implementation

    @Override
    public int getTabPosition() {
        return mTabPosition;
    }

    /**
     * When the network comes back and nothing has been shown yet, retries the search and re-adds
     * the loading footer; a list that already has rows is left alone.
     */
    public void onEventMainThread(Action action){
        switch (action){
            case NETWORK_AVAILABLE:
                if (mAdapter==null || mAdapter.getCount()==0)
                {
                    refreshData();
                    addFooterView();
                }
                break;
        }
    }

    /**
     * On success, the page index handed to onFinishLoadData advances by one. On failure, the
     * no-connection view appears and the index is passed unchanged as mPageIndex.
     */
    public void onEventMainThread(SearchPodcastJob.Response response){
        if (response.getStatus() == ResponseStatus.SUCCESS){
            noConnectionLayout.setVisibility(View.GONE);
            // More pages are assumed whenever this page returned at least one item: 20 items gives
            // true, while 0 items or null data gives false and also hides the loading view.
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
     * Ends the subscribe flow started by subscribeListener; a failed status and an error stat in
     * the body both produce the same connection-error toast.
     */
    public void onEventMainThread(AddSubscriptionJob.Response response)
    {
        if (mProgress != null){
            mProgress.dismiss();
            mProgress = null;
        }
        if (response.getStatus() != ResponseStatus.SUCCESS || response.getStat() == Stat.ERROR)
            Toast.makeText(getActivity(), getString(R.string.player_connection_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Same handling as the add response, for unsubscribe requests.
     */
    public void onEventMainThread(DeleteSubscriptionJob.Response response)
    {
        if (mProgress != null){
            mProgress.dismiss();
            mProgress = null;
        }
        if (response.getStatus() != ResponseStatus.SUCCESS || response.getStat() == Stat.ERROR)
            Toast.makeText(getActivity(), getString(R.string.player_connection_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Queues a request for page mPageIndex of mSearch; the result comes back through
     * onEventMainThread(SearchPodcastJob.Response).
     */
    @Override
    protected void refreshData() {
        SearchPodcastJob job = new SearchPodcastJob(getActivity(), mSearch, mPageIndex);
        GaltetroJobManager.getInstance(getActivity()).addJob(job);
    }
    //endregion

    //region Loaders

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader loader = null;
        switch (id) {
            case R.id.search_podcast_id:
                loader = new CursorLoader(getActivity(), ContentProvider.createUri(PodcastSearch.class, null), null, null, null, "_id ASC");
                break;
            case R.id.podcast_search_subscribed:
                loader = new CursorLoader(getActivity(), ContentProvider.createUri(Subscription.class, null), null, null, null, "_id ASC");
                break;
            default:
                break;
        }
        return loader;

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()){
            case R.id.search_podcast_id:
                mAdapter.swapCursor(cursor);
                mAdapter.notifyDataSetChanged();
                // A positive adjustHeight is an offset to restore after the data swap. It is
                // applied to the row at position 1 and then zeroed, so later reloads do not move
                // the list again.
                if (adjustHeight > 0)
                {
                    mListView.setSelectionFromTop(1, adjustHeight);
                    adjustHeight = 0;
                }

                break;
            case R.id.podcast_search_subscribed:
                List<Podcast> subscribedPodcast = new ArrayList<Podcast>();
                if (cursor != null){
                    // Rewinds first because the cursor may already have been read; starting from
                    // -1 makes moveToNext visit row 0 onward.
                    cursor.moveToPosition(-1);
                    while (cursor.moveToNext()){
                        subscribedPodcast.add(new Subscription(cursor).getPodcast());
                    }
                }
                // A null cursor passes an empty list, which leaves no podcast marked as
                // subscribed; invalidateViews then redraws the visible rows so their buttons
                // reflect the new set.
                mAdapter.showSubscriptions(subscribedPodcast);
                getListView().invalidateViews();
                break;
        }


    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor from the adapter whichever of the two loaders is reset.
        mAdapter.swapCursor(null);
    }
    //endregion

    //region List Listener
    OnSubscribeListener subscribeListener = new OnSubscribeListener() {
        @Override
        public void onClick(Podcast podcast, boolean isSubscribed) {
            if (new UserPreferences(getActivity()).isAnonymous()) {
                showAnonymousMessage();
            } else {
                showProgress();
                if (isSubscribed) {
                    GaltetroJobManager.getInstance(getActivity()).addJob(new DeleteSubscriptionJob(getActivity(), podcast));
                } else {
                    GaltetroJobManager.getInstance(getActivity()).addJob(new AddSubscriptionJob(getActivity(), podcast));
                }
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Subtracts one for a header row at list position 0, so a tap at position 3 opens adapter
        // item 2.
        PodcastSearch model = mAdapter.getItem(position - 1);
        FragmentUtils.FragmentContainer mParent = FragmentUtils.getParent(this, FragmentUtils.FragmentContainer.class);
        // Navigation needs a parent implementing FragmentContainer and a result that carries a
        // podcast; otherwise the tap does nothing.
        if (mParent != null && model != null && model.getPodcast() != null) {
            mParent.changeFragment(this, AudioPodcastListFragment.newInstance(model.getPodcast(), false));
        }
    }
    //endregion


    //region Dialogs
    public void showProgress() {
        // Not cancelable, so it stays on screen until a subscription response or onDestroyView
        // dismisses it.
        mProgress = new ProgressDialog(getActivity());
        mProgress.setMessage(getString(R.string.dialog_loading));
        mProgress.setIndeterminate(true);
        mProgress.setCancelable(false);
        mProgress.show();
    }

    public void showAnonymousMessage() {
        LayoutInflater inflaterDialog = getActivity().getLayoutInflater();
        View layoutDialog = inflaterDialog.inflate(R.layout.dialog_anonymous_user, null);
        layoutDialog.findViewById(R.id.registerButton).setOnClickListener(clickListener);
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .customView(layoutDialog, true)
                .build();
        dialog.show();
    }

    /**
     * The cast in the register-button handler requires the host activity to be a MainActivity.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.registerButton:
                    ((MainActivity) getActivity()).logout();
                    break;
            }
        }
    };

    //endregion

}
