/*
 * Shows the user's listened audios from a local AudioListened table through a CursorLoader, while
 * background jobs fetch pages from the server and delete single entries. onCreate builds the
 * adapter, onCreateView binds the views, and onActivityCreated attaches header and adapter, starts
 * the loader, registers on EventBus and requests the first page. Job results come back as EventBus
 * events on the main thread; these only update paging, refresh and progress state, since the list
 * is filled solely from the loader's cursor. Header buttons switch a delete mode that shows
 * per-row delete buttons and disables pull-to-refresh.
 */
package com.galtetro.app.ui.myGaltetro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.content.ContentProvider;
import com.galtetro.app.R;
import com.galtetro.app.adapters.AudioAdapter;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.audios.DeleteFromListenedJob;
import com.galtetro.app.api.audios.ListenedAudiosJob;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioListened;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.player.Action;
import com.galtetro.app.ui.QuickSwipeFooterFragment;
import com.galtetro.app.ui.explore.ExploreCategoriesFragment;
import com.galtetro.app.util.FragmentUtils;
import com.galtetro.app.util.GaltetroUtils;
import com.galtetro.app.util.SwipeToRefreshUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Fragment that is its own loader callback and list item listener, so loader results and taps
 * arrive in this class.
 */
public class ListenedAudiosFragment extends QuickSwipeFooterFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener
{

    //region Constants
    private static final String ARG_POSITION = "position";
    //endregion

    //region Fields
    private TextView mNumAudios;
    private View mAnonymousPlaceholder;
    private View mRegisterButton;
    private View mLoggedPlaceHolder;
    private View mNoConnectionLayout;
    private View mNoConnectionPlaceholder;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Blocking dialog shown while a delete job runs; the DeleteFromListenedJob response handler
     * dismisses it and sets it back to null.
     */
    private ProgressDialog mProgress;
    private View mPlaceHolder;
    private View mListHeader;
    private View mFilterLayout;
    private View mNoFilterLayout;
    private View mCloseButton;
    private View mButtonFilter;
    private View mProgressLayout;
    private View mEmptyProgressBar;
    private View mExploreButton;
    /**
     * Built in onCreate before any view exists, so it survives view re-creation; its cursor is set
     * only by the loader callbacks.
     */
    private AudioAdapter<AudioListened> mAdapter;
    private int mTabPosition;

    /**
     * One listener shared by the header buttons, the placeholder buttons and the adapter's per-row
     * delete buttons, dispatched on the clicked view's id.
     */
    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.exploreButton:
                    // If no ancestor implements FragmentContainer, the click does nothing.
                    FragmentUtils.FragmentContainer container = FragmentUtils.getParent(ListenedAudiosFragment.this, FragmentUtils.FragmentContainer.class);
                    if (container != null)
                    {
                        container.changeFragment(ListenedAudiosFragment.this, ExploreCategoriesFragment.newInstance(true));
                    }
                    break;
                // Leaves delete mode: invalidateViews redraws the visible rows so their delete
                // buttons disappear, and pull-to-refresh is enabled again.
                case R.id.close:
                    mNoFilterLayout.setVisibility(View.VISIBLE);
                    mFilterLayout.setVisibility(View.GONE);
                    mAdapter.setDeleteMode(false);
                    getListView().invalidateViews();
                    getSwipeRefreshLayout().setEnabled(true);
                    break;
                // Enters delete mode and disables pull-to-refresh, so a swipe cannot start a
                // reload while the user is deleting rows.
                case R.id.buttonFilter:
                    mNoFilterLayout.setVisibility(View.GONE);
                    mFilterLayout.setVisibility(View.VISIBLE);
                    mAdapter.setDeleteMode(true);
                    getListView().invalidateViews();
                    getSwipeRefreshLayout().setEnabled(false);
                    break;
                // Requires the parent fragment to be a MyGaltetroPagerFragment; the cast fails
                // otherwise. Switches its pager to the first page.
                case R.id.myAudiosButton:
                    ((MyGaltetroPagerFragment)getParentFragment()).getViewPager().setCurrentItem(0);
                    break;
                // The clicked delete button's tag must hold the Audio to remove; it is wrapped in
                // a one-item list for the job. The dialog is not cancelable, so the UI stays
                // blocked until the delete response arrives.
                case R.id.delete_audio:

                    showProgress();

                    Audio audio = (Audio) v.getTag();
                    ArrayList<Audio> list = new ArrayList<>();
                    list.add(audio);
                    GaltetroJobManager.getInstance(getActivity())
                            .addJob(new DeleteFromListenedJob(getActivity(), list));
                    break;
            }
        }
    };
    //endregion

    //region Constructors
    public static ListenedAudiosFragment newInstance(int position)
    {
        // Position goes through the arguments bundle so it is restored with the fragment instead
        // of living only in a field.
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_POSITION, position);

        ListenedAudiosFragment fragment = new ListenedAudiosFragment();
        fragment.setArguments(arguments);

        return fragment;
    }
    //endregion

    //region Methods

    //region Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Starts with a null cursor; rows appear only after onLoadFinished swaps in the loader's
        // data.
        mAdapter = new AudioAdapter<AudioListened>(getActivity(), null, AudioListened.class,
                R.layout.adapter_audio);
        mAdapter.setDeleteButtonClickListener(clickListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
    Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_listened_audios, container, false);

        mPlaceHolder = view.findViewById(R.id.placeHolder);
        // Inflated without a parent because it is attached to the ListView later, in
        // onActivityCreated.
        mListHeader = inflater.inflate(R.layout.header_audios_listened, null);
        mNoFilterLayout = mListHeader.findViewById(R.id.noFilterLayout);
        mFilterLayout = mListHeader.findViewById(R.id.filterLayout);
        mCloseButton = mListHeader.findViewById(R.id.close);
        mButtonFilter = mListHeader.findViewById(R.id.buttonFilter);
        mNumAudios = (TextView) mListHeader.findViewById(R.id.numAudios);
        mAnonymousPlaceholder = view.findViewById(R.id.anonymousPlaceHolder);
        mRegisterButton = view.findViewById(R.id.registerButton);
        mLoggedPlaceHolder = view.findViewById(R.id.loggedPlaceHolder);
        mProgressLayout = view.findViewById(R.id.progressBar);
        mNoConnectionLayout = view.findViewById(R.id.noConnectionLayout);
        mNoConnectionPlaceholder = view.findViewById(R.id.no_connection_placeholder);
        mEmptyProgressBar = view.findViewById(R.id.emptyViewLayout);
        // The empty-view layout starts hidden; the placeholders set below take its role.
        mEmptyProgressBar.setVisibility(View.GONE);
        mExploreButton = view.findViewById(R.id.exploreButton);
        view.findViewById(R.id.myAudiosButton).setOnClickListener(clickListener);

        mRefreshLayout = (SwipeRefreshLayout) view
                .findViewById(R.id.swipeRefreshLayout_listView);

        mCloseButton.setOnClickListener(clickListener);
        mButtonFilter.setOnClickListener(clickListener);
        mRegisterButton.setOnClickListener(clickListener);
        mExploreButton.setOnClickListener(clickListener);

        return view;
    }

    /**
     * Called when the activity is created
     * Sets up the list, starts the loader for the listened audios and
     * registers on the event bus before requesting the data
     *
     * @param savedInstanceState The data set by save instance state
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The header is added only while no adapter is set, which keeps it before setAdapter as
        // older ListView versions require.
        if (getListView().getAdapter() == null)
        {
            getListView().addHeaderView(mListHeader);
        }

        getListView().setOnItemClickListener(this);
        getListView().setAdapter(mAdapter);
        // An empty StateListDrawable removes the visible pressed or selected highlight on rows.
        getListView().setSelector(new StateListDrawable());

        // Hidden until the loader reports at least one row.
        mListHeader.setVisibility(View.GONE);

        // The id given here is the only one onCreateLoader and onLoadFinished handle.
        getLoaderManager().initLoader(R.id.listened_audios, null, this);

        Bundle args = getArguments();
        if (args != null)
        {
            // Without arguments mTabPosition keeps its default of 0.
            mTabPosition = args.getInt(ARG_POSITION);
        }

        SwipeToRefreshUtils.setProgressViewOffset(getResources().getDimensionPixelSize(R
                .dimen
                .swipe_offset), getResources().getDimensionPixelSize(R.dimen.swipe_distance),
                getSwipeRefreshLayout());

        // Sticky registration delivers the last posted sticky events, such as a network Action,
        // right away; the check prevents registering twice. Unregistering happens in
        // onDestroyView, tying the registration to the view's lifetime.
        if (!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().registerSticky(this);
        }

        // Queues the fetch for the current mPageIndex held by the superclass.
        refreshData();
        getListView().setVerticalFadingEdgeEnabled(false);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Tracking starts here and is stopped in onStop, so it runs only while the fragment is
        // started.
        GaltetroUtils.startTrackServices(getActivity(), getClass().getName());
    }

    @Override
    public void onStop()
    {
        super.onStop();
        GaltetroUtils.stopTrackServices(getActivity());
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }
    //endregion

    //region Sub
    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout()
    {
        return mRefreshLayout;
    }

    @Override
    public void refreshData()
    {
        // With no attached activity there is no context for the job, so nothing is queued.
        Activity act = getActivity();
        if(act != null) {
            ListenedAudiosJob job = new ListenedAudiosJob(act, mPageIndex);
            GaltetroJobManager.getInstance(getActivity().getApplication()).addJob(job);
        }
    }

    @Override
    public void onRefresh()
    {
        // A pull-to-refresh always restarts paging at page 1.
        mPageIndex = 1;
        refreshData();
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
    //endregion

    //region Loader Callbacks
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle)
    {
        // Unknown ids fall through and return null.
        CursorLoader loader = null;

        switch (id)
        {
            case R.id.listened_audios:
                // Queries the whole AudioListened table with no projection, selection or sort
                // order.
                loader = new CursorLoader(getActivity(), ContentProvider.createUri(AudioListened
                        .class, null), null, null, null, null);
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data)
    {
        switch (cursorLoader.getId())
        {
            case R.id.listened_audios:
                if (data != null)
                {
                    // On an empty result the header is hidden, and the placeholder is picked only
                    // when the no-connection layout is not already shown.
                    if (data.getCount() == 0)
                    {
                        mListHeader.setVisibility(View.GONE);
                        if (mNoConnectionLayout.getVisibility() == View.GONE)
                        {
                            showPlaceHolder();
                        }
                    }
                    else
                    {
                        mListHeader.setVisibility(View.VISIBLE);
                    }

                    mAdapter.swapCursor(data);
                    mAdapter.notifyDataSetChanged();
                    // Any row hides every placeholder, including the no-connection views.
                    if (data.getCount() > 0)
                    {
                        mProgressLayout.setVisibility(View.GONE);
                        mPlaceHolder.setVisibility(View.GONE);
                        mNoConnectionLayout.setVisibility(View.GONE);
                        mNoConnectionPlaceholder.setVisibility(View.GONE);
                    }

                    // Passes true when the cursor is empty, false otherwise.
                    adjustHeader(data.getCount() == 0);
                }
                break;
        }
    }

    public void showPlaceHolder()
    {
        // Chooses between the empty-list placeholder and the no-connection views, hiding the
        // progress layout in both cases.
        if (GaltetroUtils.isNetworkAvailable(getActivity()))
        {
            mProgressLayout.setVisibility(View.GONE);
            mPlaceHolder.setVisibility(View.VISIBLE);
            mNoConnectionLayout.setVisibility(View.GONE);
            mNoConnectionPlaceholder.setVisibility(View.GONE);
        }
        else
        {
            mNoConnectionLayout.setVisibility(View.VISIBLE);
            mNoConnectionPlaceholder.setVisibility(View.VISIBLE);
            mProgressLayout.setVisibility(View.GONE);
            mPlaceHolder.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader)
    {
        // Releases the cursor so the adapter stops reading from a loader being reset.
        if (mAdapter != null)
        {
            mAdapter.swapCursor(null);
        }
    }
    //endregion

    //region Click Listener
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id)
    {
        // Positions count header rows, so they are subtracted; with one header, a tap at position
        // 1 maps to adapter item 0.
        AudioListened audio = mAdapter.getItem(position - getListView().getHeaderViewsCount());
        if (audio != null && audio.getAudio() != null)
        {
            audio.getAudio().showAudio(getChildFragmentManager());
            GaltetroUtils.disableTemporallyListView(getListView());
        }
    }
    //endregion

    //region Event Bus
    public void onEventMainThread(ListenedAudiosJob.Response response)
    {
        // Failures keep the current page index; the error toast appears only when the page is
        // visible and the network is up, so offline failures stay silent here.
        if (response.getStatus() != ResponseStatus.SUCCESS)
        {
            if (isPageShowing() && GaltetroUtils.isNetworkAvailable(getActivity()))
            {
                Toast.makeText(getActivity(), R.string.player_connection_error,
                        Toast.LENGTH_SHORT).show();
            }
            onFinishLoadData(response.getStatus(), false, mPageIndex);
            mRefreshLayout.setRefreshing(false);
        }
        else
        {
            // Any non-empty page means more may follow; for example, a response with 20 items on
            // page 1 reports more items and passes page 2, while an empty or null list reports
            // none.
            boolean moreItems = false;
            if (response.getListenedAudios() != null && response.getListenedAudios().size() > 0)
            {
                moreItems = true;
            }
            onFinishLoadData(response.getStatus(), moreItems, mPageIndex + 1);
            mRefreshLayout.setRefreshing(false);
        }
    }

    public void onEventMainThread(Action action)
    {
        switch (action)
        {
            case NETWORK_AVAILABLE:
                // The sticky event is removed so the next registerSticky does not deliver it
                // again; placeholders are refreshed only while the list is empty.
                EventBus.getDefault().removeStickyEvent(Action.class);
                if (mAdapter == null || mAdapter.getCount() == 0)
                {
                    showPlaceHolder();
                }
                break;
        }
    }
    public void onEventMainThread(DeleteFromListenedJob.Response response)
    {
        // Dismissed on every delete response, success or failure.
        if (mProgress != null)
        {
            mProgress.dismiss();
            mProgress = null;
        }
        // Success needs no list update here, because removed rows leave the list only through the
        // loader's cursor.
        if (response.getStatus() != ResponseStatus.SUCCESS && isPageShowing())
        {
            Toast.makeText(getActivity(), R.string.player_connection_error,
                    Toast.LENGTH_SHORT).show();
        }
    }
    //endregion

    //region Helpers
    public void showProgress()
    {
        // A new dialog is created on every call and replaces any previous reference in mProgress.
        mProgress = new ProgressDialog(getActivity());
        mProgress.setMessage(getString(R.string.dialog_loading));
        mProgress.setIndeterminate(true);
        mProgress.setCancelable(false);
        mProgress.show();
    }
    //endregion

    //endregion
}
