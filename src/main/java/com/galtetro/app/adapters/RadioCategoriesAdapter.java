/*
 * Feeds a RecyclerView from an in-memory list of radio categories, showing each one's title and
 * image. The optional click listener goes on the image, and the bound RadioCategory is stored as
 * the image's tag so a single listener can tell which category was tapped. swapArrayList replaces
 * the list and redraws every row.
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
import com.galtetro.app.model.RadioCategory;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Adaptador de las categorías de las radios
 */
public class RadioCategoriesAdapter extends RecyclerView.Adapter<RadioCategoriesAdapter.CategoryViewHolder> {

    private Context mContext;
    private List<RadioCategory> mItems;
    private View.OnClickListener mClickListener;

    /**
     * ViewHolder del adapter.
     */
    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public ImageView image;

        public CategoryViewHolder(View itemView) {

            super(itemView);
            name = (TextView) itemView.findViewById(R.id.categoryName);
            image = (ImageView) itemView.findViewById(R.id.categoryImage);

            // The listener is read when the holder is created, so setItemClickListener has to be
            // called before holders are built; holders created earlier keep no listener.
            if (mClickListener != null)
                image.setOnClickListener(mClickListener);
        }
    }

    public RadioCategoriesAdapter(Context context, List<RadioCategory> radioCategories) {
        mItems = radioCategories;
        mContext = context;
    }

    /**
     * Método o establecer el evento a la imagen.
     * @param listener
     */
    public void setItemClickListener(View.OnClickListener listener){
        mClickListener = listener;
    }

    /**
     * Utilitzado para actualizar la lista de items del adaptador.
     * @param data
     */
    public void swapArrayList(ArrayList<RadioCategory> data) {
        mItems = data;
        notifyDataSetChanged();
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_category, parent, false);
        return new CategoryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {

        RadioCategory item = mItems.get(position);
        holder.name.setText(item.getTitle());

        // The tag carries the category to the shared click listener and is reset on every bind
        // because holders are recycled.
        holder.image.setTag(item);
        holder.image.setContentDescription(item.getTitle());
        // Images are tagged with the context so they can be paused or cancelled together; the
        // placeholder shows while loading.
        Picasso.with(mContext).load(item.getImage()).tag(mContext).placeholder(R.drawable.image_placeholder).into(holder.image);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be created or swapped with null.
        return mItems == null ? 0 : mItems.size();
    }
}
