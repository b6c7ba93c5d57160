/*
 * Binds a comments cursor to list rows showing user name, text, relative time and a circular
 * avatar. newView inflates a row and caches its child views in a holder, and bindView builds a
 * Comment from the cursor's current row and fills that holder. getItem also builds a Comment, but
 * first moves the cursor to the requested position.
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
import com.galtetro.app.model.Comment;
import com.galtetro.app.util.CircleTransformation;
import com.galtetro.app.util.GaltetroUtils;
import com.squareup.picasso.Picasso;

/**
 *
 * Adapter for comments in the view.
 *
 */
public class CommentsAdapter extends CursorAdapter {

    private LayoutInflater mInflater;
    private CircleTransformation mTransformation = new CircleTransformation();

    public CommentsAdapter(Context context, Cursor c) {
        // Registers a content observer on the cursor so changes to its content reach the adapter.
        super(context, c, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return getCursor() != null ? getCursor().getCount() : 0;
    }

    @Override
    public Comment getItem(int position) {
        Cursor c = getCursor();

        Comment result = null;
        // Moves the shared cursor; no cursor or a position out of range gives null.
        if (c != null && position >= 0 && position < c.getCount()) {
            c.moveToPosition(position);
            result = new Comment(c);
        }

        return result;
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        View v = mInflater.inflate(R.layout.adapter_comments, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.image = (ImageView) v.findViewById(R.id.user_image);
        holder.userName = (TextView) v.findViewById(R.id.username_text);
        holder.comment = (TextView) v.findViewById(R.id.comment_text);
        holder.timeAgoText = (TextView) v.findViewById(R.id.time_ago_text);

        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {

        Comment comment = new Comment(cursor);

        ViewHolder holder = (ViewHolder) v.getTag();

        holder.userName.setText(comment.getUsername());
        // Only &quot; entities are turned back into quotes; other entities stay as they are.
        String comentarioReplace = comment.getText().replace("&quot;", "\"");
        holder.comment.setText(comentarioReplace);
        // mContext is the context kept by CursorAdapter.
        holder.timeAgoText.setText(GaltetroUtils.calculateTimeAgo(comment.getTimestamp(), mContext));
        // Avatar URLs containing either marker string are replaced by the bundled default avatar.
        // Other URLs load with that avatar as the error fallback, and both get the circle
        // transform.
        if (comment.getUserimage().contains("/.jpg") || comment.getUserimage().contains("graph.facebook.com")) {
            Picasso.with(context).load(R.drawable.ic_avatar).tag(mContext).transform(mTransformation).into(holder.image);
        } else {
            Picasso.with(context).load(comment.getUserimage()).tag(mContext).transform(mTransformation).error(R.drawable.ic_avatar).into(holder.image);
        }
    }

    protected static class ViewHolder {
        ImageView image;
        TextView userName;
        TextView comment;
        TextView timeAgoText;
    }
}
