/*
 * Shows play lists read from a database cursor, one row per play list with its name and cover art.
 * newView inflates a row and caches its views in a ViewHolder, and bindView rebuilds an
 * AudioPlaylistSearch from the current cursor row to fill it. A single audio shows its image full
 * size, two or more fill up to four mosaic tiles, and an empty play list shows a placeholder. In
 * delete mode each row's delete button carries its play list as its tag for the shared delete
 * listener.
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
import com.galtetro.app.model.AudioPlaying;
import com.galtetro.app.model.AudioPlaylistSearch;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PlaylistAdapter extends CursorAdapter {

    private LayoutInflater mInflater;

    private View.OnClickListener mDeleteClickListener;

    /**
     * Read in bindView; setDeleteMode does not refresh rows, so the caller must call
     * notifyDataSetChanged for the change to show.
     */
    private boolean mDeleteModeEnabled;

    public PlaylistAdapter(Context context, Cursor c) {
        // The flag registers a content observer on the cursor, so CursorAdapter reacts when the
        // underlying data changes.
        super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
        mInflater = LayoutInflater.from(context);
    }


    public void setDeleteButtonClickListener(View.OnClickListener listener) {
        mDeleteClickListener=listener;
    }

    public void setDeleteMode(boolean deleteMode){
        this.mDeleteModeEnabled=deleteMode;
    }

    public boolean isDeleteModeEnabled(){
        return mDeleteModeEnabled;
    }

    @Override
    public int getCount() {
        // Zero when no cursor is set.
        return getCursor()!=null?getCursor().getCount():0;
    }

    /**
     * Moves the shared cursor to the position before reading it, leaving the cursor on that row;
     * out-of-range positions and a missing cursor give null.
     */
    @Override
    public AudioPlaylistSearch getItem(int position) {
        AudioPlaylistSearch audioPlaylistSearch=null;
        Cursor c=getCursor();
        if(c!=null&&position>=0&&position<c.getCount()) {
            c.moveToPosition(position);
            audioPlaylistSearch = new AudioPlaylistSearch(c);
        }
        return audioPlaylistSearch;
    }

    @Override
    public long getItemId(int position) {
        // 0 stands for a missing item.
        AudioPlaylistSearch audioPlaylistSearch=getItem(position);
        return audioPlaylistSearch!=null?audioPlaylistSearch.getId():0;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.adapter_playlist_audio, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.image = (ImageView) view.findViewById(R.id.podcast_img);
        holder.mosaic1 = (ImageView) view.findViewById(R.id.mosaic_1);
        holder.mosaic2 = (ImageView) view.findViewById(R.id.mosaic_2);
        holder.mosaic3 = (ImageView) view.findViewById(R.id.mosaic_3);
        holder.mosaic4 = (ImageView) view.findViewById(R.id.mosaic_4);
        holder.title = (TextView) view.findViewById(R.id.podcast_title);
        holder.delete = (ImageView) view.findViewById(R.id.delete_item);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        AudioPlaylistSearch audioPlaylist = new AudioPlaylistSearch(cursor);
        List<AudioPlaying> audios = audioPlaylist.getAudioPlaylist().audios();
        int audiosNumber=0;
        AudioPlaying audioPlay;

        //Get the number of audios
        if(audios!=null)
            audiosNumber=audios.size();

        ViewHolder holder = (ViewHolder) view.getTag();
        holder.title.setText(audioPlaylist.getAudioPlaylist().getName());
        // All image views are hidden first, because a recycled row may still show the previous
        // play list's images.
        holder.image.setVisibility(View.GONE);
        holder.mosaic1.setVisibility(View.GONE);
        holder.mosaic2.setVisibility(View.GONE);
        holder.mosaic3.setVisibility(View.GONE);
        holder.mosaic4.setVisibility(View.GONE);
        if (audios != null && audiosNumber > 0) {
            if (audiosNumber == 1) {
                audioPlay = audios.get(0);
                Picasso.with(mContext).load(audioPlay.getAudio().getImage()).tag(mContext).into(holder.image);
                holder.image.setVisibility(View.VISIBLE);
            } else {
                if (audios.size() > 0) {
                    audioPlay = audios.get(0);
                    Picasso.with(mContext).load(audioPlay.getAudio().getImage()).tag(mContext).into(holder.mosaic1);
                    holder.mosaic1.setVisibility(View.VISIBLE);
                }
                if (audios.size() > 1) {
                    audioPlay = audios.get(1);
                    Picasso.with(mContext).load(audioPlay.getAudio().getImage()).tag(mContext).into(holder.mosaic2);
                    holder.mosaic2.setVisibility(View.VISIBLE);
                }
                if (audios.size() > 2) {
                    audioPlay = audios.get(2);
                    Picasso.with(mContext).load(audioPlay.getAudio().getImage()).tag(mContext).into(holder.mosaic3);
                    holder.mosaic3.setVisibility(View.VISIBLE);
                }
                if (audios.size() > 3) {
                    audioPlay = audios.get(3);
                    Picasso.with(mContext).load(audioPlay.getAudio().getImage()).tag(mContext).into(holder.mosaic4);
                    holder.mosaic4.setVisibility(View.VISIBLE);
                }
            }
        }
        else{
            // A null or empty audio list shows the placeholder in the single image slot.
            Picasso.with(mContext).load(R.drawable.placeholder_playlist).tag(mContext).into(holder.image);
            holder.image.setVisibility(View.VISIBLE);
        }

        // Null when the layout has no delete button, in which case delete mode has no effect.
        if(holder.delete!=null) {
            if (mDeleteModeEnabled) {
                holder.delete.setVisibility(View.VISIBLE);
                holder.delete.setOnClickListener(mDeleteClickListener);
                // The tag is the play list itself, which the delete listener can read from the
                // clicked view.
                holder.delete.setTag(audioPlaylist.getAudioPlaylist());
            } else {
                holder.delete.setVisibility(View.GONE);
            }
        }

    }

    static class ViewHolder {
        ImageView image;
        ImageView mosaic1;
        ImageView mosaic2;
        ImageView mosaic3;
        ImageView mosaic4;
        TextView title;
        ImageView delete;
    }
}
