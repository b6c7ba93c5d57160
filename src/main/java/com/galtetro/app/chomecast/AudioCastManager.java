package com.galtetro.app.chomecast;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.sample.castcompanionlibrary.cast.exceptions.CastException;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import org.json.JSONObject;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The app's cast manager: one per process, built by {@link #initialize}. It keeps the consumers
 * that follow the cast session and the state of the media sent to the Cast device. Every remote
 * call needs a connected device and throws {@link NoConnectionException} without one, so the
 * callers keep playing locally.
 */
public class AudioCastManager {

    private static AudioCastManager sInstance;

    private Context mContext;
    private final String mApplicationId;
    private final Class<?> mTargetActivity;
    private final String mDataNamespace;
    private int mCapabilities;

    private final Set<VideoCastConsumerImpl> mVideoConsumers = new CopyOnWriteArraySet<>();
    private GaltetroCastConsumer mGaltetroCastConsumer;

    // Name of the Cast device of the current session, null while none is connected.
    private String mDeviceName;

    // The media sent to the device and its playback state.
    private MediaInfo mRemoteMediaInformation;
    private int mState = MediaStatus.PLAYER_STATE_IDLE;
    private int mIdleReason = MediaStatus.IDLE_REASON_NONE;
    private long mMediaPosition;
    private double mVolume = 1.0;

    private AudioCastManager(Context context, String applicationId, Class<?> targetActivity, String dataNamespace) {
        mContext = context;
        mApplicationId = applicationId;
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

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * @param capabilities features (debugging 1, lock screen 2, notification 4) or'ed together
     */
    public void enableFeatures(int capabilities) {
        mCapabilities = capabilities;
    }

    /**
     * Sets up the menu item of the cast button. Like the media route button, it is shown only
     * while there is a Cast device to talk to.
     */
    public MenuItem addMediaRouterButton(Menu menu, int menuResourceId) {
        MenuItem mediaRouteMenuItem = menu.findItem(menuResourceId);
        mediaRouteMenuItem.setVisible(isConnected());
        return mediaRouteMenuItem;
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

    public boolean isConnected() {
        return mDeviceName != null;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * @return one of the MediaStatus.PLAYER_STATE_* values
     */
    public int getPlaybackStatus() {
        return mState;
    }

    /**
     * @return why the player is idle, one of the MediaStatus.IDLE_REASON_* values
     */
    public int getIdleReason() {
        return mIdleReason;
    }

    public MediaInfo getRemoteMediaInformation() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return mRemoteMediaInformation;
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
        mRemoteMediaInformation = media;
        mMediaPosition = position;
        for (VideoCastConsumerImpl consumer : mVideoConsumers) {
            consumer.onRemoteMediaPlayerMetadataUpdated();
        }
        updatePlaybackStatus(autoPlay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
    }

    public boolean isRemoteMediaLoaded() throws TransientNetworkDisconnectionException, NoConnectionException {
        return isRemoteAudioPaused() || isRemoteAudioPlaying();
    }

    public boolean isRemoteAudioPlaying() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return mState == MediaStatus.PLAYER_STATE_BUFFERING || mState == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public boolean isRemoteAudioPaused() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return mState == MediaStatus.PLAYER_STATE_PAUSED;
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
        mMediaPosition = position;
        updatePlaybackStatus(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
    }

    public long getCurrentMediaPosition() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return mMediaPosition;
    }

    public long getMediaDuration() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return mRemoteMediaInformation != null ? mRemoteMediaInformation.getStreamDuration() : 0;
    }

    /**
     * Changes the device volume by delta, kept within 0 and 1.
     */
    public void incrementVolume(double delta) throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        mVolume = Math.max(0.0, Math.min(1.0, mVolume + delta));
    }

    private void updatePlaybackStatus(int state, int idleReason) {
        mState = state;
        mIdleReason = idleReason;
        for (VideoCastConsumerImpl consumer : mVideoConsumers) {
            consumer.onRemoteMediaPlayerStatusUpdated();
        }
    }

    private void checkConnectivity() throws TransientNetworkDisconnectionException, NoConnectionException {
        if (!isConnected()) {
            throw new NoConnectionException();
        }
    }

    private void checkRemoteMedia() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        if (mRemoteMediaInformation == null) {
            throw new CastException("No media loaded on the Cast device");
        }
    }
}
