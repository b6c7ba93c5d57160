/*
 * Feeds home-screen story rows into a list, grouped by section. It draws a header on the first row
 * of each run of equal section names and a footer button on the last. Rows live in `data`.
 * swapArrayList refills it along with the `sections` map, and getView reads that map through
 * getRowCounts to choose between a view-more button and a view-all button. Pressing view-more
 * calls addSuggestions, which loads the rest of that section from the database, splices it in
 * after the first three rows and marks the section as expanded. One shared click listener sends
 * footer, header, subscription and download taps to fragment loads on the HomeFragment container
 * or to AudioManager.
 */
package com.galtetro.app.adapters;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.R;
import com.galtetro.app.downloader.AudioManager;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioSuggestion;
import com.galtetro.app.model.Category;
import com.galtetro.app.playlist.PlayList;
import com.galtetro.app.ui.explore.ExploreSubcategoriesFragment;
import com.galtetro.app.ui.home.HomeFragment;
import com.galtetro.app.ui.myGaltetro.SubscriptionsFragment;
import com.galtetro.app.util.GaltetroUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class represents mapping adapter between different objects and views for story cards of the home fragment.
 */
public class AudioSugestionAdapter extends ArrayAdapter<AudioSuggestion> {

    /**
     * Rows in display order. getCount, getItem, getView and addSuggestions read or change this
     * list directly. Rows of one section must sit next to each other, because header and footer
     * placement only compares each row with its neighbours.
     */
    private ArrayList<AudioSuggestion> data;
    private Context mContext;

    /**
     * Maps a section name to the index of its last stored row (HomeFragment counts from 0). An
     * index of 3 or more, a fourth row that is not shown, puts a view-more button on the
     * section's last row. addSuggestions stores -1 once a section is expanded, and the footer then
     * switches to the view-all button.
     */
    private HashMap<String, Integer> sections;

    /**
     * Host fragment that loadFragment is called on when the footer, header or subscriptions
     * buttons open another screen.
     */
    private HomeFragment mContainer;

    public AudioSugestionAdapter(Context context, ArrayList<AudioSuggestion> data, HomeFragment container) {
        super(context, R.layout.adapter_home_sugestion, data);
        mContext = context;
        this.data = data;
        sections = new HashMap<String, Integer>();
        this.mContainer = container;
    }

    /**
     * Update data and notify the view about data changes.
     *
     * @param data List of stories to repaint in the view
     * @param sections Sections counter series
     */
    public void swapArrayList(ArrayList<AudioSuggestion> data, HashMap<String, Integer> sections) {
        // The map is replaced before clear(), which by ArrayAdapter default notifies the list, so
        // any redraw already sees the new counts.
        this.sections = sections;
        clear();
        if (data != null) {
            // addAll exists only from API 11 (Honeycomb), so older devices add rows one by one. A
            // null list leaves the adapter empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                addAll(data);
            } else {
                for (AudioSuggestion i : data) {
                    add(i);
                }
            }
        }
    }

    public HashMap<String, Integer> getSections() {
        return sections;
    }

    public void setSections(HashMap<String, Integer> sections) {
        this.sections = sections;
    }

    /**
     * Expands one section in place. Example: rows 4, 5 and 6 belong to a section and the query
     * returns 5 rows. i becomes 7, the first three query rows are dropped, and the other two go in
     * at positions 7 and 8. In both branches the section's value becomes -1, which turns its
     * footer into the view-all button. Only the branch that inserted rows calls
     * notifyDataSetChanged.
     */
    public void addSuggestions(String category) {
        List<AudioSuggestion> suggestions = new Select().from(AudioSuggestion.class).where("section=?", category).execute();
        if (suggestions != null && suggestions.size() > 3) {
            int i = 0;
            // Stops at the first row of the section. If no row matches, i ends at getCount() and
            // the new rows are appended at the end.
            for ( ; i < getCount() ; i++) {
                AudioSuggestion suggestion = getItem(i);
                if (TextUtils.equals(suggestion.getSection(), category)) {
                    break;
                }
            }
            i = i + 3;
            // The first three query results are taken to be the three rows already on screen.
            suggestions.remove(0);
            suggestions.remove(0);
            suggestions.remove(0);
            for (AudioSuggestion suggestion: suggestions) {
                // Inserting at i and then incrementing keeps the query order right after the shown
                // rows. Once i reaches the end of the list, rows are appended.
                if (i < data.size()) {
                    data.add(i, suggestion);
                    i++;
                } else {
                    data.add(suggestion);
                }
            }
            sections.put(category, -1);
            notifyDataSetChanged();
        } else {
            sections.put(category, -1);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        ViewHolder holder;

        // A new row is inflated only when there is no recycled view. Its child views are looked up
        // once and kept in the holder in the view's tag, and the shared listener is attached here
        // because it serves every row.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.adapter_home_sugestion, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) v.findViewById(R.id.audio_title);
            holder.duration = (TextView) v.findViewById(R.id.audio_duration);
            holder.audioSubtitle = (TextView) v.findViewById(R.id.audio_subtitle);
            holder.podcast = (TextView) v.findViewById(R.id.audio_podcast);
            holder.numComments = (TextView) v.findViewById(R.id.audio_comments);
            holder.numLikes = (TextView) v.findViewById(R.id.audio_likes);
            holder.audioImage = (ImageView) v.findViewById(R.id.audio_image);
            holder.headerGroup = (TextView) v.findViewById(R.id.header_group);
            holder.footerGroup = v.findViewById(R.id.footer_group);
            holder.groupSeparator = v.findViewById(R.id.group_separator);
            holder.buttonViewMore = (Button) v.findViewById(R.id.button_view_more);
            holder.play = (ImageView) v.findViewById(R.id.audio_play);

            holder.buttonViewMore.setOnClickListener(clickListener);

            holder.downloadProgress = (TextView) v.findViewById(R.id.downloadProgress);

            holder.downloadButton = v.findViewById(R.id.downloadButton);

            holder.downloadButton.setOnClickListener(clickListener);
            holder.progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            // Play progress is read as a percentage of 100.
            holder.progressBar.setMax(100);

            holder.moreSubscriptions = (Button) v.findViewById(R.id.more_subscriptions);
            holder.moreSubscriptions.setOnClickListener(clickListener);

            holder.subscriptionsButton = v.findViewById(R.id.button_subscriptions);
            holder.subscriptionsButton.setOnClickListener(clickListener);

            // Below API 14 the view-more button gets its orange drawable set in code.
            if (Build.VERSION.SDK_INT <= 13) {
                holder.buttonViewMore.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.orange_button));
            }

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        AudioSuggestion suggestion = data.get(position);
        Audio item = suggestion.getAudio();

        // A recycled row keeps its earlier visibility and header listener, so every optional part
        // is hidden and the header click cleared before this row decides what to show.
        holder.headerGroup.setVisibility(View.GONE);
        holder.groupSeparator.setVisibility(View.GONE);
        holder.buttonViewMore.setVisibility(View.GONE);
        holder.moreSubscriptions.setVisibility(View.GONE);
        holder.subscriptionsButton.setVisibility(View.GONE);

        holder.headerGroup.setOnClickListener(null);

        holder.numComments.setVisibility(View.VISIBLE);
        holder.numLikes.setVisibility(View.VISIBLE);

        // Group Header and Subscriptions button
        if (position == 0 || !TextUtils.equals(suggestion.getSection(), data.get(position - 1).getSection())) {
            holder.headerGroup.setVisibility(View.VISIBLE);
            String section = suggestion.getSection();
            holder.headerGroup.setText(section != null ? section.toUpperCase() : null);

            // The subscriptions section is matched against a string resource ignoring case. Only
            // when it reports at least one audio does the header get a count button and become a
            // tap target for the subscriptions screen.
            if (mContext.getString(R.string.your_subscriptions).equalsIgnoreCase(suggestion.getSection())) {
                int total = suggestion.getNumAudios();
                if (total > 0) {
                    holder.subscriptionsButton.setVisibility(View.VISIBLE);
                    ((Button) holder.subscriptionsButton).setText(String.valueOf(total));
                    holder.headerGroup.setOnClickListener(clickListener);
                }
            }
        }

        // Only the last row of a section gets a footer. It is view-more, tagged with the section
        // name, when the section has more than 3 rows. Otherwise it is a view-all button tagged
        // with this suggestion.
        if (position == data.size()-1 || !TextUtils.equals(suggestion.getSection(), data.get(position + 1).getSection())) {

            // getRowCounts gives 0 for an unknown section and -1 after expansion, so only sections
            // stored with 3 or more show view-more. The tag carries the section name that
            // addSuggestions receives on click.
            if (suggestion.getSection() != null && getRowCounts(suggestion.getSection()) >= 3) {
                    holder.buttonViewMore.setVisibility(View.VISIBLE);
                    holder.buttonViewMore.setTag(suggestion.getSection());
                    holder.buttonViewMore.setText(mContext.getString(R.string.view_more_home));
            } else {
                holder.moreSubscriptions.setVisibility(View.VISIBLE);
                // This compare is case-sensitive, unlike the header check above.
                if (mContext.getResources().getString(R.string.your_subscriptions).equals(suggestion.getSection())) {
                    holder.moreSubscriptions.setText(mContext.getString(R.string.view_all_home_item));
                } else {
                    holder.moreSubscriptions.setText(mContext.getString(R.string.view_all_home));
                }

                // The click handler reads this suggestion back to choose between a subcategory
                // screen and the subscriptions screen.
                holder.moreSubscriptions.setTag(suggestion);
            }
            holder.groupSeparator.setVisibility(View.VISIBLE);

            // The we-suggest section never shows view-all, though it can still show view-more and
            // the separator.
            if(suggestion.getSection() != null && suggestion.getSection().equalsIgnoreCase(mContext.getString(R.string.we_suggest))) {
                holder.moreSubscriptions.setVisibility(View.GONE);
            }
        }
        // Both count views were made visible above, and a zero or negative count hides its view. A
        // NullPointerException here is printed and the row goes on drawing.
        try {
            if (item.getNumcomments() <= 0) {
                holder.numComments.setVisibility(View.GONE);
            } else {
                holder.numComments.setText(String.valueOf(item.getNumcomments()));
            }

            if (item.getNumrecommends() <= 0) {
                holder.numLikes.setVisibility(View.GONE);
            } else {
                holder.numLikes.setText(String.valueOf(item.getNumrecommends()));
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        holder.title.setText(item.getTitle());
        holder.audioSubtitle.setText(getDateAndCategory(mContext, item));
        holder.podcast.setText(item.getPodcasttitle());
        holder.duration.setText(item.getDuration());
        holder.progressBar.setProgress(item.getPlayProgress());
        // A story with play progress gets a 2 dp bar; one not yet played gets a 1 dp bar.
        if (item.getPlayProgress() > 0) {
            holder.progressBar.getLayoutParams().height = GaltetroUtils.dpToPixels(mContext, 2);
        } else {
            holder.progressBar.getLayoutParams().height = GaltetroUtils.dpToPixels(mContext, 1);
        }

        // Loads are tagged with the context so Picasso can pause or cancel them as a group. The
        // avatar placeholder shows until the image arrives.
        Picasso.with(mContext).load(item.getImage()).tag(mContext).placeholder(R.drawable.ic_avatar).fit().centerCrop().into(holder.audioImage);

        // The play icon shows the download state, while downloadButton carries the Audio so the
        // click handler knows which story was tapped.
        setDownloadButtonStatus(holder.play, item);
        holder.downloadButton.setTag(item);

        // The percentage label is shown only while the audio is downloading.
        if (item.getStatus() == Audio.Status.DOWNLOADING) {
            holder.downloadProgress.setText(item.getProgress() + "%");
            holder.downloadProgress.setVisibility(View.VISIBLE);
        } else {
            holder.downloadProgress.setVisibility(View.GONE);
        }


        return v;
    }

    /**
     * Serves every row's buttons. It branches on the view id and reads row data back from the tags
     * set in getView.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.more_subscriptions:

                    final AudioSuggestion suggestion = (AudioSuggestion) view.getTag();

                    // A positive section id opens that subcategory; any other value is treated as
                    // the subscriptions section.
                    if (suggestion.getSectionId() > 0) {
                        Category category = Category.getSubcategory(mContext, suggestion.getSectionId());
                        ExploreSubcategoriesFragment f = ExploreSubcategoriesFragment.newInstance(category);
                        mContainer.loadFragment(f);
                    } else {
                        SubscriptionsFragment f = SubscriptionsFragment.newInstance(0, true);
                        mContainer.loadFragment(f);
                    }

                    break;
                case R.id.button_view_more:
                    // The tag is the section name set on the footer in getView.
                    addSuggestions(view.getTag().toString());
                    break;
                case R.id.button_subscriptions:
                case R.id.header_group:
                    SubscriptionsFragment f = SubscriptionsFragment.newInstance(0, true);
                    mContainer.loadFragment(f);
                    break;
                case R.id.downloadButton:
                    Audio audio = (Audio) view.getTag();
                    if (audio != null) {
                        // Taps on the audio now playing do nothing. A download in progress asks
                        // whether to cancel, and any status other than downloading or downloaded
                        // is handed to AudioManager.performClick.
                        Audio current = PlayList.getInstance(mContext).getCurentAudio();
                        if (current != null && current.getId().equals(audio.getId()))
                            return;

                        if (audio.getStatus() == Audio.Status.DOWNLOADING) {
                            showCancelDialog(audio);
                        } else if (audio.getStatus() != Audio.Status.DOWNLOADED) {
                            AudioManager.performClick(mContext, audio);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Joins the readable elapsed time, the joining string, a space and the subcategory into one
     * subtitle.
     */
    public String getDateAndCategory(Context context, Audio item) {
        String timeElapsed = GaltetroUtils.getReadableDate(item.getUplodateTimestamp(), context);
        return timeElapsed + context.getString(R.string.date_join_category) + " "+item.getSubcategory();
    }

    /**
     * Returns the stored index for a section: 0 when the map is null or lacks the key, and -1 once
     * the section is expanded.
     */
    public int getRowCounts(String sugestionCat) {
        if (sections != null && sections.containsKey(sugestionCat)) {
            return sections.get(sugestionCat);
        } else {
            return 0;
        }
    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    public ArrayList<AudioSuggestion> getData() {
        return data;
    }

    @Override
    public AudioSuggestion getItem(int position) {
        // Positions outside the list give null instead of throwing, which addSuggestions relies on
        // only through getCount bounds.
        return (position >= 0 && position < data.size()) ? data.get(position) : null;
    }

    /**
     * The audio now playing takes priority over download status: it gets the now-playing icon,
     * disabled, and the method returns early. ONLINE and ERROR both show the enabled download
     * icon, while DOWNLOADING and DOWNLOADED show disabled icons. Each case also sets a matching
     * content description.
     */
    private void setDownloadButtonStatus(ImageView img, Audio audio) {
        img.setVisibility(View.VISIBLE);

        Audio current = PlayList.getInstance(mContext).getCurentAudio();
        if (current != null && current.getId().equals(audio.getId())) {
            Picasso.with(mContext).load(R.drawable.ic_current_play).tag(mContext).into(img);
            img.setEnabled(false);
            img.setContentDescription(mContext.getString(R.string.current_audio_description));
            return;
        }
        switch (audio.getStatus()) {
            case DOWNLOADING:
                Picasso.with(mContext).load(R.drawable.ic_downloading).tag(mContext).into(img);
                img.setEnabled(false);
                img.setContentDescription(mContext.getString(R.string.downloading_audio_description));
                break;
            case ONLINE:
                Picasso.with(mContext).load(R.drawable.ic_download_blue).tag(mContext).into(img);
                img.setEnabled(true);
                img.setContentDescription(mContext.getString(R.string.download_description));
                break;
            case DOWNLOADED:
                Picasso.with(mContext).load(R.drawable.ic_downloaded_list).tag(mContext).into(img);
                img.setEnabled(false);
                img.setContentDescription(mContext.getString(R.string.downloaded_audio_description));
                break;
            case ERROR:
                Picasso.with(mContext).load(R.drawable.ic_download_blue).tag(mContext).into(img);
                img.setEnabled(true);
                img.setContentDescription(mContext.getString(R.string.download_description));
                break;
        }
    }

    /**
     * Child views of one row, found once at inflation and kept in the row's tag.
     */
    protected static class ViewHolder {
        ImageView audioImage;
        TextView title;
        TextView audioSubtitle;
        TextView podcast;
        TextView duration;
        TextView numComments;
        TextView numLikes;
        TextView headerGroup;
        ImageView play;
        View footerGroup;
        View groupSeparator;
        Button buttonViewMore;
        Button moreSubscriptions;
        TextView downloadProgress;
        View downloadButton;
        ProgressBar progressBar;
        View subscriptionsButton;
    }

    /**
     * Asks before cancelling a download. Only the positive button calls
     * AudioManager.cancelDownload, and the negative one just closes the dialog.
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
}
