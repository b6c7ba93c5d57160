/*
 * Shows the user's pending ("listen later") audios in a list fed by a CursorLoader over the local
 * AudioPending table, with a filter header added above the rows. onCreate builds the adapter,
 * onCreateView inflates the layout and the header, and onActivityCreated attaches the header,
 * starts the loader, registers for EventBus events and requests the first page.
 * GetPendingAudiosJob, GetPendingCategoriesJob and DeleteFromPendingJob post their responses,
 * which arrive in the onEventMainThread handlers; these drive the placeholders, paging and loader
 * restarts. Each filter dialog stages its choice in "pre" fields and copies them into the
 * committed fields only when the positive button is pressed. A popup menu starts playlist download
 * jobs or switches the adapter into delete mode.
 */
package com.galtetro.app.ui.myGaltetro;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.content.ContentProvider;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.R;
import com.galtetro.app.adapters.AudioAdapter;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.podcast.DeleteFromPendingJob;
import com.galtetro.app.api.podcast.GetPendingAudiosJob;
import com.galtetro.app.api.podcast.GetPendingCategoriesJob;
import com.galtetro.app.job.PlaylistAudiosDownloadJob;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioPending;
import com.galtetro.app.model.AudioPlaying;
import com.galtetro.app.model.Category;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.player.Action;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.SwipeFooterFragment;
import com.galtetro.app.ui.dialog.PlaylistDialog;
import com.galtetro.app.util.GaltetroUtils;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The list rows always come from the loader's cursor. The network responses only toggle
 * placeholders, advance paging and, after a filter reset, restart the loader.
 */
public class PendingAudiosFragment extends SwipeFooterFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private ListView mListView;
    private SwipeRefreshLayout mRefreshLayout;
    private View mPlaceHolder;
    private View mProgressBar;
    private View mEmptyLayout;
    private ProgressDialog mProgress;
    /**
     * Committed duration filter passed to GetPendingAudiosJob; null means no duration filter, and
     * isFilterAplied treats any non-null value as active.
     */
    private Integer mFilterDuration;
    private AudioAdapter<AudioPending> mAdapter;
    private View filterHeader;
    private View mNoConnectionPlaceholder;
    private MaterialDialog mCategoryDialog;

    private ImageView mImage;
    private ImageView mMosaic1;
    private ImageView mMosaic2;
    private ImageView mMosaic3;
    private ImageView mMosaic4;
    private ImageView mImageBig;
    private ImageView mMosaic1Big;
    private ImageView mMosaic2Big;
    private ImageView mMosaic3Big;
    private ImageView mMosaic4Big;
    private PopupWindow popupMenu;

    private TextView mDuration;
    private TextView mDownload;
    private TextView mSubcategory;
    /**
     * Category titles and objects cached from the first successful GetPendingCategoriesJob
     * response and reused by later category dialogs; selectedCategory stays null when index 0 is
     * chosen.
     */
    private CharSequence[] mCategoriesString;
    private ArrayList<Category> mCategories;
    private Category selectedCategory;

    /**
     * Staged download and duration values written by the dialogs' item callbacks and copied into
     * the committed fields only on the positive button.
     */
    private String mFilterDownload;
    private String mPreFilterDownload;
    private Integer mPreFilterDuration;
    private LinearLayout mExpandedFilter;

    private View mPlay;
    private View mClose;
    private View mMenuButton;
    private View mShowFilter;

    /**
     * Selected indices match item positions in the filter dialogs, and 0 means no filter. The pre*
     * values hold the choice while a dialog is open, so cancelling leaves the committed index
     * unchanged.
     */
    private int selectedDuration;
    private int selectedCategoryIndex;
    private int selectedDownload;
    private int preSelectedDuration;
    private int preSelectedDownload;
    private int preSelectedCategory;

    /**
     * Set by resetFilters so that the next GetPendingAudiosJob response, success or failure,
     * restarts the loader exactly once.
     */
    private boolean restartLoader;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them;
     * newInstance uses it.
     */
    public PendingAudiosFragment(){

    }

    public static PendingAudiosFragment newInstance(){
        PendingAudiosFragment fragment = new PendingAudiosFragment();
        return  fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter starts with a null cursor; onLoadFinished supplies the real one.
        mAdapter = new AudioAdapter<AudioPending>(getActivity(), null, AudioPending.class,
                R.layout.adapter_audio);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_pending_audios, container, false);
        mListView = (ListView) view.findViewById(android.R.id.list);
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout_listView);
        mPlaceHolder = view.findViewById(R.id.placeHolder);
        mProgressBar = view.findViewById(R.id.progressBar);
        mNoConnectionPlaceholder = view.findViewById(R.id.no_connection_placeholder);
        // The empty and no-connection views start hidden and are shown later by showPlaceHolder or
        // showNoConnectionPlaceholder.
        view.findViewById(R.id.emptyViewLayout).setVisibility(View.GONE);
        mNoConnectionPlaceholder.setVisibility(View.GONE);
        view.findViewById(R.id.myAudiosButton).setOnClickListener(mOnClickListener);
        mEmptyLayout = view.findViewById(R.id.emptyLayout);


        // The header is inflated on its own and attached to the ListView in onActivityCreated,
        // before the adapter is set.
        filterHeader = LayoutInflater.from(getActivity()).inflate(R.layout.header_filter_pending_audios, null, true);
        mExpandedFilter = (LinearLayout) filterHeader.findViewById(R.id.filter_expanded);
        mExpandedFilter.setVisibility(View.GONE);

        mShowFilter = filterHeader.findViewById(R.id.show_filter);
        mShowFilter.setOnClickListener(mOnClickListener);

        mClose = filterHeader.findViewById(R.id.close);
        mClose.setVisibility(View.GONE);

        mPlay = filterHeader.findViewById(R.id.play_playlist);
        mPlay.setOnClickListener(mOnClickListener);

        mMenuButton = filterHeader.findViewById(R.id.menuButton);
        mMenuButton.setOnClickListener(mOnClickListener);

        mClose.setOnClickListener(mOnClickListener);

        mSubcategory = (TextView) filterHeader.findViewById(R.id.subcategory);
        mSubcategory.setOnClickListener(mOnClickListener);
        mDuration = (TextView) filterHeader.findViewById(R.id.duration);
        mDuration.setOnClickListener(mOnClickListener);
        mDownload = (TextView) filterHeader.findViewById(R.id.downloads);
        // The downloads label starts hidden, although its click handler is still wired.
        mDownload.setVisibility(View.GONE);
        mDownload.setOnClickListener(mOnClickListener);


        mImage = (ImageView) filterHeader.findViewById(R.id.podcast_img);
        mMosaic1 = (ImageView) filterHeader.findViewById(R.id.mosaic_1);
        mMosaic2 = (ImageView) filterHeader.findViewById(R.id.mosaic_2);
        mMosaic3 = (ImageView) filterHeader.findViewById(R.id.mosaic_3);
        mMosaic4 = (ImageView) filterHeader.findViewById(R.id.mosaic_4);
        mImageBig = (ImageView) filterHeader.findViewById(R.id.podcast_img_big);
        mMosaic1Big = (ImageView) filterHeader.findViewById(R.id.mosaic_1_big);
        mMosaic2Big = (ImageView) filterHeader.findViewById(R.id.mosaic_2_big);
        mMosaic3Big = (ImageView) filterHeader.findViewById(R.id.mosaic_3_big);
        mMosaic4Big = (ImageView) filterHeader.findViewById(R.id.mosaic_4_big);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The header is added only while no adapter is attached, because ListView on older
        // platform versions rejects addHeaderView once an adapter is set.
        if(mListView.getAdapter() == null)
            mListView.addHeaderView(filterHeader, null, false);
        setListAdapter(mAdapter);
        mAdapter.setDeleteButtonClickListener(mOnClickListener);
        // The loader id is reused by every restartLoader call, so onCreateLoader rebuilds the
        // query with the current download filter each time.
        getLoaderManager().initLoader(R.id.search_audio_id, null, this);
        // Registering twice throws in EventBus, hence the check; sticky registration also delivers
        // the last sticky Action straight away.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().registerSticky(this);
        // Requests page mPageIndex with the current duration and category filters.
        refreshData();
        getListView().setVerticalFadingEdgeEnabled(false);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.listen_later_title));
        initPopupMenu();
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
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mRefreshLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with the registration in onActivityCreated, so a recreated view registers again
        // without a duplicate.
        EventBus.getDefault().unregister(this);
    }

    /**
     * One listener serves the header controls, the empty-state button and the adapter's per-row
     * delete buttons, and dispatches on the view id.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.delete_audio:
                // The progress dialog stays up until the DeleteFromPendingJob.Response handler
                // dismisses it; the row's Audio comes from the tag the adapter set on the button.
                showProgress();
                Audio audio = (Audio) v.getTag();
                GaltetroJobManager.getInstance(getActivity()).addJob(new DeleteFromPendingJob(getActivity(), audio));
                break;
                case R.id.menuButton:
                    popupMenu.showAsDropDown(mMenuButton);
                    break;
                case R.id.close:
                    // Close leaves edit mode, collapses the filter panel, turns off delete mode
                    // with a redraw of the rows, then resets all filters and reloads from page 1.
                    showEditMode(false);
                    mExpandedFilter.setVisibility(View.GONE);
                    mShowFilter.setVisibility(View.VISIBLE);
                    if(mAdapter.isDeleteModeEnabled()){
                    mAdapter.setDeleteMode(false);
                    getListView().invalidateViews();
                    }
                    resetFilters();
                    break;
                case  R.id.play_playlist:
                        // The playlist gets a new list copied from the adapter's current audios.
                        PlaylistDialog.showDialog(getChildFragmentManager(),
                                getString(R.string.listen_later_title),
                                new ArrayList<Audio>(mAdapter.getAudios()), true);
                    break;
                case R.id.duration:
                    // Snapshot the committed values so the dialog opens on the current choice and
                    // a cancel keeps them intact.
                    mPreFilterDuration = mFilterDuration;
                    preSelectedDuration = selectedDuration;
                    MaterialDialog durationDialog = showDurationFilter(getActivity(), selectedDuration);
                    durationDialog.show();
                    break;
                case R.id.show_filter:
                    showEditMode(true);
                    mExpandedFilter.setVisibility(View.VISIBLE);
                    mShowFilter.setVisibility(View.GONE);
                    break;
                case R.id.subcategory:
                    preSelectedCategory = selectedCategoryIndex;
                    // The dialog opens at once; if categories are not cached yet it shows a single
                    // loading item, and the job's response replaces its items through
                    // mCategoryDialog.
                    mCategoryDialog = showCategoriesFilter(getActivity(), selectedCategoryIndex);
                    mCategoryDialog.show();
                    if (mCategories == null) {
                        GetPendingCategoriesJob job = new GetPendingCategoriesJob(getActivity());
                        GaltetroJobManager.getInstance(getActivity()).addJob(job);
                    }
                    break;
                case R.id.downloads:
                    MaterialDialog downloadsDialog = showDownloadFilter(getActivity(), selectedDownload);
                    downloadsDialog.show();
                    break;
                case R.id.myAudiosButton:
                    // Leaves this screen and asks the activity, through the event bus, to switch
                    // to the downloads section.
                    getFragmentManager().popBackStack();
                    EventBus.getDefault().post(Action.GO_TO_DOWNLOADS);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
            // The list includes the filter header, so positions are shifted back by the header
            // count; with one header, list position 1 maps to adapter item 0.
            AudioPending audio = mAdapter.getItem(position - getListView().getHeaderViewsCount());
            if (audio != null && audio.getAudio() != null) {
                audio.getAudio().showAudio(getChildFragmentManager());
                GaltetroUtils.disableTemporallyListView(mListView);
            }
    }

    /**
     * Returns every filter and its label to the default, empties the adapter and requests page 1.
     * The cursor stays empty until restartLoader is acted on in the next pending-audios response.
     */
    public void resetFilters() {
        mFilterDuration = null;
        mFilterDownload = null;
        mPageIndex = 1;
        mDuration.setText(getString(R.string.search_filter_duration_title));
        mDownload.setText(getString(R.string.downloads_filter));
        selectedCategoryIndex = 0;
        selectedCategory = null;
        mSubcategory.setText(selectedCategory != null ? selectedCategory.getTitle() : getString(R.string.subcategories));
        selectedDuration = 0;
        selectedDownload = 0;
        // Dropping the cursor blanks the list immediately instead of showing rows from the old
        // filter.
        mAdapter.swapCursor(null);
        mAdapter.notifyDataSetChanged();
        refreshData();
        // The footer is added back and mMoreItems cleared before the new first page arrives.
        addFooterView();
        mMoreItems = false;
        restartLoader = true;
        mDuration.setSelected(false);
        mSubcategory.setSelected(false);
    }

    /**
     * On NETWORK_AVAILABLE the sticky event is removed so a later registerSticky does not
     * redeliver it, and the empty placeholder is shown if the list has no rows. Other actions are
     * ignored.
     */
    public void onEventMainThread(Action action) {
        switch (action) {
            case NETWORK_AVAILABLE:
                EventBus.getDefault().removeStickyEvent(Action.class);
                if (mAdapter == null || mAdapter.getCount() == 0)
                    showPlaceHolder();
                else
                    break;
        }
    }

    public void onEventMainThread(GetPendingAudiosJob.Response response) {
        // The pull-to-refresh spinner stops for every response, whatever its status.
        mRefreshLayout.setRefreshing(false);
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            mNoConnectionPlaceholder.setVisibility(View.GONE);
            // resetFilters sets this flag after swapping the cursor out. The loader is restarted
            // once, on the first response, and the flag is cleared so later pages don't
            // restart it.
            if(restartLoader){
                restartLoader = false;
                getLoaderManager().restartLoader(R.id.search_audio_id, null, this);
            }
            // A non-empty page counts as more data and the next page index is mPageIndex + 1; for
            // example, page 1 with 20 items passes true and 2, while an empty page passes false.
            onFinishLoadData(response.getStatus(), response.getData() != null && response.getData().size() > 0,
                    mPageIndex + 1);
        } else {
            // The toast appears only when the device is online, so offline failures show only the
            // no-connection placeholder.
            if (GaltetroUtils.isNetworkAvailable(getActivity()))
                Toast.makeText(getActivity(), R.string.error_dialog_body, Toast.LENGTH_LONG).show();
            if (response.getStatus() == ResponseStatus.CONNECTION_ERROR)
                showNoConnectionPlaceholder();
            else
                showPlaceHolder();
            // The same one-time restart happens on failure, so after a reset the list still shows
            // whatever rows the local table holds.
            if(restartLoader){
                restartLoader = false;
                getLoaderManager().restartLoader(R.id.search_audio_id, null, this);
            }
            // On failure the page index is passed back unchanged, so the next refresh asks for the
            // same page.
            onFinishLoadData(response.getStatus(), false, mPageIndex);
        }
    }

    /**
     * The open category dialog has its loading item replaced in place, and the lists are cached
     * for later dialogs. On failure the dialog is closed and nothing is cached, so the next open
     * fetches again.
     */
    public void onEventMainThread(GetPendingCategoriesJob.Response response) {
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
     * Dismisses the dialog from showProgress whatever the status, and clears the field so a stale
     * dialog is never dismissed twice.
     */
    public void onEventMainThread(DeleteFromPendingJob.Response response) {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
        if(response.getStatus() != ResponseStatus.SUCCESS){
            Toast.makeText(getActivity(), R.string.player_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only duration and category go to the server; the download filter is applied locally in
     * onCreateLoader's where clause.
     */
    @Override
	protected void refreshData() {
		GetPendingAudiosJob job = new GetPendingAudiosJob(getActivity(), mPageIndex, mFilterDuration, selectedCategory);
		GaltetroJobManager.getInstance(getActivity()).addJob(job);
	}

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String where = null;
        // With download index 1 only rows whose audio also appears in the AudioDownload table are
        // kept; any other index loads all pending rows in _id order.
        if(selectedDownload == 1) where = "audio IN (SELECT audio FROM AudioDownload)";
        return new CursorLoader(getActivity(), ContentProvider.createUri(AudioPending.class, null),
                null, where, null, "_id ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Each new cursor replaces the previous one in the adapter. A non-empty cursor also shows
        // the header and rebuilds its cover images from the first rows.
        mAdapter.swapCursor(data);
        mAdapter.notifyDataSetChanged();
        if(data != null && data.getCount() > 0){
            filterHeader.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
            initHeaderImages(data);
        } else {
            // With no rows the header hides only when no filter is active, so a filter that
            // matches nothing can still be changed or cleared.
            if(!isFilterAplied())filterHeader.setVisibility(View.GONE);
            else filterHeader.setVisibility(View.VISIBLE);
            // Delete mode is switched off with nothing left to delete, and the header returns to
            // its normal controls.
            if(mAdapter.isDeleteModeEnabled()) {
                mAdapter.setDeleteMode(false);
                showEditMode(false);
                mExpandedFilter.setVisibility(View.GONE);
                mShowFilter.setVisibility(View.VISIBLE);
            }
            if(GaltetroUtils.isNetworkAvailable(getActivity()))
                showPlaceHolder();
            else
                showNoConnectionPlaceholder();
        }
    }

    /**
     * With a filter active or rows present, both empty views are hidden. Otherwise the empty
     * layout is shown, and the placeholder only when the list has no footer view.
     */
    public void showPlaceHolder(){
        if(isFilterAplied() || (mAdapter != null && mAdapter.getCount() > 0)){
            mPlaceHolder.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.GONE);
        }else {
            mNoConnectionPlaceholder.setVisibility(View.GONE);
            if(!isFilterAplied() && getListView().getFooterViewsCount() == 0)mPlaceHolder.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing while the adapter has rows, so a connection error never hides loaded content.
     */
    public void showNoConnectionPlaceholder(){
        if(mAdapter == null || mAdapter.getCount() == 0){
            mNoConnectionPlaceholder.setVisibility(View.VISIBLE);
            mPlaceHolder.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any one of the three committed filters makes this true: a download index above 0, a non-null
     * duration or a chosen category.
     */
    public boolean isFilterAplied(){
        return selectedDownload > 0 || mFilterDuration != null || selectedCategory != null;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    /**
     * Hides all ten header images, then fills them from the first cursor rows. A single row gets
     * the small and the big single image, the big one fitted and center-cropped. Two or more rows
     * fill one mosaic tile pair per row up to four, so three rows show tiles 1 to 3 and tile 4
     * stays hidden.
     */
    public void initHeaderImages(Cursor data) {
        if(data != null && data.getCount() > 0) {
            mImage.setVisibility(View.GONE);
            mMosaic1.setVisibility(View.GONE);
            mMosaic2.setVisibility(View.GONE);
            mMosaic3.setVisibility(View.GONE);
            mMosaic4.setVisibility(View.GONE);
            mImageBig.setVisibility(View.GONE);
            mMosaic1Big.setVisibility(View.GONE);
            mMosaic2Big.setVisibility(View.GONE);
            mMosaic3Big.setVisibility(View.GONE);
            mMosaic4Big.setVisibility(View.GONE);
            int size = data.getCount();
            data.moveToFirst();
            if(size == 1) {
                AudioPlaying audio = new AudioPlaying(data);
                Picasso.with(getActivity()).load(audio.getAudio().getImage()).into(mImage);
                mImage.setVisibility(View.VISIBLE);
                Picasso.with(getActivity()).load(audio.getAudio().getImage()).fit().centerCrop().into(mImageBig);
                mImageBig.setVisibility(View.VISIBLE);
            }else{
                AudioPlaying audio = new AudioPlaying(data);
                Picasso.with(getActivity()).load(audio.getAudio().getImage()).into(mMosaic1);
                mMosaic1.setVisibility(View.VISIBLE);
                Picasso.with(getActivity()).load(audio.getAudio().getImage()).into(mMosaic1Big);
                mMosaic1Big.setVisibility(View.VISIBLE);
                if(data.moveToNext()){
                    audio = new AudioPlaying(data);
                    Picasso.with(getActivity()).load(audio.getAudio().getImage()).into(mMosaic2);
                    mMosaic2.setVisibility(View.VISIBLE);
                    Picasso.with(getActivity()).load(audio.getAudio().getImage()).into(mMosaic2Big);
                    mMosaic2Big.setVisibility(View.VISIBLE);
                }
                if(data.moveToNext()){
                    audio = new AudioPlaying(data);
                    Picasso.with(getActivity()).load(audio.getAudio().getImage()).into(mMosaic3);
                    mMosaic3.setVisibility(View.VISIBLE);
                    Picasso.with(getActivity()).load(audio.getAudio().getImage()).into(mMosaic3Big);
                    mMosaic3Big.setVisibility(View.VISIBLE);
                }
                if(data.moveToNext()){
                    audio = new AudioPlaying(data);
                    Picasso.with(getActivity()).load(audio.getAudio().getImage()).into(mMosaic4);
                    mMosaic4.setVisibility(View.VISIBLE);
                    Picasso.with(getActivity()).load(audio.getAudio().getImage()).into(mMosaic4Big);
                    mMosaic4Big.setVisibility(View.VISIBLE);
                }
            }
            // The cursor is moved back to the first row after reading up to four rows.
            data.moveToFirst();
        }
    }

    /**
     * Item 0 stages no download filter and item 1 stages "downloaded". The positive button commits
     * the choice, updates the label and restarts the loader instead of fetching from the network,
     * because this filter lives in the local query.
     */
    public MaterialDialog showDownloadFilter(Context context, int selected) {
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .title(getString(R.string.downloads_filter))
                .items(R.array.pending_filter_downloads)
                .positiveText(getString(R.string.search_filter_button))
                .negativeText(getString(R.string.search_filter_cancel))
                .alwaysCallSingleChoiceCallback()
                .itemsCallbackSingleChoice(selected, new MaterialDialog.ListCallbackSingleChoice() {

                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        switch (which) {
                            case 0:
                                mPreFilterDownload = null;
                                break;
                            case 1:
                                mPreFilterDownload = "downloaded";
                                break;
                        }
                        preSelectedDownload = which;
                        // Returning true accepts the clicked item as the dialog's selection.
                        return true;
                    }
                })
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        mFilterDownload = mPreFilterDownload;
                        selectedDownload = preSelectedDownload;
                        mPageIndex = 1;
                        if (mFilterDownload == null)
                            mDownload.setText(PendingAudiosFragment.this.getString(R.string.downloads_filter_all));
                        else
                            mDownload.setText(PendingAudiosFragment.this.getString(R.string.downloads_filter_downloaded));
                        getLoaderManager().restartLoader(R.id.search_audio_id, null, PendingAudiosFragment.this);
                    }
                })
                .build();

        return dialog;
    }

    /**
     * Items 0 to 3 stage no filter, 10, 29 and 30 as the duration value. The positive button
     * commits it, marks the label selected for any non-zero index, sets the label text and fetches
     * page 1 with the new filter.
     */
    public MaterialDialog showDurationFilter(Context context, int selected) {
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .title(getString(R.string.search_filter_duration))
                .items(R.array.search_filter_duration)
                .positiveText(getString(R.string.search_filter_button))
                .negativeText(getString(R.string.search_filter_cancel))
                .alwaysCallSingleChoiceCallback()
                .itemsCallbackSingleChoice(selected, new MaterialDialog.ListCallbackSingleChoice() {

                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        switch (which) {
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
                        preSelectedDuration = which;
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
                        // The label starts as the default title, which the switch keeps for index
                        // 0 and any index outside 1 to 3.
                        String durationTitle = getString(R.string.search_filter_duration_title);
                        switch (selectedDuration) {
                            case 0:
                                durationTitle = getString(R.string.search_filter_duration_title);
                                break;
                            case 1:
                                durationTitle = "0 - 10 min";
                                break;
                            case 2:
                                durationTitle = "0 - 30 min";
                                break;
                            case 3:
                                durationTitle = "+30 min";
                                break;
                        }
                        mDuration.setSelected(selectedDuration == 0 ? false : true);
                        mDuration.setText(durationTitle);
                        refreshData();
                    }
                })
                .build();

        return dialog;
    }

    /**
     * Lists the cached titles or a single loading item. Item clicks are refused while no
     * categories are loaded, so the loading item cannot be chosen.
     */
    public MaterialDialog showCategoriesFilter(Context context, int selected) {
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .title(getString(R.string.search_filter_subcategory))
                .items(mCategoriesString != null ? mCategoriesString : new CharSequence[]{context.getString(R.string.search_loading)})
                .positiveText(getString(R.string.search_filter_button))
                .negativeText(getString(R.string.search_filter_cancel))
                .alwaysCallSingleChoiceCallback()
                .itemsCallbackSingleChoice(selected, new MaterialDialog.ListCallbackSingleChoice() {

                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        if (mCategories != null && mCategories.size() > 0) {
                            preSelectedCategory = which;
                            return true;
                        }

                        return false;
                    }
                })
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        // Commits only when the staged index exists in the loaded list; for
                        // example, index 2 with five categories selects mCategories.get(2), while
                        // index 0 clears the category filter.
                        if (mCategories != null && mCategories.size() > preSelectedCategory) {
                            selectedCategoryIndex = preSelectedCategory;
                            if (preSelectedCategory > 0) {
                                selectedCategory = mCategories.get(preSelectedCategory);
                            } else {
                                selectedCategory = null;
                            }
                            mPageIndex = 1;
                            mSubcategory.setSelected(preSelectedCategory == 0 ? false : true);
                            mSubcategory.setText(selectedCategory != null ? selectedCategory.getTitle() : getString(R.string.subcategories));
                            refreshData();
                        }
                    }
                })
                .build();
        return dialog;
    }

    @Override
    public void onRefresh() {
        mPageIndex = 1;
        refreshData();
    }

    /**
     * The dialog cannot be cancelled by the user; only the delete response handler closes it.
     */
    public void showProgress() {
        mProgress = new ProgressDialog(getActivity());
        mProgress.setMessage(getString(R.string.dialog_loading));
        mProgress.setIndeterminate(true);
        mProgress.setCancelable(false);
        mProgress.show();
    }

    /**
     * Popup rows come from a string array, and their positions map to the cases in
     * popupItemClickListener.
     */
    public void initPopupMenu() {
        List<String> itemsMenuNuevo = Arrays.asList( getResources().getStringArray(R.array.favouritest_popup_menu));
        new UserPreferences(getActivity());

        popupMenu = new PopupWindow(getActivity());

        View layout = getActivity().getLayoutInflater().inflate(R.layout.popup_layout, null);
        ListView listItems = (ListView) layout.findViewById(android.R.id.list);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.adapter_popup, itemsMenuNuevo);
        listItems.setAdapter(adapter);
        listItems.setOnItemClickListener(popupItemClickListener);

        popupMenu.setFocusable(true);
        // 235 dp converted to pixels for the current screen; at density 2.0 this gives 470 px.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 235, getResources().getDisplayMetrics());
        popupMenu.setWidth(px);
        popupMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is set because, on older platform versions, PopupWindow dismisses
        // on an outside touch only when it has one.
        popupMenu.setBackgroundDrawable(new BitmapDrawable());
        popupMenu.setOutsideTouchable(true);
        popupMenu.setContentView(layout);
    }

    /**
     * Position 0 queues a download job for every audio in the adapter with flag false and shows a
     * toast. Position 1 queues the same job with flag true and no toast. Position 2 turns on
     * delete mode and redraws the rows. The popup is dismissed after any position.
     */
    AdapterView.OnItemClickListener popupItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
                case 0:
                    PlaylistAudiosDownloadJob downloadAllPlaylist = new PlaylistAudiosDownloadJob(getActivity(), mAdapter.getAudios(), false);
                    GaltetroJobManager.getInstance(getActivity()).addJob(downloadAllPlaylist);
                    Toast.makeText(getActivity(), getString(R.string.playlist_downloading), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    PlaylistAudiosDownloadJob downloadNewsPlaylist = new PlaylistAudiosDownloadJob(getActivity(), mAdapter.getAudios(), true);
                    GaltetroJobManager.getInstance(getActivity()).addJob(downloadNewsPlaylist);
                    break;
                case 2:
                    mAdapter.setDeleteMode(true);
                    getListView().invalidateViews();
                    showEditMode(true);
                    break;
            }
            popupMenu.dismiss();
        }
    };

    /**
     * Edit mode shows only the close control; normal mode shows play, menu and the show-filter
     * control.
     */
    private void showEditMode(boolean editMode) {
        mPlay.setVisibility(editMode ? View.GONE : View.VISIBLE);
        mMenuButton.setVisibility(editMode ? View.GONE : View.VISIBLE);
        mClose.setVisibility(editMode ? View.VISIBLE : View.GONE);
        mShowFilter.setVisibility(editMode ? View.GONE : View.VISIBLE);
    }
}
