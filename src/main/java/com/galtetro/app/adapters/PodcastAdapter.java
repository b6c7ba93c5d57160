/*
 * Binds podcast rows from a database cursor into list items that show the cover image, the name,
 * the relative update time and a subscribe button. Each row becomes an object of the type passed
 * to the constructor, built by reflection through that type's public constructor taking a Cursor,
 * and the Podcast inside it supplies everything displayed. The subscribed list and the click
 * listener are plain fields that are read only when a row is bound or clicked. A change to either
 * therefore shows on rows bound after it.
 */
package com.galtetro.app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtetro.app.R;
import com.galtetro.app.interfaces.OnSubscribeListener;
import com.galtetro.app.interfaces.Podcastable;
import com.galtetro.app.model.Podcast;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Constructor;
import java.util.List;

public class PodcastAdapter<T extends Podcastable> extends CursorAdapter {

	/**
	 * Concrete Podcastable class; it needs a public constructor taking a Cursor, because both
	 * getItem methods instantiate it through that constructor.
	 */
	private final Class<T> mType;
    private LayoutInflater mInflater;
    private OnSubscribeListener mSubscribeListener;
    /**
     * Podcasts the user follows. Membership is tested with List.contains, so it depends on Podcast
     * equality; while this is null, clicks report the podcast as not subscribed.
     */
    private List<Podcast> mSubscribedPodcast;

	public PodcastAdapter(Context context, Cursor c, Class<T> type) {
        // FLAG_REGISTER_CONTENT_OBSERVER makes the adapter observe the cursor and call
        // onContentChanged when its data changes.
        super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
        mType = type;
        mInflater = LayoutInflater.from(context);
	}

    public void showSubscriptions(List<Podcast> subscribedPodcast){
        mSubscribedPodcast = subscribedPodcast;
    }

    public void setSubscribeListener(OnSubscribeListener listener){
        mSubscribeListener = listener;
    }

    @Override
	public int getCount(){

		Cursor c = getCursor();
		return c != null ? c.getCount() : 0;
	}

	@Override
	public T getItem(int position){

		Cursor c = getCursor();
		// A missing cursor or an out-of-range position gives null without moving the cursor; a
		// valid position leaves the cursor parked on that row.
		if(c != null && position >= 0 && position < c.getCount()){
			c.moveToPosition(position);

			try{

				// The constructor is looked up on every call; any reflection failure is printed
				// and control falls through to return null.
				Constructor<T> constr = mType.getConstructor(Cursor.class);
				return constr.newInstance(c);

			}catch(Exception ex){
				// TODO handle exception
				ex.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position){

		T item = getItem(position);
		// The podcast id serves as the stable row id, with 0 when no item could be built.
		return item != null ? item.getPodcast().getId() : 0;
	}

	/**
	 * Reads the cursor's current row, which CursorAdapter has already positioned before calling
	 * bindView.
	 */
	private T getItem(Cursor cursor){

		T podcastable = null;
		try{

			Constructor<T> constr = mType.getConstructor(Cursor.class);
			podcastable = constr.newInstance(cursor);

		}catch(Exception ex){
			// TODO handle exception
			ex.printStackTrace();
		}
		return podcastable;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent){

		View view = mInflater.inflate(R.layout.adapter_podcast, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.image = (ImageView) view.findViewById(R.id.podcast_img);
        holder.title = (TextView) view.findViewById(R.id.podcast_title);
        holder.date = (TextView) view.findViewById(R.id.podcast_date);
        holder.subscribe = (ImageView) view.findViewById(R.id.subscribeButton);
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor){

        final T item = getItem(cursor);
        final Podcast podcast = item.getPodcast();

        if (podcast != null){

		    ViewHolder holder = (ViewHolder) view.getTag();

            holder.title.setText(podcast.getName());

            // Requests are tagged with the adapter context so they can be paused or cancelled as a
            // group; fit and centerCrop scale the image to the view's size.
            Picasso.with(context).load(podcast.getImage()).tag(mContext).fit().centerCrop()
                .placeholder(R.drawable.ic_avatar).into(holder.image);

            // The update value is in milliseconds. The last argument makes one second the smallest
            // unit shown.
            CharSequence dateLabel = DateUtils.getRelativeTimeSpanString(podcast.getUpdateValue(), System.currentTimeMillis(), 1000L);
            holder.date.setText(dateLabel);

            // With no subscription list, the button's visibility and icon are not touched here;
            // otherwise the icon and its accessibility text follow membership in the list.
            if (mSubscribedPodcast != null) {
                holder.subscribe.setVisibility(View.VISIBLE);
                if (mSubscribedPodcast.contains(podcast)) {
                    Picasso.with(context).load(R.drawable.ranking_subscribed).tag(mContext).into(holder.subscribe);
                    holder.subscribe.setContentDescription(context.getString(R.string.no_subscribe_podcast_description));
                } else {
                    Picasso.with(context).load(R.drawable.ranking_suscribe).tag(mContext).into(holder.subscribe);
                    holder.subscribe.setContentDescription(context.getString(R.string.subscribe_podcast_description));
                }
            }

            // A fresh listener is attached on each bind, capturing this row's podcast;
            // subscription state is computed at click time from the list current then.
            holder.subscribe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSubscribeListener != null)
                        mSubscribeListener.onClick(podcast, mSubscribedPodcast != null && mSubscribedPodcast.contains(podcast));
                }
            });
        }
    }

	/**
	 * Caches the row's child views so bindView avoids repeated findViewById; newView stores it as
	 * the view's tag.
	 */
	static class ViewHolder{
		ImageView image;
		TextView date, title;
        ImageView subscribe;
	}
}
