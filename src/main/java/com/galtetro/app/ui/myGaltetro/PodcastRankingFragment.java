/*
 * Shows a paged podcast ranking with an optional category filter, and lets the user subscribe to
 * or unsubscribe from each podcast. On each start the fragment queues a GetPodcastRankingJob for
 * the current page and filter. The job's response arrives through EventBus and is passed to
 * onFinishLoadData with the next page index. The rows themselves come from a CursorLoader over the
 * PodcastRanking table. A second loader over the Subscription table tells the adapter which
 * podcasts to mark as subscribed. Subscribe taps queue add or delete jobs behind a modal dialog,
 * and the matching response handlers close that dialog.
 */
package com.galtetro.app.ui.myGaltetro;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.activeandroid.content.ContentProvider;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.R;
import com.galtetro.app.adapters.PodcastAdapter;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.podcast.AddSubscriptionJob;
import com.galtetro.app.api.podcast.DeleteSubscriptionJob;
import com.galtetro.app.api.podcast.GetPodcastRankingJob;
import com.galtetro.app.interfaces.OnRankingFilterSelected;
import com.galtetro.app.interfaces.OnSubscribeListener;
import com.galtetro.app.model.Category;
import com.galtetro.app.model.Podcast;
import com.galtetro.app.model.PodcastRanking;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.Stat;
import com.galtetro.app.model.Subscription;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.player.Action;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.QuickReturnPagerFragment;
import com.galtetro.app.ui.QuickSwipeFooterFragment;
import com.galtetro.app.ui.dialog.RankingFilterDialogFragment;
import com.galtetro.app.ui.podcast.AudioPodcastListFragment;
import com.galtetro.app.util.FragmentUtils;
import com.galtetro.app.util.GaltetroUtils;
import com.galtetro.app.util.SwipeToRefreshUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class PodcastRankingFragment extends QuickSwipeFooterFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, OnRankingFilterSelected
{

    private SwipeRefreshLayout mRefreshLayout;

    /**
     * Kept only for the hosting pager, which sets and reads it through setTabPosition and
     * getTabPosition.
     */
    private int mTabPosition;

    private ListView mListView;

    private ProgressBar progressBar;

    private PodcastAdapter<PodcastRanking> mAdapter;

    private View mListHeader;

    /**
     * The no_connection_layout view, which the ListView shows by itself whenever the adapter has
     * no rows.
     */
    private View emptyView;

    private View mButtonFilter;

    /**
     * The no_connection_placeholder view, shown or hidden by the ranking response, the loader and
     * the NETWORK_AVAILABLE action.
     */
    private View noConnectionLayout;

    /**
     * A null value means no filter; the current value is passed to every ranking job that
     * refreshData queues.
     */
    private Category filterCategory;

    /**
     * Holds the subscription dialog while a job runs; it is reset to null after dismissal, so a
     * later response does not dismiss it a second time.
     */
    private ProgressDialog mProgress;

    private LinearLayout progressView;


    /**
     * Passing false marks a standalone screen, and onActivityCreated then sets the action bar
     * title.
     */
    public static PodcastRankingFragment newInstance(boolean fromTabs)
    {
        Bundle args = new Bundle();
        args.putBoolean("tabs", fromTabs);
        PodcastRankingFragment f = new PodcastRankingFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The adapter starts with no cursor and stays empty until the ranking loader delivers one.
        mAdapter = new PodcastAdapter<>(getActivity(), null, PodcastRanking.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_podcast_ranking, container, false);

        mListView = (ListView) view.findViewById(android.R.id.list);
        // Inflated without a parent and attached in onActivityCreated, so the filter button
        // scrolls with the list.
        mListHeader = inflater.inflate(R.layout.header_podcast_ranking, null, false);
        mButtonFilter = mListHeader.findViewById(R.id.buttonFilter);
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout_listView);
        emptyView = view.findViewById(R.id.no_connection_layout);
        progressView = (LinearLayout) view.findViewById(R.id.emptyViewLayout);
        // Visible from the start; it is hidden only when the loader finds an empty table while
        // offline.
        progressView.setVisibility(View.VISIBLE);
        view.findViewById(R.id.myAudiosButton).setOnClickListener(clickListener);
        noConnectionLayout = view.findViewById(R.id.no_connection_placeholder);
        noConnectionLayout.setVisibility(View.GONE);
        mButtonFilter.setOnClickListener(clickListener);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The header is added before the adapter is set, and it is not selectable; it shifts every
        // row position by one, which onItemClick subtracts.
        mListView.addHeaderView(mListHeader, null, false);
        mListView.setEmptyView(emptyView);
        mListView.setOnItemClickListener(this);
        setListAdapter(mAdapter);
        mAdapter.setSubscribeListener(subscribeListener);
        // Both loaders report to the same callbacks, and their ids select the branch in
        // onCreateLoader and onLoadFinished.
        getLoaderManager().initLoader(R.id.podcast_ranking, null, this);
        getLoaderManager().initLoader(R.id.podcast_ranking_subscribed, null, this);

        Bundle args = getArguments();
        if (args != null)
        {
            // A missing key defaults to true, so the title is set only when false was passed
            // explicitly.
            boolean fromTabs = args.getBoolean("tabs", true);
            if (!fromTabs)
            {
                ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.podcast_ranking));
            }
        }
        SwipeToRefreshUtils.setProgressViewOffset(getResources().getDimensionPixelSize(R.dimen.swipe_offset), getResources().getDimensionPixelSize(R.dimen.swipe_distance), getSwipeRefreshLayout());
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The sticky registration at once delivers the last sticky event of each handled type,
        // such as an event posted while the fragment was stopped.
        EventBus.getDefault().registerSticky(this);
        // Every start queues a new job for the current page and filter.
        refreshData();
        GaltetroUtils.startTrackServices(getActivity(), getClass().getName());
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EventBus.getDefault().unregister(this);
        GaltetroUtils.stopTrackServices(getActivity());
    }

    @Override
    public void setTabPosition(int position)
    {
        mTabPosition = position;
    }

    @Override
    public int getTabPosition()
    {
        return mTabPosition;
    }

    @Override
    public void onDestroyView()
    {
        // Clears any subtitle that onFilterSelected set, so it does not stay on the next screen.
        super.onDestroyView();
        ((MainActivity) getActivity()).getSupportActionBar().setSubtitle(null);
    }

    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout()
    {
        return mRefreshLayout;
    }

    /**
     * A ranking response always stops the swipe spinner before the paging state is updated.
     */
    public void onEventMainThread(GetPodcastRankingJob.Response response)
    {
        mRefreshLayout.setRefreshing(false);
        if (response.getStatus() == (ResponseStatus.SUCCESS))
        {
            noConnectionLayout.setVisibility(View.GONE);
            // A non-empty list counts as more items: for example, page 1 returning 20 podcasts
            // gives onFinishLoadData(SUCCESS, true, 2).
            boolean moreItems = response.getPodcasts() != null && response.getPodcasts().size() > 0;
            onFinishLoadData(response.getStatus(), moreItems, mPageIndex + 1);
        }
        else
        {
            noConnectionLayout.setVisibility(View.VISIBLE);
            // On failure the page index is kept and no more items are reported, so the same page
            // is requested again.
            onFinishLoadData(response.getStatus(), false, mPageIndex);
        }
    }

    public void onEventMainThread(Action action)
    {
        switch (action)
        {
            // Actions other than NETWORK_AVAILABLE are ignored.
            case NETWORK_AVAILABLE:
                noConnectionLayout.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
                // Restores the loading state and requests the current page again once the
                // connection returns.
                onRefresh();
                break;
        }
    }

    @Override
    protected void refreshData()
    {
        GetPodcastRankingJob job = new GetPodcastRankingJob(getActivity(), mPageIndex, filterCategory);
        GaltetroJobManager.getInstance(getActivity()).addJob(job);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        CursorLoader loader = null;
        switch (id)
        {
            // Reads all ranking rows, and the _ID order is the order in which they are shown.
            case R.id.podcast_ranking:
                // Returns a new CursorLoader
                loader = new CursorLoader(
                        // Parent activity context
                        getActivity(),
                        // Table to query
                        ContentProvider.createUri(PodcastRanking.class, null),
                        // Projection to return
                        null,
                        // No selection clause
                        null,
                        // No selection arguments
                        null,
                        // Sort by id ascending
                        BaseColumns._ID + " ASC"
                );
                break;
            // Reads all subscription rows; they are used only to mark the subscribe state of each
            // row.
            case R.id.podcast_ranking_subscribed:
                // Returns a new CursorLoader
                loader = new CursorLoader(
                        // Parent activity context
                        getActivity(),
                        // Table to query
                        ContentProvider.createUri(Subscription.class, null),
                        // Projection to return
                        null,
                        // No selection clause
                        null,
                        // No selection arguments
                        null,
                        // Sort by id ascending
                        BaseColumns._ID + " ASC"
                );
                break;
        }

        // An unknown id returns null.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        switch (loader.getId())
        {
            case R.id.podcast_ranking:
                mAdapter.swapCursor(data);
                mAdapter.notifyDataSetChanged();
                // The placeholder appears only if there are no rows and no network. An empty
                // cursor while online keeps the progress view, waiting for the job response.
                if ((data == null || data.getCount() == 0) && !GaltetroUtils.isNetworkAvailable(getActivity()))
                {
                    noConnectionLayout.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.GONE);
                }
                else
                {
                    noConnectionLayout.setVisibility(View.GONE);
                    progressView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.podcast_ranking_subscribed:
                // Rebuilt on every load; a null cursor gives an empty list, which clears all
                // marks.
                List<Podcast> subscribedPodcast = new ArrayList<>();
                if (data != null)
                {
                    // Reads every row, starting before the first one.
                    data.moveToPosition(-1);
                    while (data.moveToNext())
                    {
                        subscribedPodcast.add(new Subscription(data).getPodcast());
                    }
                }
                mAdapter.showSubscriptions(subscribedPodcast);
                // Redraws the visible rows so their subscribe buttons change even though the
                // ranking cursor did not.
                getListView().invalidateViews();
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Always clears only the ranking cursor, whichever loader was reset; the subscription
        // marks are left in place.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Removes the header offset, so list position 1 becomes adapter item 0.
        PodcastRanking podcast = mAdapter.getItem(position - getListView().getHeaderViewsCount());
        FragmentUtils.FragmentContainer container = FragmentUtils.getParent(this, FragmentUtils.FragmentContainer.class);
        // Nothing happens if there is no container ancestor or if the row has no podcast.
        if (container != null && podcast != null && podcast.getPodcast() != null)
        {
            container.changeFragment(this, AudioPodcastListFragment.newInstance(podcast.getPodcast(), false));
        }
    }

    @Override
    public void onFilterSelected(Category category)
    {
        filterCategory = category;

        // The subtitle is set only when no QuickReturnPagerFragment ancestor exists, but a null
        // category always clears it.
        if (category != null)
        {
            QuickReturnPagerFragment parent = FragmentUtils.getParent(this, QuickReturnPagerFragment.class);
            if (parent == null)
            {
                // Set subtitle with selected filters
                ((MainActivity) getActivity()).getSupportActionBar().setSubtitle(filterCategory.getTitleString(getActivity()));
            }
        }
        else
        {
            // Remove subtitle with selected filters
            ((MainActivity) getActivity()).getSupportActionBar().setSubtitle(null);
        }

        // Goes back to page 1 and empties the list before the request, so rows from the old filter
        // are not shown while the new ones load.
        mPageIndex = 1;
        mAdapter.swapCursor(null);
        mAdapter.notifyDataSetChanged();
        refreshData();
    }

    @Override
    public void onRefresh()
    {
        refreshData();
    }

    public void onEventMainThread(AddSubscriptionJob.Response response)
    {
        // The dialog is closed on every response, whether it succeeded or failed.
        if (mProgress != null)
        {
            mProgress.dismiss();
            mProgress = null;
        }

        // The request fails if either the transport status is not SUCCESS or the server stat is
        // ERROR. On success nothing changes here.
        if (response.getStatus() != ResponseStatus.SUCCESS || response.getStat() == Stat.ERROR)
        {
            Toast.makeText(getActivity(), getString(R.string.player_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    public void onEventMainThread(DeleteSubscriptionJob.Response response)
    {
        if (mProgress != null)
        {
            mProgress.dismiss();
            mProgress = null;
        }

        // Uses the same failure rule as the add response.
        if (response.getStatus() != ResponseStatus.SUCCESS || response.getStat() == Stat.ERROR)
        {
            Toast.makeText(getActivity(), getString(R.string.player_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    //region ClickListeners
    android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // This listener is shared by the header filter button, the my audios button and the
            // register button of the anonymous-user dialog.
            switch (v.getId())
            {
                case R.id.buttonFilter:
                    RankingFilterDialogFragment fragment = new RankingFilterDialogFragment();
                    fragment.setListener(PodcastRankingFragment.this);
                    // Shown through the child fragment manager, with this fragment as the listener
                    // that receives the chosen category.
                    fragment.show(getChildFragmentManager(), "filtros");
                    break;
                case R.id.myAudiosButton:
                    // Leaves this screen first, then posts GO_TO_DOWNLOADS for whichever screen
                    // handles it.
                    getFragmentManager().popBackStack();
                    EventBus.getDefault().post(Action.GO_TO_DOWNLOADS);
                    break;
                // The register button exists only in the dialog from showAnonymousMessage; tapping
                // it logs the user out.
                case R.id.registerButton:
                    ((MainActivity) getActivity()).logout();
                    break;
            }
        }
    };

    //endregion

    //region Subscriptions

    OnSubscribeListener subscribeListener = new OnSubscribeListener() {
        @Override
        public void onClick(Podcast podcast, boolean isSuscribed)
        {
            UserPreferences userPrefs = new UserPreferences(getActivity());
            // Anonymous users get the dialog, and no job is queued for them.
            if (userPrefs.isAnonymous())
            {
                showAnonymousMessage();
            }
            else
            {
                showProgress();
                // The flag is the current state, so a subscribed podcast is deleted and an
                // unsubscribed one is added.
                if (isSuscribed)
                {
                    GaltetroJobManager.getInstance(getActivity()).addJob(new DeleteSubscriptionJob(getActivity(), podcast));
                }
                else
                {
                    GaltetroJobManager.getInstance(getActivity()).addJob(new AddSubscriptionJob(getActivity(), podcast));
                }
            }
        }
    };

    /**
     * The dialog cannot be cancelled, so only the add or delete response handler closes it.
     */
    public void showProgress()
    {
        mProgress = new ProgressDialog(getActivity());
        mProgress.setMessage(getString(R.string.dialog_loading));
        mProgress.setIndeterminate(true);
        mProgress.setCancelable(false);
        mProgress.show();
    }

    public void showAnonymousMessage()
    {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_anonymous_user, null);
        MaterialDialog.Builder builder =
                new MaterialDialog.Builder(getActivity())
                        .customView(view, true);
        // Routes the dialog's register button to the shared clickListener, which handles
        // registerButton.
        view.findViewById(R.id.registerButton).setOnClickListener(clickListener);
        builder.build().show();
    }

    //endregion
}
