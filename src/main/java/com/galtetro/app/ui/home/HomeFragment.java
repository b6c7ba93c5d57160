/*
 * Home screen that shows a horizontal carousel of featured items as the header of a list of audio
 * suggestions grouped into sections. refreshData queues jobs for suggestions and the featured
 * gallery, and their EventBus responses switch between the error, no-connection and content views.
 * Two cursor loaders watch the AudioSuggestion and FeaturedGallery content URIs. Featured rows go
 * straight to the header adapter. Suggestion rows are grouped by an UpgradeListJob, which posts
 * its result back through mHandler to setupListView. onCreateView must build the views before
 * onActivityCreated wires the adapters and starts the loaders.
 */
package com.galtetro.app.ui.home;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.activeandroid.content.ContentProvider;
import com.galtetro.app.R;
import com.galtetro.app.adapters.AudioSugestionAdapter;
import com.galtetro.app.adapters.HomeFeaturedAdapter;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.home.GetFeaturedGalleryJob;
import com.galtetro.app.api.home.GetHomeSugestionsJob;
import com.galtetro.app.api.podcast.GetSubscriptionsJob;
import com.galtetro.app.job.JobImpl;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioSuggestion;
import com.galtetro.app.model.Category;
import com.galtetro.app.model.FeaturedGallery;
import com.galtetro.app.model.Priority;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.player.Action;
import com.galtetro.app.player.PlayerManager;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.SwipeRefreshFragment;
import com.galtetro.app.ui.dialog.ContentDialogFragment;
import com.galtetro.app.ui.explore.ExploreSubcategoriesFragment;
import com.galtetro.app.ui.explore.MagazineFragment;
import com.galtetro.app.ui.myGaltetro.MyGaltetroPagerFragment;
import com.galtetro.app.ui.myGaltetro.PlaylistAudiosFragment;
import com.galtetro.app.ui.myGaltetro.PodcastRankingFragment;
import com.galtetro.app.ui.podcast.AudioPodcastListFragment;
import com.galtetro.app.ui.search.SearchFragment;
import com.galtetro.app.ui.settings.FavouriteCategoriesActivity;
import com.galtetro.app.ui.surpriseme.SurpriseFragment;
import com.galtetro.app.util.GaltetroUtils;
import com.galtetro.app.util.SpacesItemDecoration;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeFragment extends SwipeRefreshFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Request code for FavouriteCategoriesActivity; onActivityResult reloads the home data
     * whenever this code comes back, whatever the result code.
     */
    public static final int INTENT_FAVOURITES_CATEGORIES = 0x1;

    /**
     * Built in onCreate, and rebuilt in setupListView if null; UpgradeListJob reads its section
     * map so sections marked -1 stay fully shown.
     */
    private AudioSugestionAdapter mAdapter;
    private HomeFeaturedAdapter mFeaturedAdapter;

    /**
     * Last cursors delivered by the loaders, kept so that onDestroy can close them.
     */
    private Cursor mCursorFeatured;
    private Cursor mCursorSuggestion;

    private SwipeRefreshLayout mRefreshLayout;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private View mHomeContentLayout;
    private View mEmptyViewProgress;
    private View mNoConnectionLayout;
    /**
     * Inflated apart from the main layout and added to mListView as a non-selectable header
     * holding the featured RecyclerView; it takes list position 0, so suggestion positions are
     * shifted by one.
     */
    private View mListHeader;
    private View mNoConnectionPlaceholder;
    private View mHomeProgressBar;
    private View mSuggestionFooter;
    private ListView mListView;
    private View mLoadingFooter;

    /**
     * Set when the carousel starts a snap scroll, so the idle state that ends that snap only
     * clears the flag instead of snapping again.
     */
    private boolean adjustMovement;

    private int duration = Toast.LENGTH_SHORT;

    /**
     * Bound to the looper of the thread that constructs the fragment; job results and the carousel
     * re-enable run there.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts with an empty list; rows arrive only through setupListView after UpgradeListJob
        // has grouped them.
        mAdapter = new AudioSugestionAdapter(getActivity(), new ArrayList<>(), this);
        mFeaturedAdapter = new HomeFeaturedAdapter(getActivity(), null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        mRefreshLayout = view.findViewById(R.id.swipeRefreshLayout_listView);

        // With a null root the attachToRoot flag is ignored, so the header and both footers stay
        // detached until they are added to the list.
        mListHeader = LayoutInflater.from(getActivity()).inflate(R.layout.header_home_suggestion, null, true);
        mRecyclerView = mListHeader.findViewById(R.id.categoriesList);

        mNoConnectionLayout = view.findViewById(R.id.no_connection);
        mHomeContentLayout = view.findViewById(R.id.home_content_layout);
        mEmptyViewProgress = view.findViewById(R.id.emptyViewLayout);
        mHomeProgressBar = view.findViewById(R.id.homeProgressBar);
        mNoConnectionPlaceholder = view.findViewById(R.id.no_connection_placeholder);

        view.findViewById(R.id.myAudiosButton).setOnClickListener(clickListener);
        // Content stays hidden until a loader delivers rows, a featured response succeeds, or
        // refreshData finds no network.
        mHomeContentLayout.setVisibility(View.GONE);

        mLoadingFooter = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading_more, null, true);
        mListView = view.findViewById(android.R.id.list);

        mSuggestionFooter = LayoutInflater.from(getActivity()).inflate(R.layout.footer_home_suggestions, null, true);
        mSuggestionFooter.findViewById(R.id.suggestions_setting).setOnClickListener(clickListener);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both loaders share this fragment as callbacks; onCreateLoader tells them apart by ID,
        // and any ID other than sugestion_provider gets the featured gallery loader.
        getActivity().getSupportLoaderManager().restartLoader(R.id.sugestion_provider, null, this);
        getActivity().getSupportLoaderManager().restartLoader(R.id.loader_featured_gallery_home, null, this);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.menu_galtetro));

        // The header is added before setAdapter, which older ListView versions require;
        // isSelectable false keeps taps on the carousel area out of onListItemClick.
        mListView.addHeaderView(mListHeader, null, false);
        // An empty StateListDrawable draws nothing, so pressed rows show no selector highlight.
        mListView.setSelector(new StateListDrawable());
        mListView.setAdapter(mAdapter);

        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mFeaturedAdapter);
        mFeaturedAdapter.setItemClickListener(featuredClickListener);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new SpacesItemDecoration((int) getResources().getDimension(R.dimen.content_padding)));
        // Snaps the carousel so that a card lines up after each fling or drag.
        mRecyclerView.setOnScrollListener(scrollListener);

        // Runs last, because with no network it toggles views that must already be found.
        refreshData();
    }

    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mRefreshLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A sticky registration also delivers the last sticky event of each subscribed type at
        // once, so a response posted that way while the fragment was stopped is still handled.
        EventBus.getDefault().registerSticky(this);
        // Initialise the track session
        GaltetroUtils.startTrackServices(getActivity(), getClass().getName());
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Stop the track session
        GaltetroUtils.stopTrackServices(getActivity());
    }

    /**
     * Closes the last cursors the loaders delivered, the ones held in mCursorSuggestion and
     * mCursorFeatured.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // release cursor reference
        if (mCursorSuggestion != null)
            mCursorSuggestion.close();
        if (mCursorFeatured != null)
            mCursorFeatured.close();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Subtracts one for the header at position 0; a null item skips the dialog.
        AudioSuggestion audioSuggestion = mAdapter.getItem(position - 1);
        if (audioSuggestion != null) {
            ContentDialogFragment dialog = ContentDialogFragment.newInstance(audioSuggestion.getAudio());
            dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            // show() throws IllegalStateException once the state has been saved; the fallback adds
            // the same dialog under the same tag, committing with state loss allowed.
            try {
                dialog.show(getChildFragmentManager(), "error");
            } catch (IllegalStateException e) {
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.add(dialog, "error");
                ft.commitAllowingStateLoss();
            }
            GaltetroUtils.disableTemporallyListView(mListView);
        }
    }

    /**
     * Adds the suggestion footer only when the list has no footer at all, so it waits until
     * UpgradeListJob's result has removed the loading footer; the preceding remove keeps the same
     * view from being attached twice.
     */
    private void addSuggestionFooter() {
        if (mListView != null && mListView.getFooterViewsCount() == 0) {
            mListView.removeFooterView(mSuggestionFooter);
            mListView.addFooterView(mSuggestionFooter);
        }
    }

    private void removeSuggestionFooter() {
        if (mListView != null) mListView.removeFooterView(mSuggestionFooter);
    }

    /******************EVENTS**************************************/

    public void onEventMainThread(GetHomeSugestionsJob.Response response) {
        // Stops the pull-to-refresh spinner for every status; ERROR shows a toast,
        // CONNECTION_ERROR shows the no-connection layout, and any other status hides it.
        mRefreshLayout.setRefreshing(false);

        if (response.getStatus() == ResponseStatus.ERROR) {
            Toast toast = Toast.makeText(getActivity(), getActivity().getResources()
                    .getString(R.string.erro_job_connection), duration);
            toast.show();
        } else if (response.getStatus() == ResponseStatus.CONNECTION_ERROR)
            mNoConnectionLayout.setVisibility(View.VISIBLE);
        else
            mNoConnectionLayout.setVisibility(View.GONE);
    }

    /**
     * Only NETWORK_AVAILABLE is handled: it requests fresh data and reshows the list that
     * onLoadFinished may have hidden offline; other actions are ignored.
     */
    public void onEventMainThread(Action action) {
        switch (action) {
            case NETWORK_AVAILABLE:
                refreshData();
                mListView.setVisibility(View.VISIBLE);
                mNoConnectionLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Unlike the suggestions handler, this one also hides the empty-state progress, and on success
     * it reveals the content layout even if neither loader has delivered rows yet.
     */
    public void onEventMainThread(GetFeaturedGalleryJob.Response response) {
        if (response.getStatus() == ResponseStatus.ERROR) {
            Toast toast = Toast.makeText(getActivity(), getActivity().getResources()
                    .getString(R.string.erro_job_connection), duration);
            toast.show();
        } else if (response.getStatus() == ResponseStatus.CONNECTION_ERROR) {
            mNoConnectionLayout.setVisibility(View.VISIBLE);
            mEmptyViewProgress.setVisibility(View.GONE);
        } else {
            mNoConnectionLayout.setVisibility(View.GONE);
            mEmptyViewProgress.setVisibility(View.GONE);
            mHomeContentLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A successful subscription fetch makes the list recreate its visible row views, so rows are
     * drawn again from current data.
     */
    public void onEventMainThread(GetSubscriptionsJob.Response response) {
        if (response.getStatus() == ResponseStatus.SUCCESS)
            mListView.invalidateViews();
    }

    /**
     * Only the favourites-categories request triggers a reload, since the chosen categories can
     * change which suggestions come back.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == INTENT_FAVOURITES_CATEGORIES) {
            refreshData();
        }
    }

    /**
     * Drops the result unless the fragment is visible and added. Otherwise it swaps the data while
     * keeping the scroll position: with first visible position 4 whose view top is -30 and list
     * padding 0, the list is restored to position 4 at -30 px. The index counts the header.
     */
    public void setupListView(ArrayList<AudioSuggestion> listAudioSuggestion,
                              HashMap<String, Integer> sections) {
        if (isVisible() && isAdded()) {
            if (mAdapter == null)
                mAdapter = new AudioSugestionAdapter(getActivity(), new ArrayList<>(), this);

            int index = mListView.getFirstVisiblePosition();
            View v = mListView.getChildAt(0);
            int top = (v == null) ? 0 : (v.getTop() - mListView.getPaddingTop());
            mAdapter.swapArrayList(listAudioSuggestion, sections);
            mListView.setSelectionFromTop(index, top);
        }
    }

    /**
     * Pushes featured items into the carousel adapter once the header has been inflated.
     */
    public void setupHeaderView(ArrayList<FeaturedGallery> listFeatured) {
        if (mListHeader != null) {
            mFeaturedAdapter.swapArrayList(listFeatured);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_home, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Opens SurpriseFragment in content_frame on the back stack; other items go to the
            // superclass.
            case R.id.surprise_me: {
                SurpriseFragment f = new SurpriseFragment();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.content_frame, f, null);
                ft.addToBackStack(null);
                ft.commit();
                handled = true;
            }
            break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * With network, both fetch jobs are queued on the application-scoped job manager. Without it,
     * the no-connection layout and placeholder are shown together with the content layout, and the
     * empty progress is hidden.
     */
    public void refreshData() {
        if (GaltetroUtils.isNetworkAvailable(getActivity())) {
            GetHomeSugestionsJob job = new GetHomeSugestionsJob(getActivity());
            GaltetroJobManager.getInstance(getActivity().getApplication()).addJob(job);

            GetFeaturedGalleryJob featuredJob = new GetFeaturedGalleryJob(getActivity());
            GaltetroJobManager.getInstance(getActivity().getApplication()).addJob(featuredJob);
        } else {
            mNoConnectionLayout.setVisibility(View.VISIBLE);
            mEmptyViewProgress.setVisibility(View.GONE);
            mNoConnectionPlaceholder.setVisibility(View.VISIBLE);
            mHomeContentLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pull-to-refresh is enabled only when the list sits exactly at its top. For example, a scroll
     * of one pixel gives a first child top of -1 and disables it, so a downward drag scrolls the
     * list instead. An empty list counts as at the top.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        boolean enable = false;
        int top = mListView.getChildCount() == 0 ? 0 : mListView.getChildAt(0).getTop();
        if (firstVisibleItem == 0 && top == 0)
            enable = true;
        getSwipeRefreshLayout().setEnabled(enable);
    }


    /************* LOADER *************/

    @Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle bundle) {
        // Suggestions are ordered by _id ascending, the same URI and order UpgradeListJob queries,
        // so its grouping follows the rows the loader saw; featured rows use the provider's
        // default order.
        if (loaderID == R.id.sugestion_provider)
            return new CursorLoader(getActivity(),
                    ContentProvider.createUri(AudioSuggestion.class, null),
                    null, null, null, "_id ASC");
        else
            return new CursorLoader(getActivity(),
                    ContentProvider.createUri(FeaturedGallery.class, null),
                    null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A suggestion or featured cursor that is null or empty leaves the views unchanged; the
        // network check after the switch still runs.
        switch (loader.getId()) {
            case R.id.sugestion_provider:
                if (data != null && data.getCount() > 0) {

                    // Groups the rows in a job; the result reaches the list through mHandler.
                    if (isAdded()) {
                        // Only when added, since getActivity() is needed; the job builds the list
                        // in the background instead of here.
                        UpgradeListJob j = new UpgradeListJob(getActivity().getApplicationContext());
                        GaltetroJobManager.getInstance(getActivity()).addJob(j);
                    }

                    mCursorSuggestion = data;
                    mHomeContentLayout.setVisibility(View.VISIBLE);
                    mHomeProgressBar.setVisibility(View.GONE);
                    mEmptyViewProgress.setVisibility(View.GONE);
                    // The loading footer is removed, then added again, so repeated loads never
                    // stack it twice; it stays until UpgradeListJob's posted result removes it. If
                    // only the suggestion footer is present, the remove finds nothing and the
                    // loading footer goes after it.
                    if (mListView.getFooterViewsCount() > 0)
                        mListView.removeFooterView(mLoadingFooter);
                    mListView.addFooterView(mLoadingFooter);
                }
                break;

            case R.id.loader_featured_gallery_home: {
                if (data != null && data.getCount() > 0) {
                    ArrayList<FeaturedGallery> featuredList = new ArrayList<>();
                    // moveToNext starts from the cursor's current position, which is before the
                    // first row on a freshly delivered cursor.
                    while (data.moveToNext()) {
                        featuredList.add(new FeaturedGallery(data));
                    }
                    setupHeaderView(featuredList);
                    mCursorFeatured = data;
                }
                break;
            }
            default:
                break;
        }
        // Runs after either loader: with network the list is shown, and without it the
        // no-connection views replace it.
        if (isAdded()) {
            if (GaltetroUtils.isNetworkAvailable(getActivity()))
                mListView.setVisibility(View.VISIBLE);
            else {
                mListView.setVisibility(View.GONE);
                mNoConnectionLayout.setVisibility(View.VISIBLE);
                mEmptyViewProgress.setVisibility(View.GONE);
                mHomeContentLayout.setVisibility(View.VISIBLE);
                mNoConnectionPlaceholder.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
    }

    /**
     * Uses plain commit(), which throws if the state has already been saved, unlike the carousel's
     * commitAllowingStateLoss.
     */
    public void loadFragment(Fragment fragment) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, fragment, null);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Pull-to-refresh fetches only the suggestions, not the featured gallery.
     */
    @Override
    public void onRefresh() {
        GetHomeSugestionsJob job = new GetHomeSugestionsJob(getActivity());
        GaltetroJobManager.getInstance(getActivity().getApplication()).addJob(job);
        // Clearing the section map means the next UpgradeListJob finds no section marked -1, so
        // every section collapses back to at most three rows.
        if (mAdapter != null)
            mAdapter.setSections(new HashMap<>());
    }

    public void setRefreshing(boolean refreshing) {
        mRefreshLayout.setRefreshing(refreshing);
    }

    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // While the carousel is moving, pull-to-refresh is disabled so horizontal drags cannot
            // start a refresh; it is re-enabled once scrolling is idle.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                if (adjustMovement) {
                    adjustMovement = false;
                    mRefreshLayout.setEnabled(true);
                } else {
                    View firstVisibleView = mLayoutManager.findViewByPosition(mLayoutManager.findFirstVisibleItemPosition());

                    int lastItemPosition = mLayoutManager.findLastCompletelyVisibleItemPosition();

                    // One card step: the card width plus the spacing. For example, a width of 284
                    // px and padding of 16 px give a cellWidth of 300.
                    int cellWidth = getResources().getDimensionPixelSize(R.dimen.featured_list_header_width) + getResources().getDimensionPixelSize(R.dimen.content_padding);

                    // No snapping once the last card is completely visible, so the end of the
                    // carousel is not pulled back.
                    if (lastItemPosition < mFeaturedAdapter.getItemCount() - 1) {
                        // With cellWidth 300, a first card at left -100 is less than half hidden
                        // (-100 > -150), so scrolling by -100 - 16 = -116 brings its left edge
                        // back to 16.
                        if (firstVisibleView.getLeft() > -(cellWidth / 2)) {
                            mRecyclerView.smoothScrollBy(firstVisibleView.getLeft() - getResources().getDimensionPixelSize(R.dimen.content_padding), 0);
                        } else {
                            // A card more than half hidden is scrolled by its right edge, moving
                            // it fully off the left side.
                            mRecyclerView.smoothScrollBy(firstVisibleView.getRight(), 0);
                        }
                        adjustMovement = true;
                    }
                    mRefreshLayout.setEnabled(true);
                }
            } else
                mRefreshLayout.setEnabled(false);
        }
    };

    /**
     * Expects each carousel view's tag to hold its FeaturedGallery and switches on its type. Most
     * types replace content_frame on the back stack with state loss allowed; RADIO starts playback
     * instead; types without a case do nothing.
     */
    View.OnClickListener featuredClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FeaturedGallery item = (FeaturedGallery) v.getTag();
            switch (item.getType()) {
                case AUDIO:
                    Audio audio = item.getAudio();
                    if (audio != null) {
                        // The dialog is tagged with this fragment's ID as a string; afterwards the
                        // carousel is disabled and re-enabled 250 ms later.
                        ContentDialogFragment.showDialog(getChildFragmentManager(), item.getAudio(), String.valueOf(getId()));
                        disableMilliRecyclerView.run();
                    }
                    break;

                case PODCAST:
                    if (item.getPodcast() != null)
                        getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).
                                replace(R.id.content_frame, AudioPodcastListFragment.newInstance(item.getPodcast(), false)).commitAllowingStateLoss();
                    break;

                case LIST:
                    if (item.getPlaylist() != null) {
                        Fragment f = PlaylistAudiosFragment.newInstance(item.getPlaylist());
                        getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_frame, f).commitAllowingStateLoss();
                    }
                    break;

                case RADIO:
                    if (item.getRadio() != null) {
                        PlayerManager.getInstance(getActivity()).play(item.getRadio());
                    }
                    break;
                case SUBCATEGORY:
                    if (item.getIdSubcategory() != null) {
                        // The subcategory is looked up by ID, and nothing opens if it is not
                        // found.
                        Category cat = Category.getSubcategory(getActivity(), item.getIdSubcategory());
                        if (cat != null) {
                            Fragment f = ExploreSubcategoriesFragment.newInstance(cat);
                            getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_frame, f).commitAllowingStateLoss();
                        }
                    }
                    break;
                case SURPRISEME:
                    getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).
                            replace(R.id.content_frame, SurpriseFragment.newInstance(true, 0)).commitAllowingStateLoss();
                    break;
                case SEARCH:
                    getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).
                            replace(R.id.content_frame, SearchFragment.newInstance(item.getSearch(), true)).commitAllowingStateLoss();
                    break;
                case MAGAZINE:
                    getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).
                            replace(R.id.content_frame, MagazineFragment.newInstance(true)).commitAllowingStateLoss();
                    break;
                case RANKING:
                    getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).
                            replace(R.id.content_frame, PodcastRankingFragment.newInstance(false)).commitAllowingStateLoss();
                    break;
            }
        }
    };

    Runnable enableRecycler = new Runnable() {
        @Override
        public void run() {
            mRecyclerView.setEnabled(true);
        }
    };

    /**
     * Disables the carousel and queues enableRecycler on mHandler to run 250 ms later.
     */
    Runnable disableMilliRecyclerView = new Runnable() {
        @Override
        public void run() {
            mRecyclerView.setEnabled(false);
            mHandler.postDelayed(enableRecycler, 250);
        }
    };

    /**
     * Shared by the footer's suggestions-settings button and the My Audios button; the latter
     * expects the host activity to be MainActivity.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.suggestions_setting:
                    startActivityForResult(new Intent(getActivity(), FavouriteCategoriesActivity.class), INTENT_FAVOURITES_CATEGORIES);
                    break;
                case R.id.myAudiosButton:
                    ((MainActivity) getActivity()).loadFragment(MyGaltetroPagerFragment.class, 0);
                    break;
            }
        }
    };

    /**
     * Builds the flat suggestion list and its section map from the suggestion rows. Each section
     * shows up to three rows, or all of them when the adapter's map already marks that section -1.
     */
    private class UpgradeListJob extends JobImpl {
        /**
         * The application context passed from onLoadFinished, which outlives the activity while
         * the job runs.
         */
        private Context context;

        protected UpgradeListJob(Context context) {
            super(Priority.HIGH);
            this.context = context;
        }

        @Override
        public void onRun() throws Throwable {
            // Its own cursor, read on the job's thread, which no newer load or onDestroy can close
            // under it. Same rows and order as the loader's.
            Cursor cursor = context.getContentResolver().query(
                    ContentProvider.createUri(AudioSuggestion.class, null), null, null, null, "_id ASC");
            // Rows with audio seen so far in the current section. For rows A, A, A, A, B, the
            // fourth A finds count 3 and is left out unless A is marked -1; the map ends with A
            // mapped to 3 and B mapped to 0.
            int count = 0;
            HashMap<String, Integer> currentSections;

            if (mAdapter != null)
                currentSections = mAdapter.getSections();
            else
                currentSections = new HashMap<>();

            ArrayList<AudioSuggestion> listAudioSuggestion = new ArrayList<>();

            AudioSuggestion item;
            // Maps each section to its row count minus one, or to -1 when fully shown. A section
            // is first entered only by its second row, or by its first row when a new section
            // starts, so a single-row opening section gets no entry.
            HashMap<String, Integer> sections = new HashMap<>();

            // The first row gets the same null-audio check that later rows get.
            if (cursor != null && cursor.moveToFirst()) {
                item = new AudioSuggestion(cursor);
                String suggestion = item.getSection();
                if (item.getAudio() != null) {
                    listAudioSuggestion.add(item);
                    count++;
                }
                // Rows with a null audio are skipped and neither count nor start a section.
                while (cursor.moveToNext()) {
                    item = new AudioSuggestion(cursor);
                    if (item.getAudio() != null) {
                        if (TextUtils.equals(suggestion, item.getSection())) {

                            if (count < 3) {
                                listAudioSuggestion.add(item);
                                sections.put(suggestion, count);
                            } else {

                                // Expansion state is read from the adapter's map as it was when
                                // the job began, keyed by section name.
                                if (currentSections != null && currentSections.containsKey(item.getSection())
                                        && currentSections.get(item.getSection()) == -1) {
                                    listAudioSuggestion.add(item);
                                    sections.put(suggestion, -1);
                                } else {
                                    sections.put(suggestion, count);
                                }
                            }
                            count++;
                        } else {
                            // A new section name resets the count and always keeps its first row.
                            suggestion = item.getSection();
                            count = 0;
                            sections.put(suggestion, count);
                            listAudioSuggestion.add(item);
                            count++;
                        }
                    }
                }
            }
            // The cursor is closed before posting, because only the built lists cross into the
            // handler.
            if (cursor != null) cursor.close();

            // View changes go through mHandler, onto its thread. The loading footer is removed
            // first, with any exception printed and ignored; only then can addSuggestionFooter
            // find no footers; setupListView then drops the data if the fragment is not visible.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListView.getFooterViewsCount() > 0 && mLoadingFooter != null)
                        try {
                            mListView.removeFooterView(mLoadingFooter);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    addSuggestionFooter();
                    setupListView(listAudioSuggestion, sections);
                }
            });
        }
    }
}
