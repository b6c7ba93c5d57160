/*
 * Shows a large-control player screen for the audio passed in the launching intent's "audio"
 * extra, and drives the shared PlayerManager and PlayList instances from its buttons and seek bar.
 * Between onStart and onStop a Handler reruns mProgressRunnable every second to pull position and
 * duration into the seek bar and time labels. EventBus delivers PlayerStatus, Action and
 * GetNextAudiosJob.Response events on the main thread; these switch the controls, change the
 * displayed audio, or append fetched audios to the playlist. fillData redraws the titles and
 * replays the player's current state through the PlayerStatus handler, and a mark-as-listened job
 * is queued once per audio after five minutes of playback.
 */
package com.galtetro.app.ui.player;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.R;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.audios.GetNextAudiosJob;
import com.galtetro.app.api.audios.MarkAsListenedAudioJob;
import com.galtetro.app.interfaces.SpeedChangedListener;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.player.Action;
import com.galtetro.app.player.PlayerManager;
import com.galtetro.app.player.PlayerState;
import com.galtetro.app.player.PlayerStatus;
import com.galtetro.app.playlist.PlayList;
import com.galtetro.app.ui.settings.SettingsActivity;
import com.galtetro.app.util.Constants;
import com.galtetro.app.util.DialogUtils;
import com.galtetro.app.util.GaltetroUtils;
import com.galtetro.app.widget.SpeedView;

import de.greenrobot.event.EventBus;

public class CarModeActivity extends AppCompatActivity implements View.OnTouchListener {

    /**
     * Milliseconds between progress refreshes; also the delay before the first refresh after
     * startProgressTimer.
     */
    private static final long PROGRESS_TIMER_PERIOD = 1000;

    /**
     * Audio currently displayed; it is replaced whenever the playlist moves, and may be null if
     * the intent carried no audio, which is why most handlers check it first.
     */
    private Audio mAudio;
    private Handler mHandler = new Handler();
    private ImageView mPlayPause;
    private SeekBar mSeekBar;
    private TextView mProgressText;
    private TextView mDurationText;
    /**
     * Held so a LISTEN_WIFI status does not stack a second dialog while one is showing; every
     * button callback in mDialogCallback sets it back to null.
     */
    private MaterialDialog mAlertDialog;
    private SpeedView mSpeedButton;
    private View mProgressBar;
    private View mNextTrack;
    private View mPreviousTrack;
    /**
     * True once the listened job has been queued for the current mAudio; fillData clears it for
     * each newly shown audio.
     */
    private boolean markAsListened;
    /**
     * Blocking dialog shown while more audios are being fetched; the response handler dismisses it
     * and sets it back to null.
     */
    private ProgressDialog mProgress;
    private TextView podcastTitle;
    private TextView audioTitle;

    /**
     * While the thumb is dragged the timer is stopped so periodic updates do not pull the thumb
     * back; on release the player seeks and the timer restarts.
     */
    SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress is in milliseconds once updatePlaybackProgress has set the max to the
            // duration; this also runs for programmatic setProgress calls, not only user drags.
            mProgressText.setText(GaltetroUtils.formatMilliseconds(progress));

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            stopProgressTimer();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            PlayerManager pm = PlayerManager.getInstance(CarModeActivity.this);
            pm.seekTo(seekBar.getProgress());
            mSpeedButton.reset();
            // Restarted only after seekTo, so the next refresh reads the new position.
            startProgressTimer();
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.back_normal_button:
                    finish();
                    break;
                case R.id.prev_track:
                    PlayerManager manager = PlayerManager.getInstance(CarModeActivity.this);
                    int progress = manager.getPlaybackProgress(mAudio.getId());
                    // Within the first 5000 ms, go to the previous audio if one exists, otherwise
                    // restart. For example, at 3000 ms it steps back; at 12000 ms it seeks to 0.
                    if (progress < 5 * DateUtils.SECOND_IN_MILLIS) {
                        Audio audio = PlayList.getInstance(CarModeActivity.this).getPreviousAudio();
                        if (audio != null) {
                            PlayerManager.getInstance(CarModeActivity.this).previous();
                            // mAudio is switched immediately to the playlist's previous audio, so
                            // the titles refresh without waiting for a player event.
                            mAudio = audio;
                            fillData();
                        } else {
                            PlayerManager.getInstance(CarModeActivity.this).seekTo(0);
                        }
                    } else {
                        PlayerManager.getInstance(CarModeActivity.this).seekTo(0);
                    }
                    break;
                case R.id.play_pause_button:
                    // Toggling is skipped when no audio was supplied.
                    if (mAudio != null)
                        PlayerManager.getInstance(CarModeActivity.this).togglePlayPause();
                    break;
                case R.id.next_track:
                    Audio audio = PlayList.getInstance(CarModeActivity.this).getNextAudio();
                    if (audio != null) {
                        PlayerManager.getInstance(CarModeActivity.this).next();
                        mAudio = audio;
                        fillData();
                    } else {
                        // At the end of the playlist, next() is still called when continuous play
                        // is on, leaving PlayerManager to handle running out of audios; otherwise
                        // the tap does nothing.
                        if (UserPreferences.isContinuousPlay(CarModeActivity.this)) {
                            PlayerManager.getInstance(CarModeActivity.this).next();
                        }
                    }
                    break;
                case R.id.seek_prev_10:
                    // Based on the seek bar position: at 25000 ms this gives 15000. Results of 0
                    // or below (for example from 8000 ms) are not clamped, and no seek happens.
                    int seekTo = mSeekBar.getProgress() - (int) (10 * DateUtils.SECOND_IN_MILLIS);
                    if (seekTo > 0)
                        PlayerManager.getInstance(CarModeActivity.this).seekTo(seekTo);
                    break;
                case R.id.seek_next_30:
                    // Adds 30000 ms with no upper bound here; the value goes to seekTo as is.
                    seekTo = mSeekBar.getProgress() + (int) (30 * DateUtils.SECOND_IN_MILLIS);
                    PlayerManager.getInstance(CarModeActivity.this).seekTo(seekTo);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_car_mode);


        // Assumes the intent has extras; the same bundle also supplies the "speed" float.
        mAudio = (Audio) getIntent().getExtras().getParcelable("audio");

        // Views are bound and listeners attached only when an audio was supplied; without one the
        // screen stays inert.
        if (mAudio != null) {
            podcastTitle = (TextView) findViewById(R.id.podcast_title);
            audioTitle = (TextView) findViewById(R.id.audio_title);
            mPlayPause = (ImageView) findViewById(R.id.play_pause_button);
            mProgressText = (TextView) findViewById(R.id.progress_text);
            mDurationText = (TextView) findViewById(R.id.duration_text);
            mSeekBar = (SeekBar) findViewById(R.id.progress_bar);
            mSeekBar.setOnSeekBarChangeListener(mSeekBarListener);
            mProgressBar = findViewById(R.id.progressBar);
            // Placeholder maximum until updatePlaybackProgress learns a positive duration and
            // replaces it.
            mSeekBar.setMax(100);
            mNextTrack = findViewById(R.id.next_track);
            mPreviousTrack = findViewById(R.id.prev_track);
            mSpeedButton = (SpeedView) findViewById(R.id.speed_mode_audio);
            // Bundle.getFloat yields 0 when "speed" is absent.
            mSpeedButton.setSpeed(getIntent().getExtras().getFloat("speed"));
            mSpeedButton.setOnSpeedChanged(onSpeedChange);
            mPlayPause.setOnClickListener(clickListener);
            findViewById(R.id.back_normal_button).setOnClickListener(clickListener);
            findViewById(R.id.seek_prev_10).setOnClickListener(clickListener);
            findViewById(R.id.seek_next_30).setOnClickListener(clickListener);
            mNextTrack.setOnClickListener(clickListener);
            mPreviousTrack.setOnClickListener(clickListener);
            fillData();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The timer and bus registration are paired with the teardown in onStop. If playback moved
        // to another audio while the screen was stopped, the playlist's current audio is shown
        // instead.
        startProgressTimer();
        EventBus.getDefault().register(this);
        GaltetroUtils.startTrackServices(this, getClass().getName());
        Audio audio = PlayList.getInstance(this).getCurentAudio();
        if (audio != null && mAudio != null && !audio.getId().equals(mAudio.getId())) {
            mAudio = audio;
            fillData();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        stopProgressTimer();
        EventBus.getDefault().unregister(this);
        GaltetroUtils.stopTrackServices(this);
    }

    private void stopProgressTimer() {
        // Removing the pending callback ends the loop, because the runnable only keeps going by
        // reposting itself.
        mHandler.removeCallbacks(mProgressRunnable);
    }

    private Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            updatePlaybackProgress();
            // Reposts itself to form a fixed-period loop on mHandler.
            mHandler.postDelayed(this, PROGRESS_TIMER_PERIOD);
        }
    };

    /**
     * Shows the play or pause icon and description, hides the loading spinner, and swaps the seek
     * bar drawables to the playing or paused style.
     */
    private void changePlayerControls(boolean isPlaying) {
        mPlayPause.setImageResource(isPlaying ? R.drawable.ic_av_pause_car : R.drawable.ic_av_play_arrow_car);
        mPlayPause.setContentDescription(isPlaying ? getString(R.string.pause_description) : getString(R.string.play_description));
        mPlayPause.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        // On API 13 and below only the progress drawable is swapped, with the old bounds copied
        // onto it; newer versions also swap the thumb.
        if (Constants.API_VERSION <= 13) {
            // keep the previous drawable bounds when swapping the progress drawable
            Rect bounds = mSeekBar.getProgressDrawable().getBounds();
            mSeekBar.setProgressDrawable(getResources().getDrawable(isPlaying ? R.drawable.listened_progress : R.drawable.listened_pause_progress));
            mSeekBar.getProgressDrawable().setBounds(bounds);
        } else {
            mSeekBar.setProgressDrawable(getResources().getDrawable(!isPlaying ? R.drawable.listened_pause_progress : R.drawable.listened_progress));
            mSeekBar.setThumb(getResources().getDrawable(isPlaying ? R.drawable.player_seekbar_thumb : R.drawable.player_seekbar_paused_thumb));
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets touches continue to the view's normal handling.
        return false;
    }

    public void onEventMainThread(PlayerStatus status) {
        // Statuses for other audios are ignored; fillData also calls this directly to replay the
        // current state.
        if (mAudio != null && status.getAudioId() == mAudio.getId()) {
            if (status.getState() != null) {
                switch (status.getState()) {
                    case PLAYING:
                        changePlayerControls(true);
                        updateNavigationButtons();
                        return;
                    case BUFFERING:
                        float max = (float) mSeekBar.getMax();
                        // Scales the buffer percentage to the seek bar range. For example, 40 with
                        // a max of 300000 gives 120000.
                        int progress = Math.round((status.getBufferPercent() / (float) 100) * max);
                        mSeekBar.setSecondaryProgress(progress);
                        return;
                    case LISTEN_WIFI:
                        if (this != null && (mAlertDialog == null || !mAlertDialog.isShowing())) {
                            mAlertDialog = DialogUtils.showListenOnlyWifi(this, mDialogCallback);
                        }
                        return;
                    case INITIALIZED:
                        // INITIALIZED and PREPARED show the spinner in place of the button until a
                        // PLAYING or stopped-type status arrives.
                        mProgressBar.setVisibility(View.VISIBLE);
                        mPlayPause.setVisibility(View.INVISIBLE);
                        return;
                    case PREPARED:
                        mProgressBar.setVisibility(View.VISIBLE);
                        mPlayPause.setVisibility(View.INVISIBLE);
                        return;
                    case PAUSE:
                        changePlayerControls(false);
                        return;
                    case STOP:
                        changePlayerControls(false);
                        return;
                    case ERROR:
                        changePlayerControls(false);
                        if (this != null)
                            DialogUtils.showPlayingError(this);
                        return;
                    default:
                        // Any other state shows paused controls; a null state changes nothing.
                        changePlayerControls(false);
                }
            }
        }
    }

    public void onEventMainThread(GetNextAudiosJob.Response response) {
        // Closes the loading dialog opened by the LOAD_MORE_AUDIOS confirmation.
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
        // On a connection error a toast is shown; for other statuses, any returned audios are
        // appended to the playlist and no message appears.
        if (response.getStatus() == ResponseStatus.CONNECTION_ERROR)
            Toast.makeText(this, getString(R.string.player_connection_error), Toast.LENGTH_SHORT).show();
        else if (response.getData() != null) {
            PlayList.getInstance(this).addAudios(response.getData());
        }
    }

    public void onEventMainThread(Action action) {
        switch (action) {
            case PREVIOUS:
            case NEXT:
                // After PREVIOUS or NEXT the playlist already points at the new audio, so it is
                // read back here.
                mAudio = PlayList.getInstance(this).getCurentAudio();
                if (mAudio != null) {
                    fillData();
                }
                break;
            case LOAD_MORE_AUDIOS:
                // Asks before fetching more. On OK a non-cancelable progress dialog appears and a
                // GetNextAudiosJob keyed to the current audio id is queued; its response arrives
                // in the handler above.
                new MaterialDialog
                        .Builder(this)
                        .title(getString(R.string.continuous_playback_title))
                        .content(getString(R.string.load_more_audios))
                        .positiveText(getString(R.string.ok))
                        .negativeText(getString(R.string.cancel))
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                super.onPositive(dialog);
                                showProgress();
                                GaltetroJobManager.getInstance(CarModeActivity.this).addJob(
                                        new GetNextAudiosJob(CarModeActivity.this, mAudio.getId()));
                            }
                        })
                        .show();
                // Clears every sticky event on the default bus right after the dialog is shown,
                // without waiting for the user's answer.
                EventBus.getDefault().removeAllStickyEvents();
                break;
            case AUDIO_ADDED:
                Audio audio = PlayList.getInstance(this).getCurentAudio();
                // Switches only when the playlist's current audio differs from the one shown.
                if (audio != null && !audio.getId().equals(mAudio.getId())) {
                    mAudio = audio;
                    fillData();
                }
                break;
        }
    }

    private void startProgressTimer() {
        // Removing first means repeated starts never run two loops at once.
        mHandler.removeCallbacks(mProgressRunnable);
        mHandler.postDelayed(mProgressRunnable, PROGRESS_TIMER_PERIOD);
    }

    private void updatePlaybackProgress() {
        if (mAudio != null) {
            int nProgress = PlayerManager.getInstance(this).getPlaybackProgress(mAudio.getId());
            int duration = PlayerManager.getInstance(this).getAudioDuration(mAudio.getId());
            // The max and duration label change only when a positive duration differs from the
            // current max, so the placeholder 100 stays until the player reports a duration.
            if (duration > 0 && mSeekBar.getMax() != duration) {
                mSeekBar.setMax(duration);
                mDurationText.setText(GaltetroUtils.formatMilliseconds(duration));
            }
            mSeekBar.setProgress(nProgress);
            mProgressText.setText(GaltetroUtils.formatMilliseconds(nProgress));

            // 5 * 60000 = 300000 ms, so the job is queued once playback passes five minutes; the
            // flag is cleared by fillData when the screen switches to another audio.
            if (!markAsListened && nProgress > 5 * DateUtils.MINUTE_IN_MILLIS) {
                GaltetroJobManager.getInstance(this).addJob(new MarkAsListenedAudioJob(this, mAudio));
                markAsListened = true;
            }
        }
    }

    public void fillData() {
        // The flag is cleared synchronously, before the posted render, so the next progress tick
        // already counts toward the new audio.
        markAsListened = false;
        // Posted to the handler so the render runs after the current event or click finishes.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAudio != null) {
                    audioTitle.setText(mAudio.getTitle());
                    podcastTitle.setText(mAudio.getPodcasttitle());
                    PlayerState state = PlayerManager.getInstance(CarModeActivity.this).getPlayerState();
                    // The player state is global; wrapping it with mAudio's id makes it pass the
                    // id check in the PlayerStatus handler, so the controls match the new audio.
                    onEventMainThread(new PlayerStatus(mAudio.getId(), state));
                }
            }
        });
    }

    /**
     * Every button clears mAlertDialog so a later LISTEN_WIFI status can show the dialog again.
     * Neutral opens settings, and positive forces playback of the current audio.
     */
    private MaterialDialog.ButtonCallback mDialogCallback = new MaterialDialog.ButtonCallback() {
        @Override
        public void onNeutral(MaterialDialog materialDialog) {
            Intent i = new Intent(CarModeActivity.this, SettingsActivity.class);
            startActivity(i);
            mAlertDialog = null;
        }

        @Override
        public void onNegative(MaterialDialog materialDialog) {
            mAlertDialog = null;
        }

        @Override
        public void onPositive(MaterialDialog materialDialog) {
            if (mAudio != null) {
                PlayerManager.getInstance(CarModeActivity.this).forceAudioPlayback(CarModeActivity.this, mAudio);
            }
            mAlertDialog = null;
        }
    };

    /*
   * RESPONSIVE NAVIGATION BUTTONS
   */
    public void updateNavigationButtons() {
        // With continuous play the next button is always enabled and clickable; otherwise only
        // clickability follows PlayList.hasNext, and the enabled state is left as it was.
        if (UserPreferences.isContinuousPlay(this)) {
            mNextTrack.setEnabled(true);
            mNextTrack.setClickable(true);
        } else {
            mNextTrack.setClickable(PlayList.getInstance(this).hasNext());
        }
    }

    public void showProgress(){
        mProgress = new ProgressDialog(this);
        mProgress.setMessage(getString(R.string.dialog_loading));
        mProgress.setIndeterminate(true);
        // Cannot be dismissed by the user; only the GetNextAudiosJob response handler closes it.
        mProgress.setCancelable(false);
        mProgress.show();
    }

    SpeedChangedListener onSpeedChange = new SpeedChangedListener() {
        @Override
        public void onSpeedChange(Action action) {
            // Ignores the action argument and applies whatever value the speed view currently
            // holds.
            PlayerManager.getInstance(CarModeActivity.this).changeSpeed(mSpeedButton.getSpeedValue());

        }
    };
}
