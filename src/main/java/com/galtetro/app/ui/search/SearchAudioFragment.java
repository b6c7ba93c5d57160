/*
 * Shows a paged list of audio search results under a filter header for subcategory, duration and
 * order. Each request goes out as a SearchAudioJob through the job manager. The list rows come
 * from a CursorLoader over the AudioSearch content URI, while the job's response event only
 * updates paging and the no-connection view. Each filter dialog stages its choice in a pre* field
 * and copies it into the active filter only on the positive button, then restarts at page 1 and
 * requests again. Subcategory options are fetched with a SearchSubcatJob only while they are still
 * missing when the subcategory dialog opens.
 */
package com.galtetro.app.ui.search;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.content.ContentProvider;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.R;
import com.galtetro.app.adapters.AudioAdapter;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.search.SearchAudioJob;
import com.galtetro.app.api.search.SearchSubcatJob;
import com.galtetro.app.model.AudioSearch;
import com.galtetro.app.model.Category;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.player.Action;
import com.galtetro.app.ui.QuickReturnLoadingFooterFragment;
import com.galtetro.app.util.GaltetroUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class SearchAudioFragment extends QuickReturnLoadingFooterFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Argument keys written by newInstance and read back in onActivityCreated.
     */
    private static final String KEY_SEARCH = "search";
    private static final String KEY_POSITION = "position";

    private String mSearch;
    private ListView mListView;
    private MaterialDialog mCategoryDialog;
    private ArrayList<Category> mCategories;
    private CharSequence[] mCategoriesString;

    private RelativeLayout filterHeader;
    private View noConnectionLayout;
    private LinearLayout progressView;
    private View emptyView;
    private LinearLayout mExpandedFilter;
    private View mClose;
    private TextView mSubcategory;
    private TextView mDuration;
    private View mOrderImage;
    private TextView mOrder;

    /**
     * Staged dialog choices; a dialog's positive button copies them into the committed fields
     * below, and cancel leaves the committed fields untouched.
     */
    private int preSelectedCategory;
    private int preSelectedDuration;
    private int preSelectedOrder;

    /**
     * Committed filter values that refreshData sends with every request.
     */
    private Category selectedCategory;
    private int selectedDuration;
    private int selectedOrder;
    /**
     * Index into mCategories; 0 means no subcategory filter, because the dialog sets
     * selectedCategory only for indexes above 0.
     */
    private int selectedCategoryIndex;
    /**
     * Stays null until resetFilters or the order dialog sets it, so the first request from
     * onActivityCreated carries a null order.
     */
    private String mFilterOrder;
    private String mPreFilterOrder;
    private Integer mPreFilterDuration;
    /**
     * Null means no duration filter; otherwise it holds the number chosen in showDurationFilter.
     */
    private Integer mFilterDuration;

    private int mTabPosition;
    private AudioAdapter<AudioSearch> mAdapter;

    public static SearchAudioFragment newInstance(String searchString, int position) {
        Bundle args = new Bundle();
        args.putString(KEY_SEARCH, searchString);
        args.putInt(KEY_POSITION, position);
        SearchAudioFragment fragment = new SearchAudioFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter starts with no cursor; onLoadFinished supplies rows once the loader delivers
        // them.
        mAdapter = new AudioAdapter<>(getActivity(), null, AudioSearch.class, R.layout.adapter_audio);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_search_audio, container, false);
        mListView = (ListView) view.findViewById(android.R.id.list);
        //Empty View
        emptyView = getActivity().getLayoutInflater().inflate(R.layout.no_connection_layout, null);
        // The progress part of the empty layout is visible from the start, and the no-connection
        // part is toggled by the search response handler.
        progressView = (LinearLayout) emptyView.findViewById(R.id.emptyViewLayout);
        progressView.setVisibility(View.VISIBLE);
        noConnectionLayout = emptyView.findViewById(R.id.no_connection_layout);

        // Every clickable control in the header shares mOnClickListener, which dispatches on the
        // view id.
        filterHeader = (RelativeLayout) LayoutInflater.from(getActivity()).
                inflate(R.layout.header_filter_audio, null, true);
        mExpandedFilter = (LinearLayout) filterHeader.findViewById(R.id.filter_expanded);
        // The expanded controls and the close button start hidden; show_filter reveals both, and
        // close hides them again and resets the filters.
        mExpandedFilter.setVisibility(View.GONE);
        filterHeader.findViewById(R.id.show_filter).setOnClickListener(mOnClickListener);
        mClose = filterHeader.findViewById(R.id.close);
        mClose.setVisibility(View.GONE);
        mClose.setOnClickListener(mOnClickListener);
        mSubcategory = (TextView) filterHeader.findViewById(R.id.subcategory);
        mSubcategory.setOnClickListener(mOnClickListener);
        mDuration = (TextView) filterHeader.findViewById(R.id.duration);
        mDuration.setOnClickListener(mOnClickListener);
        mOrderImage = filterHeader.findViewById(R.id.order);
        mOrderImage.setOnClickListener(mOnClickListener);
        mOrder = (TextView) filterHeader.findViewById(R.id.order_label);
        mOrder.setOnClickListener(mOnClickListener);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            mSearch = arguments.getString(KEY_SEARCH);
            mTabPosition = arguments.getInt(KEY_POSITION);
        }
        // The header is added before the adapter is set, which older ListView versions require,
        // and is passed as not selectable so taps on it are not treated as result taps.
        mListView.addHeaderView(filterHeader, null, false);
        setListAdapter(mAdapter);
        // The loader is started before the first request so rows are shown as soon as they appear
        // in the content provider.
        getLoaderManager().initLoader(R.id.search_audio_id, null, this);
        refreshData();
        // Registration is sticky, so the latest posted event of each subscribed type is delivered
        // right away; the guard avoids registering twice, and onDestroyView unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().registerSticky(this);
        }
        getListView().setVerticalFadingEdgeEnabled(false);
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
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // List positions include the header rows, so the header count is subtracted; with one
        // header, tapping position 1 reads adapter item 0.
        AudioSearch item = mAdapter.getItem(position - getListView().getHeaderViewsCount());
        if (item != null && item.getAudio() != null) {
            item.getAudio().showAudio(getChildFragmentManager());
            GaltetroUtils.disableTemporallyListView(mListView);
        }
    }

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MaterialDialog dialog = null;
            switch (v.getId()) {
                case R.id.close:
                    mClose.setVisibility(View.GONE);
                    mExpandedFilter.setVisibility(View.GONE);
                    resetFilters();
                    break;
                case R.id.subcategory:
                    // Stages the current index so that pressing the positive button without a tap
                    // keeps the same subcategory.
                    preSelectedCategory = selectedCategoryIndex;
                    mCategoryDialog = showCategoriesFilter(getActivity(), selectedCategoryIndex);
                    mCategoryDialog.show();
                    // Categories are fetched only while none are cached; until they arrive, the
                    // dialog shows a single loading item and SearchSubcat's response fills it in.
                    if (mCategories == null) {
                        SearchSubcatJob job = new SearchSubcatJob(getActivity(), mSearch);
                        GaltetroJobManager.getInstance(getActivity()).addJob(job);
                    }
                    break;
                case R.id.duration:
                    // Copies the committed values into the staged ones so a positive press without
                    // a new tap reapplies the current choice.
                    mPreFilterDuration = mFilterDuration;
                    preSelectedDuration = selectedDuration;
                    dialog = showDurationFilter(getActivity(), selectedDuration);
                    dialog.show();
                    break;
                case R.id.order:
                case R.id.order_label:
                    mPreFilterOrder = mFilterOrder;
                    preSelectedOrder = selectedOrder;
                    dialog = showOrdenationFilter(getActivity(), selectedOrder);
                    dialog.show();
                    break;
                case R.id.show_filter:
                    mClose.setVisibility(View.VISIBLE);
                    mExpandedFilter.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    /**
     * Restores the default filters (order "popular", no duration, no subcategory), resets the
     * labels and selected states, goes back to page 1 and requests again.
     */
    public void resetFilters() {
        mFilterDuration = null;
        mFilterOrder = "popular";
        selectedCategory = null;

        mPageIndex = 1;
        mDuration.setText(getString(R.string.search_filter_duration_title));
        mSubcategory.setText(getString(R.string.subcategories));
        mOrder.setVisibility(View.GONE);
        mOrderImage.setVisibility(View.VISIBLE);
        selectedDuration = 0;
        selectedCategoryIndex = 0;
        selectedOrder = 0;
        // Clears the base class's more-items flag before the footer is re-added, so the fresh
        // first page starts without it.
        mMoreItems = false;

        mOrder.setSelected(false);
        mDuration.setSelected(false);
        mSubcategory.setSelected(false);

        addFooterView();
        refreshData();
    }

    /**
     * On success, a non-empty page means more may follow, so the next page is mPageIndex + 1. On
     * failure, the page stays the same so a retry asks for it again. For example, success on page
     * 3 with items gives onFinishLoadData(SUCCESS, true, 4), while an empty page gives false.
     */
    public void onEventMainThread(SearchAudioJob.Response response) {
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            noConnectionLayout.setVisibility(View.GONE);
            boolean moreItems = (response.getData() != null && response.getData().size() > 0);
            onFinishLoadData(response.getStatus(), moreItems, mPageIndex + 1);
        } else {
            noConnectionLayout.setVisibility(View.VISIBLE);
            onFinishLoadData(response.getStatus(), false, mPageIndex);
        }
    }

    /**
     * On success, the open dialog's items are replaced and the lists are cached for later dialogs.
     * On failure, the dialog is closed and mCategories stays null, so the next open fetches again.
     */
    public void onEventMainThread(SearchSubcatJob.Response response) {
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            if (mCategoryDialog != null) {
                mCategoryDialog.setItems(response.getDataString());
            }
            mCategories = response.getData();
            mCategoriesString = response.getDataString();
        } else {
            if (mCategoryDialog != null) {
                mCategoryDialog.dismiss();
            }
            Toast.makeText(getActivity(), R.string.error_dialog_body, Toast.LENGTH_LONG).show();
        }
    }

    public void onEventMainThread(Action action) {
        switch (action) {
            case NETWORK_AVAILABLE:
                // Refetches after the network returns only when nothing is shown yet; a list that
                // already has rows is left as it is.
                if (mAdapter == null || mAdapter.getCount() == 0) {
                    refreshData();
                    addFooterView();
                }
                break;
        }
    }

    @Override
    protected void refreshData() {
        // The request always uses the committed filters and the current page, so callers must set
        // mPageIndex and the filters before calling.
        SearchAudioJob searchAudioJob = new SearchAudioJob(getActivity(), mPageIndex, mSearch,
                mFilterOrder, mFilterDuration, selectedCategory);
        GaltetroJobManager.getInstance(getActivity()).addJob(searchAudioJob);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No selection is passed, so every stored AudioSearch row is shown, ordered by _id
        // ascending.
        return new CursorLoader(getActivity(), ContentProvider.createUri(AudioSearch.class, null),
                null, null, null, "_id ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor so the adapter holds no reference to it once the loader is reset.
        mAdapter.swapCursor(null);
    }

    @Override
    public int getTabPosition() {
        return mTabPosition;
    }

    /**
     * Order dialog: index 0 stages "popular" and 1 stages "recent"; any other index leaves the
     * staged order unchanged.
     */
    public MaterialDialog showOrdenationFilter(Context context, int selectedIndex) {
        return new MaterialDialog.Builder(context)
                .title(getString(R.string.search_filter_ordenation))
                .items(R.array.search_filter_ordenation)
                .positiveText(getString(R.string.search_filter_button))
                .negativeText(getString(R.string.search_filter_cancel))
                .alwaysCallSingleChoiceCallback()
                .itemsCallbackSingleChoice(selectedIndex, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        switch (i) {
                            case 0:
                                mPreFilterOrder = "popular";
                                break;
                            case 1:
                                mPreFilterOrder = "recent";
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
                        // If no item was tapped in this dialog, the value staged at opening is applied.
                        // That value starts as null.
                        mFilterOrder = mPreFilterOrder;
                        selectedOrder = preSelectedOrder;
                        mPageIndex = 1;

                        mOrder.setVisibility(View.VISIBLE);
                        mOrderImage.setVisibility(View.GONE);
                        String[] translations = getResources().getStringArray(R.array.search_filter_ordenation);
                        // Bounds check so an index outside the resource array leaves the label
                        // text unchanged.
                        if (selectedOrder < translations.length) {
                            mOrder.setText(translations[selectedOrder]);
                        }
                        mOrder.setSelected(true);

                        refreshData();
                    }
                })
                .build();
    }

    /**
     * Duration dialog: index 0 stages null (no filter), 1 stages 10, 2 stages 29 and 3 stages 30.
     */
    public MaterialDialog showDurationFilter(Context context, int selectedIndex) {
        return new MaterialDialog.Builder(context).title(getString(R.string.search_filter_duration)).items(R.array.search_filter_duration)
                .positiveText(getString(R.string.search_filter_button))
                .negativeText(getString(R.string.search_filter_cancel))
                .alwaysCallSingleChoiceCallback()
                .itemsCallbackSingleChoice(
                        selectedIndex, new MaterialDialog.ListCallbackSingleChoice() {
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
                        String duration = getString(R.string.search_filter_duration_title);
                        // The label follows the committed index; index 0 shows the default title,
                        // and an index outside 0 to 3 also keeps that title.
                        switch (selectedDuration) {
                            case 0:
                                duration = getString(R.string.search_filter_duration_title);
                                break;
                            case 1:
                                duration = "0 - 10 min";
                                break;
                            case 2:
                                duration = "0 - 30 min";
                                break;
                            case 3:
                                duration = "+30 min";
                                break;
                        }
                        // The header control is highlighted only while a real duration filter
                        // (index other than 0) is active.
                        mDuration.setSelected(selectedDuration != 0);
                        mDuration.setText(duration);
                        refreshData();
                    }
                })
                .build();
    }

    /**
     * While categories are unknown, the dialog lists one loading placeholder. Taps are refused by
     * returning false until categories are loaded, so the placeholder can never become a choice.
     */
    public MaterialDialog showCategoriesFilter(Context context, int selectedIndex) {
        return new MaterialDialog.Builder(context)
                .title(getString(R.string.search_filter_subcategory))
                .items(mCategoriesString != null ? mCategoriesString : new CharSequence[]{context.getString(R.string.search_loading)})
                .positiveText(getString(R.string.search_filter_button))
                .negativeText(getString(R.string.search_filter_cancel))
                .alwaysCallSingleChoiceCallback()
                .itemsCallbackSingleChoice(
                        selectedIndex, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                                if (mCategories != null && mCategories.size() > 0) {
                                    preSelectedCategory = i;
                                    return true;
                                }
                                return false;
                            }
                        })
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        // Applies only an index inside the cached list; with 5 categories, index 5
                        // or above is ignored. Index 0 clears the filter and restores the default
                        // label.
                        if (mCategories != null && mCategories.size() > preSelectedCategory) {
                            selectedCategoryIndex = preSelectedCategory;
                            if (preSelectedCategory > 0) {
                                selectedCategory = mCategories.get(preSelectedCategory);
                            } else {
                                selectedCategory = null;
                            }
                            mSubcategory.setSelected(preSelectedCategory != 0);
                            mPageIndex = 1;
                            mSubcategory.setText(selectedCategory != null ? selectedCategory.getTitle() : getString(R.string.subcategories));
                            refreshData();
                        }
                    }
                })
                .build();
    }
}
