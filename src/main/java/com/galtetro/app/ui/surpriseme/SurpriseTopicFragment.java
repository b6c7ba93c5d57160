/*
 * Shows a grid of topics fed by a cursor loader over the Topic table while a job refreshes that
 * table, then passes the chosen topic and the minutes on to the pager. The loader starts in
 * onActivityCreated, after the views exist. The progress view hides when the loader brings rows or
 * when the job's response event arrives, and a failed response only adds a toast. EventBus
 * registration and tracking run from onStart to onStop, so onEventMainThread only receives a
 * response posted while the fragment is started.
 */
package com.galtetro.app.ui.surpriseme;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.activeandroid.content.ContentProvider;
import com.galtetro.app.R;
import com.galtetro.app.adapters.TopicAdapter;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.surpriseme.SurpriseCategoriesJob;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.Topic;
import com.galtetro.app.util.FragmentUtils;
import com.galtetro.app.util.GaltetroUtils;

import de.greenrobot.event.EventBus;

/**
 * Second surprise-me step: after the minutes, the user picks a topic. Topics are shown from the
 * local Topic table, which SurpriseCategoriesJob refreshes; a pick opens SurprisePagerFragment
 * with the minutes and the topic, through the FragmentContainer host as SurpriseFragment does.
 */
public class SurpriseTopicFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    /**
     * Key of the minutes in the arguments bundle; newInstance writes it and onCreate reads it.
     */
    private static final String ARG_MINUTES = "minutes";

    private int mMinutes;
    private TopicAdapter mAdapter;
    private GridView mGrid;
    private View mProgress;

    /**
     * The minutes go in the arguments rather than a field, so they survive the system recreating
     * the fragment.
     */
    public static SurpriseTopicFragment newInstance(int minutes) {
        SurpriseTopicFragment fragment = new SurpriseTopicFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_MINUTES, minutes);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without the key the minutes default to 0, and that 0 is passed on to the pager
            // unchanged.
            mMinutes = getArguments().getInt(ARG_MINUTES, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_surprise_topic, container, false);
        mGrid = (GridView) view.findViewById(R.id.topics_grid);
        mProgress = view.findViewById(R.id.topics_progress);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter starts without a cursor; onLoadFinished supplies it.
        mAdapter = new TopicAdapter(getActivity(), null);
        mGrid.setAdapter(mAdapter);
        mGrid.setOnItemClickListener(this);
        // Topics stored by an earlier visit show at once; the job then replaces them.
        getLoaderManager().initLoader(hashCode(), null, this);
        // A new job is queued on every onActivityCreated, including after recreation, so the
        // topics are fetched again each time.
        GaltetroJobManager.getInstance(getActivity()).addJob(new SurpriseCategoriesJob(getActivity()));
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        GaltetroUtils.startTrackServices(getActivity(), getClass().getName());
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        GaltetroUtils.stopTrackServices(getActivity());
    }

    /**
     * The topics themselves arrive through the loader; this only ends the spinner and reports a
     * failed request.
     */
    public void onEventMainThread(SurpriseCategoriesJob.Response response) {
        mProgress.setVisibility(View.GONE);
        if (response.getStatus() != ResponseStatus.SUCCESS) {
            Toast.makeText(getActivity(), getString(R.string.erro_job_connection), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Null projection, selection and sort mean every column and row of the Topic table, in the
        // provider's order.
        return new CursorLoader(getActivity(), ContentProvider.createUri(Topic.class, null), null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
        // An empty result leaves the spinner showing, because the job may still be filling the
        // table; the response event hides it either way.
        if (cursor != null && cursor.getCount() > 0) {
            mProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor before the loader closes it, so the grid stops reading from it.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Topic topic = mAdapter.getItem(position);
        FragmentUtils.FragmentContainer container = FragmentUtils.getParent(this, FragmentUtils.FragmentContainer.class);
        // Without a FragmentContainer host the pick does nothing, as in SurpriseFragment.
        if (topic != null && container != null) {
            container.changeFragment(this, SurprisePagerFragment.newInstance(mMinutes, topic));
        }
    }
}
