package com.galtetro.app.chomecast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.MediaRouteDialogFactory;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.sample.castcompanionlibrary.cast.BaseCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.sample.castcompanionlibrary.cast.exceptions.CastException;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.galtetro.app.ui.dialog.cast.AudioMediaRouteDialogFactory;

import org.json.JSONObject;

/**
 * The app's cast manager: one per process, built by {@link #initialize}. It keeps the consumers
 * that follow the cast session and drives the media on the connected Cast device. Every remote
 * call needs a connected device and throws {@link NoConnectionException} without one, so the
 * callers keep playing locally.
 */
public class AudioCastManager extends BaseCastManager {

    private static AudioCastManager sInstance;

    private final Class<?> mTargetActivity;
    private final String mDataNamespace;
    private int mCapabilities;

    private GaltetroCastConsumer mGaltetroCastConsumer;

    // The device's metadata and status reach the consumers after the call that changed them, as a
    // receiver's messages do.
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private AudioCastManager(Context context, String applicationId, Class<?> targetActivity, String dataNamespace) {
        super(context, applicationId);
        mTargetActivity = targetActivity;
        mDataNamespace = dataNamespace;
    }

    /**
     * Builds the manager the first time; later calls return the same one.
     *
     * @param applicationId   the receiver application id on the Cast device
     * @param targetActivity  activity opened from the cast controls, null for none
     * @param dataNamespace   custom data channel namespace, null for none
     */
    public static synchronized AudioCastManager initialize(Context context, String applicationId, Class<?> targetActivity, String dataNamespace) {
        if (sInstance == null) {
            sInstance = new AudioCastManager(context, applicationId, targetActivity, dataNamespace);
        }
        return sInstance;
    }

    /**
     * @throws CastException if {@link #initialize} has not been called yet
     */
    public static AudioCastManager getInstance() throws CastException {
        if (sInstance == null) {
            throw new CastException("No AudioCastManager instance was built, you need to build one first");
        }
        return sInstance;
    }

    /**
     * @param capabilities features (debugging 1, lock screen 2, notification 4) or'ed together
     */
    public void enableFeatures(int capabilities) {
        mCapabilities = capabilities;
    }

    /**
     * The cast button shows the app's controller dialog for a connected device.
     */
    @Override
    protected MediaRouteDialogFactory getMediaRouteDialogFactory() {
        return new AudioMediaRouteDialogFactory();
    }

    public void addVideoCastConsumer(VideoCastConsumerImpl listener) {
        if (listener != null) {
            mVideoConsumers.add(listener);
            if (listener instanceof GaltetroCastConsumer) {
                mGaltetroCastConsumer = (GaltetroCastConsumer) listener;
            }
        }
    }

    public void removeVideoCastConsumer(VideoCastConsumerImpl listener) {
        if (listener != null) {
            mVideoConsumers.remove(listener);
            if (listener == mGaltetroCastConsumer) {
                mGaltetroCastConsumer = null;
            }
        }
    }

    /**
     * The consumer that moves the player's playback to the Cast device, null until one is added.
     */
    public GaltetroCastConsumer getGaltetroCastConsumer() {
        return mGaltetroCastConsumer;
    }

    /**
     * @return one of the MediaStatus.PLAYER_STATE_* values
     */
    public int getPlaybackStatus() {
        return isConnected() ? getCastDevice().getPlayerState() : MediaStatus.PLAYER_STATE_IDLE;
    }

    /**
     * @return why the player is idle, one of the MediaStatus.IDLE_REASON_* values
     */
    public int getIdleReason() {
        return isConnected() ? getCastDevice().getIdleReason() : MediaStatus.IDLE_REASON_NONE;
    }

    public MediaInfo getRemoteMediaInformation() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return getCastDevice().getMedia();
    }

    public void loadMedia(MediaInfo media, boolean autoPlay) throws TransientNetworkDisconnectionException, NoConnectionException {
        loadMedia(media, autoPlay, 0, null);
    }

    /**
     * @param position   start position in milliseconds
     * @param customData data the receiver gets along with the media, may be null
     */
    public void loadMedia(MediaInfo media, boolean autoPlay, int position, JSONObject customData) throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        getCastDevice().load(media, position);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (VideoCastConsumerImpl consumer : mVideoConsumers) {
                    consumer.onRemoteMediaPlayerMetadataUpdated();
                }
            }
        });
        updatePlaybackStatus(autoPlay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
    }

    public boolean isRemoteMediaLoaded() throws TransientNetworkDisconnectionException, NoConnectionException {
        return isRemoteAudioPaused() || isRemoteAudioPlaying();
    }

    public boolean isRemoteAudioPlaying() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return getPlaybackStatus() == MediaStatus.PLAYER_STATE_BUFFERING || getPlaybackStatus() == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public boolean isRemoteAudioPaused() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return getPlaybackStatus() == MediaStatus.PLAYER_STATE_PAUSED;
    }

    public void play() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkRemoteMedia();
        updatePlaybackStatus(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
    }

    public void pause() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        pause(null);
    }

    /**
     * @param customData data the receiver gets along with the command, may be null
     */
    public void pause(JSONObject customData) throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkRemoteMedia();
        updatePlaybackStatus(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
    }

    public void stop() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkRemoteMedia();
        updatePlaybackStatus(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED);
    }

    /**
     * @param position milliseconds from the start of the media
     */
    public void seekAndPlay(int position) throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkRemoteMedia();
        getCastDevice().load(getCastDevice().getMedia(), position);
        updatePlaybackStatus(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
    }

    public long getCurrentMediaPosition() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return getCastDevice().getPosition();
    }

    public long getMediaDuration() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return getCastDevice().getMedia() != null ? getCastDevice().getMedia().getStreamDuration() : 0;
    }

    /**
     * Changes the device volume by delta, kept within 0 and 1.
     */
    public void incrementVolume(double delta) throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        getCastDevice().setVolume(Math.max(0.0, Math.min(1.0, getCastDevice().getVolume() + delta)));
    }

    private void updatePlaybackStatus(int state, int idleReason) {
        getCastDevice().setPlayerState(state, idleReason);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (VideoCastConsumerImpl consumer : mVideoConsumers) {
                    consumer.onRemoteMediaPlayerStatusUpdated();
                }
            }
        });
    }

    private void checkConnectivity() throws TransientNetworkDisconnectionException, NoConnectionException {
        if (!isConnected()) {
            throw new NoConnectionException();
        }
    }

    private void checkRemoteMedia() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        if (getCastDevice().getMedia() == null) {
            throw new CastException("No media loaded on the Cast device");
        }
    }
}
