/*
 * Feeds a drag-sortable list that shows a play list's audios, then a divider row, then related
 * audios. All rows come from one list, mData. Entries before index mDivPos form the first section,
 * the entry at mDivPos is the divider, and later entries form the second section. Adapter
 * positions therefore map one to one onto list indexes. The constructor and swapData append three
 * entries to the given list and put the divider on the last one, and addRelatedData appends
 * related audios after it. Drops and removals made by the list view change mData and are mirrored
 * into the shared PlayList, while the click listeners start playback, downloads or a content
 * dialog.
 */
package com.galtetro.app.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galtetro.app.R;
import com.galtetro.app.downloader.AudioManager;
import com.galtetro.app.interfaces.DragListener;
import com.galtetro.app.model.Audio;
import com.galtetro.app.player.PlayerManager;
import com.galtetro.app.playlist.PlayList;
import com.galtetro.app.ui.dialog.ContentDialogFragment;
import com.mobeta.android.dslv.DragSortListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;

public class PlayListRelatedAudioAdapter extends BaseAdapter implements DragSortListView.DropListener, DragSortListView.RemoveListener {

    private LayoutInflater mInflater;
    /**
     * When true, first-section rows can be picked and show delete buttons and drag handles instead
     * of play buttons. setEditMode does not call notifyDataSetChanged, so rows already drawn keep
     * their old look until they are redrawn.
     */
    private boolean mEditMode;
    private Context mContext;
    /**
     * Backing list shared with the caller, since only the reference is stored; the constructor and
     * swapData add entries to the very list passed in.
     */
    private ArrayList<Audio> mData;
    private DragListener mDragListener;
    private FragmentManager mFragmentManager;
    /**
     * Index in mData of the divider row; every position below it belongs to the play list section
     * and every position above it to the related section.
     */
    private int mDivPos;
    private View.OnClickListener mDeleteClickListener;
    /**
     * Side and bottom padding, in pixels, applied to visible first-section rows.
     */
    int contentPadding;
    int smallPadding;
    /**
     * View types returned by getItemViewType; they must stay within 0 to getViewTypeCount() - 1,
     * as the list view requires.
     */
    private static final int SECTION_DIV=0;
    private static final int SECTION_ONE=1;
    private static final int SECTION_TWO=2;

    /**
     * Appends three entries to data. With a two-audio play list the list grows to five and the
     * divider lands on index 4, leaving indexes 2 and 3 as extra first-section rows that getView
     * collapses when their title is null.
     */
    public PlayListRelatedAudioAdapter(Context context, FragmentManager manager, ArrayList<Audio> data, DragListener drag) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mData = data;
        mDragListener = drag;
        this.mFragmentManager = manager;
        if (mData != null) {
            mData.add(new Audio());
            mData.add(new Audio());
            mData.add(new Audio());
            mDivPos = mData.size() - 1;
        }
        // Height given to collapsed first-section rows whose audio has no title.
        noLayoutPixels = mContext.getResources().getDimensionPixelSize(R.dimen.realted_list_adapter_container);
        contentPadding = (int) mContext.getResources().getDimension(R.dimen.content_padding);
        smallPadding = (int) mContext.getResources().getDimension(R.dimen.small_padding);

    }

    /**
     * Replaces the backing list and appends the same three entries as the constructor. A null list
     * leaves mDivPos at its old value while getCount drops to 0.
     */
    public void swapData(ArrayList<Audio> data) {
        mData = data;
        if (mData != null) {
            mData.add(new Audio());
            mData.add(new Audio());
            mData.add(new Audio());
            mDivPos = mData.size() - 1;
        }
        notifyDataSetChanged();
    }

    /**
     * Copies the download status and progress onto the first entry whose non-null id equals the
     * given audio's id, then redraws once. Entries with a null id are skipped, and a miss changes
     * nothing and does not redraw.
     */
    public void changeStatus(Audio audio) {
        if (mData != null) {
            for (Audio a : mData) {
                if (a.getId() != null && a.getId().equals(audio.getId())) {
                    a.setStatus(audio.getStatus());
                    a.setProgress(audio.getProgress());
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    public void setEditMode(boolean editMode) {
        this.mEditMode = editMode;
    }

    public void setDeleteButtonClickListener(View.OnClickListener listener) {
        mDeleteClickListener=listener;
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    /**
     * Appends related audios after the divider without moving it; data must not be null. On a null
     * list it first creates one holding a single divider entry at index 0, so all added audios
     * land in the second section.
     */
    public void addRelatedData(ArrayList<Audio> data) {
        if (mData == null) {
            mData = new ArrayList<>();
            mData.add(new Audio());
            mDivPos = 0;
        }
        mData.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Called by DragSortListView when a drag ends. The drag listener is told first, even for a
     * drop on the same spot. The entry at from then moves to to, and PlayList.switchItems receives
     * the same adapter positions. Example: from 0 to 2 on [A, B, C, ...] gives [B, C, A, ...].
     */
    @Override
    public void drop(int from, int to) {
        mDragListener.onDragStopped();
        if (from != to) {
            Audio audio=mData.remove(dataPosition(from));
            mData.add(dataPosition(to), audio);
            notifyDataSetChanged();

            //Switch the order of the audios in the play list
            PlayList.getInstance(mContext).switchItems(from, to);
        }

    }

    @Override
    public int getCount() {
        return mData!=null?mData.size():0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Only first-section rows in edit mode can be selected. The divider, related rows and every
     * row outside edit mode are disabled, which is why areAllItemsEnabled returns false.
     */
    @Override
    public boolean isEnabled(int position) {
        return position < mDivPos && isEditMode() ;
    }

    public int getDivPosition(){
        return mDivPos;
    }

     @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * Returns null for the divider position and for any position outside the list; other positions
     * read mData directly through dataPosition.
     */
    @Override
    public Audio getItem(int position) {
        Audio audio = null;
        if (position != mDivPos) {
            position = dataPosition(position);
            if (position >= 0 && mData.size() > position) {
                audio = mData.get(position);
            }
        }
        return audio;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * With mDivPos 4, positions 0 to 3 give SECTION_ONE, 4 gives SECTION_DIV, and 5 onward give
     * SECTION_TWO.
     */
    @Override
    public int getItemViewType(int position) {
        return position == mDivPos ? SECTION_DIV : (position < mDivPos ? SECTION_ONE: SECTION_TWO);
    }

    /**
     * The divider has its own entry in mData, so every position reads the list index it names.
     * For example, with mDivPos 6, position 7 reads list index 7.
     */
    private int dataPosition(int position) {
        return position;
    }

    /**
     * Loads the grey button drawable for either value of postion and sets its level to 3000 before
     * returning it.
     */
    public Drawable getBGDrawable(int postion) {
        Drawable backDrawable = (postion == SECTION_ONE)? mContext.getResources().getDrawable(R.drawable.grey_button) : mContext.getResources().getDrawable(R.drawable.grey_button);

        backDrawable.setLevel(3000);

        return backDrawable;
    }

    /**
     * Called by DragSortListView to remove a row; an index past the end is ignored. After
     * removing, the PlayList drops the same audio and mDivPos moves down by one, so it still names
     * the divider, which shifts left when a row before it goes.
     */
    @Override
    public void remove (int i) {
        if(mData.size() > i) {
            Audio audio=mData.remove(i);
            notifyDataSetChanged();
            //Remove the audio from the play list
            PlayList.getInstance(mContext).removeAudio(audio);

            mDivPos--;
        }
    }



    /**
     * Assigned in the constructor, before any row is built.
     */
    private int noLayoutPixels ;
    /**
     * Builds or rebinds one row for its section. A recycled view is reused only when the type tag
     * stored on it by an earlier call matches this row's type, since the three layouts differ;
     * otherwise a new view is inflated.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);
        ViewHolder holder = null;
        View view = null;
        if (convertView != null) {
            // Every view this adapter returns gets this tag further down, so the unboxing cast
            // always has a value to read.
            int t = (Integer) convertView.getTag(R.id.audio_adapter_type);
            if (t == type) {
                view = convertView;
                holder = (ViewHolder) view.getTag(R.id.audio_adapter_holder);
            }
        }
        if (view == null) {
            if (type==SECTION_ONE) {
                view = mInflater.inflate(R.layout.adapter_playlist, parent, false);
                holder = new ViewHolder();
                holder.title = (TextView) view.findViewById(R.id.audio_title);
                holder.duration = (TextView) view.findViewById(R.id.audio_duration);
                holder.layoutContainer = view.findViewById(R.id.cell_layout);
                holder.play = (ImageView) view.findViewById(R.id.action_button);
                holder.handler = ((ImageView) view.findViewById(R.id.handler));
                holder.deleteButton = ((ImageView) view.findViewById(R.id.delete_audio));
                holder.clickableLayout = view.findViewById(R.id.clickable_layout);
                holder.fakePadding = view.findViewById(R.id.fake_padding);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                holder.progressBar.setMax(100);
                view.setTag(R.id.audio_adapter_holder, holder);
            } else if(type==SECTION_TWO){
                view = mInflater.inflate(R.layout.adapter_audio, parent, false);
                holder = new ViewHolder();
                holder.title = (TextView) view.findViewById(R.id.audio_title);
                holder.subtitle = (TextView) view.findViewById(R.id.audio_subtitle);
                holder.podcast = (TextView) view.findViewById(R.id.audio_podcast);
                holder.duration = (TextView) view.findViewById(R.id.audio_duration);
                holder.comments = (TextView) view.findViewById(R.id.audio_comments);
                holder.likes = (TextView) view.findViewById(R.id.audio_likes);
                holder.play = (ImageView) view.findViewById(R.id.audio_play);
                holder.audioImage = (ImageView) view.findViewById(R.id.audio_image);
                holder.deleteButton = ((ImageView) view.findViewById(R.id.delete_audio));
                holder.audioCell = view.findViewById(R.id.audioCell);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                holder.progressBar.setMax(100);
                holder.downloadProgress = ((TextView) view.findViewById(R.id.downloadProgress));
                holder.downloadButton = view.findViewById(R.id.downloadButton);
                holder.downloadButton.setOnClickListener(clickListener);
                view.setTag(R.id.audio_adapter_holder, holder);
            }else{
                // The divider layout gets no holder; holder stays null for this type and is not
                // read below.
                view = mInflater.inflate(R.layout.header_playlist_related_audios, parent, false);
            }

        }
        view.setTag(R.id.audio_adapter_type, type);
        final Audio audio = getItem(position);
        // Each branch below resets every property the other branch changes, because a recycled row
        // may have shown either kind of entry.
        if (type == SECTION_ONE && audio!=null) {
            holder.clickableLayout.setTag(R.id.audio_adapter_type,type);
            holder.clickableLayout.setTag(R.id.audio_adapter, audio);
            holder.clickableLayout.setOnClickListener(itemClickListener);

            // An entry without a title is collapsed: the row is hidden, shrunk to noLayoutPixels
            // and stripped of padding and buttons.
            if(audio.getTitle() == null){
                holder.duration.setVisibility(View.GONE);
                holder.title.setVisibility(View.GONE);
                holder.layoutContainer.setBackgroundResource(0);
                view.setVisibility(View.GONE);
                holder.layoutContainer.getLayoutParams().height = noLayoutPixels;
                holder.deleteButton.setVisibility(View.GONE);
                holder.play.setVisibility(View.GONE);
                holder.clickableLayout.getLayoutParams().height = noLayoutPixels;
                view.setPadding(0,0,0,0);


            }else {
                holder.duration.setVisibility(View.VISIBLE);
                holder.title.setVisibility(View.VISIBLE);
                holder.layoutContainer.setBackgroundResource(R.drawable.shadow_item_selector);
                view.setVisibility(View.VISIBLE);
                holder.layoutContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.play.setVisibility(View.VISIBLE);
                holder.clickableLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.setPadding(contentPadding, 0, contentPadding, smallPadding);
            }
                holder.title.setText(audio.getTitle());
                holder.duration.setText(audio.getDuration() + " - " + audio.getPodcasttitle());

            view.setBackgroundColor(mContext.getResources().getColor(R.color.player_blue_background));

            // The bar's maximum was set to 100 when the holder was made, so the play progress
            // fills it as a percentage.
            holder.progressBar.setProgress(audio.getPlayProgress());
            setDownloadButtonStatus(mContext, holder.play, audio);

            holder.play.setOnClickListener(playClickListener);
            holder.play.setTag(audio);

            //We are in edit mode
            if(mEditMode){
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setTag(audio);
                holder.play.setVisibility(View.GONE);
                holder.handler.setVisibility(View.VISIBLE);
                holder.play.clearColorFilter();
                holder.handler.setEnabled(true);
                if(audio.getTitle() == null){
                    holder.deleteButton.setVisibility(View.GONE);
                }else{
                    holder.deleteButton.setVisibility(View.VISIBLE);
                }
            }else{
                holder.deleteButton.setVisibility(View.GONE);
                holder.play.setVisibility(View.VISIBLE);
                holder.handler.setVisibility(View.GONE);
            }

        } else if(type == SECTION_TWO && audio!=null){
            holder.audioCell.setTag(R.id.audio_adapter_type, type);
            holder.audioCell.setTag(R.id.audio_adapter, audio);
            holder.audioCell.setOnClickListener(itemClickListener);
            // Untitled related entries are hidden and given a height of 1 pixel rather than being
            // removed from the list.
            if (audio.getTitle() == null) {
                view.setVisibility(View.GONE);
                view.getLayoutParams().height =  1;
            } else {
                view.setVisibility(View.VISIBLE);
                view.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            }


            // The percentage text shows only while downloading, and is hidden otherwise so a
            // recycled row does not keep an old value.
            if(audio.getStatus() == Audio.Status.DOWNLOADING){
                holder.downloadProgress.setText(audio.getProgress() + "%");
                holder.downloadProgress.setVisibility(View.VISIBLE);
            }
            else{
                holder.downloadProgress.setVisibility(View.GONE);
            }

            AudioAdapter.fillAudioView(mContext, audio, holder, false);
            view.setBackgroundColor(mContext.getResources().getColor(R.color.background_color));

            int contentPadding = (int) mContext.getResources().getDimension(R.dimen.content_padding);
            int smallPadding = (int) mContext.getResources().getDimension(R.dimen.small_padding);
            view.setPadding(contentPadding, 0, contentPadding, smallPadding);

        }else if(type==SECTION_DIV){
            // The divider header is visible only when at least one row follows it. With 5 rows and
            // the divider at 4, 5 > 5 fails and the header is made invisible, though it still
            // takes its space.
            if(getCount() > position+1){
                view.setVisibility(View.VISIBLE);
            }else{
                view.setVisibility(View.INVISIBLE);
            }
        }

        return view;
    }


    /**
     * Adds the first-section views to the inherited holder fields; related rows fill only the
     * inherited ones.
     */
    public static class ViewHolder extends AudioAdapter.ViewHolder {
        View clickableLayout;
        View layoutContainer;
        View fakePadding;
    }

    /**
     * Handles the download button of related rows. While downloading it offers to cancel; when not
     * yet downloaded it passes the audio to AudioManager.performClick; for a downloaded or
     * untagged audio it does nothing.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Audio audio = (Audio) v.getTag();

            switch (v.getId()) {
                case R.id.downloadButton:
                    if (audio != null) {
                        if (audio.getStatus() == Audio.Status.DOWNLOADING) {
                            AudioAdapter.showCancelDialog(mContext, audio);
                        } else if(audio.getStatus() != Audio.Status.DOWNLOADED) {
                            AudioManager.performClick(mContext, audio);
                        }
                    }
                    break;
            }

        }
    };

    /**
     * Reads the audio and row type that getView tagged on the clickable area. First-section rows,
     * whose type is 1, are played through PlayerManager, and related rows open the content dialog
     * keyed by the audio id.
     */
    View.OnClickListener  itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Audio a = (Audio) v.getTag(R.id.audio_adapter);
            int t = (Integer) v.getTag(R.id.audio_adapter_type);
            if (t == 1) {
                PlayerManager.getInstance(mContext).playAudio(mContext, a);
            } else if (t == SECTION_TWO) {
                ContentDialogFragment.showDialog(mFragmentManager, a, String.valueOf(a.getId()));
            }
        }
    };

    /**
     * Ignores taps on the audio the PlayList reports as current, comparing ids. Otherwise it acts
     * like the download button, and a downloaded audio does nothing.
     */
    View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final Audio audio = (Audio) v.getTag();

            //Launch the confirm cancel download dialog
            if(audio != null){
                Audio currentAudio = PlayList.getInstance(mContext).getCurentAudio();
                if(currentAudio == null || !currentAudio.getId().equals(audio.getId())) {

                    if (audio.getStatus() == Audio.Status.DOWNLOADING) {
                        AudioAdapter.showCancelDialog(mContext, audio);
                    } else if(audio.getStatus() != Audio.Status.DOWNLOADED){
                        AudioManager.performClick(mContext, audio);
                    } else if (audio.getStatus() == Audio.Status.DOWNLOADED) {

                    }
                }
            }
        }

    };

    /**
     * Set the status and image of the download button related to the given audio.
     *
     * @param context Context.
     * @param imgView Download button view.
     * @param a       Audio model.
     */
    public static void setDownloadButtonStatus(Context context, ImageView imgView, Audio a) {

        // The current audio, matched with equals rather than by id, gets the now-playing icon and
        // a disabled button. Other audios get an icon and enabled state from their status, with
        // ONLINE and ERROR both left enabled.
        Audio currentAudio = PlayList.getInstance(context).getCurentAudio();
        if(currentAudio != null && currentAudio.equals(a)){
            // Loads are tagged with the context, so Picasso can pause or cancel them per context.
            Picasso.with(context).load(R.drawable.ic_current_play).tag(context).into(imgView);
            imgView.clearColorFilter();
            imgView.setEnabled(false);
            imgView.setContentDescription(context.getString(R.string.current_audio_description));
        } else {
            imgView.setVisibility(View.VISIBLE);
            switch (a.getStatus()) {

                case DOWNLOADING:
                    Picasso.with(context).load(R.drawable.ic_downloading).tag(context).into(imgView);
                    imgView.setEnabled(false);
                    imgView.setContentDescription(context.getString(R.string.downloading_audio_description));
                    break;
                case DOWNLOADED:
                    Picasso.with(context).load(R.drawable.ic_downloaded_list).tag(context).into(imgView);
                    imgView.setEnabled(false);
                    imgView.setContentDescription(context.getString(R.string.downloaded_audio_description));
                    break;
                case ONLINE:
                    Picasso.with(context).load(R.drawable.ic_download_blue).tag(context).into(imgView);
                    imgView.setEnabled(true);
                    imgView.setContentDescription(context.getString(R.string.download_description));
                    break;
                case ERROR:
                    Picasso.with(context).load(R.drawable.ic_download_blue).tag(context).into(imgView);
                    imgView.setEnabled(true);
                    imgView.setContentDescription(context.getString(R.string.download_description));
                    break;
            }
        }
    }

}
