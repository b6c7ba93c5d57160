/*
 * Shows one Audio passed in through the fragment arguments and lets the user play, download,
 * queue, like, share, comment on it or add it to a playlist. newInstance stores the Audio.
 * onActivityCreated reads it back, finds its Podcast locally or enqueues a PodcastInfoJob, fills
 * the views and starts two cursor loaders: one tells whether a like row exists, the other re-reads
 * the audio row so changes to its status refill the screen. Most user actions enqueue jobs on
 * GaltetroJobManager. Their responses arrive on the EventBus only between onStart and onStop,
 * where they update counters, show toasts or close the progress dialog. The heart icon's tag,
 * written by the like loader, is the state addToFavourites reads to choose between adding and
 * removing a like.
 */
package com.galtetro.app.ui.surpriseme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.R;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.audios.AddToLikeJob;
import com.galtetro.app.api.audios.DeleteFromLikeJob;
import com.galtetro.app.api.playlist.AddAudioToListJob;
import com.galtetro.app.api.playlist.CreatePlaylistJob;
import com.galtetro.app.api.podcast.AddToPendingJob;
import com.galtetro.app.api.podcast.PodcastInfoJob;
import com.galtetro.app.downloader.AudioManager;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioLike;
import com.galtetro.app.model.AudioPlaylist;
import com.galtetro.app.model.Podcast;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.player.PlayerManager;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.dialog.ContentDialogFragment;
import com.galtetro.app.ui.podcast.AudioPodcastListFragment;
import com.galtetro.app.util.GaltetroUtils;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.List;

/**
 * Audio detail screen
 */
public class AudioFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Bundle key under which newInstance stores the Audio and onActivityCreated reads it back.
     */
    private final static String AUDIO_TAG = "audio";

    // Controls
    private TextView mAudioTitle;
    private TextView mPodcastTitle;
    private TextView mDescriptionText;
    private TextView mNumCommentsText;
    private TextView mNumLikesText;
    private TextView mPlayButton;
    private TextView mDownloadButton;
    private View mAddButton;
    private View mBackButton;
    private View mShareButton;
    private View mCommentsButton;
    private View mLikesButton;
    private ImageView mAudioImage;
    private ImageView mPodcastImage;
    /**
     * Its tag holds a Boolean "liked" flag written only in onLoadFinished; addToFavourites casts
     * that tag, so it relies on the like loader having delivered at least once.
     */
    private ImageView mHeartIcon;
    private ImageView mDownloadImage;

    //Title in actionBar
    private String mSectionTitle;

    //Data
    private Audio mAudio;
    /**
     * Stays null until found in the local database or delivered by a PodcastInfoJob response;
     * while it is null, clicking the podcast title does nothing.
     */
    private Podcast mPodcast;

    private Handler mHandler = new Handler();

    /**
     * Blocking dialog from showProgress; it is non-null only while a playlist job's response is
     * awaited, and the response handlers dismiss it and reset it to null.
     */
    private ProgressDialog mProgress;


    // ------------------------------------------------------------------------
    // FRAGMENT LIFECYCLE
    // ------------------------------------------------------------------------

    public static AudioFragment newInstance(Audio audio) {
        // Passing the Audio as a Parcelable argument means it comes back with the fragment's
        // arguments when the system re-creates the fragment.
        Bundle args = new Bundle();
        args.putParcelable(AUDIO_TAG, audio);

        AudioFragment fragment = new AudioFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Inflates the layout, caches every view in fields and attaches all clickable views to the
     * single clickListener, which dispatches on the view id.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_info_audio, container, false);

        // Find controls
        mAudioTitle = (TextView) view.findViewById(R.id.audio_title_text);
        mPodcastTitle = (TextView) view.findViewById(R.id.podcast_title);
        mAudioImage = (ImageView) view.findViewById(R.id.audio_image);
        mPodcastImage = (ImageView) view.findViewById(R.id.image_podcast_background);
        mDescriptionText = (TextView) view.findViewById(R.id.description_text);
        mNumCommentsText = (TextView) view.findViewById(R.id.text_num_comments);
        mNumLikesText = (TextView) view.findViewById(R.id.text_num_likes);
        mPlayButton = (TextView) view.findViewById(R.id.playButton);
        mDownloadButton = (TextView) view.findViewById(R.id.downloadButton);
        mAddButton = view.findViewById(R.id.addButton);
        mBackButton = view.findViewById(R.id.back_button);
        mShareButton = view.findViewById(R.id.share_button);
        mCommentsButton = view.findViewById(R.id.commentsButton);
        mLikesButton = view.findViewById(R.id.likesButton);
        mHeartIcon = (ImageView) view.findViewById(R.id.heart_icon);
        mDownloadImage = (ImageView) view.findViewById(R.id.downloadImage);

        // AddListeners
        mBackButton.setOnClickListener(clickListener);
        mPlayButton.setOnClickListener(clickListener);
        mDownloadButton.setOnClickListener(clickListener);
        mAddButton.setOnClickListener(clickListener);
        mCommentsButton.setOnClickListener(clickListener);
        mLikesButton.setOnClickListener(clickListener);
        mShareButton.setOnClickListener(clickListener);
        // A TextView must be selected for marquee ellipsizing to scroll, so this lets a long title
        // scroll if the layout uses a marquee.
        mAudioTitle.setSelected(true);
        // The podcast title is clickable as well; the listener opens the podcast's list only once
        // mPodcast is known.
        mPodcastTitle.setOnClickListener(clickListener);

        return view;
    }

    /**
     * Runs after onCreateView, so all view fields already exist when fillDataWithView writes to
     * them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAudio = getArguments().getParcelable(AUDIO_TAG);
        if (mAudio != null) {

            // Looks the podcast up locally by id; if it is missing, PodcastInfoJob fetches it, and
            // onEventMainThread(PodcastInfoJob.Response) later fills in the podcast image.
            mPodcast = Podcast.getPodcast(mAudio.getPodcastid());
            if (mPodcast == null) {
                PodcastInfoJob podcastInfoJob = new PodcastInfoJob(getActivity(), mAudio.getPodcastid());
                GaltetroJobManager.getInstance(getActivity()).addJob(podcastInfoJob);
            }
            fillDataWithView();
            fillContentDescription();
        }
        // onCreateLoader reads mAudio.getId() for both loaders, so these loaders depend on the
        // Audio argument having been read above.
        getLoaderManager().initLoader(R.id.audio_liked, null,this);
        getLoaderManager().initLoader(R.id.loader_audio_dialog, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop bounds the window in which job responses
        // can update this screen.
        EventBus.getDefault().register(this);
        // Paired with stopTrackServices in onStop, keyed by this class's name.
        GaltetroUtils.startTrackServices(getActivity(),getClass().getName());

    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        GaltetroUtils.stopTrackServices(getActivity());
        // A response that arrives while unregistered is not delivered, so let the user close it.
        if (mProgress != null) {
            mProgress.setCancelable(true);
        }
    }

    // ------------------------------------------------------------------------
    // HELPERS
    // ------------------------------------------------------------------------

    public void fillDataWithView() {

        // Copies every displayed value from mAudio. It runs at creation and again each time the
        // audio loader delivers a row, so it must stay safe to repeat.
        mAudioTitle.setText(mAudio.getTitle());
        mPodcastTitle.setText(getString(R.string.podcast_title, mAudio.getPodcasttitle()));

        if (mPodcast != null) {
            // An image value containing "http" is loaded as a URL; any other value is treated as a
            // local file path.
            if (mPodcast.getImage().contains("http")) {
                Picasso.with(getActivity()).load(mPodcast.getImage()).fit().centerCrop().placeholder(R.drawable.ic_avatar).into(mPodcastImage);
            } else {
                Picasso.with(getActivity()).load(new File(mPodcast.getImage())).fit().centerCrop().placeholder(R.drawable.ic_avatar).into(mPodcastImage);
            }
        }
        if (mAudio.getImage().contains("http")) {
            Picasso.with(getActivity()).load(mAudio.getImage()).fit().centerCrop().placeholder(R.drawable.ic_avatar).into(mAudioImage);
        } else {
            Picasso.with(getActivity()).load(new File(mAudio.getImage())).fit().centerCrop().placeholder(R.drawable.ic_avatar).into(mAudioImage);
        }

        mDescriptionText.setText(mAudio.getDescription());
        mNumCommentsText.setText(String.valueOf(mAudio.getNumcomments()));
        mNumLikesText.setText(String.valueOf(mAudio.getNumrecommends()));
        mPlayButton.setText(mAudio.getDuration());
        // The size label is written first, e.g. a file size of 12 shows "12 M"; the status call
        // below may replace it.
        mDownloadButton.setText(mAudio.getFilesize() + " M");
        // Must come after the size label: DOWNLOADING overwrites the text with a percentage, and
        // DOWNLOADED hides the button.
        setDownloadButtonStatus(mAudio);

        // Both visibility checks read the text just written, so they have to follow the setText
        // calls.
        updateLikesVisibility();
        updateCommentsVisibility();
    }


    /**
     * Maps the download status onto the button and the status image. DOWNLOADING shows a
     * transparent orange label with the progress, e.g. 40 gives "40%", and clears the spoken
     * description. DOWNLOADED hides the button and shows the downloaded icon instead. ONLINE and
     * ERROR share the grey clickable look and differ only in the icon. A status not listed leaves
     * the views as they were.
     */
    private void setDownloadButtonStatus(Audio audio) {
        switch (audio.getStatus()) {
            case DOWNLOADING:
                mDownloadButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_downloading), null, null, null);
                mDownloadButton.setBackgroundResource(android.R.color.transparent);
                mDownloadButton.setText(audio.getProgress() + "%");
                mDownloadButton.setTextColor(getResources().getColor(R.color.orange_material_custom));
                mDownloadImage.setVisibility(View.GONE);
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
                mDownloadButton.setContentDescription(getString(R.string.download_description));
                mDownloadButton.setVisibility(View.VISIBLE);
                mDownloadButton.setTextColor(getResources().getColor(R.color.white));
                break;

            case ERROR:
                mDownloadButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_download_error_white), null, null, null);
                mDownloadButton.setBackgroundResource(R.drawable.grey_dialog_button);
                mDownloadImage.setVisibility(View.GONE);
                mDownloadButton.setContentDescription(getString(R.string.download_description));
                mDownloadButton.setVisibility(View.VISIBLE);
                mDownloadButton.setTextColor(getResources().getColor(R.color.white));
                break;
        }
    }

    /**
     * Sets the spoken labels once, from onActivityCreated; later refills from the loader do not
     * call it again. The duration label uses integer division, so getDurationvalue() = 150 gives
     * "2".
     */
    public void fillContentDescription() {
        mNumCommentsText.setContentDescription(String.valueOf(mAudio.getNumcomments()) + getString(R.string.comments_content_description));
        mNumLikesText.setContentDescription(String.valueOf(mAudio.getNumrecommends()) + getString(R.string.recommends_content_description));
        mAddButton.setContentDescription(getString(R.string.add_audio_queue_content_description));
        mPlayButton.setContentDescription(String.valueOf(mAudio.getDurationvalue() / 60l) + getString(R.string.minutes_content_description));
        mDownloadButton.setContentDescription(String.valueOf(mAudio.getFilesize()) + getString(R.string.size_content_description));
        mShareButton.setContentDescription(getString(R.string.share_cotnent_description));
    }

    // ------------------------------------------------------------------------
    // CONTROLLERS
    // ------------------------------------------------------------------------

    View.OnClickListener clickListener = new View.OnClickListener() {
        // Shared by the screen's buttons and by the register button inside the anonymous-user
        // dialog; each case matches one view id.
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // The transaction hides this fragment instead of replacing it and adds it to the
                // back stack, so Back shows it again. onHiddenChanged saves and restores the
                // action bar title around this.
                case R.id.podcast_title:
                    if (mPodcast!=null){
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        Fragment fragment = AudioPodcastListFragment.newInstance(mPodcast, false, false);
                        fragmentTransaction.hide(AudioFragment.this);
                        fragmentTransaction.add(R.id.content_frame, fragment).addToBackStack(null).commit();
                    }
                    break;

                case R.id.playButton:
                    final Activity activity_playa = getActivity();
                    // Offline, only downloaded audio may play; online, every status goes straight
                    // to PlayerManager.
                    if (!GaltetroUtils.isNetworkAvailable(activity_playa)) {
                        if (mAudio.getStatus() == Audio.Status.DOWNLOADED) {
                            PlayerManager.getInstance(activity_playa).playAudio(activity_playa, mAudio);
                        } else {
                            Toast.makeText(activity_playa, getString(R.string.audio_offline_error), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        PlayerManager.getInstance(activity_playa).playAudio(activity_playa, mAudio);
                    }
                    break;

                case R.id.downloadButton:
                    if (mAudio != null) {
                        // While a download runs, the click asks for confirmation and cancels
                        // through AudioManager; in any other status the click is handed to
                        // AudioManager.performClick.
                        if (mAudio.getStatus() == Audio.Status.DOWNLOADING) {
                            new MaterialDialog.Builder(getActivity())
                                    .content(getString(R.string.cancel_download))
                                    .positiveText(getString(R.string.ok))
                                    .negativeText(getString(R.string.cancel))
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog materialDialog) {
                                            AudioManager.cancelDownload(getActivity(), mAudio);
                                        }

                                        @Override
                                        public void onNegative(MaterialDialog materialDialog) {
                                            materialDialog.dismiss();
                                        }
                                    })
                                    .show();


                        } else {
                            AudioManager.performClick(getActivity(), mAudio);
                        }
                    }
                    break;

                case R.id.addButton:
                    showAddAudioDialog();
                    break;

                // Reached from the register button in showAnonymousMessage's dialog, which shares
                // this listener; the cast requires the host activity to be MainActivity.
                case R.id.registerButton:
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.logout();
                    break;

                case R.id.share_button:
                    // The shared text is the formatted share_text followed by a space and the
                    // audio's share URL.
                    GaltetroUtils.shareAudio(getActivity(), getActivity().getString(R.string.share_text, mAudio.getTitle()) + " " + mAudio.getShareurl());
                    break;

                case R.id.commentsButton:
                    ContentDialogFragment.showDialog(getChildFragmentManager(), mAudio, true,String.valueOf(AudioFragment.this.getId()));
                    break;
                case R.id.likesButton:
                    // false marks a toggle from the heart button; the playlist menu passes true
                    // instead.
                    addToFavourites(false);
                    break;
            }
        }
    };


    // ------------------------------------------------------------------------
    // EVENT BUS
    // ------------------------------------------------------------------------

    public void onEventMainThread(AddToLikeJob.Response response) {
        // The bus delivers every like response to each subscriber, so responses for other audios
        // are ignored by comparing ids.
        if (response.getAudio().getId().equals(mAudio.getId())) {
            if (response.getStatus() == ResponseStatus.CONNECTION_ERROR) {
                Toast.makeText(getActivity(), R.string.player_connection_error, Toast.LENGTH_SHORT).show();
            } else {
                switch (response.getStat()) {
                    case OK:
                        Toast.makeText(getActivity(), R.string.player_add_to_like_audio, Toast.LENGTH_SHORT).show();
                        // The count is derived from the displayed text, not from mAudio: "4"
                        // becomes "5". The visibility is then re-checked, so a count rising from 0
                        // becomes visible.
                        mNumLikesText.setText(Integer.toString(Integer.parseInt(mNumLikesText.getText().toString()) + 1));
                        updateLikesVisibility();
                        break;
                    case ERROR:
                        Toast.makeText(getActivity(), R.string.player_connection_error, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }

    public void onEventMainThread(DeleteFromLikeJob.Response response) {
        if (response.getAudio().getId().equals(mAudio.getId())) {
            if (response.getStatus() == ResponseStatus.CONNECTION_ERROR) {
                Toast.makeText(getActivity(), R.string.player_connection_error, Toast.LENGTH_SHORT).show();
            } else {
                switch (response.getStat()) {
                    case OK:
                        // Same text-based arithmetic in reverse: "1" becomes "0", which
                        // updateLikesVisibility then hides.
                        mNumLikesText.setText(Integer.toString(Integer.parseInt(mNumLikesText.getText().toString()) - 1));
                        updateLikesVisibility();
                        break;
                    case ERROR:
                        Toast.makeText(getActivity(), R.string.player_connection_error, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }

    /**
     * Closes the progress dialog whatever the outcome, then shows the playlist name on success or
     * a generic error toast.
     */
    public void onEventMainThread(AddAudioToListJob.Response response) {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }

        if (response.getStatus() != ResponseStatus.SUCCESS) {
            Toast.makeText(getActivity(), getString(R.string.erro_job_connection), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), getString(R.string.audio_added_to_playlist, response.getPlayList().getName()), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Accepts only the podcast whose id matches this audio's podcast id. Storing it enables the
     * title click, and its image is loaded with the same URL-or-file rule as fillDataWithView.
     */
    public void onEventMainThread(PodcastInfoJob.Response response) {
        if (response.getData() != null) {
            if (mAudio.getPodcastid() == (response.getData().getId())) {
                mPodcast = response.getData();
                if (mPodcast != null) {
                    if (mPodcast.getImage().contains("http")) {
                        Picasso.with(getActivity()).load(mPodcast.getImage()).fit().centerCrop().placeholder(R.drawable.ic_avatar).into(mPodcastImage);
                    } else {
                        Picasso.with(getActivity()).load(new File(mPodcast.getImage())).fit().centerCrop().placeholder(R.drawable.ic_avatar).into(mPodcastImage);
                    }

                }


            }
        }
    }

    /**
     * Same progress cleanup as for AddAudioToListJob; the success toast names the playlist by the
     * title carried in the response.
     */
    public void onEventMainThread(CreatePlaylistJob.Response response) {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }

        if (response.getStatus() != ResponseStatus.SUCCESS) {
            Toast.makeText(getActivity(), getString(R.string.erro_job_connection), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), getString(R.string.audio_added_to_playlist, response.getTitle()), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Not filtered by audio, so any pending-add response delivered while this screen is started
     * shows a toast here.
     */
    public void onEventMainThread(AddToPendingJob.Response response) {
        if (response.getStatus() == ResponseStatus.CONNECTION_ERROR) {
            Toast.makeText(getActivity(), R.string.player_connection_error, Toast.LENGTH_SHORT).show();
        } else {
            switch (response.getStat()) {
                case OK:
                    Toast.makeText(getActivity(), R.string.audio_pending_added, Toast.LENGTH_SHORT).show();
                    break;
                case ERROR:
                    Toast.makeText(getActivity(), R.string.player_connection_error, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Builds one of two loaders, keyed by resource ids. audio_liked selects AudioLike rows for
     * this audio whose userId is NULL, and a non-empty result means liked. loader_audio_dialog
     * selects this audio's own row by _id, so saved changes reach the screen. Any other id returns
     * null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader loader = null;
        switch (id) {
            case R.id.audio_liked:
                String where = "audio = ? AND userId IS NULL";
                String[] halfArgs = new String[]{String.valueOf(mAudio.getId())};
                loader = new CursorLoader(getActivity(),
                        ContentProvider.createUri(AudioLike.class, null),
                        null,
                        where,
                        halfArgs,
                        null);
                break;
            case R.id.loader_audio_dialog:
                String audio_where = "_id = ?";
                String[] audio_halfArgs = new String[]{String.valueOf(mAudio.getId())};
                loader = new CursorLoader(getActivity(),
                        ContentProvider.createUri(Audio.class, null),
                        null,
                        audio_where,
                        audio_halfArgs,
                        null);
                break;
        }

        return loader;
    }

    /**
     * Applies the loader results: the like cursor sets the heart drawable and its Boolean tag,
     * with the disabled drawable standing for "already liked". The audio cursor replaces mAudio
     * and refills the views.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        switch (cursorLoader.getId()) {
            case R.id.audio_liked:
                //Check if this audio is liked
                if (cursor != null && cursor.getCount() > 0) {
                    mHeartIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_heart_disabled));
                    mHeartIcon.setTag(true);
                } else {
                    mHeartIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_heart));
                    mHeartIcon.setTag(false);
                }
                break;
            case R.id.loader_audio_dialog:
                // Check if this audio was updated in DB
                if (cursor != null && cursor.getCount() > 0) {
                    // A cursor starts before its first row, so it has to be moved before reading;
                    // only the first row is used.
                    cursor.moveToFirst();
                    mAudio = new Audio(cursor);
                    fillDataWithView();
                }
                break;
        }
    }

    /**
     * No cursor is kept beyond onLoadFinished, which copies what it needs into views and mAudio,
     * so nothing has to be released here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    // ------------------------------------------------------------------------
    // PRESS LOGIC
    // ------------------------------------------------------------------------

    public void showAnonymousMessage() {
        // Prompt for anonymous users; its register button reuses clickListener, whose
        // registerButton case calls MainActivity.logout.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_anonymous_user, null);
        final View registerButton = view.findViewById(R.id.registerButton);

        registerButton.setOnClickListener(clickListener);
        new MaterialDialog.Builder(getActivity())
                .customView(view, true)
                .build()
                .show();
    }

    /**
     * Lists the add options from a string array; position 0 queues the audio and position 1 opens
     * the playlist chooser. The dialog is dismissed after any handled click.
     */
    public void showAddAudioDialog() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_subscriptions_download, null);
        final ListView listView = (ListView) view.findViewById(android.R.id.list);

        String[] entries = getResources().getStringArray(R.array.add_audio_options);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.adapter_simple_list_item, R.id.text1, entries);

        listView.setAdapter(adapter);

        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(getString(R.string.add_audio_dialog_title))
                .customView(view, false)
                .negativeText(getString(R.string.cancel))
                .backgroundColor(getResources().getColor(R.color.white))
                .build();

        dialog.show();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Clicks that arrive after the fragment has left its activity are ignored, because
                // the cases below need getActivity().
                if (isAdded()) {
                    switch (position) {
                        case 0: // Queue
                            // Downloaded audio is queued even when offline; any other status needs
                            // a network connection before it is queued.
                            if (mAudio.getStatus() == Audio.Status.DOWNLOADED) {
                                PlayerManager.getInstance(getActivity()).queueAudio(getActivity(),mAudio);
                                Toast.makeText(getActivity(), getString(R.string.audio_added_queue), Toast.LENGTH_SHORT).show();
                            } else if (!GaltetroUtils.isNetworkAvailable(getActivity())) {
                                Toast.makeText(getActivity(), getString(R.string.like_offline_error), Toast.LENGTH_SHORT).show();
                            } else {
                                PlayerManager.getInstance(getActivity()).queueAudio(getActivity(),mAudio);
                                Toast.makeText(getActivity(), getString(R.string.audio_added_queue), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 1: // Add to
                            if ((!GaltetroUtils.isNetworkAvailable(getActivity()))) {
                                Toast.makeText(getActivity(), getString(R.string.like_offline_error), Toast.LENGTH_SHORT).show();
                            } else {
                                showAddToPlaylist();
                            }
                            break;
                    }
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * When another fragment covers this one, the current action bar title is saved; when this
     * fragment is shown again, that title is restored.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            ((MainActivity) getActivity()).getSupportActionBar().setTitle(mSectionTitle);
        } else {
            mSectionTitle = ((MainActivity) getActivity()).getSupportActionBar().getTitle().toString();
        }
    }

    /**
     * Builds the chooser as: pending, favourites, every non-shared local playlist, then "create".
     * With 3 playlists there are 6 items: 0 pending, 1 favourites, 2 to 4 the playlists and 5
     * create.
     */
    public void showAddToPlaylist() {
        if (isAdded()) {
            final List<AudioPlaylist> playlists = new Select().from(AudioPlaylist.class).where("shared=?", false).execute();
            // The array size is 2 fixed entries, plus the playlist count (0 when the query gives
            // null), plus 1 for the create entry.
            final CharSequence[] items = new CharSequence[2 + ((playlists != null) ? playlists.size() : 0) + 1];
            int i = 0;
            items[i++] = getString(R.string.pending_playlist);
            items[i++] = getString(R.string.myGaltetro_favourites);
            if (playlists != null) {
                for (AudioPlaylist item : playlists) {
                    items[i++] = item.getName();
                }
            }
            items[i++] = getString(R.string.playlist_create_title);

            new MaterialDialog.Builder(getActivity())
                    .title(R.string.myGaltetro_lists_dialog)
                    .items(items)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                            if (i == 0) {
                                if (!GaltetroUtils.isNetworkAvailable(getActivity())) {
                                    Toast.makeText(getActivity(), getString(R.string.like_offline_error), Toast.LENGTH_SHORT).show();
                                } else {
                                    GaltetroJobManager.getInstance(getActivity()).addJob(new AddToPendingJob(getActivity(), mAudio));
                                }
                            } else if (i == 1) {
                                addToFavourites(true);
                            } else if (i < (items.length - 1)) {
                                int index = i - 2;

                                if (playlists != null && index < playlists.size()) {

                                    AudioPlaylist list = playlists.get(index);
                                    AddAudioToListJob job = new AddAudioToListJob(getActivity(), list, mAudio);
                                    GaltetroJobManager.getInstance(getActivity()).addJob(job);

                                    // Shown after the job is enqueued; the AddAudioToListJob
                                    // response handler dismisses it.
                                    showProgress();
                                }
                            } else {
                                createPlaylistDialog(getActivity(), mAudio);
                            }
                        }
                    })
                    .show();

        }
    }

    /**
     * Offline users get a toast and anonymous users get the register prompt. Otherwise, true (from
     * the playlist menu) only ever adds a like and just confirms when the audio is already liked.
     * false (from the heart button) toggles: it adds when not liked and deletes when liked.
     */
    public void addToFavourites(boolean AddToFavouritesDialog) {
        if (!GaltetroUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.like_offline_error), Toast.LENGTH_SHORT).show();
        } else {
            UserPreferences prefs = new UserPreferences(getActivity());
            if (prefs.isAnonymous()) {
                showAnonymousMessage();

            } else {
                // The tag comes from the audio_liked loader; true means a like row for this audio
                // exists.
                boolean liked = ((Boolean) mHeartIcon.getTag()).booleanValue();

                if (liked && AddToFavouritesDialog) {
                    Toast.makeText(getActivity(), R.string.player_add_to_like_audio, Toast.LENGTH_SHORT).show();
                } else if (!liked) {
                    GaltetroJobManager.getInstance(getActivity()).addJob(new AddToLikeJob(getActivity(), mAudio, AddToFavouritesDialog));
                } else {
                    GaltetroJobManager.getInstance(getActivity()).addJob(new DeleteFromLikeJob(getActivity(), mAudio));
                }

            }
        }
    }

    /**
     * The dialog cannot be cancelled by the user while this screen stays started. Until then, only
     * the AddAudioToListJob or CreatePlaylistJob response handlers close it.
     */
    public void showProgress() {
        // Replaces the field, so the response handlers close only the most recent dialog.
        mProgress = new ProgressDialog(getActivity());
        mProgress.setMessage(getString(R.string.dialog_loading));
        mProgress.setIndeterminate(true);
        mProgress.setCancelable(false);
        mProgress.show();
    }

    /**
     * Asks for a playlist name and rejects an empty one with a toast. For a valid name it hides
     * the keyboard, then posts the job and the progress dialog to a Handler on the calling thread,
     * so they run after this button callback has returned.
     */
    public void createPlaylistDialog(Context context, final Audio audio) {

        new MaterialDialog.Builder(context)
                .title(R.string.playlist_create_title)
                .customView(R.layout.dialog_new_playlist, true)
                .positiveText(R.string.ok)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        final EditText name = (EditText) dialog.getCustomView().findViewById(R.id.playlist_title);

                        if (TextUtils.isEmpty(name.getText())) {
                            Toast.makeText(context, R.string.playlist_create_empty_name, Toast.LENGTH_LONG).show();
                        } else {
                            hideKeyBoard();
                            Handler h = new Handler();
                            h.post(new Runnable() {
                                @Override
                                public void run() {
                                    CreatePlaylistJob job = new CreatePlaylistJob(context, name.getText().toString(), null, audio);
                                    GaltetroJobManager.getInstance(context).addJob(job);
                                    showProgress();
                                }
                            });
                        }
                    }
                })
                .negativeText(R.string.cancel)
                .show();

    }

    /**
     * Uses this fragment's root view for the window token, so it needs the view to exist.
     */
    public void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Hides the likes count when its text is exactly "0". Because it reads the displayed text, it
     * follows the +1 and -1 updates made by the like handlers.
     */
    public void updateLikesVisibility() {
        if (mNumLikesText.getText().toString().equals("0")) {
            mNumLikesText.setVisibility(View.GONE);
        } else {
            mNumLikesText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same rule for comments; it is checked only from fillDataWithView, since no handler changes
     * the comment count.
     */
    public void updateCommentsVisibility() {
        if (mNumCommentsText.getText().toString().equals("0")) {
            mNumCommentsText.setVisibility(View.GONE);
        } else {
            mNumCommentsText.setVisibility(View.VISIBLE);
        }
    }
}
