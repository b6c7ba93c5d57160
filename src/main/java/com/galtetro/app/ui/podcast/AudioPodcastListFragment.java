/*
 * Shows the episodes of one podcast as a paged, filterable list under a header with artwork, a
 * subscribe button, sharing and donation. Three cursor loaders read local rows. The podcast's
 * AudioPodcast rows fill the AudioAdapter, its Subscription row drives the subscribe button and
 * options menu, and that subscription's SubscriptionDownload row backs the download settings
 * dialog. Network work goes through GaltetroJobManager jobs, whose responses come back on the main
 * thread through EventBus while the fragment is started. The page and filter fields are shared by
 * every GetAudiosByPodcastJob request, and each filter dialog stages its choice until its positive
 * button commits it and restarts at page one.
 */
package com.galtetro.app.ui.podcast;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.content.ContentProvider;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.R;
import com.galtetro.app.adapters.AudioAdapter;
import com.galtetro.app.alarm.SubscriptionDownloadAlarm;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.podcast.AddSubscriptionJob;
import com.galtetro.app.api.podcast.DeleteSubscriptionJob;
import com.galtetro.app.api.podcast.GetAudiosByPodcastJob;
import com.galtetro.app.api.podcast.MarkAsReadSubscriptionJob;
import com.galtetro.app.api.search.SearchSubcatJob;
import com.galtetro.app.model.AudioDate;
import com.galtetro.app.model.AudioPodcast;
import com.galtetro.app.model.Category;
import com.galtetro.app.model.DownloadSettings;
import com.galtetro.app.model.Podcast;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.Stat;
import com.galtetro.app.model.Subscription;
import com.galtetro.app.model.SubscriptionDownload;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.player.Action;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.SwipeFooterFragment;
import com.galtetro.app.ui.myGaltetro.MyGaltetroPagerFragment;
import com.galtetro.app.util.GaltetroUtils;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the loader callbacks for its three cursors and the item click listener for the
 * episode list; swipe refresh and paging hooks are overrides of SwipeFooterFragment.
 */
public class AudioPodcastListFragment extends SwipeFooterFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    /**
     * Argument keys for the Parcelable podcast and the flag that makes the adapter highlight
     * unread audios.
     */
    private static final String ARG_PODCAST = "podcast";
    private static final String ARG_HIGHLIGHT_UNREAD = "unread";

    /**
     * Set from the podcast_subscribed loader and null when the podcast has no local Subscription
     * row, which also keeps the subscriptions options menu from being inflated.
     */
    private Subscription mSubscription;
    private Podcast mPodcast;
    /**
     * Download preferences of mSubscription, loaded by the download_settings loader; null until
     * such a row exists, in which case the settings dialog creates one on OK.
     */
    private SubscriptionDownload mSubscriptionDownload;
    private AudioAdapter<AudioPodcast> mAdapter;
    private LinearLayout mListHeader;
    private ImageView mBackgroundImage;
    private ImageView mPodcastImage;
    private TextView mSubcategory;
    private TextView mNumAudios;
    private View mButtonFilter;
    private TextView mSubscribeButton;
    private TextView mDate;
    private TextView mOrder;
    private View mOrderImage;
    private View mFilterLayout;
    private View mNoFilterLayout;
    private TextView mDuration;
    private View mClose;
    private View mDonationView;
    private SwipeRefreshLayout mRefreshLayout;
    private View mDonateButton;
    private View mNoConnectionLayout;
    private View mEmptyViewProgress;
    private View mNoConnectionPlaceholder;
    /**
     * Page number sent with each GetAudiosByPodcastJob; it starts at 1, goes back to 1 on every
     * filter change and on pull-to-refresh, and is advanced only by refreshData.
     */
    private int mPage = 1;
    /**
     * Applied filter values passed to every request; null means that filter is off.
     */
    private String mFilterDuration;
    private String mFilterDate;
    private String mFilterOrder;
    /**
     * Applied and staged indexes of the order dialog. Each tap writes the staged one, and only the
     * positive button copies it into the applied one, so Cancel leaves the active order as it was.
     */
    private int selectedOrder, preSelectedOrder;
    private String mPreFilterOrder;
    /**
     * Applied and staged duration indexes, 0 meaning no duration filter; same staging rule as the
     * order pair.
     */
    private int selectedDuration, preSelectedDuration;
    private String mPreFilterDuration;
    /**
     * Applied and staged date indexes, 0 meaning no date filter; same staging rule as the order
     * pair.
     */
    private int selectedDate, preSelectedDate;
    private String mPreFilterDate;
    /**
     * Staged category index, written only once categories have loaded.
     */
    private int preSelectedCategory;
    /**
     * Committed category index, used to preselect the category dialog.
     */
    private int selectedCategoryIndex;
    /**
     * Categories from SearchSubcatJob and their display labels, kept in parallel so a dialog index
     * picks the matching Category; both stay null until a successful response.
     */
    private ArrayList<Category> mCategories;
    private CharSequence[] mCategoriesString;
    /**
     * Category passed to the job; null both before any choice and after index 0 is committed.
     */
    private Category selectedCategory;
    /**
     * Set once the donate button has been revealed so later cursor loads do not repeat the check.
     */
    private boolean mDonationHeaderAdded;
    /**
     * Category dialog last opened, kept so a SearchSubcatJob response arriving later can replace
     * its placeholder items or dismiss it on failure.
     */
    private MaterialDialog mCategoryDialog;

    /**
     * Blocking progress dialog shared by the subscribe, unsubscribe and mark-as-read jobs; each of
     * their response handlers dismisses and clears it.
     */
    private ProgressDialog mProgress;

    /**
     * Factory method to create a new instance of this fragment using the provided parameters.
     *
     * @return A new instance of fragment AudioPodcastListFragment.
     */
    public static AudioPodcastListFragment newInstance(Podcast podcast, boolean highlightUnread) {
        // The podcast travels as a Parcelable argument so onCreate and onActivityCreated can read
        // it back after the fragment is recreated.
        Bundle arguments = new Bundle();
        arguments.putParcelable(ARG_PODCAST, podcast);
        arguments.putBoolean(ARG_HIGHLIGHT_UNREAD, highlightUnread);

        AudioPodcastListFragment fragment = new AudioPodcastListFragment();
        fragment.setArguments(arguments);
        fragment.setHasOptionsMenu(true);
        return fragment;
    }

    /**
     * Builds the same arguments as the two-argument overload but does not call setHasOptionsMenu
     * here; onCreateView turns the options menu on for every instance.
     */
    public static AudioPodcastListFragment newInstance(Podcast podcast, boolean highlightUnread,boolean hideToolbar) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(ARG_PODCAST, podcast);
        arguments.putBoolean(ARG_HIGHLIGHT_UNREAD, highlightUnread);

        AudioPodcastListFragment fragment = new AudioPodcastListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mPodcast = getArguments().getParcelable(ARG_PODCAST);
        }
        // Index 1 is the order dialog's initial choice, the same value resetFilters restores.
        selectedOrder =1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_podcast, container, false);
        // Header views are inflated without a parent because ListView.addHeaderView attaches them
        // in onActivityCreated.
        mListHeader = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.header_podcast_audios, null);
        mBackgroundImage = (ImageView) mListHeader.findViewById(R.id.podcastAudioBackground);
        mPodcastImage = (ImageView) mListHeader.findViewById(R.id.audio_image);
        mButtonFilter = mListHeader.findViewById(R.id.buttonFilter);
        mSubscribeButton = (TextView) mListHeader.findViewById(R.id.buttonSuscribe);
        mFilterLayout = mListHeader.findViewById(R.id.filterLayout);
        mNoFilterLayout = mListHeader.findViewById(R.id.noFilterLayout);
        mDate = (TextView) mListHeader.findViewById(R.id.date);
        mOrder = (TextView) mListHeader.findViewById(R.id.order_label);
        mOrderImage = mListHeader.findViewById(R.id.order);
        mDuration = (TextView) mListHeader.findViewById(R.id.duration);
        mClose = mListHeader.findViewById(R.id.close);
        mNumAudios = (TextView)mListHeader.findViewById(R.id.numAudios);
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout_listView);
        mDonationView = getActivity().getLayoutInflater().inflate(R.layout.header_donation, null);
        mDonateButton = mDonationView.findViewById(R.id.donateButton);
        // The donate button stays hidden until onLoadFinished sees a first audio flagged as a
        // donation.
        mDonateButton.setVisibility(View.GONE);

        mSubcategory = (TextView) mListHeader.findViewById(R.id.subcategory);
        mListHeader.findViewById(R.id.share_podcast).setOnClickListener(onClickListener);
        // The filter bar starts collapsed; the filter button expands it, and the close button
        // collapses it and clears every filter.
        mFilterLayout.setVisibility(View.GONE);
        mNoConnectionLayout = view.findViewById(R.id.no_connection);
        mEmptyViewProgress = view.findViewById(R.id.emptyViewLayout);
        mNoConnectionPlaceholder = view.findViewById(R.id.no_connection_placeholder);
        // The empty-state progress stays hidden; the no-connection views are switched by
        // onActivityCreated, onLoadFinished and the NETWORK_AVAILABLE handler.
        mEmptyViewProgress.setVisibility(View.GONE);

        view.findViewById(R.id.myAudiosButton).setOnClickListener(onClickListener);
        mClose.setOnClickListener(onClickListener);
        mDuration.setOnClickListener(onClickListener);
        mOrder.setOnClickListener(onClickListener);
        mOrderImage.setOnClickListener(onClickListener);
        mDate.setOnClickListener(onClickListener);
        mButtonFilter.setOnClickListener(onClickListener);
        mSubscribeButton.setOnClickListener(onClickListener);
        mDonateButton.setOnClickListener(onClickListener);

        mSubcategory.setOnClickListener(onClickListener);

        setHasOptionsMenu(true);

        return view;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reads the podcast from the arguments again before the title and header are built from
        // it.
        if (getArguments() != null) {
            mPodcast = getArguments().getParcelable(ARG_PODCAST);
        }
        if (mPodcast != null) {
            ((MainActivity) getActivity()).getSupportActionBar().setTitle(mPodcast.getName());
        }
        initHeader();

        // Both headers are added before setAdapter, which older ListView versions require.
        // Together they shift every item position by two, which onItemClick undoes.
        getListView().addHeaderView(mListHeader);
        getListView().addHeaderView(mDonationView);
        getListView().setOnItemClickListener(this);

        mAdapter = new AudioAdapter<>(getActivity(), null, AudioPodcast.class, R.layout.adapter_audio);
        // Unread highlighting is chosen once from the argument flag, before the adapter is
        // attached.
        if (getArguments() != null && getArguments().getBoolean(ARG_HIGHLIGHT_UNREAD)) {
            mAdapter.highlightUnreadAudios();
        }
        getListView().setAdapter(mAdapter);
        // An empty StateListDrawable replaces the default row selector, so tapped rows show no
        // highlight.
        getListView().setSelector(new StateListDrawable());
        // Only the audio list and subscription loaders start here. The download_settings loader is
        // started from onLoadFinished once a subscription row exists, because its query needs
        // mSubscription's id.
        getLoaderManager().initLoader(R.id.podcast_audios_list, null, this);
        getLoaderManager().initLoader(R.id.podcast_subscribed, null, this);

        mPage = 1;
        // The first page is requested only with a connection. Otherwise the no-connection views
        // are shown, and the NETWORK_AVAILABLE handler requests the page later if the list is
        // still empty.
        if (GaltetroUtils.isNetworkAvailable(getActivity())) {
            GaltetroJobManager.getInstance(getActivity()).addJob(new GetAudiosByPodcastJob(getActivity(), mPage, mPodcast, mFilterDate, mFilterDuration, mFilterOrder, selectedCategory));
        }else{
            mNoConnectionLayout.setVisibility(View.VISIBLE);
            mEmptyViewProgress.setVisibility(View.GONE);
            mNoConnectionPlaceholder.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sticky registration also delivers the last sticky event posted before onStart, such as a
        // NETWORK_AVAILABLE action. Unregistering in onStop means no handler runs while the
        // fragment is stopped.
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
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mRefreshLayout;
    }

    @Override
    protected void refreshData() {
        mPage++;
        GaltetroJobManager.getInstance(getActivity()).addJob(new GetAudiosByPodcastJob(getActivity(), mPage, mPodcast, mFilterDate, mFilterDuration, mFilterOrder, selectedCategory));
    }

    /**
     * Clears every filter, restores the header labels and default dialog indexes, empties the list
     * and requests page one again with no category.
     */
    public void resetFilters(){
        mFilterDuration = null;
        mFilterOrder = null;
        mFilterDate = null;
        selectedCategory = null;
        mPage=1;
        mDuration.setText(getString(R.string.search_filter_duration_title));
        mSubcategory.setText(getString(R.string.subcategories));
        mDate.setText(getString(R.string.filter_date));
        mOrder.setVisibility(View.GONE);
        mOrderImage.setVisibility(View.VISIBLE);
        selectedDuration =0;
        selectedOrder =1;
        selectedDate =0;
        selectedCategoryIndex =0;

        // Resets the base class's more-items flag and re-adds its footer, so paging starts over
        // for the unfiltered list.
        mMoreItems = false;
        addFooterView();
        mAdapter.swapCursor(null);
        mAdapter.notifyDataSetChanged();
        mOrder.setSelected(false);
        mDuration.setSelected(false);
        mSubcategory.setSelected(false);
        // Passes null as the category directly; selectedCategory was cleared above, so this
        // matches the other requests.
        GaltetroJobManager.getInstance(getActivity()).addJob(new GetAudiosByPodcastJob(getActivity(), mPage, mPodcast, mFilterDate, mFilterDuration, mFilterOrder, null));

    }

    /**
     * Loads the same podcast image into both the small cover and the background. Without a podcast
     * nothing changes, including the count label.
     */
    public void initHeader() {
        if (mPodcast != null) {
            Picasso.with(getActivity()).load(mPodcast.getImage()).fit().centerCrop().into(mPodcastImage);

            Picasso.with(getActivity()).load(mPodcast.getImage()).fit().centerCrop().into(mBackgroundImage);
            updateNumAudiosLabel();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader loader = null;

        switch (id) {
            case R.id.podcast_audios_list:
                if (mPodcast != null) {
                    String where = "podcast = ?";
                    String[] whereArgs = new String[]{String.valueOf(mPodcast.getId())};
                    loader = new CursorLoader(getActivity(), ContentProvider.createUri(AudioPodcast.class, null), null, where, whereArgs, null);
                }
                break;
            case R.id.podcast_subscribed:
                if (mPodcast != null) {
                    String where = "podcast = ?";
                    String[] whereArgs = new String[]{String.valueOf(mPodcast.getId())};
                    loader = new CursorLoader(getActivity(), ContentProvider.createUri(Subscription.class, null), null, where, whereArgs, null);
                    break;
                }
            // Filters SubscriptionDownload rows by the subscription id, so it is only meaningful
            // after mSubscription is set.
            case R.id.download_settings:
                if (mSubscription != null) {
                    String where = "subscription = ?";
                    String[] whereArgs = new String[]{String.valueOf(mSubscription.getId())};
                    loader = new CursorLoader(getActivity(), ContentProvider.createUri(SubscriptionDownload.class, null), null, where, whereArgs, null);
                }
                break;
            default:
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        switch (cursorLoader.getId()) {
            case R.id.podcast_audios_list:
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        // Only the first row is turned into a model. Its podcast replaces
                        // mPodcast, so the header count and later requests use the stored copy.
                        AudioPodcast firstAudio = new AudioPodcast(cursor);

                        if (firstAudio.getPodcast() != null) {
                            mPodcast = firstAudio.getPodcast();
                        }

                        // Add header donation button if needed.
                        if (!mDonationHeaderAdded && firstAudio.getAudio() != null && firstAudio.getAudio().isDonation()) {
                            mDonateButton.setVisibility(View.VISIBLE);
                            mDonationHeaderAdded = true;
                        }
                    }
                    // The adapter takes the cursor even when it is empty, so an empty query clears
                    // the list. The label is refreshed because mPodcast may have changed above.
                    mAdapter.swapCursor(cursor);
                    mAdapter.notifyDataSetChanged();
                    updateNumAudiosLabel();
                }
                break;
            case R.id.podcast_subscribed:
                // A row for this podcast means subscribed. The button turns orange and its tag
                // becomes true, which the subscribe click reads to choose delete over add. Either
                // way the options menu is then rebuilt, so onCreateOptionsMenu sees the new
                // mSubscription.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    mSubscription = new Subscription(cursor);
                    mSubscribeButton.setText(getString(R.string.podcast_suscribed));
                    mSubscribeButton.setBackgroundResource(R.drawable.orange_button);
                    mSubscribeButton.setTag(Boolean.valueOf(true));
                    // restartLoader rather than initLoader, so the download settings query runs
                    // again with the id of the subscription just read.
                    getLoaderManager().restartLoader(R.id.download_settings, null, this);
                }
                else {
                    // No row clears the subscription; the grey button with a false tag makes the
                    // next click add one.
                    mSubscription = null;
                    mSubscribeButton.setText(getString(R.string.podcast_not_suscribed));
                    mSubscribeButton.setBackgroundResource(R.drawable.grey_button);
                    mSubscribeButton.setTag(Boolean.valueOf(false));
                }

                ((MainActivity)this.getActivity()).getSupportActionBar().invalidateOptionsMenu();
                break;
            case R.id.download_settings:
                // An empty cursor clears the cached settings, so the dialog falls back to its
                // default choice and creates a new row on OK.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    mSubscriptionDownload = new SubscriptionDownload(cursor);
                }
                else
                    mSubscriptionDownload = null;
                break;
            default:
            break;
        }
        // Runs after every loader result, so a load finishing offline hides the list even if rows
        // were just swapped in.
        if(GaltetroUtils.isNetworkAvailable(getActivity())) {
            getListView().setVisibility(View.VISIBLE);
            mNoConnectionLayout.setVisibility(View.GONE);
        }else{
            getListView().setVisibility(View.GONE);
            mNoConnectionLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the adapter's cursor when a loader is reset; mAdapter can still be null if a reset
        // comes before onActivityCreated.
        if (mAdapter != null) {
            mAdapter.swapCursor(null);
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(Action action) {
        switch (action) {
            case NETWORK_AVAILABLE:
                EventBus.getDefault().removeStickyEvent(Action.class);
                getListView().setVisibility(View.VISIBLE);
                mNoConnectionLayout.setVisibility(View.GONE);
                if (mAdapter == null || mAdapter.getCount() == 0)
                    GaltetroJobManager.getInstance(getActivity()).addJob(new GetAudiosByPodcastJob(getActivity(), mPage, mPodcast, mFilterDate, mFilterDuration, mFilterOrder, selectedCategory));
                break;
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(GetAudiosByPodcastJob.Response response) {
        mRefreshLayout.setRefreshing(false);

        if (response.getStatus() == ResponseStatus.SUCCESS) {
            // Check if we still have more items to load
            boolean moreItems = false;
            // Any non-empty page sets moreItems; only a null or empty page leaves it false.
            if (response.getData() != null && response.getData().size() > 0) {
                moreItems = true;
            }

            // mPage + 1 is passed to the base class with the status and flag; mPage itself is
            // advanced only by refreshData.
            onFinishLoadData(response.getStatus(), moreItems, mPage + 1);
        }
        else {
            // On failure, Retry asks again for the same page with the current filters.
            MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                    .title(getString(R.string.error_dialog_title))
                    .content(getString(R.string.error_dialog_body))
                    .positiveText(getString(R.string.error_dialog_retry))
                    .negativeText(getString(R.string.cancel))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            GaltetroJobManager.getInstance(getActivity()).addJob(new GetAudiosByPodcastJob(getActivity(), mPage, mPodcast, mFilterDate, mFilterDuration, mFilterOrder, selectedCategory));
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                        }
                    })
                    .build();

            dialog.show();
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(SearchSubcatJob.Response response) {
        // On success, the open category dialog's items are replaced in place, swapping out the
        // loading placeholder, and both lists are cached so later dialogs open with them directly.
        // On failure nothing is cached, so the next tap on the subcategory label asks again.
        if ( response.getStatus() == ResponseStatus.SUCCESS) {
            if (mCategoryDialog != null)
                mCategoryDialog.setItems(response.getDataString());
            mCategories = response.getData();
            mCategoriesString = response.getDataString();
        }
        else {
            if (mCategoryDialog != null)
                mCategoryDialog.dismiss();
            Toast.makeText(getActivity(), R.string.error_dialog_body, Toast.LENGTH_LONG).show();
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(AddSubscriptionJob.Response response) {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }

        if (response.getStatus() != ResponseStatus.SUCCESS || response.getStat() == Stat.ERROR) {
            Toast.makeText(getActivity(), getString(R.string.player_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(MarkAsReadSubscriptionJob.Response response) {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }

        if (response.getStatus() != ResponseStatus.SUCCESS || response.getStat() == Stat.ERROR) {
            Toast.makeText(getActivity(), getString(R.string.player_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(DeleteSubscriptionJob.Response response) {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }

        if (response.getStatus() != ResponseStatus.SUCCESS || response.getStat() == Stat.ERROR) {
            Toast.makeText(getActivity(), getString(R.string.player_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Non-cancelable and indeterminate, so the screen stays blocked until a subscription response
     * handler dismisses it. Each call creates a new dialog and overwrites mProgress.
     */
    public void showProgress() {
        mProgress = new ProgressDialog(getActivity());
        mProgress.setMessage(getString(R.string.dialog_loading));
        mProgress.setIndeterminate(true);
        mProgress.setCancelable(false);
        mProgress.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions include the list headers
        AudioPodcast audio = mAdapter.getItem(position - getListView().getHeaderViewsCount());
        if (audio != null && audio.getAudio() != null){
            // The audio opens through the child fragment manager, so it is tied to this fragment's
            // lifecycle.
            audio.getAudio().showAudio(getChildFragmentManager());
            GaltetroUtils.disableTemporallyListView(getListView());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (mSubscription != null) {
            inflater.inflate(R.menu.menu_subscriptions,menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ids not handled here. Mark-as-read uses
        // mSubscription, which is non-null whenever this menu was inflated.
        switch (item.getItemId()) {
            case R.id.action_markAsRead:
                showProgress();
                GaltetroJobManager.getInstance(getActivity()).addJob(new MarkAsReadSubscriptionJob(getActivity(), mSubscription));
                break;
            case R.id.action_download_settings:
                showDownloadSettingsDialog();
                break;
        }

        return true;
    }

    // Settings
    public void showDownloadSettingsDialog(){
            // Inflate dialog views
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Shows a single-choice list of download options for this subscription. On OK it saves
            // the choice into the local SubscriptionDownload row and schedules or cancels the
            // background download alarm.
            View view = inflater.inflate(R.layout.dialog_fragment_subscriptions_download, null);
            TextView header = (TextView) inflater.inflate(R.layout.subscriptions_download_header, null);
            ListView listView = (ListView) view.findViewById(android.R.id.list);

            // ListView data
            String[] options = getResources().getStringArray(R.array.subscribed_audios_options);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_list_item_single_choice,
                    android.R.id.text1, options);

            // Create listView
            listView.addHeaderView(header, null, false);
            listView.setAdapter(adapter);
            // The header is not selectable and takes position 0, so the first option sits at
            // position 1. The stored settings value is used as the position to check, and the
            // checked position is later passed to DownloadSettings.fromValue, so both directions
            // use the same numbering. Without a saved row, position 1 is checked.
            listView.setItemChecked(mSubscriptionDownload != null ? mSubscriptionDownload.getDownloadSettings().getValue() : 1, true);

            //Dialog
            new MaterialDialog.Builder(getActivity())
                    .title(getString(R.string.subscriptions_download_settings))
                    .customView(view, false)
                    .positiveText(getString(R.string.ok))
                    .negativeText(getString(R.string.cancel))
                    .backgroundColor(getResources().getColor(R.color.white))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);

                            // Save changes
                            int selected = listView.getCheckedItemPosition();
                            // A new row takes as its last id the audio of the first list row, when
                            // the list has any rows; existing rows keep their last id.
                            if (mSubscriptionDownload == null) {
                                mSubscriptionDownload = new SubscriptionDownload();
                                if (mAdapter.getCount() > 0)
                                    mSubscriptionDownload.setLastId(mAdapter.getItem(0).getAudio().getId());
                            }
                            // The subscription is set again on every save, so an existing row
                            // stays linked to the current mSubscription.
                            mSubscriptionDownload.setDownloadSettings(DownloadSettings.fromValue(selected));
                            mSubscriptionDownload.setSubscription(mSubscription);
                            mSubscriptionDownload.save();

                            // Alarm
                            switch (mSubscriptionDownload.getDownloadSettings()) {
                                // Both downloading choices schedule the alarm; NO_DOWNLOAD leaves
                                // cancelling to cancelAlarmIfNoDownloads.
                                case DOWNLOAD_LAST:
                                case DOWNLOAD_ALL:
                                    SubscriptionDownloadAlarm.setAlarm(getActivity());
                                    break;
                                case NO_DOWNLOAD:
                                    SubscriptionDownloadAlarm.cancelAlarmIfNoDownloads(getActivity());
                                    break;
                            }
                        }
                    }).build().show();
        }

    // Duration
    public void showDurationFilter(Context context, int selectedIndex) {

        // alwaysCallSingleChoiceCallback makes each tap call onSelection, which only stages the
        // choice; onPositive commits it, and Cancel discards it.
        new MaterialDialog.Builder(context)
                .title(getString(R.string.search_filter_duration))
                .items(R.array.search_filter_duration)
                .positiveText(getString(R.string.search_filter_button))
                .negativeText(getString(R.string.search_filter_cancel))
                .alwaysCallSingleChoiceCallback()
                .itemsCallbackSingleChoice(selectedIndex, new MaterialDialog.ListCallbackSingleChoice()

                {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // Index 0 clears the duration filter; indexes 1 to 3 stage the strings
                        // below as the duration value.
                        switch (which) {
                            case 0:
                                mPreFilterDuration = null;
                                break;
                            case 1:
                                mPreFilterDuration = "10";
                                break;
                            case 2:
                                mPreFilterDuration = "29";
                                break;
                            case 3:
                                mPreFilterDuration = "30";
                                break;
                        }
                        preSelectedDuration = which;
                        return true;
                    }
                })

                .callback(new MaterialDialog.ButtonCallback() {
                              @Override
                              public void onPositive(MaterialDialog dialog) {
                                  super.onPositive(dialog);

                                  // Commits the staged values and starts again at page one. The
                                  // label comes from the index; for example, index 3 shows "+30
                                  // min" and sends "30".
                                  mFilterDuration = mPreFilterDuration;
                                  selectedDuration = preSelectedDuration;
                                  mPage = 1;
                                  String durationText = getString(R.string.search_filter_duration_title);
                                  switch (selectedDuration){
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
                                  mDuration.setText(durationText);
                                  // The label is marked selected only for an actual filter; index
                                  // 0 leaves it plain.
                                  mDuration.setSelected(selectedDuration != 0);
                                  // Resets paging and empties the list before the filtered
                                  // page-one request goes out.
                                  mMoreItems = false;
                                  addFooterView();
                                  mAdapter.swapCursor(null);
                                  mAdapter.notifyDataSetChanged();

                                 GaltetroJobManager.getInstance(getActivity()).addJob(new GetAudiosByPodcastJob(getActivity(), mPage, mPodcast, mFilterDate, mFilterDuration, mFilterOrder, selectedCategory));
                              }
                          }
                ).build().show();
    }

    // Date
    public void showDateFilter(Context context, int selectedIndex){
        new MaterialDialog.Builder(context)
                .title(getString(R.string.filter_date_title))
                .items(R.array.explore_filter_date)
                .positiveText(getString(R.string.search_filter_button))
                .negativeText(getString(R.string.search_filter_cancel))
                .alwaysCallSingleChoiceCallback()
                .itemsCallbackSingleChoice(selectedIndex, new MaterialDialog.ListCallbackSingleChoice()

                {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // Index 0 clears the date filter; indexes 1 to 4 stage the string form of
                        // an AudioDate constant.
                        switch (which) {
                            case 0:
                                mPreFilterDate = null;
                                break;
                            case 1:
                                mPreFilterDate = AudioDate.DATE_TODAY.toString();
                                break;
                            case 2:
                                mPreFilterDate = AudioDate.DATE_WEEK.toString();
                                break;
                            case 3:
                                mPreFilterDate = AudioDate.DATE_MONTH.toString();
                                break;
                            case 4:
                                mPreFilterDate = AudioDate.DATE_YEAR.toString();
                                break;
                        }
                        preSelectedDate = which;
                        return true;
                    }
                })

                .callback(new MaterialDialog.ButtonCallback() {
                              @Override
                              public void onPositive(MaterialDialog dialog) {
                                  super.onPositive(dialog);


                                  mFilterDate = mPreFilterDate;
                                  selectedDate = preSelectedDate;
                                  mPage = 1;
                                  // The label reuses the dialog's own item text, with a bounds
                                  // check so an index beyond the array leaves the text unchanged.
                                  String[] items = getResources().getStringArray(R.array.explore_filter_date);
                                  if (selectedDate == 0){
                                      mDate.setText(getString(R.string.filter_date));
                                  }else if (selectedDate <items.length) {
                                      mDate.setText(items[selectedDate]);
                                  }
                                  mAdapter.swapCursor(null);
                                  mAdapter.notifyDataSetChanged();
                                  mDate.setSelected(selectedDate != 0);
                                  // Date and duration filters also hide the audio count label,
                                  // through updateNumAudiosLabel after the next audio load.
                                  GaltetroJobManager.getInstance(getActivity()).addJob(new GetAudiosByPodcastJob(getActivity(), mPage, mPodcast, mFilterDate, mFilterDuration, mFilterOrder, selectedCategory));
                              }
                          }

                ).build().show();
    }

    // Ordenation
    public void showOrdenationFilter(Context context, int selectedIndex) {
        new MaterialDialog.Builder(context)
                .title(getString(R.string.search_filter_ordenation))
                .items(R.array.search_filter_ordenation)
                .positiveText(getString(R.string.search_filter_button))
                .negativeText(getString(R.string.search_filter_cancel))
                .alwaysCallSingleChoiceCallback()
                .itemsCallbackSingleChoice(selectedIndex, new MaterialDialog.ListCallbackSingleChoice()

                {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // Only two orders exist: index 0 stages "popular" and index 1 stages
                        // "relevant".
                        switch (which) {
                            case 0:
                                mPreFilterOrder = "popular";
                                break;
                            case 1:
                                mPreFilterOrder = "relevant";
                                break;
                        }
                        preSelectedOrder = which;
                        return true;
                    }
                })

                .callback(new MaterialDialog.ButtonCallback() {
                              @Override
                              public void onPositive(MaterialDialog dialog) {
                                  super.onPositive(dialog);

                                  mFilterOrder = mPreFilterOrder;
                                  selectedOrder = preSelectedOrder;
                                  mPage = 1;

                                  // After any committed order, the text label replaces the icon
                                  // until resetFilters swaps them back.
                                  mOrder.setVisibility(View.VISIBLE);
                                  mOrderImage.setVisibility(View.GONE);
                                  String[] items = getResources().getStringArray(R.array.search_filter_ordenation);
                                  if (selectedOrder < items.length) {
                                      mOrder.setText(items[selectedOrder]);
                                  }
                                  mAdapter.swapCursor(null);
                                  mAdapter.notifyDataSetChanged();
                                GaltetroJobManager.getInstance(getActivity()).addJob(new GetAudiosByPodcastJob(getActivity(), mPage, mPodcast, mFilterDate, mFilterDuration, mFilterOrder, selectedCategory));
                                  mOrder.setSelected(true);
                              }
                          }

                ).build().show();
    }

    public void updateNumAudiosLabel() {
        // The podcast's total count applies only with no date or duration filter, so the label is
        // hidden otherwise; order and category filters do not affect it. INVISIBLE rather than
        // GONE keeps its space in the header.
        if (mFilterDate == null && mFilterDuration == null && mPodcast != null) {
            String numAudios = GaltetroUtils.formatAudiosLabel(mPodcast.getNumaudios());
            mNumAudios.setText(getString(R.string.numAudiosCount, numAudios));
            mNumAudios.setVisibility(View.VISIBLE);
        }
        else
            mNumAudios.setVisibility(View.INVISIBLE);
    }

    /**
     * One listener serves the header, the fragment view, the donation header and the
     * anonymous-user dialog, switching on view id.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Comes from the register button in the anonymous-user dialog built by
                // showAnonymousMessage.
                case R.id.registerButton:
                    ((MainActivity)getActivity()).logout();
                    break;
                case R.id.myAudiosButton:
                    ((MainActivity)getActivity()).loadFragment(MyGaltetroPagerFragment.class);
                    break;
                case R.id.close:
                    mFilterLayout.setVisibility(View.GONE);
                    mNoFilterLayout.setVisibility(View.VISIBLE);
                    resetFilters();
                    break;
                case R.id.buttonFilter:
                    mFilterLayout.setVisibility(View.VISIBLE);
                    mNoFilterLayout.setVisibility(View.GONE);
                    break;
                case R.id.donateButton:
                    if (mPodcast != null)
                        startActivity(DonationActivity.getLaunchIntent(getActivity(), mPodcast.getId()));
                    break;
                case R.id.order:
                case R.id.order_label:
                    showOrdenationFilter(getActivity(),selectedOrder);
                    break;
                case R.id.duration:
                    showDurationFilter(getActivity(),selectedDuration);
                    break;
                case R.id.date:
                    showDateFilter(getActivity(),selectedDate);
                    break;
                // The dialog opens at once, showing a loading placeholder if categories are not
                // cached. The job starts only when nothing is cached yet, and its response fills
                // the dialog through mCategoryDialog.
                case R.id.subcategory:
                    mCategoryDialog = showCategoriesFilter(getActivity(),selectedCategoryIndex);
                    mCategoryDialog.show();
                    if (mCategories == null && mPodcast != null) {
                        SearchSubcatJob job = new SearchSubcatJob(getActivity(), mPodcast.getName());
                        GaltetroJobManager.getInstance(getActivity()).addJob(job);
                    }
                    break;
                case R.id.buttonSuscribe:
                    // Anonymous users get the register prompt instead. Otherwise the Boolean tag
                    // set by the podcast_subscribed loader picks delete or add; before that loader
                    // has run, the tag is null and the click does nothing.
                    UserPreferences prefs = new UserPreferences(getActivity());
                    if(prefs.isAnonymous()){
                        showAnonymousMessage();
                    }else if (mSubscribeButton != null && mSubscribeButton.getTag() != null) {
                        showProgress();
                        boolean isSuscrito = (Boolean) mSubscribeButton.getTag();
                        if (isSuscrito) {
                            GaltetroJobManager.getInstance(getActivity()).addJob(new DeleteSubscriptionJob(getActivity(), mPodcast));
                        } else {
                            GaltetroJobManager.getInstance(getActivity()).addJob(new AddSubscriptionJob(getActivity(), mPodcast));
                        }
                    }
                    break;
                case R.id.share_podcast:
                    GaltetroUtils.sharePodcast(getActivity(), mPodcast);
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    public void onRefresh() {
        // Pull-to-refresh requests page one again with the current filters, without clearing the
        // adapter first.
        mPage = 1;
        GaltetroJobManager.getInstance(getActivity()).addJob(new GetAudiosByPodcastJob(getActivity(), mPage, mPodcast, mFilterDate, mFilterDuration, mFilterOrder, selectedCategory));
    }

    public void showAnonymousMessage(){
        // The register button shares onClickListener, whose registerButton case logs out through
        // MainActivity.
        View  view = getActivity().getLayoutInflater().inflate(R.layout.dialog_anonymous_user, null);
        view.findViewById(R.id.registerButton).setOnClickListener(onClickListener);

        new MaterialDialog.Builder(getActivity())
                .customView(view, true)
                .build().show();
    }

    /**
     * Builds the dialog but does not show it, returning it so the caller can show it and keep it
     * in mCategoryDialog.
     */
    public MaterialDialog showCategoriesFilter(Context context, int selectedIndex) {

        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .title(getString(R.string.search_filter_subcategory))
                .items(mCategoriesString != null ? mCategoriesString : new CharSequence[]{context.getString(R.string.search_loading)})
                .positiveText(getString(R.string.search_filter_button))
                .negativeText(getString(R.string.search_filter_cancel))
                .alwaysCallSingleChoiceCallback()
                .itemsCallbackSingleChoice(selectedIndex, new MaterialDialog.ListCallbackSingleChoice()

                {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // Returning false while categories are not loaded keeps the loading
                        // placeholder from being selected.
                        boolean correct = false;
                        if (mCategories != null && mCategories.size() > 0) {
                            correct = true;
                            preSelectedCategory = which;
                        }
                        return correct;
                    }
                })

                .callback(new MaterialDialog.ButtonCallback() {
                              @Override
                              public void onPositive(MaterialDialog dialog) {
                                  super.onPositive(dialog);

                                  // The size check keeps a staged index within the current list.
                                  // Index 0 is committed as no category; for example, picking
                                  // index 2 sends mCategories.get(2) and shows its title on the
                                  // label.
                                  if (mCategories != null && mCategories.size() > preSelectedCategory) {
                                      selectedCategoryIndex = preSelectedCategory;

                                      if (preSelectedCategory > 0) {
                                          selectedCategory = mCategories.get(preSelectedCategory);
                                      }
                                      else {
                                          selectedCategory = null;
                                      }

                                      mPage = 1;
                                      mMoreItems = false;
                                      addFooterView();
                                      mAdapter.swapCursor(null);
                                      mAdapter.notifyDataSetChanged();
                                      mSubcategory.setSelected(preSelectedCategory != 0);
                                      mSubcategory.setText(selectedCategory != null ?selectedCategory.getTitle():getString(R.string.subcategories));
                                     GaltetroJobManager.getInstance(getActivity()).addJob(new GetAudiosByPodcastJob(getActivity(), mPage, mPodcast, mFilterDate, mFilterDuration, mFilterOrder, selectedCategory));
                                  }
                              }
                          }

                ).build();
        return dialog;
    }
}
