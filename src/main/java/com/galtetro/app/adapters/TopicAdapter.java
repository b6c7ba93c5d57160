/*
 * Binds rows of a topic cursor into list items that show a topic name and its image. newView
 * inflates the row layout and caches its two views in a ViewHolder tag. bindView reads a Topic
 * from the cursor's current row and fills that holder. getItem and getItemId move the shared
 * cursor to build a Topic on demand. Image loads are tagged with the adapter's context so they can
 * be grouped by that tag.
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
import com.galtetro.app.model.Topic;
import com.squareup.picasso.Picasso;

public class TopicAdapter extends CursorAdapter {

    private LayoutInflater mInflater;

    public TopicAdapter(Context context, Cursor cursor) {
        // Registers a content observer so the adapter refreshes when the cursor's content changes.
        super(context, cursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return getCursor() != null ? getCursor().getCount() : 0;
    }

    @Override
    public Topic getItem(int position) {

        Cursor cursor = getCursor();
        Topic topic = null;

        if (cursor != null) {
            // Moves the shared cursor, so it is left at the requested row after this call.
            cursor.moveToPosition(position);
            topic = new Topic();
            topic.loadFromCursor(cursor);
        }

        return topic;
    }

    @Override
    public long getItemId(int position) {
        Topic topic = getItem(position);
        // Falls back to 0 when no cursor is set.
        return topic != null ? topic.getId() : 0;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.item_surprise_topic, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.image = (ImageView) view.findViewById(R.id.topic_image);
        holder.name = (TextView) view.findViewById(R.id.topic_name);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Topic topic = new Topic();
        topic.loadFromCursor(cursor);
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.name.setText(topic.getName());

        Picasso.with(context).load(topic.getImage())
                .tag(mContext)
                .centerCrop()
                .fit()
                .placeholder(R.drawable.image_placeholder)
                .into(holder.image);
    }

    /**
     * Holds the row's views so bindView avoids repeated findViewById lookups.
     */
    static class ViewHolder {
        ImageView image;
        TextView name;
    }
}
