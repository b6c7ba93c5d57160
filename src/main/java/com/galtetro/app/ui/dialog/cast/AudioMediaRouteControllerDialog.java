/*
 * Shows a cast route controller dialog with the remote audio item's title, artist and first image,
 * plus a loading spinner that follows the remote player state. The constructor takes the shared
 * AudioCastManager, reads the current playback status and registers a consumer whose status and
 * metadata callbacks re-run updatePlayPauseState and updateMetadata. onStop and
 * onDetachedFromWindow unregister that consumer. onCreateMediaControlView inflates the custom
 * layout and binds the view fields through loadViews before filling them, because both update
 * methods write to those fields.
 */
package com.galtetro.app.ui.dialog.cast;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.MediaRouteControllerDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.images.WebImage;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.sample.castcompanionlibrary.cast.exceptions.CastException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.google.sample.castcompanionlibrary.utils.LogUtils;
import com.galtetro.app.R;
import com.galtetro.app.chomecast.AudioCastManager;
import com.squareup.picasso.Picasso;

public class AudioMediaRouteControllerDialog extends MediaRouteControllerDialog {
    private static final String TAG = LogUtils.makeLogTag(AudioMediaRouteControllerDialog.class);

    private ImageView mIcon;
    private TextView mTitle;
    private TextView mSubTitle;
    private ProgressBar mLoading;
    /**
     * Stream type of the last MediaInfo read by updateMetadata, used by updatePlayPauseState to
     * handle IDLE. It stays 0 until metadata has been read, and 0 falls to the default branch
     * there.
     */
    private int mStreamType;
    private boolean mClosed;

    /**
     * Last playback status read from the cast manager. It is refreshed before each
     * updatePlayPauseState call so the IDLE check inside that method sees the current value.
     */
    protected int mState;

    private AudioCastManager mCastManager;
    private VideoCastConsumerImpl castConsumerImpl;

    /**
     * This constructor never fetches the cast manager, so mCastManager stays null and
     * onCreateMediaControlView shows the no-media-info state.
     */
    public AudioMediaRouteControllerDialog(Context context, int theme) {
        super(context, theme);
    }

    public AudioMediaRouteControllerDialog(Context context) {
        super(context, R.style.CastDialog);
        try {
            // If getInstance throws, mCastManager stays null, no consumer is registered and the
            // dialog later shows the no-media-info state.
            mCastManager = AudioCastManager.getInstance();
            mState = mCastManager.getPlaybackStatus();
            castConsumerImpl = new VideoCastConsumerImpl() {

                @Override
                public void onRemoteMediaPlayerStatusUpdated() {
                    super.onRemoteMediaPlayerStatusUpdated();
                    // mState is updated before the call because updatePlayPauseState reads mState
                    // as well as its argument in the IDLE branch.
                    mState = mCastManager.getPlaybackStatus();
                    updatePlayPauseState(mState);
                }

                @Override
                public void onRemoteMediaPlayerMetadataUpdated() {
                    updateMetadata();
                }

            };
            // Registration lets remote updates reach this dialog. It is removed in onStop and
            // onDetachedFromWindow.
            mCastManager.addVideoCastConsumer(castConsumerImpl);
        } catch (CastException e) {
            LogUtils.LOGE(TAG, "Failed to update the content of dialog", e);
        } catch (IllegalStateException e) {
            LogUtils.LOGE(TAG, "Failed to update the content of dialog", e);
        }
    }

    @Override
    protected void onStop() {
        // The null check covers a constructor that failed before mCastManager was assigned.
        if (mCastManager != null) {
            mCastManager.removeVideoCastConsumer(castConsumerImpl);
        }
        super.onStop();
    }

    @Override
    public View onCreateMediaControlView(Bundle savedInstanceState) {
        View controls = getLayoutInflater().inflate(
                R.layout.custom_media_route_controller_controls_dialog, null, false);
        loadViews(controls);
        if (mCastManager == null) {
            hideControls(true, R.string.no_media_info);
            return controls;
        }
        // The status is read again because it may have changed between construction and the moment
        // the view is built.
        mState = mCastManager.getPlaybackStatus();
        updateMetadata();
        updatePlayPauseState(mState);
        return controls;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (castConsumerImpl != null) {
            mCastManager.removeVideoCastConsumer(castConsumerImpl);
        }
        mClosed = true;
    }

    private void loadViews(View controls) {
        mIcon = (ImageView) controls.findViewById(R.id.iconView);
        mTitle = (TextView) controls.findViewById(R.id.titleView);
        mSubTitle = (TextView) controls.findViewById(R.id.subTitleView);
        mLoading = (ProgressBar) controls.findViewById(R.id.loadingView);
        controls.setOnClickListener(clickListener);
    }

    /**
     * If the connection is transiently lost, the method hides the metadata views and stops. Any
     * other exception is logged and leaves info null, which leads to the no-media-info state.
     * Otherwise it stores the stream type, shows the views and fills them.
     */
    private void updateMetadata() {
        MediaInfo info = null;
        try {
            info = mCastManager.getRemoteMediaInformation();
        } catch (TransientNetworkDisconnectionException e) {
            hideControls(true, R.string.failed_no_connection_short);
            return;
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "Failed to get media information", e);
        }
        if (info == null) {
            hideControls(true, R.string.no_media_info);
        } else {
            mStreamType = info.getStreamType();

            hideControls(false, 0);

            MediaMetadata metadata = info.getMetadata();

            mTitle.setText(metadata.getString(MediaMetadata.KEY_TITLE));
            mSubTitle.setText(metadata.getString(MediaMetadata.KEY_ARTIST));

            // Only the first image is used. Picasso loads it asynchronously, centre-cropped to the
            // icon's size. With no images, mIcon keeps whatever it already showed.
            if (metadata.hasImages()) {
                WebImage img = metadata.getImages().get(0);
                Picasso.with(getContext()).load(img.getUrl()).centerCrop().fit().into(mIcon);
            }
        }
    }

    /**
     * Maps the player state to the spinner. PLAYING and PAUSED hide it, BUFFERING shows it, and
     * any other state hides it. IDLE hides it and, when playback finished, also hides the metadata
     * views.
     */
    private void updatePlayPauseState(int state) {
        switch (state) {
            case MediaStatus.PLAYER_STATE_PLAYING:
                adjustControlsVisibility(true);
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                adjustControlsVisibility(true);
                break;
            case MediaStatus.PLAYER_STATE_IDLE:
                setLoadingVisibility(false);

                // This compares mState, not the argument. Both callers pass mState, so the two are
                // equal here.
                if (mState == MediaStatus.PLAYER_STATE_IDLE && mCastManager.getIdleReason() ==
                        MediaStatus.IDLE_REASON_FINISHED) {
                    hideControls(true, R.string.no_media_info);
                    break;
                }

                switch (mStreamType) {
                    // Buffered stream
                    case 1:
                        setLoadingVisibility(false);
                        break;
                    // Live stream
                    case 2:
                        // For a live stream, both branches end with the spinner hidden.
                        if (mCastManager.getIdleReason() == MediaStatus.IDLE_REASON_CANCELED) {
                            adjustControlsVisibility(true);
                        } else {
                            setLoadingVisibility(false);
                        }
                        break;
                    default:
                        break;
                }

                break;
            case MediaStatus.PLAYER_STATE_BUFFERING:
                adjustControlsVisibility(false);
                break;
            default:
                setLoadingVisibility(false);
                break;
        }
    }

    /**
     * A true argument means play/pause is shown, so the spinner is hidden. A false argument shows
     * the spinner.
     */
    private void adjustControlsVisibility(boolean showPlayPlause) {
        setLoadingVisibility(!showPlayPlause);
    }

    private void setLoadingVisibility(boolean show) {
        mLoading.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Toggles only the icon, title and subtitle. The spinner's visibility is left as it is.
     */
    private void hideControls(boolean hide, int resId) {
        int visibility = hide ? View.GONE : View.VISIBLE;
        mIcon.setVisibility(visibility);
        mTitle.setVisibility(visibility);
        mSubTitle.setVisibility(visibility);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };

}
