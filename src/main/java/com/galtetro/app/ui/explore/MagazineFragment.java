/*
 * Shows one weekly audio magazine as a list read from the local AudioMagazine table, under a
 * header with the issue number, the date range and a picker for earlier issues. A CursorLoader
 * selects rows whose startDate falls in the week given by mCurrentWeek, which is 0 for the newest
 * week and negative for earlier ones. A MagazineJob for the same week is queued on the job
 * manager, and its Response, received while started, stops the refresh spinner and reports
 * failures. The first week-0 load records the newest issue number, which sets the picker's size.
 * Picking an issue restarts the loader and queues a new job, and tapping a row opens its audio in
 * a dialog.
 */
package com.galtetro.app.ui.explore;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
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
import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.R;
import com.galtetro.app.adapters.MagazineAdapter;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.explore.MagazineJob;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.magazine.AudioMagazine;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.QuickSwipeFragment;
import com.galtetro.app.ui.dialog.ContentDialogFragment;
import com.galtetro.app.util.GaltetroUtils;
import com.galtetro.app.util.SwipeToRefreshUtils;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MagazineFragment extends QuickSwipeFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    /**
     * ***** Views ******
     */
    private SwipeRefreshLayout mRefreshLayout;
    private View mEmptyView;
    private View mHeaderView;
    private View mMagazinePicker;
    private TextView mMagazineDates;
    private TextView mMagazineIssue;

    /**
     * ***** Data ******
     */
    private MagazineAdapter mAdapter;
    /**
     * Week offset passed to the week start and end helpers and to MagazineJob. It is 0 at first
     * and the negated picker index after a choice.
     */
    private int mCurrentWeek;
    /**
     * Issue number of the first loaded row; it stays 0 until some row loads.
     */
    private int mCurrentIssue;
    /**
     * Set only by a week-0 load, to that week's issue number; it is the number of picker entries.
     */
    private int mNumIssues;

    private static final String ARG_POSITION = "position";
    private static final String ARG_HOME = "home";

    /* *************** LifeCycle Methods *************** */

    public static MagazineFragment newInstance(int position) {
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        MagazineFragment f = new MagazineFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * onActivityCreated checks only that this key is present, so even newInstance(false) sets the
     * magazine title.
     */
    public static MagazineFragment newInstance(boolean home) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_HOME, home);
        MagazineFragment f = new MagazineFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_magazine, container, false);

        // The header is inflated without a parent; the list supplies its layout when it is added
        // as a header.
        mHeaderView = inflater.inflate(R.layout.header_magazine, null);
        mMagazinePicker = mHeaderView.findViewById(R.id.magazinePickerButton);
        mMagazinePicker.setOnClickListener(clickListener);
        mMagazineDates = (TextView) mHeaderView.findViewById(R.id.magazineDates);
        mMagazineIssue = (TextView) mHeaderView.findViewById(R.id.magazineIssue);
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout_listView);
        mEmptyView = view.findViewById(R.id.progressBar);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // A home instance has no position key, so getInt returns 0.
        if (args != null) mTabPosition = args.getInt(ARG_POSITION);

        mAdapter = new MagazineAdapter(getActivity(), null);

        // The header is added before setAdapter, which older ListView versions require.
        getListView().addHeaderView(mHeaderView);

        // The spinner stays visible until a load returns rows; an empty week leaves it showing.
        mEmptyView.setVisibility(View.VISIBLE);
        getListView().setAdapter(mAdapter);
        getListView().setOnItemClickListener(this);

        getLoaderManager().initLoader(R.id.magazine_loader, null, this);
        // mCurrentWeek is still 0 here, so the first load and job target the newest week.
        GaltetroJobManager.getInstance(getActivity()).addJob(new MagazineJob(getActivity(), mCurrentWeek));

        SwipeToRefreshUtils.setProgressViewOffset(getResources().getDimensionPixelSize(R.dimen.swipe_offset), getResources().getDimensionPixelSize(R.dimen.swipe_distance), getSwipeRefreshLayout());

        if (getArguments() != null && getArguments().containsKey(ARG_HOME)) {
            ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.magazine_title));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        GaltetroUtils.startTrackServices(getActivity(), getClass().getName());
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GaltetroUtils.stopTrackServices(getActivity());
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(MagazineJob.Response response) {
        mRefreshLayout.setRefreshing(false);
        if (response != null && response.getStatus() != ResponseStatus.SUCCESS) {
            Toast toast = Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.erro_job_connection), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /* *************** Support Methods *************** */

    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mRefreshLayout;
    }

    @Override
    protected void refreshData() {
        // This always requests week 0, whatever issue is selected, unlike onRefresh, which uses
        // mCurrentWeek.
        GaltetroJobManager.getInstance(getActivity()).addJob(new MagazineJob(getActivity(), 0));
    }

    public void showMagazinePicker() {
        // The entries list the newest issue first. With mNumIssues 10, index 0 reads issue 10 and
        // index 3 reads issue 7. If mNumIssues is 0, the list is empty.
        CharSequence[] items = new CharSequence[mNumIssues];
        for (int i = 0; i < mNumIssues; i++) {
            items[i] = getString(R.string.magazine_number, mNumIssues - i);
        }
        // mCurrentWeek is 0 or negative, so its absolute value is the picker index; week −3
        // preselects index 3.
        int magazineIndex = Math.abs(mCurrentWeek);
        new MaterialDialog.Builder(getActivity())
                .title(getString(R.string.magazine_dialog_title))
                .items(items)
                .negativeText(getString(R.string.cancel))
                .alwaysCallSingleChoiceCallback()
                .itemsCallbackSingleChoice(magazineIndex, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        loadNewMagazine(i);
                        return true;
                    }
                })
                .build()
                .show();
    }

    public void loadNewMagazine(int issue) {
        // Index 2 becomes week −2, two weeks before the newest.
        mCurrentWeek = -issue;
        mEmptyView.setVisibility(View.VISIBLE);
        // A restart is needed because onCreateLoader reads mCurrentWeek when building the query;
        // initLoader would keep the old one.
        getLoaderManager().restartLoader(R.id.magazine_loader, null, this);
        // This queues a MagazineJob for the newly chosen week.
        onRefresh();
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        GaltetroJobManager.getInstance(getActivity()).addJob(new MagazineJob(getActivity(), mCurrentWeek));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Each bound is computed from mCurrentWeek when the loader is created, and rows are
        // ordered by _id.
        String where = "startDate >= ? AND startDate <= ?";

        String[] whereArgs = {
                String.valueOf(GaltetroUtils.getStartTimeForWeek(mCurrentWeek)),
                String.valueOf(GaltetroUtils.getEndTimeForWeek(mCurrentWeek))};

        return new CursorLoader(getActivity(), ContentProvider.createUri(AudioMagazine.class, null), null,
                where,
                whereArgs,
                "_id ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (mAdapter != null) {
            if (data.getCount() > 0) {
                data.moveToFirst();
                mEmptyView.setVisibility(View.GONE);
                mCurrentIssue = data.getInt(data.getColumnIndex("issue"));
                // The stored dates are multiplied by 1000 to give the milliseconds Date expects;
                // the L keeps the product in long arithmetic.
                long startDate = data.getLong(data.getColumnIndex("startDate")) * 1000L;
                long endDate = data.getLong(data.getColumnIndex("endDate")) * 1000L;
                SimpleDateFormat df = new SimpleDateFormat(getString(R.string.alert_date_format));
                String start = df.format(new Date(startDate));
                String end = df.format(new Date(endDate));
                mMagazineDates.setText(getString(R.string.magazine_dates, start, end));
                // Only the newest week sets the picker size; if that week returns no rows,
                // mNumIssues stays 0.
                if (mCurrentWeek == 0)
                    mNumIssues = mCurrentIssue;
                // This returns the cursor to before the first row, where it started.
                data.moveToPrevious();
                mMagazineIssue.setText("# " + mCurrentIssue);

            }
            // The cursor is swapped in even when empty, so the list clears.
            mAdapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter != null)
            mAdapter.swapCursor(null);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.magazinePickerButton:
                    // The picker opens only after a row has loaded and set the issue number.
                    if (mCurrentIssue > 0) {
                        showMagazinePicker();
                    }
                    break;
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // List positions count header rows, so subtracting them gives the adapter position. With
        // one header, a tap at 1 maps to item 0 and the header itself gives −1, which is ignored.
        if ((i - getListView().getHeaderViewsCount()) >= 0) { // For clicking on header
            AudioMagazine audioSuggestion = mAdapter.getItem(i - getListView().getHeaderViewsCount());
            if (audioSuggestion != null && audioSuggestion.getAudio() != null) {
                // Rows without an audio are ignored.
                ContentDialogFragment dialog = ContentDialogFragment.newInstance(audioSuggestion.getAudio());
                dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                dialog.show(getChildFragmentManager(), "error");
                GaltetroUtils.disableTemporallyListView(getListView());
            }
        }
    }
}
