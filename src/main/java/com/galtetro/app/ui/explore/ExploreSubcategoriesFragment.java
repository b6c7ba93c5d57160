/*
 * Lists the audios of one category in a pull-to-refresh list whose header holds the category
 * image, links to its subcategories and a row of filter controls. Each request is a GetAudiosJob
 * queued with the current page and applied filters, and its response comes back through EventBus
 * to update the placeholder, the paging state or an error dialog. The rows themselves come from a
 * CursorLoader over stored AudioCategory rows for this category, not from the response object.
 * Filter dialogs keep clicked choices in the pre fields, and only their positive button copies
 * them into the applied fields, resets the page to 1, empties the list and queues a new job.
 * Tapping a subcategory stacks a new instance of this fragment over this one and hides this one.
 */
package com.galtetro.app.ui.explore;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.content.ContentProvider;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.R;
import com.galtetro.app.adapters.AudioAdapter;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.explore.GetAudiosJob;
import com.galtetro.app.api.explore.GetGenderJob;
import com.galtetro.app.model.AudioCategory;
import com.galtetro.app.model.AudioDate;
import com.galtetro.app.model.Category;
import com.galtetro.app.model.Genre;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.SwipeFooterFragment;
import com.galtetro.app.util.GaltetroUtils;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Combines the inherited swipe-and-footer paging with a cursor loader for the rows and an item
 * click handler that opens an audio.
 */
public class ExploreSubcategoriesFragment extends SwipeFooterFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    /**
     * Key under which newInstance stores the category and onActivityCreated reads it back.
     */
    private static final String ARG_CATEGORY = "category";
    private Category mCategory;
    /**
     * Page sent with the next request: onRefresh, filter changes and resetFilters set it to 1, and
     * refreshData raises it by one before asking for more.
     */
    private int mPage = 1;

    private ImageView mCategoryImage;
    private View mSubcategoriesLayout;
    private LinearLayout mSubcategoriesList;

    private View mButtonFilter, mClose, mFilterExpanded, mOrderImage;
    private TextView mDuration, mDate, mGender, mOrder;
    /**
     * Applied filter values sent with every GetAudiosJob; null duration or date means no filter on
     * that field.
     */
    private String mFilterDate, mFilterDuration, mFilterOrder;
    private List<Genre> mGenres;
    /**
     * Kept so a genre response that arrives while the dialog is open can fill in its items.
     */
    private MaterialDialog mGenresDialog;
    private CharSequence[] mGenresString;

    /**
     * Applied dialog indices, passed back as the preselected row when a dialog is reopened; 0
     * means no filter for date, duration and genre.
     */
    private int selectedDate, selectedDuration, selectedGenreIndex, selectedOrder;
    private Genre selectedGenre;
    /**
     * Staged indices and values from the last click in an open dialog; they persist after Cancel
     * and are applied only by a positive button.
     */
    private int preSelectedDate, preSelectedDuration, preSelectedGenre, preSelectedOrder;
    private String mPreFilterDate, mPreFilterDuration, mPreFilterOrder;

    private AudioAdapter<AudioCategory> mAdapter;
    private TextView mPlaceHolderText;
    private SwipeRefreshLayout mRefreshLayout;
    private LinearLayout mListHeader;

    /**
     * Passes the category through the arguments bundle so it is restored with the fragment rather
     * than held in a constructor field.
     */
    public static ExploreSubcategoriesFragment newInstance(Category category) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_CATEGORY, category);
        ExploreSubcategoriesFragment fragment = new ExploreSubcategoriesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts with no cursor; rows appear once the loader delivers one in onLoadFinished.
        mAdapter = new AudioAdapter<>(getActivity(), null, AudioCategory.class,
                R.layout.adapter_audio);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_explore_subcategories, container, false);

        // The header is inflated separately because it is added to the list as a header view in
        // onActivityCreated, so it scrolls with the rows.
        mListHeader = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.header_explore_subcategories, null);
        mCategoryImage = (ImageView) mListHeader.findViewById(R.id.subcategoryImage);
        mSubcategoriesLayout = mListHeader.findViewById(R.id.subcategoriesLayout);
        mSubcategoriesList = (LinearLayout) mListHeader.findViewById(R.id.subcategoriesList);

        mButtonFilter = mListHeader.findViewById(R.id.buttonFilter);
        mClose = mListHeader.findViewById(R.id.close);
        mDuration = (TextView) mListHeader.findViewById(R.id.duration);
        mGender = (TextView) mListHeader.findViewById(R.id.gender);
        mOrderImage = mListHeader.findViewById(R.id.order);
        mOrder = (TextView) mListHeader.findViewById(R.id.order_label);
        mDate = (TextView) mListHeader.findViewById(R.id.date);
        mFilterExpanded = mListHeader.findViewById(R.id.filter_expanded);
        mRefreshLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.swipeRefreshLayout_listView);
        mPlaceHolderText = (TextView) fragmentView.findViewById(R.id.placeHolderText);

        // All filter controls share one listener that dispatches on the view id.
        mButtonFilter.setOnClickListener(onClickListener);
        mClose.setOnClickListener(onClickListener);
        mDuration.setOnClickListener(onClickListener);
        mGender.setOnClickListener(onClickListener);
        mDate.setOnClickListener(onClickListener);
        mOrderImage.setOnClickListener(onClickListener);
        mOrder.setOnClickListener(onClickListener);

        return fragmentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mCategory is read before initHeader, the loader and the first job, all of which depend
        // on it; no arguments leaves it null.
        if (getArguments() != null) {
            mCategory = getArguments().getParcelable(ARG_CATEGORY);
        }

        initHeader();
        // The header is added before setAdapter, since older platform versions reject
        // addHeaderView after an adapter is set.
        getListView().addHeaderView(mListHeader);
        getListView().setOnItemClickListener(this);
        getListView().setAdapter(mAdapter);

        // An empty StateListDrawable as selector draws no highlight on pressed or focused rows.
        StateListDrawable stateListDrawable = new StateListDrawable();
        getListView().setSelector(stateListDrawable);

        // The loader id is a resource id so it stays distinct within this fragment's
        // LoaderManager.
        getLoaderManager().initLoader(R.id.explore_subcategories, null, this);
        mPage = 1;
        // The first request goes out with no filters, so the order is not sent until a dialog or
        // resetFilters sets it.
        GaltetroJobManager.getInstance(getActivity()).addJob(new GetAudiosJob(getActivity(), mPage, mCategory));
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(mCategory.getTitleString(getActivity()));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events reach this fragment only between onStart and onStop, and not while it is hidden.
        if (!isHidden()) EventBus.getDefault().register(this);
        // Starts tracking under this class name; onStop stops it again.
        GaltetroUtils.startTrackServices(getActivity(), getClass().getName());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hidden under a subcategory, this fragment leaves that one's responses to it.
        if (hidden) EventBus.getDefault().unregister(this);
        else if (isResumed()) EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Balances the registration made in onStart or onHiddenChanged so no events reach a
        // stopped fragment.
        EventBus.getDefault().unregister(this);
        GaltetroUtils.stopTrackServices(getActivity());
    }

    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mRefreshLayout;
    }

    /**
     * Called for the next page: the page is raised first, so with mPage at 2 the job asks for page
     * 3 with the same filters.
     */
    @Override
    protected void refreshData() {
        mPage++;
        GaltetroJobManager.getInstance(getActivity()).addJob(new GetAudiosJob(getActivity(), mPage, mCategory, mFilterDate, mFilterDuration, selectedGenre != null ? selectedGenre.getId() : null, mFilterOrder));
    }

    /**
     * Adds a view per subcategory to the header, or hides the subcategories section when there are none
     */
    public void initHeader() {

        // A category with no subcategory list shows no links, and isSubcategory treats it as a
        // subcategory.
        if (mCategory != null && mCategory.getSubCategories() != null) {

            for (Category subCategory : mCategory.getSubCategories()) {
                View view = getActivity().getLayoutInflater().inflate(R.layout.adapter_subcategory, null);
                ((TextView) view.findViewById(R.id.categoryName)).setText(subCategory.getTitleString(getActivity()));
                // The tag carries the subcategory to categoryClickListener, which reads it back
                // with a cast.
                view.setTag(subCategory);
                view.setOnClickListener(categoryClickListener);
                mSubcategoriesList.addView(view);
            }
            // The header's first child is measured after layout so the category image can be sized
            // to the same height.
            final View imageLayoutHeader = mListHeader.getChildAt(0);
            ViewTreeObserver vto = imageLayoutHeader.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener first makes this run once, because later layouts would
                    // fire it again.
                    imageLayoutHeader.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    int height = imageLayoutHeader.getMeasuredHeight();
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, height);
                    mCategoryImage.setLayoutParams(layoutParams);

                    // The image is loaded only here, after its height is set, so Picasso fits it
                    // into the final size.
                    Picasso.with(getActivity()).load(mCategory.getImageResource(getActivity())).into(mCategoryImage);
                }
            });

        } else {
            mSubcategoriesLayout.setVisibility(View.GONE);
        }


    }

    /**
     * Opens a subcategory as a new instance added on top and put on the back stack, so Back
     * removes it and shows this fragment again.
     */
    View.OnClickListener categoryClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Category item = (Category) v.getTag();

            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.add(R.id.content_frame, newInstance(item)).addToBackStack(null);
            // Hiding this fragment calls onHiddenChanged, which unregisters it so only the visible
            // instance handles responses.
            ft.hide(ExploreSubcategoriesFragment.this);
            ft.commit();
        }
    };

    /**
     * Puts every filter back to its default (order "popular", no duration, date or genre), empties
     * the list and asks again for page 1.
     */
    public void resetFilters() {
        mFilterDuration = null;
        mFilterDate = null;
        mPage = 1;

        mFilterOrder = "popular";
        mDuration.setText(getString(R.string.search_filter_duration_title));
        mDate.setText(getString(R.string.filter_date));

        selectedGenre = null;
        selectedGenreIndex = 0;
        mGender.setText(getString(R.string.explore_filter_genre));

        selectedDuration = 0;
        selectedDate = 0;
        // Swapping in a null cursor empties the list at once instead of leaving rows from the old
        // filters on screen.
        mAdapter.swapCursor(null);
        mAdapter.notifyDataSetChanged();
        // The more-items flag and footer are inherited state that control the paging footer.
        mMoreItems = false;
        addFooterView();

        mOrder.setSelected(false);
        mDuration.setSelected(false);
        mDate.setSelected(false);

        // The genre argument is null here because selectedGenre was just cleared.
        GaltetroJobManager.getInstance(getActivity()).addJob(new GetAudiosJob(getActivity(), mPage, mCategory, mFilterDate, mFilterDuration, null, mFilterOrder));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A subcategory's rows are matched on subCategoryId and a main category's on
        // mainCategoryId, both against this category's id, ordered by _id ascending.
        String selection = isSubcategory() ? "subCategoryId = ?" : "mainCategoryId = ?";
        String[] args_selection = {String.valueOf(mCategory.getId())};
        return new CursorLoader(getActivity(), ContentProvider.createUri(AudioCategory.class, null), null, selection, args_selection, "_id ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor is ignored, so the current rows stay until a real one arrives.
        if (data != null) {
            mAdapter.swapCursor(data);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader's data becomes invalid; the null check covers
        // a reset before onCreate has built the adapter.
        if (mAdapter != null) mAdapter.swapCursor(null);
    }

    /**
     * True when the category has no subcategory list; both initHeader and onCreateLoader rely on
     * this test.
     */
    public boolean isSubcategory() {
        return mCategory.getSubCategories() == null;
    }

    /**
     * EventBus calls methods with this name on the main thread, so the views can be updated
     * directly.
     */
    public void onEventMainThread(GetAudiosJob.Response response) {
        mRefreshLayout.setRefreshing(false);
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            // The placeholder is shown only for an empty first page; an empty later page just
            // means there are no more rows.
            if (mPage == 1 && (response.getData() == null || response.getData().size() == 0)) {
                mPlaceHolderText.setVisibility(View.VISIBLE);
            } else {
                mPlaceHolderText.setVisibility(View.GONE);
            }
            // Passes whether this response carried any items and the page number after the current
            // one to the inherited paging logic.
            onFinishLoadData(response.getStatus(), response.getData() != null && response.getData().size() > 0, (mPage + 1));
        } else {
            // Any non-success status opens a dialog whose Retry button asks again.
            MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                    .title(getString(R.string.error_dialog_title))
                    .content(getString(R.string.error_dialog_body))
                    .positiveText(getString(R.string.error_dialog_retry))
                    .negativeText(getString(R.string.cancel))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // Retry asks again for the same page with the current filters.
                            GaltetroJobManager.getInstance(getActivity()).addJob(new GetAudiosJob(getActivity(), mPage, mCategory, mFilterDate, mFilterDuration, selectedGenre != null ? selectedGenre.getId() : null, mFilterOrder));
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                        }
                    }).build();
            dialog.show();
        }
    }

    /**
     * Fills the genre lists from the response and, if the genre dialog was opened while loading,
     * replaces its single loading item with the real names.
     */
    public void onEventMainThread(GetGenderJob.Response response) {
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            if (mGenresDialog != null) mGenresDialog.setItems(response.getGenresString());
            mGenres = response.getGenres();
            mGenresString = response.getGenresString();
        } else {
            // On failure the open dialog is dismissed because it holds only the loading item.
            if (mGenresDialog != null) mGenresDialog.dismiss();
            Toast.makeText(getActivity(), R.string.error_dialog_body, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each row maps to a duration value: row 0 clears the filter, and rows 1, 2 and 3 map to "10",
     * "29" and "30".
     */
    public void showDurationFilter(Context context, int selectedIndex) {
        new MaterialDialog.Builder(context)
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
                                mPreFilterDuration = "10";
                                break;
                            case 2:
                                mPreFilterDuration = "29";
                                break;
                            case 3:
                                mPreFilterDuration = "30";
                                break;
                        }
                        preSelectedDuration = i;
                        // Returning true accepts the click so the radio selection moves to that
                        // row.
                        return true;
                    }
                })
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        // Commits the staged choice; for example, clicking row 1 and then the
                        // button sets mFilterDuration to "10", selectedDuration to 1 and the label
                        // to the ten-minute text.
                        mFilterDuration = mPreFilterDuration;
                        selectedDuration = preSelectedDuration;
                        mPage = 1;
                        String durationText = getString(R.string.search_filter_duration_title);
                        switch (selectedDuration) {
                            case 0:
                                durationText = getString(R.string.search_filter_duration_title);
                                break;
                            case 1:
                                durationText = getString(R.string.explore_filter_10min);
                                break;
                            case 2:
                                durationText = getString(R.string.explore_filter_30min);
                                break;
                            case 3:
                                durationText = getString(R.string.explore_filter_more_30);
                                break;
                        }
                        mDuration.setText(durationText);
                        // The selected state marks the control as active whenever a duration
                        // filter is in force.
                        mDuration.setSelected(selectedDuration != 0);
                        mAdapter.swapCursor(null);
                        mAdapter.notifyDataSetChanged();

                        GaltetroJobManager.getInstance(getActivity()).addJob(new GetAudiosJob(getActivity(), mPage, mCategory, mFilterDate, mFilterDuration, selectedGenre != null ? selectedGenre.getId() : null, mFilterOrder));

                    }
                }).build().show();
    }

    /**
     * Row 0 clears the date filter and rows 1 to 4 map to the today, week, month and year values
     * of AudioDate.
     */
    public void showDateFilter(Context context, int selectedIndex) {
        new MaterialDialog.Builder(context)
                .title(getString(R.string.filter_date_title))
                .items(R.array.explore_filter_date)
                .positiveText(getString(R.string.search_filter_button))
                .negativeText(getString(R.string.search_filter_cancel))
                .alwaysCallSingleChoiceCallback()
                .itemsCallbackSingleChoice(selectedIndex, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        switch (i) {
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
                        preSelectedDate = i;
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
                        // The label is taken from the same array as the dialog rows; for example,
                        // selectedDate 2 shows items[2] and sends the week value, while the bounds
                        // check keeps an index beyond the array from being read.
                        String[] items = getResources().getStringArray(R.array.explore_filter_date);
                        if (selectedDate == 0) {
                            mDate.setText(getString(R.string.filter_date));
                        } else if (selectedDate < items.length) {
                            mDate.setText(items[selectedDate]);
                        }

                        mDate.setSelected(selectedDate != 0);
                        mAdapter.swapCursor(null);
                        mAdapter.notifyDataSetChanged();

                        GaltetroJobManager.getInstance(getActivity()).addJob(new GetAudiosJob(getActivity(), mPage, mCategory, mFilterDate, mFilterDuration, selectedGenre != null ? selectedGenre.getId() : null, mFilterOrder));

                    }
                }).build().show();
    }

    /**
     * Returns the dialog unshown so the caller can keep it in mGenresDialog before showing it.
     */
    public MaterialDialog showGenresFilter(Context context, int selectedIndex) {
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .title(getString(R.string.explore_filter_genre))
                .items(mGenresString != null ? mGenresString : new CharSequence[]{context.getString(R.string.search_loading)})
                .positiveText(getString(R.string.search_filter_button))
                .negativeText(getString(R.string.search_filter_cancel))
                .alwaysCallSingleChoiceCallback()
                .itemsCallbackSingleChoice(selectedIndex, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        boolean returnValue = false;
                        // Clicks are refused while no genres are loaded, so the loading row cannot
                        // be chosen.
                        if (mGenres != null && mGenres.size() > 0) {
                            preSelectedGenre = i;
                            returnValue = true;
                        }
                        return returnValue;
                    }
                })
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        // Applies only when the staged index is inside the loaded list; otherwise
                        // nothing changes and no request is sent.
                        if (mGenres != null && mGenres.size() > preSelectedGenre) {
                            selectedGenreIndex = preSelectedGenre;
                            // Index 0 stands for no genre filter, so the label goes back to its
                            // title and a null genre id is sent.
                            if (selectedGenreIndex > 0) {
                                selectedGenre = mGenres.get(preSelectedGenre);
                                mGender.setText(selectedGenre.getTitle());
                            } else {
                                selectedGenre = null;
                                mGender.setText(getString(R.string.explore_filter_genre));
                            }
                            mPage = 1;
                            mAdapter.swapCursor(null);
                            mAdapter.notifyDataSetChanged();

                            mGender.setSelected(selectedGenreIndex != 0);

                            GaltetroJobManager.getInstance(getActivity()).addJob(new GetAudiosJob(getActivity(), mPage, mCategory, mFilterDate, mFilterDuration, selectedGenre != null ? selectedGenre.getId() : null, mFilterOrder));
                        }
                    }
                }).build();
        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The header takes the first list positions, so subtracting the header count gives the
        // adapter index: with one header, position 1 is item 0.
        AudioCategory audio = mAdapter.getItem(position - getListView().getHeaderViewsCount());
        if (audio != null && audio.getAudio() != null) {
            audio.getAudio().showAudio(getChildFragmentManager());
            // The list is disabled for a short while after opening an audio, which keeps a second
            // tap from opening another.
            GaltetroUtils.disableTemporallyListView(getListView());
        }
    }

    /**
     * Pull-to-refresh reloads page 1 with the current filters.
     */
    @Override
    public void onRefresh() {
        mPage = 1;
        GaltetroJobManager.getInstance(getActivity()).addJob(new GetAudiosJob(getActivity(), mPage, mCategory, mFilterDate, mFilterDuration, selectedGenre != null ? selectedGenre.getId() : null, mFilterOrder));
    }

    /**
     * Row 0 stages the "popular" order and row 1 stages "all".
     */
    public void showOrdenationFilter(Context context, int selectedIndex) {
        new MaterialDialog.Builder(context)
                .title(getString(R.string.search_filter_ordenation))
                .items(R.array.explore_filter_ordenation)
                .positiveText(getString(R.string.ok))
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
                                mPreFilterOrder = "all";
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

                        // When no row was clicked in any order dialog, the staged value is still
                        // null, so it falls back to "popular".
                        if (mPreFilterOrder == null) {
                            mPreFilterOrder = "popular";
                        }
                        mFilterOrder = mPreFilterOrder;
                        selectedOrder = preSelectedOrder;
                        // After a choice the icon is replaced by a text label naming the order,
                        // and the label stays marked as selected.
                        mOrder.setVisibility(View.VISIBLE);
                        mOrderImage.setVisibility(View.GONE);
                        if (mFilterOrder.equals("popular")) {
                            mOrder.setText(getString(R.string.explore_popular_filter));
                        } else {
                            mOrder.setText(getString(R.string.explore_date_filter));
                        }

                        mPage = 1;
                        mAdapter.swapCursor(null);
                        mAdapter.notifyDataSetChanged();

                        mOrder.setSelected(true);
                        GaltetroJobManager.getInstance(getActivity()).addJob(new GetAudiosJob(getActivity(), mPage, mCategory, mFilterDate, mFilterDuration, selectedGenre != null ? selectedGenre.getId() : null, mFilterOrder));
                    }
                }).build().show();
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.close:
                    // Closing the filter panel also clears every filter and reloads from page 1.
                    mClose.setVisibility(View.GONE);
                    mFilterExpanded.setVisibility(View.GONE);
                    resetFilters();
                    break;

                case R.id.buttonFilter:
                    mClose.setVisibility(View.VISIBLE);
                    mFilterExpanded.setVisibility(View.VISIBLE);
                    break;

                case R.id.order:
                case R.id.order_label:
                    showOrdenationFilter(getActivity(), selectedOrder);
                    break;

                case R.id.duration:
                    showDurationFilter(getActivity(), selectedDuration);
                    break;

                case R.id.date:
                    showDateFilter(getActivity(), selectedDate);
                    break;

                case R.id.gender:
                    // The dialog is kept in the field so the genre response can update or dismiss
                    // it.
                    mGenresDialog = showGenresFilter(getActivity(), selectedGenreIndex);
                    mGenresDialog.show();

                    // Genres are requested only while none are stored; once loaded, later opens
                    // use the stored list without a new job.
                    if (mGenres == null) {
                        GetGenderJob job = new GetGenderJob(getActivity());
                        GaltetroJobManager.getInstance(getActivity()).addJob(job);
                    }
                    break;
            }
        }
    };

}
