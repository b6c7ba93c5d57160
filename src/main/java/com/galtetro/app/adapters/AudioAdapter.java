/*
 * Cursor-backed adapter for a drag-sortable list of audio rows. Each row's item is built by
 * reflection: T must have a public constructor taking a Cursor, and getItem moves the shared
 * cursor to the position first. newView inflates the row once and caches its views in a
 * ViewHolder, and bindView fills it through the public static fillAudioView, then shows or hides
 * the delete button and drag handle from the mode flags. Download button clicks are routed by the
 * audio's status to a cancel dialog or to AudioManager, and drop forwards reorders to an optional
 * listener.
 */
package com.galtetro.app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.R;
import com.galtetro.app.downloader.AudioManager;
import com.galtetro.app.interfaces.Audiable;
import com.galtetro.app.model.Audio;
import com.galtetro.app.playlist.PlayList;
import com.galtetro.app.util.GaltetroUtils;
import com.mobeta.android.dslv.DragSortCursorAdapter;
import com.mobeta.android.dslv.DragSortListView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class AudioAdapter<T extends Audiable> extends DragSortCursorAdapter {

    /**
     * Looked up with getConstructor, which finds only public constructors, so T needs a public
     * constructor taking one Cursor.
     */
    private final Class<T> mType;
    private LayoutInflater mInflater;
    private View.OnClickListener mDeleteClickListener;
    /**
     * The setters for these flags do not refresh the list; the new state only appears when rows
     * are next bound.
     */
    private boolean mDeleteModeEnabled;
    /**
     * Only highlightUnreadAudios sets this, and it never clears it, so highlighting stays on for
     * the adapter's lifetime.
     */
    private boolean mHighLightUnreadAudios;
    private int mLayout;
    private boolean mDragMode;
    private DragSortListView.DropListener mDropListener;

    public AudioAdapter(Context context, Cursor cursor, Class<T> type, int layout) {
        // The observer flag makes the base cursor adapter refresh the rows when the cursor's
        // content changes.
        super(context, cursor, FLAG_REGISTER_CONTENT_OBSERVER);
        mInflater = LayoutInflater.from(context);
        mType = type;
        mLayout = layout;
    }

    public void setDeleteButtonClickListener(View.OnClickListener clickListener) {
        mDeleteClickListener = clickListener;
    }

    @Override
    public int getCount() {
        // No cursor counts as an empty list.
        return getCursor() != null ? getCursor().getCount() : 0;
    }

    @Override
    public T getItem(int position) {
        T item = null;
        Cursor cursor = getCursor();
        // Returns null for a missing cursor or an out-of-range position; otherwise it moves the
        // shared cursor, so a caller that relies on the cursor's position sees that position
        // change.
        if (cursor != null && position >= 0 && position < cursor.getCount()) {
            cursor.moveToPosition(position);
            item = getItem(cursor);
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        // Stays 0 when no item or audio can be built for the position.
        long itemId = 0;
        T item = getItem(position);
        if (item != null && item.getAudio() != null) {
            itemId = item.getAudio().getId();
        }
        return itemId;
    }

    private T getItem(Cursor cursor) {
        T item = null;
        try {
            // Any reflection or constructor failure is printed, and null is returned instead of an
            // exception.
            Constructor<T> constructor = mType.getConstructor(Cursor.class);
            item = constructor.newInstance(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    public void setDeleteMode(boolean deleteModeEnabled) {
        this.mDeleteModeEnabled = deleteModeEnabled;
    }

    public boolean isDeleteModeEnabled() {
        return mDeleteModeEnabled;
    }

    public void setDragMode(boolean dragMode) {
        mDragMode = dragMode;
    }

    public boolean isDragMode() {
        return mDragMode;
    }

    public void highlightUnreadAudios() {
        mHighLightUnreadAudios = true;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(mLayout, parent, false);
        final ViewHolder holder = new ViewHolder();
        holder.title = (TextView) view.findViewById(R.id.audio_title);
        holder.subtitle = (TextView) view.findViewById(R.id.audio_subtitle);
        holder.podcast = (TextView) view.findViewById(R.id.audio_podcast);
        holder.duration = (TextView) view.findViewById(R.id.audio_duration);
        holder.comments = (TextView) view.findViewById(R.id.audio_comments);
        holder.likes = (TextView) view.findViewById(R.id.audio_likes);
        holder.play = (ImageView) view.findViewById(R.id.audio_play);
        holder.audioImage = (ImageView) view.findViewById(R.id.audio_image);
        holder.deleteButton = (ImageView) view.findViewById(R.id.delete_audio);
        holder.audioCell = view.findViewById(R.id.audioCell);
        holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // Play progress is read against this maximum, so getPlayProgress is treated as a
        // percentage from 0 to 100.
        holder.progressBar.setMax(100);
        holder.dragHandler = view.findViewById(R.id.handler);
        holder.downloadProgress = (TextView) view.findViewById(R.id.downloadProgress);
        holder.downloadButton = view.findViewById(R.id.downloadButton);
        // One shared listener is attached when the view is inflated; the audio it acts on comes
        // from the tag that fillAudioView sets, so a recycled row acts on the audio it was last
        // bound to.
        holder.downloadButton.setOnClickListener(clickListener);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // Builds a fresh item from the row the cursor is currently on.
        T item = getItem(cursor);
        Audio audio = item.getAudio();
        fillAudioView(mContext, audio, holder, mHighLightUnreadAudios);
        if (holder.deleteButton != null) {
            if (mDeleteModeEnabled) {
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setOnClickListener(mDeleteClickListener);
                // The delete listener identifies which audio to remove through this tag.
                holder.deleteButton.setTag(audio);
                holder.deleteButton.setContentDescription(mContext.getString(R.string.delete_description));
            } else {
                holder.deleteButton.setVisibility(View.GONE);
            }
        }
        if (holder.dragHandler != null) {
            holder.dragHandler.setVisibility(isDragMode() ? View.VISIBLE : View.GONE);
        }
    }

    public static void fillAudioView(final Context context, Audio audio, ViewHolder holder, boolean highLightUnreadAudios) {
        if (audio != null) {
            // Visibility is reset first because rows are recycled; a row hidden earlier for a zero
            // count must show again when bound to an audio with a count.
            holder.comments.setVisibility(View.VISIBLE);
            holder.likes.setVisibility(View.VISIBLE);
            holder.title.setText(audio.getTitle());
            holder.subtitle.setText(getDateAndCategory(context, audio));
            holder.podcast.setText(audio.getPodcasttitle());
            // Zero or negative counts hide the label instead of showing "0".
            if (audio.getNumcomments() <= 0) {
                holder.comments.setVisibility(View.GONE);
            } else {
                holder.comments.setText(String.valueOf(audio.getNumcomments()));
            }
            if (audio.getNumrecommends() <= 0) {
                holder.likes.setVisibility(View.GONE);
            } else {
                holder.likes.setText(String.valueOf(audio.getNumrecommends()));
            }
            holder.duration.setText(audio.getDuration());
            // A non-empty image without "http" is loaded as a local file (for example a path such
            // as /sdcard/a.jpg); anything else goes to the URL branch.
            if (!TextUtils.isEmpty(audio.getImage()) && !audio.getImage().contains("http")) {
                Picasso.with(context)
                        .load(new File(audio.getImage()))
                        .tag(context)
                        .fit()
                        .centerCrop()
                        .placeholder(R.drawable.ic_avatar)
                        .into(holder.audioImage);
            } else {
                // An empty image passes null, so Picasso only shows the placeholder.
                Picasso.with(context)
                        .load(TextUtils.isEmpty(audio.getImage()) ? null : audio.getImage())
                        .tag(context)
                        .fit()
                        .centerCrop()
                        .placeholder(R.drawable.ic_avatar)
                        .into(holder.audioImage);
            }
            holder.downloadButton.setTag(audio);
            // The background changes only when highlighting is on and the layout has a cell view;
            // otherwise the layout's own background stays.
            if (holder.audioCell != null && highLightUnreadAudios) {
                // Only exactly 1 counts as unread.
                if (audio.getUnread() == 1) {
                    holder.audioCell.setBackgroundResource(R.drawable.shadow_item_selector_unread);
                } else {
                    holder.audioCell.setBackgroundResource(R.drawable.shadow_item_selector);
                }
            }
            if (audio.getStatus() == Audio.Status.DOWNLOADING) {
                int progress = audio.getProgress();
                // For example, a progress of 42 shows as "42%".
                holder.downloadProgress.setText(progress + "%");
                holder.downloadProgress.setVisibility(View.VISIBLE);
            } else {
                holder.downloadProgress.setVisibility(View.GONE);
            }
            holder.progressBar.setProgress(audio.getPlayProgress());
            // The bar is drawn 2dp thick once playback has any progress, and 1dp while progress is
            // zero.
            if (audio.getPlayProgress() > 0) {
                holder.progressBar.getLayoutParams().height = GaltetroUtils.dpToPixels(context, 2);
            } else {
                holder.progressBar.getLayoutParams().height = GaltetroUtils.dpToPixels(context, 1);
            }
            // The play image shows the download state or the now-playing icon, not a plain play
            // button.
            setDownloadButtonStatus(context, holder.play, audio);
        }
    }

    /**
     * Clicks on the audio that is currently playing are ignored. Otherwise a downloading audio
     * asks whether to cancel, a downloaded audio does nothing, and any other status is passed to
     * AudioManager.performClick.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final Audio audio = (Audio) view.getTag();
            switch (view.getId()) {
                case R.id.downloadButton:
                    if (audio != null) {
                        Audio audioCurrentlyPlaying = PlayList.getInstance(mContext).getCurentAudio();
                        if (audioCurrentlyPlaying == null || !audioCurrentlyPlaying.getId().equals(audio.getId())) {
                            if (audio.getStatus() == Audio.Status.DOWNLOADING) {
                                showCancelDialog(mContext, audio);
                            } else {
                                if (audio.getStatus() == Audio.Status.DOWNLOADED) {
                                    // Nothing to do for downloaded audios
                                } else {
                                    AudioManager.performClick(mContext, audio);
                                }
                            }
                        }
                    }
                    break;
            }
        }
    };

    /**
     * OK cancels the download through AudioManager; Cancel only dismisses the dialog.
     */
    public static void showCancelDialog(final Context context, final Audio audio) {
        new MaterialDialog.Builder(context)
                .content(context.getString(R.string.cancel_download))
                .positiveText(context.getString(R.string.ok))
                .negativeText(context.getString(R.string.cancel))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        AudioManager.cancelDownload(context, audio);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Builds the readable elapsed time, then the date_join_category string, then a space and the
     * subcategory.
     */
    public static String getDateAndCategory(Context context, Audio audio) {
        String timeElapsed = GaltetroUtils.getReadableDate(audio.getUplodateTimestamp(), context);
        String dateAndCategory = timeElapsed + context.getString(R.string.date_join_category);
        dateAndCategory += " " + audio.getSubcategory();
        return dateAndCategory;
    }

    /**
     * The currently playing audio takes priority over its status and gets a disabled now-playing
     * icon. Of the listed statuses, only ONLINE and ERROR leave the button enabled. A status with
     * no case keeps the icon and enabled state from the last bind.
     */
    public static void setDownloadButtonStatus(Context context, ImageView img, Audio audio) {
        img.setVisibility(View.VISIBLE);
        Audio audioCurrentlyPlaying = PlayList.getInstance(context).getCurentAudio();
        if (audioCurrentlyPlaying != null && audioCurrentlyPlaying.getId().equals(audio.getId())) {
            Picasso.with(context).load(R.drawable.ic_current_play).tag(context).into(img);
            img.setEnabled(false);
            img.setContentDescription(context.getString(R.string.current_audio_description));
        } else {
            switch (audio.getStatus()) {
                case ONLINE:
                    Picasso.with(context).load(R.drawable.ic_download_blue).tag(context).into(img);
                    img.setEnabled(true);
                    img.setContentDescription(context.getString(R.string.download_description));
                    break;
                case ERROR:
                    Picasso.with(context).load(R.drawable.ic_download_blue).tag(context).into(img);
                    img.setEnabled(true);
                    img.setContentDescription(context.getString(R.string.download_description));
                    break;
                case DOWNLOADING:
                    Picasso.with(context).load(R.drawable.ic_downloading).tag(context).into(img);
                    img.setEnabled(false);
                    img.setContentDescription(context.getString(R.string.downloading_audio_description));
                    break;
                case DOWNLOADED:
                    Picasso.with(context).load(R.drawable.ic_downloaded_list).tag(context).into(img);
                    img.setEnabled(false);
                    img.setContentDescription(context.getString(R.string.downloaded_audio_description));
                    break;
            }
        }
    }

    public void setDropListener(DragSortListView.DropListener dropListener) {
        mDropListener = dropListener;
    }

    @Override
    public void drop(int from, int to) {
        // The base class updates its position mapping first, so the listener sees the reorder
        // already applied to the adapter.
        super.drop(from, to);
        if (mDropListener != null) {
            mDropListener.drop(from, to);
        }
    }

    /**
     * Builds one item per cursor row through getItem, moving the cursor to each row in turn.
     */
    public List<Audio> getAudios() {
        List<Audio> audios = new ArrayList<Audio>();
        if (getCursor() != null) {
            for (int i = 0; i < getCursor().getCount(); i++) {
                audios.add(getItem(i).getAudio());
            }
        }
        return audios;
    }

    /**
     * The delete button, audio cell and drag handle may be absent from a layout and are
     * null-checked before use; the other views are used without checks.
     */
    public static class ViewHolder {
        TextView title;
        TextView subtitle;
        TextView podcast;
        TextView duration;
        TextView comments;
        TextView likes;
        ImageView play;
        ImageView audioImage;
        ImageView deleteButton;
        View audioCell;
        View downloadButton;
        TextView downloadProgress;
        ProgressBar progressBar;
        ImageView handler;
        View dragHandler;
    }

}
