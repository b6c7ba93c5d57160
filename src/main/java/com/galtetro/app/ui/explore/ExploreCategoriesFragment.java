/*
 * Builds the explore screen: a ListView of favourite categories, with a horizontal RecyclerView of
 * categories from ExploreCategoriesAdapter as its non-selectable header. onStart queues a
 * FavouritesCategoriesJob. A CursorLoader over Category rows with favourite=1 fills the favourites
 * adapter, and job responses arrive through EventBus on the main thread to stop the refresh
 * spinner, show a toast or clear the list. Clicking a favourite row or a header category asks the
 * enclosing FragmentContainer to swap in ExploreSubcategoriesFragment. Views inflated in
 * onCreateView are wired up in onActivityCreated, and EventBus registration lasts from onStart to
 * onStop.
 */
package com.galtetro.app.ui.explore;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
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
import android.widget.Toast;

import com.activeandroid.content.ContentProvider;
import com.galtetro.app.R;
import com.galtetro.app.adapters.ExploreCategoriesAdapter;
import com.galtetro.app.adapters.FavouriteCategoriesAdapter;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.explore.FavouritesCategoriesJob;
import com.galtetro.app.model.Category;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.player.Action;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.QuickSwipeFragment;
import com.galtetro.app.util.FragmentUtils;
import com.galtetro.app.util.GaltetroUtils;
import com.galtetro.app.util.SpacesItemDecoration;
import com.galtetro.app.util.SwipeToRefreshUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Main explore fragment
 */
public class ExploreCategoriesFragment extends QuickSwipeFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, ListView.OnItemClickListener {

    /**
     * Checked in onDestroyView to decide whether the toolbar is moved back by restoreView.
     */
    private static final String ARG_GALTETRO_SECTION = "galtetro_section";
    /**
     * Read into the inherited mTabPosition in onActivityCreated.
     */
    private static final String ARG_POSITION = "position";

    private ListView mListView;
    private View mEmptyView;
    private FavouriteCategoriesAdapter mFavouritesAdapter;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private ExploreCategoriesAdapter mCategoriesAdapter;
    /**
     * Set when the scroll listener starts a snapping smoothScrollBy, so the IDLE event that ends
     * that snap is not snapped again.
     */
    private boolean adjustMovement;
    private SwipeRefreshLayout mRefreshLayout;
    private View mListHeader;

    /**
     * Only the position is stored. ARG_GALTETRO_SECTION is absent, so getBoolean returns false and
     * restoreView is skipped on destroy.
     */
    public static ExploreCategoriesFragment newInstance(int tabsPosition) {
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, tabsPosition);

        ExploreCategoriesFragment fragment = new ExploreCategoriesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * ARG_POSITION is absent here, so getInt returns 0 and mTabPosition becomes 0.
     */
    public static ExploreCategoriesFragment newInstance(boolean isFromGalteTro) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_GALTETRO_SECTION, isFromGalteTro);

        ExploreCategoriesFragment fragment = new ExploreCategoriesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is created once per fragment instance, so a recreated view reuses it along
        // with its last categories.
        mFavouritesAdapter = new FavouriteCategoriesAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_explore_categories, container, false);

        mListView = (ListView) view.findViewById(android.R.id.list);
        mEmptyView = view.findViewById(android.R.id.empty);
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout_listView);

        // With a null root, LayoutInflater ignores attachToRoot and returns the header view
        // unattached, ready for addHeaderView.
        mListHeader = getActivity().getLayoutInflater().inflate(R.layout.header_explore_categories, null, true);
        mRecyclerView = (RecyclerView) mListHeader.findViewById(R.id.categoriesList);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mTabPosition = args.getInt(ARG_POSITION);
        }

        // The header is added before setAdapter because older ListView versions reject headers
        // added afterwards. Passing isSelectable false keeps header clicks out of onItemClick.
        mListView.addHeaderView(mListHeader, null, false);
        // An empty StateListDrawable removes the visible row selector highlight.
        mListView.setSelector(new StateListDrawable());
        mListView.setEmptyView(mEmptyView);
        mListView.setAdapter(mFavouritesAdapter);
        mListView.setOnItemClickListener(this);

        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mCategoriesAdapter = new ExploreCategoriesAdapter(getActivity());
        mRecyclerView.setAdapter(mCategoriesAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mCategoriesAdapter.setItemClickListener(categoryClickListener);
        mRecyclerView.addItemDecoration(new SpacesItemDecoration((int) getResources().getDimension(R.dimen.content_padding)));
        mRecyclerView.setOnScrollListener(scrollListener);

        // initLoader reuses an existing loader with this id, so onLoadFinished may be called with
        // an already delivered cursor.
        getLoaderManager().initLoader(R.id.explore_categories, null, this);
        SwipeToRefreshUtils.setProgressViewOffset(getResources().getDimensionPixelSize(R.dimen.swipe_offset), getResources().getDimensionPixelSize(R.dimen.swipe_distance), getSwipeRefreshLayout());

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.menu_explore));
    }

    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mRefreshLayout;
    }

    @Override
    protected void refreshData() {
        // Also called when the network comes back, from the Action event handler.
        GaltetroJobManager.getInstance(getActivity()).addJob(new FavouritesCategoriesJob(getActivity()));
    }

    @Override
    public void onStart() {
        super.onStart();
        GaltetroJobManager.getInstance(getActivity()).addJob(new FavouritesCategoriesJob(getActivity()));
        // A sticky registration immediately delivers the last sticky Action, so a
        // NETWORK_AVAILABLE posted while stopped still triggers a refresh.
        EventBus.getDefault().registerSticky(this);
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

        // Only instances made with newInstance(true) move the toolbar back.
        if (getArguments() != null && getArguments().getBoolean(ARG_GALTETRO_SECTION)) {
            restoreView();  // Moves the toolbar back into the header container
        }
    }

    public void onEventMainThread(Action action) {
        // Only NETWORK_AVAILABLE is handled. Other actions are ignored.
        switch (action) {
            case NETWORK_AVAILABLE:
                // The sticky event is removed so the next registerSticky does not trigger another
                // refresh.
                EventBus.getDefault().removeStickyEvent(Action.class);
                refreshData();
                break;
        }
    }

    public void onEventMainThread(FavouritesCategoriesJob.Response response) {
        // Every response stops the spinner, whatever its status.
        mRefreshLayout.setRefreshing(false);

        // Without network, nothing else happens. A successful response with data changes nothing
        // here either, because the list is filled only by onLoadFinished.
        if (GaltetroUtils.isNetworkAvailable(getActivity())) {
            if (response.getStatus() == ResponseStatus.CONNECTION_ERROR) {
                Toast.makeText(getActivity(), getString(R.string.player_connection_error), Toast.LENGTH_SHORT).show();
            } else if (response.getData() == null || response.getData().size() == 0) {
                // An empty response clears the list. onLoadFinished ignores empty cursors, so
                // without this step rows that are no longer valid would stay.
                mFavouritesAdapter.setFavouriteCategories(new ArrayList<Category>());
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // The selection binds "1" to favourite. Because every matching row has favourite=1, the
        // first sort key ties and rows come out by ordenation ascending, for example 3, 1, 2
        // becomes 1, 2, 3.
        String where = "favourite=?";
        String[] params = {"1"};
        return new CursorLoader(getActivity(), ContentProvider.createUri(Category.class, null), null, where, params, "favourite DESC, ordenation ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // A null or empty cursor leaves the adapter unchanged. Only the Response handler clears
        // it.
        if (cursor != null && cursor.getCount() > 0) {
            ArrayList<Category> categories = new ArrayList<Category>();
            // The cursor is rewound first because a redelivered cursor may not be positioned
            // before the first row.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                categories.add(new Category(cursor));
            }
            mFavouritesAdapter.setFavouriteCategories(categories);
        }
    }

    /**
     * The adapter holds Category objects built from the cursor, not the cursor itself, so nothing
     * needs releasing.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The Category is taken from the row view's tag rather than from the position, so the
        // header's offset in the position does not matter.
        Category category = (Category) view.findViewById(R.id.categoryName).getTag();

        if (category != null) {
            // When subcategories are present, the Category is reloaded by id through
            // Category.getCategory before being passed on.
            if (category.getSubCategories() != null) {
                category = Category.getCategory(getActivity(), category.getId());
            }

            // If no FragmentContainer parent is found, the click does nothing.
            FragmentUtils.FragmentContainer container = FragmentUtils
                    .getParent(ExploreCategoriesFragment.this, FragmentUtils.FragmentContainer.class);
            if (container != null) {
                container.changeFragment(ExploreCategoriesFragment.this, ExploreSubcategoriesFragment.newInstance(category));
            }
        }
    }

    @Override
    public void onRefresh() {
        GaltetroJobManager.getInstance(getActivity()).addJob(new FavouritesCategoriesJob(getActivity()));
    }

    /**
     * Moves the activity toolbar back to index 0 of header_container when it sits in another
     * parent, then sets the title to the my-content string. The title is set even when no move is
     * needed.
     */
    public void restoreView() {
        Activity activity = getActivity();
        if (activity != null) {
            Toolbar toolbar = ((Toolbar) activity.findViewById(R.id.toolbar));
            ViewGroup parent = (ViewGroup) toolbar.getParent();
            if (parent != null && parent.getId() != R.id.header_container) {
                parent.removeView(toolbar);
                LinearLayout container = (LinearLayout) activity.findViewById(R.id.header_container);
                if (container != null) {
                    container.addView(toolbar, 0);
                }
            }

            ((MainActivity) activity).getSupportActionBar().setTitle(R.string.menu_my_content);
        }
    }

    View.OnClickListener categoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is passed on as it is, without a null check.
            Category category = (Category) v.getTag();

            FragmentUtils.FragmentContainer parent = FragmentUtils
                    .getParent(ExploreCategoriesFragment.this, FragmentUtils.FragmentContainer.class);
            if (parent != null) {
                parent.changeFragment(ExploreCategoriesFragment.this, ExploreSubcategoriesFragment.newInstance(category));
            }
        }
    };

    /**
     * Snaps the header list to cell boundaries and, while it scrolls, blocks the swipe-refresh and
     * the parent pager.
     */
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // The parent fragment must be an ExplorePagerFragment or null, otherwise this cast
            // throws.
            ExplorePagerFragment parent = (ExplorePagerFragment) getParentFragment();
            if (parent != null) {
                // The pager is enabled on every state change first. The non-IDLE branch below
                // disables it again.
                parent.enablePager();
            }
            if (newState == RecyclerView.SCROLL_STATE_IDLE) { // No se esta moviendo
                if (adjustMovement) { // Se ha ejecutado smoothScrollBy en el ultimo scroll
                    adjustMovement = false;
                    mRefreshLayout.setEnabled(true);
                } else {
                    // The snap works from the first visible cell's edges and from whether the end
                    // of the list is reached.
                    View firstVisibleItem = mLayoutManager.findViewByPosition(mLayoutManager.findFirstVisibleItemPosition());
                    int lastItemPosition = mLayoutManager.findLastCompletelyVisibleItemPosition();
                    int cellWidth = getResources().getDimensionPixelSize(R.dimen.cell_width) + getResources().getDimensionPixelSize(R.dimen.content_padding);

                    // No snap happens once the last item is fully visible, so the list is not
                    // pulled back from its end.
                    if (lastItemPosition < mCategoriesAdapter.getItemCount() - 1) {
                        // For example, with cell_width 100 and content_padding 16, cellWidth is
                        // 116 and the threshold is -58. A left edge of -40 passes, so the list
                        // scrolls by -56 and the cell starts at the padding. A left edge of -70
                        // with a right edge of 30 scrolls by 30, which brings that cell's right
                        // edge to 0.
                        if (firstVisibleItem.getLeft() > -(cellWidth / 2)) {
                            mRecyclerView.smoothScrollBy(firstVisibleItem.getLeft() - getResources().getDimensionPixelSize(R.dimen.content_padding), 0); // Para tener el padding
                        } else {
                            mRecyclerView.smoothScrollBy(firstVisibleItem.getRight(), 0);
                        }
                        // Marks the next IDLE event as the end of this snap.
                        adjustMovement = true;
                    }
                    mRefreshLayout.setEnabled(true);
                    if (parent != null) {
                        parent.enablePager();
                    }
                }
            } else {
                // While the list is dragged or settling, pull-to-refresh and the pager are
                // disabled so horizontal swipes stay in the header.
                mRefreshLayout.setEnabled(false);
                if (parent != null) {
                    parent.disablePager();
                }
            }
        }
    };
}
