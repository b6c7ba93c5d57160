/*
 * Binds cursor rows of saved radios to a name and an image per row, turning each row into an item
 * of type T by reflection. T must have a public constructor that takes a Cursor, and the item's
 * getRadio() supplies the title and image. The adapter registers a content observer so it
 * refreshes when the cursor's data changes.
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
import com.galtetro.app.interfaces.Radiable;
import com.galtetro.app.model.Radio;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class FavouriteRadiosAdapter<T extends Radiable> extends CursorAdapter {

    private LayoutInflater mInflater;
    /**
     * Class used to build items; setType can swap it, and later getItem and bindView calls use the
     * new class.
     */
    private Class<T> mType;
    public void setType(final Class<T> type) {
        mType = type;
    }

    public FavouriteRadiosAdapter(Context context, Cursor c, Class<T> type) {
        super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
        mInflater = LayoutInflater.from(context);
        mType = type;
    }

    @Override
    public int getCount() {
        return getCursor() != null ? getCursor().getCount() : 0;
    }

    /**
     * Moves the shared cursor to the position before constructing, so the cursor position changes
     * as a side effect. Out-of-range positions, a null cursor or a reflection failure return null;
     * failures are only printed.
     */
    @Override
    public T getItem(final int position) {
        final Cursor cursor = getCursor();
        if (cursor != null && position >= 0 && position < cursor.getCount()) {
            cursor.moveToPosition(position);
            try {
                Constructor<T> constructor = mType.getConstructor(Cursor.class);
                return constructor.newInstance(cursor);
            } catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Builds an item from the cursor at its current position, because CursorAdapter has already
     * moved the cursor before calling bindView.
     */
    private T getItem(final Cursor cursor) {
        T result = null;
        try {
            Constructor<T> constructor = mType.getConstructor(Cursor.class);
            result = constructor.newInstance(cursor);
        } catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup viewGroup) {
        View view = mInflater.inflate(R.layout.adapter_favorite_topics, viewGroup, false);
        ViewHolder holder = new ViewHolder();
        holder.name = (TextView) view.findViewById(R.id.categoryName);
        holder.image = (ImageView) view.findViewById(R.id.image);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        T item = getItem(cursor);
        Radio radio = item.getRadio();
        final ViewHolder holder = (ViewHolder) view.getTag();
        holder.name.setText(radio.getTitle());
        holder.name.setTag(radio);

        // Loads are tagged with the adapter's context so they can be paused or cancelled together;
        // the avatar shows until the image arrives.
        Picasso.with(context).load(radio.getImage()).tag(mContext)
                .placeholder(R.drawable.ic_avatar).into(holder.image);
    }

    static class ViewHolder {
        TextView name;
        ImageView image;
    }
}
