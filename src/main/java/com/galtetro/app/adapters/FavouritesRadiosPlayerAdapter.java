/*
 * Shows favourite radios as a row of images in a RecyclerView and loads each picture with Picasso.
 * Each image stores its Radio in the view's tag so a shared click listener can tell which radio
 * was tapped. swapData replaces the list and redraws everything.
 */
package com.galtetro.app.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galtetro.app.R;
import com.galtetro.app.model.Radio;
import com.squareup.picasso.Picasso;

import java.util.List;

public class FavouritesRadiosPlayerAdapter extends RecyclerView.Adapter<FavouritesRadiosPlayerAdapter.CategoryViewHolder> {

    private Context mContext;
    private List<Radio> mItems;
    private View.OnClickListener mClickListener;

    public FavouritesRadiosPlayerAdapter(Context context, List<Radio> data) {
        mItems = data;
        mContext = context;
    }


    public void swapData(List<Radio> data){
        mItems = data;
        notifyDataSetChanged();
    }

    /**
     * Must be set before view holders are created, because the listener is attached only in the
     * holder's constructor; holders built earlier keep none.
     */
    public void setItemClickListener(View.OnClickListener clickListener){
        mClickListener = clickListener;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_favorite_radios_player, viewGroup, false);
        return new CategoryViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder viewHolder, int position) {
        Radio item = mItems.get(position);
        viewHolder.image.setTag(item);
        // The radio name becomes the image's spoken description, since the row shows no text.
        viewHolder.image.setContentDescription(item.getName());
        // centerCrop and fit scale the image to the view's measured size.
        Picasso.with(mContext).load(item.getImage()).tag(mContext).centerCrop().fit()
                .placeholder(R.drawable.ic_avatar).into(viewHolder.image);
    }

    @Override
    public int getItemCount() {
        return mItems == null ? 0 : mItems.size();
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;

        public CategoryViewHolder(View v) {
            super(v);
            image =  (ImageView)v.findViewById(R.id.image);
            if(mClickListener != null) {
                image.setOnClickListener(mClickListener);
            }
        }
    }
}
