/*
 * Feeds an ExpandableListView with MenuOption groups and their ChildMenuItem children, all read
 * from the list given to setData. Counts, views and ids all go through getItem, so until setData
 * is called the list sees zero groups. Each group row shows the icon and name, plus an expand icon
 * only when the option has children. Tapping that icon reports the opposite of the row's expanded
 * state to the ExpandListener, which opens or closes the group. Group and child rows are recycled
 * through their tags.
 */
package com.galtetro.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtetro.app.R;
import com.galtetro.app.interfaces.ExpandListener;
import com.galtetro.app.model.ChildMenuItem;
import com.galtetro.app.model.MenuOption;

import java.util.ArrayList;
import java.util.List;

/**
 * Side menu: one group per MenuOption (icon and name) and, under options that have them, one child
 * per ChildMenuItem. Group clicks are handled by the list's owner; the expand icon of an option
 * with children asks the ExpandListener to open or close that group.
 */
public class ExpandMenuAdapter extends BaseExpandableListAdapter {

    /**
     * Built from the constructor's context and used for both group and child rows.
     */
    private LayoutInflater mInflater;
    /**
     * Null until setData; while null, getGroupCount gives 0 and getItem gives null.
     */
    private ArrayList<MenuOption> mData;
    /**
     * May stay null, and expand taps are then ignored.
     */
    private ExpandListener mExpandListener;

    public ExpandMenuAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void setData(ArrayList<MenuOption> data) {
        mData = data;
        // Makes the list ask again for counts and views from the new data.
        notifyDataSetChanged();
    }

    public void setExpandClickListener(ExpandListener listener) {
        mExpandListener = listener;
    }

    /**
     * The option at the given group position, or null outside the list.
     */
    public MenuOption getItem(int position) {
        return mData != null && position >= 0 && position < mData.size() ? mData.get(position) : null;
    }

    @Override
    public int getGroupCount() {
        return mData != null ? mData.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null child list counts as no children; for example, an option built with the
        // four-argument MenuOption constructor gives 0 and so gets no expand icon.
        List<ChildMenuItem> children = getItem(groupPosition).getChildItems();
        return children != null ? children.size() : 0;
    }

    @Override
    public MenuOption getGroup(int groupPosition) {
        return getItem(groupPosition);
    }

    @Override
    public ChildMenuItem getChild(int groupPosition, int childPosition) {
        return getItem(groupPosition).getChildItems().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // False because group ids are positions and child ids repeat across groups, since the
        // first child of every group has id 0.
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        if (convertView == null) {
            // The holder is built once per inflated row and kept as its tag, so recycled rows skip
            // the findViewById calls.
            convertView = mInflater.inflate(R.layout.adapter_expand_menu, parent, false);
            holder = new GroupViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.menu_option_icon);
            holder.name = (TextView) convertView.findViewById(R.id.menu_option_name);
            holder.expand = (ImageView) convertView.findViewById(R.id.menu_option_expand);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        MenuOption option = getItem(groupPosition);
        holder.icon.setImageResource(option.getIcon());
        holder.name.setText(option.getName());

        // Every branch sets the icon and its listener, because recycled rows keep the old state.
        if (getChildrenCount(groupPosition) > 0) {
            holder.expand.setVisibility(View.VISIBLE);
            // Shows the collapse icon while the group is open and the expand icon while it is
            // closed.
            holder.expand.setImageResource(isExpanded ? R.drawable.ic_navigation_collapse : R.drawable.ic_navigation_expand);
            holder.expand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mExpandListener != null) {
                        // isExpanded is the state when the row was bound, so a tap on open group 2
                        // calls onExpandChanged(2, false).
                        mExpandListener.onExpandChanged(groupPosition, !isExpanded);
                    }
                }
            });
        } else {
            holder.expand.setVisibility(View.GONE);
            holder.expand.setOnClickListener(null);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        TextView name;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.adapter_expand_menu_child, parent, false);
            name = (TextView) convertView.findViewById(R.id.menu_child_name);
            // Child rows hold only a name, so the TextView itself is the tag and no holder class
            // is needed.
            convertView.setTag(name);
        } else {
            name = (TextView) convertView.getTag();
        }
        name.setText(getChild(groupPosition, childPosition).getName());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child can be clicked, so the list's child click handling reaches each one.
        return true;
    }

    /**
     * Views of one group row, found once when the row is inflated.
     */
    static class GroupViewHolder {
        ImageView icon;
        TextView name;
        ImageView expand;
    }
}
