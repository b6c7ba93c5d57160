/*
 * Shows radio categories from a database cursor as list rows with a title and an image loaded by
 * Picasso. Each row is read into a RadioCategory, both when binding a view and when a caller asks
 * for the item at a position. The category id serves as the row id.
 */
package com.galtetro.app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtetro.app.R;
import com.galtetro.app.model.RadioCategory;
import com.squareup.picasso.Picasso;

public class RadioCategoryAdapter extends CursorAdapter {

     private LayoutInflater mInflater;

    public RadioCategoryAdapter(Context context, Cursor c) {
        // FLAG_REGISTER_CONTENT_OBSERVER makes the adapter call onContentChanged when the cursor's
        // data changes.
        super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        Cursor c = getCursor();
        return c != null ? c.getCount() : 0;
    }

    @Override
    public RadioCategory getItem(int position) {
        Cursor c = getCursor();
        RadioCategory item = null;
        // Only a null cursor gives null; otherwise the cursor is moved to the position and the
        // category is read from the row it then sits on.
        if(c != null){
            c.moveToPosition(position);
            item = new RadioCategory(c);
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
       RadioCategory category = getItem(position);
        // 0 stands for a position where no category could be read.
        return category != null ? category.getId() : 0;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.adapter_radio_category, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.image = (ImageView) view.findViewById(R.id.image);
        holder.name = (TextView) view.findViewById(R.id.title);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // CursorAdapter positions the cursor on this row before calling bindView, so it is read
        // directly.
        RadioCategory item = new RadioCategory(cursor);

        ViewHolder holder = (ViewHolder) view.getTag();
        holder.name.setText(item.getTitle());

        Picasso.with(context).load(item.getImage()).tag(mContext).placeholder(R.drawable.ic_avatar).into(holder.image);
    }

    /**
     * Holds the row's image and title, found once in newView and kept as the view's tag.
     */
    static class ViewHolder{
        ImageView image;
        TextView name;
    }
}
