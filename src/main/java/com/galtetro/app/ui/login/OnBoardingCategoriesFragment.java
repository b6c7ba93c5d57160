/*
 * Runs the onboarding screen where the user picks favourite categories from a list backed by
 * CategoryAdapter, first filled with the onboarding categories. An "all" menu item swaps in the
 * full category list and then hides itself. Done sends the selected categories as an
 * AddSuggestionJob through GaltetroJobManager behind a progress dialog. The response comes back on
 * the EventBus and either opens MainActivity and finishes the host activity, or shows a toast.
 * Skip, or Done with nothing selected, goes straight to MainActivity.
 */
package com.galtetro.app.ui.login;

import android.app.ProgressDialog;
import android.content.Intent;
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
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.util.GaltetroUtils;

import de.greenrobot.event.EventBus;

public class OnBoardingCategoriesFragment extends ListFragment {

    public static final int MAX_ITEMS_CHECKED = 5;

    private CategoryAdapter mAdapter;
    private ProgressDialog mProgress;
    private View mSkipButton;
    private View mDoneButton;
    /**
     * Becomes true once "all" is chosen and is never reset in this class; onPrepareOptionsMenu
     * reads it.
     */
    private boolean showAll;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_onboarding_categories, container, false);
        mSkipButton = view.findViewById(R.id.skipButton);
        mDoneButton = view.findViewById(R.id.doneButton);

        mSkipButton.setOnClickListener(clickListener);
        mDoneButton.setOnClickListener(clickListener);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        getActivity().setTitle(getString(R.string.favourite_topics_title));

        // Built here rather than in onCreateView because the adapter needs the host activity as
        // its context; the two layouts serve header and category rows.
        mAdapter = new CategoryAdapter(getActivity(), Category.getOnBoardingCategories(getActivity()), R.layout.adapter_category_header, R.layout.adapter_category_onboarding);
        getListView().setAdapter(mAdapter);
        // An empty StateListDrawable has no state images, so pressed or selected rows get no
        // highlight.
        getListView().setSelector(new StateListDrawable());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Register this fragment with the event bus
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Unregister this fragment from the event bus
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Track of view
        GaltetroUtils.startTrackServices(getActivity(), this.getClass().getName());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stop tracking
        GaltetroUtils.stopTrackServices(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_onboarding, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem allMenuItem = menu.findItem(R.id.all);
        // Hides "all" once the full list is showing.
        allMenuItem.setVisible(!showAll);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.all:
                showAll = true;
                mAdapter.setCategories(Category.getCategories(this.getActivity()), true);
                // Invalidating the menu runs onPrepareOptionsMenu again, which now hides the "all"
                // item.
                getActivity().supportInvalidateOptionsMenu();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    public void onEventMainThread(AddSuggestionJob.Response response) {
        // Clearing the reference after dismissing means a later response will not try to close the
        // same dialog again.
        if(mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }

        // Both checks must pass: a response with SUCCESS status but an ERROR stat still ends in
        // the toast.
        if(response.getStatus() == ResponseStatus.SUCCESS && response.getStat() != Stat.ERROR){
            startActivity(new Intent(getActivity(), MainActivity.class));
            getActivity().finish();
        }else{
            Toast.makeText(getActivity(), getString(R.string.login_error_content), Toast.LENGTH_SHORT).show();
        }
    }

    public void onEventMainThread(GetSuggestionSources.Response response) {
        if(mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }

        if(response.getStatus() != ResponseStatus.SUCCESS){
            Toast.makeText(getActivity(), getString(R.string.login_error_content), Toast.LENGTH_SHORT).show();
        }else{
            // Suggestions are only handed to the adapter on success; otherwise the list stays as
            // it is.
            mAdapter.loadSuggestions(response.getSuggestions());
        }
    }

    /**
     * Each call makes a new dialog that cannot be cancelled, and only a response handler closes
     * it.
     */
    public void showProgress(){

        mProgress = new ProgressDialog(getActivity());
        mProgress.setMessage(getString(R.string.dialog_loading));
        mProgress.setIndeterminate(true);
        mProgress.setCancelable(false);
        mProgress.show();
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.skipButton:
                    startActivity(new Intent(getActivity(), MainActivity.class));
                    getActivity().finish();
                    break;

                case R.id.doneButton:

                    // A null or empty selection is handled the same as Skip, and no job is sent.
                    if(mAdapter.getSelectedCategories() == null || mAdapter.getSelectedCategories().size() == 0){
                        startActivity(new Intent(getActivity(), MainActivity.class));
                        getActivity().finish();
                    }
                    else{
                        showProgress();
                        // The result arrives through onEventMainThread(AddSuggestionJob.Response),
                        // which dismisses this progress dialog.
                        GaltetroJobManager.getInstance(getActivity()).addJob(
                                new AddSuggestionJob(getActivity(), mAdapter.getSelectedCategories(), true));
                    }
                    break;
            }
        }
    };
}
