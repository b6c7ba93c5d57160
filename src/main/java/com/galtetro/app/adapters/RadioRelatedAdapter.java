/*
 * Shows radios related to another one, read from a cursor as RadioSearch rows, with a section
 * header visible only above the first row. When a click listener is set, each row view gets its
 * radio stored under the radio_tag key along with the listener. One listener can therefore serve
 * every row and read the radio back from the clicked view.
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

public class RadioRelatedAdapter extends CursorAdapter {



    private LayoutInflater mInflater;
    /**
     * Attached in bindView, so rows bound before it is set carry no listener.
     */
    private View.OnClickListener mOnClickListener;

    public RadioRelatedAdapter(Context context, Cursor c) {
        super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
        mInflater = LayoutInflater.from(context);
    }

    public void setOnItemClickListener(View.OnClickListener clickListener){
        mOnClickListener = clickListener;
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
        // A null or closed cursor gives null; otherwise the radio is read from the row the cursor
        // sits on after the move.
        if(c != null && !c.isClosed()){
            c.moveToPosition(position);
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
        View view = mInflater.inflate(R.layout.adapter_related_radio, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.image = (ImageView) view.findViewById(R.id.image);
        holder.name = (TextView) view.findViewById(R.id.title);
        holder.header = view.findViewById(R.id.radioHeader);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        RadioSearch item = new RadioSearch(cursor);

        ViewHolder holder = (ViewHolder) view.getTag();
        // Views are recycled, so the header is shown or hidden explicitly on every bind; only
        // position 0 shows it.
        if(cursor.getPosition() == 0){
            holder.header.setVisibility(View.VISIBLE);
        } else {
            holder.header.setVisibility(View.GONE);
        }
        holder.name.setText(item.getRadio().getTitle());

        Picasso.with(context).load(item.getRadio().getImage()).tag(mContext).placeholder(R.drawable.ic_avatar).into(holder.image);

        if(mOnClickListener != null) {
            // A keyed tag is used because the plain tag already holds the ViewHolder.
            view.setTag(R.id.radio_tag, item.getRadio());
            view.setOnClickListener(mOnClickListener);
        }
    }

    static class ViewHolder{
        ImageView image;
        TextView name;
        public View header;
    }
}
