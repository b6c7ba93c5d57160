/*
 * Shows the podcast categories in an expandable list and hands the one the user picks to an
 * OnRankingFilterSelected listener. onCreateDialog builds parallel group and child lists of
 * one-entry maps under the key "item" and passes them to RankingFilterAdapter. It then wraps the
 * view in a platform AlertDialog on Lollipop and later, or a MaterialDialog on older versions. A
 * child tap reports that child's category and closes the dialog; the positive button reports null
 * to clear the filter. setListener must be called before the user can tap, since every path calls
 * the listener without a null check.
 */
package com.galtetro.app.ui.dialog;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.R;
import com.galtetro.app.adapters.RankingFilterAdapter;
import com.galtetro.app.interfaces.OnRankingFilterSelected;
import com.galtetro.app.model.Category;
import com.galtetro.app.util.GaltetroUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class RankingFilterDialogFragment extends DialogFragment {

    private ExpandableListView mListView;
    private RankingFilterAdapter mAdapter;
    private OnRankingFilterSelected listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A null root is passed because the dialog, not a parent view group, hosts the inflated
        // layout.
        View view = inflater.inflate(R.layout.dialog_fragment_ranking_filter, null);
        mListView = (ExpandableListView) view.findViewById(android.R.id.list);

        // Index i of dataGroup and index i of dataChild describe the same category, so both lists
        // are appended in the same loop pass.
        ArrayList<HashMap<String, Category>> dataGroup = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, Category>>> dataChild = new ArrayList<>();
        ArrayList<Category> categories = Category.getCategories(getActivity());
        for (Category category : categories) {
            HashMap<String, Category> item = new HashMap<>();
            item.put("item", category);
            ArrayList<HashMap<String, Category>> children = new ArrayList<>();
            for (Category subCategory : category.getSubCategories()) {
                HashMap<String, Category> grandchildren = new HashMap<>();
                grandchildren.put("item", subCategory);
                children.add(grandchildren);
            }
            // The category itself is added as the last child after its subcategories. A category
            // with two subcategories thus has three children, and tapping the third filters by the
            // parent category.
            HashMap<String, Category> grandchildren = new HashMap<>();
            grandchildren.put("item", category);
            children.add(grandchildren);
            dataChild.add(children);
            dataGroup.add(item);
        }
        // Group rows bind the "item" entry to categoryName; the child rows' key and layout are
        // passed here as given, and RankingFilterAdapter decides how child maps are displayed.
        mAdapter = new RankingFilterAdapter(getActivity(),
                dataGroup,
                R.layout.adapter_ranking_filter,
                new String[]{"item"},
                new int[]{R.id.categoryName},
                dataChild,
                R.layout.item_filter_category,
                new String[]{"title"},
                new int[]{R.id.categoryName});

        mListView.setAdapter(mAdapter);
        mListView.setOnChildClickListener(new FilterChildClickListener(this));
        // A StateListDrawable with no states draws nothing, so pressed rows get no selector
        // highlight.
        mListView.setSelector(new StateListDrawable());


        //Build the dialog with an appropriate style for the current platform

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? buildAlertDialog(view) : buildMaterialDialog(view);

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

    /**
     * Build and return a native dialog to use it in api >= 21 phones
     *
     * @param view to set to the dialog
     * @return the AlertDialog to display in the screen
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Dialog buildAlertDialog(View view) {
        // The CustomAlertDialog style themes the native dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomAlertDialog);
        builder.setView(view);
        builder.setTitle(R.string.podcast_ranking_filter);
        builder.setPositiveButton(R.string.ranking_clear_filter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A null category tells the listener to clear the current filter.
                listener.onFilterSelected(null);
            }
        });

        // A null listener means Cancel only closes the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    /**
     * Build and return a material design dialog to use it in api < 21 phones
     *
     * @param view to set to the dialog
     * @return the dialog to display in the screen
     */
    public Dialog buildMaterialDialog(View view) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.customView(view, false);
        builder.title(R.string.podcast_ranking_filter);
        builder.positiveText(R.string.ranking_clear_filter);
        builder.negativeText(android.R.string.cancel);
        // onPositive mirrors the native dialog's clear-filter button by passing null.
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                listener.onFilterSelected(null);
            }
        });
        return builder.build();
    }

    /**
     * Holds the fragment only weakly, so the list's click listener does not keep it alive after it
     * is gone.
     */
    static class FilterChildClickListener implements ExpandableListView.OnChildClickListener {

        private WeakReference<RankingFilterDialogFragment> mParent;

        public FilterChildClickListener(RankingFilterDialogFragment parent) {
            mParent = new WeakReference<>(parent);
        }

        @Override
        public boolean onChildClick(ExpandableListView parent, View v,
                                    int groupPosition, int childPosition, long id) {
            final RankingFilterDialogFragment dialog = mParent.get();
            // If the fragment has been collected, the click is left unconsumed.
            if (dialog == null) return false;

            // Each child is one of the one-entry maps built in onCreateDialog, so the cast holds.
            final HashMap<String, Category> item =
                    (HashMap<String, Category>) dialog.mAdapter.getChild(groupPosition, childPosition);

            // The listener is told before dismiss, while the fragment is still attached.
            dialog.listener.onFilterSelected(item.get("item"));
            dialog.dismiss();
            return true;
        }
    }

    public OnRankingFilterSelected getListener() {
        return listener;
    }

    /**
     * Used by both dialog variants and by child clicks.
     */
    public void setListener(OnRankingFilterSelected listener) {
        this.listener = listener;
    }
}
