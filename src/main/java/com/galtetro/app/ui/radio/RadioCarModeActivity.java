/*
 * Shows a car-mode screen for one radio passed in the intent under the "radio" key, with a
 * play/pause button and a back button. While the activity is started, it listens on EventBus for
 * RadioStatus events and redraws the controls for those that match this radio's id. fillData seeds
 * the same handler with the player's current state, so the screen is correct before any event
 * arrives. A wifi-only status opens a dialog whose buttons force playback, dismiss, or open
 * settings.
 */
package com.galtetro.app.ui.radio;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.R;
import com.galtetro.app.model.Radio;
import com.galtetro.app.player.PlayerManager;
import com.galtetro.app.player.PlayerState;
import com.galtetro.app.player.RadioStatus;
import com.galtetro.app.ui.settings.SettingsActivity;
import com.galtetro.app.util.DialogUtils;
import com.galtetro.app.util.GaltetroUtils;

import de.greenrobot.event.EventBus;

public class RadioCarModeActivity extends AppCompatActivity implements View.OnTouchListener {

    private static final long PROGRESS_TIMER_PERIOD = 1000;

    private Handler mHandler = new Handler();

    private Radio mRadio;

    private TextView mRadioTitle;
    private TextView mRadioCategory;
    private ImageView mPlayPause;
    private View mProgressBar;

    private MaterialDialog mAlertDialog;

    /**
     * Shared by the play/pause and back buttons; play/pause toggles only when a radio was loaded.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.play_pause_button:
                    if (mRadio != null) {
                        PlayerManager.getInstance(RadioCarModeActivity.this).togglePlayPauseRadio(mRadio);
                    }
                    break;

                case R.id.back_normal_button:
                    finish();
                    break;
            }
        }
    };

    /**
     * Each button clears mAlertDialog so a later LISTEN_WIFI status can show the dialog again.
     */
    private MaterialDialog.ButtonCallback mDialogCallback = new MaterialDialog.ButtonCallback() {
        @Override
        public void onPositive(MaterialDialog materialDialog) {
            if (mRadio != null) {
                // Positive forces playback of this radio through the player manager.
                PlayerManager.getInstance(RadioCarModeActivity.this).forceRadioPlayback(mRadio);
            }
            mAlertDialog = null;
        }

        @Override
        public void onNegative(MaterialDialog materialDialog) {
            mAlertDialog = null;
        }

        @Override
        public void onNeutral(MaterialDialog materialDialog) {
            // Neutral opens settings; this screen stays underneath.
            Intent intent = new Intent(RadioCarModeActivity.this, SettingsActivity.class);
            startActivity(intent);
            mAlertDialog = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio_car_mode);

        // If the extra is absent, the views are never bound or wired; onEventMainThread checks
        // mRadio first, so it never touches those unbound views.
        mRadio = getIntent().getExtras().getParcelable("radio");

        if(mRadio != null){
            mRadioTitle = (TextView) findViewById(R.id.radioTitle);
            mRadioCategory = (TextView) findViewById(R.id.radioCategory);
            mPlayPause = (ImageView) findViewById(R.id.play_pause_button);
            mProgressBar = findViewById(R.id.progressBar);

            mPlayPause.setOnClickListener(clickListener);
            findViewById(R.id.back_normal_button).setOnClickListener(clickListener);

            fillData();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so status events are handled only between onStart and
        // onStop.
        EventBus.getDefault().register(this);
        GaltetroUtils.startTrackServices(this, getClass().getName());
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        GaltetroUtils.stopTrackServices(this);
    }

    /**
     * Returns false, so touch events are never consumed here.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
    /***************************************************************
     * Events
     * *************************************************************
     */
    public void onEventMainThread(RadioStatus status) {
        // Statuses for any other audio id are ignored, as are those with no state.
        if (mRadio != null && status.getAudioId() == mRadio.getId()) {
            if (status.getState() != null) {
                switch (status.getState()) {
                    case PLAYING:
                        changePlayerControls(true);
                        break;
                    case PAUSE:
                        changePlayerControls(false);
                        break;
                    case STOP:
                        changePlayerControls(false);
                        break;
                    // While buffering or prepared, the spinner replaces the button; INVISIBLE
                    // keeps the button's layout space so the screen does not shift.
                    case BUFFERING:
                        mProgressBar.setVisibility(View.VISIBLE);
                        mPlayPause.setVisibility(View.INVISIBLE);
                        break;
                    case PREPARED:
                        mProgressBar.setVisibility(View.VISIBLE);
                        mPlayPause.setVisibility(View.INVISIBLE);
                        break;
                    case UNINITIALIZED:
                        changePlayerControls(false);
                        break;
                    case ERROR:
                        changePlayerControls(false);
                        DialogUtils.showPlayingError(this);
                        break;
                    // Shows the dialog only if none is showing, then falls through to default, so
                    // the spinner also replaces the button.
                    case LISTEN_WIFI:
                        if (mAlertDialog == null || !mAlertDialog.isShowing()) {
                            mAlertDialog = DialogUtils.showListenOnlyWifi(this, mDialogCallback);
                        }
                    default:
                        mProgressBar.setVisibility(View.VISIBLE);
                        mPlayPause.setVisibility(View.INVISIBLE);
                        break;
                }
            }
        }
    }

    /**
     * Hides the spinner and shows the button with the pause icon while playing and the play icon
     * otherwise.
     */
    private void changePlayerControls(boolean isPlaying){
        mProgressBar.setVisibility(View.GONE);
        mPlayPause.setImageResource(isPlaying ? R.drawable.ic_av_pause_car : R.drawable.ic_av_play_arrow_car);
        mPlayPause.setVisibility(View.VISIBLE);
    }

    private void fillData(){
        // Posted so it runs after onCreate returns; it calls onEventMainThread directly with a
        // status built from the player's current state, which needs no EventBus registration.
        mHandler.post(new Runnable() {
                @Override
                public void run() {
                mRadioTitle.setText(mRadio.getTitle());
                mRadioCategory.setText(mRadio.getSubcategory());

                PlayerState state = PlayerManager.getInstance(RadioCarModeActivity.this).getPlayerState();
                onEventMainThread(new RadioStatus(mRadio.getId(), state));
            }
        });
    }
}
