/*
 * Shows categories for picking topics, with parent categories as section headers and their
 * subcategories as checkbox rows. The constructor and setCategories in flat mode flatten the tree
 * so each parent is followed by its subcategories. A row whose subcategories are null is drawn as
 * a checkbox, and any other row as a header. Checkbox taps update selectedCategories, capped at
 * five, notify an optional listener and set a changed flag. loadSuggestions seeds the selection
 * and keeps a copy in originalCategories to compare with the user's final choice.
 */
package com.galtetro.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galtetro.app.R;
import com.galtetro.app.model.Category;
import com.galtetro.app.model.Suggestion;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 *
 * Adapter of the categories.
 *
 */
public class CategoryAdapter extends BaseAdapter {
    private static final String TAG = "CategoryAdapter";

    private static final boolean LOGV = false;

    /**
     * Snapshot of the selection taken by loadSuggestions. It is a separate list, so later taps do
     * not change it.
     */
    private LinkedList<Category> originalCategories = new LinkedList<Category>();

    /**
     * Categories currently checked. getNormalView reads it to restore each checkbox, and
     * membership goes by the Category's equals.
     */
    private LinkedList<Category> selectedCategories = new LinkedList<Category>();

    private CompoundButton.OnCheckedChangeListener mCheckedChangeListener;

    /**
     * Set on every accepted tap and never reset here. addCategory and removeCategory leave it
     * untouched.
     */
    private boolean categoryChanged = false;

    private final LayoutInflater mLayoutInflater;

    private final int mRowLayout;

    private final int mHeaderRes;

    /**
     * Rows in display order after flattening.
     */
    private List<Category> mCategories = new ArrayList<Category>();

    private Context mContext;

    public CategoryAdapter(Context context, List<Category> categories, int headerRes, int rowLayout) {

        // Example: A with subcategories a1 and a2, then B with null subcategories, gives rows A,
        // a1, a2, B. A and B are not checkable alike, since B becomes a checkbox row.
        for (Category category : categories) {
            mCategories.add(category);
            if (category.getSubCategories() != null) {
                mCategories.addAll(category.getSubCategories());
            }
        }


        mContext = context;
        mHeaderRes = headerRes;
        mRowLayout = rowLayout;
        mLayoutInflater = LayoutInflater.from(context);
    }

    public void setCheckedChangedListener(CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        mCheckedChangeListener = checkedChangeListener;
    }

    public void setCategories(List<Category> categories, boolean flat) {
        if (flat) {
            mCategories = new ArrayList<Category>();
            for (Category category : categories) {
                mCategories.add(category);
                if (category.getSubCategories() != null) {
                    mCategories.addAll(category.getSubCategories());
                }
            }
        } else {
            // Non-flat mode keeps the list as given, so each item's own subcategories field alone
            // decides header or checkbox.
            mCategories.clear();
            mCategories.addAll(categories);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused; each call inflates a fresh header or checkbox row.
        Category item = getItem(position);

        if (item.getSubCategories() == null) {
            return getNormalView(position, parent);
        } else {
            return getSectionView(position, parent);
        }
    }

    public View getSectionView(int position, ViewGroup parent) {
        Category item = getItem(position);
        View root = mLayoutInflater.inflate(mHeaderRes, parent, false);
        TextView text = (TextView) root.findViewById(R.id.categoryName);
        text.setText(item.getTitleString(mContext));

        root.setTag(item);

        return root;
    }

    public View getNormalView(int position, ViewGroup parent) {
        Category item = getItem(position);
        View root = mLayoutInflater.inflate(mRowLayout, parent, false);

        CheckBox checkBox = (CheckBox) root.findViewById(R.id.categoryName);

        checkBox.setText(item.getTitleString(mContext));
        checkBox.setOnClickListener(clickListener);
        checkBox.setTag(item);

        // The checked state comes from the selection list, so it survives rows being redrawn.
        checkBox.setChecked(selectedCategories.contains(item));

        return root;
    }

    @Override
    public int getCount() {
        return mCategories.size();
    }

    @Override
    public Category getItem(int position) {
        return mCategories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mCategories.get(position).getId();
    }

    /**
     * CompoundButton toggles before onClick runs, so isChecked is already the new state.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            CompoundButton buttonView = (CompoundButton) v;
            Category category = (Category) buttonView.getTag();

            boolean isChecked = buttonView.isChecked();

            if (isChecked && selectedCategories.contains(category)) {
                return;
            }

            // With five already selected, a sixth check is refused: a toast shows, the box is
            // unchecked again, and neither the listener nor the changed flag sees it.
            if (isChecked && getNumItemsChecked() >= 5) {

                Toast.makeText(mContext, mContext.getString(R.string.topics_max_reached), Toast.LENGTH_SHORT).show();

                buttonView.setChecked(false);
            } else {

                if (isChecked) {
                    selectedCategories.add(category);
                } else {
                    if (selectedCategories.contains(category)) {
                        selectedCategories.remove(category);
                    }
                }

                // The listener hears only accepted changes.
                if (mCheckedChangeListener != null) {
                    mCheckedChangeListener.onCheckedChanged(buttonView, isChecked);
                }

                categoryChanged = true;
            }
        }
    };

    /**
     * Deletes a Category from the selected categories.
     *
     * @param category The category to deselect
     */
    public void removeCategory(Category category) {
        if (selectedCategories.contains(category)) {
            selectedCategories.remove(category);
            notifyDataSetChanged();
        }
    }

    public void addCategory(Category category) {
        if (!selectedCategories.contains(category)) {
            selectedCategories.add(category);
            notifyDataSetChanged();
        }

    }

    /**
     * Loads given suggestions.
     *
     * @param suggestions The suggestions to load
     */
    public void loadSuggestions(ArrayList<Suggestion> suggestions) {
        // Each suggestion id is looked up as a subcategory, and ids with no match are skipped.
        selectedCategories = new LinkedList<Category>();
        if (suggestions != null) {
            for (Suggestion suggestion : suggestions) {
                Category category = Category.getSubcategory(mContext, suggestion.getId());
                if (category != null) {
                    selectedCategories.add(category);
                }
            }
        }
        originalCategories = new LinkedList<Category>(selectedCategories);
        notifyDataSetChanged();
    }

    /**
     * Returns the categories loaded from the suggestions.
     *
     * @return The categories suggested
     */
    public List<Category> getOriginalCategories() {
        return originalCategories;
    }

    /**
     * Returns the number of items selected by the user.
     *
     * @return The number of items checked
     */
    public int getNumItemsChecked() {
        return selectedCategories.size();
    }

    /**
     * Returns the categories selected by the user.
     *
     * @return The categories selected
     */
    public List<Category> getSelectedCategories() {
        return selectedCategories;
    }

    /**
     * Checks if the user has changed any category.
     *
     * @return True if user has changed some category, otherwise false
     */
    public boolean isDataSetChanged() {
        return categoryChanged;
    }
}
