/*
 * Abstract base for players that run inside an Android Service and play one track at a time. It
 * manages Wi-Fi and partial wake locks, audio focus, the media notification, and the lock-screen
 * remote control client, and sends audio and radio to a cast device when one is connected.
 * Subclasses supply the playback itself through getState, play, pause, resume, getCurrentPosition
 * and getAudioDuration. One Handler runs two delayed runnables that share mCurrentTrack:
 * mWifiChecker retries playback once Wi-Fi returns, and markAsListenedRunnable queues server jobs
 * once more than 5% of an Audio has played. The constructor registers with EventBus, so release()
 * must be called to unregister.
 */
package com.galtetro.app.player;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galtetro.app.GaltetroApplication;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.audios.MarkAsListenedAudioJob;
import com.galtetro.app.api.audios.MarkAsReadAudioJob;
import com.galtetro.app.chomecast.AudioCastManager;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.Radio;
import com.galtetro.app.model.Track;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.player.notification.NotificationHelper;
import com.galtetro.app.player.remote.MediaButtonHelper;
import com.galtetro.app.player.remote.MusicIntentReceiver;
import com.galtetro.app.player.remote.RemoteControlClientCompat;
import com.galtetro.app.player.remote.RemoteControlHelper;
import com.galtetro.app.playlist.PlayList;
import com.galtetro.app.util.GaltetroUtils;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

/**
 * Base class for players that are able to play different types of multimedia tracks.
 * <p/>
 */
public abstract class TrackPlayer<T extends Track> implements IPlayer<T>, MusicFocusable {

    /**
     * Caps how many times mWifiChecker reschedules itself. The post-increment compares the old
     * counter value, so a counter starting at 0 allows ten reschedules; this class never resets
     * the counter.
     */
    private static final int WIFI_ATTEMPTS = 10;
    /**
     * Delay between Wi-Fi checks. With ten attempts this gives roughly 50 seconds of retrying.
     */
    public static final long WIFI_CHECKER_PERIOD = 5000;
    /**
     * Delay before markAsListenedRunnable checks again when the track has not yet passed 5%.
     */
    protected static final long MARK_AS_LISTENER_PERIOD = 10000;

    protected AudioFocusHelper mAudioFocusHelper;
    private ComponentName mMediaButtonReceiverComponent;
    protected RemoteControlClientCompat mRemoteControlClientCompat;
    private AudioManager mAudioManager;
    protected WifiManager.WifiLock mWifiLock;
    protected PowerManager.WakeLock mWakeLock;
    protected T mCurrentTrack;
    protected final NotificationHelper mNotification;
    protected Context mContext;
    protected Service mService;
    protected Handler mHandler;
    protected boolean isForcePlayback;
    private boolean callInterrupted;
    public int mWifiAttemps;
    /**
     * Retries the last track after a network drop, and only while the player sits in PAUSE or
     * STOP. Otherwise it reposts itself until the attempt cap is reached or mCurrentTrack becomes
     * null.
     */
    public Runnable mWifiChecker = new Runnable() {
        @Override
        public void run() {
            // Replays with the last stored force flag. stopWifiTimers then removes any copy of
            // this runnable still queued.
            if (GaltetroUtils.isWifiOn(mContext) && GaltetroUtils.hasConnectivity(mContext) && mCurrentTrack != null && (getState() == PlayerState.PAUSE || getState() == PlayerState.STOP)) {
                play(mCurrentTrack, isForcePlayback); // play again the last track
                stopWifiTimers();
            } else if (mCurrentTrack != null && WIFI_ATTEMPTS > mWifiAttemps++) {
                mHandler.postDelayed(mWifiChecker, WIFI_CHECKER_PERIOD);
            }
        }
    };

    private AudioCastManager mCastManager;

    protected abstract void buildNotification(T track, boolean allowDiscard);

    protected abstract void loadRemoteControlImage(T track);

    private UserPreferences userPreferences;

    public TrackPlayer(Context context, Service service) {
        this.mContext = context;
        this.mService = service;
        this.mHandler = new Handler();
        this.isForcePlayback = false;
        // The full Wi-Fi lock keeps the radio up while streaming, and the partial wake lock keeps
        // the CPU running with the screen off. adquireWifiLock and releaseWifiLock take and drop
        // both locks together.
        this.mWifiLock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        mWakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, (TrackPlayer.class).getName() + ".lock");
        // Below API 8 the helper stays null, which is why every focus call checks for null.
        if (Build.VERSION.SDK_INT >= 8)
            mAudioFocusHelper = new AudioFocusHelper(mContext.getApplicationContext(), this);
        mNotification = new NotificationHelper(context, mService);
        mMediaButtonReceiverComponent = new ComponentName(mContext, MusicIntentReceiver.class);
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mCastManager = GaltetroApplication.getCastManager(mContext);
        this.userPreferences = new UserPreferences(context);
        // Registration lets onEventMainThread receive Action events. Without a matching release()
        // the bus keeps a reference to this player.
        EventBus.getDefault().register(this);
    }

    /**
     * Resumes only a pause caused by focus loss, so a track the user paused stays paused when
     * focus comes back.
     */
    @Override
    public void onGainedAudioFocus() {
        if (getState() == PlayerState.PAUSE && callInterrupted) {
            callInterrupted = false;
            resume();
        }
    }

    /**
     * canDuck is not consulted, so any focus loss pauses a playing track. The locks are released
     * even when nothing is playing.
     */
    @Override
    public void onLostAudioFocus(boolean canDuck) {
        releaseWifiLock();
        if (getState() == PlayerState.PLAYING) {
            pause();
            callInterrupted = true;
        }
    }

    /**
     * The isHeld checks make repeated calls harmless: locks are neither released when not held nor
     * acquired twice.
     */
    @Override
    public void releaseWifiLock() {
        if (mWifiLock.isHeld())
            mWifiLock.release();
        if (mWakeLock.isHeld())
            mWakeLock.release();
    }

    protected void adquireWifiLock() {
        if (!mWifiLock.isHeld())
            mWifiLock.acquire();
        if (!mWakeLock.isHeld())
            mWakeLock.acquire();
    }

    protected void tryToGetAudioFocus() {
        if (mAudioFocusHelper != null) mAudioFocusHelper.requestFocus();
    }

    @Override
    public void giveUpAudioFocus() {
        if (mAudioFocusHelper != null) mAudioFocusHelper.abandonFocus();
    }

    protected void showNotification(T track, boolean allowDiscard) {
        if (track != null) {
            buildNotification(track, allowDiscard);
        }
    }

    /**
     * The base step only cancels a pending Wi-Fi retry. Overrides that call super keep
     * mWifiChecker from restarting a track the user just chose.
     */
    @Override
    public void play(T track, boolean isForcePlayback) {
        stopWifiTimers();
    }

    @Override
    public void release() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void dismissNotification() {
        mNotification.dismissNotification();
    }

    /**
     * Only PLAYING shows the playing controls. Every other state shows the paused controls.
     */
    protected void changeNotificationPlaybackControls(PlayerState state) {
        boolean isPlaying = state == PlayerState.PLAYING;
        mNotification.changePlaybackControls(isPlaying, false);
    }

    protected void changeSpeed(Action action) {
    }

    /**
     * The media button receiver is registered on every call, but the remote control client is
     * created and registered only once. Its PendingIntent broadcasts ACTION_MEDIA_BUTTON to
     * MusicIntentReceiver.
     */
    protected void showRemoteControls(T track, boolean hasNext, boolean hasPrevious) {
        if (track != null) {
            MediaButtonHelper.registerMediaButtonEventReceiverCompat(mAudioManager, mMediaButtonReceiverComponent);
            if (mRemoteControlClientCompat == null) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                intent.setComponent(mMediaButtonReceiverComponent);
                mRemoteControlClientCompat = new RemoteControlClientCompat(
                        PendingIntent.getBroadcast(mContext, 0, intent, 0)
                );
                RemoteControlHelper.registerRemoteControlClient(mAudioManager, mRemoteControlClientCompat);
            }
            // The state is set to playing whatever the real player state is. Callers correct it
            // through changeRemoteControlState.
            mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            // Play, pause and stop are always offered. For example, hasNext true and hasPrevious
            // false yields play, pause, stop and next, with no previous button.
            int flags = RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP;
            if (hasNext)
                flags |= RemoteControlClient.FLAG_KEY_MEDIA_NEXT;
            if (hasPrevious)
                flags |= RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS;
            mRemoteControlClientCompat.setTransportControlFlags(flags);
            mRemoteControlClientCompat.editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, track.getChanneltitle())
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, track.getTitle())
                    .apply();
            loadRemoteControlImage(track);
        }
    }

    @Override
    public RemoteControlClientCompat getRemoteControlClient() {
        return mRemoteControlClientCompat;
    }

    /**
     * Requests focus before showing the controls. The notification allows discard, and
     * next/previous availability comes from the shared PlayList.
     */
    @Override
    public void showOrRefreshNotification(T track) {
        tryToGetAudioFocus();
        buildNotification(track, true);
        showRemoteControls(track, PlayList.getInstance(mContext).hasNext(), PlayList.getInstance(mContext).hasPrevious());
    }

    @Override
    public abstract void changeState(PlayerState state);

    /**
     * INITIALIZED and PREPARED appear as paused on the lock screen. Any state without a case tears
     * down the media button receiver and the client.
     */
    protected void changeRemoteControlState(PlayerState state) {
        switch (state) {
            case PLAYING:
                if (mRemoteControlClientCompat != null)
                    mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                break;
            case PAUSE:
                if (mRemoteControlClientCompat != null)
                    mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                break;
            case STOP:
                if (mRemoteControlClientCompat != null)
                    mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                break;
            case INITIALIZED:
                if (mRemoteControlClientCompat != null)
                    mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                break;
            case PREPARED:
                if (mRemoteControlClientCompat != null)
                    mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                break;
            default:
                unregisterRemoteControl();
                break;
        }
    }

    protected void unregisterRemoteControl() {
        MediaButtonHelper.unregisterMediaButtonEventReceiverCompat(mAudioManager, mMediaButtonReceiverComponent);
        if (mRemoteControlClientCompat != null) {
            RemoteControlHelper.unregisterRemoteControlClient(mAudioManager, mRemoteControlClientCompat);
            // The unregistered client is marked paused and cleared, so the next show registers a new one.
            mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
            mRemoteControlClientCompat = null;
        }
    }

    @Override
    public float getCurrentSpeed() {
        return 1f;
    }

    protected void stopWifiTimers() {
        mHandler.removeCallbacks(mWifiChecker);
    }

    public boolean isCastConnected() {
        return mCastManager != null && mCastManager.isConnected();
    }

    /**
     * If remote media is loaded, it is paused first with the audio serialized to JSON as custom
     * data. The audio is then handed to the cast consumer, and playback is started if the device
     * reports paused. Any exception, including a null mCastManager, is printed and swallowed.
     */
    public void playAudioCast(Audio audio) {
        try {
            if (mCastManager.isRemoteMediaLoaded()) {
                Gson gson = new GsonBuilder().registerTypeAdapter(Audio.class, new Audio()).create();
                mCastManager.pause(new JSONObject(gson.toJson(audio)));
            }
            if (mCastManager.getGaltetroCastConsumer() != null) {
                mCastManager.getGaltetroCastConsumer().playCastManager(audio);
            }
            if (mCastManager.isRemoteAudioPaused()) {
                mCastManager.play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A paused remote session is simply resumed, and the listened timer restarts only when the
     * audio is still unread. Otherwise the audio is loaded fresh, unless the consumer is currently
     * playing radio.
     */
    public void resumeAudioCast(Audio audio) {
        try {
            if (mCastManager.isRemoteAudioPaused()) {
                mCastManager.play();
                if (audio.getUnread() > 0) {
                    startMarkAsListened();
                }
            } else if (mCastManager.getGaltetroCastConsumer() == null || !mCastManager.getGaltetroCastConsumer().isPlayingRadio()) {
                playAudioCast(audio);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes a paused remote session, or otherwise loads the radio again from scratch.
     */
    public void resumeRadioCast(Radio radio) {
        try {
            if (mCastManager.isRemoteAudioPaused()) {
                mCastManager.play();
            } else {
                playRadioCast(radio);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike playAudioCast, this does not pause loaded media first; it passes the radio straight
     * to the consumer.
     */
    public void playRadioCast(Radio radio) {
        try {
            if (mCastManager.getGaltetroCastConsumer() != null) {
                mCastManager.getGaltetroCastConsumer().playCastManager(radio);
            }
            if (mCastManager.isRemoteAudioPaused()) {
                mCastManager.play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless remote media is loaded.
     */
    public void seekCast(int positionMilis) {
        try {
            if (mCastManager.isRemoteMediaLoaded()) {
                mCastManager.seekAndPlay(positionMilis);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pauseCast() {
        try {
            if (mCastManager.isRemoteAudioPlaying()) {
                mCastManager.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The listened timer is cancelled only when the remote device was actually playing.
     */
    public void stopCast() {
        try {
            if (mCastManager.isRemoteAudioPlaying()) {
                mCastManager.stop();
                stopMarkAsListened();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when nothing is loaded or the call throws. The long position is cast down to int
     * milliseconds.
     */
    public int getCurrentCastPosition() {
        try {
            if (mCastManager.isRemoteMediaLoaded()) {
                long currentPosition = mCastManager.getCurrentMediaPosition();
                return (int) currentPosition;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getCastDuration() {
        try {
            if (mCastManager.isRemoteMediaLoaded()) {
                long duration = mCastManager.getMediaDuration();
                return (int) duration;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Schedules the first listened check at the moment 5% of the track should be reached. Duration
     * comes from the cast device when connected, otherwise from the local player. For example,
     * duration 200000 ms gives a threshold of 10000 ms; at position 4000 the delay is 6000, and at
     * position 12000 it falls back to 1000. Any pending check is removed first so only one is ever
     * queued.
     */
    protected void startMarkAsListened() {
        stopMarkAsListened();
        int delayMilis;
        int duration;
        if(isCastConnected()){
            duration = getCastDuration();
        } else{
            duration = getAudioDuration();
        }

        // Time until 5% of the track has been played
        float percentage = duration * 0.05F;
        delayMilis = Math.round(percentage);
        int currentPosition = getCurrentPosition();
        // With duration 0 the threshold is 0, so this branch is skipped and the check still runs
        // after 1000 ms.
        if (delayMilis > currentPosition) {
            delayMilis -= currentPosition;
        } else {
            // Already past the threshold
            delayMilis = 1000;
        }
        mHandler.postDelayed(markAsListenedRunnable, delayMilis);
    }

    protected void stopMarkAsListened() {
        mHandler.removeCallbacks(markAsListenedRunnable);
    }

    /**
     * Uses integer percent and requires strictly more than 5. At 10000 of 200000 ms it computes
     * 1000000 / 200000 = 5, so the check is reposted 10 seconds later.
     */
    protected Runnable markAsListenedRunnable = new Runnable() {
        @Override
        public void run() {
            int duration;
            if(isCastConnected()){
                duration = getCastDuration();
            } else{
                duration = getAudioDuration();
            }
            int currentPosition = getCurrentPosition();
            // Marked once more than 5% has been played
            if (duration > 0 && (currentPosition * 100) / duration > 5) {
                // Only Audio tracks are marked: two jobs are queued and the local listened counter
                // increases. Other track types stop polling without any effect.
                if (mCurrentTrack instanceof Audio) {
                    Audio audio = (Audio) mCurrentTrack;
                    GaltetroJobManager.getInstance(mContext).addJob(new MarkAsListenedAudioJob(mContext, audio));
                    GaltetroJobManager.getInstance(mContext).addJob(new MarkAsReadAudioJob(mContext, audio));
                    userPreferences.setPrefNumAudiosListened(userPreferences.getNumAudiosListened() + 1);
                }
            } else if (duration > 0) {
                mHandler.postDelayed(this, MARK_AS_LISTENER_PERIOD);
            }
        }
    };

    /**
     * Delivered on the main thread by EventBus, and Action values without a case are ignored.
     * AUDIO_ADDED dismisses and rebuilds the notification so the next/previous buttons reflect the
     * changed playlist.
     */
    public void onEventMainThread(Action action) {
        switch (action) {
            case AUDIO_ADDED:
                if (mCurrentTrack != null) {
                    dismissNotification();
                    showOrRefreshNotification(mCurrentTrack);
                }
                break;
            // Refreshes only when the playlist's current audio still equals the playing track.
            // This keeps the notification from showing a track that is no longer current.
            case AUDIO_DELETED:
                Audio nextAudio = PlayList.getInstance(mContext).getCurentAudio();
                if (nextAudio != null && mCurrentTrack != null && mCurrentTrack.equals(nextAudio)) {
                    showOrRefreshNotification(mCurrentTrack);
                }
                break;
        }
    }

}
