/*
 * Draws an expandable filter list of categories whose top-level groups open to show child
 * categories. The data for each group and child is a map that holds its Category under the key
 * "item". The superclass keeps the data and answers getGroup and getChild, while this class
 * supplies its own row layouts. An expanded group shows bold text and a collapse icon. A child
 * that has subcategories of its own is labelled with the ranking_filter_all string wrapped around
 * its title.
 */
package com.galtetro.app.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.galtetro.app.R;
import com.galtetro.app.model.Category;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankingFilterAdapter extends SimpleExpandableListAdapter {

	private Context mContext;
    private LayoutInflater mInflater;

	public RankingFilterAdapter(Context context, List<? extends Map<String, Category>> groupData, int groupLayout,
									String[] groupFrom, int[] groupTo, List<? extends List<? extends Map<String, Category>>> childData,
										int childLayout, String[] childFrom, int[] childTo){

		super(context, groupData, groupLayout, groupFrom, groupTo, childData, childLayout, childFrom, childTo);

        mInflater = LayoutInflater.from(context);
		mContext = context;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent){

        ViewHolder holder;

        if (convertView == null) {
            // Inflated without a parent; a recycled convertView instead reuses the ViewHolder kept
            // in its tag.
            convertView = mInflater.inflate(R.layout.item_filter_category, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.categoryName);
            holder.expandIcon = (ImageView) convertView.findViewById(R.id.navigation_expand);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

		// The cast expects the group data to hold HashMap instances, and the title is read from
		// the Category stored under "item".
		@SuppressWarnings("unchecked")
		Category category = ((HashMap<String,Category>) getGroup(groupPosition)).get("item");
		holder.title.setText(category.getTitleString(mContext));

        // Both branches set the typeface and the icon, since a recycled view may still carry the
        // other state.
        if(isExpanded){
            holder.title.setTypeface(null, Typeface.BOLD);
            holder.expandIcon.setImageResource(R.drawable.ic_navigation_collapse);
        } else {
            holder.title.setTypeface(null, Typeface.NORMAL);
            holder.expandIcon.setImageResource(R.drawable.ic_navigation_expand);
        }

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent){

        ViewHolderChild holder;

        if (convertView == null) {
            // Child rows use their own layout and a holder with only the title.
            convertView = mInflater.inflate(R.layout.item_filter_category_child, null);
            holder = new ViewHolderChild();
            holder.title = (TextView) convertView.findViewById(R.id.categoryName);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolderChild) convertView.getTag();
        }

		@SuppressWarnings("unchecked")
		Category category = ((HashMap<String,Category>) getChild(groupPosition, childPosition)).get("item");
        // A child with subcategories stands for its whole branch, so its title is placed inside
        // the ranking_filter_all text; a leaf shows its plain title.
        if (category.getSubCategories() != null)
            holder.title.setText(mContext.getString(R.string.ranking_filter_all, category.getTitleString(mContext)));
        else
		    holder.title.setText(category.getTitleString(mContext));
		return convertView;
	}

    /**
     * Group row views, found once when the row is inflated and kept as its tag.
     */
    static class ViewHolder{
        ImageView thumbnail;
        ImageView expandIcon;
        TextView title;
    }

    static class ViewHolderChild{
        TextView title;
    }
}
