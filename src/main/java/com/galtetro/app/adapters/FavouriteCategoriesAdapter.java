/*
 * Shows the user's favourite categories followed by the default favourites in a single list, with
 * a header above each section and a settings link under the last favourite. setFavouriteCategories
 * fills mCategories and records where the favourites end. getView uses that boundary,
 * mNumFavourites, to decide which row shows which header and where the footer goes. Until
 * setFavouriteCategories is called the list reports zero rows. Tapping the footer opens
 * FavouriteCategoriesActivity.
 */
package com.galtetro.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galtetro.app.R;
import com.galtetro.app.model.Category;
import com.galtetro.app.ui.settings.FavouriteCategoriesActivity;

import java.util.ArrayList;

public class FavouriteCategoriesAdapter extends ArrayAdapter<Category> {
    private LayoutInflater mInflater;
    private ArrayList<Category> mCategories;
    /**
     * Count of leading rows that are the user's favourites, including the placeholder added for an
     * empty list; the default favourites start at this index.
     */
    private int mNumFavourites;

    public FavouriteCategoriesAdapter(final Context context) {
        super(context, R.layout.adapter_favorite_categories, new ArrayList<>());
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount(){
        return mCategories != null ? mCategories.size(): 0;
    }

    /**
     * Keeps the passed list and appends to it, so the caller's list is changed. An empty list gets
     * one placeholder with id -1 so the favourites section still has a row for its header and
     * footer; for example, empty input gives mNumFavourites 1, and the defaults start at position
     * 1.
     */
    public void setFavouriteCategories(final ArrayList<Category> categories) {
        if(categories.size() == 0){
             Category emptyCategory = new Category();
            emptyCategory.setId(-1L);
            categories.add(emptyCategory);
        }
        mCategories = categories;
        mNumFavourites = categories.size();
        mCategories.addAll(Category.getDefaultFavourites(getContext()));
        notifyDataSetChanged();
    }

    @Override
    public Category getItem(final int position) {
        return mCategories != null && position >= 0 && position < mCategories.size() ? mCategories.get(position) : null;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.adapter_favorite_categories, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.categoryName);
            holder.header = (TextView) view.findViewById(R.id.headerTitle);
            holder.footer = view.findViewById(R.id.favourite_topics_setting);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Category cat = mCategories.get(position);
        // Rows with a non-positive id, such as the -1 placeholder, hide the name but can still
        // show a header and the footer.
        if(cat.getId() > 0){
            holder.name.setVisibility(View.VISIBLE);
            // The title is first treated as a string resource name so it can be localised; if no
            // such resource exists, the raw title is shown instead.
            int resourceTitleId = getContext().getResources().getIdentifier(cat.getTitle(),"string",getContext().getPackageName());
            if(resourceTitleId > 0) {
                holder.name.setText(getContext().getString(resourceTitleId));
            }else {
                holder.name.setText(cat.getTitle());
            }
            holder.name.setTag(cat);
        }else{
            holder.name.setVisibility(View.GONE);
        }

        // With 3 favourites, position 0 gets the favourites header and position 3, the first
        // default, gets the top-topics header.
        if(position == 0){
            holder.header.setVisibility(View.VISIBLE);
            holder.header.setText(getContext().getString(R.string.favorite_topics));
        }else if(position == mNumFavourites){
            holder.header.setVisibility(View.VISIBLE);
            holder.header.setText(getContext().getString(R.string.favorite_topics_top));
        }else{
            holder.header.setVisibility(View.GONE);
        }

        // The footer sits under the last favourite; with 3 favourites that is position 2.
        if((mNumFavourites == 0 && position == 0) || position == (mNumFavourites -1)){
            holder.footer.setVisibility(View.VISIBLE);
            holder.footer.setOnClickListener(clickListener);
        }else{
            holder.footer.setVisibility(View.GONE);
        }


        return view;
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.favourite_topics_setting:
                    getContext().startActivity(new Intent(getContext(),FavouriteCategoriesActivity.class));
                    break;
            }
        }
    };

    static class ViewHolder {
        TextView name;
        TextView header;
        View footer;
    }
}
