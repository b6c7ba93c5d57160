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
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Horizontal list of the top-level explore categories, read from the bundled category list. Each
 * image carries its Category as tag for the click listener.
 */
public class ExploreCategoriesAdapter extends RecyclerView.Adapter<ExploreCategoriesAdapter.CategoryViewHolder> {

    private Context mContext;
    private ArrayList<Category> mItems;
    private View.OnClickListener mClickListener;

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public ImageView image;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.categoryName);
            image = (ImageView) itemView.findViewById(R.id.categoryImage);
            // Attached when the holder is created, so setItemClickListener must come before the
            // list builds its rows.
            if (mClickListener != null)
                image.setOnClickListener(mClickListener);
        }
    }

    public ExploreCategoriesAdapter(Context context) {
        mContext = context;
        mItems = Category.getCategories(context);
    }

    public void setItemClickListener(View.OnClickListener listener) {
        mClickListener = listener;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_category, parent, false);
        return new CategoryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        Category item = mItems.get(position);
        String title = item.getTitleString(mContext);
        holder.name.setText(title);
        holder.image.setTag(item);
        holder.image.setContentDescription(title);
        // Category images are bundled drawables named in the category list; 0 means none.
        int imageResource = item.getImageResource(mContext);
        if (imageResource != 0) {
            Picasso.with(mContext).load(imageResource).tag(mContext).placeholder(R.drawable.image_placeholder).into(holder.image);
        } else {
            holder.image.setImageResource(R.drawable.image_placeholder);
        }
    }

    @Override
    public int getItemCount() {
        return mItems == null ? 0 : mItems.size();
    }
}
