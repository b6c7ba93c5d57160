/*
 * Shows the explore-radio screen: a horizontal row of radio categories in a list header, above a
 * list of the user's favourite radios, or of top radios when there are no favourites. Cursor
 * loaders feed both lists. The category cursor is turned into an array list by BuildListJob before
 * it reaches its adapter, and an empty favourites cursor starts the top-radios loader instead.
 * Jobs refresh the data on start and on swipe-to-refresh, and their response arrives through
 * EventBus while the fragment is started. The category row snaps to whole cells after scrolling
 * and blocks the parent pager and swipe refresh while it moves.
 */
package com.galtetro.app.ui.radio;

import android.database.Cursor;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.content.ContentProvider;
import com.galtetro.app.R;
import com.galtetro.app.adapters.FavouriteRadiosAdapter;
import com.galtetro.app.adapters.RadioCategoriesAdapter;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.radio.FavouritesRadiosJob;
import com.galtetro.app.api.radio.RadioCategoriesJob;
import com.galtetro.app.interfaces.Radiable;
import com.galtetro.app.job.JobImpl;
import com.galtetro.app.model.Priority;
import com.galtetro.app.model.RadioCategory;
import com.galtetro.app.model.RadioLike;
import com.galtetro.app.model.RadioTop;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.player.PlayerManager;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.QuickSwipeFragment;
import com.galtetro.app.ui.explore.ExplorePagerFragment;
import com.galtetro.app.util.FragmentUtils;
import com.galtetro.app.util.GaltetroUtils;
import com.galtetro.app.util.SpacesItemDecoration;
import com.galtetro.app.util.SwipeToRefreshUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class RadioCategoriesFragment extends QuickSwipeFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    /**
     * Each factory sets one of these keys; the other key reads back as its default.
     */
    private static final String ARG_POSITION = "position";
    private static final String ARG_GALTETRO_SECTION = "galtetro_section";

    // UI references
    private TextView mHeaderTitle;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private ListView mListView;
    private View mEmptyView;
    private View mListHeader;
    private View mButtonSettings;

    // Adapters
    private RadioCategoriesAdapter mCategoriesAdapter;
    private FavouriteRadiosAdapter mFavouritesAdapter;

    private Handler mHandler = new Handler();
    private SwipeRefreshLayout mRefreshLayout;

    /**
     * Set when the scroll listener starts a snapping scroll, so the idle state that ends that
     * scroll is not snapped again.
     */
    private boolean adjustMovement;

    public static RadioCategoriesFragment newInstance(int position) {
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        RadioCategoriesFragment fragment = new RadioCategoriesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static RadioCategoriesFragment newInstance(boolean fromGaltetroSection) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_GALTETRO_SECTION, fromGaltetroSection);
        RadioCategoriesFragment fragment = new RadioCategoriesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_radio_categories, container, false);

        mListView = (ListView) view.findViewById(android.R.id.list);
        mEmptyView = view.findViewById(R.id.emptyView);
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout_listView);

        // List header
        mListHeader = getActivity().getLayoutInflater().inflate(R.layout.header_explore_radios, null, true);
        // These views live in mListHeader, which is inflated without a parent and attached as a
        // list header in onActivityCreated.
        mHeaderTitle = (TextView) mListHeader.findViewById(R.id.headerTitle);
        mRecyclerView = (RecyclerView) mListHeader.findViewById(R.id.categoriesList);
        mButtonSettings = mListHeader.findViewById(R.id.buttonSettings);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // mTabPosition is inherited; only the position factory puts a value for it.
        if (args != null) {
            // The position arg is read only when present. The galtetro-section factory does not set
            // it, so getInt then gives 0.
            mTabPosition = args.getInt(ARG_POSITION);
        }

        mListView.setEmptyView(mEmptyView);
        // The header is added before setAdapter, which older ListView versions require; passing
        // false makes it not selectable.
        mListView.addHeaderView(mListHeader, null, false);
        // An empty StateListDrawable removes the visible row selector.
        mListView.setSelector(new StateListDrawable());
        // Starts with no cursor; onLoadFinished swaps one in.
        mFavouritesAdapter = new FavouriteRadiosAdapter<>(getActivity(), null, RadioLike.class);
        mListView.setAdapter(mFavouritesAdapter);
        mListView.setOnItemClickListener(this);

        // Horizontal and not reversed; the scroll listener's first-visible and
        // last-completely-visible lookups use this manager.
        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mCategoriesAdapter = new RadioCategoriesAdapter(getActivity(), null);
        mRecyclerView.setAdapter(mCategoriesAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mCategoriesAdapter.setItemClickListener(categoryClickListener);
        // content_padding spaces the cells and is also used in the snapping math of the scroll
        // listener.
        mRecyclerView.addItemDecoration(new SpacesItemDecoration((int) getResources().getDimension(R.dimen.content_padding)));
        mHeaderTitle.setText(getString(R.string.favorite_radios));
        mButtonSettings.setVisibility(View.GONE);
        // setOnScrollListener replaces any earlier listener; scrollListener snaps the row and
        // coordinates the pager and swipe refresh.
        mRecyclerView.setOnScrollListener(scrollListener);

        // Resource ids serve as loader ids, and onCreateLoader and onLoadFinished switch on them;
        // the top_radios loader is started only from onLoadFinished.
        getLoaderManager().initLoader(R.id.radio_categories, null, this);
        getLoaderManager().initLoader(R.id.favourite_radios, null, this);
        ((MainActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.menu_explore));

        // Prepare swipe refresh
        SwipeToRefreshUtils.setProgressViewOffset(getResources().getDimensionPixelSize(R.dimen.swipe_offset),
                getResources().getDimensionPixelSize(R.dimen.swipe_distance),
                getSwipeRefreshLayout());

        // Queued once per onActivityCreated, while favourites are requested on every onStart.
        RadioCategoriesJob job = new RadioCategoriesJob(getActivity().getApplication());
        GaltetroJobManager.getInstance(getActivity().getApplication()).addJob(job);
    }

    /**
     * Gives the base swipe fragment the layout found in onCreateView.
     */
    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mRefreshLayout;
    }

    /**
     * Queues a FavouritesRadiosJob; its response returns through onEventMainThread, which stops
     * the refresh spinner.
     */
    @Override
    protected void refreshData() {
        GaltetroJobManager.getInstance(getActivity()).addJob(new FavouritesRadiosJob(getActivity()));
    }

    /**
     * Each category cell carries its RadioCategory as the view tag; the list fragment replaces
     * this one only when a FragmentContainer parent is found.
     */
    View.OnClickListener categoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RadioCategory category = (RadioCategory) v.getTag();
            RadioListFragment listFragment = RadioListFragment.newInstance(category);
            FragmentUtils.FragmentContainer container = FragmentUtils.getParent(RadioCategoriesFragment.this, FragmentUtils.FragmentContainer.class);
            if(container != null){
                container.changeFragment(RadioCategoriesFragment.this, listFragment);
            }
        }
    };

    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            ((ExplorePagerFragment) getParentFragment()).enablePager();

            // Every state change first enables the pager; non-idle states then disable it and
            // swipe refresh, so dragging the row moves neither the pager nor the refresh spinner.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // This idle state ends a snapping scroll started below, so it only re-enables
                // refresh.
                if (adjustMovement) {
                    adjustMovement = false;
                    mRefreshLayout.setEnabled(true);
                } else {
                    View firstVisibleItem = mLayoutManager.findViewByPosition(mLayoutManager.findFirstVisibleItemPosition());
                    int lastItemPosition = mLayoutManager.findLastCompletelyVisibleItemPosition();

                    // One cell's step: its width plus the content padding that spaces the cells.
                    int cellWidth = getResources().getDimensionPixelSize(R.dimen.cell_width) + getResources().getDimensionPixelSize(R.dimen.content_padding);

                    // No snapping once the last cell is fully visible, so the row can rest at its
                    // end.
                    if (lastItemPosition < mCategoriesAdapter.getItemCount() - 1) {
                        // Example with a 200 px step and 16 px padding: a first cell at left -60
                        // is less than half hidden (above -100), so the row scrolls by -76 and
                        // that cell's left edge rests at 16; at left -150 it scrolls by the cell's
                        // right edge instead, bringing the next cell to the start.
                        if (firstVisibleItem.getLeft() > -(cellWidth / 2)) {
                            mRecyclerView.smoothScrollBy(firstVisibleItem.getLeft() - getResources().getDimensionPixelSize(R.dimen.content_padding), 0);
                        } else {
                            mRecyclerView.smoothScrollBy(firstVisibleItem.getRight(), 0);
                        }
                        adjustMovement = true;
                    }
                    // Re-enabled whether or not a snap began; the snap's own non-idle states
                    // disable them again until it settles.
                    mRefreshLayout.setEnabled(true);
                    ((ExplorePagerFragment) getParentFragment()).enablePager();
                }
            } else {
                mRefreshLayout.setEnabled(false);
                ((ExplorePagerFragment) getParentFragment()).disablePager();
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // Requests fresh favourites on every start; the response comes back as a
        // FavouritesRadiosJob.Response event handled below.
        GaltetroJobManager.getInstance(getActivity()).addJob(new FavouritesRadiosJob(getActivity()));

        // Paired with unregister in onStop, so events are handled only while the fragment is
        // started.
        EventBus.getDefault().register(this);
        GaltetroUtils.startTrackServices(getActivity(), getClass().getName());
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        GaltetroUtils.stopTrackServices(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only instances created with the galtetro-section flag move the toolbar back when their view
        // is destroyed.
        if (getArguments() != null && getArguments().getBoolean(ARG_GALTETRO_SECTION)) {
            restoreView();
        }
    }

    /***************************************************************
     * Events
     * *************************************************************
     */
    public void onEventMainThread(FavouritesRadiosJob.Response response) {
        // The spinner stops for every response. A connection error shows a toast, and any other
        // status sets the header title by whether top radios were returned; with no network,
        // neither happens.
        mRefreshLayout.setRefreshing(false);

        if(GaltetroUtils.isNetworkAvailable(getActivity())) {
            if(response.getStatus() == ResponseStatus.CONNECTION_ERROR){
                Toast.makeText(getActivity(), getString(R.string.player_connection_error), Toast.LENGTH_SHORT).show();
            }else{
                if(response.isTopCategories()){
                    mHeaderTitle.setText(getResources().getString(R.string.favorite_radios_top));
                }else{
                    mHeaderTitle.setText(getResources().getString(R.string.favorite_radios));
                }
            }
        }
    }

    /***************************************************************
     * Loaders
     * *************************************************************
     */

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Returns null for an unknown id.
        CursorLoader loader = null;

        switch (id) {
            case R.id.radio_categories:
                // Categories sort by their ordenation column, and the radio lists sort by row id.
                loader = new CursorLoader(getActivity(),
                        ContentProvider.createUri(RadioCategory.class, null), null,
                        null, null, "ordenation ASC");
                break;

            case R.id.favourite_radios:
                loader = new CursorLoader(getActivity().getApplication(),
                        ContentProvider.createUri(RadioLike.class, null), null,
                        null, null, "_id ASC");
                break;

            case R.id.top_radios:
                loader = new CursorLoader(getActivity().getApplication(),
                        ContentProvider.createUri(RadioTop.class, null), null,
                        null, null, "_id ASC");
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        switch (cursorLoader.getId()) {
            case R.id.radio_categories:
                // Cursor rows become RadioCategory objects in BuildListJob rather than here.
                if (cursor != null) {
                    GaltetroJobManager.getInstance(getActivity()).addJob(new BuildListJob(cursor));
                }
                break;
            case R.id.favourite_radios:
                // A null or empty favourites cursor switches the header to the top-radios title
                // and starts the top_radios loader, whose result then fills the same adapter with
                // the RadioTop type.
                if (cursor != null && cursor.getCount() > 0) {
                    mFavouritesAdapter.setType(RadioLike.class);
                    mFavouritesAdapter.swapCursor(cursor);
                    mFavouritesAdapter.notifyDataSetChanged();
                    mHeaderTitle.setText(getResources().getString(R.string.favorite_radios));
                }else{
                    mHeaderTitle.setText(getResources().getString(R.string.favorite_radios_top));
                    // initLoader reuses an existing top_radios loader, so repeated empty
                    // favourites results do not create a second one.
                    getLoaderManager().initLoader(R.id.top_radios, null, this);
                }
                break;
            case R.id.top_radios:
                // An empty top-radios cursor leaves the adapter as it was.
                if (cursor != null && cursor.getCount() > 0) {
                    mFavouritesAdapter.setType(RadioTop.class);
                    mFavouritesAdapter.swapCursor(cursor);
                    mFavouritesAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        switch (cursorLoader.getId()) {
            case R.id.radio_categories:
                if (mCategoriesAdapter != null) {
                    // Empties the category row when its cursor is reset.
                    mCategoriesAdapter.swapArrayList(null);
                }
                break;
            case R.id.favourite_radios:
                if(mFavouritesAdapter != null){
                    // Drops the favourites cursor before the loader closes it.
                    mFavouritesAdapter.swapCursor(null);
                }
                break;
        }
    }

    /**
     * Builds the category list from the cursor off the main thread, leaves the cursor to the loader,
     * and then posts the swap to the main thread through mHandler.
     */
    private class BuildListJob extends JobImpl {

        private Cursor cursor;

        protected BuildListJob(Cursor cursor) {
            super(Priority.HIGH);
            this.cursor = cursor;
        }

        @Override
        public void onRun() throws Throwable {
            final ArrayList<RadioCategory> radioCategories = new ArrayList<>();

            // Rewinds first because the loader may deliver a cursor that was already iterated;
            // moveToNext from -1 then visits each row once.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                RadioCategory cat = new RadioCategory();
                cat.loadFromCursor(cursor);
                radioCategories.add(cat);
            }

            // The cursor belongs to the loader, which closes it, so it stays open here.

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The finished list reaches the adapter through mHandler, after the whole
                    // cursor has been read.
                    mCategoriesAdapter.swapArrayList(radioCategories);
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list position counts header views, so they are subtracted: with the one header added
        // above, position 1 is adapter item 0.
        Radiable radio = mFavouritesAdapter.getItem(position - mListView.getHeaderViewsCount());
        PlayerManager.getInstance(getActivity()).play(radio.getRadio());
    }

    @Override
    public void onRefresh() {
        // Same favourites request as in onStart and refreshData.
        GaltetroJobManager.getInstance(getActivity()).addJob(new FavouritesRadiosJob(getActivity()));
    }

    /**
     * Moves the activity toolbar back into header_container at index 0 when it sits under some
     * other parent, then sets the menu_my_content title.
     */
    public void restoreView() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        ViewGroup parent = (ViewGroup) toolbar.getParent();
        if(parent != null && parent.getId() != R.id.header_container){
            parent.removeView(toolbar);
            ((LinearLayout) getActivity().findViewById(R.id.header_container)).addView(toolbar, 0);
        }
        ((MainActivity)getActivity()).getSupportActionBar().setTitle(R.string.menu_my_content);
    }
}
