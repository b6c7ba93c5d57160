/*
 * Shows rows of a Cursor of magazine entries as list items, each with an audio's title, podcast,
 * date and subcategory, comment and like counts, artwork, play progress and download or play
 * state. newView inflates the row layout and caches its child views in a ViewHolder. bindView
 * fills those views for the cursor's current row, showing a section header only when the magazine
 * item name differs from the previous row's. The download button carries the row's Audio as its
 * tag, and a shared click listener uses it to offer cancelling, to start a download through
 * AudioManager, or to do nothing. Each getItem and bindView call builds a new AudioMagazine from
 * the cursor row.
 */
package com.galtetro.app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.R;
import com.galtetro.app.downloader.AudioManager;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.magazine.AudioMagazine;
import com.galtetro.app.playlist.PlayList;
import com.galtetro.app.util.GaltetroUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MagazineAdapter extends CursorAdapter {

    private LayoutInflater mInflater;
    private List<Integer> sectionPositions;

    /**
     * One listener is attached to the download, view-more and more-subscriptions buttons, but only
     * the download button's id does anything. The other two fall to the default branch.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.downloadButton: {
                    Audio audio = (Audio) v.getTag();
                    // The tag is the Audio that bindView set on the download button, so a view
                    // that has not been bound yet has no tag and is ignored.
                    if (audio != null) {
                        // DOWNLOADING asks to cancel, DOWNLOADED does nothing, and every other
                        // status hands the click to AudioManager.performClick.
                        if (audio.getStatus() == Audio.Status.DOWNLOADING)
                            showCancelDialog(audio);
                        else if (audio.getStatus() != Audio.Status.DOWNLOADED)
                            AudioManager.performClick(mContext, audio);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    public MagazineAdapter(Context context, Cursor c) {
        // This flag makes the adapter register a content observer on the cursor, instead of using
        // the auto-requery mode.
        super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Returns the previous cursor without closing it, so the caller owns it afterwards.
        return super.swapCursor(newCursor);
    }

    @Override
    public int getCount() {
        // With no cursor the list is empty.
        return getCursor() != null ? getCursor().getCount() : 0;
    }

    @Override
    public AudioMagazine getItem(int position) {
        Cursor c = getCursor();
        if (c != null) {
            // This moves the adapter's shared cursor, so the row it points at changes for any
            // later reader.
            c.moveToPosition(position);
            return new AudioMagazine(c);
        }
        return null;
    }

    @Override
    public long getItemId(final int position) {
        AudioMagazine audioMagazine = getItem(position);
        // Returns 0 as the id when there is no cursor.
        return audioMagazine != null ? audioMagazine.getId() : 0;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Passing the parent with attachToRoot false gives the row the parent's layout params, and
        // the list adds the view itself.
        View v = mInflater.inflate(R.layout.adapter_magazine, parent, false);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.title = (TextView) v.findViewById(R.id.audio_title);
        viewHolder.duration = (TextView) v.findViewById(R.id.audio_duration);
        viewHolder.audioSubtitle = (TextView) v.findViewById(R.id.audio_subtitle);
        viewHolder.podcast = (TextView) v.findViewById(R.id.audio_podcast);
        viewHolder.numComments = (TextView) v.findViewById(R.id.audio_comments);
        viewHolder.numLikes = (TextView) v.findViewById(R.id.audio_likes);
        viewHolder.audioImage = (ImageView) v.findViewById(R.id.audio_image);
        viewHolder.headerGroup = (TextView) v.findViewById(R.id.header_group);
        viewHolder.footerGroup = v.findViewById(R.id.footer_group);
        viewHolder.groupSeparator = v.findViewById(R.id.group_separator);

        viewHolder.buttonViewMore = (Button) v.findViewById(R.id.button_view_more);
        viewHolder.play = (ImageView) v.findViewById(R.id.audio_play);
        viewHolder.buttonViewMore.setOnClickListener(clickListener);

        viewHolder.downloadProgress = (TextView) v.findViewById(R.id.downloadProgress);
        viewHolder.downloadButton = v.findViewById(R.id.downloadButton);
        viewHolder.downloadButton.setOnClickListener(clickListener);
        viewHolder.progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        // With a maximum of 100, the play progress set in bindView is read as a percentage.
        viewHolder.progressBar.setMax(100);

        viewHolder.moreSubscriptions = (Button) v.findViewById(R.id.more_subscriptions);
        viewHolder.moreSubscriptions.setOnClickListener(clickListener);
        // Both extra buttons start hidden, and bindView hides them again on every bind.
        viewHolder.moreSubscriptions.setVisibility(View.GONE);
        viewHolder.buttonViewMore.setVisibility(View.GONE);

        v.setTag(viewHolder);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        AudioMagazine magazine = new AudioMagazine(cursor);
        Audio audio = magazine.getAudio();
        // Recycled rows keep the visibility left by their last row, so every toggled view is reset
        // here before this row's rules apply.
        holder.headerGroup.setVisibility(View.GONE);
        holder.groupSeparator.setVisibility(View.GONE);
        holder.buttonViewMore.setVisibility(View.GONE);
        holder.moreSubscriptions.setVisibility(View.GONE);
        holder.numLikes.setVisibility(View.VISIBLE);
        holder.numComments.setVisibility(View.VISIBLE);

        // The group header is shown only where the magazine section name changes
        if (cursor.getPosition() == 0) {
            holder.headerGroup.setVisibility(View.VISIBLE);
            holder.groupSeparator.setVisibility(View.VISIBLE);
            holder.headerGroup.setText(magazine.getMagazineItem().getName());
        } else if (cursor.getPosition() > 0) {
            // Steps back one row to read the previous entry's name. For names A, A, B: row 0 shows
            // header A, row 1 matches A and hides it, and row 2 differs and shows B. The cursor is
            // left on the earlier row, and the rest of this method reads only the magazine and
            // audio built above.
            if (cursor.move(-1)) {
                AudioMagazine lastMagazine = new AudioMagazine(cursor);
                if (lastMagazine.getMagazineItem().getName().equals(magazine.getMagazineItem().getName())) {
                    holder.headerGroup.setVisibility(View.GONE);
                    holder.groupSeparator.setVisibility(View.GONE);
                } else {
                    holder.headerGroup.setVisibility(View.VISIBLE);
                    holder.groupSeparator.setVisibility(View.VISIBLE);
                    holder.headerGroup.setText(magazine.getMagazineItem().getName());
                }
            } else {
                // If the cursor cannot move back, no header is shown.
                holder.headerGroup.setVisibility(View.GONE);
                holder.groupSeparator.setVisibility(View.GONE);
            }
        }

        // A count of zero or less hides the view that was made visible above. Otherwise the number
        // is shown as text.
        if (audio.getNumcomments() <= 0) {
            holder.numComments.setVisibility(View.GONE);
        } else {
            holder.numComments.setText(String.valueOf(audio.getNumcomments()));
        }

        if (audio.getNumrecommends() <= 0) {
            holder.numLikes.setVisibility(View.GONE);
        } else {
            holder.numLikes.setText(String.valueOf(audio.getNumrecommends()));
        }

        holder.title.setText(audio.getTitle());
        holder.audioSubtitle.setText(getDateAndCategory(mContext, audio));
        holder.podcast.setText(audio.getPodcasttitle());
        holder.duration.setText(audio.getDuration());
        // For example, a play progress of 30 fills 30 of the bar's 100 units.
        holder.progressBar.setProgress(audio.getPlayProgress());

        // The request is tagged with the context, so it can be paused or cancelled by that tag.
        // The avatar placeholder shows until the image has loaded and is cropped to the view's
        // size.
        Picasso.with(mContext).load(audio.getImage()).tag(mContext).placeholder(R.drawable.ic_avatar).fit().centerCrop().into(holder.audioImage);

        setDownloadButtonStatus(holder.play, audio);
        // The tag is how the click listener finds which Audio this row's button stands for.
        holder.downloadButton.setTag(audio);
        if (audio.getStatus() == Audio.Status.DOWNLOADING) {
            // A download progress of 42 is shown as "42%".
            holder.downloadProgress.setText(audio.getProgress() + "%");
            holder.downloadProgress.setVisibility(View.VISIBLE);
        } else {
            holder.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses the row's status icon. The audio now playing in the PlayList wins over any download
     * status, since the ids are compared first. The playing, downloading and downloaded icons are
     * disabled and have no content description. ONLINE and ERROR both show the enabled download
     * icon with a spoken description, so a failed download looks like one that can be started
     * again.
     */
    private void setDownloadButtonStatus(ImageView img, Audio audio) {
        img.setVisibility(View.VISIBLE);
        Audio currentAudio = PlayList.getInstance(mContext).getCurentAudio();
        if (currentAudio != null && currentAudio.getId().equals(audio.getId())) {
            Picasso.with(mContext).load(R.drawable.ic_current_play).tag(mContext).into(img);
            img.setEnabled(false);
            img.setContentDescription(null);
        } else {
            switch (audio.getStatus()) {
                case DOWNLOADING:
                    Picasso.with(mContext).load(R.drawable.ic_downloading).tag(mContext).into(img);
                    img.setEnabled(false);
                    img.setContentDescription(null);
                    break;
                case DOWNLOADED:
                    Picasso.with(mContext).load(R.drawable.ic_downloaded_list).tag(mContext).into(img);
                    img.setEnabled(false);
                    img.setContentDescription(null);
                    break;
                case ONLINE:
                    Picasso.with(mContext).load(R.drawable.ic_download_blue).tag(mContext).into(img);
                    img.setEnabled(true);
                    img.setContentDescription(mContext.getString(R.string.download_description));
                    break;
                case ERROR:
                    Picasso.with(mContext).load(R.drawable.ic_download_blue).tag(mContext).into(img);
                    img.setEnabled(true);
                    img.setContentDescription(mContext.getString(R.string.download_description));
                    break;
            }
        }
    }

    /**
     * Asks before cancelling a running download. OK cancels it through AudioManager, and Cancel
     * only closes the dialog, so the download keeps going.
     */
    public void showCancelDialog(final Audio audio) {
        new MaterialDialog.Builder(mContext)
                .content(mContext.getString(R.string.cancel_download))
                .positiveText(mContext.getString(R.string.ok))
                .negativeText(mContext.getString(R.string.cancel))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        AudioManager.cancelDownload(mContext, audio);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Builds the subtitle as the readable upload date, then the join string, a space and the
     * subcategory.
     */
    public String getDateAndCategory(Context context, Audio item) {
        String dateAndCategories = GaltetroUtils.getReadableDate(item.getUplodateTimestamp(), context);

        return dateAndCategories + context.getString(R.string.date_join_category) + " " + item.getSubcategory();
    }

    /**
     * Holds the child views found once in newView, so bindView can reach them without searching
     * the layout on every bind.
     */
    static class ViewHolder {
        ImageView audioImage;
        ImageView play;
        TextView duration;
        TextView podcast;
        TextView title;
        TextView audioSubtitle;
        TextView numLikes;
        TextView numComments;
        TextView downloadProgress;
        View downloadButton;
        ProgressBar progressBar;
        Button buttonViewMore;
        TextView headerGroup;
        View footerGroup;
        View groupSeparator;
        Button moreSubscriptions;
    }
}
