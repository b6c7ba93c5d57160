/*
 * Displays featured gallery entries as cards with an image, title and subtitle in a RecyclerView.
 * Each bound image carries its FeaturedGallery in its tag for the shared click listener. It also
 * gets an accessibility description built from whichever linked content the entry has.
 * swapArrayList replaces the backing list and redraws every card; a null list shows no cards.
 */
package com.galtetro.app.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtetro.app.R;
import com.galtetro.app.model.Category;
import com.galtetro.app.model.FeaturedGallery;
import com.galtetro.app.model.FeaturedGalleryType;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class HomeFeaturedAdapter extends RecyclerView.Adapter<HomeFeaturedAdapter.CategoryViewHolder> {

    private Context mContext;
    private ArrayList<FeaturedGallery> mItems;
    /**
     * Attached to each card image when its holder is constructed, so it has to be set before the
     * RecyclerView creates holders.
     */
    private View.OnClickListener mClickListener;

    public HomeFeaturedAdapter(Context context, ArrayList<FeaturedGallery> data) {
        mItems = data;
        mContext = context;
    }

    public void setItemClickListener(View.OnClickListener clickListener){
        mClickListener = clickListener;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_recycler_suggestion, viewGroup, false);
        return new CategoryViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder viewHolder, int position) {
        FeaturedGallery item = mItems.get(position);
        viewHolder.image.setTag(item);
        // Runs on every bind because holders are recycled; the final branch clears a description
        // left over from a previous item.
        setContentDescription(item, viewHolder);
        viewHolder.title.setText(item.getTitle());
        viewHolder.subTitle.setText(item.getSubtitle());
        // Loads are tagged with the context so they can be paused or cancelled as a group; the
        // placeholder shows until the image arrives.
        Picasso.with(mContext)
                .load(item.getImage())
                .tag(mContext)
                .placeholder(R.drawable.image_placeholder)
                .into(viewHolder.image);
    }

    /**
     * Checks are made in a fixed order: audio, podcast, playlist, radio, search, subcategory, then
     * the gallery type. The first match picks the text. If nothing matches, the description is
     * cleared.
     */
    public void setContentDescription(FeaturedGallery item, CategoryViewHolder viewHolder) {
        if(item.getAudio() != null) {
            viewHolder.image.setContentDescription(mContext.getString(R.string.featured_audio_description, item.getAudio().getTitle()));
        } else if(item.getPodcast() != null) {
            viewHolder.image.setContentDescription(mContext.getString(R.string.featured_podcast_description, item.getPodcast().getName()));
        } else if(item.getPlaylist() != null) {
            viewHolder.image.setContentDescription(mContext.getString(R.string.featured_playlistt_description, item.getPlaylist().getName()));
        } else if(item.getRadio() != null) {
            viewHolder.image.setContentDescription(mContext.getString(R.string.featured_radio_description, item.getRadio().getName()));
        } else if(item.getSearch() != null) {
            // The search value itself is placed into the description text.
            viewHolder.image.setContentDescription(mContext.getString(R.string.featured_search_description, item.getSearch()));
        } else if(item.getIdSubcategory() != null && Category.getSubcategory(mContext, item.getIdSubcategory()) != null) {
            viewHolder.image.setContentDescription(mContext.getString(R.string.featured_category_description, Category.getSubcategory(mContext, item.getIdSubcategory()).getTitle()));
        } else {
            // Entries without linked content are described by their gallery type; only ranking and
            // magazine have a fixed text.
            if(item.getType() == FeaturedGalleryType.RANKING) {
                viewHolder.image.setContentDescription(mContext.getString(R.string.podcast_ranking));
            } else if(item.getType() == FeaturedGalleryType.MAGAZINE) {
                viewHolder.image.setContentDescription(mContext.getString(R.string.magazine_title));
            } else {
                viewHolder.image.setContentDescription(null);
            }
        }
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView title;
        public TextView subTitle;

        /**
         * Card views are found by id once here and reused on every bind.
         */
        public CategoryViewHolder(View v) {
            super(v);
            image =  (ImageView)v.findViewById(R.id.image_featured);
            title = (TextView)v.findViewById(R.id.title_featured);
            subTitle = (TextView)v.findViewById(R.id.subtitle_featured);
            if(mClickListener != null) {
                image.setOnClickListener(mClickListener);
            }
        }
    }

    /**
     * The new list is kept as the same reference, and the whole list is redrawn since no
     * item-level change is reported.
     */
    public void swapArrayList(ArrayList<FeaturedGallery> data){
        this.mItems = data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mItems == null ? 0 : mItems.size();
    }
}
