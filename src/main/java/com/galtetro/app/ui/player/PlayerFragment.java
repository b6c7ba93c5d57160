/*
 * Shows the audio that is currently playing in a slide-up player panel and turns taps on its
 * controls into PlayerManager, PlayList and job-manager calls. The displayed audio is chosen by
 * mAudioId. A CursorLoader reads that row, and when the row arrives it starts a podcast loader and
 * a subscription loader that fill in the rest of the screen. EventBus events (Action,
 * PlayerStatus, subscription job responses, DownloadChangedEvent) update the controls as playback
 * changes elsewhere. A Handler-driven loop polls PlayerManager once a second for position and
 * duration, but only while the panel is expanded and the player is playing. onActivityCreated
 * reads the arguments, starts the first load and registers for events; onDestroyView unregisters.
 */
package com.galtetro.app.ui.player;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.GaltetroApplication;
import com.galtetro.app.R;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.podcast.AddSubscriptionJob;
import com.galtetro.app.api.podcast.DeleteSubscriptionJob;
import com.galtetro.app.api.podcast.PodcastInfoJob;
import com.galtetro.app.chomecast.AudioCastManager;
import com.galtetro.app.downloader.AudioManager;
import com.galtetro.app.downloader.DownloadChangedEvent;
import com.galtetro.app.interfaces.SpeedChangedListener;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.Podcast;
import com.galtetro.app.model.RateAudioEvent;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.Stat;
import com.galtetro.app.model.Subscription;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.player.Action;
import com.galtetro.app.player.PlayerContainer;
import com.galtetro.app.player.PlayerManager;
import com.galtetro.app.player.PlayerState;
import com.galtetro.app.player.PlayerStatus;
import com.galtetro.app.playlist.PlayList;
import com.galtetro.app.service.PlayerService;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.settings.SettingsActivity;
import com.galtetro.app.util.Constants;
import com.galtetro.app.util.DialogUtils;
import com.galtetro.app.util.GaltetroUtils;
import com.galtetro.app.util.Log;
import com.galtetro.app.widget.DownloadImageView;
import com.galtetro.app.widget.SleepView;
import com.galtetro.app.widget.SpeedView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.File;

/**
 * Also receives slide-panel callbacks, so the progress loop and the cast-dependent buttons follow
 * the panel's expanded or collapsed state.
 */
public class PlayerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener {

    /**
     * Delay between progress polls, in milliseconds, so the seek bar and elapsed-time text refresh
     * once a second.
     */
    private static final long PROGRESS_TIMER_PERIOD = 1000L;

    private TextView mAudioTitle;
    private TextView mPodcastTitle;
    private TextView mProgressText;
    private TextView mDurationText;
    private SeekBar mProgressBar;
    private ImageView mPodcastImage;
    private ImageView mPlayPause;
    private View mNextTrack;
    private View mPreviousTrack;
    private View mProgressView;
    private TextView mSubscribeButton;
    private DownloadImageView mDownloadButton;
    private SpeedView mSpeedButton;
    private SleepView mSleepText;
    private View mainView;
    private View mCarModeButton;
    private View mPodcastLayout;
    private ImageView actionbarLogo;

    private Picasso mPicasso;

    /**
     * Audio built from the last audio-loader result. It stays null until the first load finishes,
     * which is why several click handlers check it first.
     */
    private Audio mAudio;
    /**
     * Podcast from the podcast loader. Tapping the podcast area does nothing while this is null.
     */
    private Podcast mPodcast;
    /**
     * Set by showProgress while a subscription job runs. Either job's Response handler dismisses
     * it and clears it.
     */
    private ProgressDialog mProgress;

    /**
     * Wi-Fi-only warning dialog that is open now. It stops a second copy from opening while one is
     * showing, and every button callback resets it to null.
     */
    private MaterialDialog mAlertDialog;

    public static final String AUDIO_ID = "audio_id";

    /**
     * A plain Handler posts to the looper of the thread that builds the fragment. The progress
     * loop and the deferred UI runnables all run through it.
     */
    private Handler mHandler = new Handler();

    /**
     * Id that the audio loader queries and that PlayerStatus events are matched against. It is
     * changed before the loader is restarted, so for a short time it can point past mAudio.
     */
    private long mAudioId;

    /**
     * Cleared by fillData for each newly shown audio. It is set once the user accepts the Wi-Fi
     * dialog, so later LISTEN_WIFI states for that audio force playback without asking again.
     */
    private boolean mForceAudioPlayback;

    /**
     * Converts between the sleep view's minutes and the player's milliseconds.
     */
    private static final int MILLIS_IN_MINUTE = 60000;

    /**
     * The id goes into the fragment arguments, so a recreated fragment gets it back in
     * onActivityCreated.
     */
    public static PlayerFragment newInstance(long audioId) {
        final Bundle args = new Bundle();
        args.putLong(AUDIO_ID, audioId);
        final PlayerFragment fragment = new PlayerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with attachToRoot false. The fragment manager attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.fragment_player, container, false);
        mAudioTitle = (TextView) view.findViewById(R.id.audio_title);
        mPodcastTitle = (TextView) view.findViewById(R.id.podcast_title);
        mDownloadButton = (DownloadImageView) view.findViewById(R.id.download_button);
        mPodcastImage = (ImageView) view.findViewById(R.id.podcast_image);
        mNextTrack = view.findViewById(R.id.next_track);
        mPreviousTrack = view.findViewById(R.id.prev_track);
        mSpeedButton = (SpeedView) view.findViewById(R.id.speed_button);
        mPlayPause = (ImageView) view.findViewById(R.id.play_pause);
        mPlayPause.setOnClickListener(clickListener);
        mProgressBar = (SeekBar) view.findViewById(R.id.progress_bar);
        mProgressBar.setOnSeekBarChangeListener(mSeekBarListener);
        // A starting maximum of 100 lets buffer percentages map directly. updatePlaybackProgress
        // changes the maximum to the duration in milliseconds once that is known.
        mProgressBar.setMax(100);
        // While the bar is touched without focus on API 11 or higher, sliding on the parent panel
        // is turned off, so a drag moves the thumb instead of the panel. The parent, when there is
        // one, must be a PlaylistFragment for these casts.
        mProgressBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!mProgressBar.isFocused() && Constants.API_VERSION >= 11) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_HOVER_ENTER || event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_HOVER_MOVE) {
                        if (getParentFragment() != null)
                            ((PlaylistFragment) getParentFragment()).disablePanel();
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_HOVER_EXIT || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        if (getParentFragment() != null)
                            ((PlaylistFragment) getParentFragment()).enablePanel();
                    }
                }
                // Returning false leaves the event unconsumed, so the SeekBar still handles the
                // drag itself.
                return false;
            }
        });
        mProgressText = (TextView) view.findViewById(R.id.progress_text);
        mDurationText = (TextView) view.findViewById(R.id.duration_text);
        mSleepText = (SleepView) view.findViewById(R.id.sleep_button);

        mProgressView = view.findViewById(R.id.progressBar);
        // The loading spinner stays hidden until fillData or a PREPARED or INITIALIZED status
        // shows it in place of the play button.
        mProgressView.setVisibility(View.GONE);
        mSubscribeButton = (TextView) view.findViewById(R.id.button_suscribe);
        mainView = view.findViewById(R.id.player_frame);
        mCarModeButton = view.findViewById(R.id.car_mode_button);
        mPodcastLayout = view.findViewById(R.id.podcastLayout);

        mSpeedButton.setOnSpeedChanged(onSpeedChange);
        // The speed control is hidden whenever the player reports that it cannot change speed.
        if (!PlayerManager.getInstance(getActivity()).isSpeedChangeAvailable())
            mSpeedButton.setVisibility(View.GONE);

        view.findViewById(R.id.sleep_button).setOnClickListener(clickListener);

        mDownloadButton.setOnClickListener(clickListener);
        view.findViewById(R.id.seek_prev_10).setOnClickListener(clickListener);
        view.findViewById(R.id.seek_next_30).setOnClickListener(clickListener);
        mNextTrack.setOnClickListener(clickListener);
        mPreviousTrack.setOnClickListener(clickListener);
        mSubscribeButton.setOnClickListener(clickListener);
        mCarModeButton.setOnClickListener(clickListener);
        mPodcastLayout.setOnClickListener(clickListener);
        mAudioTitle.setOnClickListener(clickListener);
        return view;
    }

    /**
     * One listener serves every button here and the register button in the anonymous-user dialog,
     * dispatching on the view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.audio_title:
                    if (mAudio != null)
                        mAudio.showAudio(getChildFragmentManager());
                    break;
                case R.id.prev_track:
                    // Within the first 5000 ms the button moves to the previous track; later it
                    // restarts the current one. At 3 s with a previous item it switches tracks; at
                    // 12 s, or when there is no previous audio, it seeks to 0 and resets the bar
                    // and text at once.
                    if (PlayerManager.getInstance(getActivity()).getPlaybackProgress(mAudioId) < 5000) {
                        Audio audio = PlayList.getInstance(getActivity()).getPreviousAudio();
                        if (audio != null) {
                            mSpeedButton.reset();
                            PlayerManager.getInstance(getActivity()).previous();
                            // mAudioId must change before restartLoader, because onCreateLoader
                            // reads it to build the query.
                            mAudioId = audio.getId();
                            getLoaderManager().restartLoader(R.id.loader_player_audio, null, PlayerFragment.this);
                            // Clears the buffered (secondary) progress left over from the audio
                            // shown before.
                            mProgressBar.setSecondaryProgress(0);
                        } else {
                            mProgressBar.setProgress(0);
                            mProgressText.setText(GaltetroUtils.formatMilliseconds(0));
                            PlayerManager.getInstance(getActivity()).seekTo(0);
                        }
                    } else {
                        mProgressBar.setProgress(0);
                        mProgressText.setText(GaltetroUtils.formatMilliseconds(0));
                        PlayerManager.getInstance(getActivity()).seekTo(0);
                    }
                    break;
                case R.id.next_track:
                    // Nothing happens when the playlist reports no next item. When it has one but
                    // returns null, and continuous play is on, the player advances but mAudioId
                    // stays unchanged here.
                    if (PlayList.getInstance(getActivity()).hasNext()) {
                        Audio audio = PlayList.getInstance(getActivity()).getNextAudio();
                        if (audio != null) {
                            PlayerManager.getInstance(getActivity()).next();
                            mAudioId = audio.getId();
                            getLoaderManager().restartLoader(R.id.loader_player_audio, null, PlayerFragment.this);
                            mSpeedButton.reset();
                            mProgressBar.setSecondaryProgress(0);
                        } else if (UserPreferences.isContinuousPlay(getActivity())) {
                            PlayerManager.getInstance(getActivity()).next();
                            mSpeedButton.reset();
                        }
                    }
                    break;
                case R.id.seek_prev_10:
                    PlayerManager.getInstance(getActivity()).seekToPrevious();
                    break;
                case R.id.seek_next_30:
                    PlayerManager.getInstance(getActivity()).seekToNext();
                    break;
                // Button in the anonymous-user dialog; the host activity must be a MainActivity.
                case R.id.registerButton:
                    ((MainActivity) getActivity()).logout();
                    break;
                case R.id.podcastLayout:
                    // Collapses the player and opens the podcast screen, once the podcast loader
                    // has supplied mPodcast.
                    if (mPodcast != null) {
                        ((MainActivity) getActivity()).togglePlayer();
                        ((MainActivity) getActivity()).loadAudioPodcastFragment(mPodcast);
                    }
                    break;
                case R.id.button_suscribe:
                    final UserPreferences prefs = new UserPreferences(getActivity());
                    if (prefs.isAnonymous()) {
                        showAnonymousMessage();
                    } else if (GaltetroUtils.isNetworkAvailable(getActivity())) {
                        // The tag holds a Boolean only after the subscription loader has finished.
                        // Until then taps are ignored. true queues a delete job and false queues
                        // an add job, against the podcast row read from the local database.
                        if (mSubscribeButton != null && mSubscribeButton.getTag() != null) {
                            boolean isSuscrito = (boolean) mSubscribeButton.getTag();
                            Podcast podcast = new Select().from(Podcast.class).where("_id=?", mAudio.getPodcastid()).executeSingle();
                            if (podcast != null) {
                                // The progress dialog cannot be cancelled, so it stays up until
                                // the matching Response event dismisses it.
                                showProgress();
                                if (isSuscrito)
                                    GaltetroJobManager.getInstance(getActivity()).addJob(new DeleteSubscriptionJob(getActivity(), podcast));
                                else
                                    GaltetroJobManager.getInstance(getActivity()).addJob(new AddSubscriptionJob(getActivity(), podcast));
                            }
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.like_offline_error), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.play_pause:
                    if (mAudio != null)
                        PlayerManager.getInstance(getActivity()).togglePlayPause();
                    break;
                case R.id.sleep_button:
                    // changeState runs first so that getSleepValue returns the new setting. For
                    // example, 15 minutes becomes 15 * 60000 = 900000 ms for the player.
                    mSleepText.changeState();
                    int sleep = mSleepText.getSleepValue() * MILLIS_IN_MINUTE;
                    PlayerManager.getInstance(getActivity()).sleep(sleep);
                    break;
                case R.id.car_mode_button:
                    Intent i = new Intent(getActivity(), CarModeActivity.class);
                    // Car mode receives the audio object and the current speed, so it can carry on
                    // at the same rate.
                    i.putExtra("audio", mAudio);
                    i.putExtra("speed", mSpeedButton.getSpeedFloat());
                    getActivity().startActivity(i);
                    break;
                case R.id.download_button:
                    if (mAudio != null && mDownloadButton.isEnabled()) {
                        // A running download asks for confirmation before it is cancelled. Any
                        // other status is handed to AudioManager.performClick, which picks the
                        // action.
                        if (mAudio.getStatus() == Audio.Status.DOWNLOADING) {
                            new MaterialDialog.Builder(getActivity()).content(getString(R.string.cancel_download))
                                    .positiveText(getString(R.string.ok)).negativeText(getString(R.string.cancel))
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog materialDialog) {
                                            AudioManager.cancelDownload(getActivity(), mAudio);
                                        }

                                        @Override
                                        public void onNegative(MaterialDialog materialDialog) {
                                            materialDialog.dismiss();
                                        }
                                    }).show();
                        } else {
                            AudioManager.performClick(getActivity(), mAudio);
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Picasso is bound to the application context rather than the activity.
        mPicasso = Picasso.with(getActivity().getApplication());
        // Posted so it runs after the current callback. The sleep value comes back from the
        // service in milliseconds and integer division truncates it to whole minutes, so 125000 ms
        // shows as 2. The image and titles are blanked until fillData fills them.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                int sleepValue = (PlayerService.getSleepValue() / MILLIS_IN_MINUTE);
                mSleepText.setSleepValue(sleepValue);

                mPicasso.load(R.drawable.image_placeholder).into(mPodcastImage);
                mAudioTitle.setText("");
                mPodcastTitle.setText("");
            }
        });

        mAudioId = getArguments().getLong(AUDIO_ID);
        // restartLoader drops any earlier loader with this id, so the query always uses the id
        // just read.
        getLoaderManager().restartLoader(R.id.loader_player_audio, null, this);
        // registerSticky also delivers the last sticky event of each subscribed type at once, so
        // current player state can reach the handlers without waiting for a new post.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The host must implement PlayerContainer. The progress loop only runs while the panel is
        // open.
        if(((PlayerContainer)getActivity()).isPanelExpanded())
            startProgressTimer();

        Audio currentAudio = PlayList.getInstance(getActivity()).getCurentAudio();
        // The playlist may have moved on while the fragment was stopped. When its current audio
        // differs from the one shown (by Audio.equals), the display is reloaded for it.
        if (currentAudio != null && !currentAudio.equals(mAudio)) {
            mAudioId = currentAudio.getId();
            getLoaderManager().restartLoader(R.id.loader_player_audio, null, PlayerFragment.this);
        }

        if (mAudio != null) {
            // Refreshes the position once even if the loop does not start, for example when the
            // panel is collapsed.
            updatePlaybackProgress();
        }

        mSpeedButton.setSpeed(PlayerManager.getInstance(getActivity()).getCurrentSpeed());

    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing the callback ends the self-rescheduling loop, so nothing polls the player while
        // the fragment is stopped.
        stopProgressTimer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with registration in onActivityCreated, so events stop once the view and its
        // widgets are gone.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
            case R.id.loader_player_audio:
                // The audio query uses mAudioId as it is when the loader is created.
                String[] selectionArgs = new String[]{String.valueOf(mAudioId)};
                loader = new CursorLoader(getActivity().getApplication(), ContentProvider.createUri(Audio.class, null), null, "_id=?", selectionArgs, null);
                break;
            case R.id.loader_player_podcast:
                // The podcast id comes from the bundle passed by loadPodcast, under the key "id".
                long podcastId = args.getLong("id");
                String[] selectionArgs2 = new String[]{String.valueOf(podcastId)};
                loader = new CursorLoader(getActivity().getApplication(), ContentProvider.createUri(Podcast.class, podcastId), null, "_id=?", selectionArgs2, null);
                break;
            case R.id.podcast_subscribed:
                String where = "podcast = ?";
                // Reads mAudio, so this loader is only started from onLoadFinished after mAudio
                // has been set. Any subscription row for the podcast counts as subscribed.
                String[] whereArgs = new String[]{String.valueOf(mAudio.getPodcastid())};
                loader = new CursorLoader(getActivity(), ContentProvider.createUri(Subscription.class, null), null, where, whereArgs, null);
                break;
            default:
                break;
        }
        // Ids not handled above get a null loader.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case R.id.loader_player_audio:
                if (cursor != null && cursor.moveToFirst()) {
                    Audio audio = new Audio(cursor);
                    // The screen is rebuilt only when the row is for a different audio than
                    // mAudio. A reload of the same id, such as after a content change, leaves the
                    // UI as it is.
                    if(mAudio == null || !mAudio.getId().equals(audio.getId())) {
                        mAudio = audio;
                        fillData(mAudio);
                        // Queues a job to fetch podcast info, then restarts the subscription check
                        // for this podcast. mAudio is already set, which that loader needs.
                        PodcastInfoJob job = new PodcastInfoJob(getActivity(), mAudio.getPodcastid());
                        GaltetroJobManager.getInstance(getActivity()).addJob(job);
                        getLoaderManager().restartLoader(R.id.podcast_subscribed, null, this);
                    }
                }
                break;
            case R.id.loader_player_podcast:
                if (cursor != null && cursor.moveToFirst()) {
                    Podcast podcast = new Podcast(cursor);
                    mPodcast = podcast;
                }
                break;
            case R.id.podcast_subscribed:
                // At least one row means subscribed: orange button and tag true. No rows, or no
                // cursor, gives the grey "not subscribed" button with tag false, which the
                // subscribe click reads.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    mSubscribeButton.setText(getString(R.string.podcast_suscribed));
                    mSubscribeButton.setBackgroundResource(R.drawable.orange_button);
                    mSubscribeButton.setTag(true);
                    getLoaderManager().initLoader(R.id.download_settings, null, this);
                } else {
                    mSubscribeButton.setText(getString(R.string.podcast_not_suscribed));
                    mSubscribeButton.setBackgroundResource(R.drawable.grey_button);
                    mSubscribeButton.setTag(false);
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    SpeedChangedListener onSpeedChange = new SpeedChangedListener() {
        @Override
        public void onSpeedChange(Action playbackSpeed) {
            // The Action argument is not used. The speed is read back from the SpeedView itself.
            PlayerManager.getInstance(getActivity()).changeSpeed(mSpeedButton.getSpeedValue());
        }
    };

    public void onEventMainThread(Action action) {
        switch (action) {
            // After the player moves tracks, the display follows whatever the playlist now calls
            // current.
            case PREVIOUS:
            case NEXT:
                mAudioId = PlayList.getInstance(getActivity()).getCurentAudio().getId();
                getLoaderManager().restartLoader(R.id.loader_player_audio, null, PlayerFragment.this);
                break;
            case AUDIO_ADDED:
                Audio currentAudio = PlayList.getInstance(getActivity()).getCurentAudio();
                // Reloads only when the current audio is no longer the one shown, so adding other
                // items does not reset the screen.
                if (!currentAudio.getId().equals(mAudioId)) {
                    mAudioId = currentAudio.getId();
                    getLoaderManager().restartLoader(R.id.loader_player_audio, null, PlayerFragment.this);
                }
                break;
            case SLEEP_DONE:
                // Once the sleep timer ends, the sleep view is reset and the button shows play.
                mSleepText.reset();
                changePlayerControls(false);
                break;
        }
    }

    public void onEventMainThread(PlayerStatus status) {
        // Only statuses for the shown audio with a known state reach the switch. A null state for
        // that audio just shows play. NO_CONNECTION for the shown audio goes to the default case,
        // so the offline toast appears only when it reports another audio.
        if (status.getAudioId() == mAudioId && status.getState() != null) {
            switch (status.getState()) {
                case PLAYING:
                    changePlayerControls(true);
                    // Every PLAYING status starts the progress loop and posts a listen event to be
                    // counted.
                    startProgressTimer();
                    EventBus.getDefault().post(new RateAudioEvent(RateAudioEvent.RateKind.AUDIO_LISTEN));
                    break;
                case PAUSE:
                    changePlayerControls(false);
                    stopProgressTimer();
                    break;
                case STOP:
                case UNINITIALIZED:
                    changePlayerControls(false);
                    break;
                case PREPARED:
                    // The spinner replaces the play button until a later status calls
                    // changePlayerControls.
                    mProgressView.setVisibility(View.VISIBLE);
                    mPlayPause.setVisibility(View.INVISIBLE);
                    break;
                case ERROR: {
                    changePlayerControls(false);
                    Activity activity = getActivity();
                    if (activity != null)
                        DialogUtils.showPlayingError(activity);
                    break;
                }
                case LINK_ERROR: {
                    changePlayerControls(false);
                    Activity activity = getActivity();
                    if (activity != null)
                        DialogUtils.showPlayingError(activity);
                    break;
                }
                case DOWNLOAD_WIFI:
                    break;
                case LISTEN_WIFI:
                    // Once the user has agreed to stream on mobile data for this audio, playback
                    // is forced at once. Otherwise the Wi-Fi warning opens, unless one is already
                    // showing.
                    if (mForceAudioPlayback) {
                        if (mAudio != null)
                            PlayerManager.getInstance(getActivity()).forceAudioPlayback(getActivity(), mAudio);
                    } else {
                        Activity activity = getActivity();
                        if (activity != null && (mAlertDialog == null || !mAlertDialog.isShowing()))
                            mAlertDialog = DialogUtils.showListenOnlyWifi(activity, mDialogCallback);
                    }

                    break;
                case BUFFERING:
                    // Scales the buffer percentage to the bar's current maximum. With max 100, 40%
                    // gives 40; once the maximum is a 600000 ms duration, 40% gives 240000.
                    float max = mProgressBar.getMax();
                    int progress = Math.round((status.getBufferPercent() / 100.0f) * max);
                    mProgressBar.setSecondaryProgress(progress);
                    break;
                case INITIALIZED:
                    mProgressView.setVisibility(View.VISIBLE);
                    mPlayPause.setVisibility(View.INVISIBLE);
                    break;
                default:
                    changePlayerControls(false);
                    break;
            }
        } else if (status.getAudioId() == mAudioId && status.getState() == null) {
            changePlayerControls(false);
        } else if (status.getState() == PlayerState.NO_CONNECTION) {
            changePlayerControls(false);
            Activity activity = getActivity();
            if (activity != null)
                Toast.makeText(getActivity(), getString(R.string.audio_offline_error), Toast.LENGTH_SHORT).show();
        }
    }

    public void onEventMainThread(AddSubscriptionJob.Response response) {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
        if (response.getStatus() != ResponseStatus.SUCCESS || (response.getStat() == Stat.ERROR)) {
            Toast.makeText(getActivity(), getString(R.string.player_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    public void onEventMainThread(DeleteSubscriptionJob.Response response) {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
        if (response.getStatus() != ResponseStatus.SUCCESS || (response.getStat() == Stat.ERROR)) {
            Toast.makeText(getActivity(), getString(R.string.player_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    public void onEventMainThread(DownloadChangedEvent event) {
        if (mAudio != null) {
            if (event.audio.getId().equals(mAudio.getId())) {
                mDownloadButton.updateState(event.audio.getStatus());
            }
        }
    }

    /**
     * Every call shows the play/pause button again and hides the spinner. isPlaying chooses the
     * pause or play artwork, description and background.
     */
    private void changePlayerControls(boolean isPlaying) {
        mPlayPause.setImageResource(isPlaying ? R.drawable.player_pause : R.drawable.player_play);
        mPlayPause.setContentDescription(isPlaying ? getString(R.string.pause_description) : getString(R.string.play_description));
        mPlayPause.setBackgroundResource(isPlaying ? R.drawable.radio_play_button : R.drawable.radio_play_button_orange);
        mPlayPause.setVisibility(View.VISIBLE);
        mProgressView.setVisibility(View.GONE);

        // On API 11 and below, the old drawable's bounds are copied onto the new progress
        // drawable. Newer versions swap the thumb as well.
        if (Constants.API_VERSION <= 11) {
            Rect bounder = mProgressBar.getProgressDrawable().getBounds();
            mProgressBar.setProgressDrawable(getResources().getDrawable(isPlaying ? R.drawable.listened_progress : R.drawable.listened_pause_progress));
            mProgressBar.getProgressDrawable().setBounds(bounder);
        } else {
            mProgressBar.setProgressDrawable(getResources().getDrawable(isPlaying ? R.drawable.listened_progress : R.drawable.listened_pause_progress));
            mProgressBar.setThumb(getResources().getDrawable(isPlaying ? R.drawable.player_seekbar_thumb : R.drawable.player_seekbar_paused_thumb));
        }
    }

    /**
     * Starts the loop only while the player reports PLAYING. Removing the callback first keeps
     * repeated calls from running two loops at once.
     */
    private void startProgressTimer() {
        Log.e("start timer");
        if (PlayerManager.getInstance(getActivity()).getPlayerState() == PlayerState.PLAYING) {
            mHandler.removeCallbacks(mProgressRunnable);
            mHandler.post(mProgressRunnable);
        }
    }

    private void stopProgressTimer() {
        Log.e("stop timer");
        mHandler.removeCallbacks(mProgressRunnable);
    }

    /**
     * Refreshes, then re-posts itself every PROGRESS_TIMER_PERIOD until stopProgressTimer removes
     * it.
     */
    private Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            updatePlaybackProgress();
            mHandler.postDelayed(this, PROGRESS_TIMER_PERIOD);
        }
    };

    /**
     * Position and duration are both in milliseconds. The maximum only changes for a positive
     * duration that differs from it. With duration 1800000 and position 90000, the bar sits at 5%
     * and reads the formatted 90000 ms.
     */
    private void updatePlaybackProgress() {
        int progress = PlayerManager.getInstance(getActivity()).getPlaybackProgress(mAudioId);
        int duration = PlayerManager.getInstance(getActivity()).getAudioDuration(mAudioId);

        if (duration > 0 && mProgressBar.getMax() != duration) {
            mProgressBar.setMax(duration);
            mDurationText.setText(GaltetroUtils.formatMilliseconds(duration));
        }
        if (mProgressBar != null)
            mProgressBar.setProgress(progress);

        if (mProgressText != null)
            mProgressText.setText(GaltetroUtils.formatMilliseconds(progress));
    }

    SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Runs for code-driven changes as well as drags, so the time text follows the bar in
            // both cases.
            mProgressText.setText(GaltetroUtils.formatMilliseconds(progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Stops polling so the loop does not move the thumb while the user drags it, and locks
            // the panel.
            stopProgressTimer();
            if (getParentFragment() != null)
                ((PlaylistFragment) getParentFragment()).disablePanel();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            PlayerManager pm = PlayerManager.getInstance(getActivity());
            // The bar value is sent to the player as a position. It is in milliseconds once the
            // maximum has been set to the duration; before that the maximum is still 100.
            pm.seekTo(seekBar.getProgress());
            startProgressTimer();

            if (getParentFragment() != null)
                ((PlaylistFragment) getParentFragment()).enablePanel();
        }
    };

    private void fillData(Audio audio) {
        // Each newly shown audio needs fresh consent on the Wi-Fi question.
        mForceAudioPlayback = false;
        mAudioTitle.setText(audio.getTitle());
        mPodcastTitle.setText(audio.getPodcasttitle());
        // A non-empty image value without "http" is loaded as a local file path. Any other
        // non-empty value goes to Picasso as a URL, and an empty value shows the placeholder.
        if (!TextUtils.isEmpty(mAudio.getImage()) && !mAudio.getImage().contains("http"))
            Picasso.with(getActivity()).load(new File(audio.getImage())).fit().centerCrop().placeholder(R.drawable.ic_avatar).into(mPodcastImage);
        else
            Picasso.with(getActivity()).load(TextUtils.isEmpty(audio.getImage()) ? null : audio.getImage()).fit().centerCrop().placeholder(R.drawable.ic_avatar).into(mPodcastImage);
        // Starts the podcast loader; mPodcast is filled in when it returns.
        loadPodcast(audio.getPodcastid());

        mDownloadButton.updateState(audio.getStatus());

        mProgressView.setVisibility(View.VISIBLE);
        mPlayPause.setVisibility(View.INVISIBLE);

        AudioCastManager audioCastManager = GaltetroApplication.getCastManager(getActivity());
        // While a cast session is connected, the speed and car-mode buttons are hidden. Otherwise
        // car mode is shown, and speed is shown where the player supports it.
        if (audioCastManager != null && audioCastManager.isConnected()) {
            mSpeedButton.setVisibility(View.GONE);
            mCarModeButton.setVisibility(View.GONE);
        } else {
            if (PlayerManager.getInstance(getActivity()).isSpeedChangeAvailable())
                mSpeedButton.setVisibility(View.VISIBLE);
            mCarModeButton.setVisibility(View.VISIBLE);
        }

        Activity activity = getActivity();
        if (activity != null) {
            PlayerState state = PlayerService.getPlayerState();
            // Replays the service's current state as a status for the shown audio, so the controls
            // are right without waiting for the next event. It also clears the spinner shown just
            // above, unless that state is PREPARED or INITIALIZED.
            onEventMainThread(new PlayerStatus(mAudioId, state));
            onPanelChanged(((PlayerContainer)getActivity()).isPanelExpanded());
        }
    }

    private void loadPodcast(long id) {
        Bundle bundle = new Bundle();
        bundle.putLong("id", id);
        // restartLoader makes sure a new id replaces any earlier podcast query.
        getLoaderManager().restartLoader(R.id.loader_player_podcast, bundle, this);
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {

    }

    @Override
    public void onPanelCollapsed(View panel) {
        onPanelChanged(false);
    }

    @Override
    public void onPanelExpanded(View panel) {
        onPanelChanged(true);
    }

    private void onPanelChanged(final boolean expanded){
        // Posted to the handler, so the timer and button changes run after the panel callback
        // returns. The activity check skips the cast update once the fragment is detached.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(expanded)
                    startProgressTimer();
                else
                    stopProgressTimer();
                Activity activity = getActivity();
                if (activity != null) {
                    AudioCastManager audioCastManager = GaltetroApplication.getCastManager(getActivity());
                    if (audioCastManager != null && audioCastManager.isConnected()) {
                        mSpeedButton.setVisibility(View.GONE);
                        mCarModeButton.setVisibility(View.GONE);
                    } else {
                        if (PlayerManager.getInstance(getActivity()).isSpeedChangeAvailable())
                            mSpeedButton.setVisibility(View.VISIBLE);
                        mCarModeButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public void onPanelAnchored(View panel) {

    }

    @Override
    public void onPanelHidden(View panel) {
        // A hidden panel shows no progress, so polling stops.
        stopProgressTimer();
    }

    public void showAnonymousMessage() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_anonymous_user, null);
        // The dialog's register button goes through the shared click listener, which calls logout
        // on the MainActivity.
        view.findViewById(R.id.registerButton).setOnClickListener(clickListener);
        new MaterialDialog.Builder(getActivity()).customView(view, true).build().show();
    }

    public void showProgress() {
        mProgress = new ProgressDialog(getActivity());
        mProgress.setMessage(getString(R.string.dialog_loading));
        mProgress.setIndeterminate(true);
        mProgress.setCancelable(false);
        mProgress.show();
    }

    /**
     * Handles the three buttons of the Wi-Fi-only dialog, and each one clears mAlertDialog so the
     * warning can open again. Accepting forces playback and sets mForceAudioPlayback for the
     * current audio.
     */
    private MaterialDialog.ButtonCallback mDialogCallback = new MaterialDialog.ButtonCallback() {


        @Override
        public void onPositive(MaterialDialog dialog) {
            if (mAudio != null)
                PlayerManager.getInstance(getActivity()).forceAudioPlayback(getActivity(), mAudio);
            mAlertDialog = null;
            mForceAudioPlayback = true;
        }

        @Override
        public void onNegative(MaterialDialog dialog) {
            mAlertDialog = null;
        }

        @Override
        public void onNeutral(MaterialDialog dialog) {
            // The neutral button opens the settings screen, where the Wi-Fi preference can be
            // changed.
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            getActivity().startActivity(intent);
            mAlertDialog = null;
        }
    };
}
