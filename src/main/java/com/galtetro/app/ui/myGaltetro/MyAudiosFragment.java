/*
 * Shows the downloaded audios from the local content provider as a list, under a header with
 * duration and subcategory filters, a delete mode and a popup menu. onCreate builds the adapter,
 * onCreateView inflates the header and wires its views to one shared click listener, and
 * onActivityCreated attaches header and adapter and starts the loaders. The filter dialogs stage a
 * choice in the "pre" fields, copy it into the applied fields on the positive button, then restart
 * the loaders, whose selections are rebuilt from mFilterDuration and selectedCategory. Subcategory
 * titles come from the categories loader or, if none are loaded yet, from a
 * GetPendingCategoriesJob response delivered over EventBus between onStart and onStop.
 */
package com.galtetro.app.ui.myGaltetro;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.content.ContentProvider;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.R;
import com.galtetro.app.adapters.AudioAdapter;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.podcast.GetPendingCategoriesJob;
import com.galtetro.app.downloader.AudioManager;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioDownload;
import com.galtetro.app.model.Category;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.ui.QuickReturnListFragment;
import com.galtetro.app.ui.filexplorer.FileExplorerActivity;
import com.galtetro.app.util.GaltetroUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * List fragment that acts as the callback for all of its cursor loaders, telling them apart by
 * loader id in onCreateLoader and onLoadFinished.
 */
public class MyAudiosFragment extends QuickReturnListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private final static String ARG_POSITION = "position";

    /**
     * Subcategory choices for the filter dialog; when built by the categories loader, index 0 is
     * an "any" entry with no id, so dialog index 0 means no category filter.
     */
    private ArrayList<Category> mCategories;
    private CharSequence[] mCategoriesString;
    private AudioAdapter<AudioDownload> mAdapter;
    private int mTabPosition;
    private View mPlaceHolder;
    private View mListHeader;
    private PopupWindow popupMenu;
    /**
     * Duration limit in minutes staged by the duration dialog before confirmation; null means no
     * limit, otherwise 10, 29 or 30.
     */
    private Integer mPreFilterDuration;
    /**
     * Applied duration limit read by onCreateLoader; values under 30 become a "shorter than" bound
     * in seconds, 30 becomes "at least 1800 seconds".
     */
    private Integer mFilterDuration;
    /**
     * Dialog index tapped but not yet confirmed; selectedDuration holds the confirmed index and is
     * passed back in to preselect the next dialog.
     */
    private int preSelectedDuration;
    private int selectedDuration;
    /**
     * Confirmed subcategory dialog index, used to preselect the dialog; preSelectedCategory holds
     * the tapped but unconfirmed index.
     */
    private int selectedCategoryIndex;
    private int preSelectedCategory;

    private LinearLayout mExpandedFilter;
    private View mButtonDelete;
    private View mClose;
    private View mShowFilter;
    private View mMenuButton;
    private TextView mNumAudios;
    private TextView mSubcategory;
    private TextView mDuration;
    private Category selectedCategory;
    private View mDeleteAll;
    private MaterialDialog mCategoryDialog;

    private ProgressBar mProgressBar;
    private View placeHolderEmptyView;

    /**
     * Factory that stores the tab position in the arguments bundle; onActivityCreated reads it
     * back into mTabPosition.
     */
    public static MyAudiosFragment newInstance(int position) {
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        MyAudiosFragment f = new MyAudiosFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter starts with no cursor; onLoadFinished supplies one when the downloads loader
        // delivers.
        mAdapter = new AudioAdapter<AudioDownload>(getActivity(), null, AudioDownload.class, R.layout.adapter_audio);
        // Delete buttons inside rows use the same listener as the header, which recognises them by
        // the delete_audio id.
        mAdapter.setDeleteButtonClickListener(mOnClickListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_my_audios, container, false);
        mPlaceHolder = view.findViewById(R.id.placeHolder);

        // The header is inflated without a parent here and only joined to the list in
        // onActivityCreated.
        mListHeader = inflater.inflate(R.layout.header_filter_my_audios, null, true);
        mClose = mListHeader.findViewById(R.id.close);
        // Close stays hidden until the user opens the filter panel or enters delete mode.
        mClose.setVisibility(View.GONE);
        mDeleteAll = mListHeader.findViewById(R.id.deleteAll);
        mButtonDelete = mListHeader.findViewById(R.id.buttonDelete);
        mClose.setOnClickListener(mOnClickListener);
        mButtonDelete.setOnClickListener(mOnClickListener);

        placeHolderEmptyView = view.findViewById(R.id.placeholder_empty_view);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mExpandedFilter = (LinearLayout) mListHeader.findViewById(R.id.filter_expanded);
        // The filter panel starts hidden; its visibility is what isFilterApplied reports.
        mExpandedFilter.setVisibility(View.GONE);
        mShowFilter = mListHeader.findViewById(R.id.show_filter);
        mShowFilter.setOnClickListener(mOnClickListener);
        mMenuButton = mListHeader.findViewById(R.id.menuButton);
        mMenuButton.setOnClickListener(mOnClickListener);
        mNumAudios = (TextView) mListHeader.findViewById(R.id.numAudios);
        mClose = mListHeader.findViewById(R.id.close);
        mClose.setVisibility(View.GONE);
        mButtonDelete = mListHeader.findViewById(R.id.buttonDelete);
        mClose.setOnClickListener(mOnClickListener);
        mButtonDelete.setOnClickListener(mOnClickListener);
        mSubcategory = (TextView) mListHeader.findViewById(R.id.subcategory);
        mSubcategory.setOnClickListener(mOnClickListener);
        mDuration = (TextView) mListHeader.findViewById(R.id.duration);
        mDuration.setOnClickListener(mOnClickListener);
        mDeleteAll.setOnClickListener(mOnClickListener);

        return view;
    }

    @TargetApi(11)
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without arguments mTabPosition keeps its default of 0.
        Bundle args = getArguments();
        if (args != null) {
            mTabPosition = args.getInt(ARG_POSITION);
        }
        // The popup is built here because it needs the activity's inflater and resources.
        initPopupMenu();

        setHasOptionsMenu(true);
        // Adding the header only while the list has no adapter keeps it from being added twice
        // when the view is recreated, and keeps the call ahead of setAdapter.
        if (getListView().getAdapter() == null) {
            getListView().addHeaderView(mListHeader, null, false);
        }
        getListView().setAdapter(mAdapter);

        // Each loader id is matched in onCreateLoader to choose its query, and in onLoadFinished
        // to choose how its cursor is used.
        getLoaderManager().initLoader(R.id.loader_downloads, null, this);
        getLoaderManager().initLoader(R.id.my_categories_loader, null, this);
        getLoaderManager().initLoader(R.id.loader_downloads_audio, null, this);

        getListView().setVerticalFadingEdgeEnabled(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        GaltetroUtils.startTrackServices(getActivity(), this.getClass().getName());
        // Registering in onStart and unregistering in onStop means job responses only reach this
        // fragment while it is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GaltetroUtils.stopTrackServices(getActivity());
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread. On success it refills an open category dialog and keeps the
     * categories; on failure it closes that dialog and shows a toast only when this page is the
     * one showing.
     */
    public void onEventMainThread(GetPendingCategoriesJob.Response response) {
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            if (mCategoryDialog != null)
                mCategoryDialog.setItems(response.getDataString());
            mCategories = response.getData();
            mCategoriesString = response.getDataString();
        } else {
            if (mCategoryDialog != null)
                mCategoryDialog.dismiss();
            if (isPageShowing())
                Toast.makeText(getActivity(), R.string.error_dialog_body, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void setTabPosition(int position) {
        mTabPosition = position;
    }

    @Override
    public int getTabPosition() {
        return mTabPosition;
    }

    /**
     * Builds the dropdown opened by the menu button. Only the first menu item does anything: on
     * Android 5 and later it asks the parent fragment to start the document tree picker with
     * request code 42, so the result reaches the parent; on older versions it opens
     * FileExplorerActivity.
     */
    public void initPopupMenu() {
        List<String> itemsMenuNuevo = Arrays.asList(getResources().getStringArray(R.array.downloads_popup_menu));
        popupMenu = new PopupWindow(getActivity());

        View layout = getActivity().getLayoutInflater().inflate(R.layout.popup_layout, null);

        ListView listItems = (ListView) layout.findViewById(android.R.id.list);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.adapter_popup, itemsMenuNuevo);
        listItems.setAdapter(adapter);

        listItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (position == 0) {
                    Intent intent;
                    if(GaltetroUtils.isAndroid5()) {
                         intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        getParentFragment().startActivityForResult(intent, 42);
                    }else {
                        intent = new Intent(getActivity(),FileExplorerActivity.class);
                        startActivity(intent);
                    }
                    popupMenu.dismiss();
                }
            }
        });
        popupMenu.setFocusable(true);
        // 235 dp is converted to pixels for this screen; at a density of 2.0 the popup is 470 px
        // wide.
        popupMenu.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 235, this.getResources().getDisplayMetrics()));
        popupMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is set along with outside touch so that tapping outside the popup
        // closes it.
        popupMenu.setBackgroundDrawable(new BitmapDrawable());
        popupMenu.setOutsideTouchable(true);
        popupMenu.setContentView(layout);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // List positions count the header row, so it is subtracted; with one header, a tap on
        // position 1 reads adapter item 0.
        AudioDownload audio = mAdapter.getItem(position - getListView().getHeaderViewsCount());
        // Rows whose download has no linked audio are ignored.
        if (audio != null && audio.getAudio() != null) {
            audio.getAudio().showAudio(getChildFragmentManager());
            GaltetroUtils.disableTemporallyListView(getListView());
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader loader = null;

        switch (id) {
            case R.id.loader_downloading_audio:
                // Selects audios whose status column equals the DOWNLOADING enum name.
                String querySelectionDownloading = Audio.Status.DOWNLOADING.name();

                loader = new CursorLoader(getActivity(),
                        ContentProvider.createUri(Audio.class, null),
                        null,
                        "status=?",
                        new String[]{querySelectionDownloading},
                        null
                );
                break;

            case R.id.loader_downloads:
                // The selection is built from the applied filters. Duration 10 with category id 7
                // gives "audio IN (SELECT _id FROM Audio WHERE durationvalue < '600' AND
                // subcategoryid = 7)"; category alone gives "audio IN (SELECT _id FROM Audio WHERE
                // subcategoryid = 7)"; with no filters it stays empty and every download is
                // listed.
                String query = "";

                if (mFilterDuration != null || selectedCategory != null) {
                    query += "audio IN (SELECT _id FROM Audio WHERE ";
                    if (mFilterDuration != null) {
                        // Minutes become seconds: 10 gives 600, 29 gives 1740; 30 and above use
                        // the fixed 1800-second lower bound.
                        if (mFilterDuration < 30)
                            query += "durationvalue < '" + mFilterDuration * 60 + "'";
                        else
                            query += "durationvalue >= '1800'";

                        // The closing parenthesis goes on whichever clause comes last, so the
                        // subquery is closed exactly once.
                        if (selectedCategory != null) {
                            query += " AND ";
                        } else {
                            query += ")";
                        }
                    }

                    if (selectedCategory != null)
                        query += "subcategoryid = " + selectedCategory.getId() + ")";
                }

                // Downloads are listed newest first.
                loader = new CursorLoader(getActivity(),
                        ContentProvider.createUri(AudioDownload.class, null),
                        null,
                        query,
                        null,
                        "downloadAt DESC"
                );
                break;

            case R.id.my_categories_loader:

                // Lists audios that have a download, sorted by subcategory, and narrowed only by
                // the duration filter; with duration 10 the selection is "durationvalue < '600'
                // AND _id IN (SELECT audio FROM AudioDownload)". The category filter is left out
                // so every subcategory with a match stays selectable.
                String where = "";
                if (mFilterDuration != null) {
                    if (mFilterDuration < 30)
                        where += "durationvalue < '" + mFilterDuration * 60 + "' AND ";
                    else
                        where += "durationvalue >= '1800' AND ";
                }
                where += "_id IN (SELECT audio FROM AudioDownload)";

                loader = new CursorLoader(getActivity(),
                        ContentProvider.createUri(Audio.class, null),
                        null,
                        where,
                        null,
                        "subcategory ASC");
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        if (cursorLoader.getId() == R.id.loader_downloading_audio) {
            if (data != null && data.getCount() > 0) {
            }
        } else if (cursorLoader.getId() == R.id.loader_downloads) {
            if (data != null) {
                // An empty result with the filter panel closed means nothing is downloaded: the
                // header is hidden and the empty placeholder shown. With the panel open the header
                // stays, so the user can change or close the filters.
                if (data.getCount() == 0 && !isFilterApplied()) {
                    mListHeader.setVisibility(View.GONE);
                    placeHolderEmptyView.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    mListHeader.setVisibility(View.VISIBLE);
                    placeHolderEmptyView.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.GONE);
                }

                mAdapter.swapCursor(data);

                // The count shows only while the filter panel is closed; with 3 rows it shows the
                // plural string formatted with 3.
                if (data.getCount() > 0 && !isFilterApplied()) {
                    mNumAudios.setText(getResources().getQuantityString(R.plurals.playlist_audios, data.getCount(), data.getCount()));
                    mNumAudios.setVisibility(View.VISIBLE);
                } else {
                    mNumAudios.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.GONE);
                }
                mAdapter.swapCursor(data);
            }
        } else if (cursorLoader.getId() == R.id.my_categories_loader) {
            // The list is rebuilt on every delivery, with the "any" entry at index 0 ahead of the
            // loaded subcategories.
            mCategories = new ArrayList<Category>();
            Category any = new Category();
            any.setTitle(getString(R.string.filter_subcategory_any));
            mCategories.add(0, any);

            if (data != null && data.getCount() > 0) {
                // A cursor delivered again is read from its first row.
                data.moveToPosition(-1);
                while (data.moveToNext()) {
                    Long categoryId = data.getLong(data.getColumnIndex("subcategoryid"));
                    String categoryName = data.getString(data.getColumnIndex("subcategory"));

                    Category cat = new Category(categoryId, categoryName, null);
                    // Rows come one per audio, so a subcategory repeats; List.contains uses
                    // Category.equals to keep one entry for each.
                    if (!mCategories.contains(cat))
                        mCategories.add(cat);
                }
            }
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Any loader reset clears the adapter's cursor.
        mAdapter.swapCursor(null);
    }

    /**
     * The filter counts as applied whenever its panel is visible, whether or not a duration or
     * subcategory has been chosen.
     */
    public boolean isFilterApplied() {
        return mExpandedFilter.getVisibility() == View.VISIBLE ? true : false;
    }

    /**
     * Asks for confirmation, and only the positive button deletes every download through
     * AudioManager.
     */
    public void deleteAllAudiosDialog() {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.delete_all)
                .content(getString(R.string.delete_all_message))
                .positiveText(getString(R.string.ok))
                .negativeText(getString(R.string.cancel))
                .callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        AudioManager.deleteAllDownload(getActivity());
                    }
                })
                .build()
                .show();
    }

    /**
     * Clears both the applied and the staged filter state, restores the default header labels,
     * then restarts both loaders so their selections are rebuilt without filters.
     */
    public void resetFilters() {
        mFilterDuration = null;
        selectedCategory = null;
        mPreFilterDuration = null;
        preSelectedCategory = 0;
        preSelectedDuration = 0;
        selectedDuration = 0;
        selectedCategoryIndex = 0;
        mDuration.setText(getString(R.string.search_filter_duration_title));
        mSubcategory.setText(getString(R.string.subcategories));
        mSubcategory.setSelected(false);
        mDuration.setSelected(false);

        getLoaderManager().restartLoader(R.id.loader_downloads, null, this);
        getLoaderManager().restartLoader(R.id.my_categories_loader, null, this);
    }

    /**
     * Restarting rather than initialising makes onCreateLoader run again and read the current
     * filter fields.
     */
    public void refreshData() {
        getLoaderManager().restartLoader(R.id.loader_downloads, null, this);
        getLoaderManager().restartLoader(R.id.my_categories_loader, null, this);
    }

    /**
     * Tapping an item only stages the choice, since the single-choice callback runs on every tap;
     * the positive button commits it, updates the label and reloads. Index 2 maps to 29 minutes so
     * it takes the "shorter than" branch (1740 seconds), while index 3 maps to 30 and takes the
     * "at least 1800 seconds" branch.
     */
    public MaterialDialog showDurationFilter(Context context, int selectedIndex) {
        MaterialDialog dialog = new MaterialDialog.Builder(context)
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

                        // Returning true accepts the tapped item as the selection.
                        return true;
                    }
                })
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);

                        mFilterDuration = mPreFilterDuration;
                        selectedDuration = preSelectedDuration;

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

                        mDuration.setText(durationText);
                        // The label looks selected only when a real duration is chosen, not for
                        // index 0.
                        mDuration.setSelected(selectedDuration != 0);

                        refreshData();
                    }
                })
                .build();
        return dialog;
    }

    /**
     * Lists the titles in mCategories in order, so a dialog index is an index into mCategories;
     * the positive button commits the staged index, where 0 clears the category filter.
     */
    public MaterialDialog showCategoriesFilter(Context context, int selectedIndex) {
        // Categories may not be loaded yet; the list is filled in when they arrive
        CharSequence[] categoriesString = new CharSequence[mCategories != null ? mCategories.size() : 0];
        for (int i = 0; i < categoriesString.length; i++)
            categoriesString[i] = mCategories.get(i).getTitle();

        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .title(getString(R.string.search_filter_subcategory))
                .items(categoriesString)
                .positiveText(getString(R.string.search_filter_button))
                .negativeText(getString(R.string.search_filter_cancel))
                .alwaysCallSingleChoiceCallback()
                .itemsCallbackSingleChoice(selectedIndex, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        // A selection is accepted only once categories are loaded; with none there
                        // is nothing to pick.
                        boolean result = false;
                        if (mCategories != null && mCategories.size() > 0) {
                            preSelectedCategory = i;
                            result = true;
                        }

                        return result;
                    }
                })
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        // The index is checked against the current list, which the categories
                        // loader may have rebuilt since the dialog opened.
                        if (mCategories != null && mCategories.size() > preSelectedCategory) {
                            selectedCategoryIndex = preSelectedCategory;
                            if (preSelectedCategory > 0)
                                selectedCategory = mCategories.get(preSelectedCategory);
                            else
                                selectedCategory = null;

                            mSubcategory.setText(selectedCategory != null ? selectedCategory.getTitle() : getString(R.string.subcategories));
                            mSubcategory.setSelected(preSelectedCategory != 0);

                            refreshData();
                        }
                    }
                })
                .build();
        return dialog;
    }

    /*********************************************************
     * SUPERIOR MENU
     *********************************************************/

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                // Delete audio
                case R.id.delete_audio:
                    // The delete button's tag is expected to hold the Audio for its row.
                    Audio audio = (Audio) v.getTag();
                    AudioManager.deleteDownload(getActivity(), audio);
                    break;
                case R.id.menuButton:
                    popupMenu.showAsDropDown(mMenuButton);
                    break;
                // Leaves both filter and delete modes: the header is restored, the filters reset,
                // and if delete mode was on it is turned off and the rows redrawn.
                case R.id.close:
                    mClose.setVisibility(View.GONE);
                    mButtonDelete.setVisibility(View.VISIBLE);
                    mExpandedFilter.setVisibility(View.GONE);
                    mShowFilter.setVisibility(View.VISIBLE);
                    mNumAudios.setVisibility(View.VISIBLE);
                    mMenuButton.setVisibility(View.VISIBLE);
                    mDeleteAll.setVisibility(View.GONE);

                    resetFilters();

                    //cancel_edit
                    if (mAdapter.isDeleteModeEnabled()) {
                        mAdapter.setDeleteMode(false);
                        getListView().invalidateViews();

                    }
                    break;
                case R.id.duration:
                    // The dialog opens preselected on the last confirmed duration index.
                    MaterialDialog dialog = showDurationFilter(getActivity(), selectedDuration);
                    dialog.show();
                    break;
                // Opens the filter panel, swapping the count, menu and delete controls for close;
                // isFilterApplied is true from here on.
                case R.id.show_filter:
                    mClose.setVisibility(View.VISIBLE);
                    mExpandedFilter.setVisibility(View.VISIBLE);
                    mShowFilter.setVisibility(View.GONE);
                    mNumAudios.setVisibility(View.GONE);
                    mMenuButton.setVisibility(View.GONE);
                    mButtonDelete.setVisibility(View.GONE);
                    break;
                case R.id.subcategory:
                    // The dialog opens even without categories; if none are loaded a job fetches
                    // them, and onEventMainThread fills this dialog when the response arrives.
                    mCategoryDialog = showCategoriesFilter(getActivity(), selectedCategoryIndex);
                    mCategoryDialog.show();
                    if (mCategories == null) {
                        GetPendingCategoriesJob job = new GetPendingCategoriesJob(getActivity());
                        GaltetroJobManager.getInstance(getActivity()).addJob(job);
                    }
                    break;
                // Enters delete mode; invalidateViews redraws the visible rows so they reflect the
                // adapter's new mode.
                case R.id.buttonDelete:
                    mButtonDelete.setVisibility(View.GONE);
                    mClose.setVisibility(View.VISIBLE);
                    mShowFilter.setVisibility(View.GONE);
                    mDeleteAll.setVisibility(View.VISIBLE);
                    mAdapter.setDeleteMode(true);
                    getListView().invalidateViews();

                    break;
                case R.id.deleteAll:
                    deleteAllAudiosDialog();
                    break;
            }
        }
    };

}
