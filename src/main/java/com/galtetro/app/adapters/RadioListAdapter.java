/*
 * Lists radio search results from a cursor, each row showing the radio's title and image in the
 * same row layout the category list uses. Rows are read into RadioSearch objects; the nested radio
 * supplies what is displayed, while the RadioSearch id serves as the row id.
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
import com.galtetro.app.model.RadioSearch;
import com.squareup.picasso.Picasso;

public class RadioListAdapter extends CursorAdapter {

    private LayoutInflater mInflater;

    public RadioListAdapter(Context context, Cursor c) {
        super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        Cursor c = getCursor();
        return c != null ? c.getCount() : 0;
    }

    @Override
    public RadioSearch getItem(int position) {
        Cursor c = getCursor();
        RadioSearch item = null;
        // The short-circuit order avoids moving a closed cursor; a null or closed cursor, or a
        // position the cursor cannot reach, gives null.
        if(c != null && !c.isClosed() && c.moveToPosition(position)){
            item = new RadioSearch(c);
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        RadioSearch item = getItem(position);
        return item != null ? item.getId() : 0;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Reuses the category row layout, so the image and title ids come from that layout.
        View view = mInflater.inflate(R.layout.adapter_radio_category, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.image = (ImageView) view.findViewById(R.id.image);
        holder.name = (TextView) view.findViewById(R.id.title);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The cursor is already on this row; the title and image are taken from the nested radio,
        // not from the search result itself.
        RadioSearch item = new RadioSearch(cursor);

        ViewHolder holder = (ViewHolder) view.getTag();
        holder.name.setText(item.getRadio().getTitle());

        Picasso.with(context).load(item.getRadio().getImage()).tag(mContext).placeholder(R.drawable.ic_avatar).into(holder.image);
    }

    /**
     * Holds the row's image and title, found once in newView and kept as the view's tag.
     */
    static class ViewHolder{
        ImageView image;
        TextView name;
    }
}
