/*
 * Lists the user's podcast subscriptions from a cursor, each row showing the podcast's name,
 * image, a readable update date, an unread badge and, in delete mode, a delete button. Rows are
 * loaded into a Subscription through loadFromCursor, both when binding and when a caller asks for
 * an item. Delete mode and the delete listener are plain fields read in bindView, so after
 * setDeleteMode the rows change only once they are bound again. The delete button carries its
 * row's Subscription as its tag for the shared listener.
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
import com.galtetro.app.model.Subscription;
import com.galtetro.app.util.GaltetroUtils;
import com.squareup.picasso.Picasso;

public class SubscriptionsAdapter extends CursorAdapter {

    private LayoutInflater mInflater;
    private View.OnClickListener mDeleteClickListener;
    /**
     * Starts false, so delete buttons stay hidden until setDeleteMode(true) and a rebind.
     */
    private boolean mDeleteModeEnabled;

    public SubscriptionsAdapter(Context context, Cursor cursor) {
        // FLAG_REGISTER_CONTENT_OBSERVER makes the adapter call onContentChanged when the cursor's
        // data changes.
        super(context, cursor, FLAG_REGISTER_CONTENT_OBSERVER);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount(){

        Cursor c = getCursor();
        return c != null ? c.getCount() : 0;
    }

    @Override
    public Subscription getItem(int position){

        Cursor c = getCursor();
        Subscription item = null;
        // A negative position gives null; any other position is moved to and read without checking
        // the move's result.
        if(c != null && position >= 0){
            c.moveToPosition(position);
            item = new Subscription();
            item.loadFromCursor(c);
        }
        return item;
    }

    @Override
    public long getItemId(int position){

        Subscription item = getItem(position);
        // 0 stands for a position where no subscription could be read.
        return item != null ? item.getId() : 0;
    }

    /**
     * Method for setting  the listener to the delete button
     * @param clickListener
     */
    public void setDeleteButtonClickListener(View.OnClickListener clickListener) {
        mDeleteClickListener = clickListener;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent){

        View view = mInflater.inflate(R.layout.adapter_subscription, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.image = (ImageView) view.findViewById(R.id.podcastImage);
        holder.name = (TextView) view.findViewById(R.id.podcastName);
        holder.date = (TextView) view.findViewById(R.id.podcastDate);
        holder.badge = (TextView) view.findViewById(R.id.podcastBadge);
        holder.deleteButton = (ImageView) view.findViewById(R.id.deleteSubscription);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor){

        Subscription subscription = new Subscription();
        subscription.loadFromCursor(cursor);

        ViewHolder holder = (ViewHolder) view.getTag();
        // Name, date and image all come from the nested podcast, so they are set only when one is
        // present.
        if (subscription.getPodcast() != null){
            holder.name.setText(subscription.getPodcast().getName());
            CharSequence dateLabel = GaltetroUtils.getReadableDate(subscription.getUpdatevalue(), context);
            holder.date.setText(dateLabel);
            Picasso.with(mContext).load(subscription.getPodcast().getImage()).tag(mContext)
                    .placeholder(R.drawable.ic_avatar).fit().centerCrop().into(holder.image);
        }

        // The badge shows only for a positive unread count, so 3 shows "3" and 0 hides it; it is
        // hidden explicitly because views are recycled.
        if(subscription.getUnread() > 0){
            holder.badge.setText(String.valueOf(subscription.getUnread()));
            holder.badge.setVisibility(View.VISIBLE);

        } else {
            holder.badge.setVisibility(View.GONE);
        }

        // The null check lets a layout without the deleteSubscription view still bind.
        if(holder.deleteButton != null) {
            if (mDeleteModeEnabled) {
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setOnClickListener(mDeleteClickListener);
                // The tag tells the one shared listener which subscription's button was tapped.
                holder.deleteButton.setTag(subscription);
            } else
                holder.deleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Method for changing the delete mode
     * @param deleteModeEnabled Boolean for telling is the delete mode is enabled or disabled
     */
    public void setDeleteMode(boolean deleteModeEnabled) {
        this.mDeleteModeEnabled = deleteModeEnabled;
    }

    /**
     * Row views found once in newView and kept as the view's tag.
     */
    static class ViewHolder{
        ImageView image;
        TextView date;
        TextView name;
        TextView badge;
        ImageView deleteButton;
    }
}
