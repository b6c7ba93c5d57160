/*
 * Holds one MediaPlayer, created on the first prepare and reused on later prepares until release
 * drops it. prepare sets PREPARING, lets the builder set the source and starts an async load;
 * onPrepared moves to READY, applies any pending seek, then starts or pauses per playWhenReady.
 * Info callbacks switch between READY and BUFFERING, completion gives ENDED and errors give IDLE.
 * Every change goes through maybeReportPlayerState, which notifies listeners only when the
 * (playWhenReady, state) pair differs from the last one sent.
 */
package com.galtetro.app.player.exoplayer;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.ExoPlaybackException;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the Uri of a {@link RendererBuilder} through {@link MediaPlayer}, reporting the
 * ExoPlayer-style states (idle, preparing, buffering, ready, ended) and errors to its listeners.
 */
public class DemoPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnVideoSizeChangedListener {

    /**
     * Points a player at the source it stands for.
     */
    public interface RendererBuilder {

        /**
         * Called by prepare after the stream type is set and before prepareAsync; it must set the
         * data source, and anything it throws reaches the listeners as an error on a later
         * main-thread pass.
         */
        void buildRenderers(MediaPlayer player) throws Exception;

        Uri getUri();
    }

    public interface Listener {

        /**
         * playbackState is one of the STATE_ constants below; it is sent only when it or
         * playWhenReady changed since the last call.
         */
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        /**
         * This class always passes 0 rotation and a ratio of 1, since MediaPlayer gives only width
         * and height.
         */
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    /**
     * isPrepared treats READY, BUFFERING and ENDED as states in which the player may be queried
     * and sought.
     */
    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;

    /**
     * Duration reported while it is not known.
     */
    public static final long UNKNOWN_TIME = -1L;

    private final RendererBuilder rendererBuilder;
    /**
     * Copy-on-write, so the report loops iterate a snapshot and a listener may add listeners from
     * inside a callback.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Build errors are posted here; release clears it so a posted error cannot arrive after
     * release.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BufferUpdateListener bufferUpdateListener;
    /**
     * Null before the first prepare and after release.
     */
    private MediaPlayer player;

    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private float speed = 1.0f;
    // Position to go to once the source is prepared, -1 for none.
    private long pendingSeek = -1;

    /**
     * Starts as (false, IDLE), the same as the live values, so nothing is reported until one of
     * them changes.
     */
    private int lastReportedPlaybackState = STATE_IDLE;
    private boolean lastReportedPlayWhenReady;

    public DemoPlayer(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
    }

    public RendererBuilder getRendererBuilder() {
        return rendererBuilder;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setBufferUpdateListener(BufferUpdateListener listener) {
        bufferUpdateListener = listener;
    }

    /**
     * (Re)loads the source. A prepared source is reloaded at its current position unless a seek is
     * pending.
     */
    public void prepare() {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnInfoListener(this);
            player.setOnBufferingUpdateListener(this);
            player.setOnVideoSizeChangedListener(this);
        } else {
            // Keeps the place across a reload: prepared at 30000 ms with no seek pending,
            // pendingSeek becomes 30000 and onPrepared seeks there.
            if (isPrepared() && pendingSeek < 0) {
                pendingSeek = player.getCurrentPosition();
            }
            // reset returns the player to its idle state so setDataSource may be called again.
            player.reset();
        }
        playbackState = STATE_PREPARING;
        maybeReportPlayerState();
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            rendererBuilder.buildRenderers(player);
            // Returns at once; onPrepared or onError follows.
            player.prepareAsync();
        } catch (final Exception e) {
            // Reported later, as a failed build would be, so the caller finishes its setup first.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    reportError(new ExoPlaybackException(e));
                }
            });
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        // In other states nothing is started yet; onPrepared applies playWhenReady when the load
        // ends.
        if (playbackState == STATE_READY || playbackState == STATE_BUFFERING) {
            updatePlayback();
        }
        maybeReportPlayerState();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void seekTo(long positionMs) {
        if (isPrepared()) {
            // The int cast truncates, so the position must fit in an int of milliseconds.
            player.seekTo((int) positionMs);
            // A seek after the end makes the player usable again and resumes it if playWhenReady
            // is set.
            if (playbackState == STATE_ENDED) {
                playbackState = STATE_READY;
                updatePlayback();
                maybeReportPlayerState();
            }
        } else {
            // Applied by onPrepared; a second seek before then replaces the first.
            pendingSeek = positionMs;
        }
    }

    public long getCurrentPosition() {
        if (isPrepared()) {
            return player.getCurrentPosition();
        }
        // Before preparation the target of a pending seek is shown, otherwise 0.
        return pendingSeek >= 0 ? pendingSeek : 0;
    }

    public long getDuration() {
        if (isPrepared()) {
            int duration = player.getDuration();
            // A negative duration from MediaPlayer becomes UNKNOWN_TIME.
            return duration < 0 ? UNKNOWN_TIME : duration;
        }
        return UNKNOWN_TIME;
    }

    public void changeSpeed(float speed) {
        this.speed = speed;
        // While paused the speed is kept and applied on the next start, since setting it starts
        // playback.
        if (isPrepared() && player.isPlaying()) {
            applySpeed();
        }
    }

    public float getSpeed() {
        return speed;
    }

    public void release() {
        mainHandler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset without notifying listeners, since maybeReportPlayerState is not called here.
        playbackState = STATE_IDLE;
        pendingSeek = -1;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        playbackState = STATE_READY;
        if (pendingSeek >= 0) {
            // Seek is done before updatePlayback so playback begins at the saved position.
            mp.seekTo((int) pendingSeek);
            pendingSeek = -1;
        }
        updatePlayback();
        maybeReportPlayerState();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playbackState = STATE_ENDED;
        maybeReportPlayerState();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        reportError(new ExoPlaybackException("MediaPlayer error " + what + " (" + extra + ")"));
        // Handled: no completion follows the error.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Buffering events in states other than READY or BUFFERING are ignored; returning false
        // leaves the info unconsumed.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && playbackState == STATE_READY) {
            playbackState = STATE_BUFFERING;
            maybeReportPlayerState();
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && playbackState == STATE_BUFFERING) {
            playbackState = STATE_READY;
            maybeReportPlayerState();
        }
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (bufferUpdateListener != null) {
            bufferUpdateListener.onBufferingUpdate(percent);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        for (Listener listener : listeners) {
            listener.onVideoSizeChanged(width, height, 0, 1f);
        }
    }

    private boolean isPrepared() {
        // False while PREPARING or IDLE, when MediaPlayer must not be queried.
        return player != null && (playbackState == STATE_READY || playbackState == STATE_BUFFERING || playbackState == STATE_ENDED);
    }

    private void updatePlayback() {
        if (playWhenReady) {
            // Speed is set after start because setting it would start playback on its own; below
            // API 23 the speed is not applied.
            player.start();
            applySpeed();
        } else if (player.isPlaying()) {
            player.pause();
        }
    }

    private void applySpeed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
    }

    private void reportError(Exception e) {
        // IDLE is set before the listeners run, so the state report after them carries IDLE;
        // playing again needs prepare.
        playbackState = STATE_IDLE;
        for (Listener listener : listeners) {
            listener.onError(e);
        }
        maybeReportPlayerState();
    }

    private void maybeReportPlayerState() {
        // E.g. last sent (false, READY) and setPlayWhenReady(true) while READY reports (true,
        // READY); a second identical call sends nothing.
        if (lastReportedPlayWhenReady != playWhenReady || lastReportedPlaybackState != playbackState) {
            lastReportedPlayWhenReady = playWhenReady;
            lastReportedPlaybackState = playbackState;
            for (Listener listener : listeners) {
                listener.onStateChanged(playWhenReady, playbackState);
            }
        }
    }
}
