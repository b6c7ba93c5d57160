/*
 * Lets the user choose favourite categories and saves them through background jobs whose results
 * arrive as EventBus events on the main thread. On activity creation the list gets a
 * CategoryAdapter and a GetSuggestionSources job is queued behind a progress dialog, and that
 * job's response fills the adapter. Saving queues one or two AddSuggestionJob jobs. Each of their
 * responses queues the next job, closes the screen or reports an error. mProgress is shared by
 * every step and is dismissed and set to null wherever a flow ends.
 */
package com.galtetro.app.ui.settings;

import android.app.ProgressDialog;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.galtetro.app.R;
import com.galtetro.app.adapters.CategoryAdapter;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.explore.AddSuggestionJob;
import com.galtetro.app.api.explore.GetSuggestionSources;
import com.galtetro.app.model.Category;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.Stat;
import com.galtetro.app.util.GaltetroUtils;

import de.greenrobot.event.EventBus;

public class FavouriteCategoriesFragment extends ListFragment {

    /**
     * Holds the category rows and tracks the selected categories, the original categories and
     * whether the selection changed; both the save path and the response path read it.
     */
    private CategoryAdapter mAdapter;
    private ProgressDialog mProgress;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Job responses reach this fragment while it is registered, between onCreate and
        // onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {
        // Closes a dialog that is still showing if the view goes before a job response arrives, so
        // it does not outlive the window it was shown in.
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_favourite_categories, container, false );
        // Without this, onCreateOptionsMenu is never called and the save item is not shown.
        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getString(R.string.favourite_topics_title));
        mAdapter = new CategoryAdapter(getActivity(), Category.getCategories(getActivity()), R.layout.adapter_category_header, R.layout.adapter_category_selector );
        getListView().setAdapter(mAdapter);
        // An empty StateListDrawable draws nothing, so tapped rows get no selection highlight.
        getListView().setSelector(new StateListDrawable());
        // The dialog shown next stays up until the GetSuggestionSources response arrives or the
        // view is destroyed.
        GaltetroJobManager.getInstance(getActivity()).addJob(new GetSuggestionSources(getActivity()));
        showProgress();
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

    public void onEventMainThread(AddSuggestionJob.Response response) {

        // Success needs a SUCCESS status and a stat other than ERROR. Any other response closes
        // the dialog, shows a connection error and leaves the screen open so the user can try
        // again.
        if (response.getStatus() == ResponseStatus.SUCCESS && response.getStat() != Stat.ERROR) {
            if (response.isChecked()) {
                if (mProgress != null) {
                    mProgress.dismiss();
                    mProgress = null;
                }
                getActivity().finish();
            } else {
                // A response that is not checked continues the save. If at least one category is
                // selected, a second job sends those categories with flag true and the dialog
                // stays up. If none is selected, the screen closes. Example: 2 original and 3
                // selected categories give a first job with the 2 originals and false, then a job
                // with the 3 selected and true.
                if (mAdapter.getSelectedCategories() != null && mAdapter.getSelectedCategories().size() > 0)
                    GaltetroJobManager.getInstance(getActivity()).addJob(new AddSuggestionJob(getActivity(), mAdapter.getSelectedCategories(), true));
                else {
                    if (mProgress != null) {
                        mProgress.dismiss();
                        mProgress = null;
                    }
                    getActivity().finish();
                }
            }
        } else {
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
            Toast.makeText(getActivity(), getString(R.string.player_connection_error), Toast.LENGTH_SHORT).show();
        }

    }

    public void onEventMainThread(GetSuggestionSources.Response response) {

        // A failure shows a toast and leaves the adapter as it was built; in either case the
        // dialog closes because loading has ended.
        if (response.getStatus() != ResponseStatus.SUCCESS)
            Toast.makeText(getActivity(), getString(R.string.login_error_content), Toast.LENGTH_SHORT).show();
        else {
            mAdapter.loadSuggestions(response.getSuggestions());
        }

        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }

    }

    public void showProgress() {
        mProgress = new ProgressDialog(getActivity());
        mProgress.setMessage(getString(R.string.dialog_loading));
        mProgress.setIndeterminate(true);
        mProgress.setCancelable(false);
        mProgress.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_favourite_categories, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.save:

                // An unchanged selection closes the screen without running a job. If original
                // categories exist, they are sent first with flag false, and the response handler
                // sends the selected ones afterwards. With no originals, the selected categories
                // are sent at once with flag true.
                if (mAdapter.isDataSetChanged()) {
                    showProgress();
                    if (mAdapter.getOriginalCategories().size() > 0)
                        GaltetroJobManager.getInstance(getActivity()).addJob(new AddSuggestionJob(getActivity(), mAdapter.getOriginalCategories(), false));
                    else
                        GaltetroJobManager.getInstance(getActivity()).addJob(new AddSuggestionJob(getActivity(), mAdapter.getSelectedCategories(), true));
                } else
                    getActivity().finish();

                break;
        }

        return true;
    }
}
