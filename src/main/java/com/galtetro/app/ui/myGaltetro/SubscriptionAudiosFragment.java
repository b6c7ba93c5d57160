/*
 * Shows the episodes of one podcast subscription, or of all subscriptions when no Subscription
 * argument is given. It also offers filters for order, duration, read state and subcategory, a
 * subscribe toggle and per-subscription download settings. The rows on screen come from cursor
 * loaders over locally stored ActiveAndroid tables. refreshData enqueues a
 * GetSubscriptionAudiosJob, and its EventBus response only updates the refresh spinner and paging
 * through onFinishLoadData. Each filter dialog writes tentative pre* fields when an item is picked
 * and copies them to the active fields only on the positive button, then restarts from page 1.
 * Subscribe and unsubscribe taps only set pending flags, and the matching server job is queued in
 * onDestroyView.
 */
package com.galtetro.app.ui.myGaltetro;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.content.ContentProvider;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.R;
import com.galtetro.app.adapters.AudioAdapter;
import com.galtetro.app.alarm.SubscriptionDownloadAlarm;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.podcast.AddSubscriptionJob;
import com.galtetro.app.api.podcast.DeleteSubscriptionJob;
import com.galtetro.app.api.podcast.GetSubcriptionCategoriesJob;
import com.galtetro.app.api.podcast.GetSubscriptionAudiosJob;
import com.galtetro.app.api.podcast.MarkAsReadSubscriptionJob;
import com.galtetro.app.model.AudioSubscription;
import com.galtetro.app.model.Category;
import com.galtetro.app.model.DownloadSettings;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.Stat;
import com.galtetro.app.model.Subscription;
import com.galtetro.app.model.SubscriptionDownload;
import com.galtetro.app.player.Action;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.SwipeFooterFragment;
import com.galtetro.app.util.GaltetroUtils;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Listado de episodios de una suscripcion
 */
public class SubscriptionAudiosFragment extends SwipeFooterFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Key under which newInstance(Subscription) stores the parcelable subscription. onCreate reads
     * it back; when it is absent, mSubscription stays null and the fragment works in
     * all-subscriptions mode.
     */
    public static final String ARG_SUBSCRIPTION = "subscription";

    private ListView mListView;
    private View mEmptyProgressBar;
    /**
     * Rows come from the subscription_audios loader cursor. Adapter positions exclude the list
     * header views, so onListItemClick subtracts getHeaderViewsCount before calling getItem.
     */
    private AudioAdapter<AudioSubscription> mAdapter;
    private TextView mOrder;
    private View mOrderImage;
    private TextView mButtonSubscribe;

    /**
     * Created by showProgress. The add, delete and audio-list response handlers, and the
     * mark-as-read failure path, dismiss it and set it to null; the null checks there keep a
     * second response from touching a dismissed dialog.
     */
    private ProgressDialog mProgress;

    /**
     * Kept so the categories response can fill in the items of an already open dialog, or dismiss
     * it on failure.
     */
    private MaterialDialog mCategoryDialog;

    /**
     * Active filter values used by refreshData. A null duration means no duration filter.
     * mFilterOrder stays null until resetFilters or the order dialog sets it. For read filtering,
     * refreshData sends the selectedRead index rather than mFilterRead.
     */
    private String mFilterOrder;
    private Integer mFilterDuration;
    private Integer mFilterRead;

    /**
     * Tentative values written by the dialogs' onSelection callbacks. They reach the active fields
     * only when the positive button is pressed, so cancelling a dialog leaves the current filter
     * as it was.
     */
    private String mPreFilterOrder;
    private Integer mPreFilterDuration;
    private Integer mPreFilterRead;

    private TextView mNumAudios;
    private SwipeRefreshLayout mRefreshLayout;

    private Subscription mSubscription;
    private SubscriptionDownload mSubscriptionDownload;

    /**
     * Deferred subscription change. A tap on the button sets one flag and clears the other, so at
     * most one is true. Example: starting subscribed, one tap sets pendingDelete; a second tap
     * sets pendingAdd and clears pendingDelete, so an add job is queued on exit.
     */
    private boolean pendingDelete = false;
    private boolean pendingAdd = false;

    /**
     * Dialog indices picked but not yet confirmed. preSelectedCategory changes only once
     * categories have been loaded, because the category onSelection returns early otherwise.
     */
    private int preSelectedOrder;
    private int preSelectedCategory;
    private int preSelectedDuration;
    private int preSelectedRead;

    /**
     * Confirmed dialog indices. They are passed as the initially checked item when a dialog
     * reopens, and resetFilters puts them back to 0.
     */
    private int selectedOrder;
    private int selectedDuration;
    private int selectedRead;

    /**
     * Filled by the categories response. mCategoriesString holds the matching labels shown in the
     * dialog, so dialog index i maps to mCategories.get(i), and index 0 is treated as no category
     * by the positive callback.
     */
    private ArrayList<Category> mCategories;
    private CharSequence[] mCategoriesString;

    /**
     * selectedCategory is null when index 0 is confirmed; refreshData then sends a null category
     * id.
     */
    private int selectedCategoryIndex;
    private Category selectedCategory;

    /**
     * One listener serves the header controls and the my-audios button, dispatching on the clicked
     * view's id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MaterialDialog materialDialog;
            switch (view.getId()) {
                // Collapses the filter panel and leaves the adapter's delete mode, redrawing the
                // rows if it was on. The subscribe button returns only in single-subscription
                // mode, and resetFilters then clears all four filters and reloads from page 1.
                case R.id.close:
                    mClose.setVisibility(View.GONE);
                    mExpandedFilter.setVisibility(View.GONE);
                    mShowFilter.setVisibility(View.VISIBLE);
                    mSharePodcast.setVisibility(View.VISIBLE);
                    if (mAdapter.isDeleteModeEnabled()) {
                        mAdapter.setDeleteMode(false);
                        getListView().invalidateViews();
                    }
                    if (mSubscription != null)
                        mButtonSubscribe.setVisibility(View.VISIBLE);
                    resetFilters();
                    break;
                case R.id.order:
                case R.id.order_label:
                    // showOrdenationFilter shows its own dialog, whereas the duration and read
                    // helpers return theirs for the caller to show.
                    showOrdenationFilter(getActivity(), selectedOrder);
                    break;
                case R.id.duration:
                    materialDialog = showDurationFilter(getActivity(), selectedDuration);
                    materialDialog.show();
                    break;
                case R.id.show_filter:
                    mClose.setVisibility(View.VISIBLE);
                    mExpandedFilter.setVisibility(View.VISIBLE);
                    mShowFilter.setVisibility(View.GONE);
                    mButtonSubscribe.setVisibility(View.GONE);
                    mNumAudios.setVisibility(View.GONE);
                    mSharePodcast.setVisibility(View.GONE);
                    break;
                case R.id.subcategory:
                    // The dialog opens at once, with a loading label as its only item while
                    // categories are unknown. The categories job is enqueued only while
                    // mCategories is null, and its response fills this open dialog through
                    // mCategoryDialog. In all-subscriptions mode the job gets a null subscription
                    // id.
                    mCategoryDialog = showCategoriesFilter(getActivity(), selectedCategoryIndex);
                    mCategoryDialog.show();
                    if (mCategories == null) {
                        GetSubcriptionCategoriesJob subcriptionCategoriesJob = new GetSubcriptionCategoriesJob(getActivity(), mSubscription != null
                                ? Long.valueOf(mSubscription.getSubscriptionId())
                                : null);
                        GaltetroJobManager.getInstance(getActivity()).addJob(subcriptionCategoriesJob);
                    }
                    break;
                case R.id.buttonSuscribe:
                    // The Boolean tag is the state last set by refreshSubscriptionButton. The
                    // button flips immediately, while the server call waits until onDestroyView.
                    boolean isSuscrito = (Boolean) mButtonSubscribe.getTag();
                    if (isSuscrito) {
                        pendingDelete = true;
                        pendingAdd = false;
                        refreshSubscriptionButton(false);
                    } else {
                        pendingAdd = true;
                        pendingDelete = false;
                        refreshSubscriptionButton(true);
                    }
                    break;
                case R.id.read:
                    materialDialog = showReadFilter(getActivity(), selectedRead);
                    materialDialog.show();
                    break;
                case R.id.myAudiosButton:
                    // Pops this fragment off the back stack and posts GO_TO_DOWNLOADS on the
                    // default EventBus for another subscriber to handle.
                    getFragmentManager().popBackStack();
                    EventBus.getDefault().post(Action.GO_TO_DOWNLOADS);
                    break;

            }
        }
    };
    /**
     * Header views, found in filterHeader by onCreateView. mNoConnectionPlaceholder is switched by
     * onLoadFinished and hidden again by a NETWORK_AVAILABLE event.
     */
    private View mExpandedFilter;
    private View mSharePodcast;
    private View filterHeader;
    private TextView mDuration;
    private TextView mSubcategory;
    private View mShowFilter;
    private View mClose;
    private TextView mRead;
    private ProgressBar progressBar;
    private LinearLayout progressView;
    private View mNoConnectionPlaceholder;

    /**
     * All-subscriptions variant with no arguments. mSubscription stays null, the audio loader has
     * no subscription condition, and the menu comes from menu_subscriptions_audios.
     */
    public static SubscriptionAudiosFragment newInstance() {
        SubscriptionAudiosFragment instance = new SubscriptionAudiosFragment();
        instance.setHasOptionsMenu(true);
        return instance;
    }

    /**
     * Single-subscription variant. The subscription travels as a Parcelable argument, and the
     * options menu is enabled so onCreateOptionsMenu is called.
     */
    public static SubscriptionAudiosFragment newInstance(Subscription subscription) {
        SubscriptionAudiosFragment instance = new SubscriptionAudiosFragment();
        instance.setHasOptionsMenu(true);
        Bundle args = new Bundle();
        args.putParcelable(ARG_SUBSCRIPTION, subscription);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built with no cursor in onCreate rather than onCreateView, so the same adapter is reused
        // across view recreation. Rows arrive later through swapCursor in onLoadFinished.
        mAdapter = new AudioAdapter<AudioSubscription>(getActivity(), null, AudioSubscription.class, R.layout.adapter_audio);
        mAdapter.highlightUnreadAudios();
        if (getArguments() != null)
            mSubscription = getArguments().getParcelable(ARG_SUBSCRIPTION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The value returned by super.onCreateView is not used; this inflated layout is returned
        // instead.
        View view = inflater.inflate(R.layout.fragment_subscription_audios, container, false);

        mListView = (ListView) view.findViewById(android.R.id.list);
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout_listView);
        mEmptyProgressBar = view.findViewById(R.id.emptyViewLayout);
        mNoConnectionPlaceholder =  view.findViewById(R.id.no_connection_placeholder);
        // The empty and no-connection views start hidden. onActivityCreated and onLoadFinished
        // decide when they appear.
        mEmptyProgressBar.setVisibility(View.GONE);
        view.findViewById(R.id.no_connection_layout).setVisibility(View.GONE);

        view.findViewById(R.id.myAudiosButton).setOnClickListener(clickListener);

        // Inflated outside the fragment layout because it is later attached as a list header, not
        // placed in the view tree directly.
        filterHeader = LayoutInflater.from(getActivity()).inflate(R.layout.header_filter_subscribed_audios, null, true);
        mExpandedFilter = filterHeader.findViewById(R.id.filter_expanded);
        mExpandedFilter.setVisibility(View.GONE);

        mShowFilter = filterHeader.findViewById(R.id.show_filter);
        mShowFilter.setOnClickListener(clickListener);
        mClose = filterHeader.findViewById(R.id.close);
        mClose.setVisibility(View.GONE);

        mOrderImage = filterHeader.findViewById(R.id.order);
        mOrder = (TextView) filterHeader.findViewById(R.id.order_label);
        mRead = (TextView) filterHeader.findViewById(R.id.read);
        mButtonSubscribe = (TextView) filterHeader.findViewById(R.id.buttonSuscribe);

        mNumAudios = (TextView) filterHeader.findViewById(R.id.numAudios);
        mSharePodcast = filterHeader.findViewById(R.id.share_podcast);

        // The episode count is shown only for a single subscription. formatAudiosLabel formats the
        // podcast's numaudios value for the numAudiosCount string.
        mNumAudios.setVisibility(mSubscription != null ? View.VISIBLE : View.GONE);
        if (mSubscription != null && mSubscription.getPodcast() != null) {
            String numAudios = GaltetroUtils.formatAudiosLabel(mSubscription.getPodcast().getNumaudios());
            mNumAudios.setText(getString(R.string.numAudiosCount, numAudios));
        }

        mClose.setOnClickListener(clickListener);

        mSubcategory = (TextView) filterHeader.findViewById(R.id.subcategory);
        mSubcategory.setOnClickListener(clickListener);
        mDuration = (TextView) filterHeader.findViewById(R.id.duration);
        mDuration.setOnClickListener(clickListener);
        mRead = (TextView) filterHeader.findViewById(R.id.read);
        mRead.setOnClickListener(clickListener);
        mOrderImage.setOnClickListener(clickListener);
        mOrder.setOnClickListener(clickListener);
        mButtonSubscribe.setOnClickListener(clickListener);
        mSharePodcast.setOnClickListener(clickListener);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cleared on every activity creation, so a flag left from an earlier view does not queue a
        // job when this view is destroyed.
        pendingAdd = false;
        pendingDelete = false;

        // With a podcast, a header with its artwork, loaded into both the foreground and
        // background image views, goes above the filter header. Without one, the empty-progress
        // view is shown instead.
        if (mSubscription != null && mSubscription.getPodcast() != null) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.header_subscribed_audios, null, true);

            Picasso.with(getActivity())
                    .load(mSubscription.getPodcast().getImage())
                    .fit().centerCrop()
                    .into((ImageView) view.findViewById(R.id.audio_image));

            Picasso.with(getActivity())
                    .load(mSubscription.getPodcast().getImage())
                    .fit().centerCrop()
                    .into((ImageView) view.findViewById(R.id.podcastAudioBackground));

            // Headers are added before setListAdapter, as older ListView versions require. The
            // null-adapter check keeps them from being added once an adapter is set.
            if (mListView.getAdapter() == null)
                mListView.addHeaderView(view, null, false);
            mButtonSubscribe.setVisibility(View.VISIBLE);
        } else {
            mEmptyProgressBar.setVisibility(View.VISIBLE);
        }

        // The filter header is added after the podcast header, so it sits second in the list
        // whenever both exist.
        if (mListView.getAdapter() == null)
            mListView.addHeaderView(filterHeader, null, false);

        // Uses the podcast name when present, else the subscription title. The cast assumes the
        // host activity is MainActivity.
        if (mSubscription != null) {
            ((MainActivity) getActivity()).getSupportActionBar().setTitle(mSubscription.getPodcast() != null ? mSubscription.getPodcast().getName() : mSubscription.getTitle());
        } else {
            ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.myGaltetro_subscriptions);
        }

        setListAdapter(mAdapter);
        // An empty StateListDrawable gives the rows no pressed or focused highlight.
        getListView().setSelector(new StateListDrawable());

        // The audio loader runs in both modes. The podcast_subscribed lookup runs only for a
        // single subscription, and download_settings is started later from onLoadFinished.
        getLoaderManager().initLoader(R.id.subscription_audios, null, this);
        if (mSubscription != null)
            getLoaderManager().initLoader(R.id.podcast_subscribed, null, this);

        // Requests the current page from the server at once. The reply arrives in
        // onEventMainThread(GetSubscriptionAudiosJob.Response).
        refreshData();

        // registerSticky hands this fragment the latest sticky event of each subscribed type right
        // away, such as a pending NETWORK_AVAILABLE Action. The isRegistered check prevents a
        // second registration when onActivityCreated runs again.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().registerSticky(this);

        getListView().setVerticalFadingEdgeEnabled(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Tracking starts in onStart and stops in onStop, keyed by this class name.
        GaltetroUtils.startTrackServices(getActivity(), getClass().getName());
    }

    @Override
    public void onStop() {
        super.onStop();
        GaltetroUtils.stopTrackServices(getActivity());
    }

    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mRefreshLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregistered together with the view, because the event handlers update views of this
        // layout.
        EventBus.getDefault().unregister(this);

        // Commits the deferred subscription change only after the user leaves the screen.
        // pendingAdd is checked first, and the job is built from the podcast of mSubscription,
        // which onLoadFinished may have replaced with the stored row.
        if ((pendingAdd || pendingDelete) && mSubscription != null) {
            if (pendingAdd) {
                GaltetroJobManager.getInstance(getActivity()).addJob(new AddSubscriptionJob(getActivity(), mSubscription.getPodcast()));
            } else {
                GaltetroJobManager.getInstance(getActivity()).addJob(new DeleteSubscriptionJob(getActivity(), mSubscription.getPodcast()));
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Maps the list position to an adapter index. For example, with the podcast header and the
        // filter header present, position 2 becomes item 0.
        AudioSubscription audio = mAdapter.getItem(position - getListView().getHeaderViewsCount());
        if (audio != null && audio.getAudio() != null) {
            audio.getAudio().showAudio(getChildFragmentManager());
            GaltetroUtils.disableTemporallyListView(mListView);
        }
    }

    public void onEventMainThread(MarkAsReadSubscriptionJob.Response response) {
        // On success the list reloads from page 1. The progress dialog stays open until the
        // following GetSubscriptionAudiosJob response dismisses it.
        if (response.getStatus() == ResponseStatus.SUCCESS && response.getStat() != Stat.ERROR) {
            mPageIndex = 1;
            refreshData();
        } else {
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }

            Toast.makeText(getActivity(), getString(R.string.player_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    public void onEventMainThread(Action action) {
        switch (action) {
            case NETWORK_AVAILABLE:
                // Removes the sticky Action, so a later registerSticky does not replay it and
                // trigger another refresh. Other Action values are ignored.
                EventBus.getDefault().removeStickyEvent(Action.class);
                mNoConnectionPlaceholder.setVisibility(View.GONE);
                refreshData();
                break;
        }
    }

    public void onEventMainThread(DeleteSubscriptionJob.Response response) {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }

        // Treated as a failure when the status is not SUCCESS, or when a successful response
        // carries Stat.ERROR.
        if (response.getStatus() != ResponseStatus.SUCCESS || response.getStat() == Stat.ERROR)
            Toast.makeText(getActivity(), getString(R.string.player_connection_error), Toast.LENGTH_SHORT).show();
    }


    public void onEventMainThread(AddSubscriptionJob.Response response) {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }

        if (response.getStatus() != ResponseStatus.SUCCESS || response.getStat() == Stat.ERROR)
            Toast.makeText(getActivity(), getString(R.string.player_connection_error), Toast.LENGTH_SHORT).show();
    }


    public void onEventMainThread(GetSubscriptionAudiosJob.Response response) {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }

        mRefreshLayout.setRefreshing(false);

        // A non-empty page reports that more may follow and advances the index. For example, page
        // 1 with results calls onFinishLoadData(SUCCESS, true, 2). An empty or null list stops
        // paging, and a failure keeps the same index so a retry asks for the same page.
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            boolean moreItems = false;
            if (response.getData() != null)
                if (response.getData().size() > 0)
                    moreItems = true;
            onFinishLoadData(response.getStatus(), moreItems, mPageIndex + 1);
        } else {
            onFinishLoadData(response.getStatus(), false, mPageIndex);
        }
    }

    public void onEventMainThread(GetSubcriptionCategoriesJob.Response response) {
        // An open dialog showing the loading label gets the real items in place. The fields are
        // stored so later opens build the dialog with them. On failure mCategories stays null, so
        // the next subcategory tap enqueues the job again.
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            if (mCategoryDialog != null) {
                mCategoryDialog.setItems(response.getDataString());
            }
            mCategories = response.getData();
            mCategoriesString = response.getDataString();
        } else {
            if (mCategoryDialog != null)
                mCategoryDialog.dismiss();
            Toast.makeText(getActivity(), R.string.error_dialog_body, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Restores the defaults: no duration or read filter, date order, category index 0 and page 1.
     * It also resets the header labels and selected states, empties the list, fetches again and
     * re-adds the paging footer.
     */
    public void resetFilters() {
        //Filters
        mFilterDuration = null;
        mFilterRead = null;
        mFilterOrder = "date";
        mPageIndex = 1;

        mRead.setText(getString(R.string.read_filter));

        selectedCategoryIndex = 0;
        selectedOrder = 0;

        selectedCategory = null;
        mOrder.setVisibility(View.GONE);
        mOrderImage.setVisibility(View.VISIBLE);

        mOrder.setText(getString(R.string.date_filter));
        mDuration.setText(getString(R.string.search_filter_duration_title));
        mSubcategory.setText(getString(R.string.search_filter_subcategory_brev));

        selectedDuration = 0;
        selectedRead = 0;

        //Funda la lista i recupera nomes els resultats corresponents a la busqueda
        mAdapter.swapCursor(null);
        // Empties the adapter so old rows disappear until the loader delivers a new cursor.
        mAdapter.notifyDataSetChanged();

        //Resetejem la paginacio
        mMoreItems = false;

        // Clearing the selected state removes the highlighted look from each filter label.
        mRead.setSelected(false);
        mDuration.setSelected(false);
        mOrder.setSelected(false);
        mSubcategory.setSelected(false);

        refreshData();
        // The footer is re-added after the new request is enqueued, since paging was just turned
        // off.
        addFooterView();
    }

    @Override
    protected void refreshData() {
        // Sends the page index, the subscription (null in all-subscriptions mode), the read index,
        // the order string, the category id or null, and the duration value or null.
        GetSubscriptionAudiosJob job = new GetSubscriptionAudiosJob(getActivity(), mPageIndex, mSubscription, selectedRead
                , mFilterOrder, selectedCategory != null ? selectedCategory.getId() : null, mFilterDuration);
        GaltetroJobManager.getInstance(getActivity()).addJob(job);
    }

    // Cursor
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // In all-subscriptions mode the audio loader is built without any where arguments, so it
        // is not limited to one subscription.
        String where = "";
        String[] whereArgs = null;
        CursorLoader cursorLoader = null;

        switch (i){
            case R.id.podcast_subscribed:
                // Looks up the local Subscription row for this podcast id; its presence decides
                // the subscribe button state.
                if (mSubscription != null && mSubscription.getPodcast() != null) {
                    where = "podcast = ?";
                    whereArgs = new String[]{String.valueOf(mSubscription.getPodcast().getId())};
                    cursorLoader = new CursorLoader(getActivity(), ContentProvider.createUri(Subscription.class, null), null, where, whereArgs, null);
                    break;
                }
                // Without a podcast, no subscription lookup loader is created
                break;
            case R.id.subscription_audios:
                if (mSubscription != null) {
                    where = "subscription = ?";
                    whereArgs = new String[]{String.valueOf(mSubscription.getId())};
                }
                // The audio loader is created in both modes, whereas the two other loaders are
                // created only when a subscription is known.
                cursorLoader = new CursorLoader(getActivity(), ContentProvider.createUri(AudioSubscription.class, null), null, where, whereArgs, null);
                break;
            case R.id.download_settings:
                if (mSubscription != null) {
                    where = "subscription = ?";
                    whereArgs = new String[]{String.valueOf(mSubscription.getId())};
                    cursorLoader = new CursorLoader(getActivity(), ContentProvider.createUri(SubscriptionDownload.class, null), null, where, whereArgs, null);
                }
                break;

            default:
                break;
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        switch (cursorLoader.getId()) {
            case R.id.subscription_audios:
                // Flush the cache
                ActiveAndroid.clearCache();
                mAdapter.swapCursor(cursor);
                mAdapter.notifyDataSetChanged();
                // The placeholder appears only when nothing is stored locally and the network is
                // down; rows that are already stored show offline without it.
                if ((cursor == null || cursor.getCount() == 0) && !GaltetroUtils.isNetworkAvailable(getActivity())) {
                    mNoConnectionPlaceholder.setVisibility(View.VISIBLE);
                }else{
                    mNoConnectionPlaceholder.setVisibility(View.GONE);
                }
                break;
            case R.id.podcast_subscribed:
                if (cursor != null && cursor.getCount() > 0) {
                    // A stored row means the podcast is subscribed locally. download_settings
                    // starts only here because its query uses this stored row's id.
                    cursor.moveToFirst();
                    // mSubscription is replaced by the locally stored row. When no row exists it
                    // is kept, so onDestroyView can still queue add or delete jobs.
                    mSubscription = new Subscription(cursor);
                    refreshSubscriptionButton(true);
                    getLoaderManager().initLoader(R.id.download_settings, null, this);
                } else {
                    refreshSubscriptionButton(false);
                }
                ((MainActivity) getActivity()).getSupportActionBar().invalidateOptionsMenu();
                break;
            case R.id.download_settings:
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // Read by showDownloadSettingsDialog. When null, the dialog preselects
                    // position 1 and creates a new row on confirm.
                    mSubscriptionDownload = new SubscriptionDownload(cursor);
                } else {
                    mSubscriptionDownload = null;
                }
            default:
                break;
        }
    }

    /**
     * Sets the text, the background and the Boolean tag that the click listener reads. It sends no
     * job.
     */
    public void refreshSubscriptionButton(boolean isSubscribed) {
        if (isSubscribed) {
            mButtonSubscribe.setText(getString(R.string.podcast_suscribed));
            mButtonSubscribe.setBackgroundResource(R.drawable.orange_button);
            mButtonSubscribe.setTag(true);
        } else {
            mButtonSubscribe.setText(getString(R.string.podcast_not_suscribed));
            mButtonSubscribe.setBackgroundResource(R.drawable.grey_button);
            mButtonSubscribe.setTag(false);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Releases the audio cursor whichever of the three loaders is reset.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu choice depends only on whether a subscription argument was given.
        if (mSubscription != null) {
            inflater.inflate(R.menu.menu_subscriptions, menu);
        } else {
            inflater.inflate(R.menu.menu_subscriptions_audios, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_markAsRead:
                // The blocking dialog stays up until the mark-as-read failure path or the
                // following audio refresh dismisses it. In all-subscriptions mode the job receives
                // a null subscription.
                showProgress();
                GaltetroJobManager.getInstance(getActivity()).addJob(new MarkAsReadSubscriptionJob(getActivity(), mSubscription));
                break;
            case R.id.action_download_settings:
                showDownloadSettingsDialog();
                break;
        }

        // Returns true for every item, including ids not handled above.
        return true;
    }

    /**
     * List positions include the header at position 0, so option k sits at position k+1 and the
     * checked position goes straight to DownloadSettings.fromValue. The default of 1 checks the
     * first option when no row is stored.
     */
    public void showDownloadSettingsDialog() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_fragment_subscriptions_download, null);
        TextView header = (TextView) inflater.inflate(R.layout.subscriptions_download_header, null);
        final ListView listView = (ListView) view.findViewById(android.R.id.list);

        String[] options = getResources().getStringArray(R.array.subscribed_audios_options);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, android.R.id.text1, options);
        listView.addHeaderView(header, null, false);
        listView.setAdapter(adapter);

        listView.setItemChecked(mSubscriptionDownload != null ? mSubscriptionDownload.getDownloadSettings().getValue() : 1, true);

        MaterialDialog materialDialog = new MaterialDialog.Builder(getActivity())
                .title(getString(R.string.subscriptions_download_settings))
                .customView(view, false)
                .positiveText(getString(R.string.ok))
                .negativeText(getString(R.string.cancel))
                .backgroundColor(getResources().getColor(R.color.white))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        int selected = listView.getCheckedItemPosition();
                        // A new row takes lastId from the first listed audio, when there is one,
                        // and is then tied to mSubscription.
                        if (mSubscriptionDownload == null) {
                            mSubscriptionDownload = new SubscriptionDownload();
                            if (mAdapter.getCount() > 0)
                                mSubscriptionDownload.setLastId(mAdapter.getItem(0).getAudio().getId());
                        }
                        mSubscriptionDownload.setDownloadSettings(DownloadSettings.fromValue(selected));
                        mSubscriptionDownload.setSubscription(mSubscription);
                        // Saved with ActiveAndroid before the alarm is touched, so the stored row
                        // already holds the new mode when cancelAlarmIfNoDownloads runs.
                        mSubscriptionDownload.save();

                        // Both download modes schedule the shared SubscriptionDownloadAlarm;
                        // NO_DOWNLOAD only cancels it conditionally, through
                        // cancelAlarmIfNoDownloads.
                        switch (mSubscriptionDownload.getDownloadSettings()) {
                            case DOWNLOAD_ALL:
                            case DOWNLOAD_LAST: {
                                SubscriptionDownloadAlarm.setAlarm(getActivity());
                                break;
                            }
                            case NO_DOWNLOAD:
                                SubscriptionDownloadAlarm.cancelAlarmIfNoDownloads(getActivity());
                                break;
                        }
                    }
                }).build();

        materialDialog.show();
    }

    public void showProgress() {
        // Not cancelable, so it stays until a response handler dismisses it.
        mProgress = new ProgressDialog(getActivity());
        mProgress.setMessage(getString(R.string.dialog_loading));
        mProgress.setIndeterminate(true);
        mProgress.setCancelable(false);
        mProgress.show();
    }

    @Override
    public void onRefresh() {
        // Procedemos a refrescar la lista
        mPageIndex = 1;
        refreshData();
    }


    //FILTROS

    public MaterialDialog showCategoriesFilter(Context context, int selectedIndex) {
        // Until categories load, the only item is a loading label, and onSelection returns false
        // so it cannot be chosen. The positive callback checks bounds against mCategories; for
        // example, confirming index 3 sets selectedCategory to mCategories.get(3), shows its title
        // and marks the label selected.
        MaterialDialog materialDialog = new MaterialDialog.Builder(context)
                .title(getString(R.string.search_filter_subcategory))
                .items(mCategoriesString != null ? mCategoriesString : new CharSequence[]{context.getString(R.string.search_loading)})
                .positiveText(getString(R.string.search_filter_button))
                .negativeText(getString(R.string.search_filter_cancel))
                .alwaysCallSingleChoiceCallback()
                .itemsCallbackSingleChoice(selectedIndex, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        boolean res = false;
                        if (mCategories != null && mCategories.size() > 0) {
                            preSelectedCategory = i;
                            res = true;
                        }
                        return res;
                    }
                })
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        if (mCategories != null && mCategories.size() > preSelectedCategory) {
                            selectedCategoryIndex = preSelectedCategory;
                            if (preSelectedCategory > 0)
                                selectedCategory = mCategories.get(preSelectedCategory);
                            else
                                selectedCategory = null;

                            mPageIndex = 1;
                            // The episode count is hidden because it no longer matches the
                            // filtered list.
                            mNumAudios.setVisibility(View.GONE);
                            mSubcategory.setText(selectedCategory != null ? selectedCategory.getTitle() : getString(R.string.search_filter_subcategory_brev));
                            mAdapter.swapCursor(null);
                            mSubcategory.setSelected(preSelectedCategory == 0 ? false : true);
                            refreshData();
                        }
                    }
                }).build();

        return materialDialog;
    }

    public MaterialDialog showDurationFilter(Context context, int selectedIndex) {
        // onSelection maps the index to a duration value and positive applies it with a label.
        // Index 0 gives null and the default title; index 1 sends 10 with "0 - 10 min"; index 2
        // sends 29 with "0 - 30 min"; index 3 sends 30 with "+30 min".
        MaterialDialog materialDialog = new MaterialDialog.Builder(context)
                .title(getString(R.string.search_filter_duration))
                .items(R.array.search_filter_duration)
                .positiveText(getString(R.string.search_filter_button))
                .negativeText(getString(R.string.search_filter_cancel))
                .alwaysCallSingleChoiceCallback()
                .itemsCallbackSingleChoice(selectedIndex, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        switch (i) {
                            case 0:
                                mPreFilterDuration = null;
                                break;
                            case 1:
                                mPreFilterDuration = 10;
                                break;
                            case 2:
                                mPreFilterDuration = 29;
                                break;
                            case 3:
                                mPreFilterDuration = 30;
                                break;
                        }

                        preSelectedDuration = i;
                        return true;
                    }
                })
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);

                        mFilterDuration = mPreFilterDuration;
                        selectedDuration = preSelectedDuration;
                        mPageIndex = 1;

                        String durationText = getString(R.string.search_filter_duration_title);
                        switch (selectedDuration) {
                            case 0:
                                durationText = getString(R.string.search_filter_duration_title);
                                break;
                            case 1:
                                durationText = "0 - 10 min";
                                break;
                            case 2:
                                durationText = "0 - 30 min";
                                break;
                            case 3:
                                durationText = "+30 min";
                                break;
                        }

                        mNumAudios.setVisibility(View.GONE);
                        mDuration.setText(durationText);
                        mDuration.setSelected(selectedDuration == 0 ? false : true);
                        mAdapter.swapCursor(null);
                        refreshData();
                    }
                }).build();

        return materialDialog;
    }

    public MaterialDialog showReadFilter(Context context, int selectedIndex) {
        // Index 0 clears the read filter and index 1 sets mPreFilterRead to 1, labelled
        // unread_filter. The request itself carries the confirmed index through selectedRead.
        MaterialDialog materialDialog = new MaterialDialog.Builder(context)
                .title(getString(R.string.read_filter_title))
                .items(R.array.read_filter_options)
                .positiveText(getString(R.string.search_filter_button))
                .negativeText(getString(R.string.search_filter_cancel))
                .alwaysCallSingleChoiceCallback()
                .itemsCallbackSingleChoice(selectedIndex, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        switch (i) {
                            case 0:
                                mPreFilterRead = null;
                                break;
                            case 1:
                                mPreFilterRead = 1;
                                break;
                        }

                        preSelectedRead = i;
                        return true;
                    }
                })
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);

                        mFilterRead = mPreFilterRead;
                        selectedRead = preSelectedRead;
                        mPageIndex = 1;

                        if (mFilterRead == null) {
                            mRead.setText(getString(R.string.read_filter));
                        } else {
                            mRead.setText(getString(R.string.unread_filter));
                        }
                        mPageIndex = 1;

                        mNumAudios.setVisibility(View.GONE);
                        mAdapter.swapCursor(null);
                        mRead.setSelected(mFilterRead == null ? false : true);

                        refreshData();
                    }
                }).build();

        return materialDialog;
    }

    public void showOrdenationFilter(Context context, int selectedIndex) {
        // Index 0 selects "date" and index 1 "popular". If positive is pressed with
        // mPreFilterOrder still null, it falls back to "date". Once confirmed, the text label
        // replaces the order icon and stays marked selected even for date order.
        new MaterialDialog.Builder(context)
                .title(getString(R.string.search_filter_ordenation))
                .items(R.array.my_subscriptions_filter_ordenation)
                .positiveText(getString(R.string.ok))
                .negativeText(getString(R.string.search_filter_cancel))
                .alwaysCallSingleChoiceCallback()
                .itemsCallbackSingleChoice(selectedIndex, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        switch (i) {
                            case 0:
                                mPreFilterOrder = "date";
                                break;
                            case 1:
                                mPreFilterOrder = "popular";
                                break;
                        }
                        preSelectedOrder = i;
                        return true;
                    }
                })
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        if (mPreFilterOrder == null) {
                            mPreFilterOrder = "date";
                        }

                        mFilterOrder = mPreFilterOrder;
                        selectedOrder = preSelectedOrder;
                        mOrder.setVisibility(View.VISIBLE);
                        mOrderImage.setVisibility(View.GONE);
                        if (mFilterOrder.equals("date")) {
                            mOrder.setText(getString(R.string.date_filter));
                        } else {
                            mOrder.setText(getString(R.string.popular_filter));
                        }

                        mNumAudios.setVisibility(View.GONE);
                        mPageIndex = 1;
                        mAdapter.swapCursor(null);
                        mOrder.setSelected(true);

                        refreshData();
                    }
                }).build().show();
    }
}
