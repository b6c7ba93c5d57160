/*
 * Shows the details of one audio item inside a parent DialogFragment and lets the user play,
 * download, queue or file it into lists. The Audio passed to newInstance is read in
 * onActivityCreated, which fills the views, finds the podcast locally or asks for it with a
 * PodcastInfoJob, and starts a CursorLoader on that audio's row so each reload rebuilds mAudio and
 * refills the views. User actions either call PlayerManager or AudioManager directly or enqueue
 * jobs on GaltetroJobManager. Job results come back as EventBus events to the onEventMainThread
 * handlers, which receive them only between onStart and onStop. mProgress is shared between
 * showProgress and the playlist response handlers, and most successful actions close the parent
 * dialog, so the fragment must be hosted as a child of a DialogFragment.
 */
package com.galtetro.app.ui.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.R;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.audios.MarkAsReadAudioJob;
import com.galtetro.app.api.playlist.AddAudioToListJob;
import com.galtetro.app.api.playlist.CreatePlaylistJob;
import com.galtetro.app.api.podcast.AddToPendingJob;
import com.galtetro.app.api.podcast.PodcastInfoJob;
import com.galtetro.app.downloader.AudioManager;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioPlaylist;
import com.galtetro.app.model.Podcast;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.player.PlayerManager;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.util.GaltetroUtils;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.List;

/**
 * Child fragment that handles all of its own clicks and, as the loader callback, keeps mAudio in
 * step with the stored row for loader id loader_audio_dialog.
 */
public class InfoAudioFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    private TextView mAudioTitle;
    private TextView mPodcastTitle;
    private ImageView mAudioImage;
    private ImageView mPodcastImage;
    private TextView mDescriptionText;
    private TextView mListenedText;
    private TextView mCategoryText;
    private TextView mRadiomanText;
    private TextView mDateText;
    private TextView mPlayButton;

    /**
     * Shown instead of mDownloadButton once the audio is downloaded; setDownloadButtonStatus
     * toggles which of the two is visible.
     */
    private ImageView mDownloadImage;
    private TextView mDownloadButton;
    private View mAddButton;
    private View mCommentsButton;
    private View mBackButton;

    /**
     * Starts as the copy from the arguments and is replaced by a fresh Audio built from the cursor
     * on each non-empty loader result.
     */
    private Audio mAudio;
    /**
     * Stays null until Podcast.getPodcast finds it or a PodcastInfoJob response brings it; while
     * null, tapping the podcast title does nothing.
     */
    private Podcast mPodcast;
    /**
     * Last cursor delivered to onLoadFinished, kept so onDestroyView can close it.
     */
    private Cursor mCursor;
    /**
     * Set by showProgress and dismissed and cleared by the two playlist response handlers or by
     * onDestroyView; null means no progress dialog is tracked.
     */
    private ProgressDialog mProgress;
    private Handler mHandler = new Handler();

    private static final String AUDIO_TAG = "audio";

    /**
     * The audio travels as a parcelable argument under AUDIO_TAG, so the framework hands it back
     * if it recreates the fragment.
     */
    public static InfoAudioFragment newInstance(Audio audio) {
        Bundle args = new Bundle();
        args.putParcelable(AUDIO_TAG, audio);
        InfoAudioFragment frag = new InfoAudioFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(inflater, viewGroup, bundle);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.info_dialog_content_layout, viewGroup, false);

        mAudioTitle = (TextView) view.findViewById(R.id.audio_title_text);
        mPodcastTitle = (TextView) view.findViewById(R.id.podcast_title);
        mAudioImage = (ImageView) view.findViewById(R.id.audio_image);
        mPodcastImage = (ImageView) view.findViewById(R.id.image_podcast_background);
        mDescriptionText = (TextView) view.findViewById(R.id.description_text);
        mListenedText = (TextView) view.findViewById(R.id.num_listened_text);
        mCategoryText = (TextView) view.findViewById(R.id.category_text);
        mRadiomanText = (TextView) view.findViewById(R.id.radioman_text);
        mDateText = (TextView) view.findViewById(R.id.date_text);
        mPlayButton = (TextView) view.findViewById(R.id.playButton);
        mPlayButton.setOnClickListener(this);
        mDownloadButton = (TextView)view.findViewById(R.id.downloadButton);
        mAddButton = view.findViewById(R.id.addButton);
        mBackButton = view.findViewById(R.id.back_button);
        mCommentsButton = view.findViewById(R.id.commentsButton);
        mDownloadImage = (ImageView)view.findViewById(R.id.downloadImage);
        mAddButton.setOnClickListener(this);
        // A selected TextView can run a marquee ellipsize without focus, if the layout sets one.
        mAudioTitle.setSelected(true);
        mPodcastTitle.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Arguments are read here rather than in onCreateView because fillDataWithView needs both
        // the views and the activity.
        mAudio = getArguments().getParcelable(AUDIO_TAG);


        if(mAudio != null) {
            // Local lookup first; a miss enqueues PodcastInfoJob, whose answer arrives later in
            // onEventMainThread(PodcastInfoJob.Response).
            mPodcast = Podcast.getPodcast(mAudio.getPodcastid());

            if(mPodcast == null) {
                PodcastInfoJob job = new PodcastInfoJob(getActivity(), mAudio.getPodcastid());
                GaltetroJobManager galtetroJobManager = GaltetroJobManager.getInstance(getActivity());
                galtetroJobManager.addJob(job);
            }
            // Filling from the argument copy right away means the screen has content before the
            // loader's first result.
            fillDataWithView();
            fillDataContentDescription();

        }

        // onCreateLoader builds its query from mAudio.getId(), so mAudio must be set before this
        // call.
        getLoaderManager().initLoader(R.id.loader_audio_dialog, null, this);
        // Runs on every onActivityCreated, so a recreated fragment enqueues another
        // MarkAsReadAudioJob.
        GaltetroJobManager.getInstance(getActivity()).addJob(new MarkAsReadAudioJob(getActivity(), mAudio));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so job responses that arrive while the
        // fragment is stopped do not reach its handlers.
        EventBus.getDefault().register(this);
        GaltetroUtils.startTrackServices(getActivity(), getClass().getName());
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        GaltetroUtils.stopTrackServices(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here keeps a progress window from outliving the view that opened it.
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
        if (mCursor != null) {
            mCursor.close();
        }
    }

    /**
     * Called from onActivityCreated and from every non-empty onLoadFinished; needs mAudio to be
     * non-null and the views to be inflated.
     */
    public void fillDataWithView() {
        mAudioTitle.setText(mAudio.getTitle());
        mPodcastTitle.setText(getString(R.string.podcast_title, mAudio.getPodcasttitle()));

        if(mPodcast != null) {
            // An image value containing "http" is loaded as a URL; anything else is treated as a
            // local file path, and Picasso shows ic_avatar until it loads.
            if(mPodcast.getImage().contains("http")) {
                Picasso.with(getActivity())
                        .load(mPodcast.getImage())
                        .fit()
                        .centerCrop()
                        .placeholder(R.drawable.ic_avatar)
                        .into(mPodcastImage);
            } else {
                Picasso.with(getActivity())
                        .load(new File(mPodcast.getImage()))
                        .fit()
                        .centerCrop()
                        .placeholder(R.drawable.ic_avatar)
                        .into(mPodcastImage);
            }
        }

        // Same URL-or-file rule as for the podcast image, applied to the audio's own image.
        if(mAudio.getImage().contains("http")) {
            Picasso.with(getActivity())
                    .load(mAudio.getImage())
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.ic_avatar)
                    .into(mAudioImage);
        } else {
            Picasso.with(getActivity())
                    .load(new File(mAudio.getImage()))
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.ic_avatar)
                    .into(mAudioImage);
        }
        // The view count is turned into a string and put into the podcast_amount format.
        mListenedText.setText(getString(R.string.podcast_amount,
                String.valueOf(mAudio.getNumviews())));
        mCategoryText.setText(mAudio.getSubcategory());
        mRadiomanText.setText(mAudio.getChanneltitle());
        mDescriptionText.setText(mAudio.getDescription());
        mDateText.setText(GaltetroUtils.getReadableDate(mAudio.getUplodateTimestamp(), getActivity()));

        // The play button doubles as the duration label, and the download button as the size
        // label, for example a filesize of 12 shows "12 M".
        mPlayButton.setText(mAudio.getDuration());
        mDownloadButton.setText(mAudio.getFilesize()+" M");
        mDownloadButton.setOnClickListener(this);
        // Runs after the size text is set, because the DOWNLOADING case replaces that text with
        // the progress percentage.
        setDownloadButtonStatus(mAudio);
    }

    public void fillDataContentDescription(){
        mAddButton.setContentDescription(getString(R.string.add_audio_queue_content_description));
        // Integer division drops the remainder, so a durationvalue of 150 gives "2" followed by
        // the minutes string.
        mPlayButton.setContentDescription(String.valueOf(mAudio.getDurationvalue()/60L)+getString(R.string.minutes_content_description));
        mDownloadButton.setContentDescription(String.valueOf(mAudio.getFilesize())+ getString(R.string.size_content_description));
    }

    /**
     * getStatus catches connection errors first; otherwise getStat decides, and only OK closes the
     * parent dialog. Stat values other than OK and ERROR show nothing.
     */
    public void onEventMainThread(AddToPendingJob.Response response) {
        if (response.getStatus() == ResponseStatus.CONNECTION_ERROR) {
            Toast.makeText(getActivity(), R.string.player_connection_error, Toast.LENGTH_SHORT).show();
        } else {
            switch (response.getStat()) {
                case OK:
                    Toast.makeText(getActivity(), R.string.audio_pending_added, Toast.LENGTH_SHORT).show();
                    ((DialogFragment)getParentFragment()).dismiss();
                    break;
                case ERROR:
                    Toast.makeText(getActivity(), R.string.player_connection_error, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    public void onEventMainThread(CreatePlaylistJob.Response response){
        // The progress dialog is closed before the result is checked, so it goes away on failure
        // as well as success.
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }

        // Any status other than SUCCESS counts as a failure; on success the playlist title from
        // the response goes into the toast.
        if (response.getStatus() != ResponseStatus.SUCCESS) {
            Toast.makeText(getActivity(), getString(R.string.erro_job_connection), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), getString(R.string.audio_added_to_playlist, response.getTitle()), Toast.LENGTH_SHORT).show();
            ((DialogFragment)getParentFragment()).dismiss();

        }
    }

    /**
     * Only the podcast background image is refreshed; a response with null data leaves mPodcast
     * and the image as they were.
     */
    public void onEventMainThread(PodcastInfoJob.Response response) {
        if(response.getData() != null) {
            mPodcast = response.getData();

            if(mPodcast != null) {
                if(mPodcast.getImage().contains("http")) {
                    Picasso.with(getActivity())
                            .load(mPodcast.getImage())
                            .fit()
                            .centerCrop()
                            .placeholder(R.drawable.ic_avatar)
                            .into(mPodcastImage);
                } else {
                    Picasso.with(getActivity())
                            .load(new File(mPodcast.getImage()))
                            .fit()
                            .centerCrop()
                            .placeholder(R.drawable.ic_avatar)
                            .into(mPodcastImage);
                }
            }
        }
    }

    public void onEventMainThread(AddAudioToListJob.Response response) {
        // Same pattern as the playlist-creation handler: close the progress dialog first, then
        // report, using the playlist name carried in the response.
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
        if (response.getStatus() != ResponseStatus.SUCCESS) {
            Toast.makeText(getActivity(), getString(R.string.erro_job_connection), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), getString(R.string.audio_added_to_playlist, response.getPlayList().getName()), Toast.LENGTH_SHORT).show();
            ((DialogFragment)getParentFragment()).dismiss();
        }
    }

    @Override
    public void onClick(View v) {

        // View ids decide the action; ids with no case, such as the back and comments buttons, do
        // nothing.
        switch (v.getId()) {
            case R.id.podcast_title:
                // Opening the podcast relies on the host activity being MainActivity and the
                // parent fragment being ContentDialogFragment.
                if(mPodcast != null) {
                    ((MainActivity) getActivity()).loadAudioPodcastFragment(mPodcast);
                    ((ContentDialogFragment) getParentFragment()).dismiss();
                }
                break;
            case R.id.downloadButton:
                if(mAudio != null){
                    // While a download is in progress, the tap asks to cancel it; confirming calls
                    // AudioManager.cancelDownload with the current mAudio.
                    if(mAudio.getStatus() == Audio.Status.DOWNLOADING){
                        new MaterialDialog.Builder(getActivity())
                                .content(getString(R.string.cancel_download))
                                .positiveText(getString(R.string.ok))
                                .negativeText(getString(R.string.cancel))
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        AudioManager.cancelDownload(getActivity(), mAudio);
                                    }

                                    @Override
                                    public void onNegative(MaterialDialog dialog) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }else{
                        // For any other status the audio goes to AudioManager.performClick and the
                        // parent dialog closes.
                        AudioManager.performClick(getActivity(), mAudio);
                        ((DialogFragment)getParentFragment()).dismiss();
                    }
                }
                break;
            case R.id.addButton:
                showAddAudioDialog();
                break;
            case R.id.playButton:
                Activity activity = getActivity();
                // Offline, only a DOWNLOADED audio can play; anything else shows
                // audio_offline_error and the dialog stays open.
                if (!GaltetroUtils.isNetworkAvailable(activity)) {
                    if (mAudio.getStatus() == Audio.Status.DOWNLOADED) {
                        PlayerManager.getInstance(activity).playAudio(activity, mAudio);
                        ((DialogFragment) getParentFragment()).dismiss();
                    } else {
                        Toast.makeText(activity, getString(R.string.audio_offline_error), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    PlayerManager.getInstance(activity).playAudio(activity, mAudio);
                    ((DialogFragment) getParentFragment()).dismissAllowingStateLoss();
                }
                break;
        }
    }
    /**
     * Maps the download status onto the download views: DOWNLOADING shows progress on a
     * transparent button, DOWNLOADED hides the button and shows a tick image, and ONLINE and ERROR
     * show a grey button with different icons. Any other status leaves the views as they were.
     */
    private void setDownloadButtonStatus(Audio audio){
        switch (audio.getStatus()){
            case DOWNLOADING:
                mDownloadButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_downloading), null, null, null);
                mDownloadButton.setBackgroundResource(android.R.color.transparent);
                // For example, a progress of 42 shows "42%" in orange.
                mDownloadButton.setText(audio.getProgress()+"%");
                mDownloadButton.setTextColor(getResources().getColor(R.color.orange_material_custom));
                mDownloadImage.setVisibility(View.GONE);
                // With no content description, accessibility services read the visible percentage
                // text.
                mDownloadButton.setContentDescription(null);
                mDownloadButton.setVisibility(View.VISIBLE);
                break;
            case DOWNLOADED:
                mDownloadImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_downloaded));
                mDownloadImage.setVisibility(View.VISIBLE);
                mDownloadButton.setVisibility(View.GONE);
                break;
            case ONLINE:
                mDownloadButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_download), null, null, null);
                mDownloadButton.setBackgroundResource(R.drawable.grey_dialog_button);
                mDownloadImage.setVisibility(View.GONE);
                mDownloadButton.setVisibility(View.VISIBLE);
                mDownloadButton.setContentDescription(getString(R.string.download_description));
                mDownloadButton.setTextColor(getResources().getColor(R.color.white));
                break;
            case ERROR:
                mDownloadButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_download_error_white), null, null, null);
                mDownloadButton.setBackgroundResource(R.drawable.grey_dialog_button);
                mDownloadImage.setVisibility(View.GONE);
                mDownloadButton.setVisibility(View.VISIBLE);
                mDownloadButton.setContentDescription(getString(R.string.download_description));
                mDownloadButton.setTextColor(getResources().getColor(R.color.white));
                break;
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Stays null for any id other than loader_audio_dialog.
        CursorLoader loader = null;
        switch (id) {
            case R.id.loader_audio_dialog:
                // Selects the single row whose _id matches the audio's id, passed as a bound
                // argument rather than joined into the string.
                String where = "_id = ?";

                String[] whereArgs = {String.valueOf(mAudio.getId())};

                loader = new CursorLoader(
                        getActivity(),
                        ContentProvider.createUri(Audio.class, null),
                        null,
                        where,
                        whereArgs,
                        null
                );
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        switch (loader.getId()) {
            case R.id.loader_audio_dialog:
                // An empty or null cursor leaves mAudio and the views unchanged; otherwise the
                // first row becomes the new mAudio.
                if (data != null && data.getCount() > 0) {

                    data.moveToFirst();
                    mAudio = new Audio(data);
                    fillDataWithView();
                }
                break;
        }
        // Stored even when empty, so onDestroyView closes whatever cursor came last.
        mCursor = data;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Offers the entries of add_audio_options, where position 0 queues the audio and position 1
     * opens the list picker; other positions do nothing.
     */
    public void showAddAudioDialog() {
        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(getString(R.string.add_audio_dialog_title))
                .items(R.array.add_audio_options)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int position, CharSequence charSequence) {
                        Activity activity = getActivity();
                        // The callback can fire after the fragment has left its activity, so a
                        // null activity ends it early.
                        if (activity == null) return;

                        switch (position) {
                            case 0: //Add audio on queue
                                // A downloaded audio is queued without a network check; any other
                                // status needs a connection first.
                                if (mAudio.getStatus() == Audio.Status.DOWNLOADED) {
                                    PlayerManager.getInstance(activity).queueAudio(activity, mAudio);
                                    Toast.makeText(activity, activity.getString(R.string.audio_added_queue), Toast.LENGTH_SHORT).show();
                                    ((DialogFragment)getParentFragment()).dismiss();
                                } else {
                                    if (!GaltetroUtils.isNetworkAvailable(activity)) {
                                        Toast.makeText(activity, activity.getString(R.string.like_offline_error), Toast.LENGTH_SHORT).show();
                                    } else {
                                        PlayerManager.getInstance(activity).queueAudio(activity, mAudio);
                                        Toast.makeText(activity, activity.getString(R.string.audio_added_queue), Toast.LENGTH_SHORT).show();
                                        ((DialogFragment)getParentFragment()).dismiss();
                                    }
                                }
                                break;
                            case 1: //Add audio to 'myGaltetro' lists
                                // Every list in the picker is changed through a job, so the picker
                                // is not opened offline.
                                if (!GaltetroUtils.isNetworkAvailable(activity)) {
                                    Toast.makeText(activity, activity.getString(R.string.like_offline_error), Toast.LENGTH_SHORT).show();
                                } else {
                                    showAddToPlaylist();
                                }
                                break;
                        }
                    }
                })
                .negativeText(getString(R.string.cancel))
                .backgroundColor(getResources().getColor(R.color.white))
                .build();
        dialog.show();
    }

    /**
     * Builds a picker with a fixed first two entries, then the user's non-shared playlists, then a
     * create entry, and sends each choice to its job or dialog.
     */
    public void showAddToPlaylist() {
        Activity activity = getActivity();
        if (activity == null) return;

        // Only playlists whose shared column is false are listed.
        List<AudioPlaylist> playlists = new Select()
                .from(AudioPlaylist.class)
                .where("shared=?", false)
                .execute();
        // Three fixed slots plus one per playlist; with two playlists the items are 0 pending, 1
        // favourites, 2 and 3 the playlists, and 4 create.
        CharSequence[] items = new CharSequence[(playlists != null ? playlists.size() : 0) + 3];
        items[0] = activity.getString(R.string.pending_playlist);
        items[1] = getString(R.string.myGaltetro_favourites);
        int ind = 2;
        if (playlists != null) {
            for (AudioPlaylist playlist : playlists) {
                items[ind++] = playlist.getName();
            }
        }
        // The create entry always takes the last slot, which the selection callback checks with
        // items.length - 1.
        items[ind++] = activity.getString(R.string.playlist_create_title);

        new MaterialDialog.Builder(getActivity())
                .title(R.string.myGaltetro_lists_dialog)
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        // Pending needs a network and enqueues AddToPendingJob, whose result
                        // reaches onEventMainThread(AddToPendingJob.Response); favourites is
                        // delegated to the parent ContentDialogFragment.
                        if (i == 0) {
                            if (!GaltetroUtils.isNetworkAvailable(getActivity())) {
                                Toast.makeText(getActivity(), activity.getString(R.string.like_offline_error), Toast.LENGTH_SHORT).show();
                            } else {
                                GaltetroJobManager.getInstance(getActivity()).addJob(new AddToPendingJob(getActivity(), mAudio));
                            }
                        } else if (i == 1) {
                            ((ContentDialogFragment) getParentFragment()).addToFavourites(true);
                        } else if (i < items.length - 1) {
                            i -= 2; //Skips the pending and favourites entries
                            // With two playlists, a tap on item 3 becomes i = 1 and picks
                            // playlists.get(1); the bounds check guards against an index outside
                            // the list.
                            if (playlists != null && i < playlists.size()) {
                                AudioPlaylist playlist = playlists.get(i);
                                AddAudioToListJob addAudioToListJob = new AddAudioToListJob(getActivity(), playlist, mAudio);
                                GaltetroJobManager galtetroJobManager = GaltetroJobManager.getInstance(getActivity());
                                galtetroJobManager.addJob(addAudioToListJob);
                                // The progress dialog is closed by the AddAudioToListJob or
                                // CreatePlaylistJob response handlers, or by the user going back.
                                showProgress();
                            }
                        } else {
                            // The last item opens the name dialog instead of adding to an existing
                            // list.
                            createPlaylistDialog(getActivity(), mAudio);
                        }
                    }
                }).show();
    }

    /**
     * Indeterminate. A job response closes it, and the user can also close it with back in case
     * the response is not delivered to this fragment.
     */
    public void showProgress() {
        // The new dialog becomes mProgress, which the playlist response handlers and onDestroyView
        // dismiss and clear.
        mProgress = new ProgressDialog(getActivity());
        mProgress.setMessage(getString(R.string.dialog_loading));
        mProgress.setIndeterminate(true);
        mProgress.setCancelable(true);
        mProgress.show();
    }

    /**
     * Asks for a name in the dialog_new_playlist view and, if one is given, enqueues a
     * CreatePlaylistJob carrying the audio and shows progress; the result arrives in
     * onEventMainThread(CreatePlaylistJob.Response).
     */
    public void createPlaylistDialog(final Context context, final Audio audio) {
        new MaterialDialog.Builder(context)
                .title(R.string.playlist_create_title)
                .customView(R.layout.dialog_new_playlist, true)
                .positiveText(R.string.ok)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        EditText name = (EditText) dialog.getCustomView().findViewById(R.id.playlist_title);
                        // TextUtils.isEmpty rejects only null or zero-length text, so a name made
                        // of spaces is accepted.
                        if (TextUtils.isEmpty(name.getText())) {
                            Toast.makeText(context, R.string.playlist_create_empty_name, Toast.LENGTH_LONG).show();
                        } else {
                            // The name, a null third argument and the audio go to the job, which
                            // runs on the shared GaltetroJobManager instance.
                            final CreatePlaylistJob job = new CreatePlaylistJob(context, name.getText().toString(), null, audio);
                            final GaltetroJobManager galtetroJobManager = GaltetroJobManager.getInstance(context);
                            galtetroJobManager.addJob(job);
                            showProgress();
                        }
                    }
                })
                .negativeText(R.string.cancel)
                .show();
    }
}
