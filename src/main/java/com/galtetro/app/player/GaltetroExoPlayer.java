/*
 * Plays podcast audio through a DemoPlayer built on ExoPlayer, or through a cast session when one
 * is connected. execute maps each Action to a method. play works out which file or link to use,
 * then queues a GetRedirectAndContentType job; that job resolves the final url and content type
 * and posts preparePlayer to the main looper. Player callbacks (onStateChanged, onError,
 * onBufferingUpdate) drive later changes, and mState is assigned only in changeState, which also
 * posts a PlayerStatus on the EventBus. The fields mContentType, retryPlayback and
 * retryWithDefault are shared between that job, the renderer choice and the error retries.
 */
package com.galtetro.app.player;

import android.app.Service;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.activeandroid.query.Select;
import com.crashlytics.android.Crashlytics;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.util.Util;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.podcast.DeleteFromPendingJob;
import com.galtetro.app.api.podcast.GetAudioInfoJob;
import com.galtetro.app.downloader.AudioManager;
import com.galtetro.app.downloader.DownloadChangedEvent;
import com.galtetro.app.job.JobImpl;
import com.galtetro.app.job.SavePlayingPositionJob;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioDownload;
import com.galtetro.app.model.AudioPending;
import com.galtetro.app.model.Priority;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.player.exoplayer.BufferUpdateListener;
import com.galtetro.app.player.exoplayer.DefaultRendererBuilder;
import com.galtetro.app.player.exoplayer.DemoPlayer;
import com.galtetro.app.player.exoplayer.ExtractorRendererBuilder;
import com.galtetro.app.player.remote.RemoteControlImageJob;
import com.galtetro.app.playlist.PlayList;
import com.galtetro.app.service.PlayerService;
import com.galtetro.app.util.GaltetroUtils;
import com.galtetro.app.util.Log;

import de.greenrobot.event.EventBus;

import java.io.File;

/**
 * IPlayer implementation to play audios using API ExoPlayer
 *
 */
public class GaltetroExoPlayer extends TrackPlayer<Audio> implements BufferUpdateListener, DemoPlayer.Listener {

    /**
     * Minimum rise in buffered percentage, in points, before another BUFFERING status is posted.
     * Reports go out at 5, 10 and 15, but not at 7 after 5; a jump from 5 to 12 posts once and the
     * next report then needs 17.
     */
    private static final int PERCENTAGE_REPORTING_BUFFERING = 5;
    /**
     * Local player. It is null whenever no local playback is set up, which is why most methods
     * check it first. preparePlayer creates it and releasePlayer releases it and sets it back to
     * null.
     */
    private DemoPlayer player;
    /**
     * True while a newly built player has not been prepared yet; preparePlayer clears it right
     * after calling prepare.
     */
    private boolean playerNeedsPrepare;
    /**
     * Last state passed to changeState, and null until the first change. pause, resume, stop and
     * the PLAY_PAUSE toggle all branch on it.
     */
    private PlayerState mState;
    /**
     * Content type written by GetRedirectAndContentType and reset to empty at the start of each
     * run. An empty value stops onError from retrying with the default renderer.
     */
    private String mContentType;
    /**
     * Last buffered percentage that was reported. It is reset to 0 on prepare and release, so each
     * source starts reporting from scratch.
     */
    private int previousPercent;
    /**
     * Set after the first HTTP response-code error so the audio is played once more. A second such
     * error goes to the normal error path, which clears it.
     */
    private boolean retryPlayback;
    /**
     * When true, getRendererBuilder returns a DefaultRendererBuilder instead of the
     * ExtractorRendererBuilder. onError sets it after a playback error; stop, the ready state and
     * a final failure clear it.
     */
    private boolean retryWithDefault;

    public GaltetroExoPlayer(Context mContext, Service mService) {
        super(mContext, mService);
    }

    /**
     * Dispatches a player Action. PLAY_PAUSE toggles on mState: PAUSE resumes, PLAYING pauses, and
     * any other state, including null before the first change, starts the playlist's current
     * audio. FORCE_PLAY stops first, so play(true) starts fresh and skips the listen-on-Wi-Fi
     * check.
     */
    @Override
    public void execute(Action action, Object... params) {
        switch(action) {
            case PLAY:
                this.play(false);
                break;
            case PLAY_PAUSE:
                if (mState == PlayerState.PAUSE) {
                    this.resume();
                }
                else if (mState == PlayerState.PLAYING) {
                    this.pause();
                }
                else {
                    this.play(false);
                }
                break;
            case FORCE_PLAY:
                this.stop();
                this.play(true);
                break;
            case PAUSE:
                this.pause();
                break;
            case RESUME:
                this.resume();
                break;
            case STOP:
                this.stop();
                break;
            case SEEKTO:
                // SEEKTO expects params[0] to be an Integer in milliseconds. A missing argument or
                // one of another type throws here.
                Integer msecs = (Integer)params[0];
                this.seekTo(msecs);
                break;
            case NEXT:
                this.next();
                break;
            case PREVIOUS:
                this.previous();
                break;
            case CLOSE:
                this.close();
                break;
            // The four speed actions share one handler, which maps each action to its rate.
            case SPEED_1X:
            case SPEED_1_35X:
            case SPEED_1_5X:
            case SPEED_1_75X:
                this.changeSpeed(action);
                break;
            case SEEK_PREV:
                seekToPrevious();
                break;
            case SEEK_NEXT:
                seekToNext();
                break;
            default:break;
        }
    }

    @Override
    public void play(boolean forcePlayback) {
        // Plays the audio the playlist marks as current. Nothing happens when there is none or
        // when it has no file.
        Audio audio = PlayList.getInstance(mContext).getCurentAudio();
        if (audio != null && audio.getFile() != null)
            play(audio, forcePlayback);
    }

    /**
     * Resolves the source for an audio and starts preparing it. A DOWNLOADED audio whose file is
     * still an http url is looked up in the AudioDownload table to get the local file. If no row
     * exists, or the file is not valid, the audio falls back to its link when it has one and is
     * marked ERROR. After that, an http source without network posts NO_CONNECTION, a connected
     * cast plays remotely, and otherwise a GetRedirectAndContentType job is queued.
     */
    @Override
    public void play(Audio audio, boolean forcePlayback) {
        super.play(audio, forcePlayback);

        // Runs before the source is touched. It saves the outgoing track's position, releases the
        // old player and refreshes the notification and remote controls.
        onAudioChanged(audio);

        String url = audio.getFile();
        // Stored in the field so the onError retries and onBufferingUpdate use the same force
        // flag.
        this.isForcePlayback = forcePlayback;

        if (audio.getStatus() == Audio.Status.DOWNLOADED && url != null && url.startsWith("http")) {
            AudioDownload file = new Select().from(AudioDownload.class).where("audio=?", audio.getId()).executeSingle();
            if (file != null) {
                audio.setFile(file.getFile());
                // url now points at the local file, so the network check below does not treat this
                // audio as a stream.
                url = file.getFile();
            } else  {
                if (!TextUtils.isEmpty(audio.getLink()))
                    audio.setFile(audio.getLink());
                audio.setStatus(Audio.Status.ERROR);
                audio.saveAudio(false, Audio.Status.ERROR);
                Crashlytics.logException(new Exception("El audio esta en estado downloaded pero no se ha encontrado en tabla de audios descargados: " + url));
            }
        } else if (audio.getStatus() == Audio.Status.DOWNLOADED && !GaltetroUtils.isValidFile(url)) {
            if (!TextUtils.isEmpty(audio.getLink()))
                audio.setFile(audio.getLink());
            audio.setStatus(Audio.Status.ERROR);
            audio.saveAudio(false, Audio.Status.ERROR);
            Crashlytics.logException(new Exception("El audio esta en estado downloaded pero la url no es un fichero valido: " + url));
        }

        // Streaming needs a network. Without one, the audio becomes the current track, but
        // NO_CONNECTION is posted with the id of the track that was current before it. The status
        // is posted directly, so mState stays unchanged.
        if (url != null && url.startsWith("http") && !GaltetroUtils.isNetworkAvailable(mContext)) {
            long id = 0;
            if (mCurrentTrack != null) {
                id = mCurrentTrack.getId();
            }
            mCurrentTrack = audio;
            PlayerStatus playerStatus = new PlayerStatus(id, PlayerState.NO_CONNECTION);
            EventBus.getDefault().post(playerStatus);
        } else {
            // With a cast session the audio plays on the remote device, so no local player and no
            // content-type job are used.
            if (isCastConnected()) {
                playAudioCast(audio);
                changeState(PlayerState.PREPARED);
                mCurrentTrack = audio;
            } else {
                changeState(PlayerState.INITIALIZED);
                // Redirect and content-type resolution runs as a job. preparePlayer is reached
                // from that job through the main looper.
                GaltetroJobManager.getInstance(mContext).addJob(new GetRedirectAndContentType(mContext, audio, forcePlayback));
            }
        }
    }

    @Override
    public void release() {
        // Tears down everything playback holds: timers, remote control, the player with its
        // EventBus registration, the Wi-Fi lock and the notification. changeState(UNINITIALIZED)
        // builds its status from the current track id and then clears mCurrentTrack.
        super.release();
        stopWifiTimers();
        unregisterRemoteControl();
        releasePlayer();
        changeState(PlayerState.UNINITIALIZED);
        releaseWifiLock();
        dismissNotification();
        previousPercent = 0;
    }

    /**
     * The position is saved before release, because release drops the player it is read from and
     * clears mCurrentTrack.
     */
    public void close() {
        if (mCurrentTrack != null)
            savePlayingPosition(mCurrentTrack);
        release();
        PlayerService.stopService(mContext);
    }

    /**
     * Builds the local player if needed and starts it for a resolved uri;
     * GetRedirectAndContentType calls it on the main looper. Playback is held back when the source
     * is http, the call is not forced, Wi-Fi is off but some connectivity exists, and the
     * listen-on-Wi-Fi preference is set. In that case it only records the track and switches to
     * LISTEN_WIFI.
     */
    private void preparePlayer(Audio audio, Uri uri, boolean forcePlayback) {
        if (!forcePlayback && uri != null && uri.toString().startsWith("http") && !GaltetroUtils.isWifiOn(mContext) && GaltetroUtils.hasConnectivity(mContext)) {
            UserPreferences userPreferences = new UserPreferences(mContext);
            if (userPreferences.isListenWifi()) {
                mCurrentTrack = audio;
                changeState(PlayerState.LISTEN_WIFI);
                return;
            }
        }

        Log.d("[PREPARE PLAYER] Link: " + uri.toString());

        previousPercent = 0;
        mCurrentTrack = audio;
        // A new DemoPlayer is built only when none exists, using the renderer chosen by
        // retryWithDefault. Registering on the EventBus here lets onEventMainThread receive
        // download changes while a player lives; releasePlayer unregisters.
        if (player == null) {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            changeState(PlayerState.INITIALIZED);
            player = new DemoPlayer(getRendererBuilder(mContentType, uri));
            player.addListener(this);
            playerNeedsPrepare = true;
        }

        // Buffer updates are wired only for audio that is not downloaded. Local files therefore
        // never reach the Wi-Fi check in onBufferingUpdate.
        if (audio.getStatus() != Audio.Status.DOWNLOADED)
            player.setBufferUpdateListener(this);

        player.prepare();
        playerNeedsPrepare = false;
        changeState(PlayerState.PREPARED);
        tryToGetAudioFocus();
        // Playback starts once the player is ready, and onStateChanged then moves the state to
        // PLAYING.
        player.setPlayWhenReady(true);
        // An unfinished audio resumes near where it stopped. The saved position is rounded to
        // whole seconds and moved back 5 s when it is over 5 s: 62,700 ms rounds to 63,000 and
        // seeks to 58,000, while 3,400 rounds to 3,000 and seeks there. Zero, and positions at or
        // past the duration (stored in seconds), are ignored.
        if (audio.getPlayProgress() < 100) {
            int pos = Math.round(audio.getPlayPosition() / 1000.0f) * 1000;
            if (pos > 0 && pos < (audio.getDurationvalue() * 1000L))
                player.seekTo(pos > 5000 ? pos - 5000 : pos);
        }
        // The Wi-Fi lock is held while playing; pause, stop, errors and completion release it.
        adquireWifiLock();
    }

    /**
     * Derives a MIME type from the extension in a url using MimeTypeMap. The result is null when
     * the extension is not known.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Chooses the renderer builder for a new player: the extractor-based one normally, and the
     * default renderer builder once onError has set retryWithDefault.
     */
    private DemoPlayer.RendererBuilder getRendererBuilder(String mContentType, Uri uri) {
        DemoPlayer.RendererBuilder builderFactory;
        if (retryWithDefault) {
            Log.e("Reintentando con default renderer");
            builderFactory = new DefaultRendererBuilder(mContext, uri, null);
        } else {
            builderFactory =  new ExtractorRendererBuilder(mContext, Util.getUserAgent(mContext, "ExoPlayerDemo"), uri);
        }
        return builderFactory;
    }

    @Override
    public void pause() {
       try {
           if (mState == PlayerState.PLAYING) {
               if (isCastConnected()) {
                   pauseCast();
                   savePlayingPosition();
               } else if (player != null)
                   player.setPlayWhenReady(false);
               stopMarkAsListened();
               savePlayingPosition();
               changeState(PlayerState.PAUSE);
               releaseWifiLock();
           }
       } catch (IllegalStateException e) {
            e.printStackTrace();
       }
    }

    @Override
    public void resume() {
        Audio audio = PlayList.getInstance(mContext).getCurentAudio();
        if (isCastConnected()) {
            resumeAudioCast(audio);
            changeState(PlayerState.PLAYING);
        } else  if (mState == PlayerState.PAUSE) {
            try {
                tryToGetAudioFocus();
                if (player != null) {
                    int cur = getCurrentPosition();
                    if (cur < player.getDuration())
                        player.seekTo(cur);
                    player.setPlayWhenReady(true);
                    if (audio != null)
                        startMarkAsListened();
                    changeState(PlayerState.PLAYING);
                }
                if (audio != null && audio.getFile() != null) {
                    if (audio.getFile().startsWith("http"))
                        adquireWifiLock();
                    else
                        releaseWifiLock();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Acts locally only from PLAYING or PAUSE. The position is saved before stopLocal, since
     * releasing the player loses it, and with no player the state still becomes STOP. Clearing
     * retryWithDefault makes the next track start with the extractor renderer.
     */
    @Override
    public void stop() {
        if (isCastConnected()) {
            stopCast();
        } else if (mState == PlayerState.PLAYING || mState == PlayerState.PAUSE) {
            if (player != null) {
                int position = (int) player.getCurrentPosition();
                if (position > 0)
                    savePlayingPosition(mCurrentTrack);
                try {
                    stopLocal();
                    changeState(PlayerState.STOP);
                    releaseWifiLock();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            } else {
                changeState(PlayerState.STOP);
                releaseWifiLock();
            }
            retryWithDefault = false;
            stopMarkAsListened();
        }
    }

    /**
     * Releases only the local player; mState and the Wi-Fi lock are left to the caller.
     */
    @Override
    public void stopLocal() {
        try {
            releasePlayer();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregisters from the EventBus, matching the registration in preparePlayer. It then releases
     * the player and sets it to null, so later null checks skip it.
     */
    private void releasePlayer() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Seeks in milliseconds. With a cast session the remote device is moved and the requested
     * value saved. Locally the target is clamped to the range 0 to duration, or set to 0 when the
     * player reports a duration of -1. On a 60,000 ms audio, -3,000 becomes 0 and 90,000 becomes
     * 60,000. The Handler uses the calling thread's looper.
     */
    @Override
    public void seekTo(int msecs) {
        if (isCastConnected()) {
            seekCast(msecs);
            Audio audio = PlayList.getInstance(mContext).getCurentAudio();
            if (audio != null) {
                saveSeekPosition(audio, msecs);
                startMarkAsListened();
            }
        } else if (player != null) {
            long posec = (player.getDuration() == -1L) ? 0 : Math.min(Math.max(0, msecs), getAudioDuration());
            try {
                adquireWifiLock();
                final float currentSpeed = player.getSpeed();
                player.prepare();
                player.changeSpeed(1);
                player.seekTo(posec);
                Audio audio = PlayList.getInstance(mContext).getCurentAudio();
                if (audio != null) {
                    saveSeekPosition(audio, posec);
                    startMarkAsListened();
                }

                // Seek at normal speed, then restore the previous speed after a short delay
                Handler h = new Handler();
                // The player may be released within the 500 ms, hence the null check before
                // restoring the speed.
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (player != null)
                            player.changeSpeed(currentSpeed);
                    }
                }, 500);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Jumps back 10 s with a floor of 0: from 7,000 ms it seeks to 0, and from 25,000 to 15,000.
     */
    public void seekToPrevious() {
        int seekTo = getCurrentPosition() - 10000 > 0 ? getCurrentPosition() - 10000 : 0;
        seekTo(seekTo);
    }

    /**
     * Jumps forward 30 s, capped at the duration: from 50,000 ms of a 60,000 ms audio it seeks to
     * 60,000. With no player, position and duration are both 0, the target is 0 and nothing
     * happens.
     */
    public void seekToNext() {
        int seekTo = getCurrentPosition() + 30000 < getAudioDuration() ? getCurrentPosition() + 30000 : getAudioDuration();
        if (seekTo > 0)
            seekTo(seekTo);
    }

    @Override
    public void changeSpeed(Action action) {
        if (player != null) {
            switch (action) {
                case SPEED_1X:
                    player.changeSpeed(1.0f);
                    break;
                case SPEED_1_35X:
                    player.changeSpeed(1.35f);
                    break;
                case SPEED_1_5X:
                    player.changeSpeed(1.5f);
                    break;
                case SPEED_1_75X:
                    player.changeSpeed(1.75f);
                    break;
                default:
                    player.changeSpeed(1.0f);
                    break;
            }
        }
    }

    @Override
    public void next() {
        next(true);
    }

    /**
     * Optionally saves the current audio's position, then advances the playlist and posts NEXT on
     * the EventBus. This method itself does not call play.
     */
    public void next(boolean saveCurrentPosition) {
        Log.d("NEXT");
        if (saveCurrentPosition)
            savePlayingPosition(PlayList.getInstance(mContext).getCurentAudio());
        PlayList.getInstance(mContext).playNextAudio();
        EventBus.getDefault().post(Action.NEXT);
    }

    @Override
    public void previous() {
        if (getCurrentPosition() < (5 * 1000) && PlayList.getInstance(mContext).hasPrevious()) {
            savePlayingPosition(PlayList.getInstance(mContext).getCurentAudio());
            PlayList.getInstance(mContext).playPreviousAudio();
            EventBus.getDefault().post(Action.PREVIOUS);
        } else {
            seekTo(0);
        }
    }

    /**
     * Position and duration come from the cast session when it is connected, and from the local
     * player otherwise.
     */
    @Override
    public int getCurrentPosition() {
        return isCastConnected() ? getCurrentCastPosition() : getCurrentPositionLocal();
    }

    /**
     * Returns 0 when there is no player or the player reports a duration of -1, so callers treat
     * that case as the start.
     */
    public int getCurrentPositionLocal() {
        return player != null && player.getDuration() != -1L ? (int) player.getCurrentPosition() : 0;
    }

    @Override
    public float getProgressPlayback() {
        return player != null && player.getDuration() > 0 && (mState == PlayerState.PLAYING || mState == PlayerState.PAUSE || mState == PlayerState.STOP) ? (float) player.getCurrentPosition() / (float) player.getDuration() * 100f : (float) 0;
    }

    @Override
    public long getCurrentAudioId() {
        long id = 0;
        if (mCurrentTrack != null) {
            id = mCurrentTrack.getId();
        }
        return id;
    }

    @Override
    public int getAudioDuration() {
        return isCastConnected() ? getCastDuration() : getAudioDurationLocal();
    }

    public int getAudioDurationLocal() {
        return player != null && player.getDuration() != -1L ? (int) player.getDuration() : 0;
    }

    @Override
    public PlayerState getState() {
        return mState;
    }

    @Override
    public IPlayer.Type getType() {
        return IPlayer.Type.AUDIO;
    }

    /**
     * Called at the start of play. The outgoing track's position is saved only when a different
     * audio (by Audio.equals) is starting. Any existing player is released, so preparePlayer
     * builds a new one with the current renderer choice.
     */
    protected void onAudioChanged(Audio audio) {
        // Save changes
        if (mCurrentTrack != null && !mCurrentTrack.equals(audio)) {
            Log.d("SAVE AUDIO CHANGED: " + mCurrentTrack.getId());
            savePlayingPosition(mCurrentTrack);
        }
        if (player != null) {
            // Stop reproduction
            releasePlayer();
        }

        // Update UI
        this.showRemoteControls(audio, PlayList.getInstance(mContext).hasNext(), PlayList.getInstance(mContext).hasPrevious());
        showNotification(audio, true);
    }

    @Override
    public void changeState(PlayerState state) {
        if (state == PlayerState.STOP || state == PlayerState.COMPLETED) {
            giveUpAudioFocus();
        }
        mState = state;
        long id = 0;
        if (mCurrentTrack != null) {
            id = mCurrentTrack.getId();
        }

        if (state == PlayerState.UNINITIALIZED)
            mCurrentTrack = null;

        PlayerStatus playerStatus = new PlayerStatus(id, state);
        EventBus.getDefault().post(playerStatus);
        changeRemoteControlState(state);
        changeNotificationPlaybackControls(state);
    }

    @Override
    public void savePlayingPosition() {
        Audio audio = PlayList.getInstance(mContext).getCurentAudio();
        if (audio != null)
            savePlayingPosition(audio);
    }

    /**
     * Progress is an integer percentage of the duration, and 99 is raised to 100. preparePlayer
     * and the ready state then treat the audio as finished and do not seek into it. For example,
     * 59,500 of 60,000 ms gives 99, stored as 100, and 30,000 gives 50. A position of 0 saves
     * nothing, so a player that has not started cannot overwrite a stored position.
     */
    private void savePlayingPosition(Audio audio) {
        if (audio != null) {
            int progress = 0;
            int playPosition = getCurrentPosition();
            int duration = getAudioDuration();
            if (duration > 0 && playPosition > 0)
                progress = playPosition * 100 / duration;
            if (progress == 99)
                progress = 100;
            if (playPosition > 0) {
                audio.setPlayPosition(playPosition);
                audio.setPlayProgress(progress);
                Log.d("SAVE PLAYING: " + playPosition + " PROGRESS: " + progress + " AUDIO: " + audio.getId());
                SavePlayingPositionJob job = new SavePlayingPositionJob(mContext, audio, getCurrentPosition(), progress);
                GaltetroJobManager.getInstance(mContext).addJob(job);
            }
        }
    }

    @Override
    public void savePlayingPositionLocal() {
        Audio audio = PlayList.getInstance(mContext).getCurentAudio();
        if (audio != null) {
            int progress = 0;
            if (getAudioDurationLocal() > 0 && getCurrentPositionLocal() > 0)
                progress = getCurrentPositionLocal() * 100 / getAudioDurationLocal();
            if (progress == 99)
                progress = 100;
            audio.setPlayPosition(getCurrentPositionLocal());
            audio.setPlayProgress(progress);
            SavePlayingPositionJob job = new SavePlayingPositionJob(mContext, audio, getCurrentPositionLocal(), progress);
            GaltetroJobManager.getInstance(mContext).addJob(job);
        }
    }

    /**
     * Progress comes from the seek target, while the saved position is read from
     * getCurrentPosition at the moment of the call. No 99-to-100 rounding is applied: seeking to
     * 45,000 of 60,000 ms gives 75.
     */
    private void saveSeekPosition(Audio audio, long msecs) {
        int progress = 0;
        if (getAudioDuration() > 0 && msecs > 0)
            progress = (int) (msecs * 100 / getAudioDuration());
        SavePlayingPositionJob job = new SavePlayingPositionJob(mContext, audio, getCurrentPosition(), progress);
        GaltetroJobManager.getInstance(mContext).addJob(job);
    }

    @Override
    protected void buildNotification(Audio audio, boolean changeState) {
        boolean hasNext = PlayList.getInstance(mContext).hasNext();
        boolean hasPrevious = PlayList.getInstance(mContext).hasPrevious();

        mNotification.buildNotification(audio.getTitle(), audio.getChanneltitle(), audio.getImage(), hasNext, hasPrevious, !audio.getImage().startsWith("http"), changeState, false);
    }

    @Override
    protected void loadRemoteControlImage(Audio audio) {
        RemoteControlImageJob job = new RemoteControlImageJob(mContext, mRemoteControlClientCompat, audio.getImage());
        GaltetroJobManager.getInstance(mContext).addJob(job);
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        Audio audio = mCurrentTrack != null ? mCurrentTrack : PlayList.getInstance(mContext).getCurentAudio();
        if (audio != null) {
            switch (playbackState) {
                // A downloaded audio gets no buffer updates from preparePlayer, so for it this
                // state is posted as BUFFERING at 100.
                case 2:
                    if (audio.getStatus() == Audio.Status.DOWNLOADED) {
                        PlayerStatus playerStatus = new PlayerStatus(audio.getId(), PlayerState.BUFFERING, 100);
                        EventBus.getDefault().post(playerStatus);
                    }
                    break;
                // 5 is handled as the end of the track. The final position is saved, the state
                // becomes COMPLETED, and the audio leaves the playlist unless it is the only one.
                // With the delete-after-listen preference, its download and pending entry are
                // removed, both locally and through DeleteFromPendingJob.
                case 5:
                    Log.d("SAVE ENDED: " + audio.getId());
                    savePlayingPosition();
                    changeState(PlayerState.COMPLETED);
                    stopMarkAsListened();
                    releaseWifiLock();
                    if (PlayList.getInstance(mContext).getNumAudios() > 1) {
                        PlayList.getInstance(mContext).removeAudio(audio);
                    }
                    if (UserPreferences.isDeleteAfterListen(mContext)) {
                        AudioManager.deleteDownload(mContext, audio);
                        AudioPending.deleteAudio(audio.getId());
                        DeleteFromPendingJob job = new DeleteFromPendingJob(mContext, audio);
                        GaltetroJobManager.getInstance(mContext).addJob(job);
                    }
                    if (!PlayList.getInstance(mContext).hasNext()) {
                        // stop the service if there are not more audios to play
                        PlayerService.stopService(mContext);
                        // stop the player
                        stopLocal();

                        // If setting auto refresh is true send an event to load more audios
                        if (UserPreferences.isContinuousPlay(mContext)) {
                            EventBus.getDefault().postSticky(Action.LOAD_MORE_AUDIOS);
                        }
                    }
                    break;
                // 4 is handled as ready and clears retryWithDefault. Only in PREPARED, right after
                // preparePlayer, does it seek again to the stored position minus 5 s, and only
                // when the audio is not finished. Later ready states, such as those after seeks,
                // leave the player where it is.
                case 4:
                    retryWithDefault = false;
                    if (mState != null && mState == PlayerState.PREPARED && player != null) {
                        int position = audio.getPlayPosition();
                        if (audio.getPlayProgress() != 100 && position > 0 && position < player.getDuration()) {
                            player.seekTo(position > (5 * 1000) ? position - (5 * 1000) : position);
                        }
                    }
                    Log.e("state ready");
                    // playWhenReady decides whether ready means PLAYING or PAUSE. The listened
                    // marker is restarted in both cases.
                    if (player != null && player.getPlayWhenReady()) {
                        changeState(PlayerState.PLAYING);
                    } else {
                        changeState(PlayerState.PAUSE);
                    }
                    stopMarkAsListened();
                    startMarkAsListened();
                    break;
            }
        }
    }

    /**
     * Handles errors with two one-shot retries, both of which release everything and replay the
     * playlist's current audio. The first HTTP response-code error triggers one retry; a second
     * one is rewrapped with the failing url for the crash report. An ExoPlaybackException, when a
     * content type is known, retries once with the default renderer. Otherwise both flags reset,
     * the error is reported, and listeners see the given state and then UNINITIALIZED from
     * release.
     */
    public void onError(Exception e, PlayerState state) {
        e.printStackTrace();
        if (e instanceof HttpDataSource.InvalidResponseCodeException) {
            if (!retryPlayback) {
                retryPlayback = true;
                release();
                play(this.isForcePlayback);
                return;
            } else {
                HttpDataSource.InvalidResponseCodeException httpException = (HttpDataSource.InvalidResponseCodeException) e;
                Uri uri = null;
                if (player != null && player.getRendererBuilder() != null)
                    uri = player.getRendererBuilder().getUri();
                String url = uri != null ? uri.toString() : "";
                e = new Exception("InvalidResponseCodeException, Message: " + httpException.getMessage() + " Url:" + url);
            }
        }

        /**
         * Se prueba siempre primero con el ExtractorRendererBuilder y, si falla, se reintenta con el DefaultRendererBuilder
         */
        if (e instanceof ExoPlaybackException && !TextUtils.isEmpty(mContentType) && !retryWithDefault) {
            retryWithDefault = true;
            release();
            play(this.isForcePlayback);
        } else {
            retryPlayback = false;
            retryWithDefault = false;
            Crashlytics.logException(e);
            PlayerState currentState = mState;
            changeState(state);
            releaseWifiLock();
            // The position is saved before release, because release drops the player and clears
            // mCurrentTrack.
            if (player != null) {
                int position = (int) player.getCurrentPosition();
                if (position > 0)
                    savePlayingPosition(mCurrentTrack);
                try {
                    if (currentState == PlayerState.PLAYING) {
                        player.getPlayWhenReady();
                    }
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
            }
            release();
        }
    }

    @Override
    public void onError(Exception e) {
        this.onError(e, PlayerState.ERROR);
    }

    /**
     * Only audio is played, so video size callbacks are ignored.
     */
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

    }

    @Override
    public  void onBufferingUpdate(int percent) {
        if (percent != 0 && percent - previousPercent >= PERCENTAGE_REPORTING_BUFFERING) {
            previousPercent = percent;
            if (mCurrentTrack != null) {
                if (!isForcePlayback && mCurrentTrack.getFile().startsWith("http") && !GaltetroUtils.isWifiOn(mContext)) {
                    UserPreferences userPreferences = new UserPreferences(mContext);
                    if (userPreferences.isListenWifi()) {
                        stop();
                        changeState(PlayerState.LISTEN_WIFI);
                        stopWifiTimers();
                        mWifiAttemps = 0;
                        mHandler.postDelayed(mWifiChecker, 5000);
                        return;
                    }
                }
                PlayerStatus playerStatus = new PlayerStatus(mCurrentTrack.getId(), PlayerState.BUFFERING, percent);
                EventBus.getDefault().post(playerStatus);
            }
        }
    }

    @Override
    public Audio getCurrentTrack() {
        return mCurrentTrack;
    }

    @Override
    public float getCurrentSpeed() {
        return player != null ? player.getSpeed() : 1.0f;
    }

    /**
     * High-priority job that finds the playable url and content type for an audio, writes
     * mContentType on the outer player and posts preparePlayer to the main looper. Streams with a
     * network go through getListenLink and redirect resolution. Downloaded audio, and any audio
     * when there is no network, uses the stored file and takes the type from its AudioDownload
     * row, falling back to the file extension.
     */
    public class GetRedirectAndContentType extends JobImpl {

        private Context mContext;
        private Audio mAudio;
        private boolean forcePlayback;

        public GetRedirectAndContentType(Context context, Audio audio, boolean forcePlayback) {
            super(Priority.HIGH);
            mContext = context;
            mAudio = audio;
            this.forcePlayback = forcePlayback;
        }

        @Override
        public void onRun() throws Throwable {
            String url;
            // Cleared first so that a type from an earlier track never affects this track's
            // renderer retry decision.
            mContentType = "";
            if (GaltetroUtils.isNetworkAvailable(mContext) && mAudio.getStatus() != Audio.Status.DOWNLOADED) {
                // The link is preferred over the file when both are set.
                if (!TextUtils.isEmpty(mAudio.getLink()))
                    url = mAudio.getLink();
                else
                    url = mAudio.getFile();
                if (url.startsWith("http")) {
                    Pair<String, String> data = GaltetroUtils.retrieveRedirectUrl(GaltetroUtils.getListenLink(mContext, url));
                    mContentType = data.second;
                    url = data.first;
                } else if (!GaltetroUtils.isValidFile(url)) {
                    mCurrentTrack = mAudio;
                    GetAudioInfoJob getAudioInfoJob = new GetAudioInfoJob(mContext, mCurrentTrack.getId());
                    GaltetroJobManager.getInstance(mContext).addJob(getAudioInfoJob);
                    GaltetroExoPlayer.this.changeState(PlayerState.ERROR);
                    return;
                } else {
                    mContentType = getMimeType(url);
                }
            } else {
                url = mAudio.getFile();
                AudioDownload file = new Select().from(AudioDownload.class).where("audio=?", mAudio.getId()).executeSingle();
                if (file != null)
                    mContentType = file.getContentType();
                if (TextUtils.isEmpty(mContentType))
                    mContentType = getMimeType(mAudio.getFile());
            }

            // A text, xml or html type means the url did not return audio, so the link is reported
            // as down through onError.
            if (!TextUtils.isEmpty(mContentType) && (mContentType.contains("text") || mContentType.contains("xml") || mContentType.contains("html"))) {
                mCurrentTrack = mAudio;
                GaltetroExoPlayer.this.onError(new Exception("Enlace caido: " + url + " id: " + mAudio.getId()));
            } else {
                final String s = url;
                // Posting to the main looper gives preparePlayer, and the Handler that seekTo
                // later creates, a looper thread whatever thread the job runs on.
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        // A downloaded audio whose file exists plays from its own path rather than
                        // from the resolved url.
                        if (mAudio.getStatus() == Audio.Status.DOWNLOADED && new File(mAudio.getFile()).exists()) {
                            preparePlayer(mAudio, Uri.parse(mAudio.getFile()), forcePlayback);
                        } else {
                            preparePlayer(mAudio, Uri.parse(s), forcePlayback);
                        }
                    }
                });
            }
        }
    }

    /**
     * While a player is registered, a finished download of the current track moves playback to the
     * downloaded copy. When playing, the player is torn down and the audio restarted through the
     * playlist and play. When paused, the player is only stopped and released.
     */
    public void onEventMainThread(DownloadChangedEvent event) {
        if (event.audio != null &&
            event.status == Audio.Status.DOWNLOADED &&
            mCurrentTrack != null &&
            event.audio.getId().equals(mCurrentTrack.getId())) {
            if (mState == PlayerState.PLAYING) {
                stop();
                release();
                PlayList.getInstance(mContext).playAudio(event.audio);
                play(event.audio, isForcePlayback);

            } else if (mState == PlayerState.PAUSE) {
                stop();
                release();
            }
        }
    }
}
